/*
 * Produces a thumbnail bitmap when the cache has none and can hand it to a ThumbnailSource.
 * resolveThumb picks the source: a ThumbFactory if one is set, otherwise a GroupThumbFactory for
 * GROUP items, otherwise the DefaultThumbnailProvider for other known types. The extract mode and
 * thumb type decide the fitToSize flag passed to that source. In PASSIVE mode the requested size
 * is fetched and stored. In MASSIVE mode the BIG image is fetched, scaled into SMALL and MEDIUM,
 * and all three are handed to the ThumbnailSource.
 */
package com.torvazo.common;

import android.content.Context;
import android.graphics.Bitmap;

import com.torvazo.common.beans.BitmapEntry;
import com.torvazo.common.beans.CacheKey;
import com.torvazo.common.beans.CacheMetadata;
import com.torvazo.common.beans.Dimensions;
import com.torvazo.common.chooser.ExtractMode;
import com.torvazo.common.chooser.ItemType;
import com.torvazo.common.chooser.ScanMode;
import com.torvazo.common.chooser.ThumbSize;
import com.torvazo.common.chooser.ThumbnailProvider;
import com.torvazo.common.chooser.ThumbnailSource;

public class ThumbExtractor {

    private static final String TAG = ThumbExtractor.class.getName();

    /**
     * PASSIVE fetches the requested size and any other mode fetches BIG; MASSIVE also makes
     * saveThumb store all three sizes.
     */
    private ScanMode storageMode = ScanMode.PASSIVE;

    private ExtractMode extractType;

    /**
     * Read only under EXTRACT_THUMB_TYPE, which setThumbType sets together with this id.
     */
    private int thumbTypeId;

    private final ThumbnailSource thumbStorage;

    /**
     * Built from the context; also supplies the target dimensions for each ThumbSize.
     */
    private ThumbnailProvider thumbCache;

    private ThumbFactory thumbFactory;

    private GroupThumbFactory groupThumbFactory;

    public ThumbExtractor(Context context, ExtractMode extractType, ThumbnailSource thumbStorage) {
        this.extractType = extractType;
        this.thumbStorage = thumbStorage;
        this.thumbCache = new DefaultThumbnailProvider(context);
    }

    /**
     * Each mode enables a growing set of sizes; for example, EXTRACT_SMALL_AND_MEDIUM gives true
     * for SMALL and MEDIUM and false for BIG. Other modes give false. A null size makes the switch
     * throw NullPointerException, so the final throw runs only for an enum constant not covered by
     * the cases.
     */
    public boolean canExtract(ThumbSize thumbSize) {
        switch (thumbSize) {
            case SMALL:
                return extractType == ExtractMode.EXTRACT_SMALL
                        || extractType == ExtractMode.EXTRACT_SMALL_AND_MEDIUM
                        || extractType == ExtractMode.EXTRACT_ALL;
            case MEDIUM:
                return extractType == ExtractMode.EXTRACT_SMALL_AND_MEDIUM
                        || extractType == ExtractMode.EXTRACT_ALL;
            case BIG:
                return extractType == ExtractMode.EXTRACT_ALL;
        }
        throw new IllegalArgumentException("Invalid size type: " + thumbSize);
    }

    public boolean isThumbType(int thumbType) {
        return extractType == ExtractMode.EXTRACT_THUMB_TYPE && thumbTypeId == thumbType;
    }

    /**
     * Example: with EXTRACT_THUMB_TYPE and thumbTypeId 3, a type-3 item gives true at any size and
     * a type-4 item gives false.
     */
    public boolean shouldExtract(ThumbSize thumbSize, int thumbType) {
        return extractType != ExtractMode.NO_EXTRACT &&
                (canExtract(thumbSize) || isThumbType(thumbType));
    }

    /**
     * Replaces any size-based mode, so after this call only the item type decides.
     */
    public void setThumbType(int thumbType) {
        this.thumbTypeId = thumbType;
        this.extractType = ExtractMode.EXTRACT_THUMB_TYPE;
    }

    public ThumbnailProvider getThumbCache() {
        return thumbCache;
    }

    public void setGroupThumbFactory(GroupThumbFactory groupThumbFactory) {
        this.groupThumbFactory = groupThumbFactory;
    }

    /**
     * Package-private and called by ImageLoader's fallback; returns null when no source gave an
     * entry. With thumbStorage the bitmap goes through saveThumb, which records it; without it the
     * entry's bitmap is returned unstored.
     */
    Bitmap loadThumb(CacheKey thumbInfo, ThumbSize thumbSize) {
        Bitmap bmOut = null;
        BitmapEntry entry = resolveThumb(thumbInfo, thumbSize);
        if (entry != null) {
            if (thumbStorage != null) {
                bmOut = saveThumb(thumbInfo, thumbSize, entry);
            } else {
                if (storageMode == ScanMode.MASSIVE) {
                    Logger.wtf(TAG, "Inappropriate use, you can not use the massive"
                            + " mode without thumbStorage!");
                }
                bmOut = entry.getBitmap();
            }
        }
        return bmOut;
    }

    private BitmapEntry resolveThumb(CacheKey thumbInfo, ThumbSize thumbSize) {
        ThumbSize currentSize = storageMode == ScanMode.PASSIVE ? thumbSize : ThumbSize.BIG;
        // The flag is computed for the size actually fetched, which can be BIG when MEDIUM was
        // requested.
        boolean shouldExtract = shouldExtract(currentSize, thumbInfo.getType());
        BitmapEntry result = null;
        if (thumbFactory != null) {
            result = thumbFactory.create(thumbCache, thumbInfo, currentSize, shouldExtract);
        } else {
            // An unrecognised type code gives null here, and so no thumbnail.
            ItemType assetType = ItemType.fromCode(thumbInfo.getType());
            if (assetType != null) {
                switch (assetType) {
                    case GROUP:
                        if (groupThumbFactory != null) {
                            result = groupThumbFactory.create(thumbCache,
                                    thumbInfo, currentSize, shouldExtract);
                        } else {
                            Logger.error(TAG, "Neglected thumb type: "
                                    + "GROUP" + ", you must specify OnCreateGroupThumbListener!");
                            return null;
                        }
                        break;
                    default:
                        result = thumbCache.loadThumbnail(thumbInfo, currentSize, shouldExtract);
                }
            }
        }
        return result;
    }

    /**
     * In MASSIVE mode each size goes to onLoaded, and the sizes not requested are recycled right
     * after, so onLoaded must be done with a bitmap when it returns. Example: a MEDIUM request
     * keeps mediumBm and recycles smallBm and the fetched BIG result.
     */
    private Bitmap saveThumb(CacheKey thumbInfo, ThumbSize thumbSize, BitmapEntry entry) {
        Bitmap result = entry.getBitmap();
        CacheMetadata metadata = entry.getMetadata();
        int thumbType = thumbInfo.getType();
        Bitmap selectedThumb = null;
        if (storageMode == ScanMode.MASSIVE) {
            Bitmap smallBm = scaleBitmap(result, ThumbSize.SMALL, shouldExtract(ThumbSize.SMALL, thumbType));
            thumbStorage.onLoaded(thumbInfo, metadata, ThumbSize.SMALL, smallBm);
            if (thumbSize == ThumbSize.SMALL) {
                selectedThumb = smallBm;
            } else {
                smallBm.recycle();
            }
            Bitmap mediumBm = scaleBitmap(result, ThumbSize.MEDIUM, shouldExtract(ThumbSize.MEDIUM, thumbType));
            thumbStorage.onLoaded(thumbInfo, metadata, ThumbSize.MEDIUM, mediumBm);
            if (thumbSize == ThumbSize.MEDIUM) {
                selectedThumb = mediumBm;
            } else {
                mediumBm.recycle();
            }
            thumbStorage.onLoaded(thumbInfo, metadata, ThumbSize.BIG, result);
            if (thumbSize == ThumbSize.BIG) {
                selectedThumb = result;
            } else {
                result.recycle();
            }
            // Reached only when thumbSize is none of the three sizes, after all three bitmaps have
            // been recycled.
            if (selectedThumb == null) {
                throw new IllegalArgumentException("Invalid size type: " + thumbSize);
            }
        } else {
            thumbStorage.onLoaded(thumbInfo, metadata, thumbSize, result);
            selectedThumb = result;
        }
        return selectedThumb;
    }

    /**
     * The flag chooses BitmapUtils.fitToSize over scaleToSize; both target the provider's
     * dimensions for the size.
     */
    private Bitmap scaleBitmap(Bitmap dataIn, ThumbSize thumbSize, boolean fitToSize) {
        Dimensions size = thumbCache.getThumbnailSize(thumbSize);
        return fitToSize ? BitmapUtils.fitToSize(dataIn, size, false) :
                BitmapUtils.scaleToSize(dataIn, size, false);
    }

    /**
     * Used only when no ThumbFactory is set, and only for GROUP items.
     */
    public interface GroupThumbFactory {
        BitmapEntry create(ThumbnailProvider thumbCache, CacheKey thumbInfo, ThumbSize thumbSize,
                           boolean fitToSize);
    }

    /**
     * When set, replaces every other lookup in resolveThumb.
     */
    public interface ThumbFactory {
        BitmapEntry create(ThumbnailProvider thumbCache, CacheKey thumbInfo, ThumbSize thumbSize,
                           boolean fitToSize);
    }
}
