/*
 * Size-range filters with integer codes 1 to 6 and display labels; ANY and CUSTOM carry a null
 * label, and fromCode returns null for unmatched codes.
 */
package com.torvazo.common.chooser;

public enum SizeFilter {

    ANY(1, null),
    FROM_0_TO_1_MB(2, "0 - 1 MB"),
    FROM_1_TO_10_MB(3, "1 - 10 MB"),
    FROM_10_TO_100_MB(4, "10 - 100 MB"),
    GREATER_100_MB(5, "> 100 MB"),
    CUSTOM(6, null);

    public final int code;
    private final String label;

    SizeFilter(int code, String label) {
        this.code = code;
        this.label = label;
    }

    public static SizeFilter fromCode(int code) {
        for (SizeFilter sizeFilter : SizeFilter.values()) {
            if (sizeFilter.code == code) {
                return sizeFilter;
            }
        }
        return null;
    }
}
