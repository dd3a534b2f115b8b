package com.velnemex.sdk.session;

import com.velnemex.sdk.transport.APICommands;
import com.velnemex.sdk.transport.APIParam;
import com.velnemex.sdk.transport.AccountLogin;
import com.velnemex.sdk.transport.Transport;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import nu.xom.Element;
import nu.xom.Elements;

public class Utilities
{
    /**
     * SimpleDateFormat is not thread safe, so each use of these shared static instances locks the
     * instance. The API's day and month names are English, whatever the default locale.
     */
    private final static SimpleDateFormat DATE_IN_FORMATTER = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.ENGLISH);
    /**
     * The output looks like "2009-03-05 14:02:09-0500", with the offset taken from the default
     * time zone.
     */
    private final static SimpleDateFormat DATE_OUT_FORMATTER = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ", Locale.ENGLISH);

    /**
     * getFileDownloadLink
     * @param filePath
     * @param expiration
     * @return a download link for a file
     * @throws VelnemexException
     * @throws SDKException
     * @throws IOException
     */
    public static String getFileDownloadLink(AccountLogin accountLogin, String filePath, int expiration) throws VelnemexException, SDKException, IOException 
    {
    	String[] paths = {filePath};
    	// Returns the first link only. If the server returns no Download node, this throws
    	// ArrayIndexOutOfBoundsException.
    	return getFileDownloadLinks(accountLogin, paths, expiration, null, false)[0];
    }
    
    /**
     * getFileDownloadLink
     * @param filePath
     * @param expiration
     * @return a download link for a file
     * @throws VelnemexException
     * @throws SDKException
     * @throws IOException
     */
    public static String getFileDownloadLink(AccountLogin accountLogin, String filePath, int expiration, boolean IPRestricted) throws VelnemexException, SDKException, IOException 
    {
    	String[] paths = {filePath};
    	return getFileDownloadLinks(accountLogin, paths, expiration, null, IPRestricted)[0];
    }
    
    /**
     * Gets the download url for a file; the link is IP restricted when a consumer IP is given
     * @param filePath
     * @param expiration
     * @param consumerIP
     * @return a download link for a file
     * @throws VelnemexException
     * @throws SDKException
     * @throws IOException
     */
    public static String getFileDownloadLink(AccountLogin accountLogin, String filePath, int expiration, String consumerIP) throws VelnemexException, SDKException, IOException 
    {
    	String[] paths = {filePath};
    	boolean IPRestricted = false;
    	// Any non-empty consumer IP turns IP restriction on.
    	if(!isStringNullOrEmpty(consumerIP)) IPRestricted = true;
    	return getFileDownloadLinks(accountLogin, paths, expiration, consumerIP, IPRestricted)[0];
    }

    /**
     * Gets the optimal download urls for an array of files
     * @param filePaths
     * @param expiration
     * @return an array of download urls
     * @throws VelnemexException
     * @throws SDKException
     * @throws IOException
     */
    public static String[] getFileDownloadLinks(AccountLogin accountLogin, String[] filePaths, int expiration) throws VelnemexException, SDKException, IOException
    {
      return getFileDownloadLinks(accountLogin, filePaths, expiration, null, false);
    }

    /**
     * Gets the optimal download urls for an array of files
     *
     * @param filePaths
     * @param expiration
     * @return an array of download urls
     * @throws VelnemexException
     * @throws SDKException
     * @throws IOException
     */
    public static String[] getFileDownloadLinks(AccountLogin accountLogin, String[] filePaths, int expiration, boolean IPRestricted) throws VelnemexException, SDKException, IOException
    {
      return getFileDownloadLinks(accountLogin, filePaths, expiration, null, IPRestricted );
    }

    /**
     * Gets the optimal download urls for an array of files
     * @param filePaths
     * @param expiration
     * @param consumerIP
     * @return an array of download urls
     * @throws VelnemexException
     * @throws SDKException
     * @throws IOException
     */
    public static String[] getFileDownloadLinks(AccountLogin accountLogin, String[] filePaths, int expiration, String consumerIP, boolean IPRestricted) throws VelnemexException, SDKException, IOException
    {
        ArrayList<APIParam> parms = new ArrayList<APIParam>();
        
        // store all supplied paths in the APIParams
        for ( int idx = 0; idx < filePaths.length; idx++ )
        {
          parms.add( new APIParam( "filePath", filePaths[idx]) );
        }
        
        parms.add(new APIParam("expiration", Integer.toString(expiration)));
        // IPrestricted is always sent, either as true or as false.
        if (IPRestricted) {
        	parms.add(new APIParam("IPrestricted", "true"));
        } else {
        	parms.add(new APIParam("IPrestricted", "false"));
        }
        // check for prescence of a consumer IP
        if ( ! isStringNullOrEmpty( consumerIP ) )
          parms.add( new APIParam( "consumerIP", consumerIP ) );
        
        Element root = Transport.executeCommand(APICommands.GET_OPTIMAL_URLS, parms, accountLogin);
        Elements nodes = root.getChildElements("Download");
    
        // The links follow the order of the Download nodes in the response, which the caller
        // assumes matches the order of the paths.
        String[] nodesString = new String[nodes.size()];
    
        // return the optimal download urls
        for ( int idx = 0; idx < nodes.size(); idx++ )
        {
          Element urlNode = nodes.get(idx).getFirstChildElement("DownloadURL");
          nodesString[idx] = urlNode.getValue();
        }
    
        return nodesString;
    }

    // helper methods

    /** Is string null or empty?
     */
    public static boolean isStringNullOrEmpty(String string)
    {
        boolean rc = false;

        if (string == null)
        {
            rc = true;
        }
        else if (string.length() == 0)
        {
            rc = true;
        }
        return rc;
    }

    /**
     * Url encodes the path
     */
    public static String urlEncodePath(String path)
    {
        String encodedPath = "";

        try
        {
           encodedPath = URLEncoder.encode(path, "UTF-8");
        }
        catch(UnsupportedEncodingException ex)
        {
           // UTF-8 is always supported, so this fallback to an empty string should not be reached.
           encodedPath = "";
        }

        // Slashes are restored so that path separators stay literal, and the "+" that URLEncoder
        // makes of a space becomes "%20", which means a space in a path too.
        encodedPath = encodedPath.replace("%2F", "/").replace("+", "%20");

        return encodedPath;
    }

    /** Combines the relative path with the path root and returns an absolute path
     *
     * @param pathRoot
     * @param path
     * @return
     */
    public static String makeAbsolutePath(String pathRoot, String path)
    {
        StringBuilder absolutePath = new StringBuilder();

        // A path that starts with "//" is already absolute and is used as is.
        if (path.indexOf("//") == 0)
        {
            absolutePath.append(path);
        }
        else
        {
            absolutePath.append(pathRoot);

            // Only one slash is kept at the join. For example, root "//a/u" and path "/x" give
            // "//a/u/x". An empty pathRoot or path throws StringIndexOutOfBoundsException.
            if (pathRoot.charAt(pathRoot.length() - 1) != '/')
            {
                absolutePath.append("/");
            }

            if (path.charAt(0) == '/')
            {
                absolutePath.append(path.substring(1));
            }
            else
            {
                absolutePath.append(path);
            }
        }

        

        return absolutePath.toString();
    }

    public static String makeAbsolutePath(String appName, String username, String path) throws SDKException
    {
        String absolutePath;
        if (path.indexOf("//") == 0)
        {
            absolutePath = path;
        }
        else
        {
        	// The combine throws SDKException on an empty path, so an empty path never becomes the
        	// bare root.
        	absolutePath = urlPathCombine("//" + appName + "/" + username, path);
        }
        return absolutePath;
    }

    /** Formats a date in the format used in the API
     *
     * @return
     */
    public static String ToApiString(Date date)
    {
        synchronized (DATE_OUT_FORMATTER)
        {
            return DATE_OUT_FORMATTER.format(date);
        }
    }

    /** Converts a string in the API date format to a date object
     *
     * @param date
     * @return
     * @throws ParseException
     */
    public static Date convertAPIStringToDate(String date) throws ParseException
    {
        synchronized (DATE_IN_FORMATTER)
        {
            return DATE_IN_FORMATTER.parse(date);
        }
    }

	public static String urlPathCombine(String basePath, String relativePath) throws SDKException
	{
		// Both parts must be non-null and non-empty, which guarantees the charAt calls below.
		if (Utilities.isStringNullOrEmpty(basePath) || Utilities.isStringNullOrEmpty(relativePath))
		{
			throw new SDKException("Path cannot be empty");
		}

		// A base of "/" becomes empty, so the result starts with a single slash.
		if(basePath.equals("/"))
		{
			basePath="";
		}
		else
		{
			// The loop strips every trailing slash. A base made only of slashes, other than "/"
			// itself, empties the string, and charAt then throws.
			while(basePath.charAt(basePath.length() - 1) == '/')
			{
				basePath = basePath.substring(0, basePath.length() - 1);
			}

		}

		// A relative path of "/" means the base itself plus a trailing slash. For example, "//a/u"
		// and "/" give "//a/u/".
		if (relativePath.equals("/"))
		{
			relativePath = "";
		}
		else
		{
			// Leading slashes are stripped the same way. For example, "//a/u/" and "//x" give
			// "//a/u/x". A relative path of "//" empties the string, and charAt then throws.
			while(relativePath.charAt(0) == '/')
			{
				relativePath = relativePath.substring(1);
			}

		}

		return basePath + '/' + relativePath;
	}
}
