/*
 * Holds one account's identity for server calls and the session token those calls need. Built from
 * user name, password, app key and app name, it must call login before getSessionToken succeeds;
 * built from an existing token, it is usable at once but login throws. The token comes from the
 * SessionToken child of the login response root and is sent back on logout.
 */
package com.velnemex.sdk.transport;

import com.velnemex.sdk.session.VelnemexException;
import com.velnemex.sdk.session.SDKException;

import java.io.IOException;

import nu.xom.Element;

public class AccountLogin extends Transport
{
    private String appKey;
    private String appName;
    private String sessionToken = null;
    private String userName;
    private String password;
    // true when created with user name and password, false when created with a session token
    private boolean hasCredentials = false;

    public AccountLogin(String userName, String password,
            String appKey, String appName)
    {
        hasCredentials = true;
        this.appKey = appKey;
        this.userName = userName;
        this.appName = appName;
        this.password = password;
    }

    public AccountLogin(String sessionToken, String userName, String appName)
    {
        hasCredentials = false;
        this.userName = userName;
        this.appName = appName;
        this.sessionToken = sessionToken;
    }

    /**
     * Throws instead of returning null, so an instance built from credentials fails here until
     * login has succeeded.
     */
    public String getSessionToken() throws SDKException
    {
        if (sessionToken == null)
        {
            throw new SDKException("The account isn't logged in.");
        }

        return this.sessionToken;
    }

    public String getUserName()
    {
        return userName;
    }

    public String getAppName()
    {
        return appName;
    }

    public String getAppKey()
    {
        return this.appKey;
    }

    public String getPassword()
    {
        return this.password;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }

    public void login() throws VelnemexException, SDKException, IOException
    {
        if (hasCredentials == false)
        {
            throw new SDKException("The session was created with a session token and login cannot be called.");
        }

        APIParam[] parms =
        {
            new APIParam("appKey", appKey),
            new APIParam("userName", userName),
            new APIParam("password", password)
        };

        // set the session token
        Element root = executeCommand(APICommands.LOGIN, parms);
        // A response without a SessionToken child throws NullPointerException here and
        // sessionToken keeps its old value; the same holds when executeCommand throws.
        String sessionTokenStr = root.getFirstChildElement("SessionToken").getValue();

        sessionToken = sessionTokenStr;
    }

    /**
     * Sends the current token even if it is null, swallows every exception so logout never throws,
     * and leaves the token in place afterwards.
     */
    public void logout()
    {
        APIParam[] parms =
        {
            new APIParam("sessionToken", sessionToken)
        };

        try
        {
            executeCommand(APICommands.LOGOUT, parms);
        }
        catch (Exception ex)
        {
        }
    }
}
