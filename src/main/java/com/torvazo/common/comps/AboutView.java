/*
 * Builds an about screen by inflating a layout into this RelativeLayout and looking up its child
 * views. It fills them from string and drawable resources, plus the version name from AppUtils.
 * The header can be dropped at construction, and the info line hides itself when blank. Getters
 * hand out the child views, including the ad container, so callers can change them after
 * construction.
 */
package com.torvazo.common.comps;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torvazo.common.AppUtils;
import com.torvazo.common.ResourceIds;

public class AboutView extends RelativeLayout {
    private final HeaderLayout headerLayout;
    private final TextView appNameView;
    private final TextView versionView;
    private final TextView infoView;
    private final TextView companyView;
    private final TextView rightsView;
    private ImageView logoView;
    private final LinearLayout adLayout;

    public AboutView(final Context context, boolean withHeaderLayout) {
        super(context);

        // Inflating with this as root attaches the layout's children directly, so the findViewById
        // calls below search this view's own hierarchy.
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(ResourceIds.LayoutRes.about_view, this);

        headerLayout = (HeaderLayout) findViewById(ResourceIds.IdRes.headerLayout);
        appNameView = (TextView) findViewById(ResourceIds.IdRes.textViewAppName);
        versionView = (TextView) findViewById(ResourceIds.IdRes.textViewVersion);
        infoView = (TextView) findViewById(ResourceIds.IdRes.textViewInfo);
        companyView = (TextView) findViewById(ResourceIds.IdRes.textViewCompany);
        rightsView = (TextView) findViewById(ResourceIds.IdRes.textViewRights);
        logoView = (ImageView) findViewById(ResourceIds.IdRes.imageViewLogo);
        adLayout = (LinearLayout) findViewById(ResourceIds.IdRes.linearLayoutAd);

        // The header is detached from its parent, but the field still holds it, so getHeaderLayout
        // then returns a view that is no longer on screen.
        if (!withHeaderLayout) {
            ((ViewGroup) headerLayout.getParent()).removeView(headerLayout);
        }

        appNameView.setText(context.getString(ResourceIds.StringRes.app_name));
        versionView.setText(context.getString(ResourceIds.StringRes.version) + " " + AppUtils.getVersionName(context));
        companyView.setText("\u00A9 " + context.getString(ResourceIds.StringRes.copyright_year) + " " + context.getString(ResourceIds.StringRes.company_name));
        rightsView.setText(context.getString(ResourceIds.StringRes.all_rights_reserved));
        logoView.setImageResource(ResourceIds.DrawableRes.app_logo);
        // Goes through setInfo rather than setting the text directly, so a blank app_info string
        // also hides the view.
        setInfo(context.getString(ResourceIds.StringRes.app_info));
    }

    public void setInfo(String info) {
        infoView.setText(info);
        // GONE rather than INVISIBLE, so a blank info line takes no space in the layout.
        infoView.setVisibility(AppUtils.isBlank(info) ? GONE : VISIBLE);
    }

    public HeaderLayout getHeaderLayout() {
        return headerLayout;
    }

    public TextView getTextViewAppName() {
        return appNameView;
    }

    public TextView getTextViewVersion() {
        return versionView;
    }

    public TextView getTextViewInfo() {
        return infoView;
    }

    public TextView getTextViewCompany() {
        return companyView;
    }

    public TextView getTextViewRights() {
        return rightsView;
    }

    public ImageView getImageViewLogo() {
        return logoView;
    }

    public LinearLayout getLinearLayoutAd() {
        return adLayout;
    }
}
