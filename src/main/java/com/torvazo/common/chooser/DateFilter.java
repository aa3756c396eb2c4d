/*
 * Date-range filters with integer codes from 1 to 8; fromCode searches them linearly and returns
 * null when no constant matches.
 */
package com.torvazo.common.chooser;

public enum DateFilter {

    ANY(1),
    TODAY(2),
    YESTERDAY(3),
    THIS_WEEK(4),
    THIS_MONTH(5),
    THIS_YEAR(6),
    PAST_YEARS(7),
    CUSTOM(8);

    public final int code;

    DateFilter(int code) {
        this.code = code;
    }

    public static DateFilter fromCode(int code) {
        for (DateFilter dateFilter : values()) {
            if (dateFilter.code == code) {
                return dateFilter;
            }
        }
        return null;
    }
}
