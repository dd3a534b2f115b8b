package com.velnemex.sdk.io.internal;

/**
 * Interface is implemented by data transformers that can be invoked at any
 * point during the transfer process.
 */
public interface IDataHandler {
	/**
	 * This method is called on every transform of data.
	 *
	 * @param dataTransport The data transport to transform
	 * @return Returns the transformed data transport.
	 * @throws Exception Upon any arbitrary error, throw cause or wrapped exception.
	 */
	IDataTransport transformData(IDataTransport dataTransport) throws Exception;
	/**
	 * Called when the handler is closed.
	 * @throws Exception Upon any arbitrary error, throw cause or wrapped exception.
	 */
	void closeHandler() throws Exception;
}
