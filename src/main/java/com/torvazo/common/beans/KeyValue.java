/*
 * Holds a key and value pair, printed as "key=value" with null parts shown as "null".
 */
package com.torvazo.common.beans;

public class KeyValue {

	private String key;
	private String value;

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}

	@Override
	public String toString() {
		return key + "=" + value;
	}

}
