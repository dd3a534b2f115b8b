/*
 * Parses one account-information XML element with XOM into read-only fields. Each text field is
 * the text of the same-named child, or null when that child is absent. The email format and
 * country are turned into enums and are likewise null when their child is missing or gives no
 * match.
 */
package com.velnemex.sdk.session;

import nu.xom.Element;

/**
 * The contact information of an account, as read by Session.getAccountInfo. A field the service
 * does not send is null.
 */
public class AccountInfo {

	private String userName;
	private String firstName;
	private String lastName;
	private String middleInitial;
	private String phoneNumber;
	private String emailAddress;
	private EmailFormat emailFormat;
	private String addressLine1;
	private String addressLine2;
	private String city;
	private String state;
	private Country country;
	private String postalCode;

	AccountInfo(Element node) {
		userName = childValue(node, "UserName");
		firstName = childValue(node, "FirstName");
		lastName = childValue(node, "LastName");
		middleInitial = childValue(node, "MiddleInitial");
		phoneNumber = childValue(node, "PhoneNumber");
		emailAddress = childValue(node, "EmailAddress");
		// A missing EmailFormat child gives null here; equalsIgnoreCase(null) is false for every
		// constant, so emailFormat then stays null.
		String format = childValue(node, "EmailFormat");
		// Compares case-insensitively against each constant's text. The loop does not break, so if
		// two constants matched, the last one would win.
		for (EmailFormat value : EmailFormat.values()) {
			if (value.getEmailFormat().equalsIgnoreCase(format)) {
				emailFormat = value;
			}
		}
		addressLine1 = childValue(node, "AddressLine1");
		addressLine2 = childValue(node, "AddressLine2");
		city = childValue(node, "City");
		state = childValue(node, "State");
		String countryID = childValue(node, "CountryID");
		// CountryID is numeric. An absent or empty value leaves country null, while non-numeric
		// text makes parseInt throw NumberFormatException out of the constructor.
		if (!Utilities.isStringNullOrEmpty(countryID)) {
			country = Country.getCountryByID(Integer.parseInt(countryID));
		}
		postalCode = childValue(node, "PostalCode");
	}

	/**
	 * Looks only at direct children of node, not deeper descendants. XOM's getValue gives the
	 * child's whole text content.
	 */
	private static String childValue(Element node, String name) {
		Element child = node.getFirstChildElement(name);
		return (child == null) ? null : child.getValue();
	}

	public String getUserName() {
		return userName;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public String getMiddleInitial() {
		return middleInitial;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public EmailFormat getEmailFormat() {
		return emailFormat;
	}

	public String getAddressLine1() {
		return addressLine1;
	}

	public String getAddressLine2() {
		return addressLine2;
	}

	public String getCity() {
		return city;
	}

	public String getState() {
		return state;
	}

	public Country getCountry() {
		return country;
	}

	public String getPostalCode() {
		return postalCode;
	}
}
