/*
 * Exercises uploads and downloads end to end against the local service that StandIn starts: parted
 * and resumed uploads, retries over dropped connections, threaded and cancelled downloads,
 * decryption, download links, sideloading, the bad-node cache and usage counts. Each test logs in,
 * makes a uniquely named folder or child account, and checks results by listing the folder and
 * downloading through the SDK. Recorder and Download capture the events that sessions and
 * downloads fire. Helpers build file uploads with 1 MiB parts and hand-made HTTP origins on
 * loopback sockets.
 */
package com.velnemex.sdk;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import com.velnemex.sdk.io.common.ITransferListener;
import com.velnemex.sdk.io.internal.InputFileSource;
import com.velnemex.sdk.io.internal.InputStreamSource;
import com.velnemex.sdk.io.internal.UploadSink;
import com.velnemex.sdk.io.upload.UploadSession;
import com.velnemex.sdk.session.AccountFeatureUsage;
import com.velnemex.sdk.session.AccountLimitData;
import com.velnemex.sdk.session.DownloadThread;
import com.velnemex.sdk.session.File;
import com.velnemex.sdk.session.FileTransferListener;
import com.velnemex.sdk.session.FolderSortCode;
import com.velnemex.sdk.session.LimitFeature;
import com.velnemex.sdk.session.MasterAccountSession;
import com.velnemex.sdk.session.ResponseCode;
import com.velnemex.sdk.session.RetryException;
import com.velnemex.sdk.session.SDKException;
import com.velnemex.sdk.session.Session;
import com.velnemex.sdk.session.Utilities;
import com.velnemex.sdk.session.VelnemexException;
import com.velnemex.sdk.transport.BadNodeCache;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TransferJobsTest {
	private static final int MIB = 1024 * 1024;

	@TempDir
	Path temp;

	/**
	 * Random is seeded with the length, so a given length always yields the same bytes. Two calls
	 * with equal lengths therefore return equal arrays.
	 */
	private static byte[] bytes(int length) {
		byte[] data = new byte[length];
		new Random(length).nextBytes(data);
		return data;
	}

	/** Records what an upload session tells its listeners. */
	static class Recorder implements ITransferListener {
		/**
		 * Holds each committed source offset in the order the session reports it, which the tests
		 * compare with expected part ends.
		 */
		final List<Long> committed = new ArrayList<>();
		final List<Integer> retryMsecs = new ArrayList<>();
		HashMap<String, Object> context;
		boolean isComplete;

		public void transferDataCommitted(long sourceOffset, HashMap<String, Object> uploadContext) {
			committed.add(sourceOffset);
			// Keeps a copy of the context as it stood at the latest commit, so it stays fixed even
			// if the passed map changes later. This copy is what a resumed upload is built from.
			context = new HashMap<>(uploadContext);
		}

		public void transferComplete(long sourceLength, long sinkLength) {
			// Completion counts only when the reported source and sink lengths agree.
			isComplete = sourceLength == sinkLength;
		}

		public void transferRetry(int retryCount, int msec, String message) {
			retryMsecs.add(msec);
		}
	}

	/** Hears a threaded download; subclasses act on its progress. */
	static class Download implements FileTransferListener {
		/**
		 * Counts down once on any of the three endings, so await returns after a completed,
		 * cancelled or failed download alike.
		 */
		final CountDownLatch done = new CountDownLatch(1);
		/**
		 * Volatile because the download thread writes these fields while the test thread reads
		 * them; end stays empty until some ending arrives.
		 */
		volatile String end = "";
		volatile int percentage;

		public void updateDownloadProgress(int percentage) {
			this.percentage = percentage;
		}

		public void notifyDownloadComplete() {
			end = "complete";
			done.countDown();
		}

		public void notifyDownloadCancelled() {
			end = "cancelled";
			done.countDown();
		}

		public void notifyDownloadException(Exception exception) {
			end = "failed: " + exception;
			done.countDown();
		}

		public void notifyDebugInformation(String message) { }

		String await() throws InterruptedException {
			// Fails the test after 30 seconds without an ending instead of letting it hang.
			assertTrue(done.await(30, TimeUnit.SECONDS));
			return end;
		}
	}

	private UploadSession fileUpload(Session session, HashMap<String, Object> context, Path local, String remotePath)
			throws Exception {
		UploadSink sink = new UploadSink(remotePath, Files.size(local));
		// With 1 MiB parts, a file of 2 MiB + 100 bytes commits at 1048576, 2097152 and 2097252.
		sink.setUploadPartLength(MIB);
		return new UploadSession(session.getAccountLogin(), context, new InputFileSource(local.toString()), sink);
	}

	private static List<File> files(Session session, String folder) throws Exception {
		return session.getFolder(folder, 1, 100, FolderSortCode.Name, false).getFiles();
	}

	private byte[] download(File file) throws Exception {
		// A fresh nanoTime name keeps the downloads of one test from writing over each other.
		Path local = temp.resolve("down-" + System.nanoTime());
		file.downloadToLocalFile(local.toString(), true, null, false);
		return Files.readAllBytes(local);
	}

	@Test
	void uploadsAFileInPartsAndAStreamInOne() throws Exception {
		Session session = StandIn.login();
		String folder = StandIn.newFolder(session, "up");
		byte[] data = bytes(2 * MIB + 100);
		Path local = Files.write(temp.resolve("big.bin"), data);
		UploadSession upload = fileUpload(session, StandIn.uploadContext(folder, true, 0), local, folder + "/big.bin");
		Recorder recorder = new Recorder();
		upload.addTransferListener(recorder);
		upload.doTransfer();
		// The part ends are MIB, 2 MIB and data.length, which is 2097252 here.
		assertEquals(Arrays.asList((long) MIB, 2L * MIB, (long) data.length), recorder.committed);
		assertTrue(recorder.isComplete);
		// The folder is new and holds only this upload, so index 0 is the file.
		File listed = files(session, folder).get(0);
		assertEquals(data.length, listed.getSizeBytes());
		assertArrayEquals(data, download(listed));

		byte[] small = "one part".getBytes("UTF-8");
		// StandIn.upload keeps the sink's default part length, so this eight-byte stream goes in a
		// single commit.
		assertArrayEquals(small, download(StandIn.upload(session, folder, "small.txt", small)));
	}

	/** Runs the upload until its first part is committed, and returns the context saved then. */
	private static HashMap<String, Object> stopAfterFirstPart(UploadSession upload) throws Exception {
		// Asks to stop from inside the first commit callback. doTransfer checks the stop flag
		// before each write and fires completion only when no stop was asked, so isComplete stays
		// false.
		Recorder recorder = new Recorder() {
			@Override
			public void transferDataCommitted(long sourceOffset, HashMap<String, Object> uploadContext) {
				super.transferDataCommitted(sourceOffset, uploadContext);
				upload.requestStopTransfer();
			}
		};
		upload.addTransferListener(recorder);
		upload.doTransfer();
		assertFalse(recorder.isComplete);
		return recorder.context;
	}

	@Test
	void resumesAnUploadFromItsSavedContext() throws Exception {
		Session session = StandIn.login();
		String folder = StandIn.newFolder(session, "resume");
		// 3 MiB − 5 bytes is 3145723, giving part ends at 1048576, 2097152 and 3145723.
		byte[] data = bytes(3 * MIB - 5);
		Path local = Files.write(temp.resolve("resume.bin"), data);
		HashMap<String, Object> saved = stopAfterFirstPart(
				fileUpload(session, StandIn.uploadContext(folder, true, 0), local, folder + "/r.bin"));
		// Nothing is listed while an upload has only committed some of its parts.
		assertEquals(0, files(session, folder).size());

		// The saved context resumes after the first committed part, so only the second and last
		// commits are heard: 2097152 and 3145723.
		UploadSession resumed = fileUpload(session, saved, local, folder + "/r.bin");
		Recorder rest = new Recorder();
		resumed.addTransferListener(rest);
		resumed.doTransfer();
		assertEquals(Arrays.asList(2L * MIB, (long) data.length), rest.committed);
		assertArrayEquals(data, download(files(session, folder).get(0)));

		// a cipher stream skips fewer bytes than asked, yet the resumed stream starts at the saved offset
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(bytes(16), "AES"), new IvParameterSpec(new byte[16]));
		// PKCS5 padding rounds 3145723 bytes up to the next 16-byte block, 3145728.
		byte[] sealed = cipher.doFinal(data);
		saved = stopAfterFirstPart(fileUpload(session, StandIn.uploadContext(folder, true, 0),
				Files.write(temp.resolve("sealed.bin"), sealed), folder + "/s.bin"));
		UploadSink sink = new UploadSink(folder + "/s.bin", sealed.length);
		sink.setUploadPartLength(MIB);
		// doFinal left the cipher back in its initialised state, so this stream encrypts data
		// again into the same bytes as sealed, while being read from the saved offset.
		UploadSession fromStream = new UploadSession(session.getAccountLogin(), saved, new InputStreamSource(
				new CipherInputStream(new ByteArrayInputStream(data), cipher), sealed.length), sink);
		// Aborts after 30 seconds so that a stream stuck on short skips fails the test instead of
		// blocking it.
		assertTimeoutPreemptively(Duration.ofSeconds(30), fromStream::doTransfer);
		// Listing is by name, so r.bin comes first and s.bin is at index 1.
		assertArrayEquals(sealed, download(files(session, folder).get(1)));
	}

	/** Copies what one socket receives to the other until it ends, then closes the other. */
	private static void pipe(Socket from, Socket to) {
		// Closing `to` once the copy ends passes the end of the stream on to the other side.
		try (Socket closing = to) {
			from.getInputStream().transferTo(to.getOutputStream());
		} catch (IOException ex) { }
	}

	@Test
	void retriesAnExpiredTokenAndStopsOnErrorsItMayNotRetry() throws Exception {
		Session session = StandIn.login();
		String folder = StandIn.newFolder(session, "retry");
		byte[] data = bytes(MIB / 2);
		Path local = Files.write(temp.resolve("retry.bin"), data);
		// Passes 1 as the upload's begin time limit; the 1200 ms sleep below lets that limit lapse
		// before the first byte is sent.
		UploadSession upload = fileUpload(session, StandIn.uploadContext(folder, true, 1), local, folder + "/x.bin");
		Recorder recorder = new Recorder();
		upload.addTransferListener(recorder);
		Thread.sleep(1200);
		upload.doTransfer();
		// One retry is expected, reported while its one-second wait counts down: 1000 ms left,
		// then 0.
		assertEquals(Arrays.asList(1000, 0), recorder.retryMsecs);
		assertTrue(recorder.isComplete);

		// the node's first connection drops in the middle of a part; the retry sends it on a new one
		byte[] more = bytes(3 * MIB);
		UploadSink sink = new UploadSink(folder + "/y.bin", more.length);
		// With 2 MiB parts, the 3 MiB file's first part is 2097152 bytes, so the drop after 100000
		// bytes falls inside it.
		sink.setUploadPartLength(2 * MIB);
		UploadSession dropped = new UploadSession(session.getAccountLogin(), StandIn.uploadContext(folder, true, 0),
				new InputFileSource(Files.write(temp.resolve("more.bin"), more).toString()), sink);
		// Parts go to a second loopback address, where this test's own socket listens on port 80.
		sink.setUploadHost("127.0.0.2");
		// Allows one error retry, just enough to get past the single dropped connection.
		dropped.setMaxErrorRetryCount(1);
		try (ServerSocket node = new ServerSocket(80, 50, InetAddress.getByName("127.0.0.2"))) {
			new Thread(() -> {
				try {
					try (Socket first = node.accept()) {
						first.getInputStream().readNBytes(100000);
						// SO_LINGER with zero time makes the close reset the connection rather
						// than end it normally, so the upload's write fails.
						first.setSoLinger(true, 0);
					}
					// The second connection is relayed both ways to the service on port 80, each
					// direction on its own thread.
					Socket next = node.accept(), service = new Socket("127.0.0.1", 80);
					new Thread(() -> pipe(next, service)).start();
					pipe(service, next);
				} catch (IOException ex) { }
			}).start();
			dropped.doTransfer();
		}
		// x.bin sorts before y.bin, so index 1 is the relayed upload.
		assertArrayEquals(more, download(files(session, folder).get(1)));

		// With overwrite off, sending x.bin again must fail with AlreadyExists.
		VelnemexException exists = assertThrows(VelnemexException.class, () -> fileUpload(session,
				StandIn.uploadContext(folder, false, 0), local, folder + "/x.bin").doTransfer());
		assertEquals(ResponseCode.AlreadyExists.getResponseCode(), exists.getErrorCode());

		String child = StandIn.newChild("full");
		MasterAccountSession master = StandIn.login().getMasterAccountSession();
		master.impersonateUser(child);
		// While impersonating the child, its storage limit is set to 1000 bytes, so the
		// 524288-byte upload must fail with StorageLimitExceeded.
		master.setAccountLimits(new AccountLimitData[] { new AccountLimitData(LimitFeature.StorageAmount, 1000) });
		Session childSession = new Session(child, "pw", StandIn.APP_KEY, StandIn.APP_NAME);
		VelnemexException full = assertThrows(VelnemexException.class,
				() -> fileUpload(childSession, StandIn.uploadContext("/", true, 0), local, "/x.bin").doTransfer());
		assertEquals(ResponseCode.StorageLimitExceeded.getResponseCode(), full.getErrorCode());
	}

	@Test
	void downloadsSynchronouslyThreadedAndByPaths() throws Exception {
		Session session = StandIn.login();
		String folder = StandIn.newFolder(session, "down");
		byte[] data = bytes(MIB + 7);
		File file = StandIn.upload(session, folder, "d.bin", data);
		// false with a directory path: the file is saved there under its remote name, d.bin.
		file.downloadToLocalFile(temp.toString(), false, null, false);
		assertArrayEquals(data, Files.readAllBytes(temp.resolve("d.bin")));

		List<Integer> progress = new ArrayList<>();
		Download listener = new Download() {
			@Override
			public void updateDownloadProgress(int percentage) {
				progress.add(percentage);
			}
		};
		// This overload with a listener returns at once; the download runs elsewhere and await
		// waits for its end.
		file.downloadToLocalFile(temp.resolve("named.bin").toString(), true, listener);
		assertEquals("complete", listener.await());
		assertArrayEquals(data, Files.readAllBytes(temp.resolve("named.bin")));
		// The reported progress must include 0 and end on 100.
		assertTrue(progress.contains(0) && progress.get(progress.size() - 1) == 100, progress.toString());

		StandIn.upload(session, folder, "e.txt", "second".getBytes("UTF-8"));
		Path many = Files.createDirectory(temp.resolve("many"));
		// Each path is saved under its last segment inside the given directory.
		session.DownloadPaths(new String[] { folder + "/d.bin", folder + "/e.txt" }, many.toString(), null, false);
		assertArrayEquals(data, Files.readAllBytes(many.resolve("d.bin")));
		assertEquals("second", Files.readString(many.resolve("e.txt")));

		// an origin that sends no size, one whose first connections drop before the size, and none
		try (ServerSocket unsized = origin(data, 0, false); ServerSocket dropping = origin(data, 2, true)) {
			Download[] listeners = { new Download(), new Download(), new Download() };
			String[] urls = { "http://127.0.0.1:" + unsized.getLocalPort() + "/u.bin",
					"http://127.0.0.1:" + dropping.getLocalPort() + "/r.bin", "http://127.0.0.1:1/none.bin" };
			List<DownloadThread> threads = new ArrayList<>();
			for (int idx = 0; idx < urls.length; idx++) {
				threads.add(new DownloadThread(urls[idx], temp.resolve("origin" + idx).toString(), listeners[idx], null));
				threads.get(idx).start();
			}
			for (DownloadThread thread : threads) {
				// Joining every thread ensures each listener has its ending set before the checks
				// read it.
				thread.join();
			}
			assertEquals("complete", listeners[0].end);
			assertArrayEquals(data, Files.readAllBytes(temp.resolve("origin0")));
			assertEquals("complete", listeners[1].end);
			assertEquals(100, listeners[1].percentage);
			assertArrayEquals(data, Files.readAllBytes(temp.resolve("origin1")));
			// The unreachable origin must end in a RetryException and leave no local file behind.
			assertTrue(listeners[2].end.startsWith("failed: " + RetryException.class.getName()), listeners[2].end);
			assertFalse(Files.exists(temp.resolve("origin2")));
		}
	}

	/**
	 * Serves the data to every GET on a loopback port, with or without its Content-Length; the first
	 * connections are closed unanswered.
	 */
	private static ServerSocket origin(byte[] data, int dropped, boolean sized) throws IOException {
		// Port 0 picks a free port; the backlog is 50 pending connections.
		ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			// Loops until the test closes the server socket; accept then throws, the catch
			// swallows it, and isClosed ends the loop.
			for (int count = 0; !server.isClosed(); count++) {
				try (Socket connection = server.accept()) {
					if (count >= dropped) {
						// A single read takes in the request without parsing it; any GET gets the
						// same answer.
						connection.getInputStream().read(new byte[8192]);
						OutputStream out = connection.getOutputStream();
						// Connection: close lets the end of the stream mark the body's end when no
						// Content-Length is sent.
						out.write(("HTTP/1.1 200 OK\r\nConnection: close\r\n"
								+ (sized ? "Content-Length: " + data.length + "\r\n" : "") + "\r\n").getBytes("UTF-8"));
						out.write(data);
					}
				} catch (IOException ex) { }
			}
		}).start();
		return server;
	}

	@Test
	void cancelsADownloadAndRefusesASecondOneWhileItRuns() throws Exception {
		Session session = StandIn.login();
		File file = StandIn.upload(session, StandIn.newFolder(session, "cancel"), "c.bin", bytes(3 * MIB));
		Path local = temp.resolve("c.bin");
		CountDownLatch tried = new CountDownLatch(1);
		Download cancelling = new Download() {
			@Override
			public void updateDownloadProgress(int percentage) {
				// Cancels on the first progress report, before most of the 3 MiB has arrived.
				file.cancelDownload();
			}
		};
		file.downloadToLocalFile(local.toString(), true, cancelling);
		assertEquals("cancelled", cancelling.await());
		// A cancelled download must remove its partial local file.
		assertFalse(Files.exists(local));

		CountDownLatch running = new CountDownLatch(1);
		Download blocking = new Download() {
			@Override
			public void updateDownloadProgress(int percentage) {
				running.countDown();
				try {
					// Holds the download thread inside its progress callback until the test has
					// tried a second download, so the first one is still running then.
					tried.await(30, TimeUnit.SECONDS);
				} catch (InterruptedException ex) {
					throw new IllegalStateException(ex);
				}
			}
		};
		// the cancelled download's thread lets the file go as it ends, just after it notifies
		long end = System.currentTimeMillis() + 5000;
		// Retries every 10 ms for up to five seconds while SDKException says the file is still
		// busy.
		while (true) {
			try {
				file.downloadToLocalFile(local.toString(), true, blocking);
				break;
			} catch (SDKException busy) {
				assertTrue(System.currentTimeMillis() < end, "a cancelled download keeps the file busy");
				Thread.sleep(10);
			}
		}
		assertTrue(running.await(30, TimeUnit.SECONDS));
		// While the first download is held, a second one of the same file must throw SDKException.
		assertThrows(SDKException.class, () -> file.downloadToLocalFile(local.toString(), true, null, false));
		tried.countDown();
		assertEquals("complete", blocking.await());
		// The held download must still finish with all 3 MiB, 3145728 bytes.
		assertEquals(3 * MIB, Files.size(local));
	}

	/**
	 * Encrypts the first MiB without padding and the rest with PKCS5, each part starting its own
	 * CBC chain from the same IV. For 1572867 plain bytes, the 524291-byte tail pads to 524304,
	 * giving 1572880 stored bytes.
	 */
	private static byte[] encrypt(byte[] plain, SecretKeySpec key, byte[] iv) throws Exception {
		Cipher whole = Cipher.getInstance("AES/CBC/NoPadding");
		whole.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
		Cipher last = Cipher.getInstance("AES/CBC/PKCS5Padding");
		last.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
		byte[] head = whole.doFinal(plain, 0, MIB);
		byte[] tail = last.doFinal(plain, MIB, plain.length - MIB);
		byte[] stored = Arrays.copyOf(head, head.length + tail.length);
		System.arraycopy(tail, 0, stored, head.length, tail.length);
		return stored;
	}

	@Test
	void decryptsAnEncryptedFileWithKeyAndIvOrKeyAlone() throws Exception {
		Session session = StandIn.login();
		String folder = StandIn.newFolder(session, "aes");
		SecretKeySpec key = new SecretKeySpec(bytes(16), "AES");
		byte[] iv = bytes(16);
		byte[] plain = bytes(MIB + MIB / 2 + 3);
		File withIv = StandIn.upload(session, folder, "iv.bin", encrypt(plain, key, iv));
		File zeroIv = StandIn.upload(session, folder, "zero.bin", encrypt(plain, key, new byte[16]));

		// This overload takes both the key and an explicit IV.
		withIv.downloadToLocalFile(temp.toString(), false, null, key, false, new IvParameterSpec(iv));
		assertArrayEquals(plain, Files.readAllBytes(temp.resolve("iv.bin")));
		Download listener = new Download();
		// Only the key is given here, and the file was encrypted with an all-zero IV.
		zeroIv.downloadToLocalFile(temp.toString(), false, listener, key);
		assertEquals("complete", listener.await());
		assertArrayEquals(plain, Files.readAllBytes(temp.resolve("zero.bin")));
	}

	@Test
	void makesDownloadLinksThatHonourTheirIpRestriction() throws Exception {
		Session session = StandIn.login();
		String folder = StandIn.newFolder(session, "links");
		File first = StandIn.upload(session, folder, "1.txt", "first".getBytes("UTF-8"));
		StandIn.upload(session, folder, "2.txt", "second".getBytes("UTF-8"));
		assertEquals("first", new String(StandIn.get(first.getDownloadURL(60, false)), "UTF-8"));
		assertEquals("first", new String(StandIn.get(first.getDownloadURL(60, "127.0.0.1")), "UTF-8"));
		// A link restricted to another address must answer this client with 403.
		HttpURLConnection elsewhere = (HttpURLConnection) new URL(first.getDownloadURL(60, "192.0.2.1")).openConnection();
		assertEquals(403, elsewhere.getResponseCode());

		// The links must come back in the order of the given paths, which this reversed order
		// checks.
		String[] links = Utilities.getFileDownloadLinks(session.getAccountLogin(),
				new String[] { folder + "/2.txt", folder + "/1.txt" }, 60);
		assertEquals("second", new String(StandIn.get(links[0]), "UTF-8"));
		assertEquals("first", new String(StandIn.get(links[1]), "UTF-8"));
	}

	@Test
	void sideloadsAUrl() throws Exception {
		Session session = StandIn.login();
		String folder = StandIn.newFolder(session, "side");
		byte[] data = bytes(5000);
		HttpServer origin = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		origin.createContext("/file.bin", exchange -> {
			// Passing data.length makes the JDK server send a fixed Content-Length of 5000.
			exchange.sendResponseHeaders(200, data.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(data);
			}
		});
		origin.start();
		try {
			session.sideload("http://127.0.0.1:" + origin.getAddress().getPort() + "/file.bin", folder + "/got.bin");
		} finally {
			// Stopping in finally frees the port even when the sideload throws.
			origin.stop(0);
		}
		assertArrayEquals(data, download(files(session, folder).get(0)));
	}

	@Test
	void dropsBadUploadNodesOnceTheyAnswer() throws Exception {
		StandIn.login();
		BadNodeCache cache = new BadNodeCache(100, 200);
		cache.setDaemon(true);
		cache.start();
		// The first name answers and must be dropped; the second, on port 1 where nothing listens,
		// must stay.
		cache.addNodeName("localhost");
		cache.addNodeName("127.0.0.1:1");
		long end = System.currentTimeMillis() + 10000;
		while (cache.getNodeNameList().length > 1 && System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
		// The extra half second checks that the answering entry does not come back and that the
		// other one is not dropped late.
		Thread.sleep(500);
		assertArrayEquals(new String[] { "127.0.0.1:1" }, cache.getNodeNameList());
	}

	@Test
	void reportsTheBytesStoredUploadedAndDownloaded() throws Exception {
		// A fresh child account starts from zero, so the counts reflect only this test.
		String child = StandIn.newChild("usage");
		Session session = new Session(child, "pw", StandIn.APP_KEY, StandIn.APP_NAME);
		File file = StandIn.upload(session, "/", "u.bin", bytes(1234));
		download(file);
		download(file);
		HashMap<LimitFeature, Long> usage = new HashMap<>();
		for (AccountFeatureUsage used : session.getAccountUsage()) {
			usage.put(used.getFeature(), used.getAmount());
		}
		assertEquals(1234L, usage.get(LimitFeature.StorageAmount));
		assertEquals(1234L, usage.get(LimitFeature.UploadBandwidthAmount));
		// The file is downloaded twice: 2 × 1234 = 2468 bytes.
		assertEquals(2468L, usage.get(LimitFeature.DownloadBandwidthAmount));
	}
}
