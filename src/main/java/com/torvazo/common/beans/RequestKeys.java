/*
 * Holds a non-blank base key plus two keys derived from it by appending -lr and -lu, so "feed"
 * gives "feed-lr" and "feed-lu"; the constructor throws IllegalArgumentException when
 * AppUtils.isBlank rejects the key.
 */
package com.torvazo.common.beans;

import com.torvazo.common.AppUtils;

public class RequestKeys {
    private final String key;
    private final String lrKey;
    private final String luKey;

    public RequestKeys(String key) {
        if (AppUtils.isBlank(key)) {
            throw new IllegalArgumentException("Invalid request key: " + key);
        }
        this.key = key;
        this.lrKey = key + "-lr";
        this.luKey = key + "-lu";
    }

    public String getKey() {
        return key;
    }

    public String getLrKey() {
        return lrKey;
    }

    public String getLuKey() {
        return luKey;
    }

    @Override
    public String toString() {
        return this.key;
    }
}
