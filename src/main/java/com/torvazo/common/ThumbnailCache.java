/*
 * Supplies thumbnails to a loader by decoding them from the media store or a disk cache, and
 * records, clears or revalidates disk entries as loads succeed, fail or are requested. diskCache
 * maps each file id and ThumbSize to a file name inside its directory and stores the metadata
 * rows. putCached hands metadata to memoryCache.verify, and an optional interceptor can take over
 * that step. The four ThumbnailSource callbacks are synchronized on the instance, so file writes
 * and row changes from them do not interleave.
 */
package com.torvazo.common;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.torvazo.common.beans.CacheKey;
import com.torvazo.common.beans.CacheMetadata;
import com.torvazo.common.beans.CancelFlag;
import com.torvazo.common.beans.Dimensions;
import com.torvazo.common.beans.ThumbSet;
import com.torvazo.common.db.ThumbDbHelper;
import com.torvazo.common.chooser.ThumbSize;
import com.torvazo.common.chooser.ThumbnailSource;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

public class ThumbnailCache implements ThumbnailSource {
	private static final String logTag = ThumbnailCache.class.getName();
	private ContentResolver resolver;
	private ThumbDbHelper diskCache;
	private ThumbVerifier memoryCache;
	private CacheInterceptor interceptor;

	/**
	 * Takes over onRequest's store step when set; its boolean becomes onRequest's result.
	 */
	public interface CacheInterceptor {
		boolean store(String fileId, CacheMetadata cacheMetadata, CancelFlag cancelFlag);
	}

	@Override
	public synchronized Bitmap decode(CacheKey cacheKey, ThumbSize thumbSize, Dimensions sizeHint) {
		Bitmap result = null;
		// The file id is used as a file path: when the media store reports a thumbnail, the source
		// file itself is decoded, and a null bitmap falls through to the disk cache.
		if (MediaStoreHelper.hasThumbnail(resolver, cacheKey.getFileId())) {
			// A size hint decodes a sampled-down bitmap; without one the full image is read.
			if (sizeHint != null) {
				result = BitmapUtils.decodeFileSampled(cacheKey.getFileId(), sizeHint);
			} else {
				result = BitmapFactory.decodeFile(cacheKey.getFileId());
			}
			if (result != null) {
				return result;
			}
		}

		// Disk entries are resolved against the cache directory; a missing row or file leaves the
		// result null.
		String thumbPath = diskCache.getThumbPath(cacheKey.getFileId(), thumbSize);
		if (thumbPath != null) {
			StorageFile thumbFile = new StorageFile(diskCache.getFsFile(), thumbPath);
			if (thumbFile.exists()) {
				if (sizeHint != null) {
					result = BitmapUtils.decodeFileSampled(thumbFile.getAbsolutePath(), sizeHint);
				} else {
					result = BitmapFactory.decodeFile(thumbFile.getAbsolutePath());
				}
			}
		}
		return result;
	}

	@Override
	public synchronized void onLoaded(CacheKey cacheKey, CacheMetadata cacheMetadata,
									  ThumbSize thumbSize, Bitmap bitmap) {
		StorageFile thumbDir = diskCache.getFsFile();
		thumbDir.mkdirs();
		String oldPath = diskCache.getThumbPath(cacheKey.getFileId(), thumbSize);

		// The previous file for this size is dropped before a new name is chosen.
		if (oldPath != null) {
			StorageFile oldFile = new StorageFile(thumbDir, oldPath);
			FileUtils.deleteOrMarkForExit(oldFile, true);
		}

		String token = UUID.randomUUID().toString();
		// The name is the UUID's first block plus nanoTime, such as "3f2a9c1e-8123456789", so
		// repeated saves of one size get distinct files.
		token = token.substring(0, token.indexOf('-')) + "-" + System.nanoTime();

		StorageFile newFile = new StorageFile(thumbDir, token);
		OutputStream outputStream = null;

		try {
			outputStream = newFile.openOutputStream();
			// Quality 100; when compress returns false no row is written.
			if (bitmap.compress(cacheMetadata.getFormat(), 100, outputStream)) {
				// Closed before the row is saved, so a failed final flush saves no row.
				outputStream.close();
				ThumbSet cache = new ThumbSet(cacheKey.getFileId(), cacheMetadata);
				cache.setThumb(thumbSize, token);
				diskCache.saveThumb(cache, thumbSize);
			}
		} catch (FileNotFoundException e) {
			Logger.error(logTag, "invalid thumb file: " + newFile, e);
		} catch (Exception e) {
			Logger.error(logTag, "save thumb failed: " + newFile, e);
		} finally {
			// Covers the paths where the earlier close was skipped; an IOException on close is
			// ignored.
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException e) {
				}
			}
		}
	}

	@Override
	public synchronized void onFailed(CacheKey cacheKey) {
		// A row of any size identifies the entry; the files of all three sizes are removed, then
		// the row.
		ThumbSet cache = diskCache.getThumbAny(cacheKey.getFileId());

		if (cache != null) {
			StorageFile thumbDir = diskCache.getFsFile();
			if (cache.getSmall() != null) {
				FileUtils.deleteOrMarkForExit(new StorageFile(thumbDir, cache.getSmall()), true);
			}
			if (cache.getMedium() != null) {
				FileUtils.deleteOrMarkForExit(new StorageFile(thumbDir, cache.getMedium()), true);
			}
			if (cache.getBig() != null) {
				FileUtils.deleteOrMarkForExit(new StorageFile(thumbDir, cache.getBig()), true);
			}
			diskCache.deleteThumb(cacheKey.getFileId());
		}
	}

	@Override
	public synchronized boolean onRequest(CacheKey cacheKey, boolean fallbackThumb, CancelFlag cancelFlag) {
		// Nothing is stored when the file has no cached entry at any size, and the result stays
		// false.
		CacheMetadata cache = getCachedEntry(cacheKey.getFileId());
		boolean result = false;
		if (cache != null) {
			// Unless fallbackThumb is set, the signature is cleared on the fetched metadata before
			// it is stored.
			if (!fallbackThumb) {
				cache.setSignature(null);
			}
			if (interceptor != null) {
				result = interceptor.store(cacheKey.getFileId(), cache, cancelFlag);
			} else {
				result = putCached(cacheKey.getFileId(), cache, cancelFlag);
			}
		}
		return result;
	}

	public CacheMetadata getCachedEntry(String fileId) {
		ThumbSet result = diskCache.getThumbAny(fileId);
		// Metadata from the row of any size, or null when none exists.
		return result != null ? result.getInfo() : null;
	}

	public boolean putCached(String fileId, CacheMetadata cacheMetadata, CancelFlag cancelFlag) {
		ThumbSet thumbCache = new ThumbSet(fileId, cacheMetadata);
		return memoryCache.verify(thumbCache, cancelFlag);
	}
}
