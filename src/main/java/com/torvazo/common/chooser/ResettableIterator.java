/*
 * Extends Iterator with a single reset() method and no other members.
 */
package com.torvazo.common.chooser;

import java.util.Iterator;

public interface ResettableIterator<E> extends Iterator<E> {
    void reset();
}
