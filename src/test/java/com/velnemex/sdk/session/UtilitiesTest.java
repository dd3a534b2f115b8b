package com.velnemex.sdk.session;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class UtilitiesTest {

	@Test
	void makesPathsAbsoluteUnderTheUsersRoot() throws SDKException {
		assertEquals("//App/bob/a/b.txt", Utilities.makeAbsolutePath("App", "bob", "a/b.txt"));
		assertEquals("//App/bob/a/", Utilities.makeAbsolutePath("App", "bob", "/a/"));
		assertEquals("//App/bob/", Utilities.makeAbsolutePath("App", "bob", "/"));
		assertEquals("//Other/eve/x", Utilities.makeAbsolutePath("App", "bob", "//Other/eve/x"));
		assertThrows(SDKException.class, () -> Utilities.makeAbsolutePath("App", "bob", ""));
		assertEquals("//a/u/x", Utilities.makeAbsolutePath("//a/u/", "/x"));
		assertEquals("//a/u/x", Utilities.makeAbsolutePath("//a/u", "x"));
	}

	@Test
	void combinesUrlPathsWithOneSlash() throws SDKException {
		assertEquals("http://h/App/u/f", Utilities.urlPathCombine("http://h", "//App/u/f"));
		assertEquals("http://h/", Utilities.urlPathCombine("http://h//", "/"));
		assertEquals("/x", Utilities.urlPathCombine("/", "x"));
		assertThrows(SDKException.class, () -> Utilities.urlPathCombine(null, "x"));
		assertThrows(SDKException.class, () -> Utilities.urlPathCombine("http://h", ""));
	}
}
