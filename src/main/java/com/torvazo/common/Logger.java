/*
 * Wraps android.util.Log with one global switch: debug, info, warn and error are skipped while
 * enabled is false, wtf always logs, and the two-argument forms pass a null Throwable.
 */
package com.torvazo.common;

import android.util.Log;

public class Logger {
  /**
   * Starts from Config.ENABLED; it is public and can be changed directly or through setEnabled.
   */
  public static boolean enabled = Config.ENABLED;

  public static void setEnabled(boolean enabled) {
    Logger.enabled = enabled;
  }

  public static void debug(String text, String msg, Throwable error) {
    if (enabled) Log.d(text, msg, error);
  }

  public static void info(String text, String msg, Throwable error) {
    if (enabled) Log.i(text, msg, error);
  }

  public static void warn(String text, String msg, Throwable error) {
    if (enabled) Log.w(text, msg, error);
  }

  public static void error(String text, String msg, Throwable error) {
    if (enabled) Log.e(text, msg, error);
  }

  public static void wtf(String text, String msg, Throwable error) {
    Log.wtf(text, msg, error);
  }

  public static void debug(String text, String msg) {
    debug(text, msg, null);
  }

  public static void info(String text, String msg) {
    info(text, msg, null);
  }

  public static void warn(String text, String msg) {
    warn(text, msg, null);
  }

  public static void error(String text, String msg) {
    error(text, msg, null);
  }

  public static void wtf(String text, String msg) {
    wtf(text, msg, null);
  }
}
