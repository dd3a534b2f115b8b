/*
 * Defines the server commands as shared APICommand constants, grouped by the leading path segment:
 * authentication, IMFS file system, metadata, sharing, accounting and media processing. Each path
 * is relative and ends in .ashx, and callers such as AccountLogin and StorageNode pass a constant
 * to executeCommand instead of building a path. The secure flag is true for Login, ChangePassword,
 * SetChildAccountPassword and every Accounting command, and false for all the rest.
 */
package com.velnemex.sdk.transport;

/**
 * Holds only constants; because APICommand's constructor is package-private, code outside this
 * package cannot create commands and must use these shared instances.
 */
public class APICommands
{
    // authentication commands    
    public final static APICommand LOGIN
            = new APICommand("Authentication/Login.ashx", true);
    /**
     * Logout is the only authentication command with the secure flag false; AccountLogin.logout
     * sends it with just the session token.
     */
    public final static APICommand LOGOUT
            = new APICommand("Authentication/Logout.ashx", false);
    /**
     * Password changes, for the account itself or for a child account, keep the secure flag set,
     * like Login.
     */
    public final static APICommand CHANGE_PASSWORD
            = new APICommand("Authentication/ChangePassword.ashx", true);
    public final static APICommand SET_CHILD_ACCOUNT_PASSWORD
            = new APICommand("Authentication/SetChildAccountPassword.ashx", true);

    // IMFS commands
    public final static APICommand LIST_FOLDER
            = new APICommand("IMFS/ListFolder.ashx", false);
    /**
     * Every IMFS command, from ListFolder through SearchFileSystem, has the secure flag false,
     * including the ones that delete and move items.
     */
    public final static APICommand CREATE_FOLDERS
            = new APICommand("IMFS/CreateFolders.ashx", false);
    public final static APICommand DELETE_FOLDERS
            = new APICommand("IMFS/DeleteFolders.ashx", false);
    public final static APICommand COPY_FOLDERS
            = new APICommand("IMFS/CopyFolders.ashx", false);
    public final static APICommand MOVE_FOLDERS
            = new APICommand("IMFS/MoveFolders.ashx", false);
    public final static APICommand COPY_FILES
            = new APICommand("IMFS/CopyFiles.ashx", false);
    public final static APICommand MOVE_FILES
            = new APICommand("IMFS/MoveFiles.ashx", false);
    public final static APICommand RENAME_FOLDER
            = new APICommand("IMFS/RenameFolder.ashx", false);
    public final static APICommand RENAME_FILE
            = new APICommand("IMFS/RenameFile.ashx", false);
    public final static APICommand DELETE_FILES
            = new APICommand("IMFS/DeleteFiles.ashx", false);
    /**
     * Used by the two-argument StorageNode.getStorageNode overload, which sends only sizeBytes.
     */
    public final static APICommand GET_STORAGE_NODE
            = new APICommand("IMFS/GetStorageNode.ashx", false);
    /**
     * Used by every longer getStorageNode overload; its response is read through the same
     * GetStorageNode child element as the plain command.
     */
    public final static APICommand GET_STORAGE_NODE_EXTENDED
            = new APICommand("IMFS/GetStorageNodeExtended.ashx", false);
    public final static APICommand SIDELOAD
            = new APICommand("IMFS/Sideload.ashx", false);
    public final static APICommand GET_OPTIMAL_URLS
            = new APICommand("IMFS/GetOptimalURLs.ashx", false);
    public final static APICommand GET_DOWNLOAD_LINKS
            = new APICommand("IMFS/GetDownloadLinks.ashx", false);
    public final static APICommand SEARCH_FILE_SYSTEM
            = new APICommand("IMFS/SearchFileSystem.ashx", false);

    // metadata commands
    public final static APICommand SEARCH_METADATA
            = new APICommand("Metadata/SearchMetadata.ashx", false);
    /**
     * Metadata and tags each come in search, get, set, delete and delete-all forms, all with the
     * secure flag false.
     */
    public final static APICommand SEARCH_TAGS
            = new APICommand("Metadata/SearchTags.ashx", false);
    public final static APICommand DELETE_ALL_METADATA
            = new APICommand("Metadata/DeleteAllMetadata.ashx", false);
    public final static APICommand DELETE_ALL_TAGS
            = new APICommand("Metadata/DeleteAllTags.ashx", false);
    public final static APICommand DELETE_METADATA
            = new APICommand("Metadata/DeleteMetadata.ashx", false);
    public final static APICommand DELETE_TAGS
            = new APICommand("Metadata/DeleteTags.ashx", false);
    public final static APICommand GET_METADATA
            = new APICommand("Metadata/GetMetadata.ashx", false);
    public final static APICommand GET_TAGS
            = new APICommand("Metadata/GetTags.ashx", false);
    public final static APICommand SET_METADATA
            = new APICommand("Metadata/SetMetadata.ashx", false);
    public final static APICommand SET_TAGS
            = new APICommand("Metadata/SetTags.ashx", false);

    // sharing commands    
    public final static APICommand CREATE_HOSTED_ITEM
            = new APICommand("Sharing/CreateHostedItem.ashx", false);
    /**
     * The Sharing group creates, removes and lists hosted items; none of the three sets the secure
     * flag.
     */
    public final static APICommand REMOVE_HOSTED_ITEM
            = new APICommand("Sharing/RemoveHostedItem.ashx", false);
    public final static APICommand LIST_HOSTED_ITEMS
            = new APICommand("Sharing/ListHostedItems.ashx", false);

    // accounting commands    
    public final static APICommand CREATE_CHILD_ACCOUNT
            = new APICommand("Accounting/CreateChildAccount.ashx", true);
    /**
     * All nine Accounting commands, including reads such as GetAccountInfo and GetAccountUsage,
     * have the secure flag true.
     */
    public final static APICommand DELETE_CHILD_ACCOUNT
            = new APICommand("Accounting/DeleteChildAccount.ashx", true);
    public final static APICommand GET_ACCOUNT_INFO
            = new APICommand("Accounting/GetAccountInfo.ashx", true);
    public final static APICommand GET_ACCOUNT_NOTES
            = new APICommand("Accounting/GetAccountNotes.ashx", true);
    public final static APICommand GET_ACCOUNT_LIMITS
            = new APICommand("Accounting/GetAccountLimits.ashx", true);
    public final static APICommand GET_ACCOUNT_USAGE
            = new APICommand("Accounting/GetAccountUsage.ashx", true);
    public final static APICommand SET_ACCOUNT_INFO
            = new APICommand("Accounting/SetAccountInfo.ashx", true);
    public final static APICommand SET_ACCOUNT_LIMITS
            = new APICommand("Accounting/SetAccountLimits.ashx", true);
    public final static APICommand SET_ACCOUNT_NOTES
            = new APICommand("Accounting/SetAccountNotes.ashx", true);

    // processing commands
    public final static APICommand IMAGE_RESIZE
            = new APICommand("Image/Resize.ashx", false);
    /**
     * Processing commands sit under a segment per media type rather than a shared one; Video
     * offers both a plain and a preset transcode.
     */
    public final static APICommand AUDIO_TRANSCODE
            = new APICommand("Audio/Transcode.ashx", false);
    public final static APICommand VIDEO_TRANSCODE
            = new APICommand("Video/Transcode.ashx", false);
    public final static APICommand VIDEO_PRESET_TRANSCODE
            = new APICommand("Video/PresetTranscode.ashx", false);
}
