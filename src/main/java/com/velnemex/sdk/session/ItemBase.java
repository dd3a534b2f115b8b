package com.velnemex.sdk.session;

import com.velnemex.sdk.transport.APICommands;
import com.velnemex.sdk.transport.APIParam;
import com.velnemex.sdk.transport.AccountLogin;
import com.velnemex.sdk.transport.FSItemAttributes;
import com.velnemex.sdk.transport.Transport;

import java.io.IOException;
import java.util.Date;

/**
 * Base class of all items.
 *
 */
public abstract class ItemBase
{
	protected String path;
	protected String pathRoot;
	protected String name;
	protected Date createdDate;
	protected AccountLogin accountLogin;
	
	ItemBase(AccountLogin credentials, FSItemAttributes fsItemAttributes)
	{
		accountLogin = credentials;
		createdDate = fsItemAttributes.getCreatedDate();
		name = fsItemAttributes.getName();		
		path = fsItemAttributes.getPath();
		int charCount = 0;
		// Only paths that start with "//" get a computed root. Every other path, including an
		// empty one, uses "/".
		if (path.indexOf("//") == 0)
		{
			// The root of a "//" path runs up to and including its fourth slash (or the whole path).
			int idx = 0;
			char thisChar = path.charAt(idx);
			// The loop stops on the fourth slash or on the last character. For example, "//x/y/z"
			// gives "//x/y/", and "//x" gives the whole path.
			while ((thisChar == '/' && charCount < 3 && idx < path.length() - 1) || (thisChar != '/' && idx < path.length() - 1))
			{
				if (thisChar == '/')
				{
					charCount++;
				}
				thisChar = path.charAt(++idx);
			}
			pathRoot = path.substring(0, idx + 1);
		}
		else
		{
			pathRoot = "/";
		}
	}

	/**
	 * For search results the root is taken from the caller, and the item path is made absolute
	 * against it.
	 */
	ItemBase(AccountLogin credentials, String searchPathRoot, SearchItem si)
	{
		accountLogin = credentials;
		createdDate = si.getCreatedDate();
		name = si.getItemName();		
		path = Utilities.makeAbsolutePath(searchPathRoot, si.getItemPath());
		pathRoot = searchPathRoot;
	}
	
	/**
	 * Retrieves the date the item was created
	 * @return A Date object representing the item's creation date.
	 */
	public Date getCreatedDate()
	{
		return createdDate;
	}
	
	/**
	 * Retrieves the name of the item
	 * @return A string representing the name of the item.
	 */
	public String getName()
	{
		return name;
	}
	
	/**
	 * Retrieves the path of the item.
	 * @return A string representing the path of the item.
	 */
	public String getPath()
	{
		return path;
	}
	
	/**
	 * Shares the current item on the account.
	 * @throws VelnemexException
	 * @throws SDKException
	 * @throws IOException
	 */
	public void HostItem() throws VelnemexException, SDKException, IOException
	{
		APIParam parms[] = {new APIParam("sharePath", path)};
		Transport.executeCommand(APICommands.CREATE_HOSTED_ITEM, parms, accountLogin);
	}
	
	/**
	 * Stops sharing the item.
	 * @throws VelnemexException
	 * @throws SDKException
	 * @throws IOException
	 */
	public void RemoveHostedItem() throws VelnemexException, SDKException, IOException
	{
		APIParam parms[] = {new APIParam("sharePath", path)};
		Transport.executeCommand(APICommands.REMOVE_HOSTED_ITEM, parms, accountLogin);
	}
}
