/*
 * Plain mutable row model tied to a DeviceEntry. Two constructors choose between a label-based
 * form and a code-based form. Every other method only reads or assigns a field, and none of them
 * validates or derives anything, so callers own each value, including nulls and out-of-range
 * progress.
 */
package com.torvazo.btaf.items;

import com.torvazo.common.beans.CacheKey;

/**
 * A selectable row tied to a DeviceEntry; source, description and detail are fixed, while code,
 * label, value, progress and selection may change.
 */
public class ActionItem {
    private int code, progress;
    private String label;
    private final DeviceEntry source;
    private final String description, detail;
    private String value;
    /**
     * selected starts false in both constructors and changes only through setSelected.
     */
    private boolean selected;
    /**
     * No constructor takes a thumbnail, so getThumbnail returns null until setThumbnail runs.
     */
    private CacheKey thumbnail;

    /**
     * Label-based form: code and progress stay 0 until set.
     */
    public ActionItem(String label, DeviceEntry source, String description, String detail, String value){
        this.label = label;
        this.source = source;
        this.description = description;
        this.detail = detail;
        this.value = value;
    }

    /**
     * Code-based form: label stays null until setLabel is called. Code and progress are stored as
     * given, with no range check.
     */
    public ActionItem(int code, DeviceEntry source, String description, String detail, String value, int progress){
        this.code = code;
        this.source = source;
        this.description = description;
        this.detail = detail;
        this.value = value;
        this.progress = progress;
    }

    public int getCode() {
        return code;
    }

    public int getProgress() {
        return progress;
    }

    public String getLabel() {
        return label;
    }

    public DeviceEntry getSource() {
        return source;
    }

    public String getDescription() {
        return description;
    }

    public String getDetail() {
        return detail;
    }

    public String getValue() {
        return value;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public CacheKey getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(CacheKey thumbnail) {
        this.thumbnail = thumbnail;
    }
}
