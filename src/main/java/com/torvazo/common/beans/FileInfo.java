/*
 * Groups what is known about one stored file: its handle, byte length, modified time and duration.
 * All of these are final fields that the constructor sets once.
 */
package com.torvazo.common.beans;

import com.torvazo.common.StorageFile;

/**
 * Immutable; id and orientation are stored but no getter exposes them.
 */
public class FileInfo {
    private final long id;
    private final StorageFile file;
    private final long length;
    private final long modified;
    /**
     * The class applies no unit or range check to duration, length or modified; each value is kept
     * exactly as passed.
     */
    private final long duration;
    private final int orientation;

    public FileInfo(long id, StorageFile file, long length, long modified, long duration, int orientation) {
        this.id = id;
        this.file = file;
        this.length = length;
        this.modified = modified;
        this.duration = duration;
        this.orientation = orientation;
    }

    public StorageFile getFile() {
        return file;
    }

    public long getLength() {
        return length;
    }

    public long getModified() {
        return modified;
    }

    public long getDuration() {
        return duration;
    }
}
