/*
 * Extends java.io.File so code can keep calling File methods on removable storage, where plain
 * file writes can fail from Android 5 (Lollipop) on. createNewFile, delete, mkdir, mkdirs,
 * renameTo and canWrite first try the File method. When that fails on Lollipop or later, they
 * retry through a DocumentFile reached from a tree Uri. The static root list maps an absolute path
 * to its storage root. Each root's tree Uri is kept in shared preferences under the root path,
 * except for the first root, which gets a fixed Uri. setContext must run before any call that
 * needs the Context, the preferences or the roots.
 */
package com.torvazo.common;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.provider.DocumentFile;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * File wrapper, it enables the use of the java.io.File API while taking into
 * account that Android 5 and above introduced changes to the way SD cards are
 * handled.
 */
public class StorageFile extends File {

	private static final String TAG = StorageFile.class.getName();

	/**
	 * Shared by all instances. It is set by setContext and read by the stream, permission and
	 * DocumentFile methods.
	 */
	private static Context context;
	/**
	 * Loaded on first use by prefs().
	 */
	private static SharedPreferences prefs;
	/**
	 * Filled on first use by storageRoots() and then kept. Index 0 is treated as the primary root
	 * everywhere in this class.
	 */
	private static StorageFile[] storageRoots;

	public static void setContext(Context context) {
		StorageFile.context = context;
	}

	/***********************************************************************************
	 * Constructors & specialized methods
	 **********************************************************************************/
	public StorageFile(@NonNull String path) {
		super(path);
	}

	public StorageFile(String dirPath, @NonNull String name) {
		super(dirPath, name);
	}

	public StorageFile(StorageFile file, @NonNull String name) {
		super(file, name);
	}

	/**
	 * This and the next five overrides return StorageFile objects, so code that walks to parents
	 * or children keeps the DocumentFile fallbacks.
	 */
	@Override
	@NonNull
	public File getAbsoluteFile() {
		return absoluteStorageFile();
	}

	@Override
	@NonNull
	public File getCanonicalFile() throws IOException {
		return canonicalStorageFile();
	}

	@Override
	public File getParentFile() {
		return parentStorageFile();
	}

	@Override
	public File[] listFiles() {
		return listStorageFiles();
	}

	@Override
	public File[] listFiles(FileFilter filter) {
		return listFilesByFileFilter(filter);
	}

	@Override
	public File[] listFiles(FilenameFilter filter) {
		return listFilesByNameFilter(filter);
	}

	/***********************************************************************************
	 * Overridden methods
	 **********************************************************************************/

	@Override
	@NonNull
	public String getName() {
		return super.getName();
	}

	@Override
	public String getParent() {
		return super.getParent();
	}

	@Nullable
	public StorageFile parentStorageFile() {
		// super.getParent is null when the path has no parent part, as for "a.txt", and the result
		// is whatever fromPath gives for that.
		String parentPath = super.getParent();
		return fromPath(parentPath);
	}

	@Override
	@NonNull
	public String getPath() {
		return super.getPath();
	}

	@Override
	public boolean isAbsolute() {
		return super.isAbsolute();
	}

	@Override
	@NonNull
    public String getAbsolutePath() {
		return super.getAbsolutePath();
	}

	@NonNull
    public StorageFile absoluteStorageFile() {
		return fromPath(super.getAbsolutePath());
	}

	@Override
	@NonNull
    public String getCanonicalPath() throws IOException {
		return super.getCanonicalPath();
	}

	@NonNull
    public StorageFile canonicalStorageFile() throws IOException {
		return fromPath(super.getCanonicalPath());
	}

	@Override
	public URL toURL() throws MalformedURLException {
		return super.toURL();
	}

	@Override
	@NonNull
	public URI toURI() {
		return super.toURI();
	}

	@Override
	public boolean canRead() {
		return super.canRead();
	}

	@Override
	public boolean canWrite() {
		// A path that plain File can already write needs no document lookup.
		if (super.canWrite())
			return true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// createRecursive is false, so this check never creates folders. It is true only when
			// a document for this path is found under a granted tree and that document reports
			// itself writable.
			DocumentFile df = resolveDocumentFile(this, false);
			return df != null && df.canWrite();
		}
		return false;
	}

	@Override
	public boolean canExecute() {
		if (super.canExecute())
			return true;
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? canRead() : false;
	}

	@Override
	public boolean exists() {
		return super.exists();
	}

	@Override
	public boolean isDirectory() {
		return super.isDirectory();
	}

	@Override
	public boolean isFile() {
		return super.isFile();
	}

	@Override
	public boolean isHidden() {
		return super.isHidden();
	}

	@Override
	public long lastModified() {
		return super.lastModified();
	}

	@Override
	public long length() {
		return super.length();
	}

	@Override
	public boolean createNewFile() {
		try {
			// Success is judged afterwards by exists(), not by the return value or an exception
			// from the File call.
			super.createNewFile();
		}
		catch (IOException e) {
		}
		boolean ok = exists();
		if (!ok && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// A DocumentFile can only create children under a directory document, so the parent's
			// document is needed. With no tree Uri or no parent folder, ok stays false.
			DocumentFile parent = findDocumentFile(this.parentStorageFile(), false);
			if (parent != null) {
				DocumentFile df = parent.createFile(null, getName());
				if (df == null || !df.exists())
					return false;
				ok = true;
			}
		}
		return ok;
	}

	@Override
	public boolean delete() {
		// A file that is already gone counts as deleted, so deleting the same path twice returns
		// true both times.
		if (super.delete() || !exists())
			return true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			DocumentFile df = resolveDocumentFile(this, false);
			if (df != null) {
				df.delete();
				return true;
			}
		}
		return false;
	}

	@Override
	public void deleteOnExit() {
		super.deleteOnExit();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && exists()) {
			final DocumentFile df = resolveDocumentFile(this, false);
			if (df != null) {
				// Like super.deleteOnExit, the document goes when the VM exits, not now.
				Runtime.getRuntime().addShutdownHook(new Thread() {
					@Override
					public void run() {
						df.delete();
					}
				});
			}
		}
	}

	@Override
	public String[] list() {
		return super.list();
	}

	@Override
	public String[] list(FilenameFilter filter) {
		return super.list(filter);
	}

	@Nullable
	public StorageFile[] listStorageFiles() {
		// Built from the child names rather than super.listFiles, so each child is a StorageFile
		// under this one. list() gives null when this is not a directory or cannot be read, and
		// that null is passed on.
		String[] fileNames = list();
		if (fileNames == null)
			return null;
		StorageFile[] list = new StorageFile[fileNames.length];
		for (int i = 0; i < list.length; i++) {
			list[i] = new StorageFile(this, fileNames[i]);
		}
		return list;
	}

	@Nullable
	public StorageFile[] listFilesByNameFilter(FilenameFilter filter) {
		// super.listFiles builds plain File objects; fromFiles turns them into StorageFile objects
		// with absolute paths.
		return fromFiles(super.listFiles(filter));
	}

	@Nullable
	public StorageFile[] listFilesByFileFilter(FileFilter filter) {
		return fromFiles(super.listFiles(filter));
	}

	@Override
	public boolean mkdir() {
		// If anything already exists at this path, the call counts as a success.
		if (super.mkdir() || exists()) {
			return true;
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// createRecursive is false here, so, as with File.mkdir, this fails when the parent
			// folder is missing.
			DocumentFile parent = findDocumentFile(this.parentStorageFile(), false);
			if (parent != null) {
				DocumentFile df = parent.createDirectory(getName());
				return df != null && df.exists();
			}
		}
		return false;
	}

	@Override
	public boolean mkdirs() {
		if (super.mkdirs() || exists())
			return true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// DocumentsProvider can create missing parent directories
			DocumentFile parent = findDocumentFile(this.parentStorageFile(), true);
			if (parent != null) {
				DocumentFile df = parent.createDirectory(getName());
				return df != null && df.exists();
			}
		}
		return false;
	}

	@Override
	public boolean renameTo(File dest) {
		if (super.renameTo(dest)) {
			return true;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			DocumentFile df = resolveDocumentFile(this, false);
			// Only dest's final name is passed, so the document is renamed inside its current
			// folder.
			return df != null && df.renameTo(dest.getName());
		}
		return false;
	}

	@Override
	public boolean setLastModified(long time) {
		return super.setLastModified(time);
	}

	@Override
	public boolean setReadOnly() {
		return super.setReadOnly();
	}

	@Override
	public boolean setWritable(boolean writable, boolean ownerOnly) {
		return super.setWritable(writable, ownerOnly);
	}

	@Override
	public boolean setWritable(boolean writable) {
		return super.setWritable(writable);
	}

	@Override
	public boolean setReadable(boolean readable, boolean ownerOnly) {
		return super.setReadable(readable, ownerOnly);
	}

	@Override
	public boolean setReadable(boolean readable) {
		return super.setReadable(readable);
	}

	@Override
	public boolean setExecutable(boolean executable, boolean ownerOnly) {
		return super.setExecutable(executable, ownerOnly);
	}

	@Override
	public boolean setExecutable(boolean executable) {
		return super.setExecutable(executable);
	}

	@Override
	public long getTotalSpace() {
		return super.getTotalSpace();
	}

	@Override
	public long getFreeSpace() {
		return super.getFreeSpace();
	}

	@Override
	public long getUsableSpace() {
		return super.getUsableSpace();
	}

	@Override
	public int compareTo(@NonNull File file) {
		return super.compareTo(file);
	}

	@Override
	public boolean equals(Object o) {
		return super.equals(o);
	}

	@Override
	public int hashCode() {
		return super.hashCode();
	}

	@Override
	public String toString() {
		return super.toString();
	}

	@Override
	@NonNull
	public Path toPath() {
		return super.toPath();
	}

	/***********************************************************************************
	 * New methods
	 **********************************************************************************/

	public InputStream openInputStream() throws FileNotFoundException {
		// Files on the first root, and all files on older releases, use a plain FileInputStream.
		// Other files open the document's content Uri, and fall back to the plain stream when no
		// document is found or the resolver returns null.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !isOnPrimaryRoot(this)) {
			DocumentFile file = resolveDocumentFile(this, false);

			if (file != null) {
				InputStream in = context.getContentResolver().openInputStream(file.getUri());
				if (in != null)
					return in;
			}
		}
		return new FileInputStream(this);
	}

	public OutputStream openOutputStream() throws FileNotFoundException {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !isOnPrimaryRoot(this)) {
			// createRecursive is true, so missing parent folders and an empty document are made
			// first, which lets a new file on a granted tree be written.
			DocumentFile file = resolveDocumentFile(this, true);
			if (file != null) {
				OutputStream out = context.getContentResolver().openOutputStream(file.getUri());
				if (out != null)
					return out;
			}
		}
		return new FileOutputStream(this);
	}


	/***********************************************************************************
	 * Converters
	 **********************************************************************************/

	@Nullable
	public static StorageFile fromPath(String path) {
		return AppUtils.isBlank(path) ? null : new StorageFile(path);
	}

	@Nullable
	public static StorageFile fromFile(File f) {
		return f == null ? null : fromPath(f.getAbsolutePath());
	}

	@Nullable
    public static StorageFile[] fromFiles(File[] files) {
		if (files == null)
			return null;
		// Entries that convert to null are dropped, so the result can be shorter than the input
		// array.
		ArrayList<StorageFile> list = new ArrayList<StorageFile>();
		for (int i = 0; i < files.length; i++) {
			StorageFile sf = fromFile(files[i]);
			if (sf != null)
				list.add(sf);
		}
		return list.toArray(new StorageFile[list.size()]);
	}

	/***********************************************************************************
	 * Storage root checking
	 **********************************************************************************/

	@Nullable
    public static String findStorageRoot(String absoluteFilePath) {
		if (absoluteFilePath == null)
			return null;
		absoluteFilePath = FileUtils.stripTrailingSlash(absoluteFilePath);

		// Roots are tried in the order storageRoots() gives them, and the first one that prefixes
		// the path is returned. Null means the path lies under no known root.
		for (StorageFile sd : storageRoots()) {
			String root = FileUtils.stripTrailingSlash(sd.getAbsolutePath());
			if (absoluteFilePath.startsWith(root)) {
				return root;
			}
		}
		return null;
	}

	@Nullable
    public static String rootPathOf(StorageFile sf) {
		return findStorageRoot(FileUtils.getNormalizedAbsolutePath(sf));
	}

	@Nullable
    public static StorageFile primaryRootOf(StorageFile file) {
		String rootPath = rootPathOf(file);
		// A path under no root gives a null rootPath, which equals no root path, so the result is
		// null.
		return storageRoots()[0].getAbsolutePath().equals(rootPath) ? new StorageFile(rootPath) : null;
	}

	@Nullable
    public static StorageFile secondaryRootOf(StorageFile file) {
		// With fewer than two roots there is no secondary root.
		if (storageRoots().length < 2)
			return null;

		String rootPath = rootPathOf(file);

		// Indices from 1 upward are the non-primary roots. The first exact path match is returned
		// as a new StorageFile.
		for (int i = 1; i < storageRoots().length; i++) {
			if (storageRoots()[i].getAbsolutePath().equals(rootPath))
				return new StorageFile(rootPath);
		}
		return null;
	}

	public static boolean isOnPrimaryRoot(StorageFile sf) {
		// A path outside every root counts as not primary, so the stream methods try the document
		// route for it first.
		return primaryRootOf(sf) != null;
	}

	public static boolean hasPersistedWritePermission(StorageFile sf) {
		// Before Lollipop there are no tree Uri grants to check, so write access is assumed.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
			return true;

		// The path must resolve to a document first, through treeUriFor and a walk down its
		// folders.
		if (findDocumentFile(sf, false) == null)
			return false; // not found

		for (UriPermission p : context.getContentResolver().getPersistedUriPermissions()) {
			if (p.isWritePermission()) {
				// Uri is writable, but is it the same one?
				DocumentFile d = DocumentFile.fromTreeUri(context, p.getUri());
				// A granted tree is taken to be this one when its top document's lastModified
				// equals the file's own.
				if (d != null && d.lastModified() == sf.lastModified()) {
					return true;
				}
			}
		}
		return false;
	}

	public static boolean handlePermissionReply(StorageFile sf, Intent returnedIntent) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
			return true;
        if (returnedIntent == null || returnedIntent.getData() == null) {
            Logger.error(TAG, "No intent data: "+returnedIntent);
            return true;
        }
        Logger.debug(TAG, "Checking permission reply: "+returnedIntent.getData());

		DocumentFile df = DocumentFile.fromTreeUri(context, returnedIntent.getData());
		// The picked tree is accepted only when its lastModified equals sf's, the same test that
		// hasPersistedWritePermission applies.
		boolean isOK = df != null && (df.lastModified() == sf.lastModified());
		if (isOK) {
			// On success the Uri is saved under sf's path and its read and write grant is made
			// persistable, so later lookups, even after a restart, can find and use it.
			saveTreeUri(sf.getAbsolutePath(), returnedIntent.getData());
			context.getContentResolver().takePersistableUriPermission(returnedIntent.getData(), Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		}
		return isOK;
	}

	/***********************************************************************************
	 * DocumentFile methods
	 **********************************************************************************/

	@Nullable
	@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
	public static DocumentFile findDocumentFile(StorageFile dir, boolean createRecursive) {

		// Only directories are looked up here, so an existing file is refused. A path that does
		// not exist yet passes, because isFile is false for it.
		if (dir.isFile()) {
			Logger.error(TAG,"arg is file: "+dir);
			return null;
		}
		String absoluteFilePath = FileUtils.getNormalizedAbsolutePath(dir);

		String root = findStorageRoot(absoluteFilePath);
		if (root == null)
			return null;

		// This is the part of the path below the root. For the root itself it is "", and then the
		// tree's top document is returned as it is.
		String relativePath = relativePathOf(root, absoluteFilePath);
		if (relativePath == null)
			return null;

		Uri treeUri = treeUriFor(root);
		if (treeUri == null)
			return null;

		// Each segment is looked up by name under the previous document. The walk stops with null
		// at the first missing segment, unless createRecursive creates that segment as a folder.
		DocumentFile file = DocumentFile.fromTreeUri(context, treeUri);
		if (file != null && !relativePath.equals("")) {
			String[] segments = relativePath.split("/");
			for (int i = 0; i < segments.length; i++) {
                DocumentFile child = file.findFile(segments[i]);
				if (child == null && createRecursive) {
					child = file.createDirectory(segments[i]);
				}
                file = child;
				if (file == null)
					break;
			}
		}
		return file;
	}

	@Nullable
	@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
	public static DocumentFile resolveDocumentFile(StorageFile file, boolean createRecursive) {
		DocumentFile df;
		// Directories resolve directly. Anything else, including a path that does not exist yet,
		// is looked up by name inside its parent's document.
		if (file.isDirectory()) {
			df = findDocumentFile(file, createRecursive);
		} else {
			DocumentFile parent = findDocumentFile(file.parentStorageFile(), createRecursive);
			if (parent == null)
				return null;
			df = parent.findFile(file.getName());
			// With createRecursive a missing file is created empty, which openOutputStream relies
			// on before it writes.
			if (df == null && createRecursive) {
				df = parent.createFile(null, file.getName());
			}
		}
		return df;
	}

	/***********************************************************************************
	 * Low-level methods
	 **********************************************************************************/

	private static SharedPreferences prefs() {
		// Read once and kept in the static field; setContext must have run first.
		if (prefs == null)
			prefs = AppUtils.getPrefs(context);
		return prefs;
	}

	private static StorageFile[] storageRoots() {
		// Computed once per process, and the cached array is never refreshed afterwards.
		if (storageRoots == null)
			storageRoots = StoragePaths.getAllStorages(context);
		return storageRoots;
	}

	@Nullable
    private static String relativePathOf(String textToRemove, String textFull) {
		if (textToRemove == null || textFull == null)
			return null;

		textToRemove = FileUtils.stripTrailingSlash(textToRemove);
		textFull = FileUtils.stripTrailingSlash(textFull);

		if (textFull.equals(textToRemove))
			return "";

		if (textFull.startsWith(textToRemove)) {
			// The +1 skips the slash after the root. For example, "/mnt/sd1" (8 chars) with
			// "/mnt/sd1/a" gives substring(9), which is "a".
			return textFull.substring(textToRemove.length() + 1);
		}
		return null;
	}

	@Nullable
    private static String volumeIdOf(Uri uri) {
		List<String> paths = uri.getPathSegments();
		// For a tree Uri the segments are "tree" and the decoded document id, so index 1 holds an
		// id such as "1A2B:". The trailing colon is then dropped to leave the volume id.
		if (paths.size() > 1) {
			String volumeId = paths.get(1); // 'primary:'
			if (volumeId.endsWith(":")) {
				volumeId = volumeId.substring(0, volumeId.length() - 1);
			}
			return volumeId;
		}
		return null;
	}

	private static boolean matchesVolume(Uri uri, String volumeId) {
		String uriVolumeId = volumeIdOf(uri);
		// Compared ignoring case. treeUriFor passes the root folder's name, so root
		// "/storage/1A2B" matches a grant whose id is "1a2b:".
		return uriVolumeId != null && uriVolumeId.equalsIgnoreCase(volumeId);
	}

	
	/**
	 * Looks up the tree {@link android.net.Uri} for the given storage root.
	 * **/
	@Nullable
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    private static Uri treeUriFor(String root) {
		root = FileUtils.stripTrailingSlash(root);

		String value = prefs().getString(root, null);

		// The "Primary" storage directory does not store treeUri in the prefs
		if (value == null) // we can persist non-primary treeUri
		if (storageRoots()[0].getAbsolutePath().equals(root))
			value = "content://com.android.externalstorage.documents/tree/primary%3A";
		if (value == null) {
			// root is not stored in our prefs, we should make one attempt to
			// inspect the persisted permissions from content resolver, in case
			// they got updated from outside our application.
			for (UriPermission p : context.getContentResolver().getPersistedUriPermissions()) {
				Uri uri = p.getUri();
				// The last part of the root path serves as the volume id, for example "1A2B" for
				// "/storage/1A2B".
				String name = fromPath(root).getName();
				if (matchesVolume(uri, name)) {
					// A matching grant is saved, so later calls read it straight from the
					// preferences without scanning the grants again.
					saveTreeUri(root, uri);
					return uri;
				}
			}
		}

		return UriUtils.parseUri(value);
	}

	/**
	 * Set the root path and treeUri. Note that the primary storage directory is
	 * not stored here, and in {@link #treeUriFor(String) treeUriFor} we assign
	 * the known DocumentFile uri for the primary storage root.
	 */
    private static void saveTreeUri(String root, Uri treeUri) {

		root = FileUtils.stripTrailingSlash(root);

		if (storageRoots()[0].getAbsolutePath().equals(root))
			return;

		// commit writes synchronously, so the value is stored before this method returns.
		prefs().edit().putString(root, treeUri.toString()).commit();
	}
}
