/*
 * Byte units whose multipliers are powers of 1024, from 1 for BYTES up to 1024^4 for TB.
 */
package com.torvazo.common.chooser;

public enum ByteUnit {
    BYTES("bytes", 1),
    /**
     * Reads the earlier constant's multiplier, which declaration order has already initialized.
     */
    KB("KB", BYTES.multiplier * 1024),
    MB("MB", KB.multiplier * 1024),
    GB("GB", MB.multiplier * 1024),
    TB("TB", GB.multiplier * 1024);

    public String label;
    public long multiplier;

    ByteUnit(String label, long multiplier) {
        this.label = label;
        this.multiplier = multiplier;
    }
}
