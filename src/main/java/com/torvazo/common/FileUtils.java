/*
 * Collects static helpers for StorageFile objects: classifying entries (symlinks, dangling links,
 * real files), deriving names, extensions and MIME types from file names, formatting sizes and
 * dates for display, building non-clashing names, and launching a viewer activity. MIME detection
 * is based only on the name: getFileExtension feeds getMimeType, and its result drives isZipFile,
 * the media and category classifiers and openFileAuto. The scan methods walk a tree recursively
 * into a shared FolderStats and check a CancelFlag before each entry, so a caller can stop a long
 * walk. The class holds no mutable state, and each method works only on its arguments and the
 * platform.
 */
package com.torvazo.common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.system.Os;
import android.webkit.MimeTypeMap;

import com.torvazo.common.beans.CancelFlag;
import com.torvazo.common.beans.ExecResult;
import com.torvazo.common.beans.FolderStats;
import com.torvazo.common.chooser.ByteUnit;
import com.torvazo.common.chooser.ItemType;
import com.torvazo.common.chooser.MediaKind;
import com.torvazo.common.chooser.OperationResult;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

public class FileUtils {

    /**
     * Log tag passed to Logger for every error reported here.
     */
    private static final String TAG = FileUtils.class.getName();

    public static final byte[] magicBytes = {-119, 115, 121, 109, 108, 105, 110, 107, 13, 10};
    /**
     * Characters shared by getInvalidCharsText for display and by isValidPath for rejection.
     */
    public static final char[] INVALID_CHARS = {'\\', '/', ':', '*', '?', '"', '<', '>', '|'};

    /**
     * Builds a three-character mask in r, w, x order, with '-' for a missing right; a readable,
     * writable, non-executable file gives "rw-".
     */
    public static String getPermissionString(StorageFile file) {
        return String.format("%s%s%s", file.canRead() ? 'r' : '-', file.canWrite() ? 'w' : '-', file.canExecute() ? 'x' : '-');
    }

    /**
     * Returns false when canonical resolution throws IOException, so an unresolvable entry is
     * never reported as a link.
     */
    public static boolean isSymlink(StorageFile file) {
        boolean symlink;

        try {
            /*
             * A sym link de-referenced by canonical path differs from absolute path;
             * a symlink with a parent directory canonically de-referenced differs from same file with non-de-ref parent
             */

            StorageFile parent = file.getParent() != null ?
                    file.parentStorageFile().canonicalStorageFile() : null;
            // Rebuilding the file under its canonical parent makes only the last path component
            // able to differ; without it, every child of a symlinked directory would look like a
            // link.
            if (parent != null) {
                file = new StorageFile(parent, file.getName());
            }
            symlink = !file.canonicalStorageFile().equals(file.absoluteStorageFile());
        } catch (IOException ex) {
            symlink = false;
        }

        return symlink;
    }

    /**
     * Finds entries by name in the parent listing, which still shows dangling symlinks that
     * exists() misses because exists() follows the link to its missing target.
     */
    public static boolean isListedInParent(StorageFile file) {
        StorageFile parent = file.parentStorageFile();
        if (parent != null) {
            String[] files = parent.list();
            // A null listing (unreadable parent or not a directory) counts as not listed.
            return files != null && Arrays.asList(files).contains(file.getName());
        }
        return false;
    }

    /**
     * Returns false without trying when either argument is blank; on failure, any non-blank error
     * text is appended to errors when that builder is given.
     */
    public static boolean createSymlink(String target, String linkPath, StringBuilder errors) {
        boolean result;

        if (AppUtils.isBlank(target) || AppUtils.isBlank(linkPath)) {
            result = false;
        } else {
            // Os.symlink is used from Lollipop on; older releases fall back to running ln with the
            // same two arguments under a 10000 ms timeout.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                try {
                    Os.symlink(target, linkPath);
                    result = true;
                } catch (Exception ex) {
                    if (errors != null && !AppUtils.isBlank(ex.getMessage())) {
                        errors.append(ex.getMessage());
                    }
                    result = false;
                    Logger.error(TAG, "Os.symlink error", ex);
                }
            } else {
                ExecResult res = CommandRunner.getInstance().execute(10000L, "ln", target, linkPath);
                result = res.getStatus() == OperationResult.SUCCESS;
                if (!result) {
                    if (errors != null && !AppUtils.isBlank(res.getStderr())) {
                        errors.append(res.getStderr());
                    }
                    Logger.error(TAG, String.format("Failed to hardlink %s to %s. Across filesystem boundary?\n%s", target, linkPath, res));
                }
            }
        }

        return result;
    }

    /**
     * True for normal existing entries and also for dangling links, which buildUniqueName relies
     * on so it never picks a name a broken link already occupies.
     */
    public static boolean existsIncludingBroken(StorageFile file) {
        return file.exists() || isListedInParent(file);
    }

    /**
     * Symlinks are excluded even when their target is a regular file.
     */
    public static boolean isRealFile(StorageFile file) {
        return !isSymlink(file) && file.isFile();
    }

    public static boolean isRealDirectory(StorageFile file) {
        return !isSymlink(file) && file.isDirectory();
    }

    /**
     * Judged from the extension alone; the file content is not read.
     */
    public static boolean isZipFile(StorageFile file) {
        String mime = getFileMimeType(file);
        return mime != null && mime.equals("application/zip");
    }

    public static String removeExtension(String name) {

        // Leading dots mark a hidden name, not an extension, so the last dot must lie past them:
        // "a.tar.gz" gives "a.tar", ".bashrc.bak" gives ".bashrc", and "..hidden" stays "..hidden"
        // because its last dot is at index 1, not past the 2 leading dots.
        String newName = name.replaceAll("^\\.+", ""); //leading dots don't count
        int whiteSpace = name.length() - newName.length();
        int dot = name.lastIndexOf(".");
        return dot > whiteSpace ? name.substring(0, dot) : name;
    }

    public static String getBaseName(StorageFile file) {
        return removeExtension(file.getName());
    }

    /**
     * Returns the text after the last dot, lower-cased in the US locale, or null when there is
     * none; "Photo.JPG" gives "jpg", ".bashrc" gives null, and "name." gives an empty string.
     */
    public static String getExtension(String name) {

        String newName = name.replaceAll("^\\.+", "");
        String ext = null;
        int dot = newName.lastIndexOf(".");

        // The index is taken in the name with leading dots removed, so a dot at index 0 cannot
        // occur and only a dot after some name text counts.
        if (dot > 0) {
            ext = newName.substring(dot + 1).toLowerCase(Locale.US);
        }

        return ext;
    }

    public static String getFileExtension(StorageFile file) {
        return getExtension(file.getName());
    }

    /**
     * Takes an extension, not a file name; returns null for a blank input or when neither lookup
     * knows it.
     */
    public static String getMimeType(String ext) {
        String mime = null;

        if (!AppUtils.isBlank(ext)) {
            mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);

            // The platform table is consulted first and MimeTypes only fills its gaps.
            if (mime == null)
                mime = MimeTypes.fromExtension(ext);
        }

        return mime;
    }

    public static String getFileMimeType(StorageFile file) {
        return getMimeType(getFileExtension(file));
    }

    /**
     * Trims, lower-cases and drops any parameters after ';', so " Text/HTML; charset=utf-8"
     * becomes "text/html"; null stays null.
     */
    public static String normalizeMimeType(String mimeType) {
        String normalized = null;

        if (mimeType != null) {
            normalized = mimeType.trim().toLowerCase(Locale.US);
            int semicolon = normalized.indexOf(';');
            if (semicolon != -1) {
                normalized = normalized.substring(0, semicolon);
            }
        }

        return normalized;
    }

    /**
     * Scans a given set of entries into stats, stopping before the next entry once ctl reports
     * cancellation; ctl may be null for an uncancellable scan.
     */
    public static void scanFiles(FolderStats stats, StorageFile[] files, CancelFlag ctl) {
        for (StorageFile child : files) {
            if (ctl != null && ctl.isCancelled()) {
                break;
            }
            scanEntry(stats, child, ctl);
        }
    }

    /**
     * Counts the directory's children but not the directory itself; a null listing (unreadable or
     * not a directory) leaves stats untouched.
     */
    public static void scanDirectory(FolderStats stats, StorageFile directory, CancelFlag ctl) {
        StorageFile[] children = directory.listStorageFiles();

        if (children == null) {
            return;
        }

        for (StorageFile child : children) {
            if (ctl != null && ctl.isCancelled()) {
                return;
            }
            scanEntry(stats, child, ctl);
        }
    }

    /**
     * Symlinks are counted but never followed, which keeps linked trees out of the totals and
     * avoids loops; entries that are neither file nor directory are skipped.
     */
    private static void scanEntry(FolderStats stats, StorageFile file, CancelFlag ctl) {
        if (ctl != null && ctl.isCancelled()) {
            return;
        }

        if (isSymlink(file)) {
            stats.addSymlinks(1);
        } else {
            if (file.isFile()) {
                stats.addFiles(1);
                // Only regular files add bytes; directory entries add to the count but not to the
                // size.
                stats.addBytes(file.length());
            } else if (file.isDirectory()) {
                stats.addDirectories(1);
                StorageFile[] children = file.listStorageFiles();
                if (children != null) {
                    for (StorageFile child : children) {
                        if (ctl != null && ctl.isCancelled()) {
                            return;
                        }
                        scanEntry(stats, child, ctl);
                    }
                }
            }
        }
    }

    /**
     * Units step by 1024; with a null measure the largest unit whose value is at least 1 is
     * chosen, so 1536 bytes with 2 fraction digits gives "1.5 KB", and with 0 fraction digits each
     * unit is floored first, giving "1 KB". The decimal and grouping marks follow the default
     * locale.
     */
    public static String formatSize(long sizeInBytes, ByteUnit measure, int maxFractionDigits, boolean grouping) {
        String formatted;
        NumberFormat format = NumberFormat.getInstance();
        format.setMaximumFractionDigits(maxFractionDigits);
        format.setGroupingUsed(grouping);

        double kb = 0.0;
        double mb = 0.0;
        double gb = 0.0;
        double tb = 0.0;

        // Zero or negative sizes leave every unit at 0.0, so automatic selection falls through to
        // the bytes form.
        if (sizeInBytes > 0) {
            if (maxFractionDigits == 0) {
                kb = Math.floor(1.0 * sizeInBytes / 1024);
                mb = Math.floor(kb / 1024);
                gb = Math.floor(mb / 1024);
                tb = Math.floor(gb / 1024);
            } else {
                kb = 1.0 * sizeInBytes / 1024;
                mb = kb / 1024;
                gb = mb / 1024;
                tb = gb / 1024;
            }
        }

        if (measure != null) {
            switch (measure) {
                case BYTES:
                    formatted = format.format(sizeInBytes) + " bytes";
                    break;
                case KB:
                    formatted = format.format(kb) + " KB";
                    break;
                case MB:
                    formatted = format.format(mb) + " MB";
                    break;
                case GB:
                    formatted = format.format(gb) + " GB";
                    break;
                case TB:
                    formatted = format.format(tb) + " TB";
                    break;
                // Reached only if ByteUnit has a constant not handled above.
                default:
                    throw new IllegalArgumentException("Unk. measure " + measure);
            }
        } else {
            if (tb >= 1) {
                formatted = format.format(tb) + " TB";
            } else if (gb >= 1) {
                formatted = format.format(gb) + " GB";
            } else if (mb >= 1) {
                formatted = format.format(mb) + " MB";
            } else if (kb >= 1) {
                formatted = format.format(kb) + " KB";
            } else {
                formatted = format.format(sizeInBytes) + " bytes";
            }
        }

        return formatted;
    }

    public static String formatSize(long sizeInBytes, ByteUnit measure, int maxFractionDigits) {
        return formatSize(sizeInBytes, measure, maxFractionDigits, true);
    }

    /**
     * Automatic unit, up to two fraction digits and no thousands separators.
     */
    public static String formatSize(long sizeInBytes) {
        return formatSize(sizeInBytes, null, 2, false);
    }

    /**
     * Returns "n/a" instead of throwing when formatting fails, for example when format is null.
     */
    public static String formatDate(long millis, DateFormat format) {
        String formatted;
        try {
            formatted = format.format(new Date(millis));

            // a date in 1970 is treated as not set
            if (formatted.contains("1970")) {
                formatted = "n/a";
            }
        } catch (RuntimeException e) {
            Logger.error(TAG, "format failed: " + millis);
            formatted = "n/a";
        }
        return formatted;
    }

    public static String formatDefaultDate(long millis) {
        return formatDate(millis, AppUtils.getDefaultDateFormat());
    }

    public static String formatLastModified(StorageFile file) {
        return formatDefaultDate(file.lastModified());
    }

    /**
     * Appends " (n)" with n counting attempts until no entry, dangling links included, has the
     * name: when "report.txt" exists it tries "report (1).txt", then "report (2).txt". An existing
     * " (k)" suffix is replaced, not extended, so starting from a taken "report (3).txt" the first
     * try is "report (1).txt".
     */
    public static String buildUniqueName(StorageFile originalFile) {
        String base;
        String ext;
        int n = 0;
        StorageFile file = originalFile;
        String newName = file.getName();

        while (existsIncludingBroken(file)) {
            // Directories keep their dots as part of the name; only files are split into base and
            // extension.
            if (!file.isDirectory()) {
                base = removeExtension(newName);
                ext = getExtension(newName);
            } else {
                base = newName;
                ext = null;
            }

            // Removes a trailing parenthesised group, so "report (1)" becomes "report" before the
            // next number is added.
            if (base.contains("(")) { // trim pattern: name (n).ext
                int l = base.lastIndexOf("(");
                if (base.substring(l).contains(")")) {
                    base = base.substring(0, l).trim();
                }
            }

            newName = base + " (" + (++n) + ")";

            if (ext != null) {
                newName += "." + ext;
            }

            file = new StorageFile(file.getParent(), newName);
        }

        return newName;
    }

    /**
     * Returns the input's name unchanged when nothing occupies it.
     */
    public static StorageFile createUniqueFile(StorageFile file) {
        return new StorageFile(file.parentStorageFile(), buildUniqueName(file));
    }

    public static String stripTrailingSlash(String path) {
        return path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
    }

    /*
     * Resolves the canonical path; paths under the emulated storage root are
     * mapped onto the external storage directory
     */
    public static StorageFile normalizePath(StorageFile src) {
        // Returns null for null input and the unchanged src when canonical resolution throws.
        StorageFile output;
        String canonicalPath;

        if (src == null) {
            output = null;
        } else {
            try {
                canonicalPath = src.getCanonicalPath();
            } catch (IOException e) {
                return src;
            }

            // On emulated storage, a canonical path under the emulated root is rebuilt beneath
            // getExternalStorageDirectory, so "<root>/x/y" becomes the external directory joined
            // with "x/y", and the root itself maps to that directory.
            if (Environment.isExternalStorageEmulated()) {
                String path = StoragePaths.getEnvStorage().toString();

                if (canonicalPath.startsWith(path)) {
                    StorageFile envFile = StorageFile.fromFile(Environment.getExternalStorageDirectory());
                    if (canonicalPath.length() > path.length()) {
                        canonicalPath = canonicalPath.substring(path.length() + 1); // remove leading "/"
                        output = new StorageFile(envFile, canonicalPath);
                    } else {
                        output = envFile;
                    }
                } else {
                    output = new StorageFile(canonicalPath);
                }
            } else {
                output = new StorageFile(canonicalPath);
            }
        }

        return output;
    }

    /**
     * Gives a NullPointerException for a null file, since normalizePath then returns null.
     */
    public static String getNormalizedAbsolutePath(StorageFile file) {
        return normalizePath(file).getAbsolutePath();
    }

    /**
     * The result of creating the parents is not checked; the returned value is the result of
     * createNewFile, which is false when the file already exists.
     */
    public static boolean createFile(StorageFile file) {
        //make sure parent dir exists
        file.parentStorageFile().mkdirs();
        return file.createNewFile();
    }

    public static boolean makeDirectories(StorageFile file) {
        return file.mkdirs();
    }

    public static boolean deleteFile(StorageFile file) {
        return file.delete();
    }

    /**
     * With force set, a failed delete is registered for deletion on exit instead of being
     * reported.
     */
    public static void deleteOrMarkForExit(StorageFile file, boolean force) {
        boolean deleted = deleteFile(file);
        if (!deleted && force) {
            file.deleteOnExit();
        }
    }

    /**
     * Joins the invalid characters with single spaces for display, with no trailing space.
     */
    public static String getInvalidCharsText() {
        String s = "";
        for (int i = 0; i < INVALID_CHARS.length; i++) {
            s += INVALID_CHARS[i];

            if (i < INVALID_CHARS.length - 1) {
                s += " ";
            }
        }
        return s;
    }

    /**
     * False for blank input, for any listed character or when canonical resolution throws; because
     * '/' is listed, any string containing a separator is rejected, so in practice this accepts
     * single names.
     */
    public static boolean isValidPath(String path) {
        boolean valid = false;

        if (!AppUtils.isBlank(path)) {
            for (int invalidChar : INVALID_CHARS) {
                if (path.indexOf(invalidChar) != -1)
                    return false;
            }

            StorageFile targetFile = new StorageFile(path);
            try {
                targetFile.getCanonicalPath();
                valid = true;
            } catch (IOException e) {
                valid = false;
            }
        }

        return valid;
    }

    /**
     * Slashes and backslashes become '_', whitespace runs collapse to one space, and anything
     * other than word characters, dots, whitespace and hyphens is dropped, so "my/file?.txt"
     * becomes "my_file.txt".
     */
    public static String sanitizeFileName(String name) {
        String newName = name;

        if (name != null) {
            newName = newName.replaceAll("/|\\\\", "_");
            newName = newName.replaceAll("\\s+", " ");
            newName = newName.replaceAll("[^\\w.\\s-]", "");

            // Keeps the last 254 characters, which preserves the extension of an overlong name.
            if (newName.length() > 254)
                newName = newName.substring(newName.length() - 254);
        }

        // A null input or one reduced to blank falls back to the current time in milliseconds, so
        // the result is never empty.
        if (AppUtils.isBlank(newName)) {
            newName = "" + System.currentTimeMillis();
        }

        return newName;
    }

    /**
     * Walks up from the parent of src to the nearest existing directory; rootDir is returned when
     * none exists, and it may itself be missing.
     */
    public static StorageFile findExistingAncestor(StorageFile src, StorageFile rootDir) {
        StorageFile ancestor = src.parentStorageFile();

        while (ancestor != null && !ancestor.exists())
            ancestor = ancestor.parentStorageFile();

        if (ancestor == null || !ancestor.exists())
            ancestor = rootDir; // last resort

        return ancestor;
    }

    public static byte[] readBytes(StorageFile file, int len, CancelFlag ctl) throws IOException {
        return StreamUtils.readBytes(file.openInputStream(), len, ctl);
    }

    public static String[] getAbsolutePaths(StorageFile... files) {
        String[] paths = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            paths[i] = files[i].getAbsolutePath();
        }
        return paths;
    }

    /**
     * Reads once into a 16-byte buffer; a read may fill fewer bytes, leaving the rest zero. With
     * autoClose the stream is closed even when the read throws, and errors from close are ignored.
     */
    public static byte[] readHeader(InputStream is, boolean autoClose) throws IOException {
        byte[] data;

        try {
            data = new byte[16];
            is.read(data);
        } finally {
            if (is != null && autoClose) {
                try {
                    is.close();
                } catch (IOException e) {
                    // ignored
                }
            }
        }

        return data;
    }

    /**
     * Opens its own stream, so it always asks readHeader to close it.
     */
    public static byte[] readFileHeader(StorageFile file) throws IOException {
        return readHeader(file.openInputStream(), true);
    }

    public static byte[] firstSixteenBytes(byte[] bits) {
        return ArrayParser.sliceBytes(bits, 0, 16);
    }

    /**
     * Shows a toast and returns false when the file is missing or no activity can handle the view
     * intent; returns true once an activity is launched.
     */
    public static boolean openFile(Context ctx, StorageFile file, String mime, Bundle extras, int reqCode) {
        boolean opened = false;

        if (!file.exists()) {
            AppUtils.showToast(ctx, ctx.getString(ResourceIds.StringRes.file_not_found) + ":\n" + file);
        } else {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(file), FileUtils.normalizeMimeType(mime));
            if (extras != null) {
                intent.putExtras(extras);
            }

            try {
                Activity activity = AppUtils.getActivity(ctx);
                // reqCode takes effect only when ctx leads to an Activity; otherwise a plain
                // startActivity is made and the code is unused.
                if (activity != null) {
                    activity.startActivityForResult(intent, reqCode);
                } else {
                    ctx.startActivity(intent);
                }
                opened = true;
            } catch (ActivityNotFoundException e) {
                AppUtils.showToast(ctx, ctx.getString(ResourceIds.StringRes.unable_open_file) + ":\n" + file);
            }
        }

        return opened;
    }

    /**
     * When no MIME type can be derived from the extension, the user is offered a dialog to choose
     * how to open the file instead.
     */
    public static void openFileAuto(Context ctx, StorageFile file, Bundle extras, int reqCode) {
        String mime = FileUtils.getFileMimeType(file);
        if (!AppUtils.isBlank(mime)) {
            FileUtils.openFile(ctx, file, mime, extras, reqCode);
        } else {
            DialogHelper.showOpenAsDialog(ctx, file, extras, reqCode);
        }
    }

    public static void openFileAuto(Context ctx, StorageFile file, int reqCode) {
        openFileAuto(ctx, file, null, reqCode);
    }

    /**
     * Uses contains rather than a prefix test, so the type marker may appear anywhere in the
     * string.
     */
    public static boolean isImageMime(String mime) {
        return mime != null && mime.contains("image/");
    }

    public static boolean isAudioMime(String mime) {
        return mime != null && mime.contains("audio/");
    }

    public static boolean isVideoMime(String mime) {
        return mime != null && mime.contains("video/");
    }

    /**
     * Any non-null type that is not image, audio or video counts as a document, archives and APKs
     * included.
     */
    public static boolean isDocMime(String mime) {
        return mime != null && !mime.contains("image/")
                && !mime.contains("audio/") && !mime.contains("video/");
    }

    public static boolean isApkMime(String mime) {
        return mime != null && mime.equals("application/vnd.android.package-archive");
    }

    public static boolean isImageFile(String name) {
        return isImageMime(getMimeType(name));
    }

    public static boolean isAudioFile(String name) {
        return isAudioMime(getMimeType(name));
    }

    public static boolean isVideoFile(String name) {
        return isVideoMime(getMimeType(name));
    }

    public static boolean isDocFile(String name) {
        return isDocMime(getMimeType(name));
    }

    /**
     * Because isDocMime accepts every remaining non-null type, this returns null only for a null
     * mime.
     */
    public static MediaKind getMediaType(String mime) {
        if (mime != null) {
            if (isImageMime(mime)) {
                return MediaKind.IMAGE;
            } else if (isAudioMime(mime)) {
                return MediaKind.AUDIO;
            } else if (isVideoMime(mime)) {
                return MediaKind.VIDEO;
            } else if (isDocMime(mime)) {
                return MediaKind.DOC;
            }
        }
        return null;
    }

    public static MediaKind getFileMediaType(StorageFile file) {
        return getMediaType(getFileMimeType(file));
    }

    /**
     * Unlike getMediaType, documents have no category here: only image, audio, video and APK types
     * map to an ItemType, and any other type gives null.
     */
    public static ItemType getFileCategory(String mime) {
        if (mime != null) {
            if (isImageMime(mime)) {
                return ItemType.IMAGE;
            } else if (isAudioMime(mime)) {
                return ItemType.AUDIO;
            } else if (isVideoMime(mime)) {
                return ItemType.VIDEO;
            } else if (isApkMime(mime)) {
                return ItemType.APP;
            }
        }
        return null;
    }

    public static ItemType getFileCategoryOf(StorageFile file) {
        return getFileCategory(getFileMimeType(file));
    }
}
