/*
 * Defines a browsable entry with name, extension, size, dates, child count and display flags, and
 * leaves listing, parent lookup, view binding, icon loading and opening to subclasses. Identity
 * rests on the path alone: equals and hashCode are final and compare getPath, so sets and maps
 * treat two items with the same path as one, whatever their subclass. listItems takes a CancelFlag
 * so long listings can stop early.
 */
package com.torvazo.common.beans;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvazo.common.comps.ChooserView;

public abstract class BrowserItem {

	private static final String TAG = BrowserItem.class.getName();

	/**
	 * Word appended to a directory's child count in FileEntry's size text, e.g. "12 elt"; being
	 * static, changing it affects every entry created afterwards.
	 */
	public static String elementWord = "elt";

	protected String name;
	protected String extension;

	protected long size;
	protected long lastModified;

	protected long childCount;

	protected String path;

	protected boolean hidden;
	protected boolean directory;
	protected boolean link;
	protected boolean marked;

	protected boolean selected;

	/**
	 * Default key with type 0 and no format or path; FileEntry replaces it for regular files only.
	 */
	protected CacheKey info = new CacheKey(0, null, null, null);

	private boolean visible = true;

	private boolean checked, highlighted;

	private Search search;

	public String getPath() {
		return path;
	}

	public String getName() {
		return name;
	}

	public String getUri() {
		return path;
	}

	public String getExtension() {
		return extension;
	}

	public long getSize() {
		return size;
	}

	public long getModified() {
		return lastModified;
	}

	public long getChildCount() {
		return childCount;
	}

	public boolean isSelected() {
		return selected;
	}

	public boolean isHidden() {
		return hidden;
	}

	public boolean isDirectory() {
		return directory;
	}

	public boolean isLink() {
		return link;
	}

	public boolean isMarked() {
		return marked;
	}

	public boolean isBroken() {
		return false;
	}

	public CacheKey getInfo() {
		return info;
	}

	/**
	 * Joins name and extension with a dot, e.g. "report" and "pdf" give "report.pdf"; a null
	 * extension, as FileEntry directories have, returns the bare name.
	 */
	public String getFullName() {
		String name = getName();
		String ext = getExtension();
		if (ext != null) {
			name = name + "." + ext;
		}
		return name;
	}

	public void showChooser(ChooserView view) {
		// nothing by default
	}

	public abstract boolean showMenu(ChooserView view);

	public boolean isVisible() {
		return visible;
	}

	public boolean isHighlighted() {
		return highlighted;
	}

	public void setHighlighted(boolean highlighted) {
		this.highlighted = highlighted;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public Search getSearch() {
		return search;
	}

	public void setSearch(Search search) {
		this.search = search;
	}

	public abstract BrowserItem parent();

	public abstract boolean contains(BrowserItem item);

	public abstract BrowserItem[] listItems(Context context, CancelFlag cancel);

	public abstract void bindName(TextView view);

	public abstract void bindSize(TextView view);

	public abstract void bindDate(TextView view);

	public abstract boolean loadIcon(ImageView view);

	public abstract boolean loadOverlay(ImageView view);

	/**
	 * False means no thumbnail was placed in the view; the base class never loads one.
	 */
	public boolean loadThumb(ImageView view) {
		return false;
	}

	public abstract void open(ChooserView view);

	@Override
	public final boolean equals(Object obj) {
		return this == obj || obj instanceof BrowserItem
				&& this.getPath().equals(((BrowserItem) obj).getPath());
	}

	@Override
	public final int hashCode() {
		return this.getPath().hashCode();
	}

	@Override
	public String toString() {
		return path;
	}
}
