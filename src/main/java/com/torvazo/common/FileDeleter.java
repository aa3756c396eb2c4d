package com.torvazo.common;

import android.content.Context;

import com.torvazo.common.beans.FolderStats;
import com.torvazo.common.beans.NotificationBuilder;
import com.torvazo.common.beans.OperationResult;
import com.torvazo.common.chooser.Callbacks;

/**
 * Background thread that deletes the given roots recursively, children before their directory, and
 * reports progress in a dialog and optionally a notification.
 */
public class FileDeleter extends Thread {
	private static final String TAG = FileDeleter.class.getName();
	
	private final Context context;
	private final StorageFile[] roots;
	private final ProgressDialogManager progress;
	private final NotificationBuilder dialog;
	/**
	 * Shared between the dialog and this thread; it carries the cancel state, the success flag,
	 * the result message and the duration.
	 */
	private final OperationResult cancelFlag = new OperationResult();
	private final ToastHandler history;
	private final NotificationHelper notifier;
	private boolean showProgress, dismissOnSuccess = true;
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
		dialog.setDoneIcon(ResourceIds.DrawableRes.dial_ok);
		
		progress  = new ProgressDialogManager(context, false);
		progress.setCancelable(false);
		progress.setInfo(dialog);
		progress.setResult(cancelFlag);
		
		// The thread id doubles as the notification id, so each deleter gets its own notification.
		notifier = new NotificationHelper(context, (int)getId());
		notifier.getBuilder().setOngoing(false);
		notifier.setInfo(dialog);
		
		progress.setOnCancelListener(new Callbacks() {
			@Override
			public void run() {
				cancelFlag.setCancelled(true);
			}
		});
		progress.setOnHideListener(new Callbacks() {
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
			// Folders, files and other entries are all counted, because deleteFile counts one step
			// for every entry, directories included.
			total = stats.getFolderCount() + stats.getFileCount() + stats.getOtherCount();
			// A cancel during the scan ends the run here; the finally block still dismisses the
			// dialog and records the duration.
			if (cancelFlag.isCancelled()) {
				return;
			}
			
			progress.setMax(total);
			
			// Start progress UI
			progress.startProgress();
			progress.setMessage("..");
			// A progress of -1 is passed until the first entry has been handled.
			progress.setProgress(-1);
			progress.setCountText(processed + "/" + total);
			if (showProgress) {
				notifier.showTextWithDefaultIcon(null);
			}
			
			for (StorageFile f : roots) {
				if (cancelFlag.isCancelled()) {
					break;
				}
				deleteFile(f);
			}
			// Success means only that the loop was not cancelled; individual delete failures do
			// not clear it.
			cancelFlag.setSuccess(!cancelFlag.isCancelled());
		} catch (Exception e) {
			// Catch Any Errors
			Logger.error(TAG, "rem file failed", e);
		} finally {
			String result = null;
			if (cancelFlag.isCancelled()) {
				result = dialog.getCancelText();
			} else if (failedCount < total) {
				result = context.getString(ResourceIds.StringRes.not_removed_all_files) + " (" + failedCount + "/" + total + ")";
			}			
			if (result != null) {
				cancelFlag.setMessage(result);
				history.show(result);
			}
			
			// The dialog is dismissed whatever the outcome, including after an exception.
			progress.dismiss();
			if (showProgress) {
				if (cancelFlag.isCancelled()) {
					notifier.cancel();
				} else if (cancelFlag.isSuccess() && dismissOnSuccess) {
					notifier.cancel();
				} else {
					notifier.showResult(true, null, result);
				}
			}

			// The duration is measured from the start of run, so it includes the scan.
			cancelFlag.setDuration(System.currentTimeMillis() - startTime);
		}
        
	}
	
	public ProgressDialogManager getProgress() {
		return this.progress;
	}
	
	/**
	 * Depth-first: the entries of a real directory are handled before the directory itself, so the
	 * directory can be empty when it is deleted.
	 */
	private void deleteFile(final StorageFile item) {
    	if (cancelFlag.isCancelled()) {
    		return;
    	}
    	if (FileUtils.isRealDirectory(item)) {
    		StorageFile[] entries = item.listStorageFiles();
    		if (entries != null) {
				for (StorageFile k : entries) {
					if (cancelFlag.isCancelled()) {
						return;
					}
					deleteFile(k);
				}
    		}
    	}
    	String path = item.getAbsolutePath();
    	
		progress.setMessage(path);
		if (FileUtils.deleteFile(item)) {
			progress.onItemRemoved();
			failedCount++;
			
			// The media store update is posted to the handler rather than run inline on this
			// worker thread.
			history.post(new Callbacks() {
				@Override
				public void run() {
					MediaStoreHelper.removeFromMediaStore(context.getContentResolver(), item);
				}
			});
		}
		++processed;
		// Percent of total, for example 37 of 200 gives round(37 / 2.0) = 19. A total of 0 is
		// never reached here, because no entries means the loop never runs.
		int p = (int) Math.round(processed / (total / 100.0));
		progress.setCurrent(processed);
		progress.setProgress(p);
		progress.setPercentText(p + "%");
		progress.setCountText(processed + "/" + total);
		// Only increasing percents at 0, 100 or multiples of AppUtils.maxItems are pushed to the
		// notification, which limits how often it is updated.
		if (showProgress && p > lastPercent) {
			if (p == 0 || p == 100 || p % AppUtils.maxItems == 0) {
				lastPercent = p;
				notifier.updateProgress(p, p + "%", processed + "/" + total);
			}
		}
	}

}
