package com.velnemex.sdk.io.common;

import java.util.HashMap;

/**
 * Hears the progress of a transfer session.
 */
public interface ITransferListener {
	/**
	 * Called when a part has been committed by the sink.
	 * @param sourceOffset The source offset up to which the data is committed.
	 * @param uploadContext The context that resumes the upload from there.
	 */
	void transferDataCommitted(long sourceOffset, HashMap<String,Object> uploadContext);
	/**
	 * Called once the whole source has been transferred.
	 */
	void transferComplete(long sourceLength, long sinkLength);
	/**
	 * Called each second while a failed write waits to be retried.
	 * @param retryCount The retries left.
	 * @param msec The wait left before the retry.
	 * @param message The message of the exception that is retried.
	 */
	void transferRetry(int retryCount, int msec, String message);
}
