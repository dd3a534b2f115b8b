/*
 * Streams an upload to a storage host as a series of multipart HTTP POST requests, one request per
 * part of at most uploadPartLength bytes. writeData takes bytes from an IDataTransport and starts
 * a new HttpPartialUpload when no part is in progress. The part connects on its first write,
 * writes the multipart preamble and streams the data. On its last byte it writes the closing
 * boundary, checks the XML reply and disconnects. The outer counter totalBytesUploaded sets each
 * part's length and the start of its Content-Range, so it must equal the part's start offset when
 * the part connects.
 */
package com.velnemex.sdk.io.internal;

import com.velnemex.sdk.common.NLogger;
import com.velnemex.sdk.common.UriBuilder;
import com.velnemex.sdk.common.VersionInfo;
import com.velnemex.sdk.session.VelnemexException;
import com.velnemex.sdk.session.ResponseCode;
import com.velnemex.sdk.session.SDKException;
import com.velnemex.sdk.session.Utilities;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.Level;

import nu.xom.Builder;
import nu.xom.Document;
import nu.xom.Element;
import nu.xom.ParsingException;

/**
 * Reference type that uses the Velnemex implementation of the Velnemex Upload API.
 */
public class UploadSink implements IUploadSink
{
    /**
     * Ten MiB (10,485,760 bytes); writeData requires the data length of any non-final transport to
     * divide this part length evenly.
     */
    public static final long DEFAULT_UPLOAD_PART_LENGTH = 1024 * 1024 * 10;
	private long uploadPartLength = DEFAULT_UPLOAD_PART_LENGTH;
    /**
     * Full size of the source; the last part is cut to whatever remains of it, and it is the total
     * written in each Content-Range.
     */
    private long totalDataLength;
    /**
     * Bytes handed to parts so far, across all parts; it is also the start offset written into the
     * next part's Content-Range.
     */
    private long totalBytesUploaded;
	String uploadHost;
	String uploadToken;
	/**
	 * Once set, adds rangeOverwrite=true to every upload URL built afterwards.
	 */
	private boolean isRangeOverwrite;
	private final String velnemexPath;
    private boolean isSecure;
    /**
     * The part in progress, or the last one; writeData replaces it once it is completed or no
     * longer uploading.
     */
    private HttpPartialUpload uploadingPart;
    /**
     * XML reply of the most recently completed part, set in checkForNodeAcceptance.
     */
    private Document partCompleteResultDoc;

	public UploadSink(String velnemexPath, long dataLength)
	{
		this.velnemexPath = velnemexPath;
        this.totalDataLength = dataLength;
	}

    public void setRangeOverwrite(boolean overwrite)
    {
        NLogger.log(Level.INFO, "sink overwrite = %b", overwrite);
        this.isRangeOverwrite = overwrite;
    }

    public String getUploadHost()
	{
		return uploadHost;
	}

	public void setUploadHost(String uploadHost)
	{
		this.uploadHost = uploadHost;
	}

    public long getUploadPartLength() {
        return uploadPartLength;
    }

    public void setUploadPartLength(long uploadPartLength) {
        this.uploadPartLength = uploadPartLength;
    }

    public String getUploadToken()
	{
		return uploadToken;
	}

	public void setUploadToken(String uploadToken)
	{
		this.uploadToken = uploadToken;
	}

    public boolean getIsSecure() {
        return isSecure;
    }

    public void setIsSecure(boolean isSecure)
    {
        this.isSecure = isSecure;
    }

    /**
     * Sends as much of the transport's data as fits in the current part and returns true when that
     * write finished the part. Only byteCount bytes are committed to the transport, so callers
     * must call again for the rest. If the part fails, it closes its connection and the exception
     * propagates with totalBytesUploaded unchanged.
     */
    public boolean writeData(IDataTransport dataTransport) throws Exception
    {
        // With a 10 MiB part and 1 MiB transports the remainder is 0 and the check passes. With 3
        // MiB transports 1 MiB would remain and a part boundary would fall inside a transport, so
        // the call is rejected. The final transport may be any size.
        if(!dataTransport.isFinalTransport() && (uploadPartLength % dataTransport.getDataLength() != 0))
            throw new SDKException("The upload part length must be a multiple of a non-final  dataTransport. Make sure the correct size was passed for the source content.");
        // A part whose upload failed is started again as a new part, on a new connection.
        if(uploadingPart == null || uploadingPart.isCompleted() || !uploadingPart.isUploading)
        {
            // With 25 MiB in total and 10 MiB parts, after 20 MiB the third part is min(10, 5) = 5
            // MiB. An empty source gives a zero-length part, which completes on its first write of
            // zero bytes.
            long partLength = Math.min(uploadPartLength, totalDataLength - totalBytesUploaded);
            uploadingPart = new HttpPartialUpload(partLength, getIsSecure());
        } 
        // Never crosses the part boundary, so the rest of a transport goes to the next part on the
        // next call.
        int byteCount = (int)Math.min(uploadingPart.getBytesRemainingInPart(), dataTransport.getDataLength());
        uploadingPart.writeData(dataTransport.getData(), dataTransport.getBufferOffset(), byteCount);
        // Counted only after the part accepted the bytes; a failed write throws first, so a retry
        // starts from the same offset.
        totalBytesUploaded+=byteCount;
        dataTransport.commitBytesToSink(byteCount);
        return uploadingPart.isCompleted();
    }

    public String getName()
	{
		return velnemexPath;
	}

    public Document getServerPartCompleteResultDoc()
    {
        return partCompleteResultDoc;
    }

    /**
     * On resume, this makes the next part's Content-Range start at the given source offset.
     */
    public void setTransferOffset(long transferOffset) throws Exception
    {
        this.totalBytesUploaded = transferOffset;
    }

    /**
     * A completed part already closed itself in endUploadPart, so only a part cut short is closed
     * here, and its server reply is never read. Returns the number of bytes handed to parts.
     */
    public long close() throws Exception
    {
        if(uploadingPart != null && !uploadingPart.isCompleted())
            uploadingPart.close();
        return totalBytesUploaded;
    }

    public void setLength(long totalDataLength)
    {
        this.totalDataLength = totalDataLength;
    }

    public long getLength()
    {
        return totalDataLength;
    }

    /**
     * One multipart POST carrying partLength bytes of the source. Calls run in order:
     * connectToStorageNode on the first writeData, writes until bytesUploaded equals partLength,
     * then endUploadPart. close may come at any point and leaves the part not uploading.
     */
    private class HttpPartialUpload
    {

        private static final String HTTP_LINE_END = "\r\n";
        private static final String TWO_HYPHENS = "--";
        private static final String BOUNDARY = "***********vdvuiBIOG&#(RO#$Bkjdbvsdbebr";
        /**
         * Opening delimiter of the single form field; END_BOUNDARY adds the trailing hyphens that
         * end the multipart body.
         */
        private static final String CONTENT_BOUNDARY = TWO_HYPHENS + BOUNDARY + HTTP_LINE_END;
        private static final String END_BOUNDARY = TWO_HYPHENS + BOUNDARY + TWO_HYPHENS + HTTP_LINE_END;
        /**
         * In milliseconds, so three minutes for both the connect timeout and the read timeout.
         */
        private static final int DEFAULT_TIMEOUT = 180000;
        private final String userAgent = String.format("Velnemex Java SDK %s, JRE %s, OS %s",
                                 VersionInfo.getVelnemexSDKVersion(),
                                 VersionInfo.getJavaVersion(),
                                 VersionInfo.getOSNameAndVersion());

        private long partLength;
        private boolean isSecure;
        private boolean isUploading = false;
        protected long bytesUploaded;
        DataOutputStream uploadStream;
        HttpURLConnection urlConn;
        private int connectionTimeout = DEFAULT_TIMEOUT;
        private int readTimeout = DEFAULT_TIMEOUT;

        public HttpPartialUpload(long partLength, boolean isSecure) throws IOException
        {
            this.partLength = partLength;
            this.isSecure = isSecure;
        }

        private void connectToStorageNode() throws IOException, SDKException
        {
            NLogger.log(Level.FINE, "Upload Chunk Start: " + velnemexPath);
            try
            {
                // The header is built first because its byte length is part of the fixed
                // Content-Length. It reads totalBytesUploaded now, before any byte of this part
                // has been counted.
                byte[] header = generateUploadHeader();
                long contentLength = getContentLength(header.length);
                urlConn = establishConnection(contentLength);
                NLogger.log(Level.FINE, "Connect Start: " + velnemexPath);
                urlConn.connect();
                uploadStream = new DataOutputStream(urlConn.getOutputStream());
                // Send parameter #1
                uploadStream.writeBytes(CONTENT_BOUNDARY);
                // Send file headers
                uploadStream.write(header, 0, header.length);
                // A blank line ends the part headers; the raw data follows directly.
                uploadStream.writeBytes(HTTP_LINE_END);
                isUploading = true;
            } catch(IOException ex)
            {
                close();
                throw ex;
            }
        }

        private void endUploadPart() throws IOException, VelnemexException, Exception
        {
            // The line end plus the closing boundary complete exactly the byte count declared in
            // getContentLength, so the server can send its response.
            uploadStream.writeBytes(HTTP_LINE_END);
            uploadStream.writeBytes(END_BOUNDARY);
            checkForNodeAcceptance(); // and consume response
            // Closed only after the response is read, because checkForNodeAcceptance reads the
            // response from this connection.
            close();
        }

        /**
         * Can be called repeatedly, since each field is nulled once released. Errors closing the
         * stream are logged and not thrown, so callers can rethrow their original exception.
         */
        private void close()
        {
            if(urlConn != null)
            {
                urlConn.disconnect();
                urlConn = null;
            }
            try
            {
                if(uploadStream != null)
                {
                    uploadStream.close();
                    uploadStream = null;
                }
            }
            catch(Exception ex)
            {
                NLogger.log(Level.WARNING, "Error '" + ex.getMessage() + "' closing upload stream for '%s' to Velnemex server.",
                getName());
            }
            isUploading = false;
        }

        public void writeData(byte[] data, int offset, int length) throws Exception
        {
            try
            {
                // Connects on the first write of the part, so no request is opened until there is
                // data to send.
                if(!isUploading)
                    connectToStorageNode();
                uploadStream.write(data, offset, length);
                bytesUploaded += length;
                // A zero-length write to a zero-length part also ends the part here.
                if(isCompleted())
                    endUploadPart();
            }
            catch(Exception ex)
            {
                // Any failure, including a non-zero server response code, drops the connection so
                // that the outer writeData starts a new part next time.
                close();
                throw ex;
            }
        }

        /**
         * The URL is uploadHost + /Upload.ashx, with the token, the URL-encoded parent folder of
         * the target path and, optionally, rangeOverwrite. The scheme becomes HTTPS when isSecure
         * is set.
         */
        private HttpURLConnection establishConnection(long contentLength) throws MalformedURLException, IOException
        {
            try
            {
                // Upload Data
                StringBuilder uriString = new StringBuilder(uploadHost);
                uriString.append("/Upload.ashx?uploadToken=");
                uriString.append(uploadToken);
                uriString.append("&destFolderPath=");
                uriString.append(Utilities.urlEncodePath(getVelnemexDir(velnemexPath)));
                if(isRangeOverwrite)
                {
                    uriString.append("&rangeOverwrite=true");
                }
                UriBuilder uriBuilder = new UriBuilder(uriString.toString());
                NLogger.log(Level.FINE, "Uploading to URI: " + uriBuilder.toString());
                uriBuilder.setPort(-1);
                if(isSecure)
                    uriBuilder.setScheme("HTTPS");

                // A connection that is still open is reused; close clears it, so the Content-Length
                // fixed on first open matches this part.
                if(urlConn == null)
                {
                    urlConn = (HttpURLConnection) new URL(uriBuilder.toString()).openConnection();
                    urlConn.setDoOutput(true);
                    urlConn.setUseCaches(false);
                    urlConn.setRequestMethod("POST");
                    urlConn.setRequestProperty("Connection", "Keep-Alive");
                    urlConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
                    urlConn.setRequestProperty("User-Agent", userAgent);
                    // Content-Length is fixed up front, so exactly contentLength bytes must be
                    // written before the response can be read; the value is cast to int.
                    urlConn.setFixedLengthStreamingMode((int) contentLength);
                    urlConn.setReadTimeout(readTimeout);
                    urlConn.setConnectTimeout(connectionTimeout);
                }
                return urlConn;
            }
            catch(MalformedURLException ex)
            {
                close();
                throw ex;
            }
            catch(IOException ex)
            {
                close();
                throw ex;
            }
        }

        /**
         * Builds the headers of the single form part: the target path as filename, a binary
         * content type and, for a non-empty part, a byte range. For example, the 5 MiB final part
         * of a 25 MiB source gives Content-Range: 20971520-26214399/26214400.
         */
        private byte[] generateUploadHeader() throws SDKException
        {
            StringBuilder headerStr = new StringBuilder("Content-Disposition: form-data; name=\"uploadFile");
            headerStr.append("\"; filename=\"");
            headerStr.append(velnemexPath);
            headerStr.append("\"");
            headerStr.append(HTTP_LINE_END);
            headerStr.append("Content-Type: application/octet-stream");
            headerStr.append(HTTP_LINE_END);
            if(partLength > 0)
            {
                headerStr.append("Content-Range: ");
                headerStr.append(Long.toString(totalBytesUploaded));
                headerStr.append("-");
                headerStr.append(Long.toString(totalBytesUploaded + partLength - 1));
                headerStr.append("/");
                headerStr.append(Long.toString(totalDataLength));
                headerStr.append(HTTP_LINE_END);
            }
            try
            {
                // getContentLength counts the length of this byte array, not of the string, so
                // non-ASCII path characters are sized correctly.
                return headerStr.toString().getBytes("UTF-8");
            }
            catch(UnsupportedEncodingException ex)
            {
                throw new SDKException("There was an error trying to encode the header: " + headerStr + "\n", ex);
            }
        }

        /**
         * The part counts as accepted only if the HTTP status is 200 and the ResponseCode element
         * of the XML reply is 0. Otherwise a VelnemexException carries either the status or the
         * server's code and ErrorMessage. The parsed document is stored even when its code is
         * non-zero.
         */
        private void checkForNodeAcceptance() throws IOException, VelnemexException, Exception
        {
            NLogger.log(Level.FINE, "Getting upload response from server.");
            // Check the HTTP return code to see if it was successful
            int status = urlConn.getResponseCode();
            if(status != 200)
            {
                throw new VelnemexException(
                        ResponseCode.HttpResponseError.getResponseCode(),
                        "HTTP Status Code: " + status);
            }
            // Process the successful response
            Builder builder = new Builder();
            Document doc;
            Element root = null;
            InputStream in = null;
            try
            {
                in = (InputStream)urlConn.getContent();
                doc = builder.build(in);
                partCompleteResultDoc = doc;
                root = doc.getRootElement();
            }
            catch(ParsingException ex)
            {
                // TODO: figure out how to get the HTTP response as a string to send as a better error to the user
                throw new Exception("Unrecognized server XML response from node at line " + ex.getLineNumber(), ex);
            }
            finally
            {
                try
                {
                    if(in != null)
                        in.close();
                }
                catch(IOException ioe) { }
            }
            // Check the actual response...
            Element responseCodeNode = root.getFirstChildElement("ResponseCode");
            int responseCode = Integer.parseInt(responseCodeNode.getValue());
            if(responseCode != 0)
            {
                String errorMessage = root.getFirstChildElement("ErrorMessage").getValue();
                throw new VelnemexException(responseCode, errorMessage);
            }
        }

        private long getContentLength(int headerLength)
        {
            // Sums every byte that connectToStorageNode and endUploadPart write: boundary, header,
            // line end, data, line end, end boundary.
            long contentLength = CONTENT_BOUNDARY.length();
            contentLength += partLength;
            contentLength += headerLength;
            contentLength += HTTP_LINE_END.length() * 2; // line ends after the header and before the end boundary
            contentLength += END_BOUNDARY.length();
            return contentLength;
        }

        public boolean isCompleted()
        {
            // True from the start for a zero-length part.
            return bytesUploaded == partLength;
        }

        public long getBytesRemainingInPart()
        {
            return partLength - bytesUploaded;
        }

        /**
         * Returns the parent folder of the path: /a/b.txt gives /a, and /b.txt gives an empty
         * string, which is replaced by /. The path must contain a slash, or substring throws.
         */
        private String getVelnemexDir(String velnemexFilePathname)
        {
            String path = velnemexFilePathname.substring(0, velnemexFilePathname.lastIndexOf('/'));
            if(path.length() == 0)
                path = "/";
            return path;
        }
    }
}
