package com.velnemex.sdk.io.internal;

/**
 * The top ancestor interface for all transfer source and sink participants.
 */
interface ITransferEndpoint {
	/**
	 * Sets the transfer offset. For an input stream for example this skips
	 * ahead on the next read, but an input file source will seek.
	 * @param transferOffset The offset to begin transfer at.
	 * @throws Exception Respective exception.
	 */
	void setTransferOffset(long transferOffset) throws Exception;
	/**
	 * Shuts down and cleans up resources.
	 * @return The current transfer offset.
	 * @throws Exception Respective exception.
	 */
	long close() throws Exception;
}
