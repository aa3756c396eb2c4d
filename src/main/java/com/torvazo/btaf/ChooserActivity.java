/*
 * Runs a file and folder picker that configures a ChooserView from the launching intent and
 * returns the picked items as file URIs. onCreate wires the view, header, footer and buttons and
 * sizes the panel. applyIntent then derives the selection mode, filter, multi-select, titles, root
 * and start folder, and opens that folder through the storage-permission helper. The done button
 * works only once the view reports LoadState.DONE; it stores collectSelectedUris in selectedUris.
 * finish turns that field into RESULT_OK with data, or into RESULT_CANCELED. Cancel and an
 * unconsumed back press clear the field first, so they always cancel.
 */
package com.torvazo.btaf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torvazo.btaf.items.AppItem;
import com.torvazo.btaf.items.FileItem;
import com.torvazo.btaf.ui.ChooserMenus;
import com.torvazo.btaf.ui.ChooserUtils;
import com.torvazo.btaf.ui.InputDialogs;
import com.torvazo.btaf.ui.ViewUtils;
import com.torvazo.common.AppUtils;
import com.torvazo.common.DropDownMenus;
import com.torvazo.common.FileActions;
import com.torvazo.common.FileUtils;
import com.torvazo.common.Logger;
import com.torvazo.common.MediaStoreHelper;
import com.torvazo.common.StoragePaths;
import com.torvazo.common.StoragePermissionHelper;
import com.torvazo.common.StorageFile;
import com.torvazo.common.ThrottledClickListener;
import com.torvazo.common.beans.BrowserItem;
import com.torvazo.common.beans.Dimensions;
import com.torvazo.common.beans.Row;
import com.torvazo.common.chooser.Callbacks;
import com.torvazo.common.chooser.ItemType;
import com.torvazo.common.chooser.LoadState;
import com.torvazo.common.chooser.SelectionMode;
import com.torvazo.common.chooser.ThumbSize;
import com.torvazo.common.chooser.ThumbnailCache;
import com.torvazo.common.comps.ChooserView;
import com.torvazo.common.comps.HeaderLayout;
import com.iodroidapps.btaf.R;

import java.util.ArrayList;
import java.util.List;

public class ChooserActivity extends BaseActivity {

	private static final String TAG = ChooserActivity.class.getName();

	private ChooserView chooserView;
	private HeaderLayout headerLayout;
	private HeaderLayout footerLayout;
	private TextView selectionText;
	private ImageView moreButton;
	private ImageView seeButton;
	private ImageView cancelButton;
	private ImageView doneButton;
	private LinearLayout parentLayout;
	/**
	 * Gets each activity result before the base class does, so storage checks it starts can
	 * complete.
	 */
	private StoragePermissionHelper resultHandler;
	/**
	 * Null until done is pressed; finish reads it to pick the result code.
	 */
	private ArrayList<Uri> selectedUris;
	/**
	 * Read once at creation; the storage-picker menu entry appears only when it holds more than
	 * one root.
	 */
	private StorageFile[] storageRoots;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chooser_activity);

		parentLayout = findViewById(R.id.linearLayoutParent);
		headerLayout = findViewById(R.id.headerLayout);
		footerLayout = findViewById(R.id.footerLayout);
		selectionText = findViewById(R.id.toolBarSelection);
		seeButton = findViewById(R.id.toolBarSee);
		moreButton = findViewById(R.id.toolBarMore);
		cancelButton = findViewById(R.id.footBarCancel);
		doneButton = findViewById(R.id.footBarDone);
		chooserView = findViewById(R.id.chooserView);

		((ViewGroup) selectionText.getParent()).removeView(selectionText);
		resultHandler = new StoragePermissionHelper(this);
		storageRoots = StoragePaths.getAllStorages(this);

		// Stays disabled until the view reports LoadState.DONE.
		ViewUtils.setEnabledWithAlpha(doneButton, false);

		ThumbnailCache thumbCache = ChooserUtils.createThumbCache(this);
		chooserView.setThumbCatcher(thumbCache);
		chooserView.setHistMaxSize(100);
		chooserView.getAdapter().getImageLoader().setPaused(false);
		chooserView.getAdapter().getImageLoader().getThumbExtractor().setThumbType(ItemType.VIDEO.code);
		chooserView.getAdapter().getImageLoader().getThumbExtractor().getThumbCache().setThumbnailSize(ThumbSize.SMALL, new Dimensions(getResources(), ThumbSize.MEDIUM));
		chooserView.setShowHidden(prefs.isShowHidden());
		chooserView.setOrder(prefs.getOrder());
		chooserView.getAdapter().setViewMode(prefs.getDesign());

		int emptyIcon = darkTheme ? R.drawable.dark_gray_empty_folder : R.drawable.light_blue_empty_folder;
		int fullIcon = darkTheme ? R.drawable.dark_gray_full_folder : R.drawable.light_blue_full_folder;

		chooserView.getAdapter().getIconProvider().setFolderIcon(emptyIcon);
		chooserView.getAdapter().getIconProvider().setFolderOpenIcon(fullIcon);
		chooserView.getAdapter().getIconProvider().setOverlayIcon(R.drawable.ic_video_overlap);

		// Only a finished multi-select load shows a live count such as Selection (2/15) in the
		// header. Any other state moves the title back to the left slot.
		chooserView.setOnDoneStateListener(new ChooserView.DoneStateListener() {
			@Override
			public void onDoneStateChanged(LoadState state) {
				ViewUtils.setEnabledWithAlpha(doneButton, state == LoadState.DONE);
				if (state == LoadState.DONE && chooserView.isMultiSelect()) {
					selectionText.setText(getString(R.string.selection) + " (" + chooserView.getSelectionCount() + "/" + chooserView.getCount() + ")");
					headerLayout.setLeftView(selectionText);
				} else {
					headerLayout.moveTitleToLeft();
				}
			}
		});

		selectionText.setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onThrottledClick(View view) {
				ChooserMenus.showSelectionMenu(chooserView, selectionText);
			}
		});

		seeButton.setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onThrottledClick(View view) {
				ChooserMenus.showChooserMenu(chooserView, seeButton);
			}
		});

		// Builds the overflow menu anew on each click, so its entries match the current folder and
		// mode.
		moreButton.setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onThrottledClick(View view) {
				BrowserItem currentItem = chooserView.getCurrentItem();
				List<Row> items = new ArrayList<>();

				// Creation entries need a file-backed folder; the add-file entry is skipped when
				// only folders are shown.
				if (currentItem instanceof FileItem) {
					if (!chooserView.isShowOnlyDirs()) {
						Drawable addFileDrawable = ViewUtils.loadDrawableWithDefaultTint(ChooserActivity.this, R.drawable.ic_file);
						Row addFileItem = new Row(addFileDrawable, getString(R.string.add_file), new Callbacks() {
							@Override
							public void run() {
								ChooserMenus.showAddItemDialog(ChooserActivity.this, false, new Callbacks.Predicate<String>() {
									@Override
									public boolean test(String name) {
										// An invalid name shows the banned characters and returns
										// false; a valid one returns whatever createEntry decides.
										if (!FileUtils.isValidPath(name)) {
											AppUtils.showToast(ChooserActivity.this, getString(R.string.invalid_file_name_avoids_these_chars) + ":\n\t " + FileUtils.getInvalidCharsText());
											return false;
										} else return createEntry(name, false);
									}
								});
							}
						});
						items.add(addFileItem);
					}

					Drawable addFolderDrawable = ViewUtils.loadDrawableWithDefaultTint(ChooserActivity.this, R.drawable.ic_folder);
					Row addFolderItem = new Row(addFolderDrawable, getString(R.string.add_folder), new Callbacks() {
						@Override
						public void run() {
							ChooserMenus.showAddItemDialog(ChooserActivity.this, true, new Callbacks.Predicate<String>() {
								@Override
								public boolean test(String name) {
									if (!FileUtils.isValidPath(name)) {
										AppUtils.showToast(ChooserActivity.this, getString(R.string.invalid_file_name_avoids_these_chars) + ":\n\t " + FileUtils.getInvalidCharsText());
										return false;
									} else return createEntry(name, true);
								}
							});
						}
					});
					items.add(addFolderItem);
				}

				// Explorer mode offers neither the storage picker nor the apps view.
				if (chooserView.getSelectionType() != SelectionMode.AS_EXPLORER) {

					if (storageRoots.length > 1) {
						Drawable sdCardDrawable = ViewUtils.loadDrawableWithDefaultTint(ChooserActivity.this, R.drawable.ic_sd_card);
						Row sdCardItem = new Row(sdCardDrawable, getString(R.string.select_card), new Callbacks() {
							@Override
							public void run() {
								InputDialogs.showStoragePicker(ChooserActivity.this, getString(R.string.select_card), new Callbacks.Predicate<String>() {
									@Override
									public boolean test(String root) {
										openRoot(new StorageFile(root));
										return true;
									}
								});
							}
						});
						items.add(sdCardItem);
					}

					Drawable appsDrawable = ViewUtils.loadDrawableWithDefaultTint(ChooserActivity.this, R.drawable.ic_android);
					Row appsItem = new Row(appsDrawable, getString(R.string.apps), new Callbacks() {
						@Override
						public void run() {
							exploreApps();
						}
					});
					items.add(appsItem);
				}

				DropDownMenus.showDropDownDefault(DropDownMenus.createDropDownFromItems(ChooserActivity.this, items), moreButton);
			}
		});

		cancelButton.setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onThrottledClick(View view) {
				// Clearing the selection makes finish report RESULT_CANCELED.
				selectedUris = null;
				finish();
			}
		});

		doneButton.setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onThrottledClick(View view) {
				// A null result, when nothing is selected, also makes finish cancel.
				selectedUris = collectSelectedUris();
				finish();
			}
		});

		// Sized for the current orientation here and again on each configuration change.
		applyChooserSize(getResources().getConfiguration().orientation);
		applyIntent(getIntent());
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		applyChooserSize(newConfig.orientation);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		resultHandler.onActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		chooserView.getAdapter().getImageLoader().release();
	}

	@Override
	public void onBackPressed() {
		// Only when the view does not consume the press is the selection cleared, so leaving by
		// back cancels.
		if (!chooserView.handleBackPress()) {
			selectedUris = null;
			super.onBackPressed();
		}
	}

	@Override
	public void finish() {
		Intent data = new Intent();

		if (selectedUris != null && selectedUris.size() > 0) {
			putSelectionExtras(data);
			setResult(Activity.RESULT_OK, data);
		} else setResult(Activity.RESULT_CANCELED, data);

		super.finish();
	}

	/**
	 * Caps the panel at 560dp, and narrower screens span the parent. For example, on a 1080 px
	 * screen where 20dp and 560dp come to 60 and 1680 px, 1020 is under 1680. The layout then
	 * matches its parent and the grid is spaced for 1020 px.
	 */
	private void applyChooserSize(int orientation) {
		Point screenSize = AppUtils.getScreenSize(this);
		int margin = AppUtils.dpToPx(getResources(), 20);
		int screenWidth = screenSize.x - margin;
		int maxWidth = AppUtils.dpToPx(getResources(), 560);

		Logger.debug(TAG, "Setting chooser size: screenSize=" + screenSize + ", maxWidth=" + maxWidth);

		if (screenWidth > maxWidth) {
			parentLayout.getLayoutParams().width = maxWidth;
		} else {
			parentLayout.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
			maxWidth = screenWidth;
		}

		ViewUtils.adjustGridSpacing(chooserView.getAdapter().getHost().getGridView(), maxWidth, R.dimen.ChooserGridColumnWidth, 4);
	}

	/**
	 * The folder is explored only when checkSavedDir runs the callback.
	 */
	private void openRoot(final StorageFile root) {
		resultHandler.checkSavedDir(root, new Callbacks() {
			@Override
			public void run() {
				chooserView.exploreItem(new FileItem(ChooserActivity.this, root));
			}
		});
	}

	private void exploreApps() {
		chooserView.exploreItem(new AppItem(getString(R.string.apps)));
	}

	/**
	 * Returns false, creating nothing, only when checkNameNotTaken returns true. A failed create
	 * still returns true, after a failure toast. On success a new file is registered with
	 * MediaStoreHelper and the current folder is reopened at the new entry's path.
	 */
	private boolean createEntry(String entryName, boolean isFolder) {
		BrowserItem currentItem = chooserView.getCurrentItem();
		StorageFile newEntry = new StorageFile(currentItem.getUri(), entryName);
		if (FileActions.checkNameNotTaken(this, newEntry)) return false;

		boolean result = isFolder ? FileUtils.makeDirectories(newEntry) : FileUtils.createFile(newEntry);

		if (result) {
			if (newEntry.isFile()) {
				MediaStoreHelper.insertMediaIdOfFile(getContentResolver(), newEntry);
			}
			chooserView.exploreItem(currentItem, newEntry.getAbsolutePath());
		} else AppUtils.showToast(this, getString(R.string.operation_failed));

		return true;
	}

	private void applyIntent(Intent intent) {

		chooserView.setSelectionType(SelectionMode.ONLY_FILES);
		chooserView.setDontOpenWithSelection(false);

		String type = intent.getType();
		String[] typeArr;

		if (type != null) {
			if ((type.startsWith("file/")) || (type.startsWith("any/"))) {
				chooserView.setSelectionType(type.startsWith("file/") ? SelectionMode.ONLY_FILES : SelectionMode.FILES_AND_DIRS);
				chooserView.setCheckableOnUniqueSelect(true);
				typeArr = type.split("/");
				// A star, a blank segment or the word multiple is never used as a filter.
				if (typeArr.length > 1 && !AppUtils.isBlank(typeArr[1]) && !typeArr[1].equals("*") && !typeArr[1].equals("multiple")) {
					chooserView.setFileFilter(typeArr[1]);
				}
				// multiple counts as either the second or third segment.
				if (typeArr.length > 1 && typeArr[1].equals("multiple") || (typeArr.length > 2 && typeArr[2].equals("multiple"))) {
					chooserView.setMultiSelect(true);
				}
			} else if ((type.startsWith("folder/")) || (type.equals("resource/folder"))) {
				chooserView.setSelectionType(SelectionMode.ONLY_DIRS);
				chooserView.setShowOnlyDirs(true);
				typeArr = type.split("/");
				if (typeArr.length > 1 && typeArr[1].equals("multiple") || (typeArr.length > 2 && typeArr[2].equals("multiple"))) {
					chooserView.setMultiSelect(true);
				} else {
					chooserView.setEmptyText(getString(R.string.select_this_folder));
				}
			} else if (type.startsWith("explorer/")) {
				chooserView.setSelectionType(SelectionMode.AS_EXPLORER);
			}
		}

		String rootDir = getRootPath(intent);
		String startDir = getInitialPath(intent);
		String title = intent.getStringExtra(Intent.EXTRA_TITLE);

		// Without EXTRA_TITLE the title follows mode and multi-select; explorer mode gets the
		// explore title.
		if (title == null) {
			if ((chooserView.getSelectionType() == SelectionMode.ONLY_FILES) || (chooserView.getSelectionType() == SelectionMode.FILES_AND_DIRS)) {
				if (chooserView.isMultiSelect()) title = getString(R.string.select_files);
				else title = getString(R.string.select_file);
			} else if (chooserView.getSelectionType() == SelectionMode.ONLY_DIRS) {
				if (chooserView.isMultiSelect()) title = getString(R.string.select_folders);
				else title = getString(R.string.select_folder);
			} else title = getString(R.string.explore_files);
		}

		String header = intent.getStringExtra(Intent.EXTRA_SUBJECT);

		// Footer text falls back from EXTRA_SUBJECT to the calling app's label, then to its
		// activity's short class name. It stays .. when that call throws, as when
		// getCallingActivity is null for an activity not started for a result.
		if (header == null) {
			header = AppUtils.getAppLabel(getPackageManager(), getCallingPackage());
			if (header == null) {
				header = "..";
				try {
					header = getCallingActivity().getShortClassName();
				} catch (RuntimeException ignored) {
				}
			}
		}

		headerLayout.setTitle(title);
		footerLayout.setTitle(header);
		// Explorer mode hides the footer holding cancel and done, and opens items on click instead
		// of selecting them.
		footerLayout.setVisibility(chooserView.getSelectionType() == SelectionMode.AS_EXPLORER ? View.GONE : View.VISIBLE);
		chooserView.setOpenOnItemClick(chooserView.getSelectionType() == SelectionMode.AS_EXPLORER);
		chooserView.setEditOnItemLongClick(true);
		// The root comes from chooser-root, defaulting to /, while the start folder is opened
		// separately below.
		chooserView.setRootItem(new FileItem(this, new StorageFile(rootDir)));

		openRoot(new StorageFile(startDir));
	}

	private String getRootPath(Intent intent) {
		String rootPath = intent.getStringExtra("chooser-root");
		if (rootPath == null) rootPath = "/";
		return rootPath;
	}

	/**
	 * Tries the file named by the intent, then the chooser-current extra, using each path if it is
	 * a folder or else its parent. A bad extra path is logged and skipped, and anything unusable
	 * falls back to primary storage.
	 */
	private String getInitialPath(Intent intent) {
		StorageFile startDir = ChooserUtils.getFileFromIntent(this, intent);

		if (startDir != null) {
			if (!startDir.isDirectory()) startDir = startDir.parentStorageFile();
			if (startDir != null && startDir.isDirectory()) return startDir.getAbsolutePath();
		}

		String initialPath = intent.getStringExtra("chooser-current");

		if (initialPath != null) {
			try {
				startDir = new StorageFile(initialPath);
				if (!startDir.isDirectory()) startDir = startDir.parentStorageFile();
				if (startDir != null && startDir.isDirectory()) return startDir.getAbsolutePath();
			} catch (RuntimeException ignored) {
				Logger.error(TAG, "invalid path: " + initialPath);
			}
		}

		return StoragePaths.getPrimaryStorage().getAbsolutePath();
	}

	private ArrayList<Uri> collectSelectedUris() {
		ArrayList<Uri> uris = null;

		// When the current folder itself is selectable it is the only result and checked items are
		// ignored.
		if (chooserView.canSelectCurrentDir()) {
			uris = new ArrayList<>();
			BrowserItem currentItem = chooserView.getCurrentItem();
			uris.add(Uri.fromFile(new StorageFile(currentItem.getUri())));
		} else {
			BrowserItem[] selection = chooserView.getSelectedItems();
			// Leaves the result null, not empty, when nothing is selected.
			if (selection != null && selection.length != 0) {
				uris = new ArrayList<>();
				for (BrowserItem item : selection) uris.add(Uri.fromFile(new StorageFile(item.getUri())));
			}
		}

		return uris;
	}

	/**
	 * One URI goes in the data field and several in EXTRA_STREAM. The current folder path is added
	 * as chooser-current, the extra getInitialPath reads, so a caller can pass it back to reopen
	 * there.
	 */
	private void putSelectionExtras(Intent intent) {
		// finish calls this only with a non-empty selection, so this branch just logs.
		if (selectedUris == null || selectedUris.size() == 0) Logger.error(TAG, "Invalid selection: " + selectedUris);
		else {
			if (selectedUris.size() == 1) {
				intent.setData(selectedUris.get(0));
			} else {
				intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, selectedUris);
			}

			BrowserItem currentItem = chooserView.getCurrentItem();
			if (currentItem instanceof FileItem) {
				FileItem fileItem = (FileItem) currentItem;
				intent.putExtra("chooser-current", fileItem.getFile().getAbsolutePath());
			}
		}
	}
}
