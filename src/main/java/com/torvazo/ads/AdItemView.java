/*
 * Placeholder view for an ad slot. It inflates the ad_item layout into itself, then fills the
 * title and description text views; setters change the text or the icon afterwards.
 */
package com.torvazo.ads;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torvazo.ads.AdResources.IdRes;
import com.torvazo.ads.AdResources.LayoutRes;

/**
 * @see com.torvazo.ads.AdHelper
 */
public class AdItemView extends RelativeLayout {

    public AdItemView(Context context, String title, String description) {
        super(context);
        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this view as the root attaches the layout's children here, and the
        // setters called next depend on that to find them with findViewById.
        li.inflate(LayoutRes.ad_item, this);
        setTitle(title);
        setDescription(description);
    }

    public void setIcon(Bitmap icon) {
        getImageViewIcon().setImageBitmap(icon);
    }

    public void setIconId(int resId) {
        getImageViewIcon().setImageResource(resId);
    }

    /**
     * Looks the icon view up on each call instead of keeping a reference.
     */
    public ImageView getImageViewIcon() {
        return (ImageView) findViewById(IdRes.adItemImageViewIcon);
    }

    public void setTitle(String title) {
        TextView tv = (TextView) findViewById(IdRes.adItemTextViewTitle);
        tv.setText(title);
    }

    public void setDescription(String description) {
        TextView tv = (TextView) findViewById(IdRes.adItemTextViewDescription);
        tv.setText(description);
    }
}
