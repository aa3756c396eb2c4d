/*
 * Renders a list of menu entries as settings rows, using one of two row layouts per entry. Entries
 * with an action get a full row with icon, subtitle, value image and switch; entries without one
 * get a title-only row. getView binds each field from the entry and hides any view whose data is
 * absent. It applies the entry's enabled flag to each child it binds and to the row itself, and
 * dims visible images to 40% opacity when the entry is disabled.
 */
package com.torvazo.btaf.adapter;

import android.content.Context;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.iodroidapps.btaf.R;
import com.torvazo.btaf.items.MenuEntry;
import com.torvazo.btaf.ui.ViewUtils;
import com.torvazo.common.AppUtils;

import java.util.List;

public class ConfigAdapter extends ArrayAdapter<MenuEntry> {

    private final LayoutInflater inflater;

    public ConfigAdapter(Context context, List<MenuEntry> dataList) {
        super(context, 0, dataList);
        inflater = LayoutInflater.from(getContext());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final MenuEntry data = getItem(position);
        final boolean enabled = data.isEnabled();

        // Get layout
        final int layout = data.getAction() != null ? R.layout.config_item : R.layout.config_title;

        // create
        if (convertView == null || convertView.getId() != layout) {
            // The row's view id is set to the layout resource id it was inflated from, so a
            // recycled row is reused only for the same layout. Without this, a title row could be
            // handed back for an action entry and lack the icon, value and switch views.
            convertView = inflater.inflate(layout, null);
            convertView.setId(layout);
        }

        // Get title text view
        final TextView textViewTitle = convertView.findViewById(R.id.textViewTitle);
        final String title = data.getTitle();
        textViewTitle.setText(title);
        // A null title hides the view. Title rows and action rows both rely on this, so an action
        // row with no title shows only its icon, value and switch.
        textViewTitle.setVisibility(title != null ? View.VISIBLE : View.GONE);
        // set title enabled
        textViewTitle.setEnabled(enabled);

        // Layout config item
        if (data.getAction() != null) {
            // get imageview icon
            final ImageView imageViewIcon = convertView.findViewById(R.id.imageViewIcon);
            // get icon resource
            final int iconResId = data.getResId();
            imageViewIcon.setImageResource(iconResId);
            // A resource id of 0 means "no icon", so the view is hidden. The tint and alpha step
            // below checks this visibility and then skips the icon.
            imageViewIcon.setVisibility(iconResId != 0 ? View.VISIBLE : View.GONE);
            // set icon enabled
            imageViewIcon.setEnabled(enabled);

            // get text value
            final TextView textViewValue = convertView.findViewById(R.id.textViewValue);
            final String value = data.getSubtitle();
            textViewValue.setText(value);
            textViewValue.setVisibility(value != null ? View.VISIBLE : View.GONE);
            // set value enabled
            textViewValue.setEnabled(enabled);

            // get imageview value
            final ImageView imageViewValue = convertView.findViewById(R.id.imageViewValue);
            // The drawable is cleared and visibility restored first because a recycled row may
            // still show another entry's image, or have this view hidden.
            imageViewValue.setImageDrawable(null);
            imageViewValue.setVisibility(View.VISIBLE);
            imageViewValue.setEnabled(enabled);
            // get icon value
            if (data.getBadge() != 0) {
                // A non-zero badge resource wins over the entry's drawable icon, and with neither
                // the view is hidden. For example, an entry with both a badge and an icon shows
                // only the badge.
                imageViewValue.setImageResource(data.getBadge());
            }
            else if (data.getIcon() != null) {
                imageViewValue.setImageDrawable(data.getIcon());
            }
            else {
                imageViewValue.setVisibility(View.GONE);
            }

            // get switch value
            final SwitchCompat switchCompat = convertView.findViewById(R.id.switchCompat);
            // Switch visibility follows isToggle while its on/off state follows isSwitchedOn.
            switchCompat.setVisibility(data.isToggle() ? View.VISIBLE : View.GONE);
            switchCompat.setChecked(data.isSwitchedOn());
            switchCompat.setEnabled(enabled);

            // set tint color and alpha
            if (imageViewIcon.getVisibility() == View.VISIBLE) {
                // The icon is tinted with the colour resolved through
                // ViewUtils.getTintBodyIconRes. It drops to 0.4 alpha when the entry is disabled,
                // matching the value image below.
                imageViewIcon.setColorFilter(AppUtils.getColorCompat(getContext(), ViewUtils.getTintBodyIconRes(getContext())));
                AppUtils.setViewAlpha(imageViewIcon, enabled ? 1f : 0.4f);
            }
            if (imageViewValue.getVisibility() == View.VISIBLE) {
                // The value image only gets alpha, never a colour filter, so badges and icons keep
                // their own colours.
                AppUtils.setViewAlpha(imageViewValue, !enabled ? 0.4f : 1f);
            }
        }

        // set row level enabled
        convertView.setEnabled(enabled);

        return convertView;
    }

}
