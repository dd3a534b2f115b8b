/*
 * The README's example: logs in, creates a folder, uploads the local file named on the command
 * line, lists the folder, tags the file and downloads it back, printing what it did. It uses the
 * service stand-in's master account unless the system properties appKey, appName, userName and
 * password name another.
 */
import com.velnemex.sdk.io.internal.InputFileSource;
import com.velnemex.sdk.io.internal.UploadContext;
import com.velnemex.sdk.io.internal.UploadSink;
import com.velnemex.sdk.io.upload.UploadSession;
import com.velnemex.sdk.session.File;
import com.velnemex.sdk.session.Folder;
import com.velnemex.sdk.session.FolderSortCode;
import com.velnemex.sdk.session.Session;

import java.util.HashMap;

public class QuickStart {
    public static void main(String[] args) throws Exception {
        // Exactly one argument is accepted. With none or several, the usage line is printed and
        // the program exits with status 2 before any login.
        if (args.length != 1) {
            System.err.println("usage: QuickStart <local file>");
            System.exit(2);
        }
        java.io.File local = new java.io.File(args[0]);
        // Each login field is read from a system property and falls back to the master account's
        // value when that property is unset.
        Session session = new Session(System.getProperty("userName", "master"),
                System.getProperty("password", "master-password"), System.getProperty("appKey", "standin-app-key"),
                System.getProperty("appName", "StandInApp"));
        System.out.println("Logged in as " + session.getAccountInfo().getUserName());

        // The millisecond clock makes the folder name unique for each run, so running the example
        // twice does not collide with an earlier folder.
        String folderPath = "/example-" + System.currentTimeMillis();
        // createFolders takes names relative to the root, so the leading slash is dropped:
        // "/example-42" becomes "example-42". Only one entry of the root listing is asked for,
        // since the root is used just to create under it.
        session.getRootFolder(1, 1, FolderSortCode.Name, false).createFolders(new String[] { folderPath.substring(1) });
        System.out.println("Created folder " + folderPath);

        // These keys describe a fresh upload into folderPath that may overwrite a file of the same
        // name, has no IP restriction, and gets zero begin and end time limits.
        HashMap<String, Object> uploadContext = new HashMap<>();
        uploadContext.put(UploadContext.IS_FRESH_UPLOAD, true);
        uploadContext.put(UploadContext.UPLOAD_HOST, "");
        uploadContext.put(UploadContext.VELNEMEX_FOLDER, folderPath);
        uploadContext.put(UploadContext.OVERWRITE_EXISTING_FILES, true);
        uploadContext.put(UploadContext.IP_RESTRICTED, false);
        uploadContext.put(UploadContext.UPLOAD_BEGIN_TIME_LIMIT, 0);
        uploadContext.put(UploadContext.UPLOAD_END_TIME_LIMIT, 0);
        // The sink gets the remote path, folder plus local name, and the byte count the upload
        // must deliver, which here is the local file's length.
        new UploadSession(session.getAccountLogin(), uploadContext, new InputFileSource(local.getPath()),
                new UploadSink(folderPath + "/" + local.getName(), local.length())).doTransfer();
        System.out.println("Uploaded " + local + " (" + local.length() + " bytes)");

        Folder folder = session.getFolder(folderPath, 1, 100, FolderSortCode.Name, false);
        System.out.println("Listing of " + folder.getPath() + ":");
        for (File file : folder.getFiles()) {
            System.out.println("  " + file.getName() + "  " + file.getSizeBytes() + " bytes");
        }

        // The folder was just created and holds only this upload, so its first listed file is the
        // uploaded one.
        File uploaded = folder.getFiles().get(0);
        uploaded.setTags(new String[] { "example", "readme" });
        System.out.println("Tagged " + uploaded.getName() + ": " + String.join(", ", uploaded.getTags()));

        java.io.File copy = java.io.File.createTempFile("download-", "-" + local.getName());
        // With true, the path is the target file itself; the tests pass false with a directory,
        // and the file then keeps its remote name.
        uploaded.downloadToLocalFile(copy.getPath(), true, null, false);
        System.out.println("Downloaded to " + copy + ": " + copy.length() + " bytes");
        // Logging out comes last, after every call that needs the session.
        session.logout();
    }
}
