/*
 * Returns a media kind and a label. The class itself never assigns either field, so a new instance
 * returns null for both.
 */
package com.torvazo.common.beans;

import com.torvazo.common.chooser.MediaKind;

public class SourceSpec {
    private MediaKind kind;
    private String label;

    public MediaKind getKind() {
        return kind;
    }

    public String getLabel() {
        return label;
    }
}
