package com.torvazo.common.chooser;

/**
 * A task progress listener
 *
 * @param <T>  - type of the processed item
 * @param <R1> - type of the per-item result
 * @param <R2> - type of the error
 */
public interface ProgressListener<T, R1, R2> {

    /**
     * Called once all items are processed.
     */
    void onComplete();

    /**
     * Progress for the item at index current.
     */
    void onProgress(int current, long progress);

    void onItemProgress(int current, T object, long progress);

    void onItemDone(int current, T object, R1 result);

    /**
     * Reports the total progress amount.
     */
    void onTotal(long progress);

    void onError(R2 error);
}
