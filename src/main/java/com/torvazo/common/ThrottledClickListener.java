/*
 * Drops clicks that come within 250 ms of the last accepted one and forwards the rest to
 * onThrottledClick.
 */
package com.torvazo.common;

import android.os.SystemClock;
import android.view.View;

public abstract class ThrottledClickListener implements View.OnClickListener {
  private long lastClickTime;

  @Override
  public final void onClick(View view) {
    if (SystemClock.elapsedRealtime() - lastClickTime < 250) {
      return;
    }
    lastClickTime = SystemClock.elapsedRealtime();

    onThrottledClick(view);
  }

  public abstract void onThrottledClick(View view);
}
