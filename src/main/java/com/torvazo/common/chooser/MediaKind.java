/*
 * Media kinds with integer codes, convertible from an ItemType, a StorageFile or a path string;
 * the path form wraps the path in a new StorageFile first.
 */
package com.torvazo.common.chooser;

import com.torvazo.common.FileUtils;
import com.torvazo.common.StorageFile;

public enum MediaKind {
    IMAGE(1),
    VIDEO(2),
    AUDIO(3),
    DOC(4);

    public final int code;

    MediaKind(int code) {
        this.code = code;
    }

    /**
     * Only IMAGE, VIDEO and AUDIO map across; HTTP_IMAGE, APP, GROUP or null give null, and DOC is
     * never returned here.
     */
    public static MediaKind fromItemType(ItemType itemType) {

        if (itemType != null) {
            switch (itemType) {
                case IMAGE:
                    return IMAGE;
                case VIDEO:
                    return VIDEO;
                case AUDIO:
                    return AUDIO;
            }
        }
        return null;
    }

    public static MediaKind fromFile(StorageFile file) {
        return FileUtils.getFileMediaType(file);
    }

    public static MediaKind fromPath(String path) {
        return fromFile(new StorageFile(path));
    }
}
