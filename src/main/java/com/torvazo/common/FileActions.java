/*
 * Static helpers for user-facing actions on a StorageFile: checks that toast a message and return
 * a verdict, a per-file menu, and the open, rename, delete and details flows that the menu
 * dispatches to. Each flow builds an AppDialog and passes it to DialogHelper with a callback that
 * does the work once the user confirms. Outcomes reach the caller through the supplied Consumer or
 * Callbacks. For a folder, the details dialog starts two background threads that share a
 * FolderStats and two CancelFlag objects. One thread scans the folder, and the other copies the
 * running counts into the list items until the scan ends or the dialog closes.
 */
package com.torvazo.common;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.torvazo.common.beans.CancelFlag;
import com.torvazo.common.beans.Dimensions;
import com.torvazo.common.beans.FileInfo;
import com.torvazo.common.beans.FolderStats;
import com.torvazo.common.beans.ListItem;
import com.torvazo.common.beans.NamedList;
import com.torvazo.common.chooser.Callbacks;
import com.torvazo.common.chooser.Callbacks.Condition;
import com.torvazo.common.chooser.Callbacks.Consumer;
import com.torvazo.common.chooser.Callbacks.Predicate;

import java.util.ArrayList;
import java.util.List;

public class FileActions {
  private static final String TAG = FileActions.class.getName();
  
  /**
   * Returns true when the file exists; otherwise it toasts the message with the file's path and
   * returns false.
   */
  public static boolean checkExists(Context context, StorageFile file) {
    if (!file.exists()) {
      AppUtils.showToast(context, context.getString(R.string.file_not_found) + "\n" + file);
      return false;
    }
    
    return true;
  }
  
  /**
   * The sense is inverted compared with the other checks: true means the name is already in use,
   * including by a broken entry, so callers abort on true.
   */
  public static boolean checkNameNotTaken(Context context, StorageFile file) {
    if (FileUtils.existsIncludingBroken(file)) {
      AppUtils.showToast(context, (context.getString(R.string.exists_file_with_same_name) + "\n" + file));
      return true;
    }
    
    return false;
  }
  
  public static boolean checkReadable(Context context, StorageFile file) {
    if (!file.canRead()) {
      AppUtils.showToast(context, context.getString(R.string.not_have_reading_permission) + "\n" + file);
      return false;
    }
    
    return true;
  }
  
  /**
   * A zero length counts as empty.
   */
  public static boolean checkNotEmpty(Context context, StorageFile file) {
    if (file.length() == 0) {
      AppUtils.showToast(context, context.getString(R.string.empty_file) + "\n" + file);
      return false;
    }
    
    return true;
  }
  
  /**
   * Sorts every file into exactly one of three groups. Existence is tested before readability, so
   * a missing file is never also listed as unreadable. A null or empty array throws instead of
   * opening the dialog.
   */
  public static void readFiles(Context context, StorageFile[] files, Consumer<StorageFile[]> c) {
    if (files == null || files.length == 0) throw new IllegalArgumentException("No files to read!");
    
    List<StorageFile> goodFiles = new ArrayList<>();
    NamedList nExist = new NamedList(context.getString(R.string.file_not_found));
    NamedList nRead = new NamedList(context.getString(R.string.file_not_readable));
    
    for (StorageFile file : files) {
      if (!file.exists()) {
        nExist.addItem(file.toString());
      } else if (!file.canRead()) {
        nRead.addItem(file.toString());
      } else {
        goodFiles.add(file);
      }
    }
    
    // For example, three files with one missing and one unreadable produce a one-element array
    // plus one entry in each named list; the consumer c is passed on together with them.
    DialogHelper.showSectionsConfirm(context, c, goodFiles.toArray(new StorageFile[goodFiles.size()]), nExist, nRead);
  }
  
  /**
   * The menu has two entries, or four when canEdit is set. The indices tested in the predicate
   * follow the order of insertion, so rename (2) and remove (3) can only be picked when canEdit is
   * true.
   */
  public static void showFileMenu(final Context context, final StorageFile file, final Consumer<String> renameConsumer, boolean canEdit) {
    AppDialog dialog = AppDialog.create(context, file.getName());
    List<String> items = new ArrayList<>();
    items.add(context.getString(R.string.open));
    items.add(context.getString(R.string.details));
    
    if (canEdit) {
      items.add(context.getString(R.string.rename));
      items.add(context.getString(R.string.remove));
    }
    
    DialogHelper.showChoiceDialog(dialog, items, new Predicate<Integer>() {
      public boolean test(Integer i) {
        if (i == 0) {// open
          openFile(context, file);
        } else if (i == 1) {// info
          showDetails(context, file, null);
        } else if (i == 2) {// rename
          renameFile(context, file, renameConsumer);
        } else if (i == 3) {// remove
          deleteFile(context, file, new Callbacks() {
            @Override
            public void run() {
              // Deletion reports null to the same consumer that otherwise receives the new path
              // after a rename, so one consumer serves both outcomes.
              renameConsumer.accept(null);
            }
          });
        }
        return true;
      }
    });
  }
  
  public static void openFile(Context context, StorageFile file) {
    FileUtils.openFileAuto(context, file, -1);
  }
  
  /**
   * The symlink test comes first, so a link that points to a file gets the generic hint. A regular
   * file named "photo.jpg" gets the keep-extension hint ending in "(*.jpg)".
   */
  public static void renameFile(final Context context, final StorageFile file, final Consumer<String> consumer) {
    String hint;
    if (FileUtils.isSymlink(file)) {
      hint = context.getString(R.string.enter_name);
    } else if (file.isFile()) {
      String ext = FileUtils.getFileExtension(file);
      if (!AppUtils.isBlank(ext)) {
        hint = (context.getString(R.string.enter_file_name_keep_extension) + " (*." + ext + ")");
      } else {
        hint = context.getString(R.string.enter_file_name);
      }
    } else {
      hint = context.getString(R.string.enter_folder_name);
    }
    
    AppDialog dialog = AppDialog.createWithMessage(context, context.getString(R.string.rename), hint);
    final String oldName = file.getName();
    // The predicate returns false and shows a toast for an invalid or taken name. It returns true
    // in every other case, including an unchanged name and a failed rename.
    DialogHelper.showSimpleInputDialog(dialog, oldName, 2, 6, new Predicate<String>() {
      @Override
      public boolean test(String newName) {
        // An unchanged name is accepted without touching the file system or calling the consumer.
        if (oldName.equals(newName)) return true;
        
        if (!FileUtils.isValidPath(newName)) {
          AppUtils.showToast(context, context.getString(R.string.invalid_file_name_avoids_these_chars) + ":\n\t " + FileUtils.getInvalidCharsText());
          return false;
        }
        
        StorageFile parentDir = file.parentStorageFile();
        StorageFile newFile = new StorageFile(parentDir, newName);
        // Uses the broken-aware existence test, so a dangling link with the chosen name also
        // blocks the rename.
        if (FileUtils.existsIncludingBroken(newFile)) {
          AppUtils.showToast(context, context.getString(R.string.exists_file_with_same_name));
          return false;
        }

        // ensure that parent dir exists
        newFile.parentStorageFile().mkdirs();
        
        // The MediaStore entry is moved before the consumer receives the new absolute path.
        if (file.renameTo(newFile)) {
          MediaStoreHelper.moveFile(context, file, newFile, null);
          consumer.accept(newFile.getAbsolutePath());
          return true;
        }
        
        AppUtils.showToast(context, context.getString(R.string.operation_failed));
        return true;
      }
    });
  }

  public static void deleteFile(final Context context, StorageFile file, Callbacks c) {
    deleteFiles(context, new StorageFile[] { file }, c);
  }
  
  /**
   * The array must not be empty, because files[0] is read unconditionally.
   */
  public static void deleteFiles(final Context context, final StorageFile[] files, final Callbacks callback) {
    final boolean isSingleFile = files.length == 1;
    final StorageFile file = files[0];
    
    String title = isSingleFile ? context.getString(R.string.remove) : context.getString(R.string.remove_selection);
    String msg = isSingleFile ?
      context.getString(R.string.sure_delete_file) + "\n" + file : context.getString(R.string.sure_delete_selected_files);
    
    AppDialog dialog = AppDialog.createWithMessage(context, title, msg);
    DialogHelper.showActionDialog(dialog, new Condition() {
      @Override
      public boolean check() {
        // More than one file, or a single folder, goes to FileDeleter, whose progress runs the
        // callback when it closes. A single regular file or symlink is deleted inline.
        if (!isSingleFile || (!file.isFile() && !FileUtils.isSymlink(file))) {
          FileDeleter deleter = new FileDeleter(context, files);
          deleter.getProgress().setOnCloseAction(callback);
          deleter.start();
          return true;
        }
        
        // On the inline path the callback runs only on success; a failure shows a toast and the
        // callback is skipped.
        if (FileUtils.deleteFile(file)) {
          MediaStoreHelper.removeMediaFile(context.getContentResolver(), file);
          callback.run();
        } else {
          AppUtils.showToast(context, context.getString(R.string.operation_failed));
        }
        
        return true;
      }
    });
  }
  
  /**
   * Looks up the duration and resolution in MediaStore by absolute path before building the rows.
   * A non-null badge replaces the copy-name and copy-path key texts on the first two rows.
   */
  public static void showDetails(final Context context, final StorageFile file, Drawable badge) {
    FileInfo mediaInfo = MediaStoreHelper.getMediaItemByPath(context.getContentResolver(), file.getAbsolutePath());
    Dimensions resolution = MediaStoreHelper.getMediaSizeByPath(context.getContentResolver(), file.getAbsolutePath());
    
    AppDialog dialog = AppDialog.create(context, context.getString(R.string.details));
    List<ListItem> items = new ArrayList<>();
    
    // The dialog's close callback sets this flag, which stops the folder scan and its polling
    // thread.
    final CancelFlag statsCancelFlag = new CancelFlag();
    ListItem liName = new ListItem(context.getString(R.string.name), file.getName());
    ThrottledClickListener clickCopyName = new ThrottledClickListener() {
      @Override
      public void onThrottledClick(View v) {
        AppUtils.copyToClipboard(context, file.getName());
        AppUtils.showToast(context, context.getString(R.string.copied_to_clipboard));
      }
    };
    
    if (badge != null) {
      liName.withBadge(badge, clickCopyName);
    } else {
      liName.withKey(context.getString(R.string.copy_name), clickCopyName);
    }
    
    items.add(liName);    
    
    // The row shows the parent folder's path, but its click copies the file's own absolute path.
    ListItem liLocation = new ListItem(context.getString(R.string.location), file.parentStorageFile().getAbsolutePath());
    ThrottledClickListener clickCopyPath = new ThrottledClickListener() {
      @Override
      public void onThrottledClick(View v) {
        AppUtils.copyToClipboard(context, file.getAbsolutePath());
        AppUtils.showToast(context, context.getString(R.string.copied_to_clipboard));
      }
    };
    
    if (badge != null) {
      liLocation.withBadge(badge, clickCopyPath);
    } else {
      liLocation.withKey(context.getString(R.string.copy_path), clickCopyPath);
    }
    
    items.add(liLocation);
    
    // The type row is added only for files; a blank MIME type is shown as "n/a".
    if (file.isFile()) {
      String mime = FileUtils.getFileMimeType(file);
      if (AppUtils.isBlank(mime)) mime = "n/a";
      items.add(new ListItem(context.getString(R.string.type), mime));
    }
    
    if (mediaInfo != null) {
      long duration = mediaInfo.getDuration();
      // Only durations of zero or more are shown.
      if (duration > -1) {
        items.add(new ListItem(context.getString(R.string.duration), AppUtils.formatDuration(duration, false)));
      }
    }
    
    // Both dimensions must be positive, so a 1920x0 result adds no row.
    if (resolution != null && resolution.getWidth() > 0 && resolution.getHeight() > 0) {
      items.add(new ListItem(context.getString(R.string.resolution), resolution.getWidth() + "x" + resolution.getHeight()));
    }
    
    String s = FileUtils.formatLastModified(file);
    items.add(new ListItem(context.getString(R.string.last_modified), s));
    
    // Folders get ".." placeholders that the background stats threads overwrite.
    if (file.isDirectory()) {
      final ListItem liSize = new ListItem(context.getString(R.string.size), "..");
      final ListItem liContent = new ListItem(context.getString(R.string.content), "..");
      
      items.add(liSize);
      items.add(liContent);
      startFolderStats(context, file, liSize, liContent, statsCancelFlag);
    } else {
      items.add(new ListItem(context.getString(R.string.size), FileUtils.formatSize(file.length(), null, AppUtils.maxFractionDigits)));
    }
    
    // Each permission shows a check mark (U+221A) when granted and "x" when not.
    String permissionsStr = context.getString(R.string.read) + ": " + (file.canRead() ? "\u221a" : "x") + "\n" +
      context.getString(R.string.write) + ": " + (file.canWrite() ? "\u221a" : "x");
    items.add(new ListItem(context.getString(R.string.permissions), permissionsStr));
    
    DialogHelper.showItemListDialog(dialog, items, true, new Callbacks() {
      @Override
      public void run() {
        statsCancelFlag.setCancelled(true);
      }
    });
  }
  
  /**
   * The first thread fills stats and then sets finishCancelFlag, which serves as a "done" marker
   * rather than a cancel. The second thread polls every 150 ms and posts text built from the
   * current counts through the handler.
   */
  private static void startFolderStats(final Context context, final StorageFile file, final ListItem liSize, final ListItem liContent,
      final CancelFlag statsCancelFlag) {
    final FolderStats stats = new FolderStats();
    
    final CancelFlag finishCancelFlag = new CancelFlag();
    final ToastHandler handler = new ToastHandler(context);
    
    new Thread(new Runnable() {
      public void run() {
        FileUtils.scanDirectory(stats, file, statsCancelFlag);
        finishCancelFlag.setCancelled(true);
      }
    }).start();
    
    new Thread(new Runnable() {
      public void run() {
        while (true) {
          // Cancellation is checked at the top of each loop, so closing the dialog stops the
          // polling within roughly one 150 ms tick plus one more update.
          if (statsCancelFlag.isCancelled()) return;
          
          try {
            Thread.sleep(150);
          } catch (InterruptedException e) {
          }
           
          update();
          
          if (finishCancelFlag.isCancelled()) {
            // final update once the scan is done
            update();
            return;
          }
        }
      }
      
      private void update() {
        // Both strings are built on the worker thread from the live stats and captured as finals
        // for the posted action.
        final String sizeStr = sizeText();
        final String contentStr = contentText();
        
        handler.postAction(new Callbacks() {
          @Override
          public void run() {
            liSize.withSubtitle(sizeStr);
            liContent.withSubtitle(contentStr);
            liContent.notifyChanged();
          }
        });
      }
      
      private String sizeText() {
        return FileUtils.formatSize(stats.getTotalSize(), null, AppUtils.maxFractionDigits);
      }
      
      private String contentText() {
        return context.getString(R.string.files) + ": " + stats.getFileCount() + "\n" +
            context.getString(R.string.folders) + ": " + stats.getFolderCount() + "\n" +
            context.getString(R.string.links) + ": " + stats.getSymlinkCount();
      }
    }).start();
  }
}
