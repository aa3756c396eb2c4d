/*
 * Item categories with integer codes, where GROUP uses 100, apart from the 1 to 5 range of the
 * other types. Converts from codes, MediaKind values and files, returning null when no mapping
 * exists.
 */
package com.torvazo.common.chooser;

import com.torvazo.common.FileUtils;
import com.torvazo.common.StorageFile;

public enum ItemType {
    IMAGE(1),
    VIDEO(2),
    AUDIO(3),
    HTTP_IMAGE(4),
    APP(5),
    GROUP(100);

    public final int code;

    ItemType(int code) {
        this.code = code;
    }

    /**
     * HTTP_IMAGE and GROUP are the only types not counted as file based.
     */
    public boolean isFileBased() {
        return this == ItemType.IMAGE || this == ItemType.VIDEO || this == ItemType.AUDIO || this == ItemType.APP;
    }

    public static ItemType fromCode(int code) {
        for (ItemType type : ItemType.values()) {
            if (type.code == code) {
                return type;
            }
        }
        return null;
    }

    /**
     * Maps only the three media kinds shared with ItemType; DOC or null yields null.
     */
    public static ItemType fromMediaKind(MediaKind kind) {

        if (kind != null) {
            switch (kind) {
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

    public static ItemType fromFile(StorageFile file) {
        return FileUtils.getFileCategoryOf(file);
    }
}
