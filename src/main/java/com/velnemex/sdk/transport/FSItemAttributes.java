/*
 * Holds the name, path, creation date, metadata and tags shared by folder and file entries, read
 * from child elements of an XML node or set from a name and path alone.
 */
package com.velnemex.sdk.transport;

import com.velnemex.sdk.session.Utilities;

import java.text.ParseException;
import java.util.Date;

import nu.xom.Element;

public class FSItemAttributes
{
    // member data
    private String name;
    private String path;
    private Date createdDate;
    private String metaData;
    private String fileTags;

    public FSItemAttributes(Element node)
    {
        name = node.getFirstChildElement("Name").getValue();
        path = node.getFirstChildElement("Path").getValue();
        // A date that fails to parse is printed along with the node's XML and createdDate stays
        // null; construction still continues.
        try
        {
            createdDate = Utilities.convertAPIStringToDate(node.getFirstChildElement("CreatedDate").getValue());
        }
        catch (ParseException pe)
        {
            System.out.println("Date Conversion error: " + node.getFirstChildElement("CreatedDate").getValue());
            System.out.println(node.toXML());
        }
        // Metadata and FileTags are kept as serialized XML, including their own element tags,
        // rather than parsed.
        metaData = node.getFirstChildElement("Metadata").toXML();
        fileTags = node.getFirstChildElement("FileTags").toXML();
    }

    public FSItemAttributes(String name, String path)
    {
        this.name = name;
        this.path = path;
    }

    public String getName()
    {
        return name;
    }

    public String getPath()
    {
        return path;
    }

    public Date getCreatedDate()
    {
        return createdDate;
    }

    public String getMetaData()
    {
        return metaData;
    }

    public String getFileTags()
    {
        return fileTags;
    }
}
