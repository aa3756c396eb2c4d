/*
 * Drives the user feedback for a background transfer task. start() installs progress callbacks and
 * a destination-conflict resolver on the task, then starts it. The callbacks feed a progress
 * dialog and, when notificationEnabled is set, an ongoing notification, keeping overall and
 * per-file byte counts in fields. Conflict and error questions block the thread running the
 * callback on lock until a dialog answers; the time spent waiting is added to startTime so the
 * remaining-time estimate leaves it out. The "for all" flags carry an answer over to later files,
 * and completion ends with a result notification or toast and dismisses the dialog.
 */
package com.torvazo.common;

import android.content.Context;
import android.content.DialogInterface;
import com.torvazo.common.beans.DialogParams;
import com.torvazo.common.beans.FetchOptions;
import com.torvazo.common.beans.NotificationBuilder;
import com.torvazo.common.beans.OperationResult;
import com.torvazo.common.beans.ScopedLabel;
import com.torvazo.common.chooser.Callbacks;
import com.torvazo.common.chooser.DialogButton;
import com.torvazo.common.chooser.FileMapper;
import com.torvazo.common.chooser.ProgressListener;
import com.torvazo.common.chooser.TaskResult;

public class CopyController {
  private final BaseWorkerThread task;
  private final NotificationBuilder notificationSettings;
  private final ProgressDialogManager progressNotifier;
  private final ToastHandler messageShower;
  private final NotificationHelper ongoingNotification;
  private Context context;
  /**
   * The three answer flags and ignoreErrorsForAll are set from "apply to all" checkboxes and skip
   * the matching question for every later file.
   */
  private boolean keepBothForAll;
  private boolean skipForAll;
  private boolean overwriteForAll;
  private boolean ignoreErrorsForAll;
  /**
   * When true, waitForDialog shows the progress dialog at once instead of waiting for it to be
   * visible or closed.
   */
  private boolean dialogCancelable;
  /**
   * Transfer start in epoch millis, pushed forward by every dialog wait so formatProgress measures
   * only transfer time.
   */
  private long startTime;
  /**
   * Whole-transfer byte counts that formatProgress uses for the remaining-time estimate.
   */
  private long totalBytes;
  private long transferredBytes;
  /**
   * Per-file size and bytes so far; the two "last" fields hold the byte position of the last
   * dialog or notification refresh and throttle updates.
   */
  private long fileSize;
  private long fileTransferred;
  private long lastUiUpdateBytes;
  private long lastNotifyBytes;
  /**
   * Formatted size of the current file, or "~" when its size is unknown.
   */
  private String totalSizeText;
  /**
   * Highest percent shown for the current file; the display changes only when the percent rises
   * above it.
   */
  private int lastPercent;
  private boolean showRemainingTime = true;
  private boolean notifyOnSuccess = true;
  private boolean notificationEnabled;
  /**
   * Monitor the worker waits on while a question dialog is open.
   */
  private final Object lock = new Object();
  private CopyListener listener;
  private Callbacks completionAction;
  /**
   * Question dialog opened by askUser, null otherwise, so the cancel button can close it.
   */
  private AppDialog progressDialog;
  /**
   * Count reported by onProgress; above one, the secondary bar and overall counts are used.
   */
  private int fileCount;

  public CopyController setListener(CopyListener listener) {
    this.listener = listener;
    return this;
  }

  public CopyController(BaseWorkerThread task) {
    this.task = task;
    this.context = task.getContext();
    this.messageShower = new ToastHandler(context);
    this.notificationSettings = new NotificationBuilder(context);
    this.progressNotifier = new ProgressDialogManager(context, true);
    this.progressNotifier.setCancelable(false);
    this.progressNotifier.setStrings(notificationSettings);
    this.progressNotifier.setState(task.getOperationResult());
    // The notification id is the task id cast to int.
    this.ongoingNotification = new NotificationHelper(context, (int) task.getId());
    this.ongoingNotification.getBuilder().setOngoing(false);
    this.ongoingNotification.setStrings(notificationSettings);
    // Cancel closes any open question dialog and marks the result done, which handleCompletion
    // then reports as canceled.
    this.progressNotifier.setCancelButton(new Callbacks() {
      @Override
      public void run() {
        if (progressDialog != null) progressDialog.cancel();
        task.getOperationResult().setDone(true);
      }
    });
    this.progressNotifier.setHideButton(new Callbacks() {
      @Override
      public void run() {
        progressNotifier.hide();
      }
    }, /*setOnHideAction =*/false);
  }

  public NotificationBuilder getNotificationSettings() {
    return notificationSettings;
  }

  public ProgressDialogManager getProgressNotifier() {
    return progressNotifier;
  }

  public void start() {
    // The callback and resolver are installed before task.start() so they are in place from the
    // first event.
    task.setCallback(new ProgressListener<DialogParams, ScopedLabel, OperationResult>() {
      @Override
      public void onComplete() {
        finishNotifications();
        // The listener takes precedence; completionAction runs only when no listener is set.
        if (listener != null) listener.onFinished();
        else if (completionAction != null) completionAction.run();
      }

      @Override
      public void onProgress(int fileCount, long totalBytes) {
        beginTransfer(fileCount, totalBytes);
        if (listener != null) listener.onTransferStarted(fileCount, totalBytes);
      }

      @Override
      public void onItemProgress(int id, DialogParams file, long totalSize) {
        beginFile(id, file, totalSize);
        if (listener != null) listener.onFileStarted(id, file, totalSize);
      }

      @Override
      public void onTotal(long readSize) {
        CopyController.this.onProgress(readSize);
      }

      @Override
      public void onItemDone(int id, DialogParams file, ScopedLabel result) {
        // A false from handleError means the user did not choose to continue, so the progress
        // dialog is canceled.
        if (!handleError(file, result)) abort();
        if (listener != null) listener.onFileFinished(id, file, result);
      }

      @Override
      public void onError(OperationResult result) {
        // Receives the final result; the listener hooks run before and after handleCompletion.
        if (listener != null) listener.onBeforeComplete(result);
        handleCompletion(result);
        if (listener != null) listener.onAfterComplete(result);
      }
    });

    task.setConflictResolver(new FileMapper() {
      @Override
      public StorageFile map(StorageFile destinationFile) {
        // Returns the destination unchanged to overwrite, a unique renamed file to keep both, or
        // null to skip the file.
        if (!overwriteForAll) {
          if (keepBothForAll) {
            destinationFile = FileUtils.createUniqueFile(destinationFile);
          } else if (skipForAll) {
            destinationFile = null;
          } else {
            String title = context.getString(ResourceIds.StringRes.warning);
            String text = context.getString(ResourceIds.StringRes.already_exists_file) + ":\n" + destinationFile;
            String positiveText = context.getString(ResourceIds.StringRes.overwrite);
            String neutralText = context.getString(ResourceIds.StringRes.keep_both);
            String negativeText = context.getString(ResourceIds.StringRes.skip);
            if (notificationEnabled) {
              ongoingNotification.useErrorIcon();
              ongoingNotification.setContentTitle(title);
              ongoingNotification.setContentText(text);
              ongoingNotification.show();
            }
            FetchOptions fetchOptions = askUser(title, text,
                context.getString(ResourceIds.StringRes.apply_to_all), positiveText, neutralText, negativeText);
            // A ticked checkbox makes the choice stick for every later conflict; NONE skips the
            // file like NEGATIVE but sets no flag.
            switch (fetchOptions.getType()) {
              case POSITIVE: {
                overwriteForAll = fetchOptions.isEnabled();
                break;
              }
              case NEUTRAL: {
                destinationFile = FileUtils.createUniqueFile(destinationFile);
                keepBothForAll = fetchOptions.isEnabled();
                break;
              }
              case NEGATIVE: {
                skipForAll = fetchOptions.isEnabled();
                destinationFile = null;
                break;
              }
              case NONE: {
                destinationFile = null;
                break;
              }
              default: {
                break;
              }
            }
          }
        }
        return destinationFile;
      }
    });

    task.start();
  }

  public void abort() {
    progressNotifier.cancel();
  }

  private void finishNotifications() {
    progressNotifier.showDefault();
    if (notificationEnabled) ongoingNotification.showProgressWithText(null);
  }

  private void beginTransfer(int fileCount, long totalBytes) {
    this.fileCount = fileCount;
    this.totalBytes = totalBytes;
    // The remaining-time estimate measures from here.
    this.startTime = System.currentTimeMillis();
    progressNotifier.setPrimaryMax(fileCount);
    progressNotifier.setSecondaryVisible(hasMultipleFiles());
    progressNotifier.showWithDefaults();
    if (notificationEnabled) ongoingNotification.showTextWithDefaultIcon(null);
  }

  private void beginFile(int id, DialogParams file, long totalSize) {
    // id is zero-based, index one-based.
    int index = id + 1;
    progressNotifier.setSecondaryMax(100);
    progressNotifier.setTitle(file.getFileName());
    progressNotifier.setPrimaryProgress(0);
    progressNotifier.setPrimarySmallRightText((String) null);
    if (hasMultipleFiles()) {
      progressNotifier.setPrimarySmallLeftText("0%");
      // Overall percent by file position: the third of 8 files (id 2) gives round(3 / 0.08) = 38.
      int progress = (int) Math.round(index / (fileCount / 100d));
      progressNotifier.setSecondaryText(file.getDetail());
      progressNotifier.setSecondaryProgress(progress);
      progressNotifier.setSecondarySmallLeftText(formatProgress(progress));
      progressNotifier.setSecondarySmallRightText(index + "/" + fileCount);
    } else {
      progressNotifier.setPrimarySmallLeftText(formatProgress(0));
    }
    if (notificationEnabled) {
      ongoingNotification.setContentTitle(file.getFileName());
      ongoingNotification.useDefaultIcon();
      if (hasMultipleFiles()) ongoingNotification.showFullProgress(0, "0%", index + "/" + fileCount);
      else ongoingNotification.showProgressAndText(0, "0%");
    }

    // A size of 0 or less counts as unknown and is shown as "~".
    this.totalSizeText = totalSize > 0 ? FileUtils.formatSize(totalSize, AppUtils.sizeUnit, AppUtils.minFractionDigits) : "~";
    this.fileSize = totalSize;
    // Resets the per-file counters so throttling and percent start fresh for this file.
    this.fileTransferred = 0;
    this.lastUiUpdateBytes = 0;
    this.lastNotifyBytes = 0;
    this.lastPercent = 0;
  }

  private void onProgress(long readSize) {
    // readSize is the amount since the previous call, so it is added to both the file and the
    // overall counts.
    fileTransferred = fileTransferred + readSize;
    transferredBytes = transferredBytes + readSize;
    String fileTransferredText = FileUtils.formatSize(fileTransferred, AppUtils.sizeUnit, AppUtils.minFractionDigits);
    // Once more bytes arrive than the announced size, which includes any positive read when the
    // size is 0, the bar turns indeterminate (-1) and shows "transferred/~".
    if (fileTransferred > fileSize) {
      // The dialog refreshes on the first such read and then every smallSizeLimit bytes.
      if (lastUiUpdateBytes == 0 || fileTransferred - lastUiUpdateBytes >= AppUtils.smallSizeLimit) {
        lastUiUpdateBytes = fileTransferred;
        progressNotifier.setPrimaryProgress(-1);
        progressNotifier.setPrimarySmallLeftText("");
        progressNotifier.setPrimarySmallRightText(fileTransferredText + "/~");
      }
      if (notificationEnabled) {
        if (hasMultipleFiles()) {
          if (lastNotifyBytes == 0) ongoingNotification.showProgressAndText(-1, "");
        } else {
          if (fileTransferred - lastNotifyBytes >= AppUtils.largeSizeLimit) {
            lastNotifyBytes = fileTransferred;
            ongoingNotification.showFullProgress(-1, "", fileTransferredText + "/~");
          }
        }
      }
    } else {
      // Percent of the current file: 300 of 1200 bytes gives round(300 / 12) = 25.
      int progress = (int) Math.round(fileTransferred / (fileSize / 100d));
      // Several reads inside the same percent cause only one refresh.
      if (progress > lastPercent) {
        lastPercent = progress;
        progressNotifier.setPrimaryProgress(progress);
        progressNotifier.setPrimarySmallRightText(fileTransferredText + "/" + totalSizeText);
        if (hasMultipleFiles()) {
          progressNotifier.setPrimarySmallLeftText(progress + "%");
          // Recomputes the secondary text so its remaining-time estimate stays current.
          progressNotifier.setSecondarySmallLeftText(formatProgress(progressNotifier.getSecondaryProgress()));
        } else {
          progressNotifier.setPrimarySmallLeftText(formatProgress(progress));
        }
        // Notification refreshes are throttled to every largeSizeLimit bytes, except at 100%,
        // which always refreshes.
        if (notificationEnabled && (progress == 0 || progress == 100 || fileTransferred - lastNotifyBytes >= AppUtils.largeSizeLimit)) {
          lastNotifyBytes = fileTransferred;
          if (hasMultipleFiles()) {
            ongoingNotification.showProgressAndText(progress, progress + "%");
          } else {
            ongoingNotification.showFullProgress(progress, progress + "%", fileTransferredText + "/" + totalSizeText);
          }
        }
      }
    }
  }

  /**
   * Returns whether the transfer should go on: success bumps the counter, and scopes that are
   * neither success nor failure pass through with true.
   */
  private boolean handleError(DialogParams input, ScopedLabel result) {
    boolean ret = true;
    if (result.getScope() == TaskResult.SUCCESS) {
      progressNotifier.incrementCounter();
    } else if (result.getScope().isFailure()) {
      boolean failureWithRetry = result.getScope() == TaskResult.FAILED_ALLOWS_RETRY;
      // A retryable failure always asks; other failures ask only until the user has chosen to
      // ignore errors for all.
      if (failureWithRetry || !ignoreErrorsForAll) {
        String title = context.getString(ResourceIds.StringRes.warning);
        String text = result.getLabel();
        if (notificationEnabled) {
          if (failureWithRetry || hasMultipleFiles()) {
            ongoingNotification.useErrorIcon();
            ongoingNotification.setContentTitle(title);
            ongoingNotification.setContentText(text);
            ongoingNotification.show();
          } else {
            ongoingNotification.showResult(false, null, text);
          }
        }
        String positiveText = null;
        String checkBoxText = null;
        if (failureWithRetry) {
          positiveText = context.getString(ResourceIds.StringRes.retry);
        } else if (hasMultipleFiles()) {
          text += "\n" + context.getString(ResourceIds.StringRes.you_want_to_continue);
          checkBoxText = context.getString(ResourceIds.StringRes.apply_to_all);
        }
        // With one file and no retry there is nothing to decide, so only an informational dialog
        // is shown and the result stays true.
        if (failureWithRetry || hasMultipleFiles()) {
          FetchOptions user = askUser(title, text, checkBoxText, positiveText, null, null);
          ret = user.getType() == DialogButton.POSITIVE;
          // The flag is only changed when the checkbox was offered; it is set when the user chose
          // to continue.
          if (checkBoxText != null) ignoreErrorsForAll = ret && user.isEnabled();
          if (ret && failureWithRetry) task.cancelTask();
        } else {
          showDialogAndWait(title, text);
        }
      }
    }
    return ret;
  }

  /**
   * Dismissed means success and shows a result notification, or cancels it when notifyOnSuccess is
   * false; done means canceled through the cancel button; anything else toasts the result message
   * or the default failed text.
   */
  private void handleCompletion(OperationResult result) {
    if (result.isDismissed()) {
      if (notificationEnabled) {
        if (!notifyOnSuccess) {
          ongoingNotification.cancel();
        } else {
          ongoingNotification.showResult(true, null, null);
        }
      }
    } else {
      if (result.isDone()) {
        if (notificationEnabled) ongoingNotification.cancel();
        messageShower.showLongToast(notificationSettings.getCanceledText());
      } else {
        String message = result.getMessage();
        String toast = message == null ? notificationSettings.getFailedText() : message;
        messageShower.showLongToast(toast);
      }
    }
    // The progress dialog is dismissed in every case.
    progressNotifier.dismiss();
  }

  private boolean hasMultipleFiles() {
    return fileCount > 1;
  }

  /**
   * With showRemainingTime set and a known total, the remaining time replaces the percent: 10 s
   * elapsed with 25 of 100 bytes gives round(100 / 25 * 10000) - 10000 = 30000 ms, and ".." before
   * any byte arrives.
   */
  private String formatProgress(int progress) {
    String text = progress + "%";
    if (showRemainingTime && totalBytes > 0) {
      String time = "..";
      if (transferredBytes > 0) {
        long millis = System.currentTimeMillis() - startTime;
        millis = Math.round(totalBytes / (double) transferredBytes * millis) - millis;
        time = AppUtils.formatDuration(millis, /*limitHours =*/false);
      }
      text = context.getString(ResourceIds.StringRes.remaining_time) + ": " + time;
    }
    return text;
  }

  private FetchOptions askUser(String title, String msg, String checkBoxText, String positiveButtonText, String neutralButtonText, String negativeButtonText) {
    long waitStart = System.currentTimeMillis();
    FetchOptions fetchOptions = new FetchOptions();
    // With a closed progress dialog no question is shown and an empty FetchOptions is
    // returned.
    if (!progressNotifier.isClosed()) {
      // The factory runs when the progress dialog moves to the next dialog; it also takes over
      // that dialog's context for later strings and toasts.
      progressNotifier.setComponent(msg, new AppDialog.NextDialogFactory() {
        @Override
        public AppDialog create(DialogInterface currentDialog) {
          context = progressNotifier.getContext();
          messageShower.setContext(context);
          progressDialog = AppDialog.createWithIcon(context, title, msg, notificationSettings.getDialogIconDrawable());
          progressDialog.setCancelable(false);
          AppDialog inputDialog = progressDialog;
          DialogHelper.applyDialogSettings(inputDialog, title, msg, dialogCancelable, progressNotifier, notificationSettings);
          // The shared lock and fetchOptions are handed over; the caller reads fetchOptions once
          // waitForDialog returns.
          DialogHelper.showResultDialog(lock, fetchOptions, inputDialog, checkBoxText, /*defValue =*/false, positiveButtonText, neutralButtonText, negativeButtonText);
          return inputDialog;
        }
      });
      waitForDialog();
      // Cleared so the cancel button no longer targets a dialog that has closed.
      progressDialog = null;
      this.startTime = this.startTime + (System.currentTimeMillis() - waitStart);
    }
    return fetchOptions;
  }

  private void showDialogAndWait(String title, String msg) {
    if (!progressNotifier.isClosed()) {
      long waitStart = System.currentTimeMillis();
      progressNotifier.setComponent(msg, new AppDialog.NextDialogFactory() {
        @Override
        public AppDialog create(DialogInterface currentDialog) {
          context = progressNotifier.getContext();
          messageShower.setContext(context);
          AppDialog dialog = AppDialog.createWithIcon(context, title, msg, notificationSettings.getDialogIconDrawable());
          DialogHelper.applyDialogSettings(dialog, title, msg, dialogCancelable,
              progressNotifier, notificationSettings);
          // Closing the dialog notifies lock, releasing the thread waiting in waitForDialog.
          dialog.setOnCloseListener(new AppDialog.CloseListener() {
            @Override
            public void onClose(DialogInterface dialog) {
              synchronized (lock) {
                lock.notify();
              }
            }
          });
          DialogHelper.showSimpleDialog(dialog);
          return dialog;
        }
      });
      waitForDialog();
      startTime += System.currentTimeMillis() - waitStart;
    }
  }

  private void waitForDialog() {
    // Showing and waiting under the same lock means a notify from the dialog cannot come before
    // wait starts, since the notify needs this lock and wait releases it.
    synchronized (lock) {
      // If the progress dialog is hidden, a poller waits until it reappears or closes
      // before showing the question.
      if (dialogCancelable || progressNotifier.isShowing()) {
        progressNotifier.show();
      } else {
        (new Thread(new Runnable() {
          @Override
          public void run() {
            while (true) {
              try {
                // Polls every 500 ms until the progress dialog is visible again or closed.
                Thread.sleep(500);
              } catch (InterruptedException ignored) {
              }
              if (progressNotifier.isClosed() || progressNotifier.isShowing()) {
                break;
              }
            }
            if (!progressNotifier.isClosed()) progressNotifier.show();
          }
        })).start();
      }
      try {
        // An interrupt ends the wait early and is swallowed; the caller then goes on with whatever
        // the dialog has set so far.
        lock.wait();
      } catch (InterruptedException ignored) {
      }
    }
  }

  // ============================= Listener =================================

  public interface CopyListener{
    /**
     * Called after the progress notifications are finished; when a listener is set,
     * completionAction does not run.
     */
    void onFinished();
    /**
     * Called when the task reports its file count and total bytes, after the progress dialog is
     * set up for them.
     */
    void onTransferStarted(int fileCount, long totalBytes);
    /**
     * Called after the dialog has switched to the file with the zero-based id.
     */
    void onFileStarted(int id, DialogParams file, long totalSize);
    /**
     * Called after handleError has run for the file and, if needed, aborted.
     */
    void onFileFinished(int id, DialogParams file, ScopedLabel result);
    void onBeforeComplete(OperationResult result);
    void onAfterComplete(OperationResult result);
  }

}
