package com.velnemex.sdk.session;

import com.velnemex.sdk.common.AES;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Downloads a file from the CDN and notifies the caller of the file size, the number of bytes
 * downloads, and the download progress.  The FileTransferListener is used to return information
 * in regards to the file download.
 */
public class DownloadThread extends Thread {
  private volatile long totalBytes = 0;
  private int MAX_RETRIES = 10;
  private int READ_TIMEOUT = 180000; // 3 minutes
  private int RETRY_WAIT_SOCKET_FAILURE = 30000; // 30 seconds
  private int RETRY_WAIT_SOCKET_READ_TIMEOUT = 1000; // 1 second
  
  private volatile long bytesDownloaded = 0;
  private volatile boolean isDownloadInProgress = false;
  private volatile boolean isDownloadCancelled = false;
  private String completeLocalPath = null;
  private FileTransferListener downloadListner = null;
  private String fileURL = null;
  
  private SecretKeySpec skeySpec =  null; 
  private IvParameterSpec initialVector = null;
  
  /**
   * Set a 1 MB download buffer size
   */
  private static final int MAX_BUFFER_SIZE = 1048576;
  
  
  /**
   * Constructs a download thread for a specified file parameters and file download listener.
   *
   * @param fileURL
   * File URL
   *
   * @param completeLocalPath
   * Local FileSystem path
   *
   * @param downloadListner
   * File Transfer download listener
   */
  DownloadThread(final String fileURL, final String completeLocalPath,
          final FileTransferListener downloadListner) {
    this.fileURL = fileURL;
    this.completeLocalPath = completeLocalPath;
    this.downloadListner = downloadListner;
  }
  
  /**
   * Constructs a download thread for a specified file parameters and file download listener
   *
   * @param fileURL
   * File URL
   *
   * @param completeLocalPath
   * Local File System path
   *
   * @param downloadListner
   * File Transfer download listener
   *
   * @param skey
   * Decryption key for private file security
   */
  public DownloadThread(final String fileURL, final String completeLocalPath,
          final FileTransferListener downloadListner, final SecretKeySpec skey
          ) {
    this.fileURL = fileURL;
    this.completeLocalPath = completeLocalPath;
    this.downloadListner = downloadListner;
    this.skeySpec = skey;
  }
  
  /**
   * Constructs a download thread for a specified file parameters and file download listener
   *
   * @param fileURL
   * File URL
   *
   * @param completeLocalPath
   * Local File System path
   *
   * @param downloadListner
   * File Transfer download listener
   *   
   * @param skey
   * Decryption key for private file security
   * @param initialVector
   * Decryption vector for private file security
   */
  public DownloadThread(final String fileURL, final String completeLocalPath,
          final FileTransferListener downloadListner, final SecretKeySpec skey,
          final IvParameterSpec initialVector) {
    this.fileURL = fileURL;
    this.completeLocalPath = completeLocalPath;
    this.downloadListner = downloadListner;
    this.skeySpec = skey;
    this.initialVector = initialVector;
  }
  

  /**
   * 
   * @return The byte size of the file on the CDN to download
   */
  public long getTotalBytes() {
    return totalBytes;
  }

  /**
   * 
   * @return The current count of bytes downloaded from the CDN
   */
  public long getBytesDownloaded() {
    return bytesDownloaded;
  }
  
  /**
   * 
   * @return The percentage of bytes downloaded from the CDN
   */
  public int getPercentageDownloaded() {
    // The result is 0 whenever the download is not running or the size is unknown. After a
    // completed run this also returns 0, because isDownloadInProgress is cleared at the end.
    if (!isDownloadInProgress)
      return 0;
    if (totalBytes == 0)
      return 0;
    return (int) (bytesDownloaded * 100 / totalBytes);
  }
 
  /**
   * 
   * @return true, if the downloads been cancelled, false otherwise
   */
  public boolean isCancelled() {
    return isDownloadCancelled;
  }
  
  /**
   * Cancel download
   */
  public void cancelDownload() {
    isDownloadCancelled = true;
  }
  
  /**
   * 
   * @return true, if the download is in progress, false otherwise
   */
  public boolean isDownloadInProgress() {
    return isDownloadInProgress;
  }
  
  /**
   * Executes download of the file from CDN if the download isn't in progress and the local storage
   * path isn't null.  Notifies the download listener of the download progress.
   */
  public void run() {
    // A second call while the download is running, or a call with no local path, returns at once
    // without notifying the listener.
    if (isDownloadInProgress || completeLocalPath == null)
      return;
    
    isDownloadInProgress = true;
    isDownloadCancelled = false;
    bytesDownloaded = 0;
    OutputStream out = null;
    HttpURLConnection conn = null;
    InputStream in = null;
    int retries = 0;
    try {
      // Each pass of this loop is one attempt. A timeout or socket error adds two to the count per
      // failure, so at most five failed attempts run before a RetryException ends the download.
      while (retries < MAX_RETRIES) {
        long numWritten = 0;
        try {
          URL url = null;

          if(downloadListner != null)
            downloadListner.notifyDebugInformation("Starting download file URL: " + fileURL);
          
          url = new URL(fileURL);
          conn = (HttpURLConnection) url.openConnection();
          if(downloadListner != null)
            downloadListner.notifyDebugInformation("Opening output file: " + completeLocalPath);

          // The first attempt truncates the local file. Later attempts reopen it in append mode
          // and ask the server for the remaining range. The resume offset comes from the file
          // length, so written data must reach the file before a retry starts.
          if (retries == 0) {
            out = new BufferedOutputStream(new FileOutputStream(
                    completeLocalPath, false));

          } else {
            try {
              if (out != null)
                out.close();
            } catch (IOException ioe) {
            }
            // Resume from the bytes already written to the local file
            java.io.File file = new java.io.File(completeLocalPath);
            numWritten = file.length();
            bytesDownloaded = numWritten;
            // The end of the range is totalBytes - 1. For example, with totalBytes 5000 and 3000
            // bytes on disk, the request is "bytes=3000-4999". An unknown size leaves the end open.
            String range = "bytes=" + bytesDownloaded + "-" + (totalBytes > 0 ? Long.toString(totalBytes - 1) : "");
            conn.setRequestProperty("Range", range);

            out = new BufferedOutputStream(new FileOutputStream(
                    completeLocalPath, true));
          }
          
          conn.setReadTimeout(READ_TIMEOUT);
          
          try {
            if (in != null)
              in.close();
          } catch (IOException ioe) {
          }
          
          if(downloadListner != null)
            downloadListner.notifyDebugInformation("Opening connection.");
          in = conn.getInputStream();
          try 
          {
            // Content-Length is only read while nothing is on disk. On a resumed attempt the header
            // gives the partial length, not the full file size. A missing header makes parseLong
            // throw NumberFormatException, so totalBytes falls back to 0 (unknown).
            if (bytesDownloaded == 0)
              totalBytes = Long.parseLong(conn.getHeaderField("Content-Length"));
          } catch (NumberFormatException numEx) 
          {
              if (downloadListner != null)
                downloadListner.notifyDownloadException(
                        new Exception("Unable to determine Content-Length for download, using 0."));
              totalBytes = 0;
          }
          
          byte buffer[] = new byte[MAX_BUFFER_SIZE];

          int numRead = 0;

          int tmpPercentage = 0;
          if (downloadListner != null)
            downloadListner.updateDownloadProgress(tmpPercentage);

          int buffRead = 0;    

          // Reads are gathered until the buffer is full (1 MB) or the running total reaches
          // totalBytes. This way each block handed to decryption is either a whole buffer or the
          // final remainder.
          while (true) {

            numRead = in.read(buffer, buffRead, MAX_BUFFER_SIZE - buffRead);
            if (numRead < 0) 
                break;
            
            if(downloadListner != null)
              downloadListner.notifyDebugInformation("Downloading bytes: " + buffRead + " of "+totalBytes);

            buffRead += numRead;

           long tmpTotal = bytesDownloaded + buffRead;
           // When totalBytes is 0, tmpTotal is always at least 0, so every read is flushed
           // straight away.
           if ( !(buffRead >= MAX_BUFFER_SIZE || tmpTotal >= totalBytes) ) {
              continue;
            } 

            bytesDownloaded += buffRead;

            // Encrypted data is decrypted one buffer at a time. A full 1 MB block is a multiple of
            // the AES block size, so it is decrypted without padding. The shorter last block
            // carries PKCS5 padding, so the decrypted length, and with it numRead, can be smaller
            // than the bytes read.
            if (skeySpec != null) {

              ByteArrayInputStream input = new ByteArrayInputStream(buffer);

              byte[] bs = new byte[MAX_BUFFER_SIZE];

              int bytesRead = 0;
              int i = 0;
              // This copies the first buffRead bytes of the buffer into bs. bytesRead ends as
              // either MAX_BUFFER_SIZE or buffRead.
              while (!((bytesRead >= MAX_BUFFER_SIZE) || (buffRead == bytesRead))) {

                if (buffRead == MAX_BUFFER_SIZE) {                                        
                  i = input.read(bs,bytesRead,MAX_BUFFER_SIZE - bytesRead);
                } else {
                  i = input.read(bs, bytesRead, buffRead - bytesRead);                     
                }                
                if (i < 0)
                  break;
                bytesRead += i;
              }
              if(downloadListner != null)
                 downloadListner.notifyDebugInformation("Decrypting data.");

              if (bytesRead == MAX_BUFFER_SIZE) {
                AES aes = new AES();
                buffer = aes.Decrypt("AES/CBC/NoPadding", skeySpec, bs,
                        bytesRead, initialVector);
              } else {
                    AES aes = new AES();
                    buffer = aes.Decrypt("AES/CBC/PKCS5Padding", skeySpec, bs,
                            bytesRead, initialVector);
              }
              numRead = buffer.length;
            }else if (buffRead > numRead) 
              numRead = buffRead;
            

            buffRead = 0;
            try {
              if (!isDownloadCancelled) {
                // The count checked here is raw bytes received, not bytes written. A server that
                // sends more than Content-Length aborts the download; an unknown size reads to the end.
                if (totalBytes > 0 && bytesDownloaded > totalBytes) {
                  throw new DownloadOutOfRangeException(
                          "Bytes read more than Content-Length.");
                }
                out.write(buffer, 0, numRead);
                buffer = new byte[MAX_BUFFER_SIZE];
                numWritten += numRead;
                // Any progress resets the retry count, so the limit applies only to consecutive
                // failures.
                retries = 0;
                if (totalBytes > 0 && bytesDownloaded >= totalBytes) {
                  break;
                }
              } else {
                // Cancellation is only checked after a block has been gathered. The partial file
                // is deleted before the listener is told.
                out.close();
                java.io.File file = new java.io.File(completeLocalPath);
                if (file.exists())
                  file.delete();
                if (downloadListner != null)
                  downloadListner.notifyDownloadCancelled();
                return;
              }
            } catch (IOException e) {
              // A listener is told of the IOException, which is rethrown in any case and ends the
              // download.
              if (downloadListner != null)
              {
                downloadListner.notifyDownloadException(e);
              }
              throw e;
            }
            if (downloadListner != null
                    && getPercentageDownloaded() > tmpPercentage) {
              tmpPercentage = getPercentageDownloaded();
              downloadListner.updateDownloadProgress(tmpPercentage);
            }

          } // End while

          // This shortfall check is skipped for encrypted downloads, because padding removal makes
          // the written count smaller than Content-Length.
          if (numWritten < totalBytes && skeySpec == null) {
            throw new DownloadOutOfRangeException(
                    "Bytes read less than Content-Length.");
          }
          // The last bytes may still be buffered; a listener told of completion reads the file.
          out.flush();
          if (downloadListner != null) {
            downloadListner.updateDownloadProgress(getPercentageDownloaded());
            downloadListner.notifyDownloadComplete();
          }
          break;

        } catch (SocketTimeoutException socketTimeout) {
          retries += 2;
          if (retries >= MAX_RETRIES) 
              throw new RetryException(socketTimeout);
          
          Thread.sleep(RETRY_WAIT_SOCKET_READ_TIMEOUT);

        }catch (SocketException socketEx) {
            retries++;
          try {
            // A Content-Range whose total is "0" ends the retry loop without an error and without
            // notifying completion.
            String range = conn.getHeaderField("Content-Range");
                    if (range != null
                && range
                        .substring(range.lastIndexOf("/") + 1)
                        .equals("0")) {
                    break;
              }
          } catch (Exception ex) {}

          retries++;

          if (retries >= MAX_RETRIES) {
            throw new RetryException(socketEx);
          }

          Thread.sleep(RETRY_WAIT_SOCKET_FAILURE);
      } 
      }
    } catch (Exception ex) {
      // Any failure not handled by a retry, including a RetryException, deletes the partial local
      // file.
      if (downloadListner != null)
        downloadListner.notifyDownloadException(ex);
      try {
        if (out != null) {
          out.close();
          out = null;
        }
      } catch (IOException ioe) {
      }
      java.io.File file = new java.io.File(completeLocalPath);
      if (file.exists())
        file.delete();

    } finally {
      try {
        if (in != null)
          in.close();
      } catch (IOException ioe) {
      }
      try {
        if (out != null)
          out.close();
      } catch (IOException ioe) {
      }
      // Cleared here so that a cancelled download, which returns early, does not block a new one.
      isDownloadInProgress = false;
    }
  }
  
}
