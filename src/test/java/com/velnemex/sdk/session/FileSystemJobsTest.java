/*
 * Checks folder listing, paging and sorting, the create, rename, copy, move and delete operations,
 * file metadata and tags, file system searches and public hosting, each test in its own child
 * session. Small helpers load a folder's first page of up to 100 children sorted by name, turn
 * item lists into name lists, fetch a URL's bytes as UTF-8 text, or read only the HTTP status of a
 * URL. Uploads come from StandIn.upload with byte arrays of chosen lengths, so sizes, names and
 * upload order drive the expected orders below.
 */
package com.velnemex.sdk.session;

import static com.velnemex.sdk.StandIn.code;
import static org.junit.jupiter.api.Assertions.*;

import com.velnemex.sdk.StandIn;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

class FileSystemJobsTest {

	/**
	 * Page 1 with up to 100 children, sorted by name ascending, which covers every folder these
	 * tests make.
	 */
	private static Folder folder(Session session, String path) throws Exception {
		return session.getFolder(path, 1, 100, FolderSortCode.Name, false);
	}

	private static List<String> names(List<? extends ItemBase> items) {
		List<String> names = new ArrayList<>();
		items.forEach(item -> names.add(item.getName()));
		return names;
	}

	/**
	 * getResponseCode sends the request and returns the status, 404 included, without reading a
	 * body, which is how unshared links are checked.
	 */
	private static int status(String url) throws Exception {
		return ((HttpURLConnection) new URL(url).openConnection()).getResponseCode();
	}

	private static String read(String url) throws Exception {
		return new String(StandIn.get(url), "UTF-8");
	}

	@Test
	void listsPagesFoldersFirstInEverySortOrder() throws Exception {
		Session session = StandIn.childSession("list");
		session.getRootFolder(1, 10, FolderSortCode.Name, false).createFolders(new String[] { "docs" });
		folder(session, "/docs").createFolders(new String[] { "b", "a" });
		StandIn.upload(session, "/docs", "small.txt", new byte[10]);
		StandIn.upload(session, "/docs", "big.mp3", new byte[30]);
		StandIn.upload(session, "/docs", "mid.jpg", new byte[20]);

		// Pages count folders and files together, folders first: with 2 folders and 3 files and a
		// page size of 3, page 1 holds a, b and big.mp3, and page 2 holds mid.jpg and small.txt
		// with no folders.
		Folder docs = session.getFolder("/docs", 1, 3, FolderSortCode.Name, false);
		assertEquals("docs", docs.getName());
		assertEquals(Arrays.asList("a", "b"), names(docs.getFolders()));
		assertEquals(Arrays.asList("big.mp3"), names(docs.getFiles()));
		assertEquals(2, docs.getTotalFolderCount());
		assertEquals(3, docs.getTotalFileCount());
		assertEquals(1, docs.getPageFileCount());
		// The created date must lie within one minute of the local clock.
		assertTrue(Math.abs(docs.getFiles().get(0).getCreatedDate().getTime() - System.currentTimeMillis()) < 60000);
		Folder second = session.getFolder("/docs", 2, 3, FolderSortCode.Name, false);
		assertEquals(Arrays.asList("mid.jpg", "small.txt"), names(second.getFiles()));
		assertTrue(second.getFolders().isEmpty());

		// Expected ascending file orders: sizes are 10, 20 and 30 bytes for small, mid and big;
		// created date follows upload order; name and file type each have their own fixed order.
		Object[][] orders = { { FolderSortCode.Name, Arrays.asList("big.mp3", "mid.jpg", "small.txt") },
				{ FolderSortCode.SizeBytes, Arrays.asList("small.txt", "mid.jpg", "big.mp3") },
				{ FolderSortCode.CreatedDate, Arrays.asList("small.txt", "big.mp3", "mid.jpg") },
				{ FolderSortCode.FileType, Arrays.asList("big.mp3", "small.txt", "mid.jpg") } };
		for (Object[] order : orders) {
			List<String> ascending = names(session.getFolder("/docs", 1, 10, (FolderSortCode) order[0], false).getFiles());
			// Descending results are reversed before comparing, so they must be the exact reverse
			// of the ascending list.
			List<String> descending = new ArrayList<>(names(
					session.getFolder("/docs", 1, 10, (FolderSortCode) order[0], true).getFiles()));
			java.util.Collections.reverse(descending);
			assertEquals(order[1], ascending, order[0].toString());
			assertEquals(order[1], descending, order[0].toString());
		}

		// A folder taken from a listing has not loaded its children, so getFiles throws until
		// loadChildren is called.
		Folder a = docs.getFolders().get(0);
		assertThrows(SDKException.class, a::getFiles);
		a.loadChildren(1, 10, FolderSortCode.Name, false);
		assertTrue(a.getFiles().isEmpty());
		assertEquals(0, a.getPageFolderCount());
		assertEquals(0, a.getPageFileCount());
		// Reloading docs as page 2 of size 3 replaces its page counts: no folders and the two
		// remaining files.
		docs.loadChildren(2, 3, FolderSortCode.Name, false);
		assertEquals(0, docs.getPageFolderCount());
		assertEquals(2, docs.getPageFileCount());
	}

	@Test
	void createsRenamesCopiesMovesAndDeletes() throws Exception {
		Session session = StandIn.childSession("tree");
		Folder root = session.getRootFolder(1, 10, FolderSortCode.Name, false);
		root.createFolders(new String[] { "src", "dest" });
		// Creating a folder that already exists fails with FolderAlreadyExists.
		assertEquals(ResponseCode.FolderAlreadyExists.getResponseCode(),
				code(() -> root.createFolders(new String[] { "src" })));
		folder(session, "/src").createFolders(new String[] { "sub" });
		StandIn.upload(session, "/src/sub", "deep.txt", "deep".getBytes("UTF-8"));
		File file = StandIn.upload(session, "/src", "f.txt", "file".getBytes("UTF-8"));
		StandIn.upload(session, "/src", "taken.txt", new byte[1]);

		// Failed renames, to an empty name or to a name already in the folder, leave the file's
		// name unchanged.
		assertEquals(ResponseCode.InvalidParameter.getResponseCode(), code(() -> file.Rename("")));
		assertEquals(ResponseCode.AlreadyExists.getResponseCode(), code(() -> file.Rename("taken.txt")));
		assertEquals("f.txt", file.getName());
		// A successful rename updates the same File object's name and path in place.
		file.Rename("g.txt");
		assertEquals("g.txt", file.getName());
		assertTrue(file.getPath().endsWith("/src/g.txt"));
		Folder sub = folder(session, "/src").getFolders().get(0);
		sub.Rename("inner");
		assertTrue(sub.getPath().endsWith("/src/inner"));

		Folder dest = folder(session, "/dest");
		// Copying takes lists of objects; the renamed folder is copied with its contents, and the
		// source stays in place.
		dest.copyFolders(new ArrayList<>(Arrays.asList(sub)));
		dest.copyFiles(new ArrayList<>(Arrays.asList(file)));
		assertEquals("deep", read(folder(session, "/dest/inner").getFiles().get(0).getDownloadURL(60, false)));
		assertEquals(Arrays.asList("inner"), names(folder(session, "/src").getFolders()));
		Folder moved = folder(session, "/");
		moved.createFolders(new String[] { "moved" });
		Folder target = folder(session, "/moved");
		target.moveFolders(new ArrayList<>(Arrays.asList(sub)));
		target.moveFiles(new ArrayList<>(Arrays.asList(file)));
		assertEquals(Arrays.asList("inner"), names(folder(session, "/moved").getFolders()));
		assertEquals(Arrays.asList("g.txt"), names(folder(session, "/moved").getFiles()));
		assertEquals(Arrays.asList("taken.txt"), names(folder(session, "/src").getFiles()));
		assertTrue(folder(session, "/src").getFolders().isEmpty());

		String user = session.getAccountLogin().getUserName();
		// Paths may start at the user's root with one slash, or spell out the app and user name
		// after a double slash.
		session.deleteFiles(new String[] { "/moved/g.txt", "//" + StandIn.APP_NAME + "/" + user + "/src/taken.txt" });
		// A folder path without a leading slash is accepted as well.
		session.deleteFolders(new String[] { "moved" });
		assertEquals(Arrays.asList("dest", "src"), names(folder(session, "/").getFolders()));
		// Deleting what does not exist fails with FileNotFound or FolderNotFound, including a
		// folder just deleted.
		assertEquals(ResponseCode.FileNotFound.getResponseCode(), code(() -> session.deleteFiles(new String[] { "/nope" })));
		assertEquals(ResponseCode.FolderNotFound.getResponseCode(),
				code(() -> session.deleteFolders(new String[] { "/moved" })));
	}

	@Test
	void keepsMetadataAndTags() throws Exception {
		Session session = StandIn.childSession("meta");
		File file = StandIn.upload(session, "/", "m.txt", new byte[3]);
		// A value containing a colon and spaces comes back unchanged, and entries keep the order
		// they were set in.
		file.setMetadata(new MetadataInfo[] { new MetadataInfo("Author", "Ann: the first"), new MetadataInfo("Year", "2026") });
		MetadataInfo[] metadata = file.getMetadata();
		assertEquals(2, metadata.length);
		assertEquals("Author", metadata[0].getType());
		assertEquals("Ann: the first", metadata[0].getValue());
		// Deleting by type removes only that entry, leaving Year as the first.
		file.deleteMetadata(new String[] { "Author" });
		assertEquals("Year", file.getMetadata()[0].getType());
		file.deleteAllMetadata();
		assertEquals(0, file.getMetadata().length);

		file.setTags(new String[] { "red", "blue" });
		// Tags come back in the order they were set.
		assertArrayEquals(new String[] { "red", "blue" }, file.getTags());
		file.deleteAllTags();
		assertEquals(0, file.getTags().length);
	}

	@Test
	void searchesNamesMetadataAndTags() throws Exception {
		Session session = StandIn.childSession("search");
		session.getRootFolder(1, 10, FolderSortCode.Name, false).createFolders(new String[] { "report-folder" });
		File small = StandIn.upload(session, "/report-folder", "report-a.txt", new byte[10]);
		StandIn.upload(session, "/", "report-b.jpg", new byte[500]);
		StandIn.upload(session, "/", "other.txt", new byte[10]);
		Date from = new Date(System.currentTimeMillis() - 60000);
		Date to = new Date(System.currentTimeMillis() + 60000);

		// The term matches the folder name and both report files, giving 3 with a null file type,
		// sizes 0 to 1000 and a window of one minute either side of now.
		SearchResults all = session.SearchFileSystem("report", null, 0, 1000, from, to, 10);
		assertEquals(3, all.getSearchCount());
		// A minimum size of 100 bytes leaves only the 500-byte image; NoneSpecified does not
		// filter by type.
		SearchResults sized = session.SearchFileSystem("report", FileType.NoneSpecified, 100, 1000, from, to, 10);
		assertEquals(Arrays.asList("report-b.jpg"), names(itemBases(sized)));
		assertEquals(Arrays.asList("report-a.txt"),
				names(itemBases(session.SearchFileSystem("report", FileType.Document, 0, 1000, from, to, 10))));
		// The last argument caps the results: with 1 the count is 1.
		assertEquals(1, session.SearchFileSystem("report", null, 0, 1000, from, to, 1).getSearchCount());
		Date later = new Date(System.currentTimeMillis() + 30000);
		// A start 30 seconds in the future excludes every item uploaded now.
		assertEquals(0, session.SearchFileSystem("report", null, 0, 1000, later, to, 10).getSearchCount());
		assertEquals(ResponseCode.InvalidParameter.getResponseCode(),
				code(() -> session.SearchFileSystem("report", null, 0, 1000, null, to, 10)));

		// Each search item unwraps to a Folder or a File; the folder result carries its file count
		// and file results give download URLs on the local host.
		for (ItemBase item : itemBases(all)) {
			if (item instanceof Folder) {
				assertEquals(1, ((Folder) item).getTotalFileCount());
			} else {
				assertTrue(((File) item).getDownloadURL(60, false).startsWith("http://localhost/"));
			}
		}

		small.setMetadata(new MetadataInfo[] { new MetadataInfo("Project", "Apollo") });
		small.setTags(new String[] { "urgent" });
		// The metadata search matches "apollo" to "Apollo", so values compare without regard to
		// case.
		assertEquals(Arrays.asList("report-a.txt"), names(itemBases(session.SearchMetadata("Project", "apollo", 10))));
		assertEquals(Arrays.asList("report-a.txt"), names(itemBases(session.SearchTags("urgent", 10))));
		assertEquals(0, session.SearchTags("missing", 10).getSearchCount());
	}

	/**
	 * Unwraps each search item to its ItemBase, keeping the result order.
	 */
	private static List<ItemBase> itemBases(SearchResults results) throws Exception {
		List<ItemBase> items = new ArrayList<>();
		for (SearchItem item : results.getItems()) {
			items.add(item.getItemBase());
		}
		return items;
	}

	@Test
	void sharesItemsByPublicLinksWhileTheyAreHosted() throws Exception {
		Session session = StandIn.childSession("share");
		session.getRootFolder(1, 10, FolderSortCode.Name, false).createFolders(new String[] { "pub" });
		File loose = StandIn.upload(session, "/", "loose.txt", "loose".getBytes("UTF-8"));
		File inside = StandIn.upload(session, "/pub", "in.txt", "inside".getBytes("UTF-8"));
		Folder pub = folder(session, "/").getFolders().get(0);
		// Before hosting, a file's public URL answers 404.
		assertEquals(404, status(loose.getPublicURL(false)));

		loose.HostItem();
		pub.HostItem();
		// Hosting an item twice fails with ItemAlreadyShared.
		assertEquals(ResponseCode.ItemAlreadyShared.getResponseCode(), code(loose::HostItem));
		HostedItem[] hosted = session.listHostedItems(1, 10);
		assertEquals(2, hosted.length);
		// The listing order is not fixed, so file and folder are told apart by getIsFile.
		HostedItem hostedFile = hosted[0].getIsFile() ? hosted[0] : hosted[1];
		HostedItem hostedFolder = hosted[0].getIsFile() ? hosted[1] : hosted[0];
		// A hosted folder has no file URL to give.
		assertThrows(SDKException.class, () -> hostedFolder.getFileURL(60, null));
		String link = hostedFile.getFileURL(60, null);
		assertEquals(loose.getPublicURL(false), link);
		assertEquals("loose", read(link));
		// Hosting the folder makes the files inside it public as well.
		assertEquals("inside", read(inside.getPublicURL(false)));

		// Removing hosting takes both links back to 404 and empties the hosted list.
		loose.RemoveHostedItem();
		pub.RemoveHostedItem();
		assertEquals(404, status(link));
		assertEquals(404, status(inside.getPublicURL(false)));
		assertEquals(0, session.listHostedItems(1, 10).length);
	}
}
