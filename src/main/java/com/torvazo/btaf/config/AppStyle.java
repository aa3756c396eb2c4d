/*
 * Maps each stored theme code to the resources that render it: a display name, an activity theme,
 * and header, body and text colour resources. A saved code is turned back into a style by
 * fromValue, which scans the constants and returns the caller's fallback when none matches, so an
 * unknown code still yields a usable style.
 */
package com.torvazo.btaf.config;

import android.content.Context;

import com.iodroidapps.btaf.R;

/**
 * The app's styles; value is the code stored under SettingKey.THEME.
 */
public enum AppStyle {
    /**
     * LIGHT is stored as 0 and is also DEFAULT, a ready fallback to pass to fromValue.
     */
    LIGHT(0, R.string.style_light, R.style.AppTheme_Light,
            R.color.style_light_header, R.color.style_light_body, R.color.style_light_text),
    DARK(1, R.string.style_dark, R.style.AppTheme_Dark,
            R.color.style_dark_header, R.color.style_dark_body, R.color.style_dark_text);

    public static final AppStyle DEFAULT = LIGHT;

    /**
     * Each constant needs a distinct code, because fromValue returns the first match: fromValue(1,
     * DEFAULT) gives DARK, and fromValue(7, DEFAULT) gives LIGHT.
     */
    public final int value;
    public final int nameRes;
    public final int themeRes;
    private final int headerBackgroundRes, bodyBackgroundRes, textColorRes;

    AppStyle(int value, int nameRes, int themeRes, int headerBackgroundRes, int bodyBackgroundRes, int textColorRes) {
        this.value = value;
        this.nameRes = nameRes;
        this.themeRes = themeRes;
        this.headerBackgroundRes = headerBackgroundRes;
        this.bodyBackgroundRes = bodyBackgroundRes;
        this.textColorRes = textColorRes;
    }

    /**
     * The style stored under the given code, or fallback when no style has it.
     */
    public static AppStyle fromValue(int value, AppStyle fallback) {
        for (AppStyle style : values()) {
            if (style.value == value) {
                return style;
            }
        }
        return fallback;
    }

    public String getName(Context context) {
        return context.getString(nameRes);
    }

    public int getHeaderBackgroundRes() {
        return headerBackgroundRes;
    }

    public int getBodyBackgroundRes() {
        return bodyBackgroundRes;
    }

    public int getTextColorRes() {
        return textColorRes;
    }
}
