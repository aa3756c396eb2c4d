/*
 * Runs zip compression and extraction as CopyController jobs with a progress notification, and
 * hands the outcome back through a Handler bound to the thread that created the archiver. Each
 * public method builds a task (ZipTask or ZipExtractor), wraps it in a controller, configures its
 * notifier and notification text, attaches a listener and starts it. It then returns the
 * controller so the caller can follow the job. Only onAfterComplete, and for extraction
 * onFileFinished, do any work, and the caller's callback fires only for a result that reports
 * dismissed. Static flags, shared by every instance, mark a job as running from its start until
 * its onAfterComplete.
 */
package com.torvazo.btaf.transfer;

import android.content.Context;
import android.os.Handler;

import com.torvazo.btaf.ui.ChooserUtils;
import com.torvazo.common.CopyController;
import com.torvazo.common.StorageFile;
import com.torvazo.common.ZipExtractor;
import com.torvazo.common.ZipTask;
import com.torvazo.common.beans.DialogParams;
import com.torvazo.common.beans.OperationResult;
import com.torvazo.common.beans.ScopedLabel;
import com.torvazo.common.chooser.Callbacks;
import com.torvazo.common.chooser.TaskResult;
import com.iodroidapps.btaf.R;

import java.util.ArrayList;
import java.util.List;

public class FileArchiver {

    private final Context context;
    private final Handler handler;
    /**
     * Static, so shared across all FileArchiver instances: set when a job starts and cleared in
     * onAfterComplete whatever the result, including a null one.
     */
    private static boolean compressing, decompressing;

    public FileArchiver(Context context) {
        this.context = context;
        // Handler() with no Looper argument binds to the calling thread's Looper, so the
        // constructor must run on a thread that has one; every callback is posted there rather
        // than run on the controller's thread.
        handler = new Handler();
    }

    public CopyController compress(final StorageFile[] filesToCompress, final StorageFile destinationFile, final Callbacks.Consumer<StorageFile> callback) {
        compressing = true;
        final ZipTask zipTask = new ZipTask(context, destinationFile, filesToCompress);
        final CopyController controller = new CopyController(zipTask);
        controller.getProgressNotifier().configure(null, true);
        // The notification text comes from a string resource.
        ChooserUtils.fillNotification(controller.getNotificationSettings(), context.getString(R.string.compressing_files), null);
        controller.setListener(new CopyController.CopyListener() {
            @Override
            public void onTransferStarted(int filesToTransfer, long fileBytes) {
            }

            @Override
            public void onFileStarted(int countIndex, DialogParams dialogParams, long currentMaxProgress) {
            }

            @Override
            public void onFileFinished(int countIndex, DialogParams dialogParams, ScopedLabel sl) {
            }

            @Override
            public void onBeforeComplete(OperationResult result) {
            }

            @Override
            public void onAfterComplete(OperationResult result) {
                // The callback runs only when the result is non-null and reports dismissed; any
                // other outcome leaves the caller uncalled, though the flag below is still reset.
                if (result != null && result.isDismissed()) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The zip file is read from the task inside the posted Runnable, after
                            // completion, so it is whatever ZipTask ended up producing.
                            StorageFile zipFile = zipTask.getZipFile();
                            callback.accept(zipFile);
                        }
                    });
                }
                compressing = false;
            }

            @Override
            public void onFinished() {
            }
        });
        // The listener is attached before start so completion events reach it.
        controller.start();
        return controller;
    }

    public CopyController decompress(final StorageFile zipFileToDecompress, final StorageFile outputDir, final Callbacks.Consumer<String[]> callback) {
        decompressing = true;
        final ZipExtractor zipExtractor = new ZipExtractor(context, zipFileToDecompress, outputDir);
        final CopyController controller = new CopyController(zipExtractor);
        controller.getProgressNotifier().configure(null, true);
        ChooserUtils.fillNotification(controller.getNotificationSettings(), context.getString(R.string.decompressing_files), null);
        controller.setListener(new CopyController.CopyListener() {
            // Each decompress call gets its own listener and list, so paths from different
            // extractions never mix.
            private List<String> names = new ArrayList<>();

            @Override
            public void onTransferStarted(int filesToTransfer, long fileBytes) {
            }

            @Override
            public void onFileStarted(int countIndex, DialogParams dialogParams, long currentMaxProgress) {
            }

            @Override
            public void onFileFinished(int countIndex, DialogParams dialogParams, ScopedLabel sl) {
                // Only entries whose scope is SUCCESS are kept, so the callback array can be
                // shorter than the archive.
                if (sl.getScope() == TaskResult.SUCCESS) {
                    names.add(dialogParams.getPath());
                }
            }

            @Override
            public void onBeforeComplete(OperationResult result) {
            }

            @Override
            public void onAfterComplete(OperationResult result) {
                if (result != null && result.isDismissed()) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Built only when posting, in the order entries finished; for example,
                            // three entries with the second failing yield a two-element array.
                            String[] zipEntries = names.toArray(new String[names.size()]);
                            callback.accept(zipEntries);
                        }
                    });
                }
                decompressing = false;
            }

            @Override
            public void onFinished() {
            }
        });
        controller.start();
        return controller;
    }


    /**
     * True from any compress call until that job's onAfterComplete runs.
     */
    public static boolean isCompressing() {
        return compressing;
    }

}
