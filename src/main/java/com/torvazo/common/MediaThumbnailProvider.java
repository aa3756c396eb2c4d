/*
 * Serves thumbnails from the Android MediaStore, keyed by file path, for the ThumbnailSource
 * interface. Group items go to an optional delegate source; other items map to a MediaKind from
 * their type code. decode builds the bitmap, onLoaded and onFailed write or delete the stored
 * MediaStore thumbnail, and onRequest says whether a cached one is stale. Every public method is
 * synchronized on the provider, so calls are serialized.
 */
package com.torvazo.common;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.torvazo.common.beans.CacheKey;
import com.torvazo.common.beans.CacheMetadata;
import com.torvazo.common.beans.CancelFlag;
import com.torvazo.common.beans.Dimensions;
import com.torvazo.common.beans.FileInfo;
import com.torvazo.common.chooser.ItemType;
import com.torvazo.common.chooser.MediaKind;
import com.torvazo.common.chooser.ThumbKind;
import com.torvazo.common.chooser.ThumbSize;
import com.torvazo.common.chooser.ThumbnailSource;

public class MediaThumbnailProvider implements ThumbnailSource {
    private static final String TAG=MediaThumbnailProvider.class.getName();

    final private Context context;
    final private ContentResolver resolver;

    /**
     * May be null; then group items take the MediaStore path like any other type.
     */
    final private ThumbnailSource delegate;

    public MediaThumbnailProvider(Context context, ThumbnailSource delegate) {
        this.context=context;
        this.delegate=delegate;
        this.resolver=context.getContentResolver();
    }

    /**
     * Bitmaps are always passed through fitToSize against srcSize before being returned.
     */
    @Override
    public synchronized Bitmap decode(CacheKey key, ThumbSize requestedSize, Dimensions srcSize) {
        // When MediaStore reports a thumbnail for this path, the file itself is decoded, sampled
        // down if srcSize is known. A null result falls through to the type-based lookup.
        boolean useDeviceThumbnail= MediaStoreHelper.hasThumbnail(resolver,key.getFileId());
        Bitmap out;
        if (useDeviceThumbnail) {
            if (srcSize!=null)
                out=BitmapUtils.decodeFileSampled(key.getFileId(),srcSize);
            else
                out= BitmapFactory.decodeFile(key.getFileId());
            if (out!=null)
                return BitmapUtils.fitToSize(out,srcSize,true);
        } else {
            out=null;
        }

        ItemType type=ItemType.fromCode(key.getType());

        // The requested size picks the MediaStore thumbnail kind to load.
        if (delegate!=null && type==ItemType.GROUP) {
            out=delegate.decode(key,requestedSize,srcSize);
        } else {
            MediaKind mediaKind=MediaKind.fromItemType(type);
            ThumbKind thumbKind= ThumbKind.fromSize(requestedSize);
            out= MediaStoreHelper.loadThumbnailByPath(resolver,mediaKind,key.getFileId(),thumbKind,srcSize);
            if (out!=null)
                out=BitmapUtils.fitToSize(out,srcSize,true);
        }

        return out;
    }


    /**
     * Deletes the stored thumbnail of this kind before saving, so at most one entry per path and
     * kind is written here. A -1 id from the save is only logged.
     */
    @Override
    public synchronized void onLoaded(CacheKey key, CacheMetadata meta, ThumbSize requestedSize, Bitmap map) {
        ItemType type=ItemType.fromCode(key.getType());

        if (delegate!=null && type==ItemType.GROUP) {
            delegate.onLoaded(key,meta,requestedSize,map);
        } else {
            MediaKind mediaKind=MediaKind.fromItemType(type);
            ThumbKind thumbKind= ThumbKind.fromSize(requestedSize);
            MediaStoreHelper.deleteThumbnailByPath(resolver,mediaKind,key.getFileId(),thumbKind);
            long id= MediaStoreHelper.saveThumbnailByPath(resolver,mediaKind,key.getFileId(),map,thumbKind,meta.getFormat());
            if (id==-1) Logger.error(TAG,"Unsupported thumb type: "+key);
        }
    }

    /**
     * Passes no thumbnail kind to the delete call, unlike onLoaded.
     */
    @Override
    public synchronized void onFailed(CacheKey key) {
        ItemType type=ItemType.fromCode(key.getType());
        if (delegate!=null && type==ItemType.GROUP) {
            delegate.onFailed(key);
        } else {

            MediaKind mediaKind=MediaKind.fromItemType(type);
            MediaStoreHelper.deleteThumbnailByPath(resolver,mediaKind,key.getFileId(),null);
        }
    }

    /**
     * Reports true when the MediaStore knows the item and the file is missing, or its length or
     * modified time differs from the stored values. Audio items and unknown items give false;
     * defaultResponse reaches only the group path.
     */
    @Override
    public synchronized boolean onRequest(CacheKey key, boolean defaultResponse, CancelFlag cancelFlag) {
        boolean update=false;
        ItemType type=ItemType.fromCode(key.getType());
        if (delegate!=null && type==ItemType.GROUP) {
            update= needsUpdateFromGroup(key,defaultResponse,cancelFlag);
        } else {
            MediaKind mediaKind=MediaKind.fromItemType(type);
            if (mediaKind!= MediaKind.AUDIO) {
                FileInfo info=MediaStoreHelper.getMediaItem(resolver,mediaKind,key.getFileId());
                if (info!=null) {
                    StorageFile file=new StorageFile(key.getFileId());
                    if (!file.exists())
                        update=true;
                    else if (file.length()!=info.getLength() || file.lastModified()!=info.getModified())
                        update=true;
                }
            }
        }
        return update;
    }

    /**
     * With a ThumbnailCache delegate, a path with no cache entry gives false and one with a
     * thumbnail present gives true. Every other case falls back to the delegate's own onRequest.
     */
    private boolean needsUpdateFromGroup(CacheKey key, boolean defaultResponse, CancelFlag cancelFlag) {
        boolean update=false;
        if (delegate instanceof ThumbnailCache) {
            ThumbnailCache cache=(ThumbnailCache)delegate;
            CacheMetadata md=cache.getCachedEntry(key.getFileId());
            if (md==null) {
                return false;
            } else {
                boolean hasThumbnail=ThumbnailLoader.hasThumbnail(resolver,key,md,cancelFlag);
                if (hasThumbnail) {
                    return true;
                }
            }
        }

        update=delegate.onRequest(key,defaultResponse,cancelFlag);

        return update;
    }
}
