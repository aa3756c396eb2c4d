/*
 * Turns Android Uris into filesystem paths. getPathFromUri first tries the Uri's path as an
 * existing file. On KitKat and later it then tries the external storage, downloads and media
 * document providers, then plain content Uris through the MediaStore DATA column, and finally file
 * Uris. A RuntimeException is logged and the path found so far, usually null, is returned.
 * queryDataColumn does the single-row lookup the branches share.
 */
package com.torvazo.common;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.annotation.RequiresApi;
import android.support.v4.provider.DocumentFile;

public class UriUtils {

    private static final String TAG = UriUtils.class.getName();

    /**
     * Parsing exceptions are swallowed, so callers get null instead.
     */
    public static Uri parseUri(String uriData) {
        Uri result = null;
        try {
            result = Uri.parse(uriData);
        } catch (Exception ignored) {

        }
        return result;
    }

    public static String getPathFromUri(Context context, Uri uri) {
        String filePath = null;

        try {
            // Checked first, so plain paths and file Uris resolve directly when the file exists.
            if (uri.getPath() != null) {
                try {
                    StorageFile f = new StorageFile(uri.getPath());
                    if (f.exists()) {
                        filePath = f.getAbsolutePath();
                        return filePath;
                    }
                } catch (RuntimeException e) {
                    Logger.debug(TAG, "uri is not file: " + uri, e);
                }
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context, uri)) {
                if (isExternalStorageDocument(uri)) {
                    String docId = DocumentsContract.getDocumentId(uri);
                    // Ids have the form volume:relative path, e.g. primary:DCIM/a.jpg gives type
                    // primary and split[1] DCIM/a.jpg.
                    String[] split = docId.split(":");
                    String type = split[0];
                    // For a secondary volume the relative path is tried under each secondary
                    // storage root. A candidate counts only if that root's lastModified equals the
                    // document's. With no match the method returns null without trying the other
                    // branches.
                    if (!"primary".equalsIgnoreCase(type)) {
                        DocumentFile documentFile = DocumentFile.fromTreeUri(context, uri);
                        for (StorageFile storage : StoragePaths.getSecondaryStorages(context)) {
                            StorageFile currentFile = new StorageFile(storage, split[1]);
                            if (currentFile.exists()) {
                                if (storage.lastModified() == documentFile.lastModified()) {
                                    return currentFile.getAbsolutePath();
                                }
                            }
                        }
                        return null;
                    }
                    // The primary volume maps to the external storage directory plus the relative
                    // path.
                    filePath = Environment.getExternalStorageDirectory() + "/" + split[1];
                } else if (isDownloadsDocument(uri)) {
                    String id = DocumentsContract.getDocumentId(uri);
                    // The numeric id is appended to the public downloads Uri; a non-numeric id
                    // throws NumberFormatException, which the outer catch logs.
                    Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"),
                            Long.valueOf(id));
                    filePath = queryDataColumn(context, contentUri, null, null);
                } else if (isMediaDocument(uri)) {
                    String docId = DocumentsContract.getDocumentId(uri);
                    String[] split = docId.split(":");
                    String type = split[0];
                    Uri contentUri;
                    // For a media id of the form type:rowid, the type picks the MediaStore table,
                    // with unknown types using the generic files table, and the row id becomes the
                    // _id argument.
                    if ("image".equals(type)) {
                        contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    } else if ("video".equals(type)) {
                        contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                    } else if ("audio".equals(type)) {
                        contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                    } else {
                        contentUri = MediaStore.Files.getContentUri("external");
                    }
                    String selection = "_id=?";
                    String[] selectionArgs = new String[]{split[1]};
                    filePath = queryDataColumn(context, contentUri, selection, selectionArgs);
                } else {
                    // Other document providers fall back to treating the id as a files-table row
                    // id.
                    filePath = getPathFromDocumentId(context, uri);
                }
            } else if ("content".equalsIgnoreCase(uri.getScheme())) {
                // Non-document content Uris are queried directly for the DATA column.
                filePath = queryDataColumn(context, uri, null, null);
            } else if ("file".equalsIgnoreCase(uri.getScheme())) {
                filePath = uri.getPath();
            }
        } catch (RuntimeException e) {
            Logger.error(TAG, "uri to file path failed: " + uri, e);
        }

        return filePath;
    }

    public static StorageFile getFileFromUri(Context context, Uri uri) {
        String filePath = getPathFromUri(context, uri);
        return filePath != null ? new StorageFile(filePath) : null;
    }

    /**
     * Returns the DATA column of the first row, or null when the query gives no cursor or no rows;
     * any cursor opened is closed in finally.
     */
    public static String queryDataColumn(Context context, Uri contentUri, String selection,
                                         String[] selectionArgs) {
        Cursor cursor = null;
        String column = MediaStore.Images.ImageColumns.DATA;
        String[] projection = {column};
        try {
            cursor = context.getContentResolver().query(contentUri, projection, selection,
                    selectionArgs, null);
            if (cursor == null) return null;
            if (!cursor.moveToFirst()) return null;
            int column_index = cursor.getColumnIndexOrThrow(column);
            return cursor.getString(column_index);
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    public static boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    public static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    public static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    private static String getPathFromDocumentId(Context context, Uri uri) {
        String docId = DocumentsContract.getDocumentId(uri);
        long type;
        if (docId.contains(":")) {
            String[] split = docId.split(":");
            type = Long.valueOf(split[1]);
        } else {
            type = Long.valueOf(docId);
        }
        String filePath;
        Uri contentUri = MediaStore.Files.getContentUri("external");
        String selection = "_id=?";
        String[] selectionArgs = new String[]{"" + type};
        filePath = queryDataColumn(context, contentUri, selection, selectionArgs);
        return filePath;
    }
}
