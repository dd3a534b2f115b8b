package com.velnemex.sdk.session;

/**
 * Checked exception for errors reported by the API, carrying the service's response code.
 */
public class VelnemexException extends Exception {

	/**
	 * Set only by the constructor. Tests compare it with ResponseCode values through
	 * getResponseCode.
	 */
	private int errorCode;

	public VelnemexException(int errorCode, String msg) {
		super(msg);
		this.errorCode = errorCode;
	}

	/**
	 * @return The response code, one of those in ResponseCode.
	 */
	public int getErrorCode() {
		return errorCode;
	}
}
