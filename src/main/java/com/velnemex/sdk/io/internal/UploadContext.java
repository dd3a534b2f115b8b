/*
 * Holds only string key constants naming upload settings: fresh-upload and overwrite flags, host
 * and token, IP restriction and consumer IP, folder, begin and end time limits, and source offset.
 */
package com.velnemex.sdk.io.internal;

public class UploadContext {
	public static final String IS_FRESH_UPLOAD = "sdnFreshUpload";
	public static final String UPLOAD_HOST = "sdnUploadHost";
	public static final String UPLOAD_TOKEN = "sdnUploadToken";
	public static final String OVERWRITE_EXISTING_FILES = "sdnOverwriteExistingFiles";
	public static final String IP_RESTRICTED = "sdnIpRestricted";
	public static final String CONSUMER_IP = "sdnConsumerIP";
	public static final String VELNEMEX_FOLDER = "sdnVelnemexFolder";
	public static final String UPLOAD_BEGIN_TIME_LIMIT = "sdnUploadBeginTimeLimit";
	public static final String UPLOAD_END_TIME_LIMIT = "sdnUploadEndTimeLimit";
	public static final String SOURCE_OFFSET = "sdnSourceOffset";
}
