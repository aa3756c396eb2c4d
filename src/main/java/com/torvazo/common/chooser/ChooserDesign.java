/*
 * Lists three chooser layouts, each with an integer code, and maps each to a light- or dark-theme
 * drawable resource id. next() cycles the layouts in a fixed loop, and fromCode() turns a code
 * back into a constant.
 */
package com.torvazo.common.chooser;

import com.torvazo.common.ResourceIds;

public enum ChooserDesign {

    LIST(1),
    LIST_WITH_DETAILS(2),
    GRID(3);

    /**
     * Integer identifier matched by fromCode; codes must stay unique for that lookup to be
     * unambiguous.
     */
    public int code;

    ChooserDesign(int code) {
        this.code = code;
    }

    /**
     * True for both list layouts; only GRID returns false.
     */
    public boolean isList() {
        return this == LIST || this == LIST_WITH_DETAILS;
    }

    /**
     * Picks the drawable id by design and theme, e.g. GRID with isLightTheme false gives
     * dark_design_grid; the default branch throws only if a constant is added without a case.
     */
    public int getTitleRes(boolean isLightTheme) {
        final int res;

        switch (this) {
            case LIST:
                res = isLightTheme ?
                        ResourceIds.DrawableRes.light_design_list :
                        ResourceIds.DrawableRes.dark_design_list;
                break;
            case LIST_WITH_DETAILS:
                res = isLightTheme ?
                        ResourceIds.DrawableRes.light_design_list_with_details :
                        ResourceIds.DrawableRes.dark_design_list_with_details;
                break;
            case GRID:
                res = isLightTheme ?
                        ResourceIds.DrawableRes.light_design_grid :
                        ResourceIds.DrawableRes.dark_design_grid;
                break;
            default:
                throw new IllegalArgumentException("Unk. chooser design: " + this);
        }
        return res;
    }

    /**
     * Cycles LIST to LIST_WITH_DETAILS to GRID and back to LIST, so three calls return the
     * starting design.
     */
    public ChooserDesign next() {
        final ChooserDesign next;
        switch (this) {
            case LIST:
                next = LIST_WITH_DETAILS;
                break;
            case LIST_WITH_DETAILS:
                next = GRID;
                break;
            case GRID:
                next = LIST;
                break;
            default:
                throw new IllegalArgumentException("Unk. chooser design: " + this);
        }
        return next;
    }

    /**
     * Linear search over the constants; an unknown code such as 0 returns null, so callers must
     * handle null.
     */
    public static ChooserDesign fromCode(int code) {
        for (ChooserDesign design : ChooserDesign.values()) {
            if (design.code == code) {
                return design;
            }
        }
        return null;
    }
}
