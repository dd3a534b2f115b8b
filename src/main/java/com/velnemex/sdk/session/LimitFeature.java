package com.velnemex.sdk.session;

/**
 * Defines the limit features of an account.
 */
public enum LimitFeature {
	/** Total amount of storage*/
	StorageAmount("StorageAmount"),
	/** Total amount of downloaded data*/
	DownloadBandwidthAmount("DownloadBandwidthAmount"),
	/**	 Maximum file size of a single object */
	FileSizeDownloadLimit("FileSizeDownloadLimit"),
	/** Total amount of uploaded data*/
	UploadBandwidthAmount("UploadBandwidthAmount");
	
	private String limitFeatureText;
	/**
	 * This text is the wire name. setAccountLimits uses the limit type's toString instead.
	 */
	LimitFeature(String limitFeatureText){
		this.limitFeatureText = limitFeatureText;
	}
	
	public String getLimitFeatureText(){
		return limitFeatureText;
	}
}
