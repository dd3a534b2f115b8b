/*
 * Feeds a transfer from an InputStream whose length the caller states, reading in chunks into one
 * reused buffer and returning the same transport object on each call. Because a stream cannot
 * seek, setTransferOffset only records a forward target, and the next requestData skips ahead to
 * it before reading.
 */
package com.velnemex.sdk.io.internal;

import com.velnemex.sdk.common.NLogger;
import com.velnemex.sdk.session.SDKException;

import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;

public class InputStreamSource implements ITransferSource {
	InputStream inputStream;
	long currentOffset;
	/**
	 * Pending forward target from setTransferOffset; set to -1 once handled so later calls skip
	 * nothing.
	 */
	long newOffset;
	byte[] buffer;
	IDataTransport transport;
	long length;

	public InputStreamSource(InputStream inputStream, long length) {
		this.inputStream = inputStream;
		this.length = length;
	}

	public IDataTransport requestData(int dataLengthRequest) throws IOException {
		try {
			if (transport == null) {
				buffer = new byte[dataLengthRequest];
				transport = new DataTransport(buffer, dataLengthRequest);
			}
			if (transport.getData().length < dataLengthRequest) {
				if (buffer.length < dataLengthRequest) {
					buffer = new byte[dataLengthRequest];
				}
				transport.setData(buffer);
			}

			// skip may skip fewer bytes than asked, so it is repeated until the offset is reached;
			// where it skips none, one byte is read instead, which also finds the end of the stream.
			if (newOffset > currentOffset) {
				while (currentOffset < newOffset) {
					long skipped = inputStream.skip(newOffset - currentOffset);
					if (skipped <= 0) {
						if (inputStream.read() < 0) {
							// The stream ended before the target: currentOffset stays short, the
							// read below gets no bytes and null is returned.
							break;
						}
						skipped = 1;
					}
					currentOffset += skipped;
				}
				newOffset = -1;
			}
			int totalBytesRead = 0;
			int bytesRead;
			while ((bytesRead = inputStream.read(transport.getData(), totalBytesRead, dataLengthRequest - totalBytesRead)) > 0) {
				totalBytesRead += bytesRead;
			}
			transport.setDataLength(totalBytesRead);
			transport.setBufferOffset(0);

			currentOffset += totalBytesRead;
			// Relies on the constructor's length; a stream that ends earlier yields null on the
			// next call instead of a final flag.
			transport.setIsFinalTransport(currentOffset == length);
			if (totalBytesRead <= 0) {
				return null;
			} else {
				return transport;
			}
		} catch (IOException ex) {
			NLogger.log(Level.WARNING, null, ex);
			throw ex;
		}
	}

	public long close() throws IOException {
		try {
			inputStream.close();
		} catch (IOException ex) {
			NLogger.log(Level.SEVERE, null, ex);
			throw ex;
		}
		return currentOffset;
	}

	public void setTransferOffset(long offset) throws SDKException {
		// Offsets behind what has already been consumed are rejected, since bytes already read
		// cannot be read again.
		if (offset < currentOffset) {
			throw new SDKException("cannot seek input stream backwards");
		}
		newOffset = offset;
	}

	public long getLength() {
		return length;
	}

	public String getName() {
		return "(input stream)";
	}
}
