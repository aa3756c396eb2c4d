/*
 * Mutable row model shaped like ActionItem, with an added extra string. Two constructors choose a
 * label-based form or a code-based form. Every other method only reads or assigns a field, without
 * validation, so nulls and any progress number are kept as given.
 */
package com.torvazo.btaf.items;

import com.torvazo.common.beans.CacheKey;

/**
 * Like ActionItem, plus an extra string; value is fixed here, while label, extra, code, progress
 * and selection may change.
 */
public class StorageEntry {
    private int code, progress;
    private String label, extra;
    private final DeviceEntry source;
    private final String description, detail, value;
    /**
     * selected starts false in both forms and changes only through setSelected.
     */
    private boolean selected;
    /**
     * No constructor takes a thumbnail, so it is null until setThumbnail runs.
     */
    private CacheKey thumbnail;

    /**
     * Label-based form: code and progress stay 0 until set.
     */
    public StorageEntry(String label, DeviceEntry source, String description, String detail, String value, String extra){
        this.label = label;
        this.source = source;
        this.description = description;
        this.detail = detail;
        this.value = value;
        this.extra = extra;
    }

    /**
     * Code-based form: label stays null until setLabel is called. extra is stored here but can be
     * replaced later through setExtra.
     */
    public StorageEntry(int code, DeviceEntry source, String description, String detail, String value, String extra, int progress){
        this.code = code;
        this.source = source;
        this.description = description;
        this.detail = detail;
        this.value = value;
        this.extra = extra;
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

    public String getExtra() {
        return extra;
    }

    public boolean isSelected() {
        return selected;
    }

    public CacheKey getThumbnail() {
        return thumbnail;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setThumbnail(CacheKey thumbnail) {
        this.thumbnail = thumbnail;
    }
}
