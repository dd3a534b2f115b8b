package com.velnemex.sdk.session;

import com.velnemex.sdk.transcoding.AudioTranscodingOptions;
import com.velnemex.sdk.transcoding.TranscodePresets;
import com.velnemex.sdk.transcoding.TranscodingFormat;
import com.velnemex.sdk.transcoding.VideoTranscodingOptions;
import com.velnemex.sdk.transport.APICommands;
import com.velnemex.sdk.transport.APIParam;
import com.velnemex.sdk.transport.AccountLogin;
import com.velnemex.sdk.transport.FSFileAttributes;
import com.velnemex.sdk.transport.Transport;

import java.io.IOException;
import java.util.ArrayList;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import nu.xom.Element;
import nu.xom.Elements;

/**
 * This class represents a virtual file in the Velnemex Cloud and
 * supports download as well as management of metadata and tags for the file.
 */
public class File extends ItemBase {

    /**
     * Captured once at construction from the attributes or search result and never refreshed, so
     * it can go stale after a later upload or transcode changes the stored file.
     */
    private long sizeBytes;
    
    /**
     * Null until the first download is started. Each new download replaces it, so progress and
     * cancel calls always refer to the most recent download only.
     */
    private DownloadThread downloadThread = null;
    
    /**
     * This is the local platform separator, used only for building local download paths. Remote
     * cloud paths in this class are always joined with '/'.
     */
    public static final String separator = java.io.File.separator;
    
    /**
     * Wraps a file listing entry. The size is copied from the attributes once, at construction.
     */
    File(AccountLogin accountLogin, FSFileAttributes file) {
        super(accountLogin, file);
        sizeBytes = file.getSizeBytes();
    }
    
    /**
     * Wraps a search hit. The pathRoot is passed through to the base class along with the hit.
     */
    File(AccountLogin accountLogin, String pathRoot, SearchItem searchItem) {
        super(accountLogin, pathRoot, searchItem);
        sizeBytes = searchItem.getSizeBytes();
    }
    
    /**
     * Returns the size in bytes of this File object.
     * 
     * @return The size in bytes of this File object.
     */
    public long getSizeBytes() {
        return sizeBytes;
    }
    
    /**
     * Gets the path portion of this File's path.
     * 
     * @return The path to the parent Folder of this File.
     */
    private String getParentFolderPath() {
        
        // Cloud paths use '/' regardless of the local platform, so this searches for '/' rather
        // than the local separator.
        int lastSlashIndex = path.lastIndexOf('/');
        // A path with no slash is treated as living in the root folder. This differs from
        // getPathWithoutFileName, which returns an empty string in that case.
        if (lastSlashIndex == -1) {
            return "/";
        }
        
        // The trailing slash is kept so that callers can append a bare file name. For example,
        // "/a/b.txt" gives "/a/".
        return path.substring(0, lastSlashIndex + 1);
    }
    
    /**
     * Rename a file.
     *
     * @param newName - The new name for the file.
     *
     * @throws VelnemexException If the new name is empty or the server returns
     * an error in its response.
     * @throws SDKException If an error occurs in the SDK.
     * @throws IOException If there is an error communicating with the server.
     */
    public void Rename(String newName) throws VelnemexException, SDKException, IOException {
        // This is checked before any network call so that an empty name never reaches the server.
        if (Utilities.isStringNullOrEmpty(newName)) {
            throw new VelnemexException(ResponseCode.InvalidParameter.getResponseCode(), "The new name is required.");
        }
        
        APIParam[] parms = new APIParam[]{
            new APIParam("filePath", path),
            new APIParam("newFileName", newName)};

        // Local state is updated only after the server call returns. If the call throws, path and
        // name keep their old values.
        Transport.executeCommand(APICommands.RENAME_FILE, parms, accountLogin);
        
        // The parent folder is taken from the old path, so this must run before path is
        // reassigned. For example, "/a/b.txt" renamed to "c.txt" gives "/a/c.txt".
        path = getParentFolderPath() + newName;
        name = newName;
    }
    
    /**
     * Returns a download URL for the file specified.
     *
     * @param expiration The expiration for the link.
     * @param consumerIP Allow the download only from this IP address.
     *
     * @return Returns a download link for the file specified.
     * @throws VelnemexException If the server returns an error in its response.
     * @throws SDKException If the user is not logged in or an error occurs in
     * the SDK.
     * @throws IOException If there is an error communicating with the server.
     */
    public String getDownloadURL(int expiration, String consumerIP) throws VelnemexException, SDKException, IOException {
        // This fails fast without a round trip when the file object has no login attached.
        if (accountLogin == null) {
            throw new SDKException("An Account isn't logged in");
        }
        
        return Utilities.getFileDownloadLink(accountLogin, path, expiration, consumerIP);
    }
    
    /**
     * Returns a download URL for the file specified.
     *
     * @param expiration The expiration for the link.
     * @param IPRestricted True if a download link restricted by IP address
     * is desired, false for a regular link.
     *
     * @return Returns a download link for the file specified.
     * @throws VelnemexException If the server returns an error in its response.
     * @throws SDKException If the user is not logged in or an error occurs in
     * the SDK.
     * @throws IOException If there is an error communicating with the server.
     */
    public String getDownloadURL(int expiration, boolean IPRestricted) throws VelnemexException, SDKException, IOException {
        if (accountLogin == null) {
            throw new SDKException("An Account isn't logged in");
        }
        
        return Utilities.getFileDownloadLink(accountLogin, path, expiration, IPRestricted);
    }
    
    /**
     * Returns a public URL for this file.
     *
     * @param secureLink - True if a secured download link is desired.
     *
     * @return Returns a public download link for the file specified.
     * @throws SDKException Throws if the user is not logged in.
     */
    public String getPublicURL(boolean secureLink) throws SDKException {
        // No server call is made here. The URL is built locally from the configured base URL and
        // this file's path.
        if (accountLogin == null) {
            throw new SDKException("An Account isn't logged in");
        }
        
        // The only difference between the two branches is the secure or plain base URL. The path
        // part is identical.
        if (secureLink) {
            return Utilities.urlPathCombine(Transport.getBaseSecureURL(), path);
        } else {
            return Utilities.urlPathCombine(Transport.getBaseURL(), path);
        }
    }
    
    /**
     * Returns the percentage of the file that has been downloaded.
     *
     * @return Returns the percentage of the file that has been downloaded.
     */
    public int getPercentageDownloaded() {
        // Returns 0 before any download has been started on this File.
        if (downloadThread == null) {
            return 0;
        } else {
            return downloadThread.getPercentageDownloaded();
        }
    }
    
    /** 
     * Cancels the file download operation.
     */
    public void cancelDownload() {
        // Does nothing if no download has been started. Otherwise it is forwarded to the most
        // recent download thread.
        if (downloadThread != null) {
            downloadThread.cancelDownload();
        }
    }
    
    /**
     * Download the file to the path specified and decrypt the downloaded
     * data with the decryption key in the background.
     *
     * @param localFilePath The path for the file, optionally including the
     * filename, to which this File will download. If the string specified is a
     * directory, the filename with this File object will be used.
     * @param pathContainsNewFileName If false, the localFilePath parameter is
     * a directory and the name of this File is appended to it. Otherwise, the
     * localFilePath parameter is the filename for the downloaded file.
     * @param downloadListener Optional object that will be notified at various
     * stages of the file download. This object, if non-null,will also be used
     * to notify the caller of info-level debugging output from the download
     * process.
     * @param skeySpec A SecretKeySpec represents the decryption key for 
     * the algorithm specified for decryption. 
     * @throws SDKException Throws if the user is not logged in or the file is
     * already being downloaded.
     * @throws VelnemexException Throws if the server returns an error while
     * getting the file download path.
     * @throws IOException Throws if there is an error communicating with the
     * server while getting the file download path.
     */
    public void downloadEncryptedFileToLocalFile(String localFilePath,
            boolean pathContainsNewFileName,
            FileTransferListener downloadListener,
            SecretKeySpec skeySpec)
            throws SDKException, VelnemexException, IOException {
        // Only one download per File object may be in progress. A finished or cancelled thread
        // does not block a new one.
        if (downloadThread != null && downloadThread.isDownloadInProgress()) {
            throw new SDKException("The file is already being downloaded.");
        }
        
        String completeLocalPath = null;
        // When true, localFilePath is used exactly as given, as the full target file name.
        if (pathContainsNewFileName) {
            completeLocalPath = localFilePath;
        } else {
            // This avoids a doubled separator when the directory already ends with one. For
            // example, on a '/' platform both "/tmp/" and "/tmp" give "/tmp/name".
            if (localFilePath.endsWith(File.separator)) {
                completeLocalPath = localFilePath + name;
            } else {
                completeLocalPath = localFilePath + File.separator + name;
            }
        }
        
        // Integer.MAX_VALUE is passed as the link expiration, and a null consumer IP is passed to
        // the string overload. The link is fetched before the thread is created, so a server or
        // login failure throws here and not inside the thread.
        downloadThread = new DownloadThread(getDownloadURL(Integer.MAX_VALUE, null),
                completeLocalPath, downloadListener, skeySpec);
        // This always runs in the background. No IV is passed to this constructor, unlike the
        // six-argument overload below.
        downloadThread.start();
    }
    
    /**
     * Download the file to the path specified in the background.
     * 
     * @param localFilePath The path for the file, optionally 
     * including the filename, to which this File will download. If 
     * the string specified is a directory, the filename with this 
     * File object will be used.
     * @param pathContainsNewFileName If false, the localFilePath parameter
     * is a directory and the name of this File is appended to it. Otherwise,
     * the localFilePath parameter is the filename for the downloaded file.
     * @param downloadListener Optional object that will be notified at 
     * various stages of the file download. This object, if non-null, 
     * will also be used to notify the caller of info-level debugging 
     * output from the download process.
     * @throws SDKException Throws if the user is not logged in or the 
     * file is already being downloaded.
     * @throws VelnemexException Throws if the server returns an error 
     * while getting the file download path.
     * @throws IOException Throws if there is an error communicating 
     * with the server while getting the file download path.
     */
    public void downloadToLocalFile(String localFilePath, 
            boolean pathContainsNewFileName, 
            FileTransferListener downloadListener) 
            throws SDKException, VelnemexException, IOException {
        // No key is given, so the download is unencrypted and runs on a background thread.
        downloadToLocalFile(localFilePath, pathContainsNewFileName, 
                downloadListener, null, true);
    }
    
    /**
     * Download the file to the path specified and decrypt the 
     * downloaded data with the decryption key in the background.
     * 
     * @param localFilePath The path for the file, optionally 
     * including the filename, to which this File will download. If 
     * the string specified is a directory, the filename with this 
     * File object will be used.
     * @param pathContainsNewFileName If false, the localFilePath parameter
     * is a directory and the name of this File is appended to it. Otherwise,
     * the localFilePath parameter is the filename for the downloaded file.
     * @param downloadListener Optional object that will be notified at 
     * various stages of the file download. This object, if non-null, 
     * will also be used to notify the caller of info-level debugging 
     * output from the download process.
     * @param skeySpec A SecretKeySpec represents the decryption key for 
     * the algorithm specified for decryption. 
     * @throws SDKException Throws if the user is not logged in or the 
     * file is already being downloaded.
     * @throws VelnemexException Throws if the server returns an error 
     * while getting the file download path.
     * @throws IOException Throws if there is an error communicating 
     * with the server while getting the file download path.
     */
    public void downloadToLocalFile(String localFilePath, 
            boolean pathContainsNewFileName, 
            FileTransferListener downloadListener, 
            SecretKeySpec skeySpec) 
            throws SDKException, VelnemexException, IOException {
        // Background download with a decryption key and no IV.
        downloadToLocalFile(localFilePath, pathContainsNewFileName, 
                downloadListener, skeySpec, true);
    }
    
    /**
     * Download the file to the path specified.
     * 
     * @param localFilePath The path for the file, optionally 
     * including the filename, to which this File will download. If 
     * the string specified is a directory, the filename with this 
     * File object will be used.
     * @param pathContainsNewFileName If false, the localFilePath parameter
     * is a directory and the name of this File is appended to it. Otherwise,
     * the localFilePath parameter is the filename for the downloaded file.
     * @param downloadListener Optional object that will be notified at 
     * various stages of the file download. This object, if non-null, 
     * will also be used to notify the caller of info-level debugging 
     * output from the download process.
     * @param threadedDownload True to create a new background thread 
     * to handle the download, false to do the download synchronously.
     * @throws SDKException Throws if the user is not logged in or the 
     * file is already being downloaded.
     * @throws VelnemexException Throws if the server returns an error 
     * while getting the file download path.
     * @throws IOException Throws if there is an error communicating 
     * with the server while getting the file download path.
     */
    public void downloadToLocalFile(String localFilePath, 
            boolean pathContainsNewFileName, 
            FileTransferListener downloadListener,
            boolean threadedDownload) 
            throws SDKException, VelnemexException, IOException {
        // Unencrypted download, either threaded or synchronous as chosen by the caller.
        downloadToLocalFile(localFilePath, pathContainsNewFileName, 
                downloadListener, null, threadedDownload);
    }
    
	/**
     * Download the file to the path specified and decrypt the downloaded data 
     * with the decryption key. 
     * 
     * @param localFilePath The path for the file, optionally 
     * including the filename, to which this File will download. If 
     * the string specified is a directory, the filename with this 
     * File object will be used.
     * @param pathContainsNewFileName If false, the localFilePath parameter
     * is a directory and the name of this File is appended to it. Otherwise,
     * the localFilePath parameter is the filename for the downloaded file.
     * @param downloadListener Optional object that will be notified at 
     * various stages of the file download. This object, if non-null, 
     * will also be used to notify the caller of info-level debugging 
     * output from the download process.
     * @param skeySpec A SecretKeySpec represents the decryption key for 
     * the algorithm specified for decryption. 
     * @param threadedDownload True to create a new background thread 
     * to handle the download, false to do the download synchronously.
     * @throws SDKException Throws if the user is not logged in or the 
     * file is already being downloaded.
     * @throws VelnemexException Throws if the server returns an error 
     * while getting the file download path.
     * @throws IOException Throws if there is an error communicating 
     * with the server while getting the file download path.
     */
    public void downloadToLocalFile(String localFilePath, 
    		boolean pathContainsNewFileName, 
    		FileTransferListener downloadListener, 
    		SecretKeySpec skeySpec,	
    		boolean threadedDownload) 
    		throws SDKException, VelnemexException, IOException {
    	// Delegates with a null IV.
    	downloadToLocalFile(localFilePath, pathContainsNewFileName, 
                downloadListener, skeySpec, threadedDownload, null);
    }
    
    /**
     * download the file to the path specified
     * @param localFilePath - the local file path
     * @param pathContainsNewFileName - if true, the localFilePath is the 
     * file name, otherwise the name of this File is appended to localFilePath
     * @param downloadListener - listeners for file download debug information
     * @param skeySpec - specifies the algorithm and key
     * @param threadedDownload - true to download in another thread, otherwise false
     * @param initialVector -an initial vector for Cipher Block Chaining (CBC) Mode
     * the length of the vector  is the block size of the underlying block cipher 
     * @throws SDKException if the user is not logged in or the file is already
     * being downloaded
     * @throws VelnemexException if the server returns an error
     * @throws IOException if there is an error communicating with the server
     */
    public void downloadToLocalFile(String localFilePath, 
            boolean pathContainsNewFileName, 
            FileTransferListener downloadListener, 
            SecretKeySpec skeySpec,	
            boolean threadedDownload,
            IvParameterSpec initialVector)
            throws SDKException, VelnemexException, IOException {
        // The same single-download guard applies to synchronous calls as well.
        if (downloadThread != null && downloadThread.isDownloadInProgress()) {
            throw new SDKException("The file is already being downloaded.");
        }
        
        String completeLocalPath = null;
        if (pathContainsNewFileName) {
            completeLocalPath = localFilePath;
        } else {
            if (localFilePath.endsWith(File.separator)) {
                completeLocalPath = localFilePath + name;
            } else {
                completeLocalPath = localFilePath + File.separator + name;
            }
        }
        
        // The link is obtained before the thread is constructed, so link errors surface to the
        // caller in both threaded and synchronous modes.
        downloadThread = new DownloadThread(getDownloadURL(Integer.MAX_VALUE, null),
                completeLocalPath, downloadListener, skeySpec, initialVector);
        
        // start() runs the download on a new thread. Calling run() directly performs it on the
        // caller's thread and blocks until it ends. Either way, the thread object stays in
        // downloadThread for progress queries.
        if (threadedDownload) {
            downloadThread.start();
        } else {
            downloadThread.run();
        }
    }
    
    /**
     * Deletes all the metadata associated with this file.
     *
     * @throws VelnemexException If the server returns an error in its response.
     * @throws SDKException If an error occurs in the SDK.
     * @throws IOException If there is an error communicating with the server.
     */
    public void deleteAllMetadata() throws VelnemexException, SDKException, IOException {
        APIParam[] parms = new APIParam[]{
            new APIParam("path", path)};

        Transport.executeCommand(APICommands.DELETE_ALL_METADATA, parms, accountLogin);
    }
    
    /**
     * Delete all the tags from this file.
     *
     * @throws VelnemexException If the server returns an error in its response.
     * @throws SDKException If an error occurs in the SDK.
     * @throws IOException If there is an error communicating with the server.
     */
    public void deleteAllTags() throws VelnemexException, SDKException, IOException {
        APIParam[] parms = new APIParam[]{
            new APIParam("path", path)};

        Transport.executeCommand(APICommands.DELETE_ALL_TAGS, parms, accountLogin);
    }
    
    /**
     * This function deletes metadata values from this file.
     * 
     * @param metadataToDelete - The string array containing the list of metadata types
     * should be deleted from this file.
     * 
     * @throws VelnemexException If the server returns an error in its response.
     * @throws SDKException If an error occurs in the SDK.
     * @throws IOException If there is an error communicating with the server.
     */
    public void deleteMetadata(String[] metadataToDelete) throws VelnemexException, SDKException, IOException {
        // The path parameter goes first, followed by one "metadata" parameter per entry. An empty
        // array sends only the path.
        ArrayList<APIParam> parms = new ArrayList<>();
        parms.add(new APIParam("path", path));
        
        // A null array throws NullPointerException before any request is sent.
        for (int idx = 0; idx < metadataToDelete.length;idx++) {
            parms.add(new APIParam("metadata", metadataToDelete[idx]));
        }
        
        Transport.executeCommand(APICommands.DELETE_METADATA, parms, accountLogin);
    }
    
    /**
     * Gets the metadata for this file.
     * @return An array of MetadataInfo objects that represents the 
     * metadata for this file.
     * @throws VelnemexException If the server returns an error in its response.
     * @throws SDKException If an error occurs in the SDK.
     * @throws IOException If there is an error communicating with the server.
     */
    public MetadataInfo[] getMetadata() throws VelnemexException, SDKException, IOException {
        APIParam[] parms = new APIParam[]{
            new APIParam("path", path)};

        Element root = Transport.executeCommand(APICommands.GET_METADATA, parms, accountLogin);
        // Only direct "Metadata" children of the response root are read. If there are none, the
        // result is an empty array, not null.
        Elements metadataList = root.getChildElements("Metadata");

        MetadataInfo[] metadata = new MetadataInfo[metadataList.size()];

        // Output order follows the element order in the response.
        for (int idx = 0; idx < metadata.length; idx++) {
            metadata[idx] = new MetadataInfo(metadataList.get(idx)); 
        }

        return metadata;
    }
    
    /**
     * Gets the tags associated with this file.
     *
     * @return An array of string objects containing the tags for this file.
     * @throws VelnemexException If the server returns an error in its response.
     * @throws SDKException If an error occurs in the SDK.
     * @throws IOException If there is an error communicating with the server.
     */
    public String[] getTags() throws VelnemexException, SDKException, IOException {
        APIParam[] parms = new APIParam[]{
            new APIParam("path", path)};

        Element root = Transport.executeCommand(APICommands.GET_TAGS, parms, accountLogin);
        // Only direct "Tag" children are read, and each tag is the element's text value. If there
        // are none, the result is an empty array.
        Elements tagList = root.getChildElements("Tag");

        String[] tags = new String[tagList.size()];

        for (int idx = 0; idx < tags.length; idx++) {
            tags[idx] = tagList.get(idx).getValue();
        }

        return tags;
    }
    
    /**
     * Sets the metadata for this file.
     * @param metaDataInfo - An array of MetadataInfo objects. These objects
     * contain the metadata that should exist for this file
     * @throws VelnemexException If the server returns an error in its response.
     * @throws SDKException If an error occurs in the SDK.
     * @throws IOException If there is an error communicating with the server.
     */
    public void setMetadata(MetadataInfo[] metaDataInfo) throws VelnemexException, SDKException, IOException {
        // One repeated "metadata" parameter is sent per entry.
        ArrayList<APIParam> parms = new ArrayList<>();
        parms.add(new APIParam("path", path));
        
        for (int idx = 0; idx < metaDataInfo.length; idx++) {
            // Each entry is encoded as "type:value". For example, a type "Author" with the value
            // "Ann" is sent as "Author:Ann".
            parms.add(new APIParam("metadata", metaDataInfo[idx].getType() + ":" + metaDataInfo[idx].getValue()));
        }
        
        Transport.executeCommand(APICommands.SET_METADATA, parms, accountLogin);
    }
    
    /**
     *  Sets the tags associated with this file.
     *
     * @param tags A array of strings containing the tags that should exist for
     * this file.
     * @throws VelnemexException If the server returns an error in its response.
     * @throws SDKException If an error occurs in the SDK.
     * @throws IOException If there is an error communicating with the server.
     */
    public void setTags(String[] tags) throws VelnemexException, SDKException, IOException {
        // One repeated "tag" parameter is sent per entry. An empty array sends only the path.
        ArrayList<APIParam> parms = new ArrayList<>();
        parms.add(new APIParam("path", path));

        for (int idx = 0;idx < tags.length; idx++) {
            parms.add(new APIParam("tag", tags[idx]));
        }

        Transport.executeCommand(APICommands.SET_TAGS, parms, accountLogin);
    }
    
    /**
     * Converts an image file into a different image.
     *
     * @param newFileName The name of the resultant resized image. It is
     * placed in the folder of the original file.
     * @param width Specifies the width (expressed in pixels) of the resultant image.
     * @param height Specifies the height (expressed in pixels) of the resultant image.
     * @throws SDKException Throws if an error occurred.
     * @throws VelnemexException Throws if no newFileName is specified or the
     * server returns an error in its response.
     * @throws IOException Throws if there is an error communicating with the server
     */
    public void imageResize(String newFileName, int width, int height) 
    		throws VelnemexException, SDKException, IOException {
		// Delegates with no callback URL.
		imageResize(newFileName, width, height, null);
    }
    
    /**
     * Converts an image file into a different image.
     *
     * @param newFileName The name of the resultant resized image. It is
     * placed in the folder of the original file.
     * @param width Specifies the width (expressed in pixels) of the resultant image.
     * @param height Specifies the height (expressed in pixels) of the resultant image.
     * @param callbackURL Optional URL which will get called with success or failure
     * after the conversion has been completed asynchronously.
     * @throws SDKException Throws if an error occurs.
     * @throws VelnemexException Throws if no newFileName is specified or the
     * server returns an error in its response.
     * @throws IOException Throws if there is an error communicating with the server
     */
    public void imageResize(String newFileName, int width, int height, String callbackURL) 
    		throws VelnemexException, SDKException, IOException {
        // This check is done here because the path-based overload does not validate its arguments.
        if (Utilities.isStringNullOrEmpty(newFileName)) {
            throw new VelnemexException(ResponseCode.InvalidParameter.getResponseCode(), "The new file name cannot be blank.");
        }
        
        // The result is placed next to the source file. For example, "/pics/a.jpg" with "b.jpg"
        // gives "/pics/b.jpg".
        String newDestinationPath = getParentFolderPath() + newFileName;
        
        imageResize(width, height, newDestinationPath, callbackURL);
    }
    
    /**
     * Converts an image file into a different image.
     *
     * @param newFileName The name of the resultant resized image.
     * @param newDestinationFolder The destination folder of the resultant image file.
     * @param width Specifies the width (expressed in pixels) of the resultant image.
     * @param height Specifies the height (expressed in pixels) of the resultant image.
     * @throws SDKException Throws if an error occurs.
     * @throws VelnemexException Throws if no newFileName or destination folder
     * is specified or the server returns an error in its response.
     * @throws IOException Throws if there is an error communicating with the server
     */
    public void imageResize(String newFileName, Folder newDestinationFolder, 
    		int width, int height) throws VelnemexException, SDKException, IOException {
    	// Delegates with no callback URL.
    	imageResize(newFileName, newDestinationFolder, width, height, null);
    }
    
    /**
     * Converts an image file into a different image.
     *
     * @param newFileName The name of the resultant resized image.
     * @param newDestinationFolder The destination folder of the resultant image file.
     * @param width Specifies the width (expressed in pixels) of the resultant image.
     * @param height Specifies the height (expressed in pixels) of the resultant image.
     * @param callbackURL Optional URL which will get called with success or failure
     * after the conversion has been completed asynchronously.
     * @throws SDKException Throws if an error occurs.
     * @throws VelnemexException Throws if no newFileName or destination folder
     * is specified or the server returns an error in its response.
     * @throws IOException Throws if there is an error communicating with the server
     */
    public void imageResize(String newFileName, Folder newDestinationFolder, 
    		int width, int height, String callbackURL) 
    		throws VelnemexException, SDKException, IOException {
    	
        if (Utilities.isStringNullOrEmpty(newFileName)) {
            throw new VelnemexException(ResponseCode.InvalidParameter.getResponseCode(),"The new file name cannot be blank.");
        }

        if (newDestinationFolder == null) {
            throw new VelnemexException(ResponseCode.InvalidParameter.getResponseCode(), "The new destination folder can not be empty.");
        }
		
        // The folder's path is joined with a single '/', also when it already ends in '/'.
        String newDestinationPath = Utilities.urlPathCombine(newDestinationFolder.path, newFileName);
        
		imageResize(width, height, newDestinationPath, callbackURL);
    }
    
    /**
     * Resizes this image into the file at the given destination path.
     */
    public void imageResize(int width, int height, String newDestinationPath, 
    		String callbackURL) throws VelnemexException, SDKException, IOException {
    	
        APIParam[] parms = new APIParam[]{
                    new APIParam("srcFilePath", path),
                    new APIParam("destFilePath", newDestinationPath),
                    new APIParam("width", Integer.toString(width)),
                    new APIParam("height", Integer.toString(height)),
                    new APIParam("callbackURL", callbackURL)};
        
        // The conversion is asynchronous on the server side, as the callback URL in the overloads
        // above indicates. This returns once the request has been accepted.
        Transport.executeCommand(APICommands.IMAGE_RESIZE, parms, accountLogin);
    }
    
    /**
     *  Transcodes an audio file into a different format.
     * 
     * @param newFileName the new file name, placed in the folder of the original file
     * @param options list of <AudioTranscodingOptions> object
     * @param targetFormat target format
     * @param callbackURL callback URL
     * @throws VelnemexException if the server returns an error in its response
     * @throws SDKException if an error occurs in the SDK
     * @throws IOException if there is an error communicating with the server
     */
    public void transcodeAudio(
    		String newFileName, AudioTranscodingOptions[] options,
    		TranscodingFormat targetFormat, String callbackURL) 
    		throws VelnemexException, SDKException, IOException {
    	// Unlike imageResize, this overload does not check newFileName. The folder part comes from
    	// getPathWithoutFileName, which is empty when the path has no slash.
    	TranscodeAudio(options, getPathWithoutFileName() + newFileName, targetFormat, callbackURL);
    }
    
    /**  
     *  Transcodes an audio file into a different format.
     * 
     * @param newFileName New name of the transcoded file.
     * @param newDestinationFolder Destination folder where the resulting 
     * (transcoded) file will be placed.
     * @param options list of <AudioTranscodingOptions> object
     * @param targetFormat target format
     * @param callbackURL callback URL
     * @throws VelnemexException if no newFileName or destination folder is
     * specified or the server returns an error in its response
     * @throws SDKException if an error occurs in the SDK
     * @throws IOException if there is an error communicating with the server
     */
    public void TranscodeAudio(
    		String newFileName, Folder newDestinationFolder, 
    		AudioTranscodingOptions[] options, TranscodingFormat targetFormat, 
    		String callbackURL) 
    		throws VelnemexException, SDKException, IOException {
    	
        // The file name and folder are validated here. The path-based overload performs neither
        // check.
        if (Utilities.isStringNullOrEmpty(newFileName)) {
            throw new VelnemexException(
                    ResponseCode.InvalidParameter.getResponseCode(),
                    "The new file name cannot be blank.");
        }
        
        if (newDestinationFolder == null) {
            throw new VelnemexException(
                    ResponseCode.InvalidParameter.getResponseCode(),
                    "The new destination folder can not be empty.");
        }
		
        // Joined with one '/'. The extension is then replaced in the callee.
        String newDestinationPath = Utilities.urlPathCombine(newDestinationFolder.path, newFileName);
        
		TranscodeAudio(options, newDestinationPath, targetFormat, callbackURL);
    }
    
    /**
     *  Transcodes an audio file into a different format.
     * 
     * @param options list of <AudioTranscodingOptions> object
     * @param newDestinationPath Destination folder and file name where the 
     * transcoded file will be stored. Its extension is replaced by the one
     * of the target format.
     * @param targetFormat target format
     * @param callbackURL callback URL
     * @throws VelnemexException if the server returns an error in its response
     * @throws SDKException if an error occurs in the SDK
     * @throws IOException if there is an error communicating with the server
     */
    public void TranscodeAudio(
    		AudioTranscodingOptions[] options, String newDestinationPath, 
    		TranscodingFormat targetFormat, String callbackURL) 
    		throws VelnemexException, SDKException, IOException {
    	
    	// Replace or append the extension of the target format
    	int index = newDestinationPath.lastIndexOf(".");
    	// A dot that comes before the last '/' belongs to a folder name, not the file name, so the
    	// extension is appended instead of replaced. For example, "/a.b/c" gives "/a.b/c.mp3",
    	// while "/x/c.wav" gives "/x/c.mp3".
    	if (index == -1 || index < newDestinationPath.lastIndexOf('/')) {
    		newDestinationPath = newDestinationPath + "." + 
    				targetFormat.getExtension();
    	} else {
    		newDestinationPath = newDestinationPath.substring(0, index) + "." + 
    				targetFormat.getExtension();
    	}
    	
    	ArrayList<APIParam> parms = new ArrayList<>();
        parms.add(new APIParam("srcFilePath", path));
        // The destination is resolved against this item's pathRoot, whereas the source is sent as
        // the raw path.
        parms.add(new APIParam("destFilePath", Utilities.makeAbsolutePath(
        		pathRoot, newDestinationPath)));
        
        // Option keys come from getParameterKey(), as in the video overload. A null options array
        // throws.
        for (AudioTranscodingOptions option : options) {
        	parms.add(new APIParam(
        			option.getAudioTranscodingOptionList().getParameterKey(), 
        			option.getValue()));
        }
        
        // The callback parameter is omitted entirely when it is null or empty.
        if (!Utilities.isStringNullOrEmpty(callbackURL)) {
            parms.add(new APIParam("callbackURL", callbackURL));
        }
        
        Transport.executeCommand(APICommands.AUDIO_TRANSCODE, parms, accountLogin);
    }
    
    /**
     *  Transcode a Video File into a different format.
     * @param newFileName New name of the transcoded file. It is placed in the
     * folder of the original file.
     * @param options list of <VideoTranscodingOptions> object
     * @param targetFormat target format
     * @param callbackURL callback URL
     * @throws VelnemexException if the server returns an error in its response
     * @throws SDKException if an error occurs in the SDK
     * @throws IOException if there is an error communicating with the server
     */
    public void TranscodeVideo(
    		String newFileName, VideoTranscodingOptions[] options, 
    		TranscodingFormat targetFormat, String callbackURL)
    		throws VelnemexException, SDKException, IOException {
        // Like the audio variant, this does not validate newFileName and uses
        // getPathWithoutFileName for the folder part.
        TranscodeVideo(options, getPathWithoutFileName() + newFileName, targetFormat, callbackURL);
    }
    
    /**
     *  Transcode a Video File into a different format.
     * @param newFileName New name of the transcoded file.
     * @param newDestinationFolder Destination folder where the resulting 
     * (transcoded) file will be placed.
     * @param options list of <VideoTranscodingOptions> object
     * @param targetFormat target format
     * @param callbackURL callback URL
     * @throws VelnemexException if no newFileName or destination folder is
     * specified or the server returns an error in its response
     * @throws SDKException if an error occurs in the SDK
     * @throws IOException if there is an error communicating with the server
     */
    public void TranscodeVideo(
    		String newFileName, Folder newDestinationFolder, 
    		VideoTranscodingOptions[] options, TranscodingFormat targetFormat, 
    		String callbackURL) 
    		throws VelnemexException, SDKException, IOException {
    	
        // Validation happens only in this overload. The path-based overload performs no checks.
        if (Utilities.isStringNullOrEmpty(newFileName)) {
            throw new VelnemexException(
                    ResponseCode.InvalidParameter.getResponseCode(),
                    "The new file name cannot be blank.");
        }

        if (newDestinationFolder == null) {
            throw new VelnemexException(
                    ResponseCode.InvalidParameter.getResponseCode(),
                    "The new destination folder can not be empty.");
        }

        String newDestinationPath = Utilities.urlPathCombine(newDestinationFolder.path, newFileName);

        TranscodeVideo(options, newDestinationPath, targetFormat, callbackURL);
    }
    
    /**
     *  Transcode a Video File into a different format.
     * @param options list of <VideoTranscodingOptions> object
     * @param newDestinationPath Destination folder and file name where the 
     * transcoded file will be stored. Its extension is replaced by the one
     * of the target format.
     * @param targetFormat target format
     * @param callbackURL callback URL
     * @throws VelnemexException if the server returns an error in its response
     * @throws SDKException if an error occurs in the SDK
     * @throws IOException if there is an error communicating with the server
     */
    public void TranscodeVideo(
    		VideoTranscodingOptions[] options, String newDestinationPath, 
    		TranscodingFormat targetFormat, String callbackURL) 
    		throws VelnemexException, SDKException, IOException {
    	
    	// Replace or append the extension of the target format
    	int index = newDestinationPath.lastIndexOf(".");
    	// This uses the same rule as audio: the extension is replaced only when the last dot is
    	// inside the final path segment.
    	if (index == -1 || index < newDestinationPath.lastIndexOf('/')) {
    		newDestinationPath = newDestinationPath + "." + 
    				targetFormat.getExtension();
    	} else {
    		newDestinationPath = newDestinationPath.substring(0, index) + "." + 
    				targetFormat.getExtension();
    	}
    	
    	ArrayList<APIParam> parms = new ArrayList<>();
        parms.add(new APIParam("srcFilePath", path));
        parms.add(new APIParam("destFilePath", Utilities.makeAbsolutePath(
        		pathRoot, newDestinationPath)));
        
        // Option keys come from getParameterKey(). A null options array throws.
        for (VideoTranscodingOptions option : options) {
        	parms.add(new APIParam(
        			option.getVideoTranscodingOptionList().getParameterKey(), 
        			option.getValue()));
        }
        
        if (!Utilities.isStringNullOrEmpty(callbackURL)) {
            parms.add(new APIParam("callbackURL", callbackURL));
        }
        
        Transport.executeCommand(APICommands.VIDEO_TRANSCODE, parms,
        		accountLogin);
    }
    
    /**
     *  Transcode a Video File into a different format by using a preset.
     * @param newDestinationFilePath Path of the destination file.
     * @param options list of <VideoTranscodingOptions> object
     * @param targetPreset target Preset
     * @param callbackURL callback URL
     * @throws VelnemexException if the server returns an error in its response
     * @throws SDKException if no newDestinationFilePath is specified or an
     * error occurs in the SDK
     * @throws IOException if there is an error communicating with the server
     */
    public void PresetTranscodeVideo(
    		String newDestinationFilePath, VideoTranscodingOptions[] options, 
    		TranscodePresets targetPreset, String callbackURL) 
    		throws VelnemexException, SDKException, IOException {
    	
        // Unlike the other methods, this throws SDKException rather than VelnemexException for a
        // missing destination.
        if (Utilities.isStringNullOrEmpty(newDestinationFilePath)) {
            throw new SDKException("newDestinationFilePath is required.");
        }
        
        ArrayList<APIParam> parms = new ArrayList<>();
        parms.add(new APIParam("srcFilePath", path));
        
    	// The destination is used as given. Unlike TranscodeVideo, no extension is added or
    	// replaced here.
    	parms.add(new APIParam("destFilePath", Utilities.makeAbsolutePath(
    			pathRoot, newDestinationFilePath)));
    	
    	// Options are sent before the "Preset" parameter. A null options array throws.
    	for (VideoTranscodingOptions option : options) {
        	parms.add(new APIParam(
        			option.getVideoTranscodingOptionList().getParameterKey(), 
        			option.getValue()));
        }
        
    	// targetPreset must be non-null, or this throws NullPointerException after validation has
    	// already passed.
    	parms.add(new APIParam("Preset", targetPreset.getParameterKey()));
        
        if (!Utilities.isStringNullOrEmpty(callbackURL)) {
            parms.add(new APIParam("callbackURL", callbackURL));
        }
        
        Transport.executeCommand(APICommands.VIDEO_PRESET_TRANSCODE, parms,
        		accountLogin);
    }
    
    @Override
    public String toString() {
        // Only the name is returned, not the full path.
        return name;
    }
    
    /**
     * Retrieves the path of this file up to and including the last slash.
     * 
     * @return The folder part of this file's path, or an empty string if the
     * path contains no slash.
     */
    private String getPathWithoutFileName() {
        // Returns an empty string when there is no slash, because lastSlashIndex + 1 is 0. For
        // example, "/v/a.mp4" gives "/v/".
        int lastSlashIndex = path.lastIndexOf('/');
        return this.path.substring(0, lastSlashIndex + 1);
    }
    
}
