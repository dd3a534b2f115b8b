/*
 * Decides, for each failed upload write, whether to retry, how long to wait and how to resume.
 * writeDataException sorts the exception into a category with its own retry count and wait range,
 * keeps one RetryAction across consecutive failures, and either rethrows or prepares the session
 * for another attempt. That preparation is either a full reset through the session's two reset
 * steps or a rewind to the last completed offset with range overwrite on the sink.
 * requiresRetry(WRITE_DATA) reports whether retry state is held, clearExceptionRetry drops it, and
 * requestStopTransfer cuts waits short.
 */
package com.velnemex.sdk.io.internal;

import com.velnemex.sdk.common.NLogger;
import com.velnemex.sdk.session.VelnemexException;
import com.velnemex.sdk.session.ResponseCode;
import com.velnemex.sdk.session.SDKException;

import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.logging.Level;

public class UploadPolicy extends DefaultTransferPolicy{
	private final int REQUEST_LENGTH = 1048576;
	private final int MAX_RETRIES_DEFAULT = 10;

	private DataTransferSession transferSession;

	private int maxSocketRetries = MAX_RETRIES_DEFAULT;
	private int sleepTimeSocketMax = 300000;
	private int sleepTimeSocketMin = 1000;

	private int sleepTimeSocketTimeoutMax = 300000;
	private int sleepTimeSocketTimeoutMin = 1000;

	private int maxInvalidUploadRequestRetries = MAX_RETRIES_DEFAULT;
	private int sleepTimeInvalidUploadRequestMax = 300000;
	private int sleepTimeInvalidUploadRequestMin = 1000;
	
	private int nonSocketErrorMaxRetries = MAX_RETRIES_DEFAULT;
	private int sleepTimeDefaultMax = 300000;
	private int sleepTimeDefaultMin = 1000;
	
	/**
	 * Overall cap for each retry deadline; the default, Integer.MAX_VALUE seconds in milliseconds,
	 * still fits a long when added to the current time.
	 */
	private long overallRetryTimeMaxMsecs = Integer.MAX_VALUE * 1000L;

	/**
	 * Volatile so a stop request set by another thread is seen by the waiting loop.
	 */
	private volatile boolean requestStoppage = false;

	private Exception exception;
	
	/**
	 * Retry state for the current run of write failures; null when none is in progress.
	 */
	RetryAction writeRetryAction;

	public UploadPolicy(DataTransferSession transferSession) {
		this.transferSession = transferSession;
		dataLengthRequest = REQUEST_LENGTH;
	}

	@Override
	public void writeDataException(ITransferSink transferSink, IDataTransport dataTransport, Exception exception, IFireRetryEvent fireRetryEventCallback) throws Exception {
		this.exception = exception;
		
		boolean handled = false;
		// Timeouts and other socket errors share the socket retry count but have separate wait
		// ranges; neither resets the transfer.
		if (exception instanceof SocketTimeoutException) {
			initWriteRetry(maxSocketRetries, sleepTimeSocketTimeoutMin, sleepTimeSocketTimeoutMax, false);
			handled = true;
		}
		else if (exception instanceof SocketException) {
			initWriteRetry(maxSocketRetries, sleepTimeSocketMin, sleepTimeSocketMax, false);
			handled = true;
		}
		else if (exception instanceof MalformedURLException) {
			// A malformed URL is never retried: retry state is dropped and the exception rethrown.
			writeRetryAction = null;
			throw exception;
		}
		else if (exception instanceof VelnemexException) {
			VelnemexException velnemexException = (VelnemexException) exception;
			int responseCode = velnemexException.getErrorCode();
			// Invalid upload requests, file access and route errors, and expired tokens all retry
			// with a full transfer reset; only the first has its own limits.
			if (responseCode == ResponseCode.InvalidUploadRequest.getResponseCode()) {
				initWriteRetry(maxInvalidUploadRequestRetries, sleepTimeInvalidUploadRequestMin, sleepTimeInvalidUploadRequestMax, true);
				handled = true;
			}
			else if ((responseCode == ResponseCode.InvalidFileAccess.getResponseCode())
					|| (responseCode == ResponseCode.NoRouteToSdn.getResponseCode()))
			{
				initWriteRetry(nonSocketErrorMaxRetries, sleepTimeDefaultMin, sleepTimeDefaultMax, true);
				handled = true;
			}
			else if (responseCode == ResponseCode.ExpiredAccessToken.getResponseCode()) {
				initWriteRetry(nonSocketErrorMaxRetries, sleepTimeDefaultMin, sleepTimeDefaultMax, true);
				handled = true;
			}
			else if ((responseCode == ResponseCode.AlreadyExists.getResponseCode())
					|| (responseCode == ResponseCode.UploadBandwidthLimitExceeded.getResponseCode())
					|| (responseCode == ResponseCode.StorageLimitExceeded.getResponseCode())
					|| (responseCode == ResponseCode.RestrictedIPAddress.getResponseCode()))
			{
				writeRetryAction = null;
				throw exception;
			}
		}
		// Any other exception, including server codes not listed above, retries with default
		// limits and no reset.
		if (!handled) {
			initWriteRetry(nonSocketErrorMaxRetries, sleepTimeDefaultMin, sleepTimeDefaultMax, false);
		}
		
		// A stop request returns without throwing and without clearing retry state, so
		// requiresRetry(WRITE_DATA) still reports true.
		if (requestStoppage) {
			return;
		}
		else {
			if (writeRetryAction.isRetryable()) {
				
				if (writeRetryAction.getRequiresTransferReset()) {
					// Step 1 runs before the wait and step 2 after it, so the wait falls between
					// the two halves of the reset.
					transferSession.resetTransferStep1();
				}
				else {
					// Resumes from the last completed point; the sink must be an IUploadSink for
					// the cast below.
					transferSession.setTransferOffsetToLastCompleted();
					IUploadSink uploadSink = (IUploadSink) transferSink;
					uploadSink.setRangeOverwrite(true);
				}
				writeRetryDelay(fireRetryEventCallback);
				
				if (writeRetryAction.getRequiresTransferReset()) {
					transferSession.resetTransferStep2();
				}
				// Counted after the wait, so the remaining count shown in retry events still
				// includes the current attempt.
				writeRetryAction.incrementRetryCount();
			}
			else {
				writeRetryAction = null;
				throw exception;
			}
		}
	}

	/**
	 * A RetryAction is created only when none exists, so the count, backoff and deadline carry
	 * across consecutive failures even if their category changes; only the reset flag follows the
	 * latest failure. Example: a SocketException creates a 10-retry action with waits from 1000
	 * ms; a later InvalidUploadRequest keeps it but turns the reset on.
	 */
	private void initWriteRetry(int maxRetries, int waitTimeMin, int waitTimeMax, boolean requiresTransferReset) throws Exception {
		if (writeRetryAction == null) {
			writeRetryAction = new RetryAction(maxRetries, waitTimeMin, waitTimeMax, overallRetryTimeMaxMsecs);
		}
		writeRetryAction.setRequiresTransferReset(requiresTransferReset);
	}

	private void writeRetryDelay(IFireRetryEvent fireRetryEvent) {
		int sleepMsec = writeRetryAction.getNextRetryWaitTime();

		NLogger.log(Level.WARNING, "Upload '%s' will retry after %d second wait due to exception:", exception, new Object[] {transferSession.getTransferSource().getName(), sleepMsec/1000});

		try {
			// Fires one event per second counting down to zero and sleeps after each one but the
			// zero one: 4000 ms gives events at 4000, 3000, 2000, 1000 and 0 with four one-second
			// sleeps, while 2500 ms gives three events and three sleeps. A stop request ends the
			// loop at the next check.
			for (int msecRemaining = sleepMsec; !requestStoppage && (msecRemaining >= 0); msecRemaining -= 1000) {
				fireRetryEvent.fireRetryEvent(writeRetryAction.getRemainingRetryCount(), msecRemaining, exception.getMessage());
				if (msecRemaining > 0) {
					Thread.sleep(1000);
				}
			}
		}
		catch (InterruptedException ex) {
			// The wait ends early; the flag is restored so the thread's owner still sees the interrupt.
			NLogger.log(Level.FINE, null, ex);
			Thread.currentThread().interrupt();
		}
	}

	@Override
	public void clearExceptionRetry(RetryType type) {
		// Only WRITE_DATA carries state; clearing it also resets the stop flag so the policy can
		// drive a new attempt.
		switch (type) {
		case WRITE_DATA:
			writeRetryAction = null;
			requestStoppage = false;
			break;
		}
	}

	@Override
	public boolean requiresRetry(RetryType type) {
		switch (type) {
		case WRITE_DATA:
			return writeRetryAction != null;
		}
		return false;
	}

	@Override
	public void requestStopTransfer() {
		requestStoppage = true;
	}

	public DataTransferSession getTransferSession() {
		return transferSession;
	}

	public void setTransferSession(DataTransferSession transferSession) {
		this.transferSession = transferSession;
	}

	/**
	 * Affects only RetryActions created afterwards, since each copies its limits when built; with
	 * all zeros every wait is 0.
	 */
	public void setAllSleepTimesToZero() {
		sleepTimeSocketMax = 0;
		sleepTimeSocketMin = 0;
		sleepTimeSocketTimeoutMax = 0;
		sleepTimeSocketTimeoutMin = 0;
		sleepTimeInvalidUploadRequestMax = 0;
		sleepTimeInvalidUploadRequestMin = 0;
		sleepTimeDefaultMax = 0;
		sleepTimeDefaultMin = 0;
	}
	
	public int getMaxErrorRetryTimeSecs() {
		return (int) (overallRetryTimeMaxMsecs/1000);
	}

	/**
	 * Multiplies in long to avoid int overflow; 0 puts the deadline at the moment of failure, so
	 * write failures are not retried.
	 */
	public void setMaxErrorRetryTimeSecs(int timeSecs) throws SDKException {
		if (timeSecs < 0) throw new SDKException("setMaxErrorRetryTimeMsecs value must be >= 0");
		overallRetryTimeMaxMsecs = timeSecs * 1000L;
	}
	
	public int getMaxSocketRetries() {
		return maxSocketRetries;
	}

	public void setMaxSocketRetries(int maxSocketRetries) {
		this.maxSocketRetries = maxSocketRetries;
	}

	public long getSleepTimeSocketMaxMsecs() {
		return sleepTimeSocketMax;
	}

	public void setSleepTimeSocketMaxMsecs(int sleepTimeSocketMax) {
		this.sleepTimeSocketMax = sleepTimeSocketMax;
	}

	public long getSleepTimeSocketMinMsecs() {
		return sleepTimeSocketMin;
	}

	public void setSleepTimeSocketMinMsecs(int sleepTimeSocketMin) {
		this.sleepTimeSocketMin = sleepTimeSocketMin;
	}

	public long getSleepTimeSocketTimeoutMaxMsecs() {
		return sleepTimeSocketTimeoutMax;
	}

	public void setSleepTimeSocketTimeoutMaxMsecs(int sleepTimeSocketTimeoutMax) {
		this.sleepTimeSocketTimeoutMax = sleepTimeSocketTimeoutMax;
	}

	public long getSleepTimeSocketTimeoutMinMsecs() {
		return sleepTimeSocketTimeoutMin;
	}

	public void setSleepTimeSocketTimeoutMinMsecs(int sleepTimeSocketTimeoutMin) {
		this.sleepTimeSocketTimeoutMin = sleepTimeSocketTimeoutMin;
	}

	public int getMaxInvalidUploadRequestRetries() {
		return maxInvalidUploadRequestRetries;
	}

	public void setMaxInvalidUploadRequestRetries(int maxInvalidUploadRequestRetries) {
		this.maxInvalidUploadRequestRetries = maxInvalidUploadRequestRetries;
	}

	public long getSleepTimeInvalidUploadRequestMaxMsecs() {
		return sleepTimeInvalidUploadRequestMax;
	}

	public void setSleepTimeInvalidUploadRequestMaxMsecs(int sleepTimeInvalidUploadRequestMax) {
		this.sleepTimeInvalidUploadRequestMax = sleepTimeInvalidUploadRequestMax;
	}

	public long getSleepTimeInvalidUploadRequestMinMsecs() {
		return sleepTimeInvalidUploadRequestMin;
	}

	public void setSleepTimeInvalidUploadRequestMinMsecs(int sleepTimeInvalidUploadRequestMin) {
		this.sleepTimeInvalidUploadRequestMin = sleepTimeInvalidUploadRequestMin;
	}

	public int getDefaultMaxRetries() {
		return nonSocketErrorMaxRetries;
	}

	public void setDefaultMaxRetries(int defaultMaxRetries) {
		this.nonSocketErrorMaxRetries = defaultMaxRetries;
	}

	public long getSleepTimeDefaultMaxMsecs() {
		return sleepTimeDefaultMax;
	}

	public void setSleepTimeDefaultMaxMsecs(int sleepTimeDefaultMax) {
		this.sleepTimeDefaultMax = sleepTimeDefaultMax;
	}

	public long getSleepTimeDefaultMinMsecs() {
		return sleepTimeDefaultMin;
	}

	public void setSleepTimeDefaultMinMsecs(int sleepTimeDefaultMin) {
		this.sleepTimeDefaultMin = sleepTimeDefaultMin;
	}
}
