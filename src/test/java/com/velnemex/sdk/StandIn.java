package com.velnemex.sdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.velnemex.sdk.io.internal.InputStreamSource;
import com.velnemex.sdk.io.internal.UploadContext;
import com.velnemex.sdk.io.internal.UploadSink;
import com.velnemex.sdk.io.upload.UploadSession;
import com.velnemex.sdk.session.Country;
import com.velnemex.sdk.session.EmailFormat;
import com.velnemex.sdk.session.File;
import com.velnemex.sdk.session.FolderSortCode;
import com.velnemex.sdk.session.Session;
import com.velnemex.sdk.session.Utilities;
import com.velnemex.sdk.session.VelnemexException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import stubs.ServiceStandIn;

/**
 * Starts the service stand-in once for all tests, and logs in to it with its master account.
 */
public final class StandIn {
	/**
	 * The master account QuickStart uses when no system properties are set.
	 */
	public static final String APP_KEY = "standin-app-key";
	public static final String APP_NAME = "StandInApp";
	public static final String USER = "master";
	public static final String PASSWORD = "master-password";
	private static final AtomicInteger COUNTER = new AtomicInteger();
	private static ServiceStandIn service;

	private StandIn() { }

	public static synchronized Session login() throws Exception {
		if (service == null) {
			service = ServiceStandIn.start("127.0.0.1");
		}
		return new Session(USER, PASSWORD, APP_KEY, APP_NAME);
	}

	/** Creates a child account of the master with a name of its own; its password is "pw". */
	public static String newChild(String prefix) throws Exception {
		// The counter makes every name unique within the JVM, so tests never collide on an account
		// name.
		String name = prefix + COUNTER.incrementAndGet();
		// The nulls leave the optional contact fields unset; only the email format and country are
		// given.
		login().getMasterAccountSession().createChildAccount(name, "pw", null, null, null, null, null,
				EmailFormat.Text, null, null, null, null, Country.UnitedStates, null);
		return name;
	}

	/** A fresh upload's context: a new token for the folder, no IP restriction, no expiration. */
	public static HashMap<String, Object> uploadContext(String folder, boolean overwrite, int firstByteExpiration) {
		HashMap<String, Object> context = new HashMap<>();
		context.put(UploadContext.IS_FRESH_UPLOAD, true);
		context.put(UploadContext.UPLOAD_HOST, "");
		context.put(UploadContext.VELNEMEX_FOLDER, folder);
		context.put(UploadContext.OVERWRITE_EXISTING_FILES, overwrite);
		context.put(UploadContext.IP_RESTRICTED, false);
		// A nonzero first-byte expiration lets a test wait past it. For example, the retry test
		// passes 1 second and sleeps 1200 ms.
		context.put(UploadContext.UPLOAD_BEGIN_TIME_LIMIT, firstByteExpiration);
		context.put(UploadContext.UPLOAD_END_TIME_LIMIT, 0);
		return context;
	}

	/** Uploads the bytes through the SDK into an existing folder, and returns the listed file. */
	public static File upload(Session session, String folder, String name, byte[] data) throws Exception {
		new UploadSession(session.getAccountLogin(), uploadContext(folder, true, 0),
				new InputStreamSource(new ByteArrayInputStream(data), data.length),
				new UploadSink(Utilities.urlPathCombine(folder, name), data.length)).doTransfer();
		// Only the first 1000 files are listed, so a file beyond them is reported as missing.
		for (File file : session.getFolder(folder, 1, 1000, FolderSortCode.Name, false).getFiles()) {
			if (file.getName().equals(name)) {
				return file;
			}
		}
		throw new AssertionError(name + " is not listed after its upload");
	}

	/** Creates a folder under the user's root through the SDK and returns its path. */
	public static String newFolder(Session session, String prefix) throws Exception {
		String name = prefix + COUNTER.incrementAndGet();
		session.getRootFolder(1, 1, FolderSortCode.Name, false).createFolders(new String[] { name });
		// createFolders takes the name without a slash; the returned path adds it.
		return "/" + name;
	}

	/** The bytes a GET of the URL answers with, which must be 200. */
	public static byte[] get(String url) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// The URL is the failure message, so a bad link names itself.
		assertEquals(200, connection.getResponseCode(), url);
		try (InputStream in = connection.getInputStream()) {
			return in.readAllBytes();
		}
	}

	/** A call that is to fail with the service's error. */
	public interface Call {
		void run() throws Exception;
	}

	/** The response code of the VelnemexException that the call must throw. */
	public static int code(Call call) {
		// Fails the test if the call returns normally or throws another type.
		return assertThrows(VelnemexException.class, call::run).getErrorCode();
	}

	/** Logs in as a new child account of the master. */
	public static Session childSession(String prefix) throws Exception {
		return new Session(newChild(prefix), "pw", APP_KEY, APP_NAME);
	}
}
