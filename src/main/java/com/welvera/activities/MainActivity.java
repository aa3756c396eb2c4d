/*
 * Acts as the launcher screen: if Bluetooth is absent it shows a toast and finishes; otherwise it
 * checks whether the separate pro package is installed and, if so, shows a persistent notice.
 * Without pro, a newer remote version sends the user to NewVersionActivity and stops; otherwise
 * weekly cleanup runs before the intent is handled. Handling the intent creates the app folders
 * and forwards shared URIs to SendingActivity (both skipped with pro), then builds the layout. The
 * layout's four tiles call back into the package-private open methods, and onNewIntent and
 * onConfigurationChanged re-run the intent and layout steps.
 */
package com.welvera.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.widget.LinearLayout;

import com.welvera.components.MainItem;
import com.welvera.model.AppVersion;
import com.welvera.model.BluetoothHelper;
import com.welvera.model.CleanupTask;
import com.welvera.model.FilePicker;
import com.welvera.model.PreferenceStore;
import com.welvera.util.AppDirectories;
import com.welvera.util.AppUtils;
import com.welvera.util.FileUtils;
import com.welvera.util.Maintenance;
import com.welvera.util.ToastUtils;
import com.torvazo.ads.AdHelper;
import com.torvazo.dialog.DialogRegistry;
import com.torvazo.dialog.icons.DialogIcon;
import com.iodroidapps.btaf.R;

import java.util.ArrayList;
import java.util.Date;

public class MainActivity extends BaseActivity {
    private MainItem mainItemSend;
    private MainItem mainItemReceive;
    private MainItem mainItemHistory;
    private MainItem mainItemConfig;
    private LinearLayout adLayout;
    private boolean isProInstalled;

    /**
     * The layout is built whether or not pro is installed, so the pro notice dialog still has a
     * main screen behind it.
     */
    private void handleIntent(final Intent intent) {
	if (!isProInstalled) {
	    createAppFolders();
	    sendIncomingUris(intent);
	}
	setupLayout();
    }

    /**
     * An empty URI list means the activity was opened normally rather than through a share, so no
     * send screen is started.
     */
    private void sendIncomingUris(final Intent intent) {
	final ArrayList<Uri> uris = FilePicker.extractUris(intent);
	if (!uris.isEmpty()) {
	    final Intent sendIntent = new Intent(this, SendingActivity.class);
	    sendIntent.putParcelableArrayListExtra("urisToSend", uris);
	    startActivity(sendIntent);
	}
    }

    /**
     * Returns false only after the update screen has replaced this one, which makes onCreate skip
     * cleaning and intent handling. A non-numeric remote value falls through to the else branch.
     * For example, local 12 and remote "13" opens the update screen and returns false, while
     * remote "12" continues.
     */
    private boolean checkVersion() {
	boolean continueExecution = true;
	final AppVersion appVersion = AppVersion.VERSION;
	final int localVersion = AppUtils.getVersionCode(this);
	final String remoteVersion = VersionChecker.getRemoteVersion(appVersion);
	if (AppUtils.isNumeric(remoteVersion) && localVersion < Integer.parseInt(remoteVersion)) {
	    openNewVersionScreen();
	    continueExecution = false;
	} else {
	    // The day thresholds go to shouldCheckVersion, and a check is recorded only when that call
	    // reports one is due.
	    final int minDaysForVersionCheck = 3;
	    final int minDaysForReminder = 1;
	    if (VersionChecker.shouldCheckVersion(appVersion, minDaysForVersionCheck, minDaysForReminder)) {
		VersionChecker.recordVersionCheck(appVersion);
	    }
	}
	return continueExecution;
    }

    /**
     * Because of integer division, the elapsed whole days must exceed 7: 7.9 days truncates to 7
     * and skips, while 8 days runs. A missing timestamp counts as never cleaned. The current time
     * in milliseconds is stored as a string before the cleanup task and maintenance start.
     */
    private void runPeriodicCleaning() {
	final long currentTime = new Date().getTime();
	final SharedPreferences sharedPreferences = PreferenceStore.getPreferences(this);
	final String lastCleaned = PreferenceStore.getPreferenceValue(sharedPreferences, "last-cleaning");
	final boolean cleanToolTakenWeek = lastCleaned == null
		|| ((currentTime - Long.parseLong(lastCleaned)) / DateUtils.DAY_IN_MILLIS > 7);
	if (cleanToolTakenWeek) {
	    final SharedPreferences.Editor editor = sharedPreferences.edit();
	    PreferenceStore.putString(editor, "last-cleaning", String.valueOf(currentTime));
	    new CleanupTask(this).start();
	    Maintenance.performMaintenance();
	}

    }

    private void openNewVersionScreen() {
	startActivity(new Intent(this, NewVersionActivity.class));
	finish();
    }

    private void createAppFolders() {
	if (!AppDirectories.rootFolder.exists()) {
	    // Create the root folder and hide it from media scanning.
	    AppDirectories.rootFolder.mkdir();
	    FileUtils.hideFromMedia(AppDirectories.rootFolder.getAbsolutePath());
	}
	if (!AppDirectories.filesFolder.exists()) {
	    // Create the files folder and hide it from media scanning.
	    AppDirectories.filesFolder.mkdirs();
	    FileUtils.hideFromMedia(AppDirectories.filesFolder.getAbsolutePath());
	}
	// This re-checks after mkdirs, so a creation failure shows a persistent error dialog handled
	// by FolderErrorListener.
	if (!AppDirectories.filesFolder.exists()) {
	    final String title = getString(R.string.incidence);
	    final String description = getString(R.string.unable_to_create_application_folders);
	    final FolderErrorListener error = new FolderErrorListener(this);
	    // Show the error message.
	    DialogRegistry.showDialog(this, title, description, DialogIcon.fromResource(R.drawable.alert), error)
		    .setPersistent(true);
	}
    }

    /**
     * setContentView replaces the whole view tree, so every tile field and listener is looked up
     * and bound again on each call. This is what allows an orientation change to rebuild the
     * screen safely.
     */
    private void setupLayout() {
	if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
	    setContentView(R.layout.horizontal_main);
	} else {
	    setContentView(R.layout.vertical_main);
	}
	mainItemSend = (MainItem) findViewById(R.id.mainItemSend);
	mainItemReceive = (MainItem) findViewById(R.id.mainItemReceive);
	mainItemHistory = (MainItem) findViewById(R.id.mainItemHistory);
	mainItemConfig = (MainItem) findViewById(R.id.mainItemConfig);
	adLayout = (LinearLayout) findViewById(R.id.linearLayoutAd);
	// Each listener receives this activity and calls back into the package-private final open
	// methods below.
	mainItemSend.setOnClickListener(new SendClickListener2(this));
	mainItemReceive.setOnClickListener(new ReceiveClickListener(this));
	mainItemHistory.setOnClickListener(new HistoryClickListener(this));
	mainItemConfig.setOnClickListener(new ConfigClickListener(this));
	AdHelper.loadAd(this, adLayout, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
    }

    final void openSendingScreen() {
	startActivity(new Intent(this, SendingActivity.class));
    }

    final void openReceivingScreen() {
	startActivity(new Intent(this, ReceivingActivity.class));
    }

    /**
     * Download history is browsed through the file picker, rooted at the app's root folder.
     */
    final void openDownloadHistory() {
	final String title = getString(R.string.install_file_selector_to_access_download_history);
	FilePicker.showFilePicker(this, AppDirectories.rootFolder, true, title);
    }

    final void openConfigScreen() {
	startActivity(new Intent(this, ConfigActivity.class));
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	// If bluetooth is not available then show a message and exit.
	if (!BluetoothHelper.isAvailable()) {
	    ToastUtils.showToast(this, getString(R.string.bluetooth_not_supported));
	    finish();
	} else {
	    // Check for the pro version installed.
	    isProInstalled = AppUtils.isPackageInstalled(this, "com.iodroidapps.btaf.pro");
	    if (isProInstalled) {
		final String title = getString(R.string.pro_version_installed);
		final String description = getString(R.string.pro_version_installed_description);
		final ProInstalledListener error = new ProInstalledListener(this);
		DialogRegistry.showDialog(this, title, description, DialogIcon.fromResource(R.drawable.info), error)
			.setPersistent(true);
	    }
	    // Check the version and perform application maintenance.
	    if (!isProInstalled) {
		if (checkVersion()) {
		    runPeriodicCleaning();
		    handleIntent(getIntent());
		}
	    } else {
		handleIntent(getIntent());
	    }
	}
    }

    @Override
    protected void onNewIntent(final Intent intent) {
	super.onNewIntent(intent);
	// Reset the state and handle the incoming intent.
	resetState();
	handleIntent(intent);
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
	super.onConfigurationChanged(newConfig);
	// Change the orientation and update the layout.
	setupLayout();
    }
}
