/*
 * Parses one page of a folder listing from an XML element into totals, page counts and arrays of
 * folder and file entries. All the work happens in the constructor, and the getters only return
 * what it stored.
 */
package com.velnemex.sdk.transport;

import nu.xom.Element;
import nu.xom.Elements;

public class FSFolderList
{
    private int totalFolderCount;
    private int totalFileCount;
    private int pageFolderCount;
    private int pageFileCount;
    private FSFolderAttributes[] folders;
    private FSFileAttributes[] files;

    public FSFolderList(Element node)
    {
        totalFolderCount = Integer.parseInt(
                node.getFirstChildElement("TotalFolderCount").getValue());
        totalFileCount = Integer.parseInt(
                node.getFirstChildElement("TotalFileCount").getValue());
        pageFolderCount = Integer.parseInt(
                node.getFirstChildElement("PageFolderCount").getValue());
        pageFileCount = Integer.parseInt(
                node.getFirstChildElement("PageFileCount").getValue());

        Elements folderNodes = node.getChildElements("Folder");
        // Arrays are sized from the actual Folder and File children, not from PageFolderCount or
        // PageFileCount; three Folder children give a length-3 array whatever the counts say, and
        // none give a zero-length array.
        folders = new FSFolderAttributes[folderNodes.size()];
        for (int idx = 0; idx < folders.length; idx++)
        {
            folders[idx] = new FSFolderAttributes(folderNodes.get(idx));
        }

        Elements fileNodes = node.getChildElements("File");
        files = new FSFileAttributes[fileNodes.size()];
        for (int idx = 0; idx < files.length; idx++)
        {
            files[idx] = new FSFileAttributes(fileNodes.get(idx));
        }
    }

    public int getTotalFolderCount()
    {
        return totalFolderCount;
    }

    public int getTotalFileCount()
    {
        return totalFileCount;
    }

    public int getPageFolderCount()
    {
        return pageFolderCount;
    }

    public int getPageFileCount()
    {
        return pageFileCount;
    }

    /**
     * Returns the stored array itself, so changes a caller makes to it are seen by later callers.
     */
    public FSFolderAttributes[] getFolders()
    {
        return folders;
    }

    public FSFileAttributes[] getFiles()
    {
        return files;
    }
}
