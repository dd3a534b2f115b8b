package com.velnemex.sdk.transport;

import com.velnemex.sdk.common.UriBuilder;
import com.velnemex.sdk.session.VelnemexException;
import com.velnemex.sdk.session.ResponseCode;
import com.velnemex.sdk.session.SDKException;
import com.velnemex.sdk.session.Utilities;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Properties;

import nu.xom.Builder;
import nu.xom.Document;
import nu.xom.Element;
import nu.xom.ParsingException;

/**
 * Handles the communication with the server.
 *
 */
public class Transport {
    /*~--------------------------------------------------------
     * Package Constants
     */
    private static final String TEST_CONFIG_FILE = "javasdk.properties";

    /*~--------------------------------------------------------
     * Fields
     */
    private static String REST_API_URL_BASE = "api.cloudstore.example";
    private static String REST_API_URL;

    /*~--------------------------------------------------------
     * Static Initialization
     */
    static {
        // The file is resolved against the working directory; when it is absent, the default host
        // is kept.
        if (new File(TEST_CONFIG_FILE).exists()) {
            Properties configProperties = new Properties();
            try (FileInputStream configStream = new FileInputStream(TEST_CONFIG_FILE)) {
                configProperties.load(configStream);
                if (configProperties.containsKey("api.url")) {
                    REST_API_URL_BASE = configProperties.getProperty("api.url");
                }
            } catch (IOException ex) {
                // A read failure is only printed, and the default host stays in use.
                System.err.println(ex);
            }
        }

        // Built once, after the optional override from javasdk.properties, so every command path
        // is joined onto the configured host followed by "/ws/".
        REST_API_URL = REST_API_URL_BASE + "/ws/";
    }

    /*~--------------------------------------------------------
     * Public Static Methods
     */

    /**
     * The base for all http requests.
     * @return the base url.
     */
    public static String getBaseURL() {
        // This uses the bare host, without the "/ws/" suffix that command URLs get.
        return "http://" + REST_API_URL_BASE;
    }

    /**
     * The base for all https requests.
     * @return the base url.
     */
    public static String getBaseSecureURL() {
        return "https://" + REST_API_URL_BASE;
    }

    /**
     * Generates the POST command for the API call.
     * @param parms The parameters of the command being send.
     * @param accountLogin The session parameters of the user.
     * @return The resulting string.
     * @throws IOException
     * @throws SDKException
     */
    private static String makeParameterPOSTString(APIParam[] parms, AccountLogin accountLogin)
        throws IOException, SDKException {

        StringBuilder parameters = new StringBuilder();

        for (APIParam parm : parms) {
            String paramStr = parm.toString();

            if (!Utilities.isStringNullOrEmpty(paramStr)) {
                // Null or empty parameter strings are skipped, so no "&&" appears. For example,
                // "a=1", "" and "b=2" give "&a=1&b=2", and dropping the first character then gives
                // "a=1&b=2".
                parameters.append("&" + paramStr);
            }
        }

        // substring off the first "&"
        if (parameters.length() > 0) {
            try {
                parameters.deleteCharAt(0);
            } catch (Exception ex) {
                // do nothing
            }
        }

        // The session token always goes last. With no other parameters it is the whole body, e.g.
        // "sessionToken=T" alone, or "a=1&sessionToken=T" otherwise.
        if (accountLogin != null) {
            String sessionTokenParameter = "sessionToken=" + accountLogin.getSessionToken();

            if (parameters.length() == 0) {
                parameters.append(sessionTokenParameter);
            } else {
                parameters.append("&" + sessionTokenParameter);
            }
        }

        return parameters.toString();
    }

    /**
     * Executes the supplied command and parameters against the API,
     * and returns the results.
     * @param apiCommand The api command to execute.
     * @param parms THe command parameters.
     * @return the returned results.
     * @throws VelnemexException
     * @throws SDKException
     * @throws IOException
     */
    public static Element executeCommand(APICommand apiCommand, APIParam[] parms) throws VelnemexException, SDKException,
                                                                                         IOException {
        // No session is passed here, so the body carries no sessionToken.
        return getVelnemexApiResponse(apiCommand, parms, null);
    }


    /**
     * Executes the supplied command and parameters against the API,
     * and returns the results.
     * @param apiCommand The API command to execute.
     * @param parms The command parameters.
     * @param accountLogin The authorized session parameters.
     * @return The returned results.
     * @throws VelnemexException
     * @throws SDKException
     * @throws IOException
     */
    public static Element executeCommand(APICommand apiCommand, ArrayList<APIParam> parms, AccountLogin accountLogin)
        throws VelnemexException, SDKException, IOException {

        // A null session is rejected before any connection is opened.
        if (accountLogin == null) {
            throw new SDKException("The session has been logged out.");
        }

        // The list order is kept in the array and therefore in the POST body.
        APIParam[] paramArray = parms.toArray(new APIParam[0]);

        return getVelnemexApiResponse(apiCommand, paramArray, accountLogin);
    }

    /**
     * Executes the supplied command and parameters against the API,
     * and returns the results.
     * @param apiCommand The API command to execute.
     * @param parms The command parameters.
     * @param accountLogin The authorized session parameters.
     * @return The returned results.
     * @throws VelnemexException
     * @throws SDKException
     * @throws IOException
     */
    public static Element executeCommand(APICommand apiCommand, APIParam[] parms, AccountLogin accountLogin)
        throws VelnemexException, SDKException, IOException {


        if (accountLogin == null) {
            throw new SDKException("The session has been logged out.");
        }

        return getVelnemexApiResponse(apiCommand, parms, accountLogin);
    }


    /**
     * Executes the command/parameters/security parameters against the API
     * and process the returned results.
     * @param apiCommand The API command to execute.
     * @param parms The command parameters.
     * @param accountLogin The authorized session information.
     * @return The returned XML result.
     * @throws VelnemexException
     * @throws SDKException
     * @throws IOException
     */
    private static Element getVelnemexApiResponse(APICommand apiCommand, APIParam[] parms, AccountLogin accountLogin)
        throws VelnemexException, SDKException, IOException {

        HttpURLConnection conn = null;
        DataOutputStream printout = null;
        InputStream in = null;
        URL velnemexAPI = null;
        Document doc = null;
        int responseCode = -1;
        Element root = null;
        Builder builder = new Builder();

        // The whole request is rebuilt on every pass, including the POST body, so the session
        // token is read again after login() and the retry carries it.
        do {
            UriBuilder uri = new UriBuilder(REST_API_URL + apiCommand.getCmdPath());

            if (apiCommand.isSecure()) {
                // Only the scheme changes for secure commands; the host and path stay the same.
                uri.setScheme("HTTPS");
            }

            velnemexAPI = new URL(uri.toString());
            conn = (HttpURLConnection) velnemexAPI.openConnection();
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.connect();
            printout = new DataOutputStream(conn.getOutputStream());

            // generate POST parameters string
            String postData = makeParameterPOSTString(parms, accountLogin);

            // writeBytes keeps only the low eight bits of each char, so the body is expected to be
            // ASCII.
            printout.writeBytes(postData);
            printout.flush();
            // The request body must be closed before the response is read.
            printout.close();

            in = (InputStream) conn.getContent();

            try {
                doc = builder.build(in);
            }
            catch (ParsingException pe) {
                System.out.println("ERROR: " + pe.getMessage());
                // A malformed reply surfaces as an unchecked RuntimeException rather than a
                // VelnemexException.
                throw new RuntimeException(pe);
            }
            finally {
                try {
                    if (in != null) {
                        in.close();
                    }
                }
                catch (IOException ioe) {
                    // do nothing
                }
            }

            root = doc.getRootElement();

            Element responseCodeNode = root.getFirstChildElement("ResponseCode");
            // A missing ResponseCode element causes a NullPointerException, and non-numeric text
            // causes a NumberFormatException.
            responseCode = Integer.parseInt(responseCodeNode.getValue());

            // session not found: log in again and re-execute
            if (responseCode == ResponseCode.SessionNotFound.getResponseCode()) {
                accountLogin.login();
            }
        } while (responseCode == ResponseCode.SessionNotFound.getResponseCode());

        // Only 0 counts as success. Any other code is raised together with the server's
        // ErrorMessage text.
        if (responseCode != 0) {
            String errorMessage = root.getFirstChildElement("ErrorMessage").getValue();

            throw new VelnemexException(responseCode, errorMessage);
        }

        return root;
    } // getVelnemexApiResponse
}
