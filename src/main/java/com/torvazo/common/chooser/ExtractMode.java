/*
 * Enumerates five extraction modes as plain constants with no fields or behavior.
 */
package com.torvazo.common.chooser;

public enum ExtractMode {
    NO_EXTRACT,
    EXTRACT_SMALL,
    EXTRACT_SMALL_AND_MEDIUM,
    EXTRACT_ALL,
    EXTRACT_THUMB_TYPE
}
