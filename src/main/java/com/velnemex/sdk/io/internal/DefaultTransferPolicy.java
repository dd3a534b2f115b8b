package com.velnemex.sdk.io.internal;

/**
 * A default implementation of IDataTransferPolicy. Use as a base class for
 * implementing custom policies.
 */
public class DefaultTransferPolicy implements IDataTransferPolicy{
	/**
	 * The default request length when requesting data from a transfer source.
	 */
	protected int dataLengthRequest = 1048576;
	/**
	 * We do nothing by default in this method.
	 */
	public void clearExceptionRetry(RetryType type) {
	}

	/**
	 * We do nothing by default in this method. We bubble the exception up to
	 * the top.
	 */
	public void closeHandlerException(IDataHandler dataHandler, Exception exception) throws Exception{
		// Rethrowing here means a failure closing a handler ends the transfer; subclasses override
		// to swallow or retry instead.
		throw exception;
	}

	/**
	 * We do nothing by default in this method. We bubble the exception up to
	 * the top.
	 */
	public void closeSinkException(ITransferSink transferSink, Exception exception) throws Exception{
		// Rethrown as is, so a sink close failure propagates to the caller of the transfer.
		throw exception;
	}

	/**
	 * We do nothing by default in this method. We bubble the exception up to
	 * the top.
	 */
	public void closeSourceException(ITransferSource transferSource, Exception exception) throws Exception{
		// Rethrown as is, so a source close failure propagates to the caller of the transfer.
		throw exception;
	}

	/**
	 * The request length is 1 mb by default.
	 * Extend this class and override this method for custom request lengths.
	 * @return The request length in bytes.
	 */
	public int getDataRequestLength() {
		return dataLengthRequest;
	}

	/**
	 * We do nothing by default in this method.
	 * @return Return false (always).
	 */
	public boolean requiresRetry(RetryType type) {
		// With no retry ever requested, every exception hook above is final for the transfer.
		return false;
	}

	/**
	 * We do nothing by default in this method. We bubble the exception up to
	 * the top.
	 */
	public void requestDataException(ITransferSource transferSource, Exception exception) throws Exception{
		// Rethrown unchanged; a failed read from the source is never retried by this default
		// policy.
		throw exception;
	}

	/**
	 * We do nothing by default in this method.
	 */
	public void requestStopTransfer() {
	}

	/**
	 * We do nothing by default in this method. We bubble the exception up to
	 * the top.
	 */
	public void transformDataException(IDataHandler dataHandler, IDataTransport dataTransport, Exception exception) throws Exception{
		throw exception;
	}

	/**
	 * We do nothing by default in this method. We bubble the exception up to
	 * the top.
	 */
	public void writeDataException(ITransferSink transferSink, IDataTransport dataTransport, Exception exception, IFireRetryEvent fireRetryEventCallback) throws Exception {
		// The retry callback is ignored here, so no retry events are fired by this default policy.
		throw exception;		
	}

}
