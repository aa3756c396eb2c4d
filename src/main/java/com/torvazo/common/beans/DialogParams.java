package com.torvazo.common.beans;

import java.io.File;

/**
 * The item a worker thread is handling, as its progress dialog shows it: a name (for a zip task the
 * entry name inside the archive) and the path of the file on storage.
 */
public class DialogParams {

	private final String name;
	private final String path;

	/**
	 * Neither value is checked; a null path makes getFileName throw, since new File(null) throws
	 * NullPointerException.
	 */
	public DialogParams(String name, String path) {
		this.name = name;
		this.path = path;
	}

	public String getName() {
		return name;
	}

	public String getPath() {
		return path;
	}

	/**
	 * The last segment of the path, e.g. "b.txt" for "/sdcard/a/b.txt" or "a" for "/sdcard/a/".
	 */
	public String getFileName() {
		// File.getName drops a trailing separator, so a folder path still yields the folder's own
		// name.
		return new File(path).getName();
	}

	/**
	 * The full path, shown as the detail line under the overall progress.
	 */
	public String getDetail() {
		return path;
	}
}
