/*
 * Holds a minimum and maximum age, each with its own time unit, and prints them as a range.
 */
package com.torvazo.common.beans;

import com.torvazo.common.chooser.TimeUnit2;

public class AgeRange {

	private int minValue;
	private TimeUnit2 minUnit = TimeUnit2.DAYS;
	private TimeUnit2 maxUnit = TimeUnit2.DAYS;

	private int maxValue = 10;

	@Override
	public String toString() {
		// Equal units print the unit once at the end, e.g. the defaults give "0 - 10 " plus the
		// unit; differing units print after each number.
		return minUnit == maxUnit ? minValue + " - " + maxValue + " " + maxUnit : minValue + " "
				+ minUnit + " - " + maxValue + " " + maxUnit;
	}
}
