package com.velnemex.sdk.io.internal;

/**
 * Ancestor of all transfer sinks. Provides generic accessor methods independent
 * of transfer sink type.
 */
public interface ITransferSink extends ITransferEndpoint{
	/**
	 * Tells the transfer sink to write the data. If it is a remote sink, then
	 * it will typically commit bytes to the stream by using
	 * IDataTransport.#commitBytesToSink method. Almost all methods should call
	 * IDataTransport.#commitBytesToSink after the data is produced. The sink
	 * should revert to the previous stream position when an exception occurs
	 * and the transfer should be retried. The transfer process will handle any
	 * retries.
	 * @param dataTransport The dataTransport containing the data.
	 * @return True if the data was written.
	 * @throws Exception Respective exception - bubbled up to the transfer
	 * policy.
	 */
	boolean writeData(IDataTransport dataTransport) throws Exception;

	/**
	 * Gets the friendly name of the transfer sink. Useful for logging and
	 * status updates.
	 */
	String getName();
}
