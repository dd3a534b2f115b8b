package com.velnemex.sdk.transcoding;

/**
 * Each constant carries the parameter key string separately from its Java name, so renaming a
 * constant does not change the key that getParameterKey returns.
 */
public enum AudioTranscodingOptionList {
	NumberOfFrames("NumberOfFrames"),
	/**
	 * This key starts with a lowercase letter, unlike the constant name and the other keys.
	 * Lookups that compare keys must use getParameterKey() rather than name().
	 */
	BitRate("bitRate"),
	NumberOfChannels("NumberOfChannels");
	
	private String paramKey;
	
	/**
	 * Enum constructors are implicitly private. The key is set once here and never reassigned
	 * afterwards.
	 */
	private AudioTranscodingOptionList(String key) {
		paramKey = key;
	}
	
    /**
     * Gets the corresponding param key for the given AudioTranscodingOptionList object.
     * 
     * @return the param key string
     */
	public String getParameterKey() {
		return paramKey;
	}
}
