/*
 * Asks the server which upload host to use for a file and holds the answer, a host name and an
 * upload token. Each getStorageNode overload builds a parameter list, sends it through
 * Transport.executeCommand with the caller's AccountLogin, and constructs a StorageNode from the
 * response root's GetStorageNode child, which must have UploadHost and UploadToken children. The
 * two-argument form uses the plain storage-node command; the others use the extended one and add
 * parameters in a fixed order, each longer overload repeating the previous one's list.
 */
package com.velnemex.sdk.transport;

import com.velnemex.sdk.session.VelnemexException;
import com.velnemex.sdk.session.SDKException;
import com.velnemex.sdk.session.Utilities;

import java.io.IOException;
import java.util.ArrayList;

import nu.xom.Element;

public class StorageNode
{
    private String host;
    private String uploadToken;

    long fileLength;
    String destFolderPath;
    boolean fileOverwrite;
    String consumerIP;
    boolean isRestricted;

    int firstByteExpiration;
    int lastByteExpiration;

    /**
     * Builds a node from a known host and token without asking the server.
     */
    public StorageNode(String uploadNode, String uploadToken)
    {
        host = uploadNode;
        this.uploadToken = uploadToken;
    }

    /**
     * Reads both values from required children; if either one is missing, this throws
     * NullPointerException.
     */
    public StorageNode(Element node)
    {
        host = node.getFirstChildElement("UploadHost").getValue();
        uploadToken = node.getFirstChildElement("UploadToken").getValue();
    }

    public String getHost()
    {
        return host;
    }

    public String getUploadToken()
    {
        return uploadToken;
    }

    /**
     * Sends only sizeBytes, the length as a decimal string, for example 1048576 for a 1 MiB file.
     */
    public static StorageNode getStorageNode(AccountLogin accountLogin,
            long fileLength) throws VelnemexException, SDKException, IOException
    {
        APIParam[] parms =
        {
            new APIParam("sizeBytes",
                Long.toString(fileLength))
        };

        Element root = Transport.executeCommand(
                APICommands.GET_STORAGE_NODE, parms, accountLogin);
        // A response without a GetStorageNode child makes the constructor throw
        // NullPointerException when it reads UploadHost.
        Element node = root.getFirstChildElement("GetStorageNode");

        return new StorageNode(node);
    }

    /**
     * Adds the destination folder path, passed to APIParam as given without any check here.
     */
    public static StorageNode getStorageNode(AccountLogin accountLogin,
            long fileLength, String destFolderPath) throws VelnemexException,
            SDKException, IOException
    {
        ArrayList<APIParam> parms = new ArrayList<APIParam>();

        parms.add(new APIParam("sizeBytes",
                Long.toString(fileLength)));
        parms.add(new APIParam("destFolderPath",
                destFolderPath));

        Element root = Transport.executeCommand(APICommands.GET_STORAGE_NODE_EXTENDED,
                parms, accountLogin);
        Element node = root.getFirstChildElement("GetStorageNode");

        return new StorageNode(node);
    }

    public static StorageNode getStorageNode(AccountLogin accountLogin,
            long fileLength, String destFolderPath, boolean fileOverwrite)
            throws VelnemexException, SDKException, IOException
    {
        ArrayList<APIParam> parms = new ArrayList<APIParam>();

        parms.add(new APIParam("sizeBytes",
                Long.toString(fileLength)));
        parms.add(new APIParam("destFolderPath",
                destFolderPath));
        // Booleans go out as the strings true or false.
        parms.add(new APIParam("fileOverwrite",
                Boolean.toString(fileOverwrite)));

        Element root = Transport.executeCommand(APICommands.GET_STORAGE_NODE_EXTENDED,
                parms, accountLogin);
        Element node = root.getFirstChildElement("GetStorageNode");

        return new StorageNode(node);
    }

    public static StorageNode getStorageNode(AccountLogin accountLogin,
            long fileLength, String destFolderPath, boolean fileOverwrite,
            String consumerIP, boolean isRestricted)
            throws VelnemexException, SDKException, IOException
    {
        ArrayList<APIParam> parms = new ArrayList<APIParam>();

        parms.add(new APIParam("sizeBytes",
                Long.toString(fileLength)));
        parms.add(new APIParam("destFolderPath",
                destFolderPath));
        parms.add(new APIParam("fileOverwrite",
                Boolean.toString(fileOverwrite)));
        // consumerIP is left out entirely when Utilities.isStringNullOrEmpty reports it, while
        // ipRestricted is always sent; the server parameter name differs from the Java argument
        // isRestricted.
        if (Utilities.isStringNullOrEmpty(consumerIP) == false)
        {
            parms.add(new APIParam("consumerIP", consumerIP));
        }
        parms.add(new APIParam("ipRestricted",
                Boolean.toString(isRestricted)));

        Element root = Transport.executeCommand(APICommands.GET_STORAGE_NODE_EXTENDED,
                parms, accountLogin);
        Element node = root.getFirstChildElement("GetStorageNode");

        return new StorageNode(node);
    }

    /**
     * Adds firstByteExpiration and lastByteExpiration as decimal strings after the other
     * parameters; no range is checked here, so 0 or negative values are passed on unchanged.
     */
    public static StorageNode getStorageNode(AccountLogin accountLogin,
            long fileLength, String destFolderPath, boolean fileOverwrite,
            String consumerIP, boolean isRestricted, int firstByteExpiration,
            int lastByteExpiration) throws VelnemexException, SDKException,
            IOException
    {
        ArrayList<APIParam> parms = new ArrayList<APIParam>();

        parms.add(new APIParam("sizeBytes",
                Long.toString(fileLength)));
        parms.add(new APIParam("destFolderPath",
                destFolderPath));
        parms.add(new APIParam("fileOverwrite",
                Boolean.toString(fileOverwrite)));
        if (Utilities.isStringNullOrEmpty(consumerIP) == false)
        {
            parms.add(new APIParam("consumerIP", consumerIP));
        }
        parms.add(new APIParam("ipRestricted",
                Boolean.toString(isRestricted)));
        parms.add(new APIParam("firstByteExpiration",
                Integer.toString(firstByteExpiration)));
        parms.add(new APIParam("lastByteExpiration",
                Integer.toString(lastByteExpiration)));

        Element root = Transport.executeCommand(APICommands.GET_STORAGE_NODE_EXTENDED,
                parms, accountLogin);
        Element node = root.getFirstChildElement("GetStorageNode");

        return new StorageNode(node);
    }
}
