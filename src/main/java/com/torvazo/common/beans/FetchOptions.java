/*
 * Mutable holder that pairs a DialogButton type, NONE by default, with an enabled flag; each
 * setter returns this so calls can be chained.
 */
package com.torvazo.common.beans;

import com.torvazo.common.chooser.DialogButton;

public class FetchOptions {
	private DialogButton type = DialogButton.NONE;
	private boolean enabled;

	public DialogButton getType() {
		return type;
	}

	public FetchOptions setType(DialogButton type) {
		this.type = type;
		return this;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public FetchOptions setEnabled(boolean enabled) {
		this.enabled = enabled;
		return this;
	}
}
