/*
 * Holds the text, numeric id, click listener and enabled and visible flags for one action. Setters
 * return the item itself so that calls can be chained.
 */
package com.torvazo.common.beans;

import android.view.View;

/**
 * Action item.
 */
public class ActionItem {

  private String text;
  private int id;
  private View.OnClickListener listener;
  private boolean enabled;
  private boolean visible;

  public ActionItem() {
    // Both flags start true. The two-argument constructor calls this one first, so every new item
    // is enabled and visible until setEnabled(false) is called.
    visible = enabled = true;
  }

  public ActionItem(String text, int id) {
    this();
    this.text = text;
    this.id = id;
  }

  public String getText() {
    return text;
  }

  public ActionItem setText(String text) {
    this.text = text;
    return this;
  }

  public int getId() {
    return id;
  }

  public View.OnClickListener getListener() {
    return listener;
  }

  public ActionItem setListener(View.OnClickListener listener) {
    this.listener = listener;
    return this;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public ActionItem setEnabled(boolean enabled) {
    this.enabled = enabled;
    return this;
  }
}
