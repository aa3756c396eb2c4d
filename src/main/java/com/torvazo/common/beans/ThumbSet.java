/*
 * Keeps the small, medium and big thumbnail paths for one cache key together with its metadata,
 * reachable directly or by ThumbSize. getThumb and setThumb route each size to its field, and a
 * null path means that size has not been stored.
 */
package com.torvazo.common.beans;

import com.torvazo.common.chooser.ThumbSize;

public class ThumbSet {

	private final String key;
	private final CacheMetadata info;

	private String small;
	private String medium;
	private String big;

	public ThumbSet(String key, CacheMetadata info) {
		super();
		this.key = key;
		this.info = info;
	}

	public String getKey() {
		return key;
	}

	public CacheMetadata getInfo() {
		return info;
	}

	public String getSmall() {
		return small;
	}

	public void setSmall(String small) {
		this.small = small;
	}

	public String getMedium() {
		return medium;
	}

	public void setMedium(String medium) {
		this.medium = medium;
	}

	public String getBig() {
		return big;
	}

	public void setBig(String big) {
		this.big = big;
	}

	public String getThumb(ThumbSize size) {
		String path = null;
		switch (size) {
		case SMALL:
			path = getSmall();
			break;
		case MEDIUM:
			path = getMedium();
			break;
		case BIG:
			path = getBig();
			break;
		// Any ThumbSize constant other than the three handled is rejected, here and in setThumb.
		default:
			throw new IllegalArgumentException("Invalid size thumbType: " + size);
		}
		return path;
	}

	public void setThumb(ThumbSize size, String value) {
		switch (size) {
		case SMALL:
			setSmall(value);
			break;
		case MEDIUM:
			setMedium(value);
			break;
		case BIG:
			setBig(value);
			break;
		default:
			throw new IllegalArgumentException("Invalid size thumbType: " + size);
		}
	}

	@Override
	public String toString() {
		// One line for the key, then four labelled lines.
		StringBuilder builder = new StringBuilder();
		builder.append(key).append(":\n");
		builder.append("Info   : ").append(info).append("\n");
		// Missing sizes print as "not found" instead of null.
		builder.append("Small  : ").append(small != null ? small : "not found").append("\n");
		builder.append("Medium : ").append(medium != null ? medium : "not found").append("\n");
		builder.append("Big    : ").append(big != null ? big : "not found").append("\n");

		return builder.toString();
	}

}
