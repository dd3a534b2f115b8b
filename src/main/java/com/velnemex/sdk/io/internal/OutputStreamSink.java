/*
 * Writes each chunk of a transfer to an OutputStream in order, counting the bytes written, and
 * cannot reposition.
 */
package com.velnemex.sdk.io.internal;

import com.velnemex.sdk.common.NLogger;
import com.velnemex.sdk.session.SDKException;

import java.io.IOException;
import java.io.OutputStream;
import java.util.logging.Level;

public class OutputStreamSink implements ITransferSink {
	OutputStream outputStream;
	long currentOffset;

	public OutputStreamSink(OutputStream outputStream) {
		this.outputStream = outputStream;
	}

	public boolean writeData(IDataTransport dataTransport) throws Exception {
		try {
			// Only after a successful write do the byte count and the commit to the transport
			// advance; an IOException is logged and rethrown.
			outputStream.write(dataTransport.getData(), 0, dataTransport.getDataLength());
			currentOffset += dataTransport.getDataLength();
			dataTransport.commitBytesToSink(dataTransport.getDataLength());
			return true;
		} catch (IOException ex) {
			NLogger.log(Level.WARNING, null, ex);
			throw ex;
		}
	}

	public String getName() {
		return "";
	}

	public long close() throws IOException {
		try {
			outputStream.close();
		} catch (IOException ex) {
			NLogger.log(Level.SEVERE, null, ex);
			throw ex;
		}
		return currentOffset;
	}

	public void setTransferOffset(long offset) throws SDKException {
		// Always throws, so any retry path that calls setTransferOffset on this sink fails with
		// this SDKException.
		throw new SDKException("Operation not supported.");
	}
}
