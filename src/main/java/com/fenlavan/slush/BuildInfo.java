/*
 * Holds the build identifier that Slush writes to /var/log/java_version.
 */
package com.fenlavan.slush;

public class BuildInfo {
    public static final String VERSION = "02.22-0-g1f34a49";
}
