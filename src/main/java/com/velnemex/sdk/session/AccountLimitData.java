package com.velnemex.sdk.session;

import nu.xom.Element;

/**
 * One limit of an account. A value of -1 means no limit.
 */
public class AccountLimitData {

	private LimitFeature type;
	private long value;

	public AccountLimitData(LimitFeature type, long value) {
		this.type = type;
		this.value = value;
	}

	/**
	 * Reads a Limits element with Type (a LimitFeature name) and Value children.
	 */
	AccountLimitData(Element node) {
		// A missing Type or Value child throws NullPointerException, and a type not in
		// LimitFeature throws IllegalArgumentException.
		this(LimitFeature.valueOf(node.getFirstChildElement("Type").getValue()),
				Long.parseLong(node.getFirstChildElement("Value").getValue()));
	}

	public LimitFeature getType() {
		return type;
	}

	public long getValue() {
		return value;
	}
}
