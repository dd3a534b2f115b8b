package com.velnemex.sdk.session;

import com.velnemex.sdk.transport.AccountLogin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import nu.xom.Element;

public class Session
{
    protected AccountLogin accountLogin = null;
    protected String username;

    /**
     * Logs in immediately, so a bad credential fails here and not on the first command.
     */
    public Session(String userName, String password, String appKey, String appName) throws VelnemexException, SDKException, IOException
    {
        this.accountLogin = new com.velnemex.sdk.transport.AccountLogin(userName, password, appKey, appName);
        this.username = userName;
        this.accountLogin.login();
    }

    /**
     * Reuses an existing session token and does not log in again.
     */
    public Session(String sessionToken, String userName, String appName) throws VelnemexException, SDKException, IOException
    {
        this.accountLogin = new com.velnemex.sdk.transport.AccountLogin(sessionToken, userName, appName);
        this.username = userName;
    }

    protected Session(AccountLogin accountLogin)
    {
        this.accountLogin = accountLogin;
        this.username = accountLogin.getUserName();
    }

    public com.velnemex.sdk.transport.AccountLogin getAccountLogin()
    {
        return this.accountLogin;
    }

    /**
     * Logs out of the session; any failure is ignored.
     */
    public void logout()
    {
        // Any failure leaves accountLogin set, because the null assignment comes after logout. A
        // successful logout nulls it, and later calls on this session then fail with
        // NullPointerException.
        try
        {
            this.accountLogin.logout();
            this.accountLogin = null;
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * @return the listing of the user's root folder
     * @throws VelnemexException 
     * @throws SDKException 
     * @throws IOException 
     */
    public com.velnemex.sdk.session.Folder getRootFolder(int pageNumber, int pageSize, FolderSortCode folderSortCode, boolean shouldSortDescending) throws VelnemexException, SDKException, IOException
    {
        // "/" resolves to //appName/username/, which is the user's root folder.
        String absolutePath = makeAbsolutePath("/");
        return com.velnemex.sdk.session.Folder.listFolder(this.accountLogin, absolutePath, pageNumber, pageSize, folderSortCode, shouldSortDescending);
    }

    /**
     * @return the listing of the given folder
     */
    public com.velnemex.sdk.session.Folder getFolder(String path, int pageNumber, int pageSize, FolderSortCode folderSortCode, boolean shouldSortDescending) throws VelnemexException, SDKException, IOException
    {
        String absolutePath = makeAbsolutePath(path);
        return com.velnemex.sdk.session.Folder.listFolder(this.accountLogin, absolutePath, pageNumber, pageSize, folderSortCode, shouldSortDescending);
    }

    /**
     * @return AccountInfo
     */
    public com.velnemex.sdk.session.AccountInfo getAccountInfo() throws VelnemexException, SDKException, IOException
    {
        // Every account call names the user from the session, so it always targets the logged-in
        // account.
        com.velnemex.sdk.transport.APIParam parms[] =
            {
                new com.velnemex.sdk.transport.APIParam("userName", username)
            };

        nu.xom.Element root = com.velnemex.sdk.transport.Transport.executeCommand(com.velnemex.sdk.transport.APICommands.GET_ACCOUNT_INFO, parms, this.accountLogin);
        return new com.velnemex.sdk.session.AccountInfo(root.getFirstChildElement("GetAccountInfo"));
    }

    /**
     * @return array of AccountLimitData
     */
    public com.velnemex.sdk.session.AccountLimitData[] getAccountLimits() throws VelnemexException, SDKException, IOException
    {
        com.velnemex.sdk.transport.APIParam parms[] =
            {
                new com.velnemex.sdk.transport.APIParam("userName", username)
            };

        Element root = com.velnemex.sdk.transport.Transport.executeCommand(com.velnemex.sdk.transport.APICommands.GET_ACCOUNT_LIMITS, parms, this.accountLogin);
        // No Limits nodes give an empty array, not null.
        nu.xom.Elements nodes = root.getChildElements("Limits");
        com.velnemex.sdk.session.AccountLimitData limits[] = new com.velnemex.sdk.session.AccountLimitData[nodes.size()];
        for (int idx = 0; idx < nodes.size(); idx++)
        {
            limits[idx] = new com.velnemex.sdk.session.AccountLimitData(nodes.get(idx));
        }
        return limits;
    }

    /**
     * @return array of AccountFeatureUsage
     */
    public com.velnemex.sdk.session.AccountFeatureUsage[] getAccountUsage() throws VelnemexException, SDKException, IOException
    {
        com.velnemex.sdk.transport.APIParam parms[] =
            {
                new com.velnemex.sdk.transport.APIParam("userName", username)
            };

        nu.xom.Element root = com.velnemex.sdk.transport.Transport.executeCommand(com.velnemex.sdk.transport.APICommands.GET_ACCOUNT_USAGE, parms, this.accountLogin);
        nu.xom.Elements nodes = root.getChildElements("GetUsage");
        com.velnemex.sdk.session.AccountFeatureUsage usage[] = new com.velnemex.sdk.session.AccountFeatureUsage[nodes.size()];
        for (int idx = 0; idx < nodes.size(); idx++)
        {
            usage[idx] = new com.velnemex.sdk.session.AccountFeatureUsage(nodes.get(idx));
        }
        return usage;
    }

    /**
     * Updates the account information; null or empty values are not sent.
     */
    public void setAccountInfo(String firstName, String lastName, String middleInitial, String phoneNumber,
            String emailAddress, EmailFormat emailFormat, String addressLine1, String addressLine2,
            String city, String state, Country country, String postalCode) throws VelnemexException, SDKException, IOException
    {
        // Only non-null or non-empty values are sent, so a field can never be cleared by passing
        // an empty string.
        ArrayList<com.velnemex.sdk.transport.APIParam> parms = new ArrayList<com.velnemex.sdk.transport.APIParam>();
        parms.add(new com.velnemex.sdk.transport.APIParam("userName", username));

        if (country != null)
        {
            parms.add(new com.velnemex.sdk.transport.APIParam("countryID", java.lang.Integer.toString(country.getCountryID())));
        }

        if (emailFormat != null)
        {
            parms.add(new com.velnemex.sdk.transport.APIParam("emailFormat", emailFormat.getEmailFormat()));
        }
        
        if(!com.velnemex.sdk.session.Utilities.isStringNullOrEmpty(middleInitial)) {parms.add(new com.velnemex.sdk.transport.APIParam("middleInitial", middleInitial));}
        if(!com.velnemex.sdk.session.Utilities.isStringNullOrEmpty(phoneNumber)) {parms.add(new com.velnemex.sdk.transport.APIParam("phoneNumber", phoneNumber));}
        if(!com.velnemex.sdk.session.Utilities.isStringNullOrEmpty(addressLine1)) {parms.add(new com.velnemex.sdk.transport.APIParam("addressLine1", addressLine1));}
        if(!com.velnemex.sdk.session.Utilities.isStringNullOrEmpty(addressLine2)) {parms.add(new com.velnemex.sdk.transport.APIParam("addressLine2", addressLine2));}
        if(!com.velnemex.sdk.session.Utilities.isStringNullOrEmpty(city)) {parms.add(new com.velnemex.sdk.transport.APIParam("city", city));}
        if(!com.velnemex.sdk.session.Utilities.isStringNullOrEmpty(state)) {parms.add(new com.velnemex.sdk.transport.APIParam("state", state));}
        if(!com.velnemex.sdk.session.Utilities.isStringNullOrEmpty(firstName)) {parms.add(new com.velnemex.sdk.transport.APIParam("firstName", firstName));}
        if(!com.velnemex.sdk.session.Utilities.isStringNullOrEmpty(lastName)) {parms.add(new com.velnemex.sdk.transport.APIParam("lastName", lastName));}
        if(!com.velnemex.sdk.session.Utilities.isStringNullOrEmpty(emailAddress)) {parms.add(new com.velnemex.sdk.transport.APIParam("emailAddress", emailAddress));}        
        if(!com.velnemex.sdk.session.Utilities.isStringNullOrEmpty(postalCode)) {parms.add(new com.velnemex.sdk.transport.APIParam("postalCode", postalCode));}

        com.velnemex.sdk.transport.Transport.executeCommand(com.velnemex.sdk.transport.APICommands.SET_ACCOUNT_INFO, parms, this.accountLogin);
    }

    public void changePassword(String newPassword) throws VelnemexException, SDKException, IOException
    {
        ArrayList<com.velnemex.sdk.transport.APIParam> parms = new ArrayList<com.velnemex.sdk.transport.APIParam>();

        // The old password is whatever the AccountLogin holds. A session built from a token may
        // have none to send.
        parms.add(new com.velnemex.sdk.transport.APIParam("appKey", this.accountLogin.getAppKey()));
        parms.add(new com.velnemex.sdk.transport.APIParam("userName", username));
        parms.add(new com.velnemex.sdk.transport.APIParam("oldPassword", this.accountLogin.getPassword()));
        parms.add(new com.velnemex.sdk.transport.APIParam("newPassword", newPassword));

        com.velnemex.sdk.transport.Transport.executeCommand(com.velnemex.sdk.transport.APICommands.CHANGE_PASSWORD, parms, this.accountLogin);
        this.accountLogin.setPassword(newPassword);
    }

    public void deleteFiles(String[] filePathesToDelete) throws VelnemexException, SDKException, IOException
    {
        ArrayList<com.velnemex.sdk.transport.APIParam> parms = new ArrayList<com.velnemex.sdk.transport.APIParam>();

        // Every path becomes an absolute path and is sent as a repeated filePath parameter, all in
        // one command. An empty array still sends the command, with no paths.
        for (String filePath : filePathesToDelete)
        {
            parms.add(new com.velnemex.sdk.transport.APIParam("filePath", makeAbsolutePath(filePath)));
        }

        com.velnemex.sdk.transport.Transport.executeCommand(com.velnemex.sdk.transport.APICommands.DELETE_FILES, parms, this.accountLogin);
    }

    public void deleteFolders(String[] folderPathesToDelete) throws VelnemexException, SDKException, IOException
    {
        ArrayList<com.velnemex.sdk.transport.APIParam> parms = new ArrayList<com.velnemex.sdk.transport.APIParam>();

        for (String folderPath : folderPathesToDelete)
        {
            parms.add(new com.velnemex.sdk.transport.APIParam("folderPath", makeAbsolutePath(folderPath)));
        }

        com.velnemex.sdk.transport.Transport.executeCommand(com.velnemex.sdk.transport.APICommands.DELETE_FOLDERS, parms, this.accountLogin);
    }

    public com.velnemex.sdk.session.HostedItem[] listHostedItems(int pageNumber, int pageSize) throws VelnemexException, SDKException, IOException
    {
        return com.velnemex.sdk.session.HostedItem.ListHostedItems(this.accountLogin, pageNumber, pageSize);
    }

    /**
     * @return MasterAccountSession
     */
    public com.velnemex.sdk.session.MasterAccountSession getMasterAccountSession()
    {
        return new com.velnemex.sdk.session.MasterAccountSession(this.accountLogin);
    }

    /**
     * Downloads each remote path into the local path, without decryption.
     */
    public void DownloadPaths(String[] remotePaths, String localPath, FileTransferListener transferListener, boolean threadedDownload) throws VelnemexException, SDKException, IOException
    {
        this.DownloadPaths(remotePaths, localPath, transferListener, threadedDownload, null, null);
    }

    /**
     * Downloads each remote path into the local path, decrypting with the given key.
     */
    public void DownloadPaths(String[] remotePaths, String localPath, FileTransferListener transferListener, boolean threadedDownload, javax.crypto.spec.SecretKeySpec skeySpec) throws VelnemexException, SDKException, IOException
    {
        this.DownloadPaths(remotePaths, localPath, transferListener, threadedDownload, skeySpec, null);
    }

    /**
     * Downloads each remote path into the local path, decrypting with the given key and initial vector.
     */
    public void DownloadPaths(String[] remotePaths, String localPath, FileTransferListener transferListener, boolean threadedDownload, javax.crypto.spec.SecretKeySpec skeySpec, javax.crypto.spec.IvParameterSpec initialVector) throws VelnemexException, SDKException, IOException
    {
        for (String remotepath : remotePaths)
        {
            // The file name is the last segment after "/". A path that ends in "/" gives an empty
            // name.
            String[] fileparts = remotepath.split("/");
            
            // The size is unknown here, so 0 is passed. The file object is built from the path
            // alone, without a server lookup.
            com.velnemex.sdk.transport.FSFileAttributes fileAttribs = new com.velnemex.sdk.transport.FSFileAttributes(fileparts[fileparts.length - 1], remotepath, Long.valueOf(0L));

            com.velnemex.sdk.session.File nvxFile = new File(this.accountLogin, fileAttribs );
            // Files are downloaded one after another, and a failure stops the rest.
            nvxFile.downloadToLocalFile(localPath, false, transferListener, skeySpec, threadedDownload, initialVector);
        }
    }

    public void sideload(String remoteURL, String destinationPath) throws VelnemexException, SDKException, IOException
    {
        // The destination path is sent as given, not made absolute.
        ArrayList<com.velnemex.sdk.transport.APIParam> params = new ArrayList<com.velnemex.sdk.transport.APIParam>();
        
        params.add(new com.velnemex.sdk.transport.APIParam("targetURL", remoteURL));
        params.add(new com.velnemex.sdk.transport.APIParam("destFilePath", destinationPath));

        com.velnemex.sdk.transport.Transport.executeCommand(com.velnemex.sdk.transport.APICommands.SIDELOAD, params, this.accountLogin);
    }

    /**
     * Searches the file system; both created dates are required.
     */
    public com.velnemex.sdk.session.SearchResults SearchFileSystem(String searchTerm, FileType fileType, long minFileSize, long maxFileSize, Date minCreatedDate, Date maxCreatedDate, int maxResults) throws VelnemexException, SDKException, IOException
    {
        // The dates are checked before any request is built, because ToApiString would fail on a
        // null date.
        if (minCreatedDate == null) throw new VelnemexException(ResponseCode.InvalidParameter.getResponseCode(), "MinCreatedDate cannot be null");			
        if (maxCreatedDate == null) throw new VelnemexException(ResponseCode.InvalidParameter.getResponseCode(), "MaxCreatedDate cannot be null");			

        ArrayList<com.velnemex.sdk.transport.APIParam> parms = new ArrayList<com.velnemex.sdk.transport.APIParam>();

        parms.add(new com.velnemex.sdk.transport.APIParam("userName", username));
        parms.add(new com.velnemex.sdk.transport.APIParam("searchTerm", searchTerm));
        parms.add(new com.velnemex.sdk.transport.APIParam("minCreatedDate", com.velnemex.sdk.session.Utilities.ToApiString(minCreatedDate)));
        parms.add(new com.velnemex.sdk.transport.APIParam("maxCreatedDate", com.velnemex.sdk.session.Utilities.ToApiString(maxCreatedDate)));
        parms.add(new com.velnemex.sdk.transport.APIParam("minFileSize", java.lang.Long.toString(minFileSize)));
        parms.add(new com.velnemex.sdk.transport.APIParam("maxFileSize", java.lang.Long.toString(maxFileSize)));
        parms.add(new com.velnemex.sdk.transport.APIParam("maxResults", java.lang.Integer.toString(maxResults)));

        if (fileType != null)
        {
            // NoneSpecified and null both mean no file type filter is sent.
            if (fileType != FileType.NoneSpecified)
            {
                parms.add(new com.velnemex.sdk.transport.APIParam("fileType", fileType.getFileTypeName()));
            }
        }

        Element node = com.velnemex.sdk.transport.Transport.executeCommand(com.velnemex.sdk.transport.APICommands.SEARCH_FILE_SYSTEM, parms.toArray(new com.velnemex.sdk.transport.APIParam[parms.size()]), this.accountLogin);
        // The path root has the form //appName/username/, for example //app/bob/, and each result
        // item keeps it for getItemBase.
        String pathRoot = "//" + this.accountLogin.getAppName() + "/" + this.username + "/";
        nu.xom.Element resultsNode = node.getFirstChildElement("SearchResults");
        return new com.velnemex.sdk.session.SearchResults(this.accountLogin, pathRoot, resultsNode);
    }

    public com.velnemex.sdk.session.SearchResults SearchMetadata(String searchKey, String searchTerm, int maxResults) throws VelnemexException, SDKException, IOException
    {
        com.velnemex.sdk.transport.APIParam parms[] =
            {
                new com.velnemex.sdk.transport.APIParam("username", this.username),
                new com.velnemex.sdk.transport.APIParam("searchKey", searchKey),
                new com.velnemex.sdk.transport.APIParam("searchTerm", searchTerm),
                new com.velnemex.sdk.transport.APIParam("maxResults", java.lang.Integer.toString(maxResults))
            };

        Element node = com.velnemex.sdk.transport.Transport.executeCommand(com.velnemex.sdk.transport.APICommands.SEARCH_METADATA, parms, this.accountLogin);
        String pathRoot = "//" + this.accountLogin.getAppName() + "/" + this.username + "/";
        nu.xom.Element resultsNode = node.getFirstChildElement("SearchResults");
        return new com.velnemex.sdk.session.SearchResults(this.accountLogin, pathRoot, resultsNode);
    }

    public com.velnemex.sdk.session.SearchResults SearchTags(String searchTerm, int maxResults) throws VelnemexException, SDKException, IOException
    {
        com.velnemex.sdk.transport.APIParam parms[] =
            {
                new com.velnemex.sdk.transport.APIParam("username", this.username),
                new com.velnemex.sdk.transport.APIParam("searchTerm", searchTerm),
                new com.velnemex.sdk.transport.APIParam("maxResults", java.lang.Integer.toString(maxResults))
            };

        Element node = com.velnemex.sdk.transport.Transport.executeCommand(com.velnemex.sdk.transport.APICommands.SEARCH_TAGS, parms, this.accountLogin);
        String pathRoot = "//" + this.accountLogin.getAppName() + "/" + this.username + "/";
        nu.xom.Element resultsNode = node.getFirstChildElement("SearchResults");
        return new com.velnemex.sdk.session.SearchResults(this.accountLogin, pathRoot, resultsNode);
    }


    /** 
     * Resolves a path relative to the user's root folder.
     * @param path
     * @return An absolute path
     */
    private String makeAbsolutePath(String path) throws SDKException
    {
        return com.velnemex.sdk.session.Utilities.makeAbsolutePath(this.accountLogin.getAppName(), this.username, path);
    }
}
