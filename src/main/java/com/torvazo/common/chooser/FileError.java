/*
 * Enumerates five file error categories as plain constants without data.
 */
package com.torvazo.common.chooser;

public enum FileError {
    UNABLE_CREATE_FILE,
    NOT_ENOUGH_SPACE,
    WRITE_ERROR,
    READ_ERROR,
    UNKNOWN_ERROR
}
