/*
 * Folder entry: the shared item fields plus subfolder and file counts, parsed as ints from
 * FolderCount and FileCount children; a missing child or non-numeric text throws.
 */
package com.velnemex.sdk.transport;

import nu.xom.Element;

public class FSFolderAttributes extends FSItemAttributes
{
    // member data
    private int folderCount;
    private int fileCount;

    public FSFolderAttributes(Element node)
    {
        super(node);
        folderCount = Integer.parseInt(node.getFirstChildElement("FolderCount").getValue());
        fileCount = Integer.parseInt(node.getFirstChildElement("FileCount").getValue());
    }

    public int getFolderCount()
    {
        return folderCount;
    }

    public int getFileCount()
    {
        return fileCount;
    }
}
