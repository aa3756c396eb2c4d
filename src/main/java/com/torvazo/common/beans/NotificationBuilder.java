/*
 * Collects the texts and icon resource ids for a notification or dialog through chained setters,
 * and reads default status texts from the Context at construction. Icon ids become Drawables only
 * when asked for. getIconDrawable and getDialogIconDrawable call resolveIcon, which goes through
 * dialogIconProvider, then the scoped provider, and finally loadIcon against this builder's
 * context. An id of 0 means no icon and yields null.
 */
package com.torvazo.common.beans;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.torvazo.common.AppUtils;
import com.torvazo.common.ResourceIds;

public class NotificationBuilder {

  private ScopedIconProvider sharedIconProvider;
  private final Context context;
  private IconProvider dialogIconProvider;
  private IconProvider taskBarIconProvider;
  private String preparingText;
  private String completeText;
  private String canceledText;
  private String failedText;
  /**
   * icon and titleIcon start at 0, which resolveIcon treats as no icon, so getIconDrawable returns
   * null until setIcon is called.
   */
  private int icon;
  /**
   * dialogIcon and taskBarIcon default to the same app drawable, while the sync, cancel and
   * warning icons default to platform drawables.
   */
  private int dialogIcon = ResourceIds.DrawableRes.dial_warning;
  private int syncIcon = android.R.drawable.stat_notify_sync;
  private int cancelIcon = android.R.drawable.ic_menu_close_clear_cancel;

  private int warningIcon = android.R.drawable.stat_sys_warning;
  private int titleIcon;
  private String title;
  private String message;
  private String hint;
  private String detail;
  private String footer;
  private int taskBarIcon = ResourceIds.DrawableRes.dial_warning;
  private String positiveText;
  private String negativeText;
  private String neutralText;

  public NotificationBuilder(Context context) {
    this.context = context;
    // Appends " .." to the localized preparing text; the other three status texts are stored
    // exactly as loaded.
    this.preparingText = context.getString(ResourceIds.StringRes.preparing) + " ..";
    this.completeText = context.getString(ResourceIds.StringRes.operation_complete);
    this.canceledText = context.getString(ResourceIds.StringRes.operation_canceled);
    this.failedText = context.getString(ResourceIds.StringRes.operation_failed);
    // Each builder makes its own provider, so icons load through this builder's context.
    if (sharedIconProvider == null) {
      sharedIconProvider = (type, id) -> loadIcon(id);
    }
    // Both wrappers pass the id on unchanged and differ only in the IconType they add. The scoped
    // provider set above ignores the type, so both wrappers load the same Drawable.
    dialogIconProvider = (id -> sharedIconProvider.provideIcon(IconType.DIALOG_ICON, id));
    taskBarIconProvider = (id -> sharedIconProvider.provideIcon(IconType.TASK_BAR_ICON, id));
  }

  public String getPreparingText() {
    return preparingText;
  }

  public String getCompleteText() {
    return completeText;
  }

  public String getCanceledText() {
    return canceledText;
  }

  public String getFailedText() {
    return failedText;
  }

  public Drawable getIconDrawable() {
    return resolveIcon(icon);
  }

  public NotificationBuilder setIcon(int icon) {
    this.icon = icon;
    return this;
  }

  public Drawable getDialogIconDrawable() {
    return resolveIcon(dialogIcon);
  }

  public NotificationBuilder setDialogIcon(int dialogIcon) {
    this.dialogIcon = dialogIcon;
    return this;
  }

  public String getTitle() {
    return title;
  }

  public NotificationBuilder setTitle(String title) {
    this.title = title;
    return this;
  }

  public String getMessage() {
    return message;
  }

  public NotificationBuilder setMessage(String message) {
    this.message = message;
    return this;
  }

  public String getDetail() {
    return detail;
  }

  public NotificationBuilder setFooter(String footer) {
    this.footer = footer;
    return this;
  }

  public String getFooter() {
    return footer;
  }

  public int getSyncIcon() {
    return syncIcon;
  }

  public NotificationBuilder setSyncIcon(int syncIcon) {
    this.syncIcon = syncIcon;
    return this;
  }

  public int getCancelIcon() {
    return cancelIcon;
  }

  public NotificationBuilder setCancelIcon(int cancelIcon) {
    this.cancelIcon = cancelIcon;
    return this;
  }

  public int getWarningIcon() {
    return warningIcon;
  }

  public NotificationBuilder setWarningIcon(int warningIcon) {
    this.warningIcon = warningIcon;
    return this;
  }

  public String getHint() {
    return hint;
  }

  public NotificationBuilder setHint(String hint) {
    this.hint = hint;
    return this;
  }

  public NotificationBuilder setTitleIcon(int titleIcon) {
    this.titleIcon = titleIcon;
    return this;
  }

  public NotificationBuilder setTaskBarIcon(int taskBarIcon) {
    this.taskBarIcon = taskBarIcon;
    return this;
  }

  public NotificationBuilder setPositiveText(String positiveText) {
    this.positiveText = positiveText;
    return this;
  }

  public NotificationBuilder setNegativeText(String negativeText) {
    this.negativeText = negativeText;
    return this;
  }

  public NotificationBuilder setNeutralText(String neutralText) {
    this.neutralText = neutralText;
    return this;
  }

  /**
   * Sets icon, syncIcon and titleIcon to the same id. dialogIcon, cancelIcon, warningIcon and
   * taskBarIcon keep their current values.
   */
  public NotificationBuilder setAllIcons(int icon) {
    setIcon(icon).setSyncIcon(icon).setTitleIcon(icon);
    return this;
  }

  /**
   * Writes the same text into title, hint and the positive button text only. message, detail,
   * footer and the other button texts are left as they were.
   */
  public NotificationBuilder setAllTexts(String text) {
    setTitle(text).setHint(text).setPositiveText(text);
    return this;
  }

  /**
   * Returns null for id 0 without touching resources; any other id is loaded through AppUtils with
   * the context given to the constructor.
   */
  private Drawable loadIcon(int id) {
    return id == 0 ? null : AppUtils.getDrawableCompat(context, id);
  }

  /**
   * The constructor sets dialogIconProvider unconditionally, so the loadIcon branch runs only if
   * that field is null. Even with the default provider, the chain ends in loadIcon.
   */
  private Drawable resolveIcon(int id) {
    return id == 0 ? null :
            dialogIconProvider != null ? dialogIconProvider.provideIcon(id) : loadIcon(id);
  }

  /**
   * Maps a drawable resource id to a Drawable; the implementations built here return null for id
   * 0.
   */
  public interface IconProvider {
    Drawable provideIcon(int id);
  }

  /**
   * Works like IconProvider but is also told which icon slot the id is for, so one implementation
   * can serve both dialog and task-bar icons.
   */
  public interface ScopedIconProvider {
    Drawable provideIcon(IconType type, int id);
  }

  public enum IconType {
    DIALOG_ICON, TASK_BAR_ICON
  }
}
