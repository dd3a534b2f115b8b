package com.velnemex.sdk;

import com.velnemex.sdk.session.Country;
import com.velnemex.sdk.session.EmailFormat;
import com.velnemex.sdk.session.Session;

import java.util.concurrent.atomic.AtomicInteger;

import stubs.ServiceStandIn;

/**
 * Starts the service stand-in once for all tests, and logs in to it with its master account.
 */
public final class StandIn {
	public static final String APP_KEY = "standin-app-key";
	public static final String APP_NAME = "StandInApp";
	public static final String USER = "master";
	public static final String PASSWORD = "master-password";
	private static final AtomicInteger CHILD_COUNT = new AtomicInteger();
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
		String name = prefix + CHILD_COUNT.incrementAndGet();
		login().getMasterAccountSession().createChildAccount(name, "pw", null, null, null, null, null,
				EmailFormat.Text, null, null, null, null, Country.UnitedStates, null);
		return name;
	}
}
