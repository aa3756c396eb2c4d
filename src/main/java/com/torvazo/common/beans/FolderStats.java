package com.torvazo.common.beans;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Counts the files, directories, symlinks and bytes that a folder scan finds. One thread counts
 * while another may read the totals, so every counter is atomic.
 */
public class FolderStats {

	private final AtomicInteger files = new AtomicInteger();
	private final AtomicInteger directories = new AtomicInteger();
	private final AtomicInteger symlinks = new AtomicInteger();
	/**
	 * The byte total is a long because a scanned tree can pass the int limit of about 2 GB.
	 */
	private final AtomicLong bytes = new AtomicLong();

	public void addFiles(int count) {
		files.addAndGet(count);
	}

	public void addDirectories(int count) {
		directories.addAndGet(count);
	}

	public void addSymlinks(int count) {
		symlinks.addAndGet(count);
	}

	public void addBytes(long count) {
		bytes.addAndGet(count);
	}

	/**
	 * Each getter reads one counter on its own; totals read while a scan runs need not come from
	 * the same moment.
	 */
	public long getTotalSize() {
		return bytes.get();
	}

	public int getFileCount() {
		return files.get();
	}

	public int getFolderCount() {
		return directories.get();
	}

	public int getSymlinkCount() {
		return symlinks.get();
	}
}
