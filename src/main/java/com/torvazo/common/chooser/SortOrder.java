/*
 * Eight sort orders, four keys each in ascending and descending form, with integer codes 1 to 8
 * and a light- or dark-theme drawable per order. fromCode restores a constant from its code, and
 * getLabelRes picks the icon for the current theme.
 */
package com.torvazo.common.chooser;

import com.torvazo.common.ResourceIds;

public enum SortOrder {

    /**
     * Codes 1 to 4 are the UP variants and 5 to 8 the DOWN variants of the same keys, in the same
     * key order.
     */
    UP_NAME(1),
    UP_TIME(2),
    UP_SIZE(3),
    UP_TYPE(4),
    DOWN_NAME(5),
    DOWN_TIME(6),
    DOWN_SIZE(7),
    DOWN_TYPE(8);

    /**
     * Matched by fromCode, so each code must stay unique.
     */
    public int code;

    SortOrder(int code) {
        this.code = code;
    }

    /**
     * Linear scan; codes outside 1 to 8 return null rather than throwing.
     */
    public static SortOrder fromCode(int code) {
        for (SortOrder sort : SortOrder.values()) {
            if (sort.code == code) {
                return sort;
            }
        }
        return null;
    }

    /**
     * Returns an id from the drawable resources, e.g. DOWN_SIZE with isLightTheme true gives
     * light_order_down_size; the default branch throws only if a constant lacks a case.
     */
    public int getLabelRes(boolean isLightTheme) {
        final int res;

        switch (this) {
            case UP_NAME:
                res = isLightTheme ?
                        ResourceIds.DrawableRes.light_order_up_name :
                        ResourceIds.DrawableRes.dark_order_up_name;
                break;
            case UP_TIME:
                res = isLightTheme ?
                        ResourceIds.DrawableRes.light_order_up_time :
                        ResourceIds.DrawableRes.dark_order_up_time;
                break;
            case UP_SIZE:
                res = isLightTheme ?
                        ResourceIds.DrawableRes.light_order_up_size :
                        ResourceIds.DrawableRes.dark_order_up_size;
                break;
            case UP_TYPE:
                res = isLightTheme ?
                        ResourceIds.DrawableRes.light_order_up_type :
                        ResourceIds.DrawableRes.dark_order_up_type;
                break;
            case DOWN_NAME:
                res = isLightTheme ?
                        ResourceIds.DrawableRes.light_order_down_name :
                        ResourceIds.DrawableRes.dark_order_down_name;
                break;
            case DOWN_TIME:
                res = isLightTheme ?
                        ResourceIds.DrawableRes.light_order_down_time :
                        ResourceIds.DrawableRes.dark_order_down_time;
                break;
            case DOWN_SIZE:
                res = isLightTheme ?
                        ResourceIds.DrawableRes.light_order_down_size :
                        ResourceIds.DrawableRes.dark_order_down_size;
                break;
            case DOWN_TYPE:
                res = isLightTheme ?
                        ResourceIds.DrawableRes.light_order_down_type :
                        ResourceIds.DrawableRes.dark_order_down_type;
                break;
            default:
                throw new IllegalArgumentException("Unk. chooser order: " + this);
        }
        return res;
    }
}
