/*
 * Wraps a StorageFile as a BrowserItem, reading its metadata once in the constructor and caching
 * the size, date and permission texts. Two forms of the file are kept: the path as given, which
 * fixes identity, parent lookup, listing and the menu, and a normalized form used for the
 * directory test, child count, icon, open, existence and containment. Children and parents are
 * built reflectively from the same runtime class, so a subclass stays that subclass throughout a
 * browse.
 */
package com.torvazo.common.beans;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvazo.common.AppUtils;
import com.torvazo.common.FileActions;
import com.torvazo.common.FileUtils;
import com.torvazo.common.ReflectionUtils;
import com.torvazo.common.StorageFile;
import com.torvazo.common.ThumbLoader;
import com.torvazo.common.chooser.Callbacks;
import com.torvazo.common.chooser.ItemType;
import com.torvazo.common.comps.ChooserView;

import java.util.ArrayList;
import java.util.List;

public class FileEntry extends BrowserItem {

	protected final Object owner;

	protected final StorageFile file;

	protected final String permissions;

	protected final StorageFile resolvedFile;
	protected final String resolvedPath;

	protected ItemType mediaType;

	protected final String sizeText;
	protected final String dateText;

	public FileEntry(Object owner, StorageFile file) {
		this.owner = owner;
		this.file = file;

		this.path = file.getAbsolutePath();
		this.lastModified = file.lastModified();
		this.hidden = file.isHidden();
		this.link = FileUtils.isSymlink(file);

		// bindName shows the permission string rather than the file name.
		permissions = FileUtils.getPermissionString(this.file);

		this.resolvedFile = FileUtils.normalizePath(file);
		this.resolvedPath = resolvedFile.getAbsolutePath();
		boolean dir = resolvedFile.isDirectory();
		String fileName = file.getName();
		this.directory = dir;
		// Files split the name into base and extension and get a media type and cache key;
		// directories keep a null extension and the default cache key.
		if (!directory) {
			this.name = FileUtils.removeExtension(fileName);
			this.extension = FileUtils.getExtension(fileName);
			this.size = file.length();

			this.mediaType = ItemType.fromFile(file);

			this.info = new CacheKey(mediaType != null ? mediaType.code : 0,
					CacheKey.formatForExtension(extension), resolvedPath);

			this.sizeText = FileUtils.formatSize(size, null, AppUtils.maxFractionDigits);
		} else {
			// A blank name falls back to the separator string.
			this.name = AppUtils.isBlank(fileName) ? StorageFile.separator : fileName;
			String[] fileNames = resolvedFile.list();
			// A null listing counts as zero children, giving "0 elt" with the default word.
			this.childCount = fileNames != null ? fileNames.length : 0;
			this.sizeText = childCount + " " + elementWord;
		}

		this.dateText = FileUtils.formatDefaultDate(lastModified);
	}

	/**
	 * Calls the (Object, StorageFile) constructor of the parent's runtime class, so each subclass
	 * must declare one; any failure becomes IllegalStateException.
	 */
	private static FileEntry createEntry(FileEntry parent, StorageFile file) {
		try {
			Object[] args = new Object[] { parent.owner, file };
			return (FileEntry) ReflectionUtils.newInstanceVarargs(parent.getClass(), args);
		} catch (Exception ex) {
			throw new IllegalStateException("not found constructor!");
		}
	}

	@Override
	public boolean isMarked() {
		// True when the normalized file does not exist.
		return !resolvedFile.exists();
	}

	@Override
	public BrowserItem parent() {
		return getParentEntry();
	}

	@Override
	public boolean contains(BrowserItem entry) {
		// The argument must be a FileEntry or the cast throws. With "/" as separator, /a/b
		// contains /a/b/c but not /a/bc or itself; a path already ending in the separator, such as
		// "/", is used as the prefix unchanged.
		FileEntry other = (FileEntry) entry;
		return directory && !other.resolvedPath.equals(this.resolvedPath)
				&& other.resolvedPath.startsWith(this.resolvedPath.endsWith(StorageFile.separator)
						? this.resolvedPath : this.resolvedPath + StorageFile.separator);
	}

	public FileEntry getParentEntry() {
		FileEntry parent = null;
		// Walks up from the file as given rather than the normalized one; null when there is no
		// parent.
		StorageFile parentFile = file.parentStorageFile();
		if (parentFile != null) {
			parent = createEntry(this, parentFile);
		}
		return parent;
	}

	@Override
	public BrowserItem[] listItems(Context context, CancelFlag cancel) {
		return listChildren(context, cancel);
	}

	public FileEntry[] listChildren(Context context, CancelFlag cancel) {
		StorageFile[] children = file.listStorageFiles();
		List<FileEntry> entries = new ArrayList<FileEntry>();
		if (children != null) {
			// The flag is polled before each child, so cancelling returns only the entries built
			// so far; a null flag never cancels, and a null listing yields an empty array.
			for (int i = 0; i < children.length && (cancel == null || !cancel.isCancelled()); i++) {
				entries.add(createEntry(this, children[i]));
			}
		}

		return entries.toArray(new FileEntry[entries.size()]);
	}

	@Override
	public void bindName(TextView view) {
		view.setText(permissions);
	}

	@Override
	public void bindSize(TextView view) {
		view.setText(sizeText);
	}

	@Override
	public void bindDate(TextView view) {
		view.setText(dateText);
	}

	@Override
	public boolean loadIcon(ImageView view) {
		// Returns false and leaves the view unchanged when no icon is found, so the caller can
		// fall back.
		Drawable icon = ThumbLoader.loadIcon(view.getContext(), resolvedPath);
		boolean found = false;
		if (icon != null) {
			view.setImageDrawable(icon);
			found = true;
		}
		return found;
	}

	@Override
	public boolean loadOverlay(ImageView view) {
		return false;
	}

	@Override
	public void open(ChooserView view) {
		FileActions.openFile(view.getContext(), resolvedFile);
	}

	@Override
	public boolean showMenu(final ChooserView view) {
		FileActions.showFileMenu(view.getContext(), file, new Callbacks.Consumer<String>() {

			@Override
			public void accept(String path) {
				view.exploreCurrent(path);
			}

		}, true);
		return true;
	}

	public StorageFile getFile() {
		return file;
	}
}
