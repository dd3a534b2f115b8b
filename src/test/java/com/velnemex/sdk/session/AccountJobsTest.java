/*
 * Exercises account work through Session and MasterAccountSession: logging in by credentials or by
 * an existing token, logging out, recovering when a token is ended elsewhere, changing passwords
 * and account details, limits and usage, child accounts, impersonation and notes. Sessions come
 * from StandIn helpers, and many tests act on a child account made by StandIn.newChild. Expected
 * failures are checked by passing the failing call to code and comparing what it returns with the
 * matching ResponseCode value.
 */
package com.velnemex.sdk.session;

import static com.velnemex.sdk.StandIn.code;
import static org.junit.jupiter.api.Assertions.*;

import com.velnemex.sdk.StandIn;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class AccountJobsTest {

	@Test
	void logsInWithCredentialsAndRefusesAWrongPassword() throws Exception {
		Session session = StandIn.login();
		assertEquals(StandIn.USER, session.getAccountInfo().getUserName());
		// A wrong password fails in the constructor itself, so credentials are checked when the
		// Session is built, not on its first request.
		assertEquals(ResponseCode.InvalidUserNameOrPassword.getResponseCode(),
				code(() -> new Session(StandIn.USER, "wrong", StandIn.APP_KEY, StandIn.APP_NAME)));
	}

	@Test
	void usesAnExistingTokenUntilItIsGone() throws Exception {
		String token = StandIn.login().getAccountLogin().getSessionToken();
		// Built from a token, user name and app name only, this session holds no password or app
		// key.
		Session byToken = new Session(token, StandIn.USER, StandIn.APP_NAME);
		assertEquals(StandIn.USER, byToken.getAccountInfo().getUserName());
		// Logging out through a second Session on the same token ends the token that byToken also
		// uses.
		new Session(token, StandIn.USER, StandIn.APP_NAME).logout();
		// With no password to log in again, a token-built session cannot recover, and its error
		// message says so.
		SDKException refused = assertThrows(SDKException.class, byToken::getAccountInfo);
		assertTrue(refused.getMessage().contains("login cannot be called"));
	}

	@Test
	void logsOutAndLogsInAgainWhenTheServiceForgetsTheSession() throws Exception {
		Session session = StandIn.login();
		String token = session.getAccountLogin().getSessionToken();
		// Ending this session's token from outside: the token-built session below fails, yet the
		// credential-built one recovers.
		new Session(token, StandIn.USER, StandIn.APP_NAME).logout();
		assertThrows(SDKException.class, () -> new Session(token, StandIn.USER, StandIn.APP_NAME).getAccountInfo());
		// getAccountInfo still succeeds and the token has changed, showing the session logged in
		// again on its own.
		assertEquals(StandIn.USER, session.getAccountInfo().getUserName());
		assertNotEquals(token, session.getAccountLogin().getSessionToken());
	}

	@Test
	void changesThePassword() throws Exception {
		// Children from newChild are logged into with the password "pw" throughout these tests.
		String child = StandIn.newChild("pwd");
		Session session = new Session(child, "pw", StandIn.APP_KEY, StandIn.APP_NAME);
		session.changePassword("new-pw");
		assertEquals(child, new Session(child, "new-pw", StandIn.APP_KEY, StandIn.APP_NAME).getAccountInfo().getUserName());
		// After the change the old password is refused while the new one works.
		assertEquals(ResponseCode.InvalidUserNameOrPassword.getResponseCode(),
				code(() -> new Session(child, "pw", StandIn.APP_KEY, StandIn.APP_NAME)));
		// The token is ended after a second change, so the session can only recover by logging in
		// with "newer-pw", the password it last set.
		session.changePassword("newer-pw");
		String token = session.getAccountLogin().getSessionToken();
		new Session(token, child, StandIn.APP_NAME).logout();
		assertEquals(child, session.getAccountInfo().getUserName());
		assertNotEquals(token, session.getAccountLogin().getSessionToken());
	}

	@Test
	void setsAccountInfoAndLeavesUnsentFieldsAlone() throws Exception {
		Session session = StandIn.childSession("info");
		// Arguments run first name, last name, a one-letter middle field, phone, email, email
		// format, two address lines, city, state, country and postal code.
		session.setAccountInfo("Åsa", "Lee", "Q", "555-0100", "asa@example.com", EmailFormat.HTML, "1 Main St",
				"Apt 2", "Town", "ST", Country.Canada, "A1B 2C3");
		// Null and the empty string both leave a field as it was; only the city is sent, so of the
		// checks below only getCity differs from the first call.
		session.setAccountInfo(null, "", null, null, null, null, null, null, "City", null, null, null);
		AccountInfo info = session.getAccountInfo();
		assertEquals("Åsa", info.getFirstName());
		assertEquals("Lee", info.getLastName());
		assertEquals("asa@example.com", info.getEmailAddress());
		assertEquals(EmailFormat.HTML, info.getEmailFormat());
		assertEquals("Apt 2", info.getAddressLine2());
		assertEquals("City", info.getCity());
		assertEquals(Country.Canada, info.getCountry());
		assertEquals("A1B 2C3", info.getPostalCode());
	}

	@Test
	void setsAndClearsLimitsAndReportsUsage() throws Exception {
		String child = StandIn.newChild("limits");
		MasterAccountSession master = StandIn.login().getMasterAccountSession();
		// Impersonation points the following limit and usage calls at the child rather than the
		// master.
		master.impersonateUser(child);
		master.setAccountLimits(new AccountLimitData[] { new AccountLimitData(LimitFeature.StorageAmount, 1000),
				new AccountLimitData(LimitFeature.UploadBandwidthAmount, 5000) });
		// A value of -1 clears a limit: the child then reads back only the storage limit of 1000.
		master.setAccountLimits(new AccountLimitData[] { new AccountLimitData(LimitFeature.UploadBandwidthAmount, -1) });
		AccountLimitData[] limits = new Session(child, "pw", StandIn.APP_KEY, StandIn.APP_NAME).getAccountLimits();
		assertEquals(1, limits.length);
		assertEquals(LimitFeature.StorageAmount, limits[0].getType());
		assertEquals(1000, limits[0].getValue());
		Map<LimitFeature, Long> usage = new HashMap<>();
		// Usage comes as feature and amount pairs; the map keeps the last amount if a feature
		// repeats, and three features are expected.
		for (AccountFeatureUsage used : master.getAccountUsage()) {
			usage.put(used.getFeature(), used.getAmount());
		}
		assertEquals(Long.valueOf(0), usage.get(LimitFeature.StorageAmount));
		assertEquals(3, usage.size());
	}

	@Test
	void managesChildAccountsAndImpersonatesThem() throws Exception {
		String child = StandIn.newChild("child");
		Session childSession = new Session(child, "pw", StandIn.APP_KEY, StandIn.APP_NAME);
		// A child's own master session is refused with AccessDenied both for deleting and for
		// creating accounts.
		assertEquals(ResponseCode.AccessDenied.getResponseCode(),
				code(() -> childSession.getMasterAccountSession().deleteChildAccount(StandIn.USER)));
		assertEquals(ResponseCode.AccessDenied.getResponseCode(), code(() -> childSession.getMasterAccountSession()
				.createChildAccount(child + "x", "pw", null, null, null, null, null, EmailFormat.Text, null, null, null,
						null, Country.Germany, null)));

		MasterAccountSession master = StandIn.login().getMasterAccountSession();
		master.setChildAccountPassword(child, "changed");
		// No exception here is the check that the master's password change took effect.
		new Session(child, "changed", StandIn.APP_KEY, StandIn.APP_NAME);
		master.impersonateUser(child);
		// While impersonating, account calls answer for the child and listHostedItems fails; after
		// stopping, both answer for the master again.
		assertEquals(child, master.getAccountInfo().getUserName());
		assertThrows(SDKException.class, () -> master.listHostedItems(1, 10));
		master.stopUserImpersonation();
		assertEquals(StandIn.USER, master.getAccountInfo().getUserName());
		master.listHostedItems(1, 10);
		master.deleteChildAccount(child);
		// The result of this login after deletion is not asserted; the call is only run.
		code(() -> new Session(child, "changed", StandIn.APP_KEY, StandIn.APP_NAME));
	}

	@Test
	void keepsAccountNotesAndRefusesNotesThatAreNotXml() throws Exception {
		String child = StandIn.newChild("notes");
		MasterAccountSession master = StandIn.login().getMasterAccountSession();
		// Notes with an attribute, an escaped entity and non-ASCII text are stored and returned
		// verbatim.
		String notes = "<notes><n a=\"1\">Grüße &amp; ✓</n></notes>";
		master.setAccountNotes(child, notes);
		// Malformed XML is refused with InvalidParameter and does not replace the notes already
		// stored.
		assertEquals(ResponseCode.InvalidParameter.getResponseCode(), code(() -> master.setAccountNotes(child, "<notes>")));
		assertEquals(notes, master.getAccountNotes(child));
	}
}
