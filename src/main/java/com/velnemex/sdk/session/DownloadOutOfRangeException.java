package com.velnemex.sdk.session;

/**
 * Raised by a download when the bytes received do not match the announced Content-Length.
 */
public class DownloadOutOfRangeException extends Exception {

	/**
	 * Carries only a message, with no response code, unlike VelnemexException.
	 */
	public DownloadOutOfRangeException(String msg) {
		super(msg);
	}
}
