/*
 * Describes one row: icon, text, optional subtitle, a callback and enabled and selected flags;
 * withSubtitle and withSelected return the same row for chaining.
 */
package com.torvazo.common.beans;

import android.graphics.drawable.Drawable;

import com.torvazo.common.chooser.Callbacks;

public class Row {

	private Drawable icon;
	private String text;
	private String subtitle;
	private Callbacks callback;
	/**
	 * Rows start enabled and unselected; the no-argument constructor leaves icon, text and
	 * callback null.
	 */
	private boolean enabled = true;
	private boolean selected;

	public Row() {
		// nothing to do
	}

	public Row(Drawable icon, String text, Callbacks callback) {
		super();
		this.icon = icon;
		this.text = text;
		this.callback = callback;
	}

	public Drawable getIcon() {
		return icon;
	}

	public String getText() {
		return text;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public Callbacks getCallback() {
		return callback;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public boolean isSelected() {
		return selected;
	}

	public Row withSubtitle(String subtitle) {
		this.subtitle = subtitle;
		return this;
	}

	public Row withSelected(boolean selected) {
		this.selected = selected;
		return this;
	}
}
