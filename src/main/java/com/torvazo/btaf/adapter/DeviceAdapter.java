/*
 * Lists devices as rows of icon, name and description, leaving all formatting to DeviceFormatter.
 * The icon resource and display name are derived from the whole entry. The description text is
 * derived from the entry's description value alone. Rows are recycled without resetting because
 * each bind overwrites all three views.
 */
package com.torvazo.btaf.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvazo.btaf.items.DeviceEntry;
import com.torvazo.btaf.transfer.DeviceFormatter;
import com.iodroidapps.btaf.R;

import java.util.List;

public class DeviceAdapter extends ArrayAdapter<DeviceEntry> {

    private final LayoutInflater inflater;

    public DeviceAdapter(Context context, List<DeviceEntry> data) {
        super(context, 0, data);
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.device_item, null);
        }

        final DeviceEntry item = getItem(position);

        // Icon
        ((ImageView) convertView.findViewById(R.id.imageViewIcon)).setImageResource(DeviceFormatter.getEntryIconRes(item));

        // Name
        final TextView textViewTitle = convertView.findViewById(R.id.textViewName);
        textViewTitle.setText(DeviceFormatter.formatEntryName(getContext(), item));

        // description
        final TextView textViewDescription = convertView.findViewById(R.id.textViewDescription);
        // describe receives only the entry's description, not the entry, so entries with equal
        // descriptions show the same text here.
        textViewDescription.setText(DeviceFormatter.describe(getContext(), item.getDescription()));

        return convertView;
    }

}
