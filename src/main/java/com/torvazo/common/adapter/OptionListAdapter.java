/*
 * Binds ChooserItem options into rows of a ListView or cells of another AbsListView, and picks the
 * layout by host type. The constructor settles the choice indicator once. In single choice mode it
 * keeps only the first checked item checked, then takes the theme's single or multiple choice
 * indicator. When no indicator is used, checked items are marked by a state background instead.
 * getView then applies each item's enabled and checked state, icon size, padding and right-to-left
 * margin mirroring.
 */
package com.torvazo.common.adapter;

import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torvazo.common.AppUtils;
import com.torvazo.common.ResourceIds.AttrRes;
import com.torvazo.common.ResourceIds.IdRes;
import com.torvazo.common.ResourceIds.LayoutRes;
import com.torvazo.common.beans.ChooserItem;
import com.torvazo.common.beans.Dimensions;

import java.util.List;

/**
 * Options list/grid adapter.
 *
 */
public class OptionListAdapter extends ArrayAdapter<ChooserItem> {

  /**
   * Zero means no indicator; getView then hides the checked view, centres grid titles and marks
   * checked items with checkedBackground.
   */
  private int choiceIndicatorRes;
  private Drawable checkedBackground;
  private final LayoutInflater inflater;

  /**
   * True only for a ListView host; it picks the layout, the title gravity and which margins are
   * flipped.
   */
  private final boolean isList;
  private final boolean isRtl;

  public OptionListAdapter(AbsListView host, List<ChooserItem> items) {
    super(host.getContext(), 0, items);

    this.inflater = LayoutInflater.from(getContext());

    this.isList = host instanceof ListView;

    this.isRtl = AppUtils.isRtlEnabled(getContext());
    if (isRtl) {
      ViewCompat.setLayoutDirection(host, ViewCompat.LAYOUT_DIRECTION_LTR); // keep left-to-right layout
    }

    int idx = -1;
    if (host.getChoiceMode() == AbsListView.CHOICE_MODE_SINGLE) {
      // ensure that only one item is checked
      for (int i = 0; i < items.size(); i++) {

        ChooserItem item = items.get(i);
        if (item.isChecked()) {

          // The first checked item wins: with the items at 1 and 3 checked, idx becomes 1 and item
          // 3 is unchecked.
          if (idx == -1) {
            idx = i;
          }
          else {
            item.withChecked(false);
          }
        }
      }
    }

    // In single choice mode with nothing checked, idx stays -1 and the multiple branch does not
    // match, so choiceIndicatorRes stays 0 and no indicator is shown; the same holds for other
    // choice modes.
    if (idx > -1) { // single choice mode with a checked item
      TypedArray a = host.getContext().obtainStyledAttributes(new int[]{ android.R.attr.listChoiceIndicatorSingle });
      // getResourceId returns 0 when the theme lacks the attribute, which also hides the
      // indicator.
      choiceIndicatorRes = a.getResourceId(0, 0);
      a.recycle();
    }
    else if (host.getChoiceMode() == AbsListView.CHOICE_MODE_MULTIPLE) {
      TypedArray a = host.getContext().obtainStyledAttributes(new int[]{ android.R.attr.listChoiceIndicatorMultiple });
      choiceIndicatorRes = a.getResourceId(0, 0);
      a.recycle();
    }

    TypedArray a = getContext().obtainStyledAttributes(new int[]{ AttrRes.itemBackgroundState });
    int checkedRes = a.getResourceId(0, 0);
    a.recycle();

    checkedBackground = AppUtils.getStateDrawable(getContext(), checkedRes);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {

    View view = convertView;
    if (view == null) {

      view = inflater.inflate(isList ? LayoutRes.option_list_item : LayoutRes.option_grid_item, null);
    }

    final ChooserItem item = getItem(position);

    boolean enabled = item.isEnabled();
    boolean checked = item.isChecked();

    ImageView icon = (ImageView) view.findViewById(IdRes.imageViewIcon);
    Drawable drw = item.getIcon();
    Dimensions dims = item.getIconSize();
    if (dims != null) {
      icon.getLayoutParams().width = dims.getWidth();
      icon.getLayoutParams().height = dims.getHeight();
    }
    icon.setImageDrawable(drw);
    icon.setEnabled(enabled);
    // Disabled items are also dimmed to 40% opacity, on top of setEnabled.
    AppUtils.setViewAlpha(icon, enabled ? 1f : 0.4f);

    TextView lbl = (TextView) view.findViewById(IdRes.textViewTitle);
    String txt = item.getTitle();
    lbl.setText(txt);
    lbl.setVisibility(txt != null ? View.VISIBLE : View.GONE);
    // Titles are start-aligned in lists and wherever an indicator is shown; only grid cells
    // without an indicator centre them.
    lbl.setGravity(isList || choiceIndicatorRes != 0 ? Gravity.START : Gravity.CENTER);
    lbl.setEnabled(enabled);

    lbl = (TextView) view.findViewById(IdRes.textViewValue);
    txt = item.getDescription();
    lbl.setText(txt);
    lbl.setVisibility(txt != null ? View.VISIBLE : View.GONE);
    lbl.setEnabled(enabled);

    CheckedTextView opt = (CheckedTextView) view.findViewById(IdRes.checkedTextView);
    opt.setBackgroundResource(choiceIndicatorRes);
    opt.setVisibility(choiceIndicatorRes != 0 ? View.VISIBLE : View.GONE);
    opt.setEnabled(enabled);
    opt.setChecked(checked);

    // Without an indicator the checked state is shown by the view background, and setting null for
    // unchecked items clears a background left from a recycled view.
    if (choiceIndicatorRes == 0) {
      AppUtils.setBackgroundCompat(view, checked ? checkedBackground : null);
    }

    view.setEnabled(enabled);

    if (convertView == null && isRtl) {
      // In lists both the icon and indicator margins are flipped; in grids only the indicator's
      // are flipped, with the flag true for grids and false for lists.
      if (isList) {
        AppUtils.flipViewMargins(icon, true);
      }
      AppUtils.flipViewMargins(opt, !isList);
    }

    Rect bounds = item.getBounds();
    // Padding is set only when the item gives bounds.
    if (bounds != null) {
      view.setPadding(bounds.left, bounds.top, bounds.right, bounds.bottom);
    }

    return view;
  }
}
