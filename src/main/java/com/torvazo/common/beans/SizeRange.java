/*
 * Holds a minimum and maximum size with their byte units and prints them as a range; equal units
 * print the label once, e.g. the defaults give "0 - 1 " plus the MB label.
 */
package com.torvazo.common.beans;

import com.torvazo.common.chooser.ByteUnit;

public class SizeRange {

	private int minValue;
	private ByteUnit minUnit = ByteUnit.MB;
	private ByteUnit maxUnit = ByteUnit.MB;

	private int maxValue = 1;

	@Override
	public String toString() {
		return minUnit == maxUnit ? minValue + " - " + maxValue + " " + maxUnit.label : minValue
				+ " " + minUnit.label + " - " + maxValue + " " + maxUnit.label;
	}
}
