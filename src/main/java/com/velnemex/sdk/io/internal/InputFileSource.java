/*
 * Reads a local file in chunks for a transfer; the file is opened read-only and its length fixed
 * at construction. Each requestData fills one reusable buffer and returns the same transport
 * object, so its data must be used before the next request; setTransferOffset seeks to resume and
 * close reports how far reading got.
 */
package com.velnemex.sdk.io.internal;

import com.velnemex.sdk.common.NLogger;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.logging.Level;

public class InputFileSource implements ITransferSource {
	RandomAccessFile file;
	long currentOffset;
	byte[] buffer;
	IDataTransport transport;
	long length;
	String filePath;

	public InputFileSource(String filePath) throws Exception {
		file = new RandomAccessFile(filePath, "r");
		length = file.length();
		this.filePath = filePath;
	}

	public IDataTransport requestData(int dataLengthRequest) throws IOException {
		try {
			if (transport == null) {
				buffer = new byte[dataLengthRequest];
				transport = new DataTransport(buffer, dataLengthRequest);
			}

			// A transport whose array is shorter than the request gets the shared buffer back,
			// grown first if it is also too short.
			if (transport.getData().length < dataLengthRequest) {
				if (buffer.length < dataLengthRequest) {
					buffer = new byte[dataLengthRequest];
				}
				transport.setData(buffer);
			}

			int totalBytesRead = 0;
			int bytesRead;
			// Loops because read may return fewer bytes; it stops once the request is filled (a
			// zero-length read gives 0) or at end of file (-1).
			while ((bytesRead = file.read(transport.getData(), totalBytesRead, dataLengthRequest - totalBytesRead)) > 0) {
				totalBytesRead += bytesRead;
			}

			transport.setDataLength(totalBytesRead);
			transport.setBufferOffset(0);

			currentOffset += totalBytesRead;
			// Example: a 2.5 MiB file read with 1 MiB requests gives 1 MiB, 1 MiB, then 0.5 MiB
			// marked final; a fourth call returns null.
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
			if (file != null) {
				file.close();
				file = null;
			}
		} catch (IOException ex) {
			NLogger.log(Level.SEVERE, null, ex);
			throw ex;
		}
		return currentOffset;
	}

	public void setTransferOffset(long offset) throws IOException {
		file.seek(offset);
		currentOffset = offset;
	}

	public long getLength() {
		return length;
	}

	public String getName() {
		return filePath;
	}
}
