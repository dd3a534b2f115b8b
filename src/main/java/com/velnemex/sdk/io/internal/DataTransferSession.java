package com.velnemex.sdk.io.internal;

import com.velnemex.sdk.io.common.ITransferListener;
import com.velnemex.sdk.io.internal.IDataTransferPolicy.RetryType;

import java.util.ArrayList;

/**
 * Moves the data of a transfer source to a transfer sink, one requested transport at a time,
 * and lets the transfer policy decide what a failure does.
 */
public abstract class DataTransferSession implements IDataTransfer, IFireRetryEvent {
	protected ITransferSource transferSource;
	protected ITransferSink transferSink;
	protected IDataTransferPolicy transferPolicy = new DefaultTransferPolicy();
	protected ArrayList<ITransferListener> transferListeners = new ArrayList<ITransferListener>();

	/**
	 * The source offset of the next byte to hand to the sink.
	 */
	private long transferOffset;
	/**
	 * The source offset up to which the sink has committed whole parts.
	 */
	private long lastCompletedOffset;
	/**
	 * volatile, so a stop requested from another thread is seen by the transfer loops.
	 */
	private volatile boolean isStopRequested;

	public DataTransferSession(ITransferSource transferSource, ITransferSink transferSink) {
		this.transferSource = transferSource;
		this.transferSink = transferSink;
	}

	public ITransferSource getTransferSource() {
		return transferSource;
	}

	/**
	 * Moves both the source and the sink to the offset; the transfer goes on from there.
	 */
	public void setTransferOffset(long offset) throws Exception {
		// Source, sink and both offsets move together, so lastCompletedOffset never stays ahead of
		// a moved offset.
		transferSource.setTransferOffset(offset);
		transferSink.setTransferOffset(offset);
		transferOffset = offset;
		lastCompletedOffset = offset;
	}

	public void setTransferOffsetToLastCompleted() throws Exception {
		setTransferOffset(lastCompletedOffset);
	}

	/**
	 * The part of a reset that runs before the retry wait.
	 */
	public abstract void resetTransferStep1() throws Exception;

	/**
	 * The part of a reset that runs after the retry wait.
	 */
	public abstract void resetTransferStep2() throws Exception;

	protected abstract void fireDataCommittedEvent(long sourceOffset);

	protected abstract void fireCompletedEvent();

	public void fireRetryEvent(int retryCount, int msec, String message) {
		for (ITransferListener transferListener : transferListeners) {
			transferListener.transferRetry(retryCount, msec, message);
		}
	}

	public void addTransferListener(ITransferListener transferListener) {
		transferListeners.add(transferListener);
	}

	public void removeTransferListener(ITransferListener transferListener) {
		transferListeners.remove(transferListener);
	}

	public void doTransfer() throws Exception {
		// A new transfer clears a stop left by an earlier one.
		isStopRequested = false;
		try {
			IDataTransport dataTransport;
			while (!isStopRequested && (dataTransport = requestData()) != null) {
				// The same transport goes back to the sink until the sink has taken all of it.
				while (!isStopRequested && dataTransport.getDataLength() > 0) {
					int dataLength = dataTransport.getDataLength();
					try {
						boolean isPartCommitted = transferSink.writeData(dataTransport);
						// The sink lowers the transport's length by what it took. For example,
						// 1000 bytes down to 400 left adds 600 to the offset.
						transferOffset += dataLength - dataTransport.getDataLength();
						if (isPartCommitted) {
							transferPolicy.clearExceptionRetry(RetryType.WRITE_DATA);
							// Only a committed part moves lastCompletedOffset. A rewind to it
							// resends the bytes that were written but not committed.
							lastCompletedOffset = transferOffset;
							fireDataCommittedEvent(transferOffset);
						}
					} catch (Exception ex) {
						// The policy throws when it gives up; otherwise it has moved the offsets, and
						// the data is requested again from there.
						transferPolicy.writeDataException(transferSink, dataTransport, ex, this);
						// The break goes back to requestData, which reads from the offsets the
						// policy left.
						break;
					}
				}
			}
			// A stopped transfer fires no completed event.
			if (!isStopRequested) {
				fireCompletedEvent();
			}
		} finally {
			// Source and sink are closed whether the transfer finished, stopped or threw. A close
			// failure goes to the policy, so the other close still runs.
			try {
				transferSource.close();
			} catch (Exception ex) {
				transferPolicy.closeSourceException(transferSource, ex);
			}
			try {
				transferSink.close();
			} catch (Exception ex) {
				transferPolicy.closeSinkException(transferSink, ex);
			}
		}
	}

	/**
	 * A failing request is retried until the source returns a transport or null. Only a throw from
	 * the policy ends the loop.
	 */
	private IDataTransport requestData() throws Exception {
		while (true) {
			try {
				return transferSource.requestData(transferPolicy.getDataRequestLength());
			} catch (Exception ex) {
				transferPolicy.requestDataException(transferSource, ex);
			}
		}
	}

	public void requestStopTransfer() {
		isStopRequested = true;
		transferPolicy.requestStopTransfer();
	}
}
