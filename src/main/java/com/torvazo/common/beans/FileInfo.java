package com.torvazo.common.beans;

import com.torvazo.common.StorageFile;

/**
 * Immutable; id and kind are stored but no getter exposes them.
 */
public class FileInfo {
    private final long id;
    private final StorageFile file;
    private final long length;
    private final long modified;
    private final long digest;
    private final int kind;

    public FileInfo(long id, StorageFile file, long length, long modified, long digest, int kind) {
        this.id = id;
        this.file = file;
        this.length = length;
        this.modified = modified;
        this.digest = digest;
        this.kind = kind;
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

    public long getDigest() {
        return digest;
    }
}
