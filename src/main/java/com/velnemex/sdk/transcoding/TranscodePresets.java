package com.velnemex.sdk.transcoding;

/**
 * Each preset maps to a display-style key containing spaces, for example "H263 FLV Low". The key,
 * not the constant name, is what getParameterKey returns.
 */
public enum TranscodePresets {
	H263FLVLow("H263 FLV Low"),
	H263FLVMedium("H263 FLV Medium"),
	H263FLVHigh("H263 FLV High");
	
	private String paramKey;
	
	/**
	 * The key is assigned once per constant and never changed.
	 */
	private TranscodePresets(String key) {
		paramKey = key;
	}
	
	/**  
     * Gets the Parameter Key of the TranscodePresets object 
     * 
     */
	public String getParameterKey() {
		return paramKey;
	}
}
