/*
 * Builds row views for ListGridController from one of two layout resources, a list row or a grid
 * cell, and reuses a recycled convertView only when it came from the same layout. inflateIfNeeded
 * marks each view it inflates by setting the view id to the layout resource id. A selector
 * drawable, loaded from a resource id, is what applySelection puts behind a selected row.
 */
package com.torvazo.common;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;

import com.torvazo.common.chooser.LayoutMode;

public class RowViewFactory {

	private static final String TAG = RowViewFactory.class.getName();

	protected final Context context;
	protected final LayoutInflater inflater;
	protected int listRowLayout;
	protected int gridItemLayout;
	protected int selectorResId;
	protected Drawable selector;

	public RowViewFactory(Context context, int listRowLayout, int gridItemLayout, int selectorResId) {
		this.context = context;
		this.listRowLayout = listRowLayout;
		this.gridItemLayout = gridItemLayout;
		// This runs before inflater is assigned, which works because setSelectorResId needs only
		// the context, and the context is already set.
		setSelectorResId(selectorResId);
		this.inflater = LayoutInflater.from(context);
	}
	
	public Context getContext() {
        return context;
    }

    public void setSelectorResId(int selectorResId) {
		this.selectorResId = selectorResId;
		this.selector = AppUtils.getStateDrawable(getContext(), selectorResId);
	}
	
	protected View inflateIfNeeded(View convertView, int layoutResId) {

		View view = convertView;

		// The id marks which layout produced the view. A grid cell recycled while in LIST mode
		// carries the grid layout id, so a new list row is inflated instead of reusing it.
		if (view == null || view.getId() != layoutResId) {
			view = inflater.inflate(layoutResId, null);
			// The layout's own background is cleared, so an unselected row has none, the same
			// state that applySelection(false) produces.
			view.setBackgroundResource(0);
			view.setId(layoutResId);
		}
		return view;
	}

	protected View getRowView(View convertView, LayoutMode mode, Object item) {

		// Any mode other than LIST uses the grid layout.
		int layoutResId = mode == LayoutMode.LIST ? listRowLayout : gridItemLayout;
		View view = inflateIfNeeded(convertView, layoutResId);

		return view;
	}
	

	protected void applySelection(View item, boolean isSelected) {
		if (isSelected) {
			// Each row gets its own copy, as one Drawable keeps the bounds and callback of one view.
			Drawable.ConstantState state = selector != null ? selector.getConstantState() : null;
			AppUtils.setBackgroundCompat(item, state != null ? state.newDrawable(context.getResources()) : selector);
			return;
		}
		// Deselecting sets the background to none; it does not restore the layout's original
		// background.
		item.setBackgroundResource(0);
	}

}
