/*
 * Describes a list row with icon, title, subtitle and badge, plus an optional key and a throttled
 * click action, built through constructors and chained with-methods. Linking an ArrayAdapter lets
 * notifyChanged refresh the list; without one it does nothing.
 */
package com.torvazo.common.beans;

import android.graphics.drawable.Drawable;
import android.widget.ArrayAdapter;

import com.torvazo.common.ThrottledClickListener;

public class ListItem {

	private String key;

	private ThrottledClickListener action;
	private ArrayAdapter<ListItem> adapter;

	private Drawable icon;
	private String title;
	private String subtitle;
	private Drawable badge;

	public ListItem() {
		// nothing to do
	}

	public ListItem(Drawable icon, String title, String subtitle, Drawable badge) {
		super();
		this.icon = icon;
		this.title = title;
		this.subtitle = subtitle;
		this.badge = badge;
	}

	/**
	 * The shorter constructors leave the icon, and then also the badge, null.
	 */
	public ListItem(String title, String subtitle, Drawable badge) {
		this(null, title, subtitle, badge);
	}

	public ListItem(String title, String subtitle) {
		this(null, title, subtitle, null);
	}

	public Drawable getIcon() {
		return icon;
	}

	public String getTitle() {
		return title;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public String getKey() {
		return key;
	}

	public Drawable getBadge() {
		return badge;
	}

	public ThrottledClickListener getAction() {
		return action;
	}

	public ListItem withSubtitle(String val) {
		subtitle = val;
		return this;
	}

	public ListItem withKey(String key, ThrottledClickListener action) {
		this.key = key;
		this.action = action;
		return this;
	}

	/**
	 * Clears the key, so a row given withKey and then withBadge keeps only the badge and this
	 * action.
	 */
	public ListItem withBadge(Drawable badge, ThrottledClickListener action) {
		this.key = null;
		this.badge = badge;
		this.action = action;
		return this;
	}

	public void setAdapter(ArrayAdapter<ListItem> adapter) {
		this.adapter = adapter;
	}

	public void notifyChanged() {
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}
}
