package com.velnemex.sdk.session;

import com.velnemex.sdk.transport.APICommands;
import com.velnemex.sdk.transport.APIParam;
import com.velnemex.sdk.transport.AccountLogin;
import com.velnemex.sdk.transport.Transport;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

import javax.xml.parsers.SAXParserFactory;

import nu.xom.Builder;
import nu.xom.Element;

import org.xml.sax.XMLReader;

public class MasterAccountSession extends Session {

	MasterAccountSession(AccountLogin credentials) {
		super(credentials);
	}
	
	/**
	 * Impersonates a child account to provide context for Storage Session calls.
	 * @param impersonatedUserName The username of the account to use for Storage Session calls.
	 */
	public void impersonateUser(String impersonatedUserName)
	{
		// Only the username used for later calls changes; the login credentials still belong to
		// the master account.
		this.username = impersonatedUserName;
	}
	
	/**
	 * Stops user impersonation and returns the session to master account context.
	 */
	public void stopUserImpersonation()
	{
		// Goes back to the user name held in the login credentials.
		this.username = accountLogin.getUserName();
	}
	
	/**
	 * Creates a new account.
	 * @param newUserName
	 * @param newPassword
	 * @param firstName
	 * @param lastName
	 * @param middleInitial
	 * @param phoneNumber
	 * @param emailAddress
	 * @param emailFormat
	 * @param addressLine1
	 * @param addressLine2
	 * @param city
	 * @param state
	 * @param country
	 * @param postalCode
	 * @throws VelnemexException
	 * @throws SDKException
	 * @throws IOException
	 */
	public void createChildAccount(String newUserName, String newPassword, String firstName, String lastName, String middleInitial, String phoneNumber, String emailAddress, EmailFormat emailFormat, String addressLine1, String addressLine2, String city, String state, Country country, String postalCode) throws VelnemexException, SDKException, IOException
	{
		// Username, password, country and email format are always sent, so null country or format
		// throws here. Any optional field that is null or empty is left out.
		ArrayList<APIParam> parms = new ArrayList<APIParam>();
		parms.add(new APIParam("userName", newUserName));
		parms.add(new APIParam("password", newPassword));
		parms.add(new APIParam("countryID", Integer.toString(country.getCountryID())));
		parms.add(new APIParam("emailFormat", emailFormat.getEmailFormat()));
		
		if (!Utilities.isStringNullOrEmpty(middleInitial))
		{
			parms.add(new APIParam("middleInitial", middleInitial));
		}
		if (!Utilities.isStringNullOrEmpty(phoneNumber))
		{
			parms.add(new APIParam("phoneNumber", phoneNumber));
		}
		if (!Utilities.isStringNullOrEmpty(addressLine1))
		{
			parms.add(new APIParam("addressLine1", addressLine1));
		}
		if (!Utilities.isStringNullOrEmpty(addressLine2))
		{
			parms.add(new APIParam("addressLine2", addressLine2));
		}
		if (!Utilities.isStringNullOrEmpty(city))
		{
			parms.add(new APIParam("city", city));
		}
		if (!Utilities.isStringNullOrEmpty(state))
		{
			parms.add(new APIParam("state", state));
		}
		if (!Utilities.isStringNullOrEmpty(firstName))
		{
			parms.add(new APIParam("firstName", firstName));
		}
		if (!Utilities.isStringNullOrEmpty(lastName))
		{
			parms.add(new APIParam("lastName", lastName));
		}
		if (!Utilities.isStringNullOrEmpty(emailAddress))
		{
			parms.add(new APIParam("emailAddress", emailAddress));
		}
		if (!Utilities.isStringNullOrEmpty(postalCode))
		{
			// The postal code is sent under the name "zipCode".
			parms.add(new APIParam("zipCode", postalCode));
		}
		Transport.executeCommand(APICommands.CREATE_CHILD_ACCOUNT, parms, accountLogin);
	}
	
	/**
	 * Changes the password of a child account.
	 * @param childUserName
	 * @param childPassword
	 * @throws VelnemexException
	 * @throws SDKException
	 * @throws IOException
	 */
	public void setChildAccountPassword(String childUserName, String childPassword) throws VelnemexException, SDKException, IOException
	{
		ArrayList<APIParam> parms = new ArrayList<APIParam>();
		// The master credentials are sent again as explicit parameters, as well as passed to the
		// transport.
		parms.add(new APIParam("appkey", accountLogin.getAppKey()));
		parms.add(new APIParam("userName", accountLogin.getUserName()));
		parms.add(new APIParam("password", accountLogin.getPassword()));
		parms.add(new APIParam("childusername", childUserName));
		parms.add(new APIParam("childpassword", childPassword));
		Transport.executeCommand(APICommands.SET_CHILD_ACCOUNT_PASSWORD, parms, accountLogin);
	}

	/**
	 * Deletes a child account.
	 * @param childUserName
	 * @throws VelnemexException
	 * @throws SDKException
	 * @throws IOException
	 */
	public void deleteChildAccount(String childUserName) throws VelnemexException, SDKException, IOException
	{
		APIParam parms[] = {new APIParam("userName", childUserName)};
		Transport.executeCommand(APICommands.DELETE_CHILD_ACCOUNT, parms, accountLogin);
	}
	
	/**
	 * Sets the account limits for bandwidth, storage and file size for the account the session currently acts as.
	 * @param limitsToSet An array of AccountLimitData objects that define the account limit to set.
	 * @throws VelnemexException
	 * @throws SDKException
	 * @throws IOException
	 */
	public void setAccountLimits(AccountLimitData[] limitsToSet) throws VelnemexException, SDKException, IOException
	{
		ArrayList<APIParam> parms = new ArrayList<APIParam>();
		// Uses the current username, so when impersonating, the limits apply to the impersonated
		// account.
		parms.add(new APIParam("userName", username));
		for(AccountLimitData limit : limitsToSet)
		{
			// A value of -1 is sent as an empty string; every other value is sent as a decimal
			// long.
			parms.add(new APIParam(limit.getType().toString(),
					((limit.getValue() == -1) ? "" : Long.toString(limit.getValue()))));
		}		
		Transport.executeCommand(APICommands.SET_ACCOUNT_LIMITS, parms, accountLogin);
	}
	
	/**
	 * Retrieves the notes on an account in XML.
	 * @param userName
	 * @return An XML document as a string containing the xmlNotes.<br>
	 * @throws VelnemexException
	 * @throws SDKException
	 * @throws IOException
	 */
	public String getAccountNotes(String userName) throws VelnemexException, SDKException, IOException
	{
		String xmlNotes = "";
		APIParam parms[] = {new APIParam("userName", userName)};
		Element resp = Transport.executeCommand(APICommands.GET_ACCOUNT_NOTES, parms, accountLogin);
		Element accountNotesNode = resp.getFirstChildElement("GetAccountNotes");
		// Empty or missing notes come back as "", and otherwise the text is URL-decoded from
		// UTF-8.
		if (!Utilities.isStringNullOrEmpty(accountNotesNode.getValue()))
		{
			try {
				xmlNotes = URLDecoder.decode(accountNotesNode.getValue(), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				// UTF-8 is always supported; the notes stay empty otherwise.
			}
		}
		return xmlNotes;
	}

	/**
	 * Sets the account notes on an account.
	 * @param userName The username of the account to set notes on.
	 * @param xmlNotes A string representing the XML notes.
	 * @throws VelnemexException
	 * @throws SDKException
	 * @throws IOException
	 */
	public void setAccountNotes(String userName, String xmlNotes) throws VelnemexException, SDKException, IOException
	{
		try
		{
			// The notes are parsed only to check that they are well-formed XML; the parsed result
			// is thrown away. External general and parameter entities are turned off so the check
			// does not fetch them.
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XMLReader reader = factory.newSAXParser().getXMLReader();
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Builder parser = new Builder(reader);
			parser.build(xmlNotes, "velnemexApiResponse");
		}
		catch (Exception ex)
		{
			throw new VelnemexException(ResponseCode.InvalidParameter.getResponseCode(), "The xmlNotes supplied was not valid XML");
		}

		APIParam parms[] = {new APIParam("userName", userName), new APIParam("xmlNotes", xmlNotes)};
		Transport.executeCommand(APICommands.SET_ACCOUNT_NOTES, parms, accountLogin);
	}

	/* (non-Javadoc)
	 * @see com.velnemex.sdk.session.Session#listHostedItems(int, int)
	 */
	@Override
	public HostedItem[] listHostedItems(int pageNumber, int pageSize) throws VelnemexException, SDKException, IOException {
		// The user name comparison ignores case. While impersonating, the request is refused
		// instead of listing the master account's items.
		if (!accountLogin.getUserName().equalsIgnoreCase(username))
		{
			throw new SDKException("Cannot list hosted items while impersonating a user.");
		}
		else
		{
			return HostedItem.ListHostedItems(accountLogin, pageNumber, pageSize);
		}
	}
}
