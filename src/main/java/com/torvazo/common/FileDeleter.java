/*
 * Deletes a set of storage roots on a background thread, showing progress in a dialog and, when
 * showProgress is set, in a notification. run first scans the roots to count folders, files and
 * symlinks, which sets the total that every counter and percentage is measured against, then
 * deletes each root depth first through deleteFile. The OperationResult field is the shared state:
 * the dialog's cancel button marks it done, the loops poll it between items, and the finally block
 * reads it to pick the toast and notification outcome, then stores the message and elapsed time in
 * it.
 */
package com.torvazo.common;

import android.content.Context;

import com.torvazo.common.beans.FolderStats;
import com.torvazo.common.beans.NotificationBuilder;
import com.torvazo.common.beans.OperationResult;
import com.torvazo.common.chooser.Callbacks;

public class FileDeleter extends Thread {
	private static final String TAG = FileDeleter.class.getName();
	
	private final Context context;
	private final StorageFile[] roots;
	private final ProgressDialogManager progress;
	private final NotificationBuilder dialog;
	/**
	 * Marked done by the cancel button and checked before every item; run marks it dismissed only
	 * when the loop ends without a cancel.
	 */
	private final OperationResult cancelFlag = new OperationResult();
	private final ToastHandler history;
	private final NotificationHelper notifier;
	private boolean showProgress, dismissOnSuccess = true;
	/**
	 * Starts below zero so that a first percentage of 0 still reaches the notification.
	 */
	private int lastPercent = -1;
	private int processed, total, failedCount;
	private long startTime;
	
	public FileDeleter(Context context, StorageFile[] roots) {
	   this.context = context;
	   this.roots = roots;
		
		history = new ToastHandler(context);
		dialog = new NotificationBuilder(context);
		dialog.setTitle(context.getString(ResourceIds.StringRes.delete_system_files));
		dialog.setIcon(ResourceIds.DrawableRes.dial_delete);
		dialog.setCancelIcon(ResourceIds.DrawableRes.dial_ok);
		
		progress  = new ProgressDialogManager(context, false);
		progress.setCancelable(false);
		progress.setStrings(dialog);
		progress.setState(cancelFlag);
		
		// The thread id doubles as the notification id, so each deleter gets its own notification.
		notifier = new NotificationHelper(context, (int)getId());
		notifier.getBuilder().setOngoing(false);
		notifier.setStrings(dialog);
		
		progress.setCancelButton(new Callbacks() {
			@Override
			public void run() {
				cancelFlag.setDone(true);
			}
		});
		// Hiding only hides the dialog; the deletion keeps running.
		progress.setHideButton(new Callbacks() {
			@Override
			public void run() {
				progress.hide();
			}
		}, false);
	}

	@Override
	public void run() {
       startTime = System.currentTimeMillis();
       
       try {
			progress.showDefault();
			if (showProgress) {
				notifier.showProgressWithText(null);
			}
			FolderStats stats = new FolderStats();
			FileUtils.scanFiles(stats, roots, cancelFlag.getState());
			// All three counts are summed because deleteFile counts every folder, file and symlink
			// it meets. Example: two folders and five files give a total of 7, shown as "0/7".
			total = stats.getFolderCount() + stats.getFileCount() + stats.getSymlinkCount();
			// A cancel during the scan returns here, but the finally block still runs, so the
			// canceled text is still shown.
			if (cancelFlag.isDone()) {
				return;
			}
			
			progress.setPrimaryMax(total);
			
			// Start progress UI
			progress.showWithDefaults();
			progress.setMessage("..");
			progress.setPrimaryProgress(-1);
			progress.setPrimarySmallRightText(processed + "/" + total);
			if (showProgress) {
				notifier.showTextWithDefaultIcon(null);
			}
			
			for (StorageFile f : roots) {
				if (cancelFlag.isDone()) {
					break;
				}
				deleteFile(f);
			}
			cancelFlag.setDismissed(!cancelFlag.isDone());
		} catch (Exception e) {
			// Catch Any Errors
			Logger.error(TAG, "rem file failed", e);
		} finally {
			// A cancel takes precedence over failures; with neither, result stays null, so no
			// toast is shown and no message is stored.
			String result = null;
			if (cancelFlag.isDone()) {
				result = dialog.getCanceledText();
			} else if (failedCount > 0) {
				result = context.getString(ResourceIds.StringRes.not_removed_all_files) + " (" + failedCount + "/" + total + ")";
			}			
			if (result != null) {
				cancelFlag.setMessage(result);
				history.showLongToast(result);
			}
			
			progress.dismiss();
			if (showProgress) {
				// An exception leaves dismissed unset, so in that case the result notification
				// stays instead of being removed.
				if (cancelFlag.isDone()) {
					notifier.cancel();
				} else if (cancelFlag.isDismissed() && dismissOnSuccess) {
					notifier.cancel();
				} else {
					notifier.showResult(true, null, result);
				}
			}

			cancelFlag.setTimestamp(System.currentTimeMillis() - startTime);
		}
        
	}
	
	public ProgressDialogManager getProgress() {
		return this.progress;
	}
	
	/**
	 * Recurses depth first: a real directory's entries are deleted before the directory itself is.
	 * A failed item only raises failedCount; it still counts as processed, so the counter can
	 * reach the total.
	 */
	private void deleteFile(final StorageFile item) {
    	if (cancelFlag.isDone()) {
    		return;
    	}
    	if (FileUtils.isRealDirectory(item)) {
    		StorageFile[] entries = item.listStorageFiles();
    		if (entries != null) {
				for (StorageFile k : entries) {
					if (cancelFlag.isDone()) {
						return;
					}
					deleteFile(k);
				}
    		}
    	}
    	String path = item.getAbsolutePath();
    	
		progress.setMessage(path);
		if (FileUtils.deleteFile(item)) {
			progress.incrementCounter();
			
			// The media store entry is removed only after a successful delete, and the call is
			// posted through the ToastHandler instead of running on this thread.
			history.postAction(new Callbacks() {
				@Override
				public void run() {
					MediaStoreHelper.removeMediaFile(context.getContentResolver(), item);
				}
			});
		} else {
			failedCount++;
		}
		++processed;
		// Example: total 200 and processed 50 give 50 / 2.0 = 25, shown as "25%" and "50/200".
		int p = (int) Math.round(processed / (total / 100.0));
		progress.setCurrent(processed);
		progress.setPrimaryProgress(p);
		progress.setPrimarySmallLeftText(p + "%");
		progress.setPrimarySmallRightText(processed + "/" + total);
		// Only increasing percents at 0, 100 or multiples of AppUtils.percentStep are pushed to the
		// notification, which limits how often it is updated.
		if (showProgress && p > lastPercent) {
			if (p == 0 || p == 100 || p % AppUtils.percentStep == 0) {
				lastPercent = p;
				notifier.showFullProgress(p, p + "%", processed + "/" + total);
			}
		}
	}

}
