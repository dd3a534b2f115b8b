package com.velnemex.sdk.transcoding;

/**
 * Holds one video option and its value as text. There is no check that the value fits the option,
 * so a width of "-5" or a frame rate of "fast" is stored unchanged.
 */
public class VideoTranscodingOptions {
	private VideoTranscodingOptionList option;
	private String value;

	

	/**
	 * VideoTranscodingOptions Constructor
	 * 
	 * @param videoTranscodingOptionList
	 *            - VideoTranscodingOptionList enumeration. Provide the option that
	 *            needs to be updated. 
	 * @param value
	 *            - the value to be updated.
	 */
	public VideoTranscodingOptions(VideoTranscodingOptionList videoTranscodingOptionList, String value) {
		option = videoTranscodingOptionList;
		this.value = value;
	}
	
	/**
	 * Gets the VideoTranscodingOptionList.
	 * 
	 * @return VideoTranscodingOptionList
	 */
	public VideoTranscodingOptionList getVideoTranscodingOptionList() {
		return option;
	}
	
	/**
	 * Gets the value of the VideoTranscodingOptions.
	 * 
	 * @return the value.
	 */
	public String getValue() {
		return value;
	}

	
}
