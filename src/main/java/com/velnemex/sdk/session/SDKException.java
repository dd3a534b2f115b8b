/*
 * Checked exception carrying a message, with an optional wrapped cause.
 */
package com.velnemex.sdk.session;

public class SDKException extends Exception {

	public SDKException(String msg) {
		super(msg);
	}

	public SDKException(String msg, Exception ex) {
		super(msg, ex);
	}
}
