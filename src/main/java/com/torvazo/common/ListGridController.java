/*
 * Keeps an optional ListView and an optional GridView that show the same data, so callers can set
 * listeners and one adapter on both at once and switch which one is visible. The mode field picks
 * the active view. getAbsListView, scrollToPosition and getItemView all read it, so an adapter's
 * getView can ask this controller for a row built for the current layout. Row inflation, the
 * selection background and the Context come from a RowViewFactory. At least one view must be
 * given, and the mode starts on the list whenever a list exists.
 */
package com.torvazo.common;

import android.content.Context;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.torvazo.common.chooser.LayoutMode;

public class ListGridController {

	private static final String TAG = ListGridController.class.getName();

	protected final ListView listView;
	protected final GridView gridView;
	protected RowViewFactory rowFactory;
	protected LayoutMode mode;

	public ListGridController(ListView listView, GridView gridView, RowViewFactory rowFactory) {
		this.listView = listView;
		this.gridView = gridView;
		this.rowFactory = rowFactory;

		// Either view may be null, but not both, because mode must always point at a view that
		// exists.
		if (listView == null && gridView == null)
			throw new IllegalArgumentException("No AbsListView has been indicated!");

		// Visibility is not changed here; only setMode hides the inactive view.
		mode = listView != null ? LayoutMode.LIST : LayoutMode.GRID;
	}

	public Context getContext() {
		return rowFactory.getContext();
	}

	public void setOnScrollListener(AbsListView.OnScrollListener sl) {
		if (listView != null)
			listView.setOnScrollListener(sl);
		if (gridView != null)
			gridView.setOnScrollListener(sl);
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener oicl) {
		if (listView != null)
			listView.setOnItemClickListener(oicl);
		if (gridView != null)
			gridView.setOnItemClickListener(oicl);
	}

	public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener olcl) {
		if (listView != null)
			listView.setOnItemLongClickListener(olcl);
		if (gridView != null)
			gridView.setOnItemLongClickListener(olcl);
	}

	public void setAdapter(ListAdapter a) {
		if (listView != null)
			listView.setAdapter(a);
		if (gridView != null)
			gridView.setAdapter(a);
	}

	public AbsListView getAbsListView() {
		// This never returns null: the constructor picks a mode whose view exists, and setMode
		// refuses a mode whose view is missing.
		return mode == LayoutMode.LIST ? listView : gridView;
	}

	public GridView getGridView() {
		return gridView;
	}

	public void scrollToPosition(int index) {
		final int i = index;
		final AbsListView view = getAbsListView();

		if (view != null) {
			view.clearFocus();
			// The selection is posted to the view's message queue, so it runs after work already
			// queued there, such as a layout pass that follows an adapter change.
			view.post(new Runnable() {
				@Override
				public void run() {
					view.setSelection(i);
				}
			});

		}
	}

	public void setMode(LayoutMode mode) {
		// A mode whose view was not supplied is logged and ignored, and both mode and visibility
		// stay as they were.
		if (mode == LayoutMode.LIST && listView == null) {
			Logger.error(TAG, "No listView, can't assign this view type.");
			return;
		}
		if (mode == LayoutMode.GRID && gridView == null) {
			Logger.error(TAG, "No gridView, can't assign this view type.");
			return;
		}
		this.mode = mode;
		// The active view becomes VISIBLE and the other becomes GONE, so the hidden one takes no
		// layout space.
		if (listView != null) {
			listView.setVisibility(mode == LayoutMode.LIST ? View.VISIBLE : View.GONE);
		}
		if (gridView != null) {
			gridView.setVisibility(mode == LayoutMode.GRID ? View.VISIBLE : View.GONE);
		}
	}

	public View getItemView(View convertView, Object item) {
		// The current mode is passed on so the factory picks either the list row layout or the
		// grid cell layout.
		return rowFactory.getRowView(convertView, mode, item);
	}

	public void setItemSelected(View item, boolean isSelected) {
		rowFactory.applySelection(item, isSelected);
	}

}
