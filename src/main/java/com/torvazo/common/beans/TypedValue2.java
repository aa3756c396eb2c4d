/*
 * Pairs an int code with a value stored as text, converted back to int or boolean on read.
 */
package com.torvazo.common.beans;

public class TypedValue2 {

	private final int code;
	private String text;

	public TypedValue2(int code, String text) {
		super();
		this.code = code;
		this.text = text;
	}

	public TypedValue2(int code, int value) {
		this(code, String.valueOf(value));
	}

	public TypedValue2(int code, boolean value) {
		this(code, String.valueOf(value));
	}

	public int getCode() {
		return code;
	}

	public String getTextOrDefault(String def) {
		return text != null ? text : def;
	}

	public int getIntOrDefault(int def) {
		// Null text parses the default; any other text must be a valid int or parseInt throws
		// NumberFormatException.
		return Integer.parseInt(getTextOrDefault(String.valueOf(def)));
	}

	public boolean getBoolOrDefault(boolean def) {
		// Only "true", in any case, reads as true, so "yes" gives false.
		return Boolean.parseBoolean(getTextOrDefault(String.valueOf(def)));
	}
}
