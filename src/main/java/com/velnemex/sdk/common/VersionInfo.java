/*
 * Gives a fixed SDK version string, and on each call reads java.version, os.name and os.version
 * from the system properties; the OS text joins name and version with one space, e.g. "Linux 6.1".
 */
package com.velnemex.sdk.common;

/**
 * Versions named in the SDK's User-Agent.
 */
public final class VersionInfo
{
    private static final String VELNEMEX_SDK_VERSION = "1.0.0";

    private VersionInfo() { }

    public static String getVelnemexSDKVersion()
    {
        return VELNEMEX_SDK_VERSION;
    }

    public static String getJavaVersion()
    {
        return System.getProperty("java.version");
    }

    public static String getOSNameAndVersion()
    {
        return System.getProperty("os.name") + " " + System.getProperty("os.version");
    }
}
