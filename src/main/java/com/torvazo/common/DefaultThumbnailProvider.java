/*
 * Loads thumbnails for cache keys, choosing a ThumbLoader call by the key's item type code and a
 * target size from three Dimensions, one per ThumbSize. The sizes come from resources, are capped
 * at widths 96, 192 and 384, and can be replaced through setThumbnailSize. Loaded bitmaps are
 * wrapped in a BitmapEntry, with CacheMetadata built from the file id only for file-based types.
 * HTTP images return ThumbLoader's entry as is.
 */
package com.torvazo.common;

import android.content.Context;
import android.graphics.Bitmap;

import com.torvazo.common.beans.BitmapEntry;
import com.torvazo.common.beans.CacheKey;
import com.torvazo.common.beans.CacheMetadata;
import com.torvazo.common.beans.Dimensions;
import com.torvazo.common.chooser.ItemType;
import com.torvazo.common.chooser.ThumbSize;
import com.torvazo.common.chooser.ThumbnailProvider;

public class DefaultThumbnailProvider implements ThumbnailProvider {
	private static final String TAG = DefaultThumbnailProvider.class.getName();

	private Context context;

	private Dimensions smallSpec;
	private Dimensions mediumSpec;
	private Dimensions bigSpec;

	public DefaultThumbnailProvider(Context context) {
		this.context = context;
		smallSpec = new Dimensions(context.getResources(), ThumbSize.SMALL);
		mediumSpec = new Dimensions(context.getResources(), ThumbSize.MEDIUM);
		bigSpec = new Dimensions(context.getResources(), ThumbSize.BIG);
		// The cap sets width and height together. Resources giving a small size of 120x90 become
		// 96x96, while 80x60 is kept.
		if (smallSpec.getWidth() > 96) {
			smallSpec.setWidth(96);
			smallSpec.setHeight(96);
		}
		if (mediumSpec.getWidth() > 192) {
			mediumSpec.setWidth(192);
			mediumSpec.setHeight(192);
		}
		if (bigSpec.getWidth() > 384) {
			bigSpec.setWidth(384);
			bigSpec.setHeight(384);
		}
	}

	@Override
	public Context getContext() {
		return context;
	}

	@Override
	public Dimensions getThumbnailSize(ThumbSize size) {
		switch (size) {
			case SMALL:
				return smallSpec;
			case MEDIUM:
				return mediumSpec;
			case BIG:
				return bigSpec;
			default:
				throw new IllegalArgumentException("Invalid size type: " + size);
		}
	}

	@Override
	public void setThumbnailSize(ThumbSize size, Dimensions value) {
		switch (size) {
			case SMALL:
				smallSpec = value;
				break;
			case MEDIUM:
				mediumSpec = value;
				break;
			case BIG:
				bigSpec = value;
				break;
			default:
				throw new IllegalArgumentException("Invalid size type: " + size);
		}

	}

	@Override
	public BitmapEntry loadThumbnail(CacheKey key, ThumbSize size, boolean fast) {
		Bitmap bitmap = null;

		CacheMetadata metaData = null;

		// An unknown code gives a null type, which skips loading and ends in a null result.
		ItemType type = ItemType.fromCode(key.getType());
		Dimensions thumbnailSpec = getThumbnailSize(size);

		if (type != null) {
			switch (type) {
				case IMAGE: {
					bitmap = ThumbLoader.loadThumbnail(key.getFileId(), thumbnailSpec, true, fast);
					break;
				}
				// Returns ThumbLoader's entry directly, bypassing the wrapping and metadata below.
				case HTTP_IMAGE: return ThumbLoader.loadThumbData(key.getFileId(), thumbnailSpec, fast);
				case VIDEO: {
					bitmap = ThumbLoader.loadVideoThumbnail(key.getFileId(), thumbnailSpec, fast);
					break;
				}
				case AUDIO: {
					bitmap = ThumbLoader.loadAudioThumbnail(context.getContentResolver(), key.getFileId(), thumbnailSpec, fast);
					break;
				}
				case APP: {
					bitmap = ThumbLoader.loadAppThumbnail(context, key.getFileId(), thumbnailSpec, fast);
					break;
				}
				// An unsupported type only logs, so bitmap stays null.
				default:
					Logger.error(TAG, "Unsupported thumb type: " + key.getType());
			}

			// Metadata is attached only when a bitmap loaded and the type is file-based; otherwise
			// the entry carries null metadata.
			if (bitmap != null && type.isFileBased()) {
				metaData = new CacheMetadata(key.getType(), key.getFormat(), new StorageFile(key.getFileId()), true, null);
			}
		}

		// Null means nothing could be loaded, including an unknown type code or an unsupported
		// type.
		return bitmap != null ? new BitmapEntry(bitmap, metaData) : null;
	}


}
