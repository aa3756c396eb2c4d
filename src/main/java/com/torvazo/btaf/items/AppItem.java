/*
 * Presents installed applications as a browsable directory. A root AppItem built from a name lists
 * one child AppItem for each non-null ApplicationInfo from AppUtils.getInstalledApps, and each
 * child wraps the app's public APK file. A child reads its path, size, timestamp and label once in
 * its constructor and pre-formats its size, date and version text, so the bind methods only set
 * stored strings. Opening a child hands the APK to FileActions. Its menu offers open, app settings
 * and details, and the chosen index selects the matching action.
 */
package com.torvazo.btaf.items;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.iodroidapps.btaf.R;
import com.torvazo.btaf.ui.ViewUtils;
import com.torvazo.common.AppDialog;
import com.torvazo.common.AppUtils;
import com.torvazo.common.DialogHelper;
import com.torvazo.common.FileActions;
import com.torvazo.common.FileUtils;
import com.torvazo.common.StorageFile;
import com.torvazo.common.ThumbLoader;
import com.torvazo.common.beans.BrowserItem;
import com.torvazo.common.beans.CacheKey;
import com.torvazo.common.beans.CancelFlag;
import com.torvazo.common.chooser.Callbacks;
import com.torvazo.common.chooser.ItemType;
import com.torvazo.common.comps.ChooserView;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a ApplicationInfo object as a file
 */
public class AppItem extends BrowserItem {
    /**
     * The root node that listed this app; null for the root itself.
     */
    private AppItem parent;
    private ApplicationInfo appInfo;
    private StorageFile apkFile;
    /**
     * Display strings are cached at construction. versionText stays null if the package lookup
     * fails or the package has no versionName.
     */
    private String sizeText, dateText, versionText;

    /**
     * Root node: a directory with an empty path and no ApplicationInfo or apkFile, so only
     * listItems is meant to be called on it.
     */
    public AppItem(String root){
        this.name = root;
        this.directory = true;
        this.path = "";
    }
    public AppItem(Context context, AppItem parent, ApplicationInfo appInfo){
        this.parent = parent;
        this.appInfo = appInfo;

        // publicSourceDir is the publicly available APK path. The path, timestamp, hidden flag,
        // symlink flag and size all come from this one file, not from the package.
        this.apkFile = new StorageFile(appInfo.publicSourceDir);
        this.path = apkFile.getAbsolutePath();
        this.lastModified = apkFile.lastModified();
        this.hidden =apkFile.isHidden();
        this.link = FileUtils.isSymlink(apkFile);
        this.name = appInfo.loadLabel(context.getPackageManager()).toString();

        // reading the file size
        this.size = apkFile.length();

        // The cache key combines the APP item-type code, PNG format and the APK path, so it is
        // tied to the file path rather than the package name.
        this.info = new CacheKey(
                ItemType.APP.code,
                Bitmap.CompressFormat.PNG, path);

        // A NameNotFoundException is swallowed, so an item is still created when its package can't
        // be found, just without version text.
        try {
            versionText = context.getPackageManager().getPackageInfo(appInfo.packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        // Size and date are formatted once here, with AppUtils.maxFractionDigits limiting the
        // decimals, so binding a row never reformats them.
        sizeText = FileUtils.formatSize(this.size, null,
                AppUtils.maxFractionDigits);
        dateText = FileUtils.formatDefaultDate(lastModified);
    }

    @Override
    public boolean contains(BrowserItem file) {
        // This is an identity check on the parent link. Only items whose parent() is this exact
        // instance count, so a second root built separately contains none of the first root's
        // children.
        return file.parent() == this;
    }

    @Override
    public BrowserItem parent() {
        return parent;
    }

    @Override
    public BrowserItem[] listItems(Context context, CancelFlag cancelFlag) {
        // Builds a fresh list of new child items on every call. Nothing is reused between calls.
        List<AppItem> items = new ArrayList<>();

        List<ApplicationInfo> appInfos = AppUtils.getInstalledApps(context.getPackageManager());
        for (int i = 0; i < appInfos.size(); i++) {
            // A cancel mid-loop returns the items built so far rather than nothing. A null flag
            // means the listing can't be cancelled.
            if (cancelFlag != null && cancelFlag.isCancelled()) {
                break;
            }

            ApplicationInfo appInfo = appInfos.get(i);
            // Null entries from the installed-app list are skipped instead of becoming items.
            if (appInfo != null) {
                AppItem item = new AppItem(context, this, appInfo);
                items.add(item);
            }
        }

        return items.toArray(new AppItem[items.size()]);
    }

    @Override
    public void bindName(TextView textView) {
        // The name slot shows the version string, not the app label stored in name.
        textView.setText(versionText);
    }

    @Override
    public void bindSize(TextView textView) {
        textView.setText(sizeText);
    }

    @Override
    public void bindDate(TextView textView) {
        textView.setText(dateText);
    }

    @Override
    public boolean loadIcon(ImageView imageView) {
        // The icon is read from the APK at this path. When ThumbLoader returns null, the ImageView
        // is left untouched and false is returned.
        Drawable icon = ThumbLoader.loadApkIcon(imageView.getContext(), this.path);
        if(icon != null){
            imageView.setImageDrawable(icon);
            return true;
        }
        return false;
    }

    @Override
    public boolean loadThumb(ImageView imageView) {
        // apps don't have thumbnails
        return false;
    }

    @Override
    public boolean loadOverlay(ImageView imageView) {
        return false;
    }

    @Override
    public void open(final ChooserView view) {
        final Context context = view.getContext();
        FileActions.openFile(context, apkFile);
    }

    @Override
    public boolean showMenu(final ChooserView view) {
        final Context context = view.getContext();

        AppDialog builder = AppDialog.create(context, apkFile.getName());
        // labels and callbacks are parallel lists. The dialog reports the chosen index, which
        // selects the callback at the same position, so each label must be added together with its
        // callback.
        final List<String> labels = new ArrayList<>();
        final List<Callbacks> callbacks = new ArrayList<>();

        labels.add(context.getString(R.string.open));
        callbacks.add(new Callbacks() {
            @Override
            public void run() {
                FileActions.openFile(context, apkFile);
            }
        });

        labels.add(context.getString(R.string.settings));
        callbacks.add(new Callbacks() {
            @Override
            public void run() {
                // Settings are looked up by package name rather than through the APK file.
                AppUtils.openAppSettings(
                        context, appInfo.packageName);
            }
        });

        labels.add(context.getString(R.string.details));
        callbacks.add(new Callbacks() {
            @Override
            public void run() {
                Drawable icon = ViewUtils.loadDrawableWithDefaultTint(context, R.drawable.ic_content_copy);
                FileActions.showDetails(context, apkFile, icon);
            }
        });

        DialogHelper.showChoiceDialog(builder, labels, new Callbacks.Predicate<Integer>() {
            @Override
            public boolean test(Integer which) {
                callbacks.get(which).run();
                return true;
            }
        });

        return true;
    }

}
