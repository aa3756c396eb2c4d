/*
 * Describes one row of a chooser list: icon, title, tag, checked and enabled state, built through
 * chained with-methods that return the same instance. Linking the item to its ArrayAdapter lets
 * notifyChanged refresh the list after a field changes; without a linked adapter the call does
 * nothing.
 */
package com.torvazo.common.beans;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.widget.ArrayAdapter;

public class ChooserItem {

	private Drawable icon;
	private String title;
	private String description;

	private Object tag;

	private Dimensions iconSize;
	private Rect bounds;

	/**
	 * Items start enabled and unchecked.
	 */
	private boolean enabled = true;
	private boolean checked;

	private ArrayAdapter<ChooserItem> adapter;

	public Drawable getIcon() {
		return icon;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public Object getTag() {
		return tag;
	}

	public Dimensions getIconSize() {
		return iconSize;
	}

	public Rect getBounds() {
		return bounds;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public boolean isChecked() {
		return checked;
	}

	public ChooserItem withIcon(Drawable icon) {
		this.icon = icon;
		return this;
	}

	public ChooserItem withTitle(String title) {
		this.title = title;
		return this;
	}

	public ChooserItem withTag(Object tag) {
		this.tag = tag;
		return this;
	}

	public ChooserItem withChecked(boolean checked) {
		this.checked = checked;
		return this;
	}

	public void setAdapter(ArrayAdapter<ChooserItem> adapter) {
		this.adapter = adapter;
	}

	public void notifyChanged() {
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}
}
