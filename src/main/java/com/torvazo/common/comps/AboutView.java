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

/**
 * About screen filled from string and drawable resources, with an optional header.
 */
public class AboutView extends RelativeLayout {
    private final HeaderLayout headerLayout;
    private final TextView appNameView;
    private final TextView versionView;
    private final TextView infoView;
    private final TextView companyView;
    private final TextView rightsView;
    private ImageView logoView;
    private final LinearLayout adLayout;

    /**
     * Pass false for withHeaderLayout to detach the header from its parent. getHeaderLayout still
     * returns that detached view.
     */
    public AboutView(final Context context, boolean withHeaderLayout) {
        super(context);

        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(ResourceIds.layout.about_view, this);

        headerLayout = (HeaderLayout) findViewById(ResourceIds.id.headerLayout);
        appNameView = (TextView) findViewById(ResourceIds.id.textViewAppName);
        versionView = (TextView) findViewById(ResourceIds.id.textViewVersion);
        infoView = (TextView) findViewById(ResourceIds.id.textViewInfo);
        companyView = (TextView) findViewById(ResourceIds.id.textViewCompany);
        rightsView = (TextView) findViewById(ResourceIds.id.textViewRights);
        logoView = (ImageView) findViewById(ResourceIds.id.imageViewLogo);
        adLayout = (LinearLayout) findViewById(ResourceIds.id.linearLayoutAd);

        if (!withHeaderLayout) {
            ((ViewGroup) headerLayout.getParent()).removeView(headerLayout);
        }

        appNameView.setText(context.getString(ResourceIds.string.app_name));
        // The version label and the version name are joined with a single space.
        versionView.setText(context.getString(ResourceIds.string.version) + " " + AppUtils.getVersionName(context));
        companyView.setText("\u00A9 " + context.getString(ResourceIds.string.copyright_year) + " " + context.getString(ResourceIds.string.company_name));
        rightsView.setText(context.getString(ResourceIds.string.all_rights_reserved));
        logoView.setImageResource(ResourceIds.drawable.app_logo);
        setInfo(context.getString(ResourceIds.string.app_info));
    }

    public void setInfo(String info) {
        infoView.setText(info);
        // Blank info hides the view so it takes no space in the layout.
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
