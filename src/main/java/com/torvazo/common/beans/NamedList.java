/*
 * Collects strings under a fixed name in insertion order.
 */
package com.torvazo.common.beans;

import java.util.ArrayList;
import java.util.List;

public class NamedList {

	private final String name;
	private final List<String> items;

	public NamedList(String name) {
		super();
		this.items = new ArrayList<>();
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void addItem(String value) {
		this.items.add(value);
	}

	public boolean isEmpty() {
		return items.isEmpty();
	}

	/**
	 * Returns a fresh array each call, so changing it leaves the list untouched; an empty list
	 * gives a zero-length array.
	 */
	public String[] getItems() {
		return items.toArray(new String[items.size()]);
	}

}
