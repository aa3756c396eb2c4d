/*
 * Captures an unexpected error report as strings and ints: the message, stack trace and cause, the
 * app package and version, and device and firmware details. The report is passed between
 * components as a Parcelable and formatted as text with HTML line breaks. Parcel stores no field
 * names, so the Parcel constructor must read the fields in exactly the order writeToParcel writes
 * them. A new field has to be added at the same position in both methods. Within this class, only
 * the Parcel constructor assigns the fields.
 */
package com.torvazo.common.beans;

import android.os.Parcel;
import android.os.Parcelable;

public class UnexError implements Parcelable {

  private static final String TAG = UnexError.class.getName();

  private String message;
  private String stackTrace;
  private String cause;
  private String packageName;
  private String versionName;
  private int versionCode;
  private String brand;
  private String device;
  private String model;
  private String id;
  private String product;
  private int sdk;
  private String release;
  private String incremental;

  /**
   * Leaves every string null and both ints 0; toString then prints "null" for each string and 0
   * for each int.
   */
  public UnexError() {
  }

  public UnexError(Parcel p) {
    this.message = p.readString();
    this.stackTrace = p.readString();
    this.cause = p.readString();
    this.packageName = p.readString();
    this.versionName = p.readString();
    // versionCode and sdk are the only ints. Reading either one with readString, or a string with
    // readInt, shifts every later field out of place.
    this.versionCode = p.readInt();
    this.brand = p.readString();
    this.device = p.readString();
    this.model = p.readString();
    this.id = p.readString();
    this.product = p.readString();
    this.sdk = p.readInt();
    this.release = p.readString();
    this.incremental = p.readString();
  }

  public int describeContents() {
    return 0;
  }

  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(message);
    dest.writeString(stackTrace);
    dest.writeString(cause);
    dest.writeString(this.packageName);
    dest.writeString(this.versionName);
    dest.writeInt(this.versionCode);
    dest.writeString(this.brand);
    dest.writeString(this.device);
    dest.writeString(this.model);
    dest.writeString(this.id);
    dest.writeString(this.product);
    dest.writeInt(this.sdk);
    dest.writeString(this.release);
    dest.writeString(this.incremental);
  }

  public static final Creator<UnexError> CREATOR = new Creator<UnexError>() {
    public UnexError createFromParcel(Parcel source) {
      return new UnexError(source);
    }

    public UnexError[] newArray(int size) {
      return new UnexError[size];
    }
  };

  /**
   * Builds sections headed by lines that start with "# " and separates every line with a <br/>
   * tag. The Cause section is left out entirely when cause is null, while any other null field
   * prints as "null".
   */
  public String toString() {
    final StringBuilder sb = new StringBuilder();
    sb.append("# Message").append("<br/>");
    sb.append(message).append("<br/>");

    // stack trace
    sb.append("<br/>");
    // The bare <br/> appended just before this header leaves a blank line, and the App, Device and
    // Firmware sections are separated the same way.
    sb.append("# Stack trace").append("<br/>");
    sb.append(stackTrace).append("<br/>");

    if (cause != null) {
      sb.append("# Cause").append("<br/>");
      sb.append(cause).append("<br/>");
    }

    // app info
    sb.append("<br/>");
    sb.append("# App").append("<br/>");
    sb.append("Package: ").append(this.packageName).append("<br/>");
    sb.append("Version name: ").append(this.versionName).append("<br/>");
    sb.append("Version code: ").append(this.versionCode).append("<br/>");
    // device info
    sb.append("<br/>");
    sb.append("# Device").append("<br/>");
    sb.append("Brand: ").append(this.brand).append("<br/>");
    sb.append("Device: ").append(this.device).append("<br/>");
    sb.append("Model: ").append(this.model).append("<br/>");
    sb.append("Id: ").append(this.id).append("<br/>");
    sb.append("Product: ").append(this.product).append("<br/>");
    // firmware
    sb.append("<br/>");
    sb.append("# Firmware").append("<br/>");
    sb.append("SDK: ").append(this.sdk).append("<br/>");
    sb.append("Release: ").append(this.release).append("<br/>");
    sb.append("Incremental: ").append(this.incremental).append("<br/>");

    return sb.toString();
  }
}
