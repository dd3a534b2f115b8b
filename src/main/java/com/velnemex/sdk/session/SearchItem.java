/*
 * Holds one search result read from an XML element and can turn it into a File or Folder object,
 * using the login and path root it was given at construction.
 */
package com.velnemex.sdk.session;

import com.velnemex.sdk.transport.AccountLogin;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;

import nu.xom.Element;

public class SearchItem
{
    private String itemPath;
    private String itemName;
    private Date createdDate;
    private long sizeBytes;
    private String fileType;
    private boolean isFile;
    private AccountLogin accountLogin;
    private String pathRoot;

    /**
     * Each named child element must be present; XOM returns null for a missing child, so getValue
     * would throw NullPointerException.
     */
    SearchItem(AccountLogin accountLogin, String pathRoot, Element node)
    {
        this.itemPath = node.getFirstChildElement("ItemPath").getValue();
        this.itemName = node.getFirstChildElement("ItemName").getValue();
        // A date that fails to parse is ignored, which leaves createdDate null for getCreatedDate.
        try
        {
            this.createdDate = Utilities.convertAPIStringToDate(node.getFirstChildElement("CreatedDate").getValue());
        }
        catch (ParseException ex)
        {
        }
        // A non-numeric size throws NumberFormatException and stops construction.
        this.sizeBytes = Long.parseLong(node.getFirstChildElement("SizeBytes").getValue());
        this.fileType = node.getFirstChildElement("FileType").getValue();
        // Any value other than "true" (case ignored) gives false, so the item is then treated as a
        // folder.
        this.isFile = Boolean.parseBoolean(node.getFirstChildElement("IsFile").getValue());
        this.accountLogin = accountLogin;
        this.pathRoot = pathRoot;
    }

    public String getItemPath()
    {
        return this.itemPath;
    }

    public String getItemName()
    {
        return this.itemName;
    }

    public Date getCreatedDate()
    {
        return this.createdDate;
    }

    public long getSizeBytes()
    {
        return this.sizeBytes;
    }

    public String getFileType()
    {
        return this.fileType;
    }

    public boolean isFile()
    {
        return this.isFile;
    }

    public ItemBase getItemBase() throws VelnemexException, SDKException, IOException
    {
        ItemBase itemBase;
        // Each call builds a new object, and the isFile flag alone picks which type.
        if (this.isFile)
        {
            itemBase = new File(accountLogin, pathRoot, this);
        }
        else
        {
            itemBase = new Folder(accountLogin, pathRoot, this);
        }
        return itemBase;
    }

    public String toString()
    {
        return this.itemName;
    }
}
