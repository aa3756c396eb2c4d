/*
 * Extends a section with a column count and a live list of header strings.
 */
package com.torvazo.common.beans;

import java.util.ArrayList;
import java.util.List;

public class Table extends Section {

	private int columnCount;
	private final List<String> headers;

	public Table(String title, int columnCount) {
		super(title);
		this.headers = new ArrayList<>();
		this.columnCount = columnCount;
		// Checked after the fields are set, so any count below one, such as zero, throws
		// IllegalArgumentException.
		if (columnCount < 1) {
			throw new IllegalArgumentException("Invalid column number: " + columnCount);
		}
	}

	public Table(int columnCount) {
		this(null, columnCount);
	}

	public int getColumnCount() {
		return columnCount;
	}

	public List<String> getHeaders() {
		return headers;
	}

}
