/*
 * Lets the user browse external storage, or an apps listing, and pick a file whose URI is returned
 * as the activity result. onCreate wires the views and a FileListAdapter to a FileNavigator rooted
 * at the external storage directory. It then starts either an apps load or a directory listing.
 * Each load is a LoadTask handed to a BackgroundTask on a new thread. A back press walks up
 * through navigateUp until the root is reached, after which finish reports selectedFile, or a
 * cancellation if none was set.
 */
package com.welvera.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welvera.a.FileListAdapter;
import com.welvera.b.AppsFolderItem;
import com.welvera.c.AdLayoutHelper;
import com.welvera.c.LoadTask;
import com.welvera.c.TextViewHelper;
import com.welvera.model.FileNavigator;
import com.iodroidapps.btaf.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileChooserActivity extends BaseActivity {

	TextView currentDirectoryView;
	private ListView fileList;
	private LinearLayout homeButton, backButton;
	private ImageView homeIcon, backIcon;
	ProgressBar progressBar;
	private LinearLayout adLayout;

	FileNavigator navigator;
	FileListAdapter adapter;

	List items;
	AppsFolderItem appsItem;

	/**
	 * Root of browsing: isAtRoot compares the current directory to this, so navigateUp never lists
	 * anything above it.
	 */
	final File externalStorageRoot = Environment
			.getExternalStorageDirectory();
	Handler uiHandler = new UiHandler(this);
	boolean isLoading, pendingSelection;
	/**
	 * Read by finish: when non-null its URI is returned with RESULT_OK, otherwise the result is
	 * RESULT_CANCELED.
	 */
	java.io.File selectedFile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_chooser);

		navigator = FileNavigator.create(this, externalStorageRoot);

		currentDirectoryView = (TextView) findViewById(R.id.textViewCurrentDirectory);
		fileList = (ListView) findViewById(R.id.listViewFiles);
		homeButton = (LinearLayout) findViewById(R.id.linearLayoutHome);
		backButton = (LinearLayout) findViewById(R.id.linearLayoutBack);
		homeIcon = (ImageView) findViewById(R.id.imageViewHome);
		backIcon = (ImageView) findViewById(R.id.imageViewBack);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		adLayout = (LinearLayout) findViewById(R.id.linearLayoutAdvertising);

		// Entry whose File is named by the my_apps string resource, drawn with the apps icon.
		appsItem = new AppsFolderItem(
				new File(getString(R.string.my_apps)), R.drawable.apps);
		items = new ArrayList();

		adapter = new FileListAdapter(this, navigator, getPackageManager(),
				items);

		fileList.setAdapter(adapter);
		fileList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		progressBar.setVisibility(View.GONE);

		fileList.setOnItemClickListener(new ItemClickListener(this));
		homeButton.setOnClickListener(new HomeClickListener(this));
		backButton.setOnClickListener(new BackClickListener(this));
		currentDirectoryView.setText(navigator.getCurrentDirectory()
				.getAbsolutePath());

		TextViewHelper.setup(currentDirectoryView);

		// Navigator state picks the first load: the apps listing or the current directory.
		if (navigator.isShowingApps())
			loadApps(this);
		else
			listDirectory(navigator.getCurrentDirectory());

		AdLayoutHelper.apply(this, adLayout);
	}

	private void loadApps(Context context) {
		runTask(new LoadAppsTask(this, context));
	}

	// Static entry points used by the helper classes of this package.
	static void loadAppsFor(FileChooserActivity activity, Context context) {
		activity.loadApps(context);
	}

	static void listDirectoryFor(FileChooserActivity activity, File directory) {
		activity.listDirectory(directory);
	}

	static void setNavigationEnabledFor(FileChooserActivity activity,
			boolean enabled) {
		activity.setNavigationEnabled(enabled);
	}

	private void runTask(LoadTask task) {
		// Each call starts a new thread, so loading work stays off the UI thread.
		new Thread(new BackgroundTask(this, task)).start();
	}

	private void listDirectory(File directory) {
		runTask(new LoadDirectoryTask(this, directory));
	}

	/**
	 * Disabling also swaps both icons to their off_ drawables, so the buttons look inactive as
	 * well as ignoring clicks.
	 */
	private void setNavigationEnabled(boolean enabled) {
		homeButton.setEnabled(enabled);
		backButton.setEnabled(enabled);

		int homeId = enabled ? R.drawable.home : R.drawable.off_home;
		int backId = enabled ? R.drawable.back : R.drawable.off_back;

		homeIcon.setImageDrawable(getResources().getDrawable(homeId));
		backIcon.setImageDrawable(getResources().getDrawable(backId));
	}

	/**
	 * From the apps view it re-lists the current directory rather than its parent. Below the root
	 * it lists the parent. At the root it returns false, which onBackPressed takes as the cue to
	 * finish.
	 */
	final boolean navigateUp() {
		boolean success = true;
		File currentDirectory = navigator.getCurrentDirectory();

		if (navigator.isShowingApps()) {
			navigator.setShowingApps(false);
			listDirectory(currentDirectory);
		} else if (!isAtRoot()) {
			File parentDirectory = currentDirectory.getParentFile();
			listDirectory(parentDirectory);
		} else
			success = false;

		return success;
	}

	final boolean isAtRoot() {
		// The apps view never counts as root, so from apps at the root one back press returns to
		// the root listing and a second one closes the activity.
		return navigator.isShowingApps() ? false : navigator
				.getCurrentDirectory().equals(externalStorageRoot);
	}

	@Override
	public void finish() {
		Intent intent = new Intent();

		// The intent is passed to setResult in both branches, so the caller always gets one, with
		// data only on success.
		if (selectedFile != null) {
			intent.setData(Uri.fromFile(selectedFile));
			setResult(RESULT_OK, intent);
		} else
			setResult(RESULT_CANCELED, intent);

		super.finish();
	}

	@Override
	public void onBackPressed() {
		// Leaves the activity only once navigateUp has nowhere left to go.
		if (!navigateUp())
			finish();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Reapplies the ad layout after a configuration change such as a rotation.
		AdLayoutHelper.apply(this, adLayout);
	}
}
