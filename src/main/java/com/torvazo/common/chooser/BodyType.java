/*
 * Enumerates four body kinds as plain constants without fields or methods.
 */
package com.torvazo.common.chooser;

public enum BodyType {
    NONE,
    ENCODED,
    MULTIPART,
    EMPTY
}
