/*
 * Builds thumbnail units for one media source and checks cached thumbnail metadata against that
 * source's current media items. Both methods read a SourceSpec, given as the layout source or
 * stored as the cache key's extra, and list the media items of its kind and label through
 * MediaStoreHelper. layoutThumbs turns each listed file into a cache key and asks the provider for
 * its thumbnail, while hasThumbnail compares the paths recorded in the cached metadata with the
 * listed ones.
 */
package com.torvazo.common;

import android.content.ContentResolver;

import com.torvazo.common.beans.BitmapEntry;
import com.torvazo.common.beans.CacheKey;
import com.torvazo.common.beans.CacheMetadata;
import com.torvazo.common.beans.CancelFlag;
import com.torvazo.common.beans.FileInfo;
import com.torvazo.common.beans.SourceSpec;
import com.torvazo.common.beans.UnitSpec;
import com.torvazo.common.chooser.ItemType;
import com.torvazo.common.chooser.MediaKind;
import com.torvazo.common.chooser.ThumbSize;
import com.torvazo.common.chooser.ThumbnailProvider;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ThumbnailLoader extends ThumbRenderer {

    private final static String TAG = ThumbnailLoader.class.getName();

    public ThumbnailLoader() {
    }

	@Override
	public UnitSpec[] layoutThumbs(ThumbnailProvider thumbnailProvider, Object source,
			ThumbSize thumbSize, boolean useCache) {
        // The source must be a SourceSpec; any other type throws ClassCastException.
        SourceSpec sourceSpec = (SourceSpec) source;
        MediaKind mediaKind = sourceSpec.getKind();
        String bucket = sourceSpec.getLabel();
        FileInfo[] fileInfos = MediaStoreHelper.listMediaItems(thumbnailProvider.getContext().getContentResolver(), mediaKind, bucket, 1, null);
        List<UnitSpec> childUnits = new ArrayList<>();
        if (fileInfos != null) {
            for (FileInfo fileInfo : fileInfos) {
                // The item type depends only on the media kind, so a kind with no item type yields
                // no units at all.
                ItemType itemType = ItemType.fromMediaKind(mediaKind);
                if (itemType != null) {
                    StorageFile sf = fileInfo.getFile();
                    // Keys are built from the item type code, the file's format and its absolute
                    // path, so each file has its own cache entry.
                    CacheKey cacheKey = new CacheKey(itemType.code, CacheKey.formatForFile(sf), sf.getAbsolutePath());
                    BitmapEntry bitmapEntry = thumbnailProvider.loadThumbnail(cacheKey, thumbSize, useCache);
                    // Files whose thumbnail cannot be loaded are skipped rather than added as
                    // empty units.
                    if (bitmapEntry != null) {
                        UnitSpec unitSpec = new UnitSpec(sf.getAbsolutePath(), bitmapEntry);
                        childUnits.add(unitSpec);
                    }
                }
            }
        }
        // Returns an empty array when the listing is null or produces no thumbnails.
        return childUnits.toArray(new UnitSpec[childUnits.size()]);
	}

    // True when the stored extra lists a path that is no longer among the current media items.
    public static boolean hasThumbnail(ContentResolver contentResolver, CacheKey cacheKey,
                                       CacheMetadata cacheMetadata, CancelFlag cancelFlag) {
        // The cache key's extra must hold the SourceSpec that the metadata was built for.
        SourceSpec sourceSpec = (SourceSpec) cacheKey.getExtra();
        FileInfo[] fileInfos = MediaStoreHelper.listMediaItems(contentResolver, sourceSpec.getKind(), sourceSpec.getLabel(), 1, null);
        // With no current items there is nothing to compare against, so the result is false.
        if (fileInfos == null || fileInfos.length == 0) {
            return false;
        }
        List<String> fullPathList = new ArrayList<>();
        for (FileInfo fileInfo : fileInfos) {
            fullPathList.add(fileInfo.getFile().getAbsolutePath());
        }
        // The extra is expected to be a JSON object whose keys are file paths; a blank extra gives
        // false.
        String existingIds = cacheMetadata.getExtra();
        try {
            if (!AppUtils.isBlank(existingIds)) {
                JSONObject json = new JSONObject(existingIds);
                Iterator iter = json.keys();
                // Stops early once cancelled, returning false unless a missing path was already
                // found.
                while (iter.hasNext() && (cancelFlag == null || !cancelFlag.isCancelled())) {
                    String id = (String) iter.next();
                    if (!fullPathList.contains(id)) {
                        return true;
                    }
                }
            }
        } catch (JSONException ex) {
            // Unparseable JSON is logged and treated as having no missing paths.
            Logger.error(TAG, "parse thumb info extra json error", ex);
        }
        return false;
    }
}
