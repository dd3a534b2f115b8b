/*
 * Tracks one retry sequence: a retry count limit, an overall deadline fixed at construction, and a
 * wait that doubles on each call, capped at a maximum and at the time left.
 */
package com.velnemex.sdk.io.internal;

class RetryAction{
	private int maxRetryCount;
	private int retryCount;
	private int waitTimeMsecs;
	private int maxWaitTimeMsecs;
	private long endTimeMSecs;

	private boolean requiresTransferReset;
	
	RetryAction(int maxRetryCount, int waitTimeMinMsecs, int waitTimeMaxMsecs, long overallTimeMaxMsecs) {
		this.maxRetryCount = maxRetryCount;
		// halved so the first doubling in getNextRetryWaitTime yields the minimum
		waitTimeMsecs = waitTimeMinMsecs/2;
		this.maxWaitTimeMsecs = waitTimeMaxMsecs;
		endTimeMSecs = System.currentTimeMillis() + overallTimeMaxMsecs;
	}
	
	boolean isRetryable() {
		// Both limits must hold; with an overall time of zero the first check is already false.
		return (retryCount < maxRetryCount) && (getOverallRemainingTime() > 0);
	}

	int getRemainingRetryCount() {
		return maxRetryCount - retryCount;
	}

	void setRequiresTransferReset(boolean requiresTransferReset) {
		this.requiresTransferReset = requiresTransferReset;
	}

	boolean getRequiresTransferReset() {
		return requiresTransferReset;
	}

	void incrementRetryCount() {
		retryCount++;
	}

	/**
	 * Example with min 1000 and max 300000: 1000, 2000, 4000 up to 256000, then 300000 from there
	 * on, each cut to the remaining overall time.
	 */
	int getNextRetryWaitTime() {
		waitTimeMsecs *= 2;
		if(waitTimeMsecs > maxWaitTimeMsecs) {
			waitTimeMsecs = maxWaitTimeMsecs;
		}
		if(waitTimeMsecs > getOverallRemainingTime()) {
			waitTimeMsecs = getOverallRemainingTime();
		}
		return waitTimeMsecs;
	}

	int getMaxRetryCount() {
		return maxRetryCount;
	}
	
	int getOverallRemainingTime() {
		long remaining = endTimeMSecs - System.currentTimeMillis(); 
		// Clamped to 0..Integer.MAX_VALUE so the int cast cannot wrap.
		if(remaining > Integer.MAX_VALUE)
			remaining = Integer.MAX_VALUE;
		if(remaining < 0)
			remaining = 0;
		return (int) remaining;
	}
}
