/*
 * Holds one named request parameter whose value must be a boxed primitive, a String, a StorageFile
 * or a KeyedBlob.
 */
package com.torvazo.common.beans;

import com.torvazo.common.AppUtils;
import com.torvazo.common.StorageFile;

public class RequestParam {

	private final String name;

	private final Object value;

	public RequestParam(String name, Object value) {
		super();
		this.name = name;
		this.value = value;
		// A blank name is rejected before the value is checked; any other value type, such as a
		// List, throws IllegalArgumentException.
		if (AppUtils.isBlank(name)) {
			throw new IllegalArgumentException("Invalid param name: " + this.toString());
		}
		if (!isPrimitive() && !isReference()) {
			throw new IllegalArgumentException("Invalid param value: " + this.toString());
		}
	}

	public String getName() {
		return name;
	}

	public Object getValue() {
		return value;
	}

	public boolean isPrimitive() {
		return value instanceof Byte || value instanceof Short || value instanceof Integer
				|| value instanceof Float || value instanceof Long || value instanceof Double
				|| value instanceof Character || value instanceof Boolean || value instanceof String;
	}

	public boolean isReference() {
		return value instanceof StorageFile || value instanceof KeyedBlob;
	}

	@Override
	public String toString() {
		// Prints the value's class, not the value, e.g. "size=class java.lang.Integer".
		return name + "=" + String.valueOf(value.getClass());
	}

}
