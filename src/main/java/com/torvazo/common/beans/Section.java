/*
 * Groups rows under an optional title.
 */
package com.torvazo.common.beans;

import java.util.ArrayList;
import java.util.List;

public class Section {

	private String title;
	private final List<Row> rows;

	public Section() {
		this.rows = new ArrayList<>();
	}

	public Section(String title) {
		this();
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	/**
	 * Returns the live list, so rows are added through it directly.
	 */
	public List<Row> getRows() {
		return rows;
	}

}
