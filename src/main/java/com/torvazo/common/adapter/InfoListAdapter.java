/*
 * Fills ListView rows from ListItem objects, each row showing an icon, title, subtitle, text
 * button and badge image, with each part hidden when the item's value for it is null. The item's
 * single action is attached to the button when the item has a key, otherwise to the badge image
 * when there is one. A warning is logged when a button has no action or an action has no control
 * to carry it. Under right-to-left locales the host is kept left-to-right and the margins of newly
 * inflated rows are mirrored instead.
 */
package com.torvazo.common.adapter;

import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torvazo.common.AppUtils;
import com.torvazo.common.Logger;
import com.torvazo.common.ResourceIds.IdRes;
import com.torvazo.common.ResourceIds.LayoutRes;
import com.torvazo.common.ThrottledClickListener;
import com.torvazo.common.beans.ListItem;

import java.util.List;

/**
 * Generic details provider for items.
 *
 */

public class InfoListAdapter extends ArrayAdapter<ListItem> {

  private static final String TAG = InfoListAdapter.class.getName();

  private final boolean isRtl;
  private final LayoutInflater inflater;

  public InfoListAdapter(ListView host, List<ListItem> items) {
    super(host.getContext(), 0, items);

    this.inflater = LayoutInflater.from(getContext());

    this.isRtl = AppUtils.isRtlEnabled(getContext());
    if (isRtl) {
      ViewCompat.setLayoutDirection(host, ViewCompat.LAYOUT_DIRECTION_LTR); // keep left-to-right layout
    }
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {

    View view = convertView;
    if (view == null) {
      // A row is inflated only when no recycled one is offered, so every part below is set or
      // hidden for each item rather than only when present.
      view = inflater.inflate(LayoutRes.info_list_row, null);
    }

    final ListItem item = getItem(position);

    ImageView icon = (ImageView) view.findViewById(IdRes.imageViewIcon);
    Drawable drw = item.getIcon();
    icon.setImageDrawable(drw);
    icon.setVisibility(drw != null ? View.VISIBLE : View.GONE);

    TextView ctrl = (TextView) view.findViewById(IdRes.textViewTitle);
    String title = item.getTitle();
    ctrl.setText(title);
    ctrl.setVisibility(title != null ? View.VISIBLE : View.GONE);

    ctrl = (TextView) view.findViewById(IdRes.textViewValue);
    String txt = item.getSubtitle();
    ctrl.setText(txt);
    ctrl.setVisibility(txt != null ? View.VISIBLE : View.GONE);

    final Button actionButton = (Button) view.findViewById(IdRes.buttonAction);
    // From here txt holds the key, and it decides below whether the button gets the action.
    txt = item.getKey();
    actionButton.setText(txt);
    actionButton.setVisibility(txt != null ? View.VISIBLE : View.GONE);

    final ImageView img = (ImageView) view.findViewById(IdRes.imageViewAction);
    // From here drw holds the badge; together with txt it picks which control carries the action.
    drw = item.getBadge();
    img.setImageDrawable(drw);
    img.setVisibility(drw != null ? View.VISIBLE : View.GONE);

    final ThrottledClickListener action = item.getAction();
    // A recycled row still holds the listeners of the item it showed before; they are cleared, so
    // an item without an action gets none.
    actionButton.setOnClickListener(null);
    img.setOnClickListener(null);
    // The button takes precedence: an item with both a key and a badge gets a listener on the
    // button only, and its badge image gets none.
    if (txt != null) {

      if (action != null) {
        actionButton.setOnClickListener(new ThrottledClickListener() {
          @Override
          public void onThrottledClick(View v) {
            action.onThrottledClick(actionButton);
          }
        });
      }
      else {
        Logger.warn(TAG, "No command for button component: "+title);
      }
    }
    else if (drw != null) {

      if (action != null) {
        img.setOnClickListener(new ThrottledClickListener() {
          @Override
          public void onThrottledClick(View v) {
            action.onThrottledClick(img);
          }
        });
      }
    }
    else if (action != null){
      Logger.warn(TAG, "No component for command: "+title);
    }

    // Margins are flipped only on newly inflated rows, because a recycled row already had its
    // margins flipped when it was first inflated.
    if (convertView == null && isRtl) {
      AppUtils.flipViewMargins(icon, true);
      AppUtils.flipViewMargins(actionButton, false);
      AppUtils.flipViewMargins(img, false);
    }

    return view;
  }
}
