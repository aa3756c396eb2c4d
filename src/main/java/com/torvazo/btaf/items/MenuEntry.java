/*
 * Row model for a settings menu. The first constructor makes an enabled entry bound to a
 * SettingKey, and the second makes a disabled header with no action. The icon, subtitle, toggle
 * and switch setters return this for chaining.
 */
package com.torvazo.btaf.items;

import android.graphics.drawable.Drawable;

import com.torvazo.btaf.config.SettingKey;

public class MenuEntry {
    /**
     * enabled starts true. Only the header constructor clears it, and no setter exists.
     */
    private boolean enabled = true;
    private boolean toggle;
    private boolean switchedOn;
    private final SettingKey action;
    /**
     * No constructor or setter assigns badge, so getBadge always returns 0. resId stays 0 for
     * headers.
     */
    private int resId, badge;
    private String title, subtitle;
    private Drawable icon;

    public MenuEntry(SettingKey action, int resId,  String title,  String subtitle) {
        this.action = action;
        this.resId = resId;
        this.title = title;
        this.subtitle = subtitle;
    }

    /**
     * A header keeps title only. action is null and isEnabled returns false, so getAction on a
     * header yields null.
     */
    public MenuEntry(String header){
        this.title = header;
        this.action = null;
        this.enabled = false;
    }

    public SettingKey getAction() {
        return action;
    }

    public int getResId() {
        return resId;
    }

    public String getTitle() {
        return title;
    }

    public int getBadge() {
        return badge;
    }

    public Drawable getIcon() {
        return icon;
    }

    public MenuEntry setIcon(Drawable drawable){
        this.icon = drawable;
        return this;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public MenuEntry setSubtitle(String subtitle) {
        this.subtitle = subtitle;
        return this;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isToggle() {
        return toggle;
    }

    public MenuEntry setToggle(boolean toggle) {
        this.toggle = toggle;
        return this;
    }

    public boolean isSwitchedOn() {
        return switchedOn;
    }

    public MenuEntry setSwitchedOn(boolean switchedOn) {
        this.switchedOn = switchedOn;
        return this;
    }
}
