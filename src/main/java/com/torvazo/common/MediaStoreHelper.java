/*
 * Wraps Android's MediaStore content provider in static helpers that look up, list, insert, update
 * and delete rows for images, video, audio and other files on external storage, and that read,
 * save and delete thumbnails and album art. Every ContentResolver call goes through the query,
 * update, insert, delete and stream-opening wrappers at the top, which log a RuntimeException and
 * return null or -1 instead of throwing, so callers test for those sentinels. Higher-level methods
 * pick a collection URI and match column from the MediaKind, then match a row either by its DATA
 * path or by its _ID. Audio thumbnails are keyed by album id rather than media id, which
 * queryContainerId resolves. moveFile ties the pieces together by reading the old row's album,
 * deleting that row, inserting the new path, restoring the album and asking the media scanner to
 * rescan the file.
 */
package com.torvazo.common;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.torvazo.common.beans.CancelFlag;
import com.torvazo.common.beans.Dimensions;
import com.torvazo.common.beans.FileInfo;
import com.torvazo.common.chooser.MediaKind;
import com.torvazo.common.chooser.ThumbKind;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class MediaStoreHelper {

    /**
     * Tag passed to Logger, set to the fully qualified class name.
     */
    private static final String logTag = MediaStoreHelper.class.getName();

    public static final Uri albumArtUri = Uri.parse("content://media/external/audio/albumart");

    /**
     * Runs a provider query and returns its cursor, or null when the resolver returned none or
     * threw a RuntimeException, which is logged rather than propagated. The caller owns a non-null
     * cursor and must close it, as every caller in this class does in a finally block.
     */
    public static Cursor query(ContentResolver contentResolver, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = null;
        try {
            cursor = contentResolver.query(uri, projection, selection, selectionArgs, sortOrder);
        } catch (RuntimeException e) {
            Logger.error(logTag, "query failed", e);
        }
        return cursor;
    }

    /**
     * Returns the number of rows the provider updated, or -1 when the call threw a
     * RuntimeException. Callers that compare with > 0 treat both no match and failure as false.
     */
    public static int update(ContentResolver contentResolver, Uri uri, ContentValues values, String where, String[] whereValues) {
        int count = -1;
        try {
            count = contentResolver.update(uri, values, where, whereValues);
        } catch (RuntimeException e) {
            Logger.error(logTag, "update failed", e);
        }
        return count;
    }

    /**
     * Returns the URI of the new row, or null if the provider threw a RuntimeException or returned
     * null itself. The insert helpers in this class parse the row id from the last path segment of
     * this URI.
     */
    public static Uri insert(ContentResolver contentResolver, Uri uri, ContentValues values) {
        Uri itemUri = null;
        try {
            itemUri = contentResolver.insert(uri, values);
        } catch (RuntimeException e) {
            Logger.error(logTag, "insert failed", e);
        }
        return itemUri;
    }

    /**
     * Returns the number of rows deleted, or -1 when the provider threw. A null where deletes
     * whatever the URI names; deleteThumbnail relies on this for album art, and saveThumbnail
     * relies on it to remove a single row.
     */
    public static int delete(ContentResolver contentResolver, Uri uri, String where, String[] whereValues) {
        int count = -1;
        try {
            count = contentResolver.delete(uri, where, whereValues);
        } catch (RuntimeException e) {
            Logger.error(logTag, "delete failed", e);
        }
        return count;
    }

    /**
     * Opens a read stream for the URI, returning null when none can be opened. A
     * FileNotFoundException is dropped without a log entry, while other runtime failures are
     * logged. The caller must close a non-null stream.
     */
    public static InputStream openInput(ContentResolver contentResolver, Uri uri) {
        try {
            return contentResolver.openInputStream(uri);
        } catch (FileNotFoundException e) {
        } catch (RuntimeException e) {
            Logger.error(logTag, "openInputStream failed", e);
        }
        return null;
    }

    /**
     * Write-side twin of openInput, with the same null return and logging rules. saveThumbnail
     * opens the new thumbnail row through it and closes the stream itself.
     */
    public static OutputStream openOutput(ContentResolver contentResolver, Uri uri) {
        try {
            return contentResolver.openOutputStream(uri);
        } catch (FileNotFoundException e) {
        } catch (RuntimeException e) {
            Logger.error(logTag, "openOutputStream failed", e);
        }
        return null;
    }

    /**
     * Finds the _ID of the row whose DATA column equals mediaPath exactly, in the collection
     * chosen by mediaKind; DOC searches the generic external files table. Returns -1 when either
     * argument is null, no row matches or the query failed, and throws IllegalArgumentException
     * for any other kind. The match is a plain string comparison, so /sdcard/a.jpg and
     * /storage/emulated/0/a.jpg are different keys.
     */
    public static long queryMediaId(ContentResolver contentResolver, MediaKind mediaKind, String mediaPath) {
        long mediaId = -1;
        if (mediaKind != null && mediaPath != null) {
            Uri collectionUri = null;
            if (mediaKind == MediaKind.IMAGE) {
                collectionUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            } else if (mediaKind == MediaKind.VIDEO) {
                collectionUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            } else if (mediaKind == MediaKind.AUDIO) {
                collectionUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            } else if (mediaKind == MediaKind.DOC) {
                collectionUri = MediaStore.Files.getContentUri("external");
            } else {
                throw new IllegalArgumentException("Unk. media type: " + mediaKind);
            }
            String where = MediaStore.MediaColumns.DATA + "=?";
            String[] whereValues = {
                    mediaPath
            };
            Cursor cursor = query(contentResolver, collectionUri, new String[]{MediaStore.MediaColumns._ID}, where, whereValues, null);
            if (cursor != null) {
                try {
                    // Only the first row counts if several rows share the path. Column 0 is _ID,
                    // the only projected column.
                    if (cursor.moveToFirst()) {
                        mediaId = cursor.getLong(0);
                    }
                } finally {
                    cursor.close();
                }
            }
        }

        return mediaId;
    }

    /**
     * Reads the ALBUM_ID of the audio row whose DATA equals audioPath, or returns -1 when the path
     * is null, unmatched or the query fails. moveFile calls it before deleting the source row so
     * the album can be restored on the new row.
     */
    public static long queryAlbumId(ContentResolver contentResolver, String audioPath) {
        long albumId = -1;
        if (audioPath != null) {
            Uri collectionUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            String where = MediaStore.MediaColumns.DATA + "=?";
            String[] whereValues = {
                    audioPath
            };
            Cursor cursor = query(contentResolver, collectionUri, new String[]{MediaStore.Audio.Media.ALBUM_ID}, where, whereValues, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        albumId = cursor.getLong(0);
                    }
                } finally {
                    cursor.close();
                }
            }
        }

        return albumId;
    }

    /**
     * Writes albumId into the ALBUM_ID column of every audio row whose DATA equals audioPath.
     * Returns false without calling the provider when the path is null or the id is the -1
     * not-found marker. Otherwise it returns true only when at least one row changed; a failed
     * update yields -1 and so false.
     */
    public static boolean updateAlbumId(ContentResolver contentResolver, String audioPath, long albumId) {
        boolean status = false;
        if (audioPath != null && albumId != -1) {
            Uri collectionUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            ContentValues values = new ContentValues();
            values.put(MediaStore.Audio.Media.ALBUM_ID, albumId);
            String where = MediaStore.MediaColumns.DATA + "=?";
            String[] whereValues = {
                    audioPath
            };
            int updateCount = update(contentResolver, collectionUri, values, where, whereValues);
            status = updateCount > 0;
        }

        return status;
    }

    /**
     * Resolves the id that thumbnails for a media file are stored under: the media row id for
     * images, video and documents, and the album id for audio. A null kind gives -1, which the
     * thumbnail methods treat as nothing to do, and other kinds throw IllegalArgumentException.
     * loadThumbnail, saveThumbnail and deleteThumbnail have no DOC branch, so a DOC id resolved
     * here ends in their log-and-return path.
     */
    public static long queryContainerId(ContentResolver contentResolver, MediaKind mediaKind, String mediaPath) {
        long containerId;
        if (mediaKind == null) {
            containerId = -1;
        } else if (mediaKind == MediaKind.IMAGE || mediaKind == MediaKind.VIDEO || mediaKind == MediaKind.DOC) {
            containerId = queryMediaId(contentResolver, mediaKind, mediaPath);
        } else if (mediaKind == MediaKind.AUDIO) {
            // Audio thumbnails are keyed by album.
            containerId = queryAlbumId(contentResolver, mediaPath);
        } else {
            throw new IllegalArgumentException("Unk. media type: " + mediaKind);
        }

        return containerId;
    }

    /**
     * Queries the media scanner URI for its volume column. Returns true only when it yields
     * exactly one row whose value is external; no cursor, zero rows or several rows all give
     * false. notifyMediaMounted uses a false result as one condition for starting its own scan.
     */
    public static boolean isMediaScannerReady(ContentResolver contentResolver) {
        boolean ready = false;
        Cursor cursor = query(contentResolver, MediaStore.getMediaScannerUri(), new String[]{"volume"}, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.getCount() == 1) {
                    cursor.moveToFirst();
                    ready = "external".equals(cursor.getString(0));
                }
            } finally {
                cursor.close();
            }
        }
        return ready;
    }

    public static void notifyMediaMounted(final Context context, final StorageFile path) {
        if (path.isDirectory()) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    if (!MediaScanner.isWorking() && !MediaStoreHelper.isMediaScannerReady(context.getContentResolver())) {
                        MediaScanner scanner = new MediaScanner(context, path);
                        scanner.start();
                    }
                } else {
                    Intent mediaMounted = new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + path.getAbsolutePath()));
                    context.sendBroadcast(mediaMounted);
                }
            } catch (RuntimeException e) {
                Logger.error(logTag, "setMediaMounted failed", e);
            }
        }
    }

    /**
     * Hands the paths to MediaScannerConnection.scanFile with null MIME types, letting the scanner
     * infer them from the files. The completion listener is empty, so callers get no notice of
     * when or whether each path was indexed. A null or empty array does nothing, and a
     * RuntimeException is logged.
     */
    public static void scanPaths(final Context context, String... paths) {
        if (paths != null && paths.length != 0) {
            try {
                MediaScannerConnection.scanFile(context, paths, null, new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                    }
                });
            } catch (RuntimeException e) {
                Logger.error(logTag, "scanFile failed", e);
            }
        }
    }

    /**
     * Converts the files to absolute paths with FileUtils.getAbsolutePaths and forwards them to
     * scanPaths. Null or empty input does nothing.
     */
    public static void scanFiles(final Context context, StorageFile... items) {
        if (items != null && items.length != 0) {
            scanPaths(context, FileUtils.getAbsolutePaths(items));
        }
    }

    /**
     * Brings the media store in line after source has been moved to target. When target is a file,
     * its row is rebuilt: the source row is deleted, a row for the target path is inserted, any
     * audio album is restored, and scanPaths is called for the target path. When target is not a
     * file, its parent goes through notifyMediaMounted instead.
     */
    public static void moveFile(final Context context, StorageFile source, StorageFile target, MediaKind mediaKind) {
        if (target.isFile()) {
            // A null kind is derived from the target, which this branch has just confirmed is a
            // file.
            if (mediaKind == null) {
                mediaKind = MediaKind.fromFile(target);
            }
            long albumId = -1;
            // The album id must be read from the source row before removeMediaFile deletes it.
            // Once the row is gone, the lookup would return -1 and the album link would be lost.
            if (mediaKind == MediaKind.AUDIO) {
                // Preserve album association...
                albumId = MediaStoreHelper.queryAlbumId(context.getContentResolver(), source.getAbsolutePath());
            }
            MediaStoreHelper.removeMediaFile(context.getContentResolver(), source);
            // The inserted row carries only the DATA path. Its returned id is not used, because
            // updateAlbumId and the scan both find the row by path again.
            MediaStoreHelper.insertMediaId(context.getContentResolver(), mediaKind, target.getAbsolutePath());
            // -1 means the file is not audio or no album was found, so no update is attempted.
            if (albumId != -1) {
                MediaStoreHelper.updateAlbumId(context.getContentResolver(), target.getAbsolutePath(), albumId);
            }
            MediaStoreHelper.scanPaths(context, target.getAbsolutePath());
        } else {
            // notifyMediaMounted does nothing unless this parent is a directory.
            MediaStoreHelper.notifyMediaMounted(context, target.parentStorageFile());
        }
    }

    /**
     * Runs an arbitrary query against the collection for mediaKind and returns the cursor, which
     * the caller must close. Returns null for a null kind or a failed query, and throws
     * IllegalArgumentException for any kind outside IMAGE, VIDEO, AUDIO and DOC.
     */
    public static Cursor queryMedia(ContentResolver contentResolver, MediaKind mediaKind, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = null;
        if (mediaKind != null) {
            Uri collectionUri = null;
            if (mediaKind == MediaKind.IMAGE) {
                collectionUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            } else if (mediaKind == MediaKind.VIDEO) {
                collectionUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            } else if (mediaKind == MediaKind.AUDIO) {
                collectionUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            } else if (mediaKind == MediaKind.DOC) {
                collectionUri = MediaStore.Files.getContentUri("external");
            } else {
                throw new IllegalArgumentException("Unk. media type: " + mediaKind);
            }
            cursor = query(contentResolver, collectionUri, projection, selection, selectionArgs, sortOrder);
        }

        return cursor;
    }

    /**
     * Lists the rows whose grouping column equals groupValue. The grouping column is the bucket
     * display name for images and video, the album for audio, and the MIME type for documents.
     * Returns null when the kind or groupValue is null or cancelSwitch is already cancelled, and
     * an empty array when the query fails. Cancellation is also checked before each row, so a
     * cancel mid-loop yields the rows read so far rather than null.
     */
    public static FileInfo[] listMediaItems(ContentResolver contentResolver, MediaKind mediaKind, String groupValue, int maxCount, CancelFlag cancelSwitch) {
        FileInfo[] files = null;
        if (mediaKind != null && groupValue != null && (cancelSwitch == null || !cancelSwitch.isCancelled())) {
            Uri collectionUri = null;
            String groupColumn = null;
            String durationColumn = null;
            String orientationColumn = null;
            if (mediaKind == MediaKind.IMAGE) {
                collectionUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                groupColumn = MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME;
                orientationColumn = MediaStore.Images.ImageColumns.ORIENTATION;
            } else if (mediaKind == MediaKind.VIDEO) {
                collectionUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                groupColumn = MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME;
                durationColumn = MediaStore.Video.VideoColumns.DURATION;
            } else if (mediaKind == MediaKind.AUDIO) {
                collectionUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                groupColumn = MediaStore.Audio.AudioColumns.ALBUM;
                durationColumn = MediaStore.Audio.AudioColumns.DURATION;
            } else if (mediaKind == MediaKind.DOC) {
                collectionUri = MediaStore.Files.getContentUri("external");
                groupColumn = MediaStore.Files.FileColumns.MIME_TYPE;
            } else {
                throw new IllegalArgumentException("Unk. media type: " + mediaKind);
            }
            // The fifth projected column carries the duration for video and audio and the
            // orientation for images. For DOC it is null, because neither column is set.
            String[] projections = new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.DATE_MODIFIED,
                                                durationColumn != null ? durationColumn : orientationColumn};
            String where = groupColumn + "=?";
            String[] whereValues = {
                    groupValue
            };
            // maxCount rides in the sort-order argument as a limit clause, so a positive value
            // returns the newest rows first; maxCount 20 gives DATE_MODIFIED DESC limit 20. Zero
            // or a negative count passes null, meaning the provider's default order and no limit.
            String tailClause = null;
            if (maxCount > 0) {
                tailClause = MediaStore.MediaColumns.DATE_MODIFIED + " DESC limit " + maxCount;
            }

            Cursor cursor = MediaStoreHelper.query(contentResolver, collectionUri, projections, where, whereValues, tailClause);
            List<FileInfo> list = new ArrayList<>();
            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        // Checked per row so a long listing can stop early. The break still
                        // reaches finally, which closes the cursor.
                        if (cancelSwitch != null && cancelSwitch.isCancelled()) {
                            break;
                        }
                        // Columns are looked up by name with getColumnIndexOrThrow. A column
                        // missing from the cursor throws IllegalArgumentException out of this
                        // method instead of reading the wrong column.
                        long mediaId = cursor.getLong(cursor.getColumnIndexOrThrow(projections[0]));
                        String path = cursor.getString(cursor.getColumnIndexOrThrow(projections[1]));
                        long size = cursor.getLong(cursor.getColumnIndexOrThrow(projections[2]));
                        long lastModified = cursor.getLong(cursor.getColumnIndexOrThrow(projections[3]));
                        StorageFile item = null;
                        // A row whose path StorageFile rejects is logged and skipped, so the
                        // result can be shorter than the cursor's row count.
                        try {
                            item = new StorageFile(path);
                        } catch (RuntimeException e) {
                            Logger.error(logTag, "invalid file: " + path);
                            continue;
                        }
                        long duration = -1;
                        int orientation = -1;
                        // For DOC this entry is null and both values stay -1. For the other kinds,
                        // durationColumn decides whether the column is read as a long duration or
                        // an int orientation.
                        if (projections[4] != null) {
                            if (durationColumn != null) {
                                duration = cursor.getLong(cursor.getColumnIndexOrThrow(
                                        projections[4]));
                            } else {
                                orientation = cursor.getInt(cursor.getColumnIndexOrThrow(
                                        projections[4]));
                            }
                        }
                        // Media time is in seconds, while storage file uses millis.
                        list.add(new FileInfo(mediaId, item, size, lastModified * 1000, duration, orientation));
                    }
                } finally {
                    cursor.close();
                }
            }

            // Once the method gets this far it returns an array, never null; an empty list gives a
            // zero-length array.
            files = list.toArray(new FileInfo[0]);
        }

        return files;
    }

    /**
     * True when a row for mediaPath exists in the kind's collection. It matches on the DATA path,
     * because the id argument is fixed at -1.
     */
    public static boolean hasMedia(ContentResolver contentResolver, MediaKind mediaKind, String mediaPath) {
        return existsMedia(contentResolver, mediaKind, -1, mediaPath);
    }

    /**
     * Looks up one media row by exact path. Returns null if the kind or path is null, no row
     * matches, or StorageFile rejects the stored path.
     */
    public static FileInfo getMediaItem(ContentResolver contentResolver, MediaKind mediaKind, String path) {
        return queryMediaItem(contentResolver, mediaKind, -1, path);
    }

    /**
     * Derives the kind with MediaKind.fromPath, then looks the row up as getMediaItem does; a null
     * kind makes the result null.
     */
    public static FileInfo getMediaItemByPath(ContentResolver contentResolver, String path) {
        MediaKind mediaKind = MediaKind.fromPath(path);
        return MediaStoreHelper.getMediaItem(contentResolver, mediaKind, path);
    }

    /**
     * Width and height of an image or video row found by path. Returns null for other kinds, for
     * no match, for a failed query, and on releases before Jelly Bean.
     */
    public static Dimensions getMediaSize(ContentResolver contentResolver, MediaKind mediaKind, String mediaPath) {
        return queryMediaSize(contentResolver, mediaKind, -1, mediaPath);
    }

    /**
     * Same as getMediaSize, with the kind taken from MediaKind.fromPath.
     */
    public static Dimensions getMediaSizeByPath(ContentResolver contentResolver, String mediaPath) {
        MediaKind mediaKind = MediaKind.fromPath(mediaPath);
        return getMediaSize(contentResolver, mediaKind, mediaPath);
    }

    /**
     * Inserts a row holding only the DATA path into the kind's collection and returns its new id,
     * parsed from the last segment of the returned item URI; an item URI ending in /123 gives 123.
     * Returns -1 when the kind or path is null, the insert fails or the segment is not numeric.
     * Throws IllegalArgumentException for kinds it does not know.
     */
    public static long insertMediaId(ContentResolver contentResolver, MediaKind mediaKind, String mediaPath) {
        long mediaId = -1;
        if (mediaKind != null && mediaPath != null) {
            Uri collectionUri = null;
            if (mediaKind == MediaKind.IMAGE) {
                collectionUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            } else if (mediaKind == MediaKind.VIDEO) {
                collectionUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            } else if (mediaKind == MediaKind.AUDIO) {
                collectionUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            } else if (mediaKind == MediaKind.DOC) {
                collectionUri = MediaStore.Files.getContentUri("external");
            } else {
                throw new IllegalArgumentException("Unk. media type: " + mediaKind);
            }
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, mediaPath);
            Uri itemUri = insert(contentResolver, collectionUri, values);
            if (itemUri != null) {
                try {
                    mediaId = Long.parseLong(itemUri.getLastPathSegment());
                } catch (NumberFormatException e) {
                    Logger.error(logTag, "parse media id failed", e);
                }
            }
        }
        return mediaId;
    }

    /**
     * Returns -1 without touching the provider when mediaFile is not a regular file. Otherwise it
     * inserts the file under the kind MediaKind.fromFile reports.
     */
    public static long insertMediaIdOfFile(ContentResolver contentResolver, StorageFile mediaFile) {
        return !mediaFile.isFile() ? -1 : insertMediaId(contentResolver, MediaKind.fromFile(mediaFile), mediaFile.getAbsolutePath());
    }

    /**
     * Removes the store row for a file that is either already gone from disk or a regular file; a
     * directory returns false and nothing is deleted. It first deletes by path in the collection
     * of the kind inferred from the file's MIME type. If that deletes nothing, it deletes by path
     * from the generic external files table. Returns true when either delete removed at least one
     * row.
     */
    public static boolean removeMediaFile(ContentResolver contentResolver, StorageFile file) {
        boolean status = !file.exists() || file.isFile();
        if (status) {
            String mimeType = FileUtils.getFileMimeType(file);
            // If this yields null, deleteMedia returns false at once and the generic fallback
            // runs.
            MediaKind mediaKind = FileUtils.getMediaType(mimeType);
            status = deleteMedia(contentResolver, mediaKind, -1, file.getAbsolutePath());
            if (!status) {
                // Fallback
                Uri collectionUri = MediaStore.Files.getContentUri("external");
                String where = MediaStore.MediaColumns.DATA + "=?";
                String[] args = new String[]{file.getAbsolutePath()};
                int count = delete(contentResolver, collectionUri, where, args);
                status = count > 0;
            }
        }

        return status;
    }

    /**
     * Deletes the row whose _ID equals mediaId in the kind's collection. Returns false for a null
     * kind, an id of -1, no match or a failed delete.
     */
    public static boolean deleteMediaById(ContentResolver contentResolver, MediaKind mediaKind, long mediaId) {
        return deleteMedia(contentResolver, mediaKind, mediaId, null);
    }

    /**
     * Returns true when the image thumbnails table has a row whose DATA column, the thumbnail file
     * path that loadThumbnail decodes, equals containerPath. Only the images table is searched.
     */
    public static boolean hasThumbnail(ContentResolver contentResolver, String containerPath) {
        boolean found = false;
        Uri collectionUri = MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI;
        String imageIdColumn = MediaStore.MediaColumns.DATA;
        String where = imageIdColumn + "=?";
        String[] whereValues = {
                containerPath
        };
        Cursor cursor = query(contentResolver, collectionUri, new String[]{imageIdColumn}, where, whereValues, null);
        if (cursor != null) {
            try {
                found = cursor.moveToFirst();
            } finally {
                cursor.close();
            }
        }

        return found;
    }

    /**
     * Loads the stored thumbnail for a container id. For images and video, it finds the
     * thumbnails-table row with that container id and thumbKind's native value, then decodes the
     * file at its DATA path. For audio, it opens the album art URI for that album id and decodes
     * the bytes. A non-null maxSize routes decoding through BitmapUtils' sampled decoders;
     * otherwise BitmapFactory decodes at full size. Returns null for a null kind, an id of -1, no
     * row, unreadable data, or any other kind such as DOC, which is logged.
     */
    public static Bitmap loadThumbnail(ContentResolver contentResolver, MediaKind containerKind, long containerId, ThumbKind thumbKind, Dimensions maxSize) {
        Bitmap thumb = null;
        if (containerKind != null && containerId != -1) {
            Uri collectionUri = null;
            String dataColumn = null;
            String containerIdColumn = null;
            String thumbKindColumn = null;
            if (containerKind == MediaKind.IMAGE) {
                collectionUri = MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI;
                dataColumn = MediaStore.MediaColumns.DATA;
                containerIdColumn = MediaStore.Images.Thumbnails.IMAGE_ID;
                thumbKindColumn = MediaStore.Images.Thumbnails.KIND;
            } else if (containerKind == MediaKind.VIDEO) {
                collectionUri = MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI;
                dataColumn = MediaStore.MediaColumns.DATA;
                containerIdColumn = MediaStore.Video.Thumbnails.VIDEO_ID;
                thumbKindColumn = MediaStore.Video.Thumbnails.KIND;
            } else if (containerKind == MediaKind.AUDIO) {
                collectionUri = ContentUris.withAppendedId(albumArtUri, containerId);
            } else {
                Logger.error(logTag, "Unk./Invalid media type: " + containerKind);
                return thumb;
            }
            // containerIdColumn is set only for images and video, so its presence selects the
            // table lookup over the album art stream.
            if (containerIdColumn != null) {
                // Video & Image
                String where = containerIdColumn + "=? and " + thumbKindColumn + "=?";
                // Both values are bound as strings; image id 42 with a kind whose native value is
                // 1 binds 42 and 1. thumbKind must not be null on this path, because getNativeKind
                // is called on it.
                String[] whereValues = {
                        containerId + "", thumbKind.getNativeKind() + ""
                };
                Cursor cursor = query(contentResolver, collectionUri, new String[]{dataColumn}, where, whereValues, null);
                if (cursor != null) {
                    try {
                        // If several thumbnails share the id and kind, only the first matching row
                        // is decoded.
                        if (cursor.moveToFirst()) {
                            String thumbPath = cursor.getString(0);
                            if (maxSize != null) {
                                thumb = BitmapUtils.decodeFileSampled(thumbPath, maxSize);
                            } else {
                                thumb = BitmapFactory.decodeFile(thumbPath);
                            }
                        }
                    } finally {
                        cursor.close();
                    }
                }
            } else {
                // Audio
                InputStream thumbInput = openInput(contentResolver, collectionUri);
                if (thumbInput != null) {
                    try {
                        // Any exception while reading or decoding, not only IOException, is logged
                        // and leaves the result null.
                        byte[] bytes = StreamUtils.readBytes(thumbInput, 2048, null);
                        if (maxSize != null) {
                            thumb = BitmapUtils.decodeByteArraySampled(bytes, maxSize);
                        } else {
                            thumb = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                        }
                    } catch (Exception e) {
                        Logger.error(logTag, "read thumb failed", e);
                    }
                }
            }
        }

        return thumb;
    }

    /**
     * Resolves the container id for the path with queryContainerId, which gives the album id for
     * audio, then defers to loadThumbnail. A path not in the store gives -1 and therefore null.
     */
    public static Bitmap loadThumbnailByPath(ContentResolver contentResolver, MediaKind mediaKind, String mediaPath, ThumbKind thumbKind, Dimensions maxSize) {
        Bitmap thumb = null;
        if (mediaKind != null) {
            long containerId = queryContainerId(contentResolver, mediaKind, mediaPath);
            thumb = loadThumbnail(contentResolver, mediaKind, containerId, thumbKind, maxSize);
        }

        return thumb;
    }

    /**
     * Same as loadThumbnailByPath, with the kind taken from MediaKind.fromPath; a null kind gives
     * null.
     */
    public static Bitmap loadThumbnailForPath(ContentResolver contentResolver, String path, ThumbKind thumbKind, Dimensions maxSize) {
        MediaKind mediaKind = MediaKind.fromPath(path);
        return loadThumbnailByPath(contentResolver, mediaKind, path, thumbKind, maxSize);
    }

    /**
     * Stores a thumbnail in two steps: it inserts a row linking it to mediaId, then writes the
     * compressed bitmap into that row's stream. Image and video rows also record the thumb kind,
     * width and height. For audio the row goes into album art with only the album id, so mediaId
     * must then be an album id, as queryContainerId returns. Returns the new row id, or -1 when
     * the kind is null or unsupported, mediaId is -1, the insert or write fails, or the id can't
     * be parsed.
     */
    public static long saveThumbnail(ContentResolver contentResolver, MediaKind mediaKind, long mediaId, Bitmap thumb, ThumbKind thumbKind, Bitmap.CompressFormat thumbFormat) {
        long thumbId = -1;
        if (mediaKind != null && mediaId != -1) {
            Uri collectionUri = null;
            String containerIdColumn = null;
            String thumbKindColumn = null;
            String widthColumn = null;
            String heightColumn = null;
            if (mediaKind == MediaKind.IMAGE) {
                collectionUri = MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI;
                containerIdColumn = MediaStore.Images.Thumbnails.IMAGE_ID;
                thumbKindColumn = MediaStore.Images.Thumbnails.KIND;
                widthColumn = MediaStore.Images.Thumbnails.WIDTH;
                heightColumn = MediaStore.Images.Thumbnails.HEIGHT;
            } else if (mediaKind == MediaKind.VIDEO) {
                collectionUri = MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI;
                containerIdColumn = MediaStore.Video.Thumbnails.VIDEO_ID;
                thumbKindColumn = MediaStore.Video.Thumbnails.KIND;
                widthColumn = MediaStore.Video.Thumbnails.WIDTH;
                heightColumn = MediaStore.Video.Thumbnails.HEIGHT;
            } else if (mediaKind == MediaKind.AUDIO) {
                collectionUri = albumArtUri;
                containerIdColumn = MediaStore.Audio.Media.ALBUM_ID;
                // Albums don't have thumb kind.
            } else {
                Logger.error(logTag, "Unk./Invalid. media type: " + mediaKind);
                return thumbId;
            }
            ContentValues values = new ContentValues();
            values.put(containerIdColumn, mediaId);
            if (thumbKindColumn != null) {
                values.put(thumbKindColumn, thumbKind.getNativeKind());
                // A null bitmap still creates a row, with width and height recorded as 0.
                // thumbKind must be non-null here.
                values.put(widthColumn, thumb != null ? thumb.getWidth() : 0);
                values.put(heightColumn, thumb != null ? thumb.getHeight() : 0);
            }
            Uri itemUri = insert(contentResolver, collectionUri, values);
            if (itemUri != null) {
                // A null thumb counts as written, so the row is kept with no image data; only a
                // real write attempt can fail.
                boolean written = thumb == null;
                if (thumb != null) {
                    // If no output stream opens, written stays false and the row is deleted below.
                    OutputStream thumbOutput = openOutput(contentResolver, itemUri);
                    if (thumbOutput != null) {
                        try {
                            try {
                                // Quality 100 asks for the highest quality, and lossless formats
                                // ignore the value. A false return from compress also marks the
                                // write as failed.
                                written = thumb.compress(thumbFormat, 100, thumbOutput);
                            } catch (Exception e) {
                                Logger.error(logTag, "write thumb failed", e);
                            }
                        } finally {
                            try {
                                // The stream is always closed, even when compress fails. A close
                                // failure counts as a failed write.
                                thumbOutput.close();
                            } catch (IOException e) {
                                written = false;
                            }
                        }
                    }
                }
                // A row whose thumbnail was not written is removed, and -1 is returned.
                if (!written) {
                    // Deleting by the item URI with no where clause removes just this row, so a
                    // failed save leaves no orphan entry behind.
                    delete(contentResolver, itemUri, null, null);
                    return thumbId;
                }
                try {
                    // Reached only after a successful write. A non-numeric last segment is logged;
                    // the row is kept while -1 is returned.
                    thumbId = Long.parseLong(itemUri.getLastPathSegment());
                } catch (NumberFormatException e) {
                    Logger.error(logTag, "parse thumb id failed", e);
                }
            }
        }

        return thumbId;
    }

    /**
     * Looks up the container id for the path, which is the album id for audio, and saves under it.
     * A null kind or unknown path gives -1, so nothing is inserted and -1 is returned.
     */
    public static long saveThumbnailByPath(ContentResolver contentResolver, MediaKind mediaKind, String mediaPath, Bitmap thumb, ThumbKind thumbKind, Bitmap.CompressFormat thumbFormat) {
        long containerId = queryContainerId(contentResolver, mediaKind, mediaPath);
        return saveThumbnail(contentResolver, mediaKind, containerId, thumb, thumbKind, thumbFormat);
    }

    /**
     * Deletes thumbnails for a container id and returns the number removed. Returns 0 when the
     * kind is null or unsupported or the id is -1, and -1 when the provider delete threw. For
     * images and video, a null thumbKind removes every kind stored for that id, while a non-null
     * one narrows the match to that kind. For audio, the album art URI with the id appended is
     * deleted with no where clause.
     */
    public static int deleteThumbnail(ContentResolver contentResolver, MediaKind mediaKind, long mediaId, ThumbKind thumbKind) {
        int count = 0;
        if (mediaKind != null && mediaId != -1) {
            Uri collectionUri = null;
            String containerIdColumn = null;
            String thumbKindColumn = null;
            if (mediaKind == MediaKind.IMAGE) {
                collectionUri = MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI;
                containerIdColumn = MediaStore.Images.Thumbnails.IMAGE_ID;
                if (thumbKind != null) {
                    thumbKindColumn = MediaStore.Images.Thumbnails.KIND;
                }
            } else if (mediaKind == MediaKind.VIDEO) {
                collectionUri = MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI;
                containerIdColumn = MediaStore.Video.Thumbnails.VIDEO_ID;
                if (thumbKind != null) {
                    thumbKindColumn = MediaStore.Video.Thumbnails.KIND;
                }
            } else if (mediaKind == MediaKind.AUDIO) {
                collectionUri = ContentUris.withAppendedId(albumArtUri, mediaId);
                // Albums don't have kind.
            } else {
                Logger.error(logTag, "Unk./Invalid media type: " + mediaKind);
                return count;
            }
            String where = null;
            String[] whereValues = null;
            // For audio both stay null, so the delete targets only the id-bearing URI.
            if (containerIdColumn != null) {
                where = containerIdColumn + "=?";
                whereValues = new String[]{
                        mediaId + ""
                };
                // For example, image id 42 with a kind gives IMAGE_ID=? and KIND=?, bound to 42
                // and that kind's native value.
                if (thumbKindColumn != null) {
                    where += " and " + thumbKindColumn + "=?";
                    whereValues = new String[]{
                            mediaId + "", thumbKind.getNativeKind() + ""
                    };
                }
            }

            count = delete(contentResolver, collectionUri, where, whereValues);
        }

        return count;
    }

    /**
     * Resolves the container id for the path and deletes under it. A null kind or unknown path
     * makes the id -1 and the result 0.
     */
    public static int deleteThumbnailByPath(ContentResolver contentResolver, MediaKind mediaKind, String mediaPath, ThumbKind thumbKind) {
        long containerId = queryContainerId(contentResolver, mediaKind, mediaPath);
        return deleteThumbnail(contentResolver, mediaKind, containerId, thumbKind);
    }

    /**
     * Shared lookup behind getMediaItem. It builds a FileInfo from the first matching row with the
     * size, the modification time in milliseconds, and a duration or orientation depending on the
     * kind. Returns null when the kind is null, both keys are absent, no row matches, the query
     * fails, or StorageFile rejects the stored path.
     */
    private static FileInfo queryMediaItem(ContentResolver contentResolver, MediaKind mediaKind, long mediaId, String mediaPath) {
        FileInfo file = null;
        if (mediaKind != null && (mediaId != -1 || mediaPath != null)) {
            Uri collectionUri = null;
            String dataColumn = null;
            String durationColumn = null;
            String orientationColumn = null;
            if (mediaKind == MediaKind.IMAGE) {
                collectionUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                dataColumn = MediaStore.Images.ImageColumns.DATA;
                orientationColumn = MediaStore.Images.ImageColumns.ORIENTATION;
            } else if (mediaKind == MediaKind.VIDEO) {
                collectionUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                dataColumn = MediaStore.Video.VideoColumns.DATA;
                durationColumn = MediaStore.Video.VideoColumns.DURATION;
            } else if (mediaKind == MediaKind.AUDIO) {
                collectionUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                dataColumn = MediaStore.Audio.AudioColumns.DATA;
                durationColumn = MediaStore.Audio.AudioColumns.DURATION;
            } else if (mediaKind == MediaKind.DOC) {
                collectionUri = MediaStore.Files.getContentUri(
                        "external");
                dataColumn = MediaStore.Files.FileColumns.DATA;
            } else {
                throw new IllegalArgumentException("Unk. media type: " + mediaKind);
            }
            String[] projections = new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.DATE_MODIFIED,
                                                durationColumn != null ? durationColumn : orientationColumn};
            // Path wins over id when both are given. With mediaPath null and mediaId 42 this
            // becomes _ID=? bound to 42; with a path it becomes the DATA column bound to that
            // path.
            String where = (mediaPath == null ? MediaStore.MediaColumns._ID : dataColumn) + "=?";
            String[] whereValues = {
                    mediaPath == null ? "" + mediaId : mediaPath
            };
            Cursor cursor = query(contentResolver, collectionUri, projections, where, whereValues, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        long _mediaId = cursor.getLong(cursor.getColumnIndexOrThrow(projections[0]));
                        String path = cursor.getString(cursor.getColumnIndexOrThrow(projections[1]));
                        long size = cursor.getLong(cursor.getColumnIndexOrThrow(projections[2]));
                        long lastModified = cursor.getLong(cursor.getColumnIndexOrThrow(projections[3]));
                        StorageFile item;
                        try {
                            item = new StorageFile(path);
                        } catch (RuntimeException e) {
                            Logger.error(logTag, "invalid file: " + path);
                            // Returning from inside try still runs the finally block, so the
                            // cursor is closed.
                            return null;
                        }
                        long duration = -1;
                        int orientation = -1;
                        // DOC has neither column and keeps -1 for both. This tests the column
                        // variables rather than projections[4], but selects the same cases as
                        // listMediaItems.
                        if (durationColumn != null) {
                            duration = cursor.getLong(cursor.getColumnIndexOrThrow(
                                    projections[4]));
                        } else if (orientationColumn != null) {
                            orientation = cursor.getInt(cursor.getColumnIndexOrThrow(
                                    projections[4]));
                        }
                        // Media time is in seconds, while storage file uses millis.
                        file = new FileInfo(_mediaId, item, size, lastModified * 1000, duration, orientation);
                    }
                } finally {
                    cursor.close();
                }
            }
        }

        return file;
    }

    /**
     * Existence check behind hasMedia. It chooses the key the same way as queryMediaItem, projects
     * only _ID, and returns true when at least one row matches.
     */
    private static boolean existsMedia(ContentResolver contentResolver, MediaKind mediaKind, long mediaId, String mediaPath) {
        boolean found = false;
        if (mediaKind != null && (mediaId != -1 || mediaPath != null)) {
            Uri collectionUri = null;
            String dataColumn = null;
            if (mediaKind == MediaKind.IMAGE) {
                collectionUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                dataColumn = MediaStore.Images.ImageColumns.DATA;
            } else if (mediaKind == MediaKind.VIDEO) {
                collectionUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                dataColumn = MediaStore.Video.VideoColumns.DATA;
            } else if (mediaKind == MediaKind.AUDIO) {
                collectionUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                dataColumn = MediaStore.Audio.AudioColumns.DATA;
            } else if (mediaKind == MediaKind.DOC) {
                collectionUri = MediaStore.Files.getContentUri("external");
                dataColumn = MediaStore.Files.FileColumns.DATA;
            } else {
                throw new IllegalArgumentException("Unk. media type: " + mediaKind);
            }
            String where = (mediaPath == null ? MediaStore.MediaColumns._ID : dataColumn) + "=?";
            String[] whereValues = {
                    mediaPath == null ? "" + mediaId : mediaPath
            };
            String[] projections = new String[]{MediaStore.MediaColumns._ID};
            Cursor cursor = query(contentResolver, collectionUri, projections, where, whereValues, null);
            if (cursor != null) {
                try {
                    found = cursor.moveToFirst();
                } finally {
                    cursor.close();
                }
            }
        }

        return found;
    }

    /**
     * Reads WIDTH and HEIGHT for an image or video row matched by path or, failing that, by id.
     * Returns null on releases before Jelly Bean, when both keys are absent, when no row matches
     * or when the query fails.
     */
    private static Dimensions queryMediaSize(ContentResolver contentResolver, MediaKind mediaKind, long mediaId, String mediaPath) {
        Dimensions dimensions = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if (mediaKind != null && (mediaId != -1 || mediaPath != null)) {
                // Other kinds are not an error here: they fall through and leave the result null,
                // whereas the other lookups throw.
                if (mediaKind == MediaKind.IMAGE || mediaKind == MediaKind.VIDEO) {
                    Uri collectionUri = null;
                    String dataColumn = null;
                    if (mediaKind == MediaKind.IMAGE) {
                        collectionUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                        dataColumn = MediaStore.Images.ImageColumns.DATA;
                    } else {
                        collectionUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                        dataColumn = MediaStore.Video.VideoColumns.DATA;
                    }
                    String where = (mediaPath == null ? MediaStore.MediaColumns._ID : dataColumn) + "=?";
                    String[] whereValues = {
                            mediaPath == null ? "" + mediaId : mediaPath
                    };
                    String[] projections = new String[]{MediaStore.MediaColumns.WIDTH, MediaStore.MediaColumns.HEIGHT};
                    Cursor cursor = MediaStoreHelper.query(contentResolver, collectionUri, projections, where, whereValues, null);
                    if (cursor != null) {
                        try {
                            if (cursor.moveToFirst()) {
                                int width = cursor.getInt(cursor.getColumnIndexOrThrow(projections[0]));
                                int height = cursor.getInt(cursor.getColumnIndexOrThrow(projections[1]));
                                dimensions = new Dimensions(width, height);
                            }
                        } finally {
                            cursor.close();
                        }
                    }
                }
            }
        }

        return dimensions;
    }

    /**
     * Deletes by path or, when the path is null, by _ID, using the same key rule as
     * queryMediaItem. Returns true only when the provider reports at least one deleted row, so
     * both no match and a failed delete (-1) give false. Kinds outside the four handled ones throw
     * IllegalArgumentException.
     */
    private static boolean deleteMedia(ContentResolver contentResolver, MediaKind mediaKind, long mediaId, String mediaPath) {
        boolean status = false;
        if (mediaKind != null && (mediaId != -1 || mediaPath != null)) {
            Uri collectionUri = null;
            String dataColumn = null;
            if (mediaKind == MediaKind.IMAGE) {
                collectionUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                dataColumn = MediaStore.Images.ImageColumns.DATA;
            } else if (mediaKind == MediaKind.VIDEO) {
                collectionUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                dataColumn = MediaStore.Video.VideoColumns.DATA;
            } else if (mediaKind == MediaKind.AUDIO) {
                collectionUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                dataColumn = MediaStore.Audio.AudioColumns.DATA;
            } else if (mediaKind == MediaKind.DOC) {
                collectionUri = MediaStore.Files.getContentUri("external");
                dataColumn = MediaStore.Files.FileColumns.DATA;
            } else {
                throw new IllegalArgumentException("Unk. media type: " + mediaKind);
            }
            String where = (mediaPath == null ? MediaStore.MediaColumns._ID : dataColumn) + "=?";
            String[] whereValues = {
                    mediaPath == null ? "" + mediaId : mediaPath
            };
            int count = delete(contentResolver, collectionUri, where, whereValues);
            status = count > 0;
        }

        return status;
    }

}
