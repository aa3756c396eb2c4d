/*
 * Pairs a display name with a BitmapEntry, both set once in the constructor.
 */
package com.torvazo.common.beans;

public class UnitSpec {

	private String name;
	private BitmapEntry unit;

	public UnitSpec(String name, BitmapEntry unit) {
		super();
		this.name = name;
		this.unit = unit;
	}

	public String getName() {
		return name;
	}

	public BitmapEntry getUnit() {
		return unit;
	}

}
