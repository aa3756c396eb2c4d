/*
 * Obtains write access to a storage directory through the system document-tree picker.
 * setStorageDir stores the directory in a field and in SharedPreferences. If a persisted write
 * permission already exists, it runs the callback at once; otherwise it shows a dialog that
 * launches ACTION_OPEN_DOCUMENT_TREE with request code 999. The owning activity must forward its
 * results to onActivityResult, which passes the reply to StorageFile and then either runs the
 * stored callback or offers a retry.
 */
package com.torvazo.common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torvazo.common.chooser.Callbacks;
import com.torvazo.common.chooser.Callbacks.Condition;

public class StoragePermissionHelper {
  private static final String TAG = StoragePermissionHelper.class.getName();
  
  private final Activity activity;
  private final SharedPreferences prefs;
  /**
   * Holds state across the picker round trip; pendingDir is cleared after each handled reply, and
   * pendingCallback is cleared after it runs.
   */
  private StorageFile pendingDir;
  private Callbacks pendingCallback;
  
  public StoragePermissionHelper(Activity activity) {
    this.activity = activity;
    prefs = AppUtils.getPrefs(activity);
  }
  
  public void setStorageDir(StorageFile storageDir, Callbacks callback) {
    if (storageDir == null) {
      Logger.error(TAG, "No storage dir!");
      return;
    }
    // commit writes synchronously, so the path is on disk before the picker starts and can be
    // restored if the activity is recreated.
    prefs.edit().putString("req-perm-ext-storage-dir", storageDir.getAbsolutePath()).commit();
    
    pendingDir = storageDir;
    
    // When permission is already held, the callback runs immediately and pendingCallback is left
    // unchanged.
    if (StorageFile.hasPersistedWritePermission(storageDir)) {
      if (callback != null) callback.run();
      return;
    }
    
    pendingCallback = callback;
    
    showPermissionDialog(activity, storageDir, new Condition() {
      public boolean check() {
        activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), 999);
        return true;
      }
    });
  }
  
  /**
   * Only a file on a secondary storage root needs the picker; when secondaryRootOf returns null,
   * the callback runs directly.
   */
  public void checkSavedDir(StorageFile file, Callbacks c) {
    StorageFile storageRoot = StorageFile.secondaryRootOf(file);
    if (storageRoot == null) {
      if (c != null) c.run();
      return;
    }
    
    setStorageDir(storageRoot, c);
  }
  
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Results with any other request code are ignored, so the activity can forward every result
    // here.
    if (requestCode != 999) return;
    
    // the pending dir may be lost if the activity was recreated
    if (pendingDir == null) {
      String dirPath = prefs.getString("req-perm-ext-storage-dir", null);
      if (dirPath != null) pendingDir = new StorageFile(dirPath);
    }
    
    // A cancelled picker or an unknown directory only shows a toast; pendingCallback is kept.
    if (resultCode != Activity.RESULT_OK || pendingDir == null) {
      AppUtils.showToast(activity, activity.getString(R.string.operation_failed_try_again));
      return;
    }
    
    boolean success = StorageFile.handlePermissionReply(pendingDir, data);
    // The field is cleared, but the preference is not, so a retry's result restores the directory
    // from prefs in the null check above.
    pendingDir = null;
    
    if (success) {
      AppUtils.showToast(activity, activity.getString(R.string.permission_granted));
      if (pendingCallback != null) {
        pendingCallback.run();
        pendingCallback = null;
      }
      return;
    }
    
    // The retry launches the picker again with the same request code, and the stored callback
    // stays pending.
    showRetryDialog(activity, new Condition() {
      public boolean check() {
        activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), 999);
        return true;
      }
    });
  }
  
  /**
   * The confirm button is labelled "select" and runs c; the custom layout adds a learn-more link.
   */
  public static void showPermissionDialog(final Context context, StorageFile dir, Condition c) {
    AppDialog dialog = AppDialog.createWithMessage(context, context.getString(R.string.no_write_permission),
      context.getString(R.string.please_grant_writing_permission_to) + "\n" + dir);
    LinearLayout customView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.ext_storage_permission_request, null);
    TextView tv = (TextView) customView.findViewById(R.id.textViewLearnMore);
    tv.setOnClickListener(new ThrottledClickListener() {
      public void onThrottledClick(View v) {
        openLearnMore(context);
      } 
    });
    dialog.setView(customView);
    DialogHelper.showConfirmDialog(dialog, context.getString(R.string.select), c, null, null);
  }
  
  public static void showRetryDialog(final Context context, Condition c) {
    AppDialog dialog = AppDialog.createWithMessage(context, context.getString(R.string.warning),
      context.getString(R.string.not_selected_correct_directory) + "\n" + context.getString(R.string.want_to_try_again));
    TextView tv = (TextView) LayoutInflater.from(context).inflate(R.layout.text_link, null);
    int pad = AppUtils.dpToPx(context.getResources(), 10);
    tv.setPadding(pad, pad, pad, pad);
    tv.setText(context.getString(R.string.learn_more));
    tv.setOnClickListener(new ThrottledClickListener() {
      public void onThrottledClick(View v) {
        openLearnMore(context);
      }
    });
    dialog.setView(tv);
    DialogHelper.showConfirmDialog(dialog, context.getString(R.string.retry), c, null, null);
  }
  
  /**
   * If no activity can handle the view intent, the exception is swallowed and the click does
   * nothing.
   */
  private static void openLearnMore(final Context context) {
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://vendor.example/sdcard-on-lollipop"));
    try {
      context.startActivity(intent);
    } catch (ActivityNotFoundException e) { 
      // ignore 
    }
  }
}
