/*
 * Tests the Utilities helpers that build absolute storage paths, join URL parts, percent-encode a
 * path and convert dates between Date and two text formats. The date test runs the same
 * conversions on eight threads at once, so any interference between concurrent calls shows up as a
 * failed equality.
 */
package com.velnemex.sdk.session;

import static org.junit.jupiter.api.Assertions.*;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.Test;

class UtilitiesTest {

	@Test
	void makesPathsAbsoluteUnderTheUsersRoot() throws SDKException {
		// A relative path goes under //appName/userName/. A leading slash on it doesn't double the
		// separator, and a trailing slash is kept, so "/" alone gives the user's root.
		assertEquals("//App/bob/a/b.txt", Utilities.makeAbsolutePath("App", "bob", "a/b.txt"));
		assertEquals("//App/bob/a/", Utilities.makeAbsolutePath("App", "bob", "/a/"));
		assertEquals("//App/bob/", Utilities.makeAbsolutePath("App", "bob", "/"));
		// A path that already starts with // counts as absolute and comes back unchanged, even
		// when it names another app and user.
		assertEquals("//Other/eve/x", Utilities.makeAbsolutePath("App", "bob", "//Other/eve/x"));
		assertThrows(SDKException.class, () -> Utilities.makeAbsolutePath("App", "bob", ""));
		// The two-argument form joins a root and a path with exactly one slash, whether the slash
		// is on the root, on the path or on neither.
		assertEquals("//a/u/x", Utilities.makeAbsolutePath("//a/u/", "/x"));
		assertEquals("//a/u/x", Utilities.makeAbsolutePath("//a/u", "x"));
	}

	@Test
	void combinesUrlPathsWithOneSlash() throws SDKException {
		// Slashes at the join collapse to one. Here the base has none and the path has two, while
		// the "//" after the scheme is left alone.
		assertEquals("http://h/App/u/f", Utilities.urlPathCombine("http://h", "//App/u/f"));
		assertEquals("http://h/", Utilities.urlPathCombine("http://h//", "/"));
		assertEquals("/x", Utilities.urlPathCombine("/", "x"));
		// A null base and an empty path are both expected to throw rather than give a partial URL.
		assertThrows(SDKException.class, () -> Utilities.urlPathCombine(null, "x"));
		assertThrows(SDKException.class, () -> Utilities.urlPathCombine("http://h", ""));
	}

	@Test
	void encodesSpacesInAPathAsPercentTwenty() {
		// A space becomes %20 rather than "+", a literal "+" becomes %2B, and the slashes between
		// segments stay as they are.
		assertEquals("/my%20docs/a%2Bb.txt", Utilities.urlEncodePath("/my docs/a+b.txt"));
	}

	@Test
	void convertsApiDatesOnManyThreadsAtOnce() throws Exception {
		// Builds the expected texts with formatters owned by this thread: the API form is in GMT,
		// and the search form uses the default zone with a numeric offset.
		SimpleDateFormat api = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.ENGLISH);
		api.setTimeZone(TimeZone.getTimeZone("GMT"));
		SimpleDateFormat search = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ", Locale.ENGLISH);
		List<Callable<Void>> checks = new ArrayList<>();
		for (int idx = 0; idx < 8; idx++) {
			// Every instant is a whole number of seconds (both constants end in 000 ms), so text
			// with second resolution parses back to an equal Date. idx * 123_456_789_000L is
			// computed in long, so it can't overflow.
			Date date = new Date(1_000_000_000_000L + idx * 123_456_789_000L);
			String apiText = api.format(date);
			String searchText = search.format(date);
			checks.add(() -> {
				for (int run = 0; run < 2000; run++) {
					assertEquals(date, Utilities.convertAPIStringToDate(apiText));
					assertEquals(searchText, Utilities.ToApiString(date));
				}
				return null;
			});
		}
		// One thread per task, so all eight tasks run concurrently.
		ExecutorService pool = Executors.newFixedThreadPool(checks.size());
		try {
			for (Future<Void> check : pool.invokeAll(checks)) {
				// get() rethrows a failed assertion from a task, wrapped in ExecutionException,
				// and that fails the test.
				check.get();
			}
		} finally {
			// Shut down in finally so the pool threads don't outlive a failing test.
			pool.shutdown();
		}
	}
}
