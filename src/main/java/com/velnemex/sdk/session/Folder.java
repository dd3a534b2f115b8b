package com.velnemex.sdk.session;

import com.velnemex.sdk.transport.APICommands;
import com.velnemex.sdk.transport.APIParam;
import com.velnemex.sdk.transport.AccountLogin;
import com.velnemex.sdk.transport.FSFileAttributes;
import com.velnemex.sdk.transport.FSFolderAttributes;
import com.velnemex.sdk.transport.FSFolderList;
import com.velnemex.sdk.transport.FSItemAttributes;
import com.velnemex.sdk.transport.Transport;

import java.io.IOException;
import java.util.ArrayList;

import nu.xom.Element;

/**
 * Provides file system level details of folders.  The Folder object can be
 * filled with the folder's files and folders.
 */
public class Folder extends ItemBase {

	private ArrayList<Folder> folders;
	private ArrayList<File> files;
	private int pageFileCount = -1;
	private int pageFolderCount = -1;
	private int totalFileCount = -1;
	private int totalFolderCount = -1;
	private boolean wereChildrenLoaded = false;
	/**
	 * The character used to delimit a path or as the full path of the root folder.
	 */
	public static final String ROOT_PATH = "/";
	
	/**
	 * Builds a folder from a listing response, so the children and both the page and total counts
	 * come from that one listing and the children are marked loaded.
	 */
	Folder(AccountLogin credentials, FSFolderList fsFolderList, FSItemAttributes fsItemAttributes)
	{
		super(credentials, fsItemAttributes);
		pageFileCount = fsFolderList.getPageFileCount();
		pageFolderCount = fsFolderList.getPageFolderCount();
		totalFileCount = fsFolderList.getTotalFileCount();
		totalFolderCount = fsFolderList.getTotalFolderCount();
		folders = new ArrayList<Folder>();
		files = new ArrayList<File>();
		// Subfolders built here carry only their own totals; their children stay unloaded until
		// loadChildren is called on them.
		for(FSFolderAttributes fsFolder : fsFolderList.getFolders())
		{
			folders.add(new Folder(credentials, fsFolder));
		}
		for(FSFileAttributes fsFile : fsFolderList.getFiles())
		{
			files.add(new File(credentials, fsFile));
		}
		wereChildrenLoaded = true;
	}

	/**
	 * Builds a child entry from a listing, so the page counts stay -1 and getFiles/getFolders
	 * throw until loadChildren runs.
	 */
	Folder(AccountLogin credentials, FSFolderAttributes fsFolder)
	{
		super(credentials, fsFolder);
		totalFileCount = fsFolder.getFileCount();
		totalFolderCount = fsFolder.getFolderCount();
		folders = new ArrayList<Folder>();
		files = new ArrayList<File>();
	}

	/**
	 * Builds a folder from a search hit, which carries no counts of its own.
	 */
	Folder(AccountLogin accountLogin, String searchPathRoot, SearchItem si) throws VelnemexException, SDKException, IOException
	{
		super(accountLogin, searchPathRoot, si);
		folders = new ArrayList<Folder>();
		files = new ArrayList<File>();

		// A one-item page is fetched only to fill totalFileCount and totalFolderCount; the child
		// lists are then emptied again and marked unloaded, so callers must still call
		// loadChildren.
		loadChildren(1, 1, FolderSortCode.Name, false);
		folders = new ArrayList<Folder>();
		files = new ArrayList<File>();
		wereChildrenLoaded = false;
	}
	
	/**
	 * Retrieves the file list for this folder.
	 * @return A <b>File</b> array representing all the files in this folder.<br>
	 */
	public ArrayList<File> getFiles() throws SDKException
	{
		// The lists are empty rather than null before loading, so this flag, not emptiness, tells
		// "not loaded" apart from "no children".
		if (wereChildrenLoaded)
		{
			return files;
		}
		else
		{
			throw new SDKException("The children were not loaded.");
		}
	}

	/**
	 * Retrieves the sub folder list for this folder.
	 * @return A <b>Folder</b> array representing all the folders in this folder.<br>
	 */
	public ArrayList<Folder> getFolders() throws SDKException
	{
		if (wereChildrenLoaded)
		{
			return folders;
		}
		else
		{
			throw new SDKException("The children were not loaded.");
		}
	}
	
	/**
	 * Retrieves the count of files on the current page of results.
	 * @return An int count of files.
	 */
	public int getPageFileCount()
	{
		return pageFileCount;
	}

	/**
	 * Retrieves the count of folders on the current page of results.
	 * @return An int count of folders.
	 */
	public int getPageFolderCount()
	{
		return pageFolderCount;
	}
	
	/**
	 * Retrieves the total count of files inside this folder.
	 * @return An int count of files.
	 */
	public int getTotalFileCount()
	{
		return totalFileCount;
	}

	/**
	 * Retrieves the total count of folders inside this folder.
	 * @return An int count of folders.
	 */
	public int getTotalFolderCount()
	{
		return totalFolderCount;
	}

	/**
	 * Retrieves a value indicating whether or not the Files and Folders have been populated.
	 * @return A boolean indicating whether or not the children were loaded.<br>
	 */
	public boolean getWereChildrenLoaded()
	{
		return wereChildrenLoaded;
	}	
	/**
	 * Attempts to get the file list of a folder and returns a representative object.
	 * @param accountLogin The logged in credentials.
	 * @param absolutePath The folder path.
	 * @param pageNumber The page number to return.
	 * @param pageSize The number of items on a page.
	 * @param folderSortCode The field to sort items by.
	 * @param shouldSortDescending True for a descending sort, false for an ascending one.
	 * @return A folder representation of the folder.
	 * @throws VelnemexException
	 * @throws SDKException
	 * @throws IOException
	 */
	static Folder listFolder(AccountLogin accountLogin, String absolutePath, int pageNumber, int pageSize, FolderSortCode folderSortCode, boolean shouldSortDescending) throws VelnemexException, SDKException, IOException
	{
		Folder foundFolder = null;
		FSFolderList fsFolderList = Folder.getFolderList(accountLogin, absolutePath, pageNumber, pageSize, folderSortCode, shouldSortDescending);
		String itemName = "";
		if ("/".equals(absolutePath))
		{
			itemName = "Root";
		}
		else
		{
			String tempAbsolutePath = "";
			// An empty absolutePath makes charAt(-1) throw here.
			if (absolutePath.charAt(absolutePath.length() - 1) == '/')
			{
				tempAbsolutePath = absolutePath.substring(0, absolutePath.length() - 1);
			}
			else
			{
				tempAbsolutePath = absolutePath;
			}
			int slashPosition = tempAbsolutePath.lastIndexOf("/");
			itemName = tempAbsolutePath.substring(slashPosition + 1);
		}
		FSItemAttributes fsItemAttributes = new FSItemAttributes(itemName, absolutePath);
		if (fsFolderList != null)
		{
			foundFolder = new Folder(accountLogin, fsFolderList, fsItemAttributes);
		}
		return foundFolder;
	}
	
	private static FSFolderList getFolderList(AccountLogin accountLogin, String fullFolderPath, int pageNumber, int pageSize, FolderSortCode folderSortCode, boolean shouldSortDescending) throws VelnemexException, SDKException, IOException
	{
		// Every call sends all five parameters, and the boolean is sent as "true" or "false".
		APIParam parms[] = {new APIParam("folderPath", fullFolderPath), new APIParam("pageNumber", Integer.toString(pageNumber)), new APIParam("pageSize", Integer.toString(pageSize)), new APIParam("sortCode", folderSortCode.getSortCode()), new APIParam("sortDescending", Boolean.toString(shouldSortDescending))};
		Element resp = Transport.executeCommand(APICommands.LIST_FOLDER, parms, accountLogin);
		FSFolderList fsFolderList = new FSFolderList(resp.getFirstChildElement("ListFolder"));
		return fsFolderList;
	}
	
	/**
	 * Populates a folder with files and sub folders.
	 * @param pageNumber The page number to return.
	 * @param pageSize The number of items on a page.
	 * @param folderSortCode The field to sort items by.
	 * @param shouldSortDescending True for a descending sort, false for an ascending one.
	 * @throws VelnemexException
	 * @throws SDKException
	 * @throws IOException
	 */
	public void loadChildren(int pageNumber, int pageSize, FolderSortCode folderSortCode, boolean shouldSortDescending) throws VelnemexException, SDKException, IOException
	{
		// The lists are cleared before the request, so a failed request leaves the folder with no
		// children, while wereChildrenLoaded keeps its earlier value.
		folders.clear();
		files.clear();
		// Only one page is kept. A second call replaces the lists rather than adding to them, and
		// the totals describe the whole folder, not the page.
		FSFolderList fsFolderList = getFolderList(accountLogin, path, pageNumber, pageSize, folderSortCode, shouldSortDescending);
		pageFileCount = fsFolderList.getPageFileCount();
		pageFolderCount = fsFolderList.getPageFolderCount();
		totalFileCount = fsFolderList.getTotalFileCount();
		totalFolderCount = fsFolderList.getTotalFolderCount();
		for(FSFolderAttributes fsFolder : fsFolderList.getFolders())
		{
			folders.add(new Folder(accountLogin, fsFolder));
		}
		for(FSFileAttributes fsFile : fsFolderList.getFiles())
		{
			files.add(new File(accountLogin, fsFile));
		}
		wereChildrenLoaded = true;
	}
	
	/**
	 * Creates folders in the current folder.
	 * @param folderNames An array of folder names to create.
	 * @throws VelnemexException
	 * @throws SDKException
	 * @throws IOException
	 */
	public void createFolders(String[] folderNames) throws VelnemexException, SDKException, IOException
	{
		ArrayList<APIParam> parms = new ArrayList<APIParam>();
		for (String name : folderNames)
		{
			// Names are joined to path with one "/", also at a root path that ends in "/".
			String absoluteFolderPath = Utilities.urlPathCombine(path, name);
			parms.add(new APIParam("folderPath", absoluteFolderPath));
		}
		// All folders go in one request, with one folderPath parameter for each name.
		Transport.executeCommand(APICommands.CREATE_FOLDERS, parms, accountLogin);
	}
	
	/**
	 * Copies a group of folders to the current folder.
	 * @param folders A Folder array of source folders.
	 * @throws VelnemexException
	 * @throws SDKException
	 * @throws IOException
	 */
	public void copyFolders(ArrayList<Folder> folders) throws VelnemexException, SDKException, IOException
	{
		ArrayList<APIParam> parms = new ArrayList<APIParam>(); 
		// The destination is added first, followed by one srcFolderPath for each source, all in a
		// single request.
		parms.add(new APIParam("destFolderPath", path));
		for (Folder folder : folders)
		{
			parms.add(new APIParam("srcFolderPath", folder.getPath()));
		}
		Transport.executeCommand(APICommands.COPY_FOLDERS, parms, accountLogin);
	}
	
	/**
	 * Moves a group of folders to the current folder.
	 * @param folders A Folder array of source folders.
	 * @throws VelnemexException
	 * @throws SDKException
	 * @throws IOException
	 */
	public void moveFolders(ArrayList<Folder> folders) throws VelnemexException, SDKException, IOException
	{
		ArrayList<APIParam> parms = new ArrayList<APIParam>(); 
		parms.add(new APIParam("destFolderPath", path));
		for (Folder folder : folders)
		{
			parms.add(new APIParam("srcFolderPath", folder.getPath()));
		}
		Transport.executeCommand(APICommands.MOVE_FOLDERS, parms, accountLogin);
	}
	/**
	 * Copies a group of files to the current folder.
	 * @param files An array of source files.
	 * @throws VelnemexException
	 * @throws SDKException
	 * @throws IOException
	 */
	public void copyFiles(ArrayList<File> files) throws VelnemexException, SDKException, IOException
	{
		ArrayList<APIParam> parms = new ArrayList<APIParam>(); 
		// Sends one srcFilePath for each file, all in a single request.
		parms.add(new APIParam("destFolderPath", path));
		for (File file : files)
		{
			parms.add(new APIParam("srcFilePath", file.getPath()));
		}
		Transport.executeCommand(APICommands.COPY_FILES, parms, accountLogin);
	}
	
	/**
	 * Moves a group of files to the current folder.
	 * @param files An array of source files.
	 * @throws VelnemexException
	 * @throws SDKException
	 * @throws IOException
	 */
	public void moveFiles(ArrayList<File> files) throws VelnemexException, SDKException, IOException
	{
		ArrayList<APIParam> parms = new ArrayList<APIParam>(); 
		parms.add(new APIParam("destFolderPath", path));
		for (File file : files)
		{
			parms.add(new APIParam("srcFilePath", file.getPath()));
		}
		Transport.executeCommand(APICommands.MOVE_FILES, parms, accountLogin);
	}
	
	/**
	 * Renames the current folder.
	 * @param newFolderName A String representing the folder's new name.
	 * @throws VelnemexException
	 * @throws SDKException
	 * @throws IOException
	 */
	public void Rename(String newFolderName) throws VelnemexException, SDKException, IOException
	{
		APIParam parms[] = {new APIParam("folderPath", path), new APIParam("newFolderName", newFolderName)};
		Transport.executeCommand(APICommands.RENAME_FOLDER, parms, accountLogin);
		// The local path and name change only after the request returns without throwing, so a
		// failed rename leaves this object unchanged. For example, "/a/b" renamed to "c" becomes
		// "/a/c".
		int lastSlashIndex = path.lastIndexOf('/');
		path = path.substring(0, lastSlashIndex + 1);
		path = path + newFolderName;
		name = newFolderName;
	}
	@Override
	public String toString()
	{
		// The totals start at -1, so a folder with unknown counts is never shown as "[Empty]".
		boolean isEmpty = ((totalFileCount == 0) && (totalFolderCount == 0));
		return name + (isEmpty ? "[Empty]" : "");
	}
}
