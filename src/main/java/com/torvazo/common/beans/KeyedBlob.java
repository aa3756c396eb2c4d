/*
 * Pairs a string key with a byte array, with a copy method that clone also returns.
 */
package com.torvazo.common.beans;

public class KeyedBlob {

    private final String key;
    private final byte[] data;

    @Override
    public Object clone() {
        return copy();
    }

    public KeyedBlob(String key, byte[] data) {
        this.key = key;
        this.data = data;
    }

    public String getKey() {
        return key;
    }

    public byte[] getData() {
        return data;
    }

    /**
     * The copy holds the same data array as the original, so a change to its bytes shows through
     * both objects.
     */
    public KeyedBlob copy() {
        return new KeyedBlob(key, data);
    }
}
