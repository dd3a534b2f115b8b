/*
 * Contract for a transfer that runs, can be asked to stop, and reports to registered listeners.
 */
package com.velnemex.sdk.io.internal;

import com.velnemex.sdk.io.common.ITransferListener;

interface IDataTransfer {
	void doTransfer() throws Exception;
	void requestStopTransfer();
	void addTransferListener(ITransferListener transferListener);
	void removeTransferListener(ITransferListener transferListener);	
}
