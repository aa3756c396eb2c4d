/*
 * Holds one app-wide flag, ENABLED, which always parses to true.
 */
package com.torvazo.common;

public final class Config {
    public static final boolean ENABLED =
            Boolean.parseBoolean("true");
}
