/*
 * Loads thumbnails into ImageViews in the background. load first checks the key's dirty flag and
 * the ThumbnailCache, and only on a miss starts a ThumbLoadTask on a private thread pool. While a
 * task runs, its view holds an AsyncThumbDrawable placeholder that points weakly to that task. A
 * new request for the same view can then find and cancel an older task for a different key, and a
 * finished task draws only if it is still the view's task. Workers block on pauseLock while
 * suspended and skip work while paused. Results are stored back into the ThumbnailCache and
 * reported through the optional ImageLoadListener.
 */
package com.torvazo.common;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.torvazo.common.beans.CacheKey;
import com.torvazo.common.beans.CancelFlag;
import com.torvazo.common.chooser.ExtractMode;
import com.torvazo.common.chooser.ThumbSize;
import com.torvazo.common.chooser.ThumbnailCache;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ImageLoader {

    private static final String TAG = ImageLoader.class.getName();

    private final Context context;

    private final ThumbnailCache thumbSource;

    private final ThumbExtractor thumbExtractor;

    /**
     * Monitor that workers wait on while suspended is true; setSuspended(false) and onCancelled
     * call notifyAll on it.
     */
    private final Object pauseLock = new Object();

    /**
     * Placeholder bitmaps keyed by CacheKey type, decoded once per type in loadBitmap and recycled
     * in release.
     */
    private final Map<Integer, Bitmap> bitmapCache = new HashMap<>();

    private ImageLoadListener listener;

    private int loadingResId = ResourceIds.DrawableRes.loading;

    private int unknownResId = ResourceIds.DrawableRes.unk_file;

    /**
     * Volatile because worker threads read it in shouldAbort while setPaused writes it from
     * another thread.
     */
    private volatile boolean paused;

    /**
     * Guarded by pauseLock; workers block at the start of doInBackground while it is true.
     */
    private boolean suspended;

    private boolean released;

    /**
     * Passed unchanged to the cache's onRequest by every task started after it is set.
     */
    private boolean forceRefresh;

    public ImageLoader(Context context, ThumbnailCache thumbSource) {
        this.context = context;
        this.thumbSource = thumbSource;
        this.thumbExtractor = new ThumbExtractor(context, ExtractMode.EXTRACT_SMALL_AND_MEDIUM, thumbSource.getCache());
        // Creates a new pool of thread objects
        BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<>(10);
        ThreadFactory threadFactory = new ThreadFactory() {

            private final AtomicInteger counter = new AtomicInteger(1);

            public Thread newThread(Runnable r) {
                // Threads are numbered from 1 in creation order, e.g. AsyncTask #1, AsyncTask #2.
                return new Thread(r, "AsyncTask #" + counter.getAndIncrement());
            }
        };
        // Five core threads run tasks first, then up to 10 wait in the queue, then extra threads
        // start up to 128 and die after 1 idle second; past that DiscardOldestPolicy drops the
        // oldest queued task.
        executor = new ThreadPoolExecutor(5, 128, 1, TimeUnit.SECONDS,
                workQueue, threadFactory, new ThreadPoolExecutor.DiscardOldestPolicy());
    }

    /**
     * A dirty key goes straight to the failure path of showResult without touching the cache or
     * pool, a cache hit is shown at once, and only a miss starts a task. It runs view and
     * AsyncTask calls directly, so it belongs on the UI thread.
     */
    public void load(ImageView target, final CacheKey thumbInfo, ThumbSize thumbSize) {
        if (released) {
            Logger.error(TAG, "Process already released!");
        } else if (thumbInfo.isDirty()) {
            showResult(target, thumbInfo, null);
        } else {
            BitmapDrawable cachedBitmap;
            if ((cachedBitmap = thumbSource.get(thumbInfo.getFileId(), thumbSize)) != null) {
                showResult(target, thumbInfo, cachedBitmap);
            } else {
                startLoad(target, thumbInfo, thumbSize);
            }
        }
    }

    /**
     * Also clears suspension, so any pause change wakes blocked workers; paused ones then skip
     * their loading steps through shouldAbort.
     */
    public void setPaused(boolean paused) {
        this.paused = paused;
        setSuspended(false);
    }

    /**
     * Only a false value notifies, releasing workers blocked in doInBackground.
     */
    public void setSuspended(boolean suspended) {
        synchronized (pauseLock) {
            this.suspended = suspended;
            if (!this.suspended) {
                pauseLock.notifyAll();
            }
        }
    }

    /**
     * After this, load only logs an error. Pausing first makes running workers skip their
     * remaining steps. shutdown still runs tasks already submitted but accepts no new ones.
     */
    public void release() {
        this.released = true;
        this.setPaused(true);
        thumbSource.clear();
        for (Bitmap bitmap : bitmapCache.values()) {
            if (bitmap != null) {
                bitmap.recycle();
            }
        }
        bitmapCache.clear();
        executor.shutdown();
        System.gc();
    }

    public void setForceRefresh(boolean forceRefresh) {
        this.forceRefresh = forceRefresh;
    }

    public void setListener(ImageLoadListener listener) {
        this.listener = listener;
    }

    public ThumbExtractor getThumbExtractor() {
        return thumbExtractor;
    }

    /**
     * The placeholder is set before execution, so getTask on the view already returns this task
     * when the worker checks getAttachedView.
     */
    private void startLoad(ImageView target, CacheKey thumbInfo, ThumbSize thumbSize) {
        if (shouldLoad(target, thumbInfo)) {
            ThumbLoadTask task = new ThumbLoadTask(target, thumbInfo, thumbSize);
            setLoadingDrawable(target, thumbInfo, thumbSize, task);
            task.executeOnExecutor(executor);
        }
    }

    /**
     * Returns false when the view's current task already targets an equal key, avoiding a
     * duplicate load. A task for another key is cancelled with interruption, and loading then
     * proceeds unless the loader is released.
     */
    private boolean shouldLoad(ImageView target, CacheKey thumbInfo) {
        ThumbLoadTask potentialTask = getTask(target);
        if (potentialTask != null) {
            if (potentialTask.thumbInfo == null || !potentialTask.thumbInfo.equals(thumbInfo)) {
                potentialTask.cancel(true);
                Logger.debug(TAG, "cancelPotential - cancelled work for: " + thumbInfo);
            } else {
                return false;
            }
        }
        return !released;
    }

    /**
     * A listener value of 0 means no override and falls back to loadingResId.
     */
    private int getLoadingResId(CacheKey thumbInfo) {
        int resId = listener != null ? listener.getLoadingResId(thumbInfo) : 0;
        return resId == 0 ? loadingResId : resId;
    }

    /**
     * Because the map is keyed by type only, the first placeholder decoded for a type is reused
     * for all later keys of that type, whatever the listener returns for them.
     */
    private Bitmap loadBitmap(CacheKey thumbInfo, ThumbSize thumbSize) {
        Bitmap bmOut = bitmapCache.get(thumbInfo.getType());
        if (bmOut == null) {
            int resId = getLoadingResId(thumbInfo);
            bmOut = BitmapUtils.decodeResourceSampled(context.getResources(), resId,
                    thumbExtractor.getThumbCache().getThumbnailSize(thumbSize), false);
            bitmapCache.put(thumbInfo.getType(), bmOut);
        }
        return bmOut;
    }

    /**
     * Returns null for a null view, for a view without an AsyncThumbDrawable, or when the
     * drawable's task has been garbage collected.
     */
    private ThumbLoadTask getTask(ImageView imageView) {
        if (imageView != null) {
            Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncThumbDrawable) {
                AsyncThumbDrawable downloadedDrawable = (AsyncThumbDrawable) drawable;
                return downloadedDrawable.getTask();
            }
        }
        return null;
    }

    private void setLoadingDrawable(ImageView target, CacheKey thumbInfo, ThumbSize thumbSize, ThumbLoadTask task) {
        Bitmap loading = loadBitmap(thumbInfo, thumbSize);
        AsyncThumbDrawable asyncDrawable = new AsyncThumbDrawable(target.getResources(), loading, task);
        target.setImageDrawable(asyncDrawable);
    }

    /**
     * On a null result the listener's onThumbFailed decides what is drawn; with no listener, the
     * view shows unknownResId.
     */
    private synchronized void showResult(ImageView target, CacheKey thumbInfo, BitmapDrawable result) {
        if (result != null) {
            target.setImageDrawable(result);
            if (listener != null) {
                listener.onThumbLoaded(target, thumbInfo);
            }
        } else {
            if (listener != null) {
                listener.onThumbFailed(target, thumbInfo);
            } else {
                target.setImageResource(unknownResId);
            }
        }
    }

    /**
     * Created in the constructor and shut down by release.
     */
    public final ThreadPoolExecutor executor;

    /**
     * One load of one key at one size for one view; the view is held weakly so the task does not
     * keep it alive.
     */
    private class ThumbLoadTask extends AsyncTask<Void, Void, BitmapDrawable> {

        /**
         * Handed to the cache's onRequest; onCancelled sets it.
         */
        private final CancelFlag cancelState = new CancelFlag();

        private final CacheKey thumbInfo;

        private final ThumbSize thumbSize;

        private final WeakReference<ImageView> viewRef;

        private ThumbLoadTask(ImageView view, CacheKey thumbInfo, ThumbSize thumbSize) {
            this.viewRef = new WeakReference<>(view);
            this.thumbInfo = thumbInfo;
            this.thumbSize = thumbSize;
        }

        // Loads the thumbnail, run in the task thread
        @Override
        protected BitmapDrawable doInBackground(Void... params) {

            BitmapDrawable result = null;

            // Wait here while suspended
            synchronized (pauseLock) {
                // cancel(true) interrupts this thread, so wait throws, the exception is ignored
                // and isCancelled ends the loop; the while also repeats after spurious wakeups.
                while (suspended && !isCancelled()) {
                    try {
                        pauseLock.wait();
                    } catch (InterruptedException ignored) {

                    }
                }
            }
            // Skip the stored thumbnail if paused, cancelled or the view now belongs to another task
            Bitmap thumbData = null;
            if (!shouldAbort() && thumbSource.getCache() != null) {
                // false from onRequest leads to decoding the stored copy; true counts as a miss
                // and is reported through onFailed.
                if (!thumbSource.getCache().onRequest(thumbInfo, forceRefresh, cancelState)) {
                    if (!shouldAbort()) {
                        thumbData = thumbSource.getCache().decode(thumbInfo, thumbSize,
                                thumbExtractor.getThumbCache().getThumbnailSize(thumbSize));
                    }
                } else {
                    thumbSource.getCache().onFailed(thumbInfo);
                    Logger.debug(TAG, "Missing thumb: " + thumbInfo);
                }
            }
            // Falls back to extraction when the cache gave no bitmap, whether after a miss, a
            // failed decode or a skipped cache step, unless the task should abort.
            if (thumbData == null && !shouldAbort()) {
                thumbData = thumbExtractor.loadThumb(thumbInfo, thumbSize);
            }
            if (thumbData != null) {
                result = new BitmapDrawable(context.getResources(), thumbData);
            }
            if (result != null) {
                // Storing under file id and size lets the next load of this key hit the cache
                // without a task.
                thumbSource.put(thumbInfo.getFileId(), thumbSize, result);
            }
            return result;
        }

        // Once the image is processed, associates it to the imageView
        @Override
        protected void onPostExecute(BitmapDrawable result) {
            // A view now owned by another task, or already collected, gets nothing. A failure
            // marks the key dirty only when not paused or cancelled, so the next load of that key
            // takes load's dirty branch without retrying.
            ImageView view = getAttachedView();
            if (view != null) {
                showResult(view, thumbInfo, result);
                if (result == null && !paused && !isCancelled()) {
                    thumbInfo.setDirty(true);
                }
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            cancelState.setCancelled(true);
            synchronized (pauseLock) {
                pauseLock.notifyAll();
            }
        }

        /**
         * Identity check against the view's current placeholder task; a reused view whose drawable
         * changed yields null.
         */
        private ImageView getAttachedView() {
            ImageView imageView = viewRef.get();
            return this == getTask(imageView) ? imageView : null;
        }

        /**
         * Checked between steps so that a pause, a cancellation or a reassigned view stops further
         * work early.
         */
        private boolean shouldAbort() {
            return paused || isCancelled() || getAttachedView() == null;
        }
    }

    // A placeholder Drawable that is attached to the imageView while the thumbnail is loading.
    // Content of this drawable is a task reference to extract it later when needed.
    private static class AsyncThumbDrawable extends BitmapDrawable {

        /**
         * Weak, so the placeholder does not keep its task alive; after collection getTask returns
         * null.
         */
        private final WeakReference<ThumbLoadTask> taskRef;

        private AsyncThumbDrawable(Resources resources, Bitmap bitmap, ThumbLoadTask task) {
            super(resources, bitmap);
            this.taskRef = new WeakReference<ThumbLoadTask>(task);
        }

        private ThumbLoadTask getTask() {
            return taskRef.get();
        }
    }

    /**
     * getLoadingResId may return 0 to keep the default placeholder; onThumbFailed replaces the
     * default unknown image.
     */
    public interface ImageLoadListener {

        int getLoadingResId(CacheKey thumbInfo);

        void onThumbLoaded(ImageView view, CacheKey thumbInfo);

        void onThumbFailed(ImageView view, CacheKey thumbInfo);
    }

}
