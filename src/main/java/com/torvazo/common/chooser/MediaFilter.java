/*
 * Media filters with integer codes 1 to 7; fromCode scans them in order and returns null for any
 * code outside that range.
 */
package com.torvazo.common.chooser;

public enum MediaFilter {

    ANY(1),
    IMAGE(2),
    AUDIO(3),
    VIDEO(4),
    APP(5),
    DOC(6),
    UNK(7);

    public final int code;

    MediaFilter(int code) {
        this.code = code;
    }

    public static MediaFilter fromCode(int code) {
        for (MediaFilter type : MediaFilter.values()) {
            if (type.code == code) {
                return type;
            }
        }
        return null;
    }
}
