/*
 * Upload sink contract adding host, token, part length and total length accessors, a
 * range-overwrite switch, and the server's part-complete result as an XOM Document.
 */
package com.velnemex.sdk.io.internal;

import nu.xom.Document;

public interface IUploadSink extends ITransferSink {
	public String getUploadHost();
	public String getUploadToken();
	public long getUploadPartLength();
	public void setRangeOverwrite(boolean rangeOverwrite);
	public void setUploadHost(String uploadHost);
	public void setUploadPartLength(long len);
	public void setUploadToken(String uploadToken);
	public void setLength(long length);
	public long getLength();
	public Document getServerPartCompleteResultDoc();
}
