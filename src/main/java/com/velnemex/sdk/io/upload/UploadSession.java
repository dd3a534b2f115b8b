/*
 * Prepares an upload sink with a storage host and upload token taken from a shared context map;
 * the DataTransferSession base and an UploadPolicy then drive the transfer. A fresh upload fetches
 * a host and token from the account only when the context holds an empty host. A resumed upload
 * restores the source offset, turns on range overwrite and reuses the stored host and token.
 * Listener events write the committed offset back into the same map, so a later session built from
 * it resumes from there.
 */
package com.velnemex.sdk.io.upload;

import com.velnemex.sdk.common.NLogger;
import com.velnemex.sdk.io.common.ITransferListener;
import com.velnemex.sdk.io.internal.DataTransferSession;
import com.velnemex.sdk.io.internal.ITransferSource;
import com.velnemex.sdk.io.internal.IUploadSink;
import com.velnemex.sdk.io.internal.UploadContext;
import com.velnemex.sdk.io.internal.UploadPolicy;
import com.velnemex.sdk.session.VelnemexException;
import com.velnemex.sdk.session.ResponseCode;
import com.velnemex.sdk.session.SDKException;
import com.velnemex.sdk.transport.AccountLogin;
import com.velnemex.sdk.transport.StorageNode;

import java.io.IOException;
import java.util.HashMap;
import java.util.logging.Level;

/**
 * A managed upload session object.
 */
public class UploadSession extends DataTransferSession
{
	private AccountLogin accountLogin;
	private HashMap<String,Object> uploadContext;
    private IUploadSink uploadSink;
    /**
     * Milliseconds to sleep after each token fetch; the default of zero means no delay.
     */
    private int testHook_ForceMsecDelayAfterCreateStorageNode;

    public UploadSession(AccountLogin accountLogin,
				  HashMap<String,Object> uploadContext,
				  ITransferSource uploadSource,
				  IUploadSink uploadSink) throws Exception
	{
		super(uploadSource, uploadSink);
		transferPolicy = new UploadPolicy(this);
		this.accountLogin = accountLogin;
        this.uploadSink = uploadSink;
        this.uploadContext = uploadContext;
		// The context must hold IS_FRESH_UPLOAD; on resume it must also hold SOURCE_OFFSET,
		// UPLOAD_HOST and UPLOAD_TOKEN.
		if ((Boolean)this.uploadContext.get(UploadContext.IS_FRESH_UPLOAD) == false)
		{
			setTransferOffset((Long)this.uploadContext.get(UploadContext.SOURCE_OFFSET));
			uploadSink.setRangeOverwrite(true);
			this.uploadSink.setUploadHost((String)this.uploadContext.get(UploadContext.UPLOAD_HOST));
			this.uploadSink.setUploadToken((String)this.uploadContext.get(UploadContext.UPLOAD_TOKEN));
		}
        else
		{	// no token, fetch once now
			// A non-empty host is taken to come with a token, which setupSink copies as it is;
			// UPLOAD_HOST must not be null here.
			if(((String)this.uploadContext.get(UploadContext.UPLOAD_HOST)).length() == 0)
			{
				createStorageNode(this.accountLogin, this.uploadContext);
			}
			setupSink();
		}
	}

    public int getMaxErrorRetryCount() {
		UploadPolicy uploadPolicy = (UploadPolicy)transferPolicy;
		return uploadPolicy.getDefaultMaxRetries();
    }

    /**
     * One value sets all three retry limits; the getter reads back only the default limit.
     */
    public void setMaxErrorRetryCount(int retries) {
		UploadPolicy uploadPolicy = (UploadPolicy)transferPolicy;
		uploadPolicy.setDefaultMaxRetries(retries);
		uploadPolicy.setMaxInvalidUploadRequestRetries(retries);
		uploadPolicy.setMaxSocketRetries(retries);
	}

    public int getMaxErrorRetryTimeSecs() {
		UploadPolicy uploadPolicy = (UploadPolicy)transferPolicy;
		return uploadPolicy.getMaxErrorRetryTimeSecs();
    }

    public void setMaxErrorRetryTimeSecs(int timeSecs) throws SDKException {
		UploadPolicy uploadPolicy = (UploadPolicy)transferPolicy;
		uploadPolicy.setMaxErrorRetryTimeSecs(timeSecs);
	}

	public void resetTransferStep1() throws Exception
	{	// restart from the beginning of the source
		setTransferOffset(0L);
	}
	/**
	 * Needs accountLogin; a session built without one throws NewUploadTokenRequired here.
	 */
	public void resetTransferStep2() throws Exception
	{	// create a new upload token
		createStorageNode(this.accountLogin, this.uploadContext);
		setupSink();
	}

	protected void fireDataCommittedEvent(long sourceOffset)
	{
		// Marks the map as a resume point, so a session built from it takes the resume path with
		// range overwrite.
		uploadContext.put(UploadContext.IS_FRESH_UPLOAD, false);
		for (ITransferListener transferListener : transferListeners)
		{
			// Stored before each listener receives the map, so every listener sees the current
			// source offset.
			uploadContext.put(UploadContext.SOURCE_OFFSET, sourceOffset);
			transferListener.transferDataCommitted(sourceOffset, uploadContext);
		}
	}

	protected void fireCompletedEvent()
 	{
		for (ITransferListener transferListener : transferListeners)
		{
			// Reports the source length and the sink's length, which are separate values.
			transferListener.transferComplete(transferSource.getLength(), uploadSink.getLength());
		}
	}

    public long getSourceLength() {
        return transferSource.getLength();
    }

    public void testHook_ForceMsecDelayAfterCreateStorageNode(int delayMsecs) {
        testHook_ForceMsecDelayAfterCreateStorageNode = delayMsecs;
    }

    private void setupSink() throws VelnemexException, SDKException, IOException
    {
        uploadSink.setUploadToken((String)uploadContext.get(UploadContext.UPLOAD_TOKEN));
        uploadSink.setUploadHost((String)uploadContext.get(UploadContext.UPLOAD_HOST));
        NLogger.log(Level.INFO, "storage token: host=%s", uploadSink.getUploadHost());
    }

	/**
	 * Fetches a new token and host for the configured folder and options and stores them in the
	 * map; the sink does not change until setupSink runs. The map must hold every key read here,
	 * with the boxed types that are cast.
	 */
	private void createStorageNode(AccountLogin accountLogin,
								   HashMap<String,Object> uploadContext)
		   throws VelnemexException, SDKException, IOException
	{
        if (accountLogin == null)
        {
            throw new VelnemexException(ResponseCode.NewUploadTokenRequired.getResponseCode(), "new upload token required");
		}

        StorageNode node = StorageNode.getStorageNode(accountLogin,
													  1L,
													  (String)uploadContext.get(UploadContext.VELNEMEX_FOLDER),
													  ((Boolean)uploadContext.get(UploadContext.OVERWRITE_EXISTING_FILES)).booleanValue(),
													  (String)uploadContext.get(UploadContext.CONSUMER_IP),
													  ((Boolean)uploadContext.get(UploadContext.IP_RESTRICTED)).booleanValue(),
													  ((Integer)uploadContext.get(UploadContext.UPLOAD_BEGIN_TIME_LIMIT)).intValue(),
													  ((Integer)uploadContext.get(UploadContext.UPLOAD_END_TIME_LIMIT)).intValue());

        uploadContext.put(UploadContext.UPLOAD_TOKEN, node.getUploadToken());
		uploadContext.put(UploadContext.UPLOAD_HOST, node.getHost());
		NLogger.log(Level.INFO, "Got storage token: host=%s", node.getHost());

        // do test hook
        try { Thread.sleep(testHook_ForceMsecDelayAfterCreateStorageNode); }
        catch(InterruptedException ex) { Thread.currentThread().interrupt(); }
    }
}
