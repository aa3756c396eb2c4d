/*
 * Home screen with four tiles, each opening its screen after an interstitial chance. Startup waits
 * for storage write permission; continueStartup then installs the security provider and starts a
 * version check. Unless an update is flagged required, it opens help on first run or loads
 * interstitial config, routes the launch intent, and cleans temp files when nothing was routed and
 * no archive is being built. Version callbacks show either an update link or a dialog that exits
 * the app when a required update is cancelled. Orientation decides the grid's column count and the
 * presentation image height.
 */
package com.torvazo.btaf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;
import com.torvazo.btaf.comps.MainItem;
import com.torvazo.btaf.items.PickerConfig;
import com.torvazo.btaf.ui.ChooserUtils;
import com.torvazo.btaf.transfer.FileArchiver;
import com.torvazo.common.AppDialog;
import com.torvazo.common.AppUtils;
import com.torvazo.common.DialogHelper;
import com.torvazo.common.Logger;
import com.torvazo.common.StorageFile;
import com.torvazo.common.ThrottledClickListener;
import com.torvazo.common.VersionChecker;
import com.torvazo.common.chooser.Callbacks;
import com.iodroidapps.btaf.R;

import java.util.ArrayList;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

public class MainActivity extends BaseActivity implements VersionChecker.VersionListener, EasyPermissions.PermissionCallbacks {

    /**
     * Log tag used when installing the security provider fails.
     */
    private static final String className = MainActivity.class.getName();

    private GridLayout gridLayout;
    private MainItem sendItem;
    private MainItem downloadItem;
    private MainItem folderItem;
    private MainItem configItem;
    private ImageView presentationImage;
    private TextView newVersionText;
    /**
     * Set by onNoticeAvailable; while null, tapping the update text does nothing.
     */
    private String updateUrl;
    /**
     * When true, startup opens the help screen instead of loading interstitial config.
     */
    private boolean firstRun;
    /**
     * Read right after VersionChecker.refresh, so it only stops the rest of startup if
     * onUpdateAvailable has already run by then.
     */
    private boolean updateRequired;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);

        firstRun = ChooserUtils.checkVersionChanged(this);
        // Must be assigned here, before onStart, so BaseActivity loads the banner into it.
        adContainer = findViewById(R.id.adContainer);
        gridLayout = findViewById(R.id.gridLayout);
        sendItem = findViewById(R.id.mainItemSend);
        downloadItem = findViewById(R.id.mainItemDownload);
        folderItem = findViewById(R.id.mainItemMyFolder);
        configItem = findViewById(R.id.mainItemConfig);
        presentationImage = findViewById(R.id.imageViewPresentation);
        newVersionText = findViewById(R.id.textViewNewVersion);

        // A long press on any tile shows that tile's title.
        setLongClickShare(sendItem, sendItem.getTitle());
        setLongClickShare(downloadItem, downloadItem.getTitle());
        setLongClickShare(folderItem, folderItem.getTitle());
        setLongClickShare(configItem, configItem.getTitle());
        newVersionText.setVisibility(View.GONE);

        sendItem.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                // Each tile goes through showInterstitial, so its screen opens after the ad
                // closes, or at once when no ad is ready.
                showInterstitial(new Callbacks() {
                    @Override
                    public void run() {
                        // A null list opens the shipment screen with no preselected files.
                        openShipment(null);
                    }
                });
            }
        });

        downloadItem.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                showInterstitial(new Callbacks() {
                    @Override
                    public void run() {
                        openDownload();
                    }
                });
            }
        });

        folderItem.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                showInterstitial(new Callbacks() {
                    @Override
                    public void run() {
                        openMyFolder();
                    }
                });
            }
        });

        configItem.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                showInterstitial(new Callbacks() {
                    @Override
                    public void run() {
                        openConfig();
                    }
                });
            }
        });

        newVersionText.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                if (updateUrl != null) {
                    AppUtils.openPlayStore(v.getContext(), updateUrl, -1);
                }
            }
        });

        // The initial grid layout and image height follow the current orientation.
        applyOrientation(getResources().getConfiguration().orientation);
        // Only a warning; startup continues even without mounted storage.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            AppUtils.showToast(this, getString(R.string.media_not_mounted));
        }

        // Startup continues only once write access is held; otherwise the result comes back
        // through onRequestPermissionsResult with request code 1.
        if (EasyPermissions.hasPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            continueStartup();
        } else {
            EasyPermissions.requestPermissions(this, getString(R.string.this_app_needs_to_access_your_storage),
                    1, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        applyOrientation(newConfig.orientation);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes the result to EasyPermissions, which calls onPermissionsGranted or
        // onPermissionsDenied below.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // Only one permission request exists, so the request code is not checked.
        continueStartup();
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        AppUtils.showToast(this, getString(R.string.this_app_can_not_work_without_required_permissions));
        // Without storage access, the activity closes.
        finish();
    }

    @Override
    public void onNoticeAvailable(String newVersion, String url) {
        updateUrl = url;
        // With newVersion "2.1", the text reads as the update string followed by " (2.1)".
        newVersionText.setText(getString(R.string.update) + " (" + newVersion + ")");
        newVersionText.setVisibility(View.VISIBLE);
    }

    @Override
    public void onUpdateAvailable(String newVersion, final boolean required, final String url, String notes) {
        // Stored so continueStartup can skip the rest of startup.
        updateRequired = required;

        String title = getString(R.string.new_version_available);
        String description = getString(R.string.version) + ": " + newVersion;
        // Blank notes fall back to the generic new-version message.
        String message = AppUtils.isBlank(notes) ? getString(R.string.new_version_message) : notes;

        final AppDialog dialog = AppDialog.create(this, title);
        dialog.setDescription(description);
        dialog.setMessage(message);

        dialog.setPositiveButton(getString(R.string.update), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                AppUtils.openPlayStore(MainActivity.this, url, -1);
                // A required update keeps the dialog open after the store opens, so the user
                // cannot dismiss it and carry on.
                if (!required) {
                    dialog.close();
                }
            }
        });

        DialogHelper.addCancelButton(dialog, null);
        // Cancelling a required update finishes this screen and exits the app.
        if (required) {
            DialogHelper.setCancelCallback(dialog, new Callbacks() {
                @Override
                public void run() {
                    finish();
                    AppUtils.exitApp();
                }
            });
        }

        dialog.show();
    }

    private void applyOrientation(int orientation) {
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Landscape uses four columns; any other orientation uses two.
            setColumns(4);
        } else {
            setColumns(2);
        }

        // Shrink or hide the presentation image on short screens
        Point screenSize = AppUtils.getScreenSize(this);
        // Thresholds are converted to pixels like the screen size, so density cancels out: 120dp
        // normally, 80dp on screens shorter than 480dp, and 0 (hidden) below 320dp; a 400dp-tall
        // screen gets 80dp.
        int imageHeight = AppUtils.dpToPx(getResources(), 120);
        int minScreenHeight = AppUtils.dpToPx(getResources(), 480);

        if (screenSize.y < minScreenHeight) {
            imageHeight = AppUtils.dpToPx(getResources(), 80);
            minScreenHeight = AppUtils.dpToPx(getResources(), 320);
            if (screenSize.y < minScreenHeight) {
                imageHeight = 0;
            }
        }
        presentationImage.getLayoutParams().height = imageHeight;
    }

    private void setColumns(int count) {
        // Only when the count changes, each child gets fresh GridLayout.LayoutParams so its old
        // row and column specs are dropped before the new column count applies.
        if (gridLayout.getColumnCount() != count) {
            int childCount = gridLayout.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View view = gridLayout.getChildAt(i);
                view.setLayoutParams(new GridLayout.LayoutParams());
            }
            gridLayout.setColumnCount(count);
        }
    }

    private void continueStartup() {
        // Runs first; failures are only logged and startup continues.
        installSecurityProvider();

        VersionChecker vChecker = new VersionChecker(this, "ver-state", this);
        vChecker.refresh();

        if (!updateRequired) {
            if (firstRun) {
                openHelp();
            } else {
                loadInterstitialConfig();
            }

            // Temp files are cleaned only when the intent opened nothing and no compression is
            // running.
            if (!handleIntent(getIntent()) && !FileArchiver.isCompressing()) {
                ChooserUtils.cleanTempFiles();
            }
        }
    }

    private boolean handleIntent(Intent intent) {
        // True for the config view or a non-empty URI list; false while compressing or when no
        // URIs are found. The config view is opened even during compression.
        boolean handled = true;

        String viewType = intent.getStringExtra("view-type");
        if ("view-type-config".equals(viewType)) {
            openConfig();
        } else if (FileArchiver.isCompressing()) {
            handled = false;
        } else {
            ArrayList<Uri> uris = ChooserUtils.getUrisFromIntent(intent);
            if (uris == null || uris.isEmpty()) {
                handled = false;
            } else {
                openShipment(uris);
            }
        }

        return handled;
    }

    private void installSecurityProvider() {
        if (Build.VERSION.SDK_INT >= 21) {
            try {
                ProviderInstaller.installIfNeeded(this);
            } catch (GooglePlayServicesRepairableException e) {
                Logger.error(className, "installIfNeeded repairable exception", e);
            } catch (GooglePlayServicesNotAvailableException e) {
                Logger.error(className, "installIfNeeded not available exception", e);
            }
        }
    }

    private void openShipment(ArrayList<Uri> sendUris) {
        Intent intent = new Intent(this, ShipmentActivity.class);
        // The list travels under "uris-to-send" and may be null.
        intent.putParcelableArrayListExtra("uris-to-send", sendUris);
        startActivity(intent);
    }

    private void openDownload() {
        startActivity(new Intent(this, DownloadActivity.class));
    }

    private void openMyFolder() {
        StorageFile rootDir = ChooserUtils.ensureAppDir();
        // Root path and start path are both the app directory.
        PickerConfig pickerConfig = PickerConfig.ofExplorer()
                .setTitle(getString(R.string.my_folder))
                .setSubtitle("")
                .setRootPath(rootDir.getAbsolutePath())
                .setInitialPath(rootDir.getAbsolutePath());
        ChooserUtils.startChooser(this, pickerConfig, -1);
    }

    private void openConfig() {
        startActivity(new Intent(this, ConfigActivity.class));
    }

    private void openHelp() {
        startActivity(new Intent(this, HelpActivity.class));
    }
}
