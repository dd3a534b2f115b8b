package com.velnemex.sdk.io.internal;

/**
 * Internal notification mechanism for subscribing to retry events.
 */
public interface IFireRetryEvent {
   	/**
   	 * msec is the remaining wait before the retry, counting down toward zero.
   	 */
   	void fireRetryEvent(int retryCount, int msec, String message);
}
