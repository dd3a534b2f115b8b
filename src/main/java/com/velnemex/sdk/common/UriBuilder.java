package com.velnemex.sdk.common;

import java.util.Locale;

/**
 * Builds a URI from a string that may lack its scheme ("host/path?query" means http), and lets the
 * scheme and port be changed. The path and query are kept as given.
 */
public class UriBuilder
{
    private String scheme = "http";
    private String host;
    private int port = -1;
    private String pathAndQuery = "";

    public UriBuilder(String uri)
    {
        String rest = uri;
        // Without "://" the scheme stays http.
        int schemeEnd = uri.indexOf("://");
        if (schemeEnd >= 0)
        {
            setScheme(uri.substring(0, schemeEnd));
            rest = uri.substring(schemeEnd + 3);
        }
        int authorityEnd = rest.length();
        // The authority ends at the first '/', '?' or '#'. For example, "h:8080?q" gives the host
        // "h:8080" and the rest "?q".
        for (char delimiter : new char[] { '/', '?', '#' })
        {
            int idx = rest.indexOf(delimiter);
            if (idx >= 0 && idx < authorityEnd)
            {
                authorityEnd = idx;
            }
        }
        host = rest.substring(0, authorityEnd);
        pathAndQuery = rest.substring(authorityEnd);
        int colon = host.lastIndexOf(':');
        // Only a colon after the last ']' starts a port, so "[::1]" keeps its colons and
        // "[::1]:81" gives port 81. A port that is not a number throws NumberFormatException.
        if (colon >= 0 && colon > host.lastIndexOf(']'))
        {
            port = Integer.parseInt(host.substring(colon + 1));
            host = host.substring(0, colon);
        }
    }

    public void setScheme(String scheme)
    {
        // Locale.ROOT keeps lower-casing independent of the default locale.
        this.scheme = scheme.toLowerCase(Locale.ROOT);
    }

    /**
     * @param port The port, or -1 for the scheme's default.
     */
    public void setPort(int port)
    {
        this.port = port;
    }

    @Override
    public String toString()
    {
        return scheme + "://" + host + ((port < 0) ? "" : ":" + port) + pathAndQuery;
    }
}
