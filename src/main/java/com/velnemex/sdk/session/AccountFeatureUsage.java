package com.velnemex.sdk.session;

import nu.xom.Element;

/**
 * The amount an account has used of one feature, e.g. the bytes it stores.
 */
public class AccountFeatureUsage {

	private LimitFeature feature;
	private long amount;

	/**
	 * Reads a GetUsage element with Type (a LimitFeature name) and Amount children.
	 */
	AccountFeatureUsage(Element node) {
		// A type not in LimitFeature throws IllegalArgumentException, and a missing child throws
		// NullPointerException.
		feature = LimitFeature.valueOf(node.getFirstChildElement("Type").getValue());
		amount = Long.parseLong(node.getFirstChildElement("Amount").getValue());
	}

	public LimitFeature getFeature() {
		return feature;
	}

	public long getAmount() {
		return amount;
	}
}
