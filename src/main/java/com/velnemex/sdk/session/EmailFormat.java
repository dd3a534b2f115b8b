/*
 * Defines two email formats, each holding a lowercase string that getEmailFormat returns.
 */
package com.velnemex.sdk.session;

public enum EmailFormat {
    Text("text"),
    HTML("html");

    private String emailFormat;
    EmailFormat(String emailFormat)
    {
        this.emailFormat = emailFormat;
    }
    public String getEmailFormat()
    {
        return emailFormat;
    }
}
