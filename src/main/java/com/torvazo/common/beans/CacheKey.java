/*
 * Identifies a cached bitmap by file id and carries a type code, a compression format, an optional
 * extra object and a mutable dirty flag. Equality and hashing use only fileId, so keys that differ
 * only in type, format, extra or dirty count as the same key in a hash map.
 */
package com.torvazo.common.beans;

import android.graphics.Bitmap;

import com.torvazo.common.FileUtils;
import com.torvazo.common.StorageFile;

public class CacheKey {
    private final int type;
    private final Bitmap.CompressFormat format;
    private final String fileId;
    private final Object extra;
    private boolean dirty;

    public CacheKey(int type, Bitmap.CompressFormat format, String fileId, Object extra) {
        this.type = type;
        this.format = format;
        this.fileId = fileId;
        this.extra = extra;
    }

    public CacheKey(int type, Bitmap.CompressFormat format, String fileId) {
        this(type, format, fileId, null);
    }

    public int getType() {
        return type;
    }

    public String getFileId() {
        return fileId;
    }

    public Bitmap.CompressFormat getFormat() {
        return format;
    }

    public Object getExtra() {
        return extra;
    }

    public boolean isDirty() {
        return dirty;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    /**
     * Chooses PNG for the extensions "png" and "apk", ignoring case. Any other value falls to
     * JPEG, and so does null, because equalsIgnoreCase returns false for a null argument.
     */
    public static Bitmap.CompressFormat formatForExtension(String ext) {
        return "png".equalsIgnoreCase(ext) || "apk".equalsIgnoreCase(ext)
                ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
    }

    public static Bitmap.CompressFormat formatForFile(StorageFile f) {
        return formatForExtension(FileUtils.getFileExtension(f));
    }

    @Override
    public boolean equals(Object o) {
        // fileId must not be null here or in hashCode; with a null fileId both throw
        // NullPointerException.
        return this == o || (o instanceof CacheKey && this.fileId.equals(((CacheKey) o).fileId));
    }

    @Override
    public int hashCode() {
        return this.fileId.hashCode();
    }

    @Override
    public String toString() {
        return "{type=" + type + ", fileId='" + fileId + "', extra=" + extra + "}";
    }
}
