package com.velnemex.sdk.common;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The SDK's logging, over java.util.logging. Messages are printf formats; a format without
 * arguments is logged as it is.
 */
public final class NLogger
{
    private static final Logger LOGGER = Logger.getLogger("com.velnemex.sdk");

    private NLogger() { }

    public static void log(Level level, String format, Object... args)
    {
        // The cast selects the Throwable overload, so the call does not take null as an entry of
        // args.
        log(level, format, (Throwable) null, args);
    }

    /**
     * A null format logs the exception alone.
     */
    public static void log(Level level, String format, Throwable thrown, Object... args)
    {
        // The check comes before formatting, so a level that is off costs no String.format.
        if (!LOGGER.isLoggable(level))
        {
            return;
        }
        // Without arguments the format never reaches String.format, so a message holding a '%' is
        // logged as written.
        String message = format;
        if (format == null)
        {
            message = (thrown == null) ? "" : thrown.toString();
        }
        else if (args != null && args.length > 0)
        {
            message = String.format(format, args);
        }
        LOGGER.log(level, message, thrown);
    }
}
