/*
 * Single-method interface mapping one StorageFile to another, usable as a lambda.
 */
package com.torvazo.common.chooser;

import com.torvazo.common.StorageFile;

public interface FileMapper {

    StorageFile map(StorageFile file);
}
