/*
 * Shows pending confirmations, each row with an optional icon, a title, a description, and accept
 * and cancel buttons. The button labels and the two callbacks are fixed for the whole adapter at
 * construction. Each click passes the row's PropertyBag to the matching callback through a
 * ThrottledClickListener. getView rewrites every field and both listeners on each bind, so
 * recycled rows carry nothing over from earlier items.
 */
package com.torvazo.btaf.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvazo.btaf.items.IconResult;
import com.torvazo.btaf.items.PropertyBag;
import com.torvazo.common.ThrottledClickListener;
import com.torvazo.common.chooser.Callbacks;
import com.iodroidapps.btaf.R;

import java.util.List;

public class ConfirmAdapter extends ArrayAdapter<PropertyBag> {

    private final LayoutInflater inflater;
    /**
     * When null, the button keeps the label from the confirm_item layout; otherwise this one label
     * is used on every row.
     */
    private final String acceptText;
    private final String cancelText;
    /**
     * Receives the bag of the row whose accept button was clicked; cancelListener does the same
     * for the cancel button.
     */
    private final Callbacks.Consumer<PropertyBag> acceptListener;
    private final Callbacks.Consumer<PropertyBag> cancelListener;

    public ConfirmAdapter(Context context, List<PropertyBag> confirmList, String acceptText, String cancelText, Callbacks.Consumer<PropertyBag> acceptListener, Callbacks.Consumer<PropertyBag> cancelListener) {
        super(context, 0, confirmList);

        this.acceptText = acceptText;
        this.cancelText = cancelText;
        this.acceptListener = acceptListener;
        this.cancelListener = cancelListener;

        inflater = LayoutInflater.from(getContext());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.confirm_item, null);
        }

        final PropertyBag bag = getItem(position);

        // get imageview icon
        final ImageView imageViewIcon = convertView.findViewById(R.id.imageViewIcon);
        final IconResult iconResult = bag.getIcon();
        // The icon is optional. Visibility is set in both branches because a recycled row may have
        // hidden it for an earlier bag.
        if (iconResult != null) {
            imageViewIcon.setImageDrawable(iconResult.getIcon());
            imageViewIcon.setVisibility(View.VISIBLE);
        }
        else {
            imageViewIcon.setVisibility(View.GONE);
        }

        // Get title text view
        final TextView textViewTitle = convertView.findViewById(R.id.textViewTitle);
        final String title = bag.getTitle();
        textViewTitle.setText(title);

        // set text
        final TextView textViewDescription = convertView.findViewById(R.id.textViewDescription);
        final String description = bag.getDescription();
        textViewDescription.setText(description);

        // get button accept
        final Button buttonAccept = convertView.findViewById(R.id.buttonAccept);
        if (acceptText != null) {
            buttonAccept.setText(acceptText);
        }
        // A new listener is attached on every bind. This makes a recycled button report the bag at
        // its current position, not the bag of the row it first showed.
        buttonAccept.setOnClickListener(new ThrottledClickListener() {

            @Override
            public void onThrottledClick(View view) {
                acceptListener.accept(bag);
            }

        });

        // get button cancel
        final Button buttonCancel = convertView.findViewById(R.id.buttonCancel);
        if (cancelText != null) {
            buttonCancel.setText(cancelText);
        }
        // Cancel uses the same throttled wrapper as accept, so both buttons handle clicks the same
        // way and differ only in which callback gets the bag.
        buttonCancel.setOnClickListener(new ThrottledClickListener() {

            @Override
            public void onThrottledClick(View view) {
                cancelListener.accept(bag);

            }

        });

        return convertView;
    }

}
