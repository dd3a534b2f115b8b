package com.velnemex.sdk.session;

import com.velnemex.sdk.transport.APICommands;
import com.velnemex.sdk.transport.APIParam;
import com.velnemex.sdk.transport.AccountLogin;
import com.velnemex.sdk.transport.Transport;

import java.io.IOException;

import nu.xom.Element;
import nu.xom.Elements;

/**
 * Represents a file or folder that is hosted (shared) by the account.
 */
public class HostedItem {

	private boolean isFile;
	private String sharePath;
	private AccountLogin accountLogin;

	HostedItem(AccountLogin credentials, Element linkNode)
	{
		accountLogin = credentials;
		// Throws if the node lacks an IsFile or SharePath child. Any IsFile text other than "true"
		// (case-insensitive) counts as a folder.
		isFile = Boolean.parseBoolean(linkNode.getFirstChildElement("IsFile").getValue());
		sharePath = linkNode.getFirstChildElement("SharePath").getValue();
	}
	
	/**
	 * Retrieves value indicating whether or not this hosted item is a file.
	 * @return A boolean representing whether or not the hosted item is a file.<br>
	 */
	public boolean getIsFile()
	{
		return isFile;
	}
	
	/**
	 * Retrieves the full path of this hosted item.
	 * @return A String representing the path of the hosted item.<br>
	 */
	public String getSharePath()
	{
		return sharePath;
	}

	/**
	 * Generates a download link to the file and returns it as a string.
	 * @param expirationSeconds The number of seconds that the link is valid for.
	 * @param restrictedIP The IP address the link is restricted to.
	 * @return A string representing the download link.
	 * @throws SDKException
	 * @throws VelnemexException
	 * @throws IOException
	 */
	public String getFileURL(int expirationSeconds, String restrictedIP) throws SDKException, VelnemexException, IOException
	{
		// Links are only made for files, so folders are rejected before any request is made.
		if (!isFile)
		{
			throw new SDKException("Cannot get a download link for a folder.");
		}
		String fileDownloadLink = Utilities.getFileDownloadLink(accountLogin, sharePath, expirationSeconds, restrictedIP);	
		// Drop the token path segment so the link points at the hosted item directly.
		String finalLink = fileDownloadLink.replaceFirst("/[0-9a-zA-Z_-]{8}(?:~|%7[eE])[0-9a-zA-Z_-]{10}(?:~|%7[eE])[0-9a-zA-Z_-]{8}(?:~|%7[eE])[0-9a-zA-Z_-]{10}(?:~|%7[eE])[0-9a-zA-Z_-]{7}/", "/");
		return finalLink;
	}
	
	/**
	 * Gets a list of items that are shared by the account.
	 * @param accountLogin The login credentials of the account to use.
	 * @param pageNumber The page number to return.
	 * @param pageSize The size of pages on the results.
	 * @return An array of hosted items shared by the current account.
	 * @throws SDKException
	 * @throws VelnemexException
	 * @throws IOException
	 */
	static HostedItem[] ListHostedItems(AccountLogin accountLogin, int pageNumber, int pageSize) throws SDKException, VelnemexException, IOException
	{
		APIParam[] parms = {
				new APIParam("pageNumber", Integer.toString(pageNumber)),
				new APIParam("pageSize", Integer.toString(pageSize))
				};
		Element resp = Transport.executeCommand(APICommands.LIST_HOSTED_ITEMS, parms, accountLogin);
		// Only direct HostedItem children are read. The result array matches the response order,
		// and an empty response gives an empty array.
		Elements responseNodes = resp.getChildElements("HostedItem");
		HostedItem[] hostedItems = new HostedItem[responseNodes.size()];
		for (int idx = 0; idx < hostedItems.length; idx++)
		{
			hostedItems[idx] = new HostedItem(accountLogin, responseNodes.get(idx));			
		}
		return hostedItems;
	}
	
	@Override
	public String toString()
	{
		return (isFile ? "File : " : "Folder : ") + sharePath;
	}
}
