/*
 * Pairs a label with the click listener to run when that option is chosen in a dialog; the
 * no-argument constructor leaves both null.
 */
package com.torvazo.common.beans;

import android.content.DialogInterface;

public class DialogOption {

	private CharSequence label;
	private DialogInterface.OnClickListener listener;

	public DialogOption() {
		// nothing to do
	}

	public DialogOption(CharSequence label, DialogInterface.OnClickListener listener) {
		super();
		this.label = label;
		this.listener = listener;
	}

	public CharSequence getLabel() {
		return label;
	}

	public DialogInterface.OnClickListener getListener() {
		return listener;
	}
}
