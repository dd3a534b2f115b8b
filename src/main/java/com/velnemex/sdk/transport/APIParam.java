package com.velnemex.sdk.transport;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * One name and value of a command's POST body.
 */
public class APIParam
{
    private String name;
    private String value;

    public APIParam(String name, String value)
    {
        this.name = name;
        this.value = value;
    }

    /**
     * Gives "name=value" with the value URL-encoded as UTF-8, or an empty string when the value is
     * null, so that Transport leaves the parameter out. An empty value still gives "name=".
     */
    @Override
    public String toString()
    {
        if (value == null)
        {
            return "";
        }
        // Form encoding turns a space into '+'. The name is written as given, unencoded, so it
        // must already be valid in a query.
        return name + "=" + URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
