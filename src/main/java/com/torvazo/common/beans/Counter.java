/*
 * Accumulates a running long total from repeated add calls, starting at zero.
 */
package com.torvazo.common.beans;

public class Counter {

	private long total;

	public void add(long count) {
		this.total += count;
	}

	public long getTotal() {
		return total;
	}

}
