package com.velnemex.sdk.session;

import nu.xom.Element;

/**
 * One metadata entry of a file: a type and its value.
 */
public class MetadataInfo {

	private String type;
	private String value;

	public MetadataInfo(String type, String value) {
		this.type = type;
		this.value = value;
	}

	/**
	 * Reads a Metadata element with Type and Value children.
	 */
	MetadataInfo(Element node) {
		// Both children are required; a missing one throws NullPointerException.
		this(node.getFirstChildElement("Type").getValue(), node.getFirstChildElement("Value").getValue());
	}

	public String getType() {
		return type;
	}

	public String getValue() {
		return value;
	}
}
