package com.velnemex.sdk.session;

/**
 * Implementations are called from the download thread when the download runs in the background,
 * not from the thread that started it.
 */
public interface FileTransferListener
{
    /**
     * Called periodically by the internal file download thread.
     *
     * @param percentage Percentage of completion of the file download.
     */
    void updateDownloadProgress(int percentage);

    /**
     * Called when the file download is complete.
     */
    void notifyDownloadComplete();

    /**
     * Called when the file download is cancelled explicitly by the caller.
     */
    void notifyDownloadCancelled();

    /**
     * Called if a problem was encountered while downloading the file.
     *
     * @param exception The exception that caused this error.
     */
    void notifyDownloadException(Exception exception);

    /**
     * Called to pass low-level information to the caller for debugging
     * purposes.
     *
     * @param message The debugging information 
     */
    void notifyDebugInformation(String message);

}
