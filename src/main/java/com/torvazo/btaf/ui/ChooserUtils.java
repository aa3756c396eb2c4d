/*
 * Static helpers for the chooser and transfer screens. They locate the app folder and its temp
 * subfolder, build and launch the chooser intent, and pull files or URIs out of incoming intents.
 * They also load file icons and thumbnails, read the language and purchase settings from
 * TransferDatabase, and size progress steps. Version tracking and reset go through the
 * ChooserPrefs singleton, and temp cleanup asks BluetoothServer which file it is sharing so that
 * file is kept.
 */
package com.torvazo.btaf.ui;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.ImageView;

import com.torvazo.btaf.ChooserActivity;
import com.torvazo.btaf.items.IconResult;
import com.torvazo.btaf.items.PickerConfig;
import com.torvazo.btaf.storage.TransferDatabase;
import com.torvazo.btaf.bluetooth.BluetoothServer;
import com.torvazo.common.AppUtils;
import com.torvazo.common.BitmapMemoryCache;
import com.torvazo.common.Logger;
import com.torvazo.common.MediaStoreHelper;
import com.torvazo.common.MediaThumbnailProvider;
import com.torvazo.common.StoragePaths;
import com.torvazo.common.StorageFile;
import com.torvazo.common.ThumbLoader;
import com.torvazo.common.UriUtils;
import com.torvazo.common.FileUtils;
import com.torvazo.common.beans.CacheKey;
import com.torvazo.common.beans.NotificationBuilder;
import com.torvazo.common.beans.TypedValue2;
import com.torvazo.common.chooser.ItemType;
import com.torvazo.common.chooser.ThumbKind;
import com.torvazo.common.chooser.ThumbnailCache;
import com.torvazo.btaf.config.SettingKey;
import com.iodroidapps.btaf.R;

import java.util.ArrayList;

public class ChooserUtils {
    private static final String TAG = ChooserUtils.class.getName();

    /**
     * Each of the three constant getters returns AppUtils.fromCharCodes applied to its own fixed
     * literal.
     */
    public static String getPrimaryConstant() {
        return AppUtils.fromCharCodes("NjYsNjUsODEsNjUsNjgsNzMsODEsMTA5LDExOCw1Nyw4OSw1MSw3OSwxMDgsMTEzLDU1LDEyMSw4Niw1Miw4MCw1MSw3Miw0Myw2OCwxMTQsMTAwLDExNSw1MCw5OCw1Niw5Nyw4Nyw3OSw0NywxMTMsMTE5LDczLDg5LDExNywxMjIsMTA3LDQ4LDgwLDEwMSw2NSw4NywxMDQsNTYsMTAxLDExOCw1Niw5OCw4NiwxMDQsNzAsMTE3LDExNiw1NCw0OCwxMTEsMTAzLDY5LDExMiw3NCwxMDQsNTcsMTIxLDQ4LDc0LDEwOCw5OCwxMDMsMTE5LDkwLDc3LDk3LDgyLDY4LDUxLDgwLDc4LDk3LDg1LDUwLDExNiw0OSw1Nyw5OCw4Miw3MCw1Nyw3MCwxMTcsMTA5LDExMSwxMDksNTAsOTksMTE5LDU1LDcyLDEwOCw1Miw0OSwxMTgsMTA1LDEwMywxMTEsMTA4LDEwMyw2OCwxMDIsODUsNjksMTAzLDg1LDExNSw3MSw0OSwxMjAsNTEsMTIwLDg4LDEwOCw4OSwxMTYsMTE2LDEwMiw4NiwxMTEsNzAsOTcsMTE5LDExMyw3MywxMDgsMTIyLDcyLDc3LDUzLDEwNSw4OCw4MSw4MywxMTYsNTcsMTEzLDU0LDg3LDExMiw1Nyw0OSw1Niw4NCwxMTUsNTcsNzMsMTEwLDcyLDgyLDU2LDEwMiwxMTYsNjgsODIsMTE3LDEyMiwxMDUsMTEwLDY5LDEyMCw4NCwxMDQsMTA5LDEwOCw1NiwxMTQsMTIyLDc2LDQ4LDEyMSw1NCw3Nyw1NCw4Miw4MSw4OSwxMjEsNDcsNDMsMTIyLDExNSwxMDIsNzIsMTExLDExOCw1MCwxMDQsMTE1LDg5LDg2LDc1LDExNCw4OSwxMTQsMTE5LDgxLDExNCw0OCw3NCw4MSw4OCw4MiwxMTUsODIsNDcsNTYsMTIyLDQzLDcyLDQzLDQ5LDU2LDg4LDU1LDkwLDgwLDcyLDEwNSw2NywxMDAsMTIwLDk5LDEwMCw3NywxMTYsMTAzLDExMCwxMTksNTAsNzQsMTEzLDc1LDUxLDU2LDEwMyw5OCw2OCw3OSw5MCwxMjIsNTcsODIsMTA2LDEyMCw1NSw0OCwxMDcsNjYsODQsMTAwLDgwLDEwNSw5MCw3NSwxMTYsNTMsODQsNTQsODgsMTA4LDEwOSwxMDgsMTA5LDY5LDQ3LDExMCw4MCw3Nyw3MSwxMDcsMTAzLDk4LDc5LDUzLDc0LDQzLDQ3LDExNSw2Nyw4MCwxMDcsODAsMTA2LDg5LDc2LDU2LDEwMCw3MCwxMDYsMTAyLDgwLDk4LDkwLDc1LDQ3LDEwMiw2Nyw2Niw4NCw3MCw5NywxMjAsMTEzLDEwNiw4MCwxMDIsMTA3LDQzLDUzLDcwLDEwNSwxMTEsNDgsMTAzLDExMiw0OSw1Nyw0OSw3Miw4Myw4MywxMDksMTAzLDQzLDg1LDExMCw4NCw5OSw3Myw3NSw3NywxMTgsODIsODEsMTE3LDc0LDEwOSw2NSw2OSw4MSw2NSw2Nyw3NSwxMDMsNjcsNjYsNzMsNzMsNzcsNjUsNTYsODEsNjUsNjcsNzksNjUsNjUsNzAsNjksODEsNjUsNjYsNDgsMTE5LDU3LDcxLDEwNSwxMDcsMTA0LDExMywxMDcsMTAzLDY2LDc4LDY1LDEwNiw3Myw2Niw3Myw3Myw3Nw==");
    }

    public static String getSecondaryConstant() {
        return AppUtils.fromCharCodes("NTIsNTYsNTEsNTMsNTMsNTcsNDgsNTQsNTYsNTcsNDcsNDgsNDksNDksNTMsNTEsNDksNTAsNTMsNTAsNTEsNDgsNDksNDgsNTYsNTEsNTcsNDUsOTgsMTE3LDExMiw0NSwxMTIsMTEyLDk3LDQ1LDk3LDk5");
    }

    public static String getTertiaryConstant() {
        return AppUtils.fromCharCodes("NTUsNTYsNTMsNDgsNTMsNTIsNTUsNDgsNTIsNTAsNDcsNDgsNDksNDksNTMsNTEsNDksNTAsNTMsNTAsNTEsNDgsNDksNDgsNTYsNTEsNTcsNDUsOTgsMTE3LDExMiw0NSwxMTIsMTEyLDk3LDQ1LDk3LDk5");
    }

    /**
     * Builds the path only and creates nothing; the folder sits directly under the primary storage
     * root.
     */
    public static StorageFile getAppDir() {
        return new StorageFile(StoragePaths.getPrimaryStorage(), "BTAF!");
    }

    /**
     * The result of mkdirs is ignored, so the path is returned whether or not the folder now
     * exists.
     */
    public static StorageFile ensureAppDir() {
        StorageFile appDir = getAppDir();
        appDir.mkdirs();
        return appDir;
    }

    /**
     * A dot-prefixed subfolder of the app folder; like getAppDir, this only builds the path.
     */
    public static StorageFile getTempDir() {
        return new StorageFile(getAppDir(), ".temp");
    }

    public static StorageFile ensureTempDir() {
        StorageFile tempDir = getTempDir();
        tempDir.mkdirs();
        return tempDir;
    }

    // Deletes the temp files in the background, keeping the one currently shared.
    public static void cleanTempFiles() {
        // The exists check runs on the caller's thread, while listing and deleting run on a new
        // thread that the caller cannot wait on.
        final StorageFile tempDir = getTempDir();
        if (tempDir.exists()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    StorageFile[] tempFiles = tempDir.listStorageFiles();
                    // A null listing skips deletion entirely.
                    if (tempFiles != null) {
                        // Read once before the loop. Subfolders and the file equal to the shared
                        // one are kept, and every other plain file is deleted; when nothing is
                        // shared, no file equals null, so all plain files go.
                        StorageFile sharedFile = BluetoothServer.getSharedFile();
                        for (StorageFile file : tempFiles) {
                            if (!file.isDirectory() && !file.equals(sharedFile)) {
                                file.delete();
                            }
                        }
                    }
                }
            }).start();
        }
    }

    public static ThumbnailCache createThumbCache(Context context) {
        MediaThumbnailProvider thumbLoader = new MediaThumbnailProvider(context, null);
        // The budget is a fifth of the maximum heap: a 268435456-byte heap gives 268435456 / 5 =
        // 53687091 bytes, cast to int.
        int max = (int) (Runtime.getRuntime().maxMemory() / 5L);
        Logger.info(TAG, "ThumbCatcher max size: " + FileUtils.formatSize(max));
        return new BitmapMemoryCache(max, thumbLoader);
    }

    /**
     * Returns true only when the stored code differs from the installed one, and it saves the new
     * code at once, so only the first call after a change reports it. Before any code is stored,
     * the stored value is 0.
     */
    public static boolean checkVersionChanged(Context context) {
        ChooserPrefs prefs = ChooserPrefs.getInstance(context);
        boolean changed = false;
        int versionCode = AppUtils.getVersionCode(context);
        if (prefs.getVersionCode() != versionCode) {
            prefs.setVersionCode(versionCode);
            // This commit also writes any other change still pending on the shared ChooserPrefs
            // editor.
            prefs.commit();
            changed = true;
        }
        return changed;
    }

    /**
     * Forgets the remembered chooser state (view mode, order, current folder).
     */
    public static void reset(Context context) {
        ChooserPrefs.getInstance(context).clearAll();
    }

    /**
     * Targets ChooserActivity explicitly with ACTION_GET_CONTENT and adds each PickerConfig field
     * only when it is non-null. The extras from getExtras are copied last, so a matching key there
     * overrides the title, subject, root or current path set above.
     */
    public static Intent createChooserIntent(Activity context, PickerConfig pickerConfig) {
        Intent intent = new Intent(context, ChooserActivity.class);
        intent.setAction(Intent.ACTION_GET_CONTENT);
        if (pickerConfig.getType() != null) {
            intent.setType(pickerConfig.getType());
        } else {
            // Without a type the intent is still built and returned; only an error is logged.
            Logger.error(TAG, "No mime type for choose files!");
        }
        if (pickerConfig.getTitle() != null) {
            intent.putExtra(Intent.EXTRA_TITLE, pickerConfig.getTitle());
        }
        if (pickerConfig.getSubtitle() != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, pickerConfig.getSubtitle());
        }
        if (pickerConfig.getRootPath() != null) {
            intent.putExtra("chooser-root", pickerConfig.getRootPath());
        }
        if (pickerConfig.getInitialPath() != null) {
            intent.putExtra("chooser-current", pickerConfig.getInitialPath());
        }
        if (pickerConfig.getExtras() != null) {
            intent.putExtras(pickerConfig.getExtras());
        }
        return intent;
    }

    /**
     * A requestCode of -1 starts the chooser without a result callback; any other value comes back
     * to onActivityResult with that code.
     */
    public static void startChooser(Activity context, PickerConfig pickerConfig, int requestCode) {
        Intent intent = createChooserIntent(context, pickerConfig);
        if (requestCode != -1) {
            context.startActivityForResult(intent, requestCode);
        } else {
            context.startActivity(intent);
        }
    }

    /**
     * Tries getData first, then a single Uri in EXTRA_STREAM, and returns null when neither
     * resolves to a file. A list in EXTRA_STREAM is not read here, unlike in getUrisFromIntent.
     */
    public static StorageFile getFileFromIntent(Context context, Intent intent) {
        StorageFile fileFromIntent = null;
        if (intent.getData() != null) {
            fileFromIntent = UriUtils.getFileFromUri(context, intent.getData());
        }
        if (fileFromIntent == null && intent.getExtras() != null) {
            Object value = intent.getExtras().get(Intent.EXTRA_STREAM);
            if (value != null && value instanceof Uri) {
                fileFromIntent = UriUtils.getFileFromUri(context, (Uri) value);
            }
        }
        return fileFromIntent;
    }

    /**
     * getData wins, and when it is set EXTRA_STREAM is never read. Otherwise a single Uri, or the
     * Uri items of an ArrayList, are collected and non-Uri items are skipped. The result is empty
     * when nothing matches and is never null.
     */
    public static ArrayList<Uri> getUrisFromIntent(Intent intent) {
        ArrayList<Uri> uris = new ArrayList<>();
        Uri data = intent.getData();
        if (data != null) {
            uris.add(data);
        } else {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                Object value = extras.get(Intent.EXTRA_STREAM);
                if (value instanceof Uri) {
                    uris.add((Uri) value);
                } else if (value instanceof ArrayList<?>) {
                    for (Object item: (ArrayList<?>) value) {
                        if (item instanceof Uri) {
                            uris.add((Uri) item);
                        }
                    }
                }
            }
        }
        return uris;
    }

    public static Context getLocalizedContext(Context context) {
        Context ctx = context;

        // The language setting holds a locale name; a null or blank value returns the given
        // context unchanged.
        TransferDatabase db = TransferDatabase.getInstance(context);
        TypedValue2 setting = db.getConfig(SettingKey.LANGUAGE.key);
        String code = setting.getTextOrDefault(null);
        if (!AppUtils.isBlank(code)) {
            ctx = AppUtils.withLocaleName(ctx, code);
        }

        return ctx;
    }

    public static NotificationBuilder fillNotification(NotificationBuilder nb, String title, String msg) {
        // msg may be null: the footer then falls back to the title alone, while setMessage and
        // setNeutralText get null. For example, title "Error" with msg "Disk full" gives the
        // footer "Error\nDisk full".
        String fullMessage = (msg != null ? title + "\n" + msg : title);

        nb.setIcon(0)
        .setAllTexts(title).setMessage(msg).setFooter(fullMessage)
        .setDialogIcon(R.drawable.ic_warning)
        .setWarningIcon(R.drawable.ic_notif_alert)
        .setTaskBarIcon(R.drawable.ic_warning)
        .setNeutralText(msg);

        return nb;
    }

    // The purchase is stored bound to this device's id.
    public static boolean isNoAdsPurchased(Context context) {
        // The purchase counts only when the stored value equals this device's android_id. With
        // nothing stored, getTextOrDefault yields null and the result is false.
        TransferDatabase db = TransferDatabase.getInstance(context);
        ContentResolver cr = context.getContentResolver();
        String devId = Settings.Secure.getString(cr, "android_id");
        return devId.equals(db.getConfig(SettingKey.PURCHASE_NO_ADS.key).getTextOrDefault(null));
    }

    /**
     * Only true writes; false leaves any stored purchase untouched rather than clearing it.
     */
    public static void setNoAdsPurchased(Context context, boolean myself) {
        TransferDatabase db = TransferDatabase.getInstance(context);
        if (myself) {
            ContentResolver cr = context.getContentResolver();
            String devId = Settings.Secure.getString(cr, "android_id");
            db.saveConfig(new TypedValue2(SettingKey.PURCHASE_NO_ADS.key, devId));
        }
    }

    /**
     * Falls back to the unk_file drawable when ThumbLoader returns no icon for the path.
     */
    public static Drawable getFileIcon(Context context, String path) {
        Drawable icon = ThumbLoader.loadIcon(context, path);
        return icon == null ? AppUtils.getDrawableCompat(context, R.drawable.unk_file) : icon;
    }

    /**
     * Asks the MediaStore for a micro-size thumbnail and uses the file icon when none comes back.
     * The found flag in IconResult tells the caller which of the two it got.
     */
    public static IconResult loadThumbnail(Context context, String path) {
        boolean found = false;
        Drawable thumb = null;
        Bitmap bitmap = MediaStoreHelper.loadThumbnailForPath(
                context.getContentResolver(), path, ThumbKind.MICRO_KIND, null);
        if (bitmap != null) {
            found = true;
            thumb = new BitmapDrawable(bitmap);
        }
        if (thumb == null) {
            thumb = getFileIcon(context, path);
        }
        return new IconResult(thumb, found);
    }

    public static void setFileIcon(ImageView imageView, StorageFile storageFile) {
        imageView.setImageDrawable(getFileIcon(imageView.getContext(), storageFile.getAbsolutePath()));
    }

    /**
     * The key combines the file category code (0 when the category is unknown), a compression
     * format picked for the file, and its absolute path.
     */
    public static CacheKey getThumbInfo(StorageFile storageFile) {
        int code = 0;

        ItemType itemType = FileUtils.getFileCategoryOf(storageFile);
        if (itemType != null) {
            code = itemType.code;
        }

        Bitmap.CompressFormat format = CacheKey.formatForFile(storageFile);

        return new CacheKey(code, format, storageFile.getAbsolutePath());
    }

    // Larger files give a smaller value.
    public static int getProgressStep(long fileLength) {
        // ratio is bytes per one percent, rounded up. Above 10240 it gives step 1 (files over
        // 1024000 bytes), below 2048 step 5 (under 204800 bytes), and 2 otherwise. For example,
        // 500000 bytes gives a ratio of 5000, so the step is 2.
        long ratio = (long) Math.ceil(fileLength / 100D);
        int step = 2;
        if (ratio > 10 * 1024L) {
            step = 1;
        } else if (ratio < 2 * 1024L) {
            step = 5;
        }
        return step;
    }
}
