/*
 * Keeps the Android MediaStore in step with storage, on its own thread. run first walks every
 * MediaStore entry and deletes those whose files are gone, then, if paths were given, recurses
 * through them. It queues found files for a system scan and inserts missing ones directly.
 * Progress goes to an optional dialog (checkDatabase) and notification (showNotification); the
 * OperationResult shared with the dialog's buttons carries cancellation and outcome. The static
 * working flag lets only one scanner run at a time.
 */
package com.torvazo.common;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import com.torvazo.common.beans.NotificationBuilder;
import com.torvazo.common.beans.OperationResult;
import com.torvazo.common.chooser.Callbacks;
import com.torvazo.common.chooser.MediaKind;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MediaScanner extends Thread {

    private static final String TAG=MediaScanner.class.getName();

    /**
     * Checked and set in run under the class lock, so only one scanner passes.
     */
    private static volatile boolean working;

    private final Context context;
    private final ContentResolver resolver;

    private final ToastHandler errorLog;
    private final NotificationBuilder progressNotifier;
    private final ProgressDialogManager mediaNotifier;
    private final NotificationHelper notification;
    /**
     * Shared with the dialog's cancel button: done means the user cancelled, dismissed means the
     * run finished without cancelling, and neither set after run means it failed.
     */
    private final OperationResult state=new OperationResult();

    private final StorageFile[] scanPaths;
    /**
     * Filled in run before scanning starts; resolveDirectory matches against it by exact path
     * equality, so only these exact directories are pruned, along with everything under them.
     */
    private final List<StorageFile> excludedPaths=new ArrayList<>();

    /**
     * Counters are touched only by this thread; removedCount counts entries whose files are gone,
     * addedCount counts files inserted into the MediaStore.
     */
    private long startTime;
    private int totalCount;
    private int foundCount;
    private int addedCount;
    private int removedCount;

    /**
     * checkDatabase gates every dialog update and showNotification every notification call;
     * retryOnFailure picks between cancelling and showing a result notification after a run that
     * was not cancelled.
     */
    private boolean checkDatabase;
    private boolean showNotification;
    private boolean retryOnFailure=true;

    public MediaScanner(Context context, StorageFile... scanPaths) {
        this.context=context;
        this.scanPaths=scanPaths;
        this.resolver=context.getContentResolver();

        this.errorLog=new ToastHandler(context);

        this.progressNotifier=new NotificationBuilder(context);
        this.progressNotifier.setAllTexts(this.context.getString(ResourceIds.StringRes.scan_media));
        this.progressNotifier.setAllIcons(ResourceIds.DrawableRes.menu_refresh);
        this.progressNotifier.setCancelIcon(ResourceIds.DrawableRes.menu_refresh);

        mediaNotifier=new ProgressDialogManager(context,false);
        mediaNotifier.setCancelable(false);
        mediaNotifier.setStrings(progressNotifier);
        mediaNotifier.setState(state);

        // The notification id is taken from this thread's id, so scanners created separately get
        // separate notifications.
        notification=new NotificationHelper(context,(int)getId());
        notification.getBuilder().setOngoing(false);
        notification.setStrings(progressNotifier);

        // Cancelling only sets done; the scanning loops poll isDone and stop at their next check.
        mediaNotifier.setCancelButton(new Callbacks() {
            @Override
            public void run() {state.setDone(true);}
        });
        // Hiding only closes the dialog; the scan keeps running.
        mediaNotifier.setHideButton(new Callbacks() {
            @Override
            public void run() {
                mediaNotifier.hide();
            }
        },false);
    }

    public static boolean isWorking() {
        return working;
    }

    @Override
    public void run() {
        // Check and set happen under the class lock so two threads cannot both pass. The throw
        // comes before the try, so the finally that clears working never runs for the rejected
        // thread and the running scanner keeps its flag.
        synchronized (MediaScanner.class) {
            if (working) throw new IllegalStateException("Media already working!");
            working=true;
        }
        startTime=System.currentTimeMillis();

        Logger.info(TAG,"Mounting media ..");

        try {

            if (this.checkDatabase) {
                progressNotifier.setNegativeText(context.getString(ResourceIds.StringRes.checking_database));
                mediaNotifier.showWithDefaults();
                mediaNotifier.setPrimaryMessage(context.getString(ResourceIds.StringRes.checking_database));
                mediaNotifier.setPrimaryProgress(-1);
            }
            if (showNotification) {
                notification.showProgressWithText(null);
                notification.showTextWithDefaultIcon(context.getString(ResourceIds.StringRes.checking_database));
            }
            if (this.checkDatabase) {
                mediaNotifier.setPrimarySmallLeftText(context.getString(ResourceIds.StringRes.removed)+": "+removedCount);
                mediaNotifier.setPrimarySmallRightText(context.getString(ResourceIds.StringRes.added)+": "+addedCount);
            }
            // A failure while cleaning the database is logged only, and the directory scan still
            // runs.
            try {
                checkMediaStore();
            } catch (RuntimeException e) {
                Logger.error(TAG,"check media failed",e);
            }

            if (this.checkDatabase) {
                mediaNotifier.setPrimarySmallLeftText(context.getString(ResourceIds.StringRes.removed)+": "+removedCount);
            }

            if (scanPaths!=null && scanPaths.length>0) {

                // For each storage root, its Android folder and DCIM/.thumbnails are excluded from
                // the walk.
                for (StorageFile sdk : StoragePaths.getAllStorages(context)) {
                    //skip Android dir on storage
                    this.excludedPaths.add(new StorageFile(sdk,"Android"));
                    //skip thumbnails dir
                    this.excludedPaths.add(new StorageFile(sdk,"DCIM/.thumbnails"));
                }

                // Collects only files passed directly as scan paths; files found inside
                // directories are sent for scanning per directory by scanPath.
                List<String> acc=new ArrayList<>();
                for (StorageFile path : scanPaths) {
                    // Returning here still runs the finally, which sees done and reports the
                    // cancelled text.
                    if (state.isDone()) return;
                    if (this.checkDatabase) {
                        progressNotifier.setNegativeText(context.getString(ResourceIds.StringRes.checking)+": "+path.getAbsolutePath());
                        mediaNotifier.setPrimaryMessage(context.getString(ResourceIds.StringRes.checking)+": "+path.getAbsolutePath());
                    }
                    if (showNotification) {
                        notification.setContentText(context.getString(ResourceIds.StringRes.checking)+": "+path.getAbsolutePath());
                        notification.show();
                    }
                    scanPath(path,acc);
                }
                MediaStoreHelper.scanPaths(context,acc.toArray(new String[acc.size()]));
            }

            if (checkDatabase) {
                progressNotifier.setNeutralText(context.getString(ResourceIds.StringRes.added)+": "+addedCount+", "+context.getString(ResourceIds.StringRes.removed)+": "+removedCount);
            }

            // Reached only without an exception, so a thrown error leaves dismissed false and the
            // finally reports failure.
            state.setDismissed(!state.isDone());

        } catch (Exception e) {
            Logger.error(TAG,"mount media failed",e);
        } finally {
            // Cancelled gives the cancel text, failed gives the retry-later text, and completed
            // gives no message or toast.
            String message=null;
            if (state.isDone())
                message=progressNotifier.getCanceledText();
            else if (!state.isDismissed())
                message=context.getString(ResourceIds.StringRes.operation_failed_try_again_later);
            if (message!=null) {
                state.setMessage(message);
                errorLog.showLongToast(message);
            }
            mediaNotifier.dismiss();
            // A cancelled run, or a completed one with retryOnFailure, removes the notification;
            // any other case shows the result.
            if (showNotification) {
                if (state.isDone()) notification.cancel();
                else if (state.isDismissed() && retryOnFailure) {
                    notification.cancel();
                } else {
                    notification.showResult(true,null,message);
                }
            }
            state.setTimestamp(System.currentTimeMillis()-startTime);
            Logger.info(TAG,"Media mounted: added="+addedCount+", removed="+removedCount);
            // Cleared last so isWorking stays true until all reporting is done.
            working=false;
        }
    }

    /**
     * Queries _id and _data for every media kind and removes rows whose file no longer exists,
     * counting them in removedCount. The cursor is closed even on error, and a cancel stops the
     * row loop.
     */
    private void checkMediaStore() {
        for (MediaKind kind : MediaKind.values()) {
            Cursor cursor=MediaStoreHelper.queryMedia(resolver,kind,new String[]{"_id", "_data"},null,null,null);
            if (cursor!=null) {
                this.totalCount+=cursor.getCount();
                try {
                    while (cursor.moveToNext() && !state.isDone()) {
                        long id=cursor.getLong(0);
                        String path=cursor.getString(1);
                        // A row with a blank path is deleted by id through the DOC kind, whatever
                        // kind was queried.
                        if (AppUtils.isBlank(path)) {
                            MediaStoreHelper.deleteMediaById(resolver,MediaKind.DOC,id);
                        } else {
                            StorageFile f;
                            try {
                                f=new StorageFile(path);
                            } catch (RuntimeException e) {
                                Logger.error(TAG,"invalid/unknown path: "+path);
                                continue;
                            }
                            // Broken links count as existing, so their rows are kept.
                            if (!FileUtils.existsIncludingBroken(f)) {
                                this.removedCount++;
                                MediaStoreHelper.removeMediaFile(resolver,f);
                            }
                        }
                    }
                } finally {
                    cursor.close();
                }
            }
        }
    }

    /**
     * Depth-first walk. Each directory gathers its accepted files into its own list and hands that
     * batch to MediaStoreHelper.scanPaths after its children. Only a non-directory adds to the
     * caller's list. A directory that is hidden, excluded or unreadable is silently skipped.
     */
    private void scanPath(StorageFile path, List<String> acc) {
        if (state.isDone()) return;
        StorageFile dir=resolveDirectory(path);
        if (dir!=null) {
            StorageFile[] files=dir.listStorageFiles();
            if (files!=null) {
                List<String> childPaths=new ArrayList<>();
                for (StorageFile f : files) {
                    if (state.isDone()) return;
                    scanPath(f,childPaths);
                }
                MediaStoreHelper.scanPaths(context,childPaths.toArray(new String[childPaths.size()]));
            }
            return;
        }
        StorageFile file=resolveMediaFile(path);
        if (file!=null) {
            foundCount++;
            MediaKind type=FileUtils.getFileMediaType(file);
            String filePath=file.getAbsolutePath();

            acc.add(filePath);

            if (checkDatabase) this.mediaNotifier.setTitle(filePath);

            // Files with no recognised media type are still queued for the system scan but are not
            // inserted directly.
            if (type!=null && !MediaStoreHelper.hasMedia(resolver,type,filePath)) {
                addedCount++;
                MediaStoreHelper.insertMediaId(resolver,type,filePath);
                if (checkDatabase) {
                    mediaNotifier.setPrimarySmallRightText(context.getString(ResourceIds.StringRes.added)+": "+addedCount);
                }
            }
        }
    }

    /**
     * Returns the normalized directory, or null for a non-directory, for any path with a component
     * starting with a dot, or for an excluded path.
     */
    private StorageFile resolveDirectory(StorageFile path) {
        if (!FileUtils.isRealDirectory(path)) return null;
        StorageFile normalPath= FileUtils.normalizePath(path);
        String str=normalPath.getAbsolutePath();
        if (str.indexOf("/.")>=0) return null;
        Iterator<StorageFile> iterator=excludedPaths.iterator();
        while (iterator.hasNext()) {
            if (normalPath.equals(iterator.next()))
                return null;
        }
        return normalPath;
    }

    /**
     * Returns the normalized file if it should be indexed. It returns null for hidden paths, for
     * files under a folder holding .nomedia, and for names beginning with "._". It also returns
     * null for album-art and folder jpgs.
     */
    public static StorageFile resolveMediaFile(StorageFile in) {
        if (!FileUtils.isRealFile(in)) return null;
        StorageFile file=FileUtils.normalizePath(in);
        String name= file.getAbsolutePath();
        //.hidden file/dir in path?
        if (name.indexOf("/.")>=0) return null;
        //.nomedia file in any parent?
        int i=1;
        // Walks each '/' after the first character and checks prefix + ".nomedia". For
        // "/sdcard/Music/a.mp3" it tests "/sdcard/.nomedia" then "/sdcard/Music/.nomedia", and
        // stops when indexOf returns -1.
        while (i>=0) {
            int j = name.indexOf('/',i);
            if (j>i) {
                j++;
                if (new StorageFile(name.substring(0,j)+".nomedia").exists()) {
                    return null;
                }
            }
            i=j;
        }
        //hidden or system file?
        int k=name.lastIndexOf('/');
        // Requires at least two characters after the last slash so the "._" test stays within the
        // string.
        if (k>=0 && k+2<name.length()) {
            if (name.regionMatches(k + 1, "._", 0, 2)) return null;
            if (name.regionMatches(true, name.length()-4,".jpg",0,4)) {
                //remove systemic jpg
                if (name.regionMatches(true, k + 1, "AlbumArt_{", 0, 10))
                    return null;
                if (name.regionMatches(true, k + 1, "AlbumArt.", 0, 9))
                    return null;
                // l is the file name's length: "AlbumArtSmall.jpg" has 17 characters and
                // "Folder.jpg" has 10, so only those exact names (any case) are dropped.
                int l=name.length()-k-1;
                if ((l==17 && name.regionMatches(true,k+1,"AlbumArtSmall",0,13)) ||
                        (l==10 && name.regionMatches(true,k+1,"Folder",0,6)))
                    return null;
            }
        }
        return file;
    }

}
