package com.velnemex.sdk.io.internal;

/**
 * Ancestor of all transfer sources. Provides generic accessor methods
 * independent of transfer source type.
 */
public interface ITransferSource extends ITransferEndpoint{
	/**
	 * Requests the size of data as specified by the IDataTransferPolicy.
	 * @return The IDataTransport containing the data requested.
	 * @retval null The end of source has been reached.
	 * @throws Exception The respective exception.
	 */
	IDataTransport requestData(int dataLengthRequest) throws Exception;
	/**
	 * Gets the length of the transfer source.
	 */
	long getLength();
	
	/**
	 * Gets the friendly name of the transfer source. Useful for logging and
	 * status updates.
	 */
	String getName();
}
