/*
 * Republishes resource ids from the app's generated R class under nested classes in this package,
 * grouped as view ids, strings and layouts. The ads code refers to IdRes, StringRes and LayoutRes
 * instead of importing R directly. Each field simply holds the matching R constant, so its value
 * is only meaningful with the resources built into the same app.
 */
package com.torvazo.ads;

import com.iodroidapps.btaf.R;

public final class AdResources {

    /**
     * View ids; AdItemView uses the three adItem ids to find its icon, title and description.
     */
    public static final class IdRes {

        public static final int adItemImageViewIcon = R.id.adItemImageViewIcon;
        public static final int adItemTextViewDescription = R.id.adItemTextViewDescription;
        public static final int adItemTextViewTitle = R.id.adItemTextViewTitle;
        public static final int appinstall_app_icon = R.id.appinstall_app_icon;
        public static final int appinstall_body = R.id.appinstall_body;
        public static final int appinstall_call_to_action = R.id.appinstall_call_to_action;
        public static final int appinstall_headline = R.id.appinstall_headline;
        public static final int appinstall_image = R.id.appinstall_image;
        public static final int appinstall_media = R.id.appinstall_media;
        public static final int appinstall_price = R.id.appinstall_price;
        public static final int appinstall_stars = R.id.appinstall_stars;
        public static final int appinstall_store = R.id.appinstall_store;
        public static final int button = R.id.button;
        public static final int contentad_advertiser = R.id.contentad_advertiser;
        public static final int contentad_body = R.id.contentad_body;
        public static final int contentad_call_to_action = R.id.contentad_call_to_action;
        public static final int contentad_headline = R.id.contentad_headline;
        public static final int contentad_image = R.id.contentad_image;
        public static final int contentad_logo = R.id.contentad_logo;
        public static final int none = R.id.none;
        public static final int normal = R.id.normal;
        public static final int progressBar = R.id.progressBar;
        public static final int radio = R.id.radio;
        public static final int standard = R.id.standard;
        public static final int text = R.id.text;
        public static final int text2 = R.id.text2;
        public static final int wrap_content = R.id.wrap_content;
    }


    /**
     * String ids; AdHelper.loadBanner uses ad_space as the placeholder title and internet_offline
     * or ad_not_available as its message.
     */
    public static final class StringRes {

        public static final int ad_attribution = R.string.ad_attribution;
        public static final int common_google_play_services_unknown_issue = R.string.common_google_play_services_unknown_issue;
        public static final int s1 = R.string.s1;
        public static final int s2 = R.string.s2;
        public static final int s3 = R.string.s3;
        public static final int s4 = R.string.s4;
        public static final int s5 = R.string.s5;
        public static final int s6 = R.string.s6;
        public static final int s7 = R.string.s7;

        public static final int ad_space = R.string.ad_space;
        public static final int internet_offline = R.string.internet_offline;
        public static final int ad_not_available = R.string.ad_not_available;
    }

    /**
     * Layout ids; ad_item is the layout AdItemView inflates into itself.
     */
    public static final class LayoutRes {

        public static final int ad_app_install = R.layout.ad_app_install;
        public static final int ad_content = R.layout.ad_content;

        public static final int ad_item = R.layout.ad_item;
    }

}
