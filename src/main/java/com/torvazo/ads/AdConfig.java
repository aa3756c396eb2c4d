/*
 * Compile-time switch that makes ad requests register test devices.
 */
package com.torvazo.ads;

public final class AdConfig {

    public static final boolean testMode = Boolean.parseBoolean("true");
}
