/*
 * Pairs a relative server endpoint path with an isSecure flag; only code in this package can
 * construct one.
 */
package com.velnemex.sdk.transport;

public class APICommand
{
    private String cmdPath;
    private boolean isSecure;

    APICommand(String cmdPath, boolean isSecure)
    {
        this.cmdPath = cmdPath;
        this.isSecure = isSecure;
    }

    public String getCmdPath()
    {
        return cmdPath;
    }

    public boolean isSecure()
    {
        return isSecure;
    }
}
