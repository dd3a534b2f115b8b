package com.velnemex.sdk.io.internal;

/**
 * The IDataTransport that the sources hand to the sinks.
 */
public class DataTransport implements IDataTransport {
	/**
	 * The valid bytes start at bufferOffset and run for dataLength bytes.
	 */
	private byte[] data;
	private int dataLength;
	private int bufferOffset;
	private boolean isFinalTransport;

	public DataTransport(byte[] data, int dataLength) {
		this.data = data;
		this.dataLength = dataLength;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public int getDataLength() {
		return dataLength;
	}

	public void setDataLength(int dataLength) {
		this.dataLength = dataLength;
	}

	public boolean isFinalTransport() {
		return isFinalTransport;
	}

	public void setIsFinalTransport(boolean isFinalTransport) {
		this.isFinalTransport = isFinalTransport;
	}

	public void setBufferOffset(int bufferOffset) {
		this.bufferOffset = bufferOffset;
	}

	/**
	 * Moves the buffer offset on by the committed bytes, which leaves that many fewer bytes of data.
	 */
	public void commitBytesToSink(int bufferOffsetCommitExclusive) {
		// The argument is a count of bytes, not an absolute offset. For example, offset 0 and
		// length 1000 committing 600 give offset 600 and length 400.
		bufferOffset += bufferOffsetCommitExclusive;
		dataLength -= bufferOffsetCommitExclusive;
	}

	public int getBufferOffset() {
		return bufferOffset;
	}
}
