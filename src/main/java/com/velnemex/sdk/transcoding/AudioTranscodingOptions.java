package com.velnemex.sdk.transcoding;

/**
 * Pairs one audio option with its value as plain text. Nothing here checks the value's format or
 * range, so strings such as "128" or "abc" are stored alike.
 */
public class AudioTranscodingOptions {
	private AudioTranscodingOptionList option;
	private String value;

	

	/**
	 * AudioTranscodingOptions Constructor
	 * 
	 * @param audioTranscodingOptionList
	 *            - AudioTranscodingOptionList enumeration. Provide the option that
	 *            needs to be updated. Possible options include NumberOfFrames,
	 *            BitRate, and NumberOfChannels.
	 * @param value
	 *            - the value to be updated.
	 */
	public AudioTranscodingOptions(AudioTranscodingOptionList audioTranscodingOptionList, String value) {
		option = audioTranscodingOptionList;
		this.value = value;
	}
	
	/**
	 * Gets the AudioTranscodingOptionList.
	 * 
	 * @return AudioTranscodingOptionList
	 */
	public AudioTranscodingOptionList getAudioTranscodingOptionList() {
		return option;
	}
	
	/**
	 * Gets the value of the AudioTranscodingOptions.
	 * 
	 * @return the value.
	 */
	public String getValue() {
		return value;
	}

	
}
