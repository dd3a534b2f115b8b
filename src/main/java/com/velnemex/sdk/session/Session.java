/*
 * Wraps one AccountLogin and turns user calls into API commands: each method builds APIParam
 * values, sends them through Transport.executeCommand with the shared login, and parses the
 * returned XML into result objects. Relative paths are resolved under "//appName/username" before
 * they are sent. The search methods pass that same root to SearchResults so that each item can
 * later build a File or Folder object. The accountLogin field is shared state that logout sets to
 * null, after which path resolution and the search path roots fail with NullPointerException, so
 * logout should be the last call.
 */
package com.velnemex.sdk.session;

import com.velnemex.sdk.transport.APICommands;
import com.velnemex.sdk.transport.APIParam;
import com.velnemex.sdk.transport.AccountLogin;
import com.velnemex.sdk.transport.FSFileAttributes;
import com.velnemex.sdk.transport.Transport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import nu.xom.Element;
import nu.xom.Elements;

public class Session
{
    /**
     * Used by every command, and set to null only by a logout that succeeds.
     */
    protected AccountLogin accountLogin = null;
    /**
     * Sent as the user name parameter of most commands and used as the second segment of the path
     * root.
     */
    protected String username;

    /**
     * Logs in straight away, so any login failure propagates and no Session is returned.
     */
    public Session(String userName, String password, String appKey, String appName) throws VelnemexException, SDKException, IOException
    {
        this.accountLogin = new AccountLogin(userName, password, appKey, appName);
        this.username = userName;
        this.accountLogin.login();
    }

    /**
     * Builds the login from an existing session token, and no login call is made here.
     */
    public Session(String sessionToken, String userName, String appName) throws VelnemexException, SDKException, IOException
    {
        this.accountLogin = new AccountLogin(sessionToken, userName, appName);
        this.username = userName;
    }

    /**
     * Takes the user name from the login itself, so the two always agree.
     */
    protected Session(AccountLogin accountLogin)
    {
        this.accountLogin = accountLogin;
        this.username = accountLogin.getUserName();
    }

    public AccountLogin getAccountLogin()
    {
        return this.accountLogin;
    }

    /**
     * Logs out of the session; any failure is ignored.
     */
    public void logout()
    {
        // The login is cleared only after logout returns, so a failing logout leaves it in place,
        // and the exception is swallowed so the caller can't tell.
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
    public Folder getRootFolder(int pageNumber, int pageSize, FolderSortCode folderSortCode, boolean shouldSortDescending) throws VelnemexException, SDKException, IOException
    {
        // "/" resolves to the user's root: urlPathCombine strips the lone "/" to "" and returns
        // "//app/user/".
        String absolutePath = makeAbsolutePath("/");
        return Folder.listFolder(this.accountLogin, absolutePath, pageNumber, pageSize, folderSortCode, shouldSortDescending);
    }

    /**
     * @return the listing of the given folder
     */
    public Folder getFolder(String path, int pageNumber, int pageSize, FolderSortCode folderSortCode, boolean shouldSortDescending) throws VelnemexException, SDKException, IOException
    {
        // A path that starts with "//" is used unchanged; "docs/a" becomes "//app/user/docs/a",
        // while an empty path throws SDKException and a null path throws NullPointerException.
        String absolutePath = makeAbsolutePath(path);
        return Folder.listFolder(this.accountLogin, absolutePath, pageNumber, pageSize, folderSortCode, shouldSortDescending);
    }

    /**
     * @return AccountInfo
     */
    public AccountInfo getAccountInfo() throws VelnemexException, SDKException, IOException
    {
        APIParam parms[] =
            {
                new APIParam("userName", username)
            };

        Element root = Transport.executeCommand(APICommands.GET_ACCOUNT_INFO, parms, this.accountLogin);
        return new AccountInfo(root.getFirstChildElement("GetAccountInfo"));
    }

    /**
     * @return array of AccountLimitData
     */
    public AccountLimitData[] getAccountLimits() throws VelnemexException, SDKException, IOException
    {
        APIParam parms[] =
            {
                new APIParam("userName", username)
            };

        Element root = Transport.executeCommand(APICommands.GET_ACCOUNT_LIMITS, parms, this.accountLogin);
        // One AccountLimitData per Limits child, in document order, and an empty array when the
        // response has none.
        Elements nodes = root.getChildElements("Limits");
        AccountLimitData limits[] = new AccountLimitData[nodes.size()];
        for (int idx = 0; idx < nodes.size(); idx++)
        {
            limits[idx] = new AccountLimitData(nodes.get(idx));
        }
        return limits;
    }

    /**
     * @return array of AccountFeatureUsage
     */
    public AccountFeatureUsage[] getAccountUsage() throws VelnemexException, SDKException, IOException
    {
        APIParam parms[] =
            {
                new APIParam("userName", username)
            };

        Element root = Transport.executeCommand(APICommands.GET_ACCOUNT_USAGE, parms, this.accountLogin);
        // One AccountFeatureUsage per GetUsage child, and an empty array when there are none.
        Elements nodes = root.getChildElements("GetUsage");
        AccountFeatureUsage usage[] = new AccountFeatureUsage[nodes.size()];
        for (int idx = 0; idx < nodes.size(); idx++)
        {
            usage[idx] = new AccountFeatureUsage(nodes.get(idx));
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
        // Only the user name is always sent, so passing null or "" for a field leaves it out of
        // the request instead of sending an empty value.
        ArrayList<APIParam> parms = new ArrayList<APIParam>();
        parms.add(new APIParam("userName", username));

        // Country and email format are checked only for null, since they are not strings.
        if (country != null)
        {
            parms.add(new APIParam("countryID", Integer.toString(country.getCountryID())));
        }

        if (emailFormat != null)
        {
            parms.add(new APIParam("emailFormat", emailFormat.getEmailFormat()));
        }
        
        if(!Utilities.isStringNullOrEmpty(middleInitial)) {parms.add(new APIParam("middleInitial", middleInitial));}
        if(!Utilities.isStringNullOrEmpty(phoneNumber)) {parms.add(new APIParam("phoneNumber", phoneNumber));}
        if(!Utilities.isStringNullOrEmpty(addressLine1)) {parms.add(new APIParam("addressLine1", addressLine1));}
        if(!Utilities.isStringNullOrEmpty(addressLine2)) {parms.add(new APIParam("addressLine2", addressLine2));}
        if(!Utilities.isStringNullOrEmpty(city)) {parms.add(new APIParam("city", city));}
        if(!Utilities.isStringNullOrEmpty(state)) {parms.add(new APIParam("state", state));}
        if(!Utilities.isStringNullOrEmpty(firstName)) {parms.add(new APIParam("firstName", firstName));}
        if(!Utilities.isStringNullOrEmpty(lastName)) {parms.add(new APIParam("lastName", lastName));}
        if(!Utilities.isStringNullOrEmpty(emailAddress)) {parms.add(new APIParam("emailAddress", emailAddress));}        
        if(!Utilities.isStringNullOrEmpty(postalCode)) {parms.add(new APIParam("postalCode", postalCode));}

        Transport.executeCommand(APICommands.SET_ACCOUNT_INFO, parms, this.accountLogin);
    }

    public void changePassword(String newPassword) throws VelnemexException, SDKException, IOException
    {
        ArrayList<APIParam> parms = new ArrayList<APIParam>();

        // The old password is read from the login, so the login must hold the current password.
        parms.add(new APIParam("appKey", this.accountLogin.getAppKey()));
        parms.add(new APIParam("userName", username));
        parms.add(new APIParam("oldPassword", this.accountLogin.getPassword()));
        parms.add(new APIParam("newPassword", newPassword));

        Transport.executeCommand(APICommands.CHANGE_PASSWORD, parms, this.accountLogin);
        // The stored password changes only after the command returns without throwing, so a failed
        // change keeps the old one.
        this.accountLogin.setPassword(newPassword);
    }

    public void deleteFiles(String[] filePathesToDelete) throws VelnemexException, SDKException, IOException
    {
        ArrayList<APIParam> parms = new ArrayList<APIParam>();

        // Every path is resolved and added as its own filePath parameter, so all deletions go in
        // one command; "a.txt" is sent as "//app/user/a.txt".
        for (String filePath : filePathesToDelete)
        {
            parms.add(new APIParam("filePath", makeAbsolutePath(filePath)));
        }

        Transport.executeCommand(APICommands.DELETE_FILES, parms, this.accountLogin);
    }

    public void deleteFolders(String[] folderPathesToDelete) throws VelnemexException, SDKException, IOException
    {
        ArrayList<APIParam> parms = new ArrayList<APIParam>();

        for (String folderPath : folderPathesToDelete)
        {
            // Resolved the same way as in deleteFiles, with one folderPath parameter per entry.
            parms.add(new APIParam("folderPath", makeAbsolutePath(folderPath)));
        }

        Transport.executeCommand(APICommands.DELETE_FOLDERS, parms, this.accountLogin);
    }

    public HostedItem[] listHostedItems(int pageNumber, int pageSize) throws VelnemexException, SDKException, IOException
    {
        return HostedItem.ListHostedItems(this.accountLogin, pageNumber, pageSize);
    }

    /**
     * @return MasterAccountSession
     */
    public MasterAccountSession getMasterAccountSession()
    {
        // Returns a new object on each call that shares this session's login.
        return new MasterAccountSession(this.accountLogin);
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
    public void DownloadPaths(String[] remotePaths, String localPath, FileTransferListener transferListener, boolean threadedDownload, SecretKeySpec skeySpec) throws VelnemexException, SDKException, IOException
    {
        this.DownloadPaths(remotePaths, localPath, transferListener, threadedDownload, skeySpec, null);
    }

    /**
     * Downloads each remote path into the local path, decrypting with the given key and initial vector.
     */
    public void DownloadPaths(String[] remotePaths, String localPath, FileTransferListener transferListener, boolean threadedDownload, SecretKeySpec skeySpec, IvParameterSpec initialVector) throws VelnemexException, SDKException, IOException
    {
        for (String remotepath : remotePaths)
        {
            // The file name is the last segment: "docs/report.pdf" gives "report.pdf", and since
            // split drops trailing empty strings, "docs/" gives "docs".
            String[] fileparts = remotepath.split("/");
            
            // Unlike deleteFiles, the remote path is used as given and not passed through
            // makeAbsolutePath, and the size is set to 0.
            FSFileAttributes fileAttribs = new FSFileAttributes(fileparts[fileparts.length - 1], remotepath, Long.valueOf(0L));

            File file = new File(this.accountLogin, fileAttribs );
            // Files download one after another, and an exception ends the loop, so files already
            // downloaded stay in place.
            file.downloadToLocalFile(localPath, false, transferListener, skeySpec, threadedDownload, initialVector);
        }
    }

    public void sideload(String remoteURL, String destinationPath) throws VelnemexException, SDKException, IOException
    {
        ArrayList<APIParam> params = new ArrayList<APIParam>();
        
        // The URL and destination are sent as given, with no path resolution and no user name.
        params.add(new APIParam("targetURL", remoteURL));
        params.add(new APIParam("destFilePath", destinationPath));

        Transport.executeCommand(APICommands.SIDELOAD, params, this.accountLogin);
    }

    /**
     * Searches the file system; both created dates are required.
     */
    public SearchResults SearchFileSystem(String searchTerm, FileType fileType, long minFileSize, long maxFileSize, Date minCreatedDate, Date maxCreatedDate, int maxResults) throws VelnemexException, SDKException, IOException
    {
        // Both dates are checked before any parameter is built, so a missing date fails without a
        // server call; sizes and maxResults are not checked.
        if (minCreatedDate == null) throw new VelnemexException(ResponseCode.InvalidParameter.getResponseCode(), "MinCreatedDate cannot be null");			
        if (maxCreatedDate == null) throw new VelnemexException(ResponseCode.InvalidParameter.getResponseCode(), "MaxCreatedDate cannot be null");			

        ArrayList<APIParam> parms = new ArrayList<APIParam>();

        parms.add(new APIParam("userName", username));
        parms.add(new APIParam("searchTerm", searchTerm));
        // Dates go out in the "yyyy-MM-dd HH:mm:ssZ" pattern used by Utilities.ToApiString.
        parms.add(new APIParam("minCreatedDate", Utilities.ToApiString(minCreatedDate)));
        parms.add(new APIParam("maxCreatedDate", Utilities.ToApiString(maxCreatedDate)));
        parms.add(new APIParam("minFileSize", Long.toString(minFileSize)));
        parms.add(new APIParam("maxFileSize", Long.toString(maxFileSize)));
        parms.add(new APIParam("maxResults", Integer.toString(maxResults)));

        if (fileType != null)
        {
            // A null or NoneSpecified file type leaves fileType out, so no type filter is sent.
            if (fileType != FileType.NoneSpecified)
            {
                parms.add(new APIParam("fileType", fileType.getFileTypeName()));
            }
        }

        Element node = Transport.executeCommand(APICommands.SEARCH_FILE_SYSTEM, parms.toArray(new APIParam[parms.size()]), this.accountLogin);
        // The root keeps its trailing slash, for example "//app/user/", and is handed to each
        // SearchItem for building File or Folder objects.
        String pathRoot = "//" + this.accountLogin.getAppName() + "/" + this.username + "/";
        // If the response has no SearchResults child, this is null and the SearchResults
        // constructor throws NullPointerException.
        Element resultsNode = node.getFirstChildElement("SearchResults");
        return new SearchResults(this.accountLogin, pathRoot, resultsNode);
    }

    public SearchResults SearchMetadata(String searchKey, String searchTerm, int maxResults) throws VelnemexException, SDKException, IOException
    {
        // This command takes the user name under the key "username".
        APIParam parms[] =
            {
                new APIParam("username", this.username),
                new APIParam("searchKey", searchKey),
                new APIParam("searchTerm", searchTerm),
                new APIParam("maxResults", Integer.toString(maxResults))
            };

        Element node = Transport.executeCommand(APICommands.SEARCH_METADATA, parms, this.accountLogin);
        // Same root and parsing as SearchFileSystem, so items from any search build File and
        // Folder objects in the same way.
        String pathRoot = "//" + this.accountLogin.getAppName() + "/" + this.username + "/";
        Element resultsNode = node.getFirstChildElement("SearchResults");
        return new SearchResults(this.accountLogin, pathRoot, resultsNode);
    }

    public SearchResults SearchTags(String searchTerm, int maxResults) throws VelnemexException, SDKException, IOException
    {
        APIParam parms[] =
            {
                new APIParam("username", this.username),
                new APIParam("searchTerm", searchTerm),
                new APIParam("maxResults", Integer.toString(maxResults))
            };

        Element node = Transport.executeCommand(APICommands.SEARCH_TAGS, parms, this.accountLogin);
        // Tag search results are parsed exactly as in the other two searches.
        String pathRoot = "//" + this.accountLogin.getAppName() + "/" + this.username + "/";
        Element resultsNode = node.getFirstChildElement("SearchResults");
        return new SearchResults(this.accountLogin, pathRoot, resultsNode);
    }


    /** 
     * Resolves a path relative to the user's root folder.
     * @param path
     * @return An absolute path
     */
    private String makeAbsolutePath(String path) throws SDKException
    {
        // Reads the app name from the login on each call, so it fails once logout has cleared the
        // login.
        return Utilities.makeAbsolutePath(this.accountLogin.getAppName(), this.username, path);
    }
}
