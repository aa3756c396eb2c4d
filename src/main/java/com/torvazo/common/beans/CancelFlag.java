/*
 * Mutable flag a caller sets to ask a running listing loop to stop.
 */
package com.torvazo.common.beans;

public class CancelFlag {

	private boolean cancelled;

	public boolean isCancelled() {
		return cancelled;
	}

	public void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
	}
}
