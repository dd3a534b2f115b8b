/*
 * Wraps a cause exception and can also carry the local file involved; the cause-only constructor
 * leaves that file null.
 */
package com.velnemex.sdk.session;

public class RetryException extends Exception
{
    private java.io.File file;
    public RetryException(java.io.File file, Exception ex)
    {
        super(ex);
        this.file = file;
    }

    public RetryException(Exception ex)
    {
        super(ex);
        this.file = null;
    }

    public java.io.File getFile()
    {
        return this.file;
    }
}
