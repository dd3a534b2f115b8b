package com.velnemex.sdk.io.internal;

/**
 * IDataTransport is a holder (wrapper) for the data to transfer.
 * The IDataTransferProvider will hand an IDataTransport in all calls between source and destination.
 */
public interface IDataTransport {
	/**
	 * The array may be larger than getDataLength; only the first getDataLength bytes past the
	 * buffer offset hold data.
	 */
	byte [] getData();
	void setData(byte [] data);
	int getDataLength();
	void setDataLength(int dataLength);
	boolean isFinalTransport();
	void setIsFinalTransport(boolean isFinalTransport);
	/**
	 * Sources reset this to zero on every request, so offsets never carry over between chunks.
	 */
	void setBufferOffset(int bufferOffset);
	/**
	 * After transfer is complete this should be called with the buffer offset
	 * and data length. Allows retries and exceptions not to be fatal.
	 * @param bufferOffsetCommitExclusive number to commit exclusive of the
	 * offset (buffer offset + bufferOffsetCommitExclusive).
	 */
	void commitBytesToSink(int bufferOffsetCommitExclusive);
	int getBufferOffset();
}
