package com.velnemex.sdk.io.internal;

/**
 * A policy that defines parameters and behavior for retrieving data from a
 * transfer source, optional data transfrom and transfer to a transfer
 * sink. This policy also can hook into many points during the transfer to
 * provide a mechanism for exceptions, checkpoints, retries and bubble up from
 * the lowest levels of data.
 *
 */
public interface IDataTransferPolicy {
	/**
	 * Specifies the transfer point when exceptions occur.
	 */
	public static enum RetryType { TRANSFORM, CLOSE_SOURCE, CLOSE_SINK, WRITE_DATA, REQUEST_DATA, CLOSE_HANDLER};

	/**
	 * Used to signal when an exception has been recovered from and retry can
	 * be cleared.
	 * @param type The retry to clear.
	 */
	void clearExceptionRetry(RetryType type);
	/**
	 * This method is called for batch and streaming transfers when an
	 * exception has occurred during writing the data.
	 *
	 * @param transferSink The transfer sink that exception has occurred.
	 * @param dataTransport The data transport of the sink.
	 * @param exception The exception.
	 * @param fireRetryEventCallback A retry notification mechanism
	 * @throws Exception Rethow or throw exception.
	 */
	void writeDataException(ITransferSink transferSink, IDataTransport dataTransport, Exception exception, IFireRetryEvent fireRetryEventCallback) throws Exception;
	/**
	 * This method is called for batch and streaming transfers when an 
	 * exception has occurred during requesting data from the source.
	 * @param transferSource The source input for data.
	 * @param exception The exception.
	 * @throws Exception Rethow or throw exception.
	 */
	void requestDataException(ITransferSource transferSource, Exception exception) throws Exception;
	/**
	 * Gets the data request size of data to request from the transfer source.
	 */
	int getDataRequestLength();
	/**
	 * Possible other method used as an IDataHandler callback.
	 */
	void closeHandlerException(IDataHandler handler, Exception exception) throws Exception;
	/**
	 * Possible other method used as an ITransferEndpoint callback.
	 */
	void closeSinkException(ITransferSink transferSink, Exception exception) throws Exception;
	/**
	 * Possible other method used as an ITransferEndpoint callback.
	 */
	void closeSourceException(ITransferSource transferSource, Exception exception) throws Exception;
	/**
	 * Used to check if the policy requires the transfer to be retried.
	 * @param type The type of transfer failure status.
	 * @return If true this transfer must be retried.
	 * @see RetryType
	 */
	boolean requiresRetry(RetryType type);
	/**
	 * The policy is requesting the transfer stop.
	 */
	void requestStopTransfer();
	/**
	 * Possible other method used as an IDataHandler callback.
	 */
	void transformDataException(IDataHandler dataHandler, IDataTransport dataTransport, Exception exception) throws Exception;
}
