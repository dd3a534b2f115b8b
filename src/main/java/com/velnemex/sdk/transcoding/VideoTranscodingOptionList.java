package com.velnemex.sdk.transcoding;

/**
 * Keys match the constant names exactly. This is not true of every option enum, so callers should
 * use getParameterKey() rather than name().
 */
public enum VideoTranscodingOptionList {
	NumberOfFrames("NumberOfFrames"),
	FrameRate("FrameRate"),
	Width("Width"),		
	Height("Height"),
	ScaleWidth("ScaleWidth"),
	ScaleHeight("ScaleHeight"),
	AspectRatio("AspectRatio");			
	
private String paramKey;
	
	/**
	 * The key is fixed per constant at class initialization and is never changed.
	 */
	private VideoTranscodingOptionList(String key) {
		paramKey = key;
	}

    /**
     * Gets the corresponding param key for the given VideoTranscodingOptionList object.
     *
     * @return the param key string
     */
	public String getParameterKey() {
		return paramKey;
	}
}
