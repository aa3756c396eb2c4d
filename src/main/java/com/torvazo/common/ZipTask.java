/*
 * Compresses one or more storage files and folders into a zip archive on a worker thread,
 * reporting progress to an optional listener and recording the outcome in an OperationResult. run
 * validates the target, checks write access and free space, resolves a name clash through the
 * optional FileMapper, creates the archive and calls addEntry for each source. addEntry recurses
 * into folders, and finishEntry closes each entry and reports it. Per-entry errors go through the
 * shared status, which is cleared around every entry, and the status done flag stops the work at
 * each checkpoint. Static helpers derive default archive names from the sources.
 */
package com.torvazo.common;

import android.content.Context;

import com.torvazo.common.beans.DialogParams;
import com.torvazo.common.beans.FolderStats;
import com.torvazo.common.beans.OperationResult;
import com.torvazo.common.beans.ScopedLabel;
import com.torvazo.common.chooser.FileError;
import com.torvazo.common.chooser.FileMapper;
import com.torvazo.common.chooser.ProgressListener;
import com.torvazo.common.chooser.TaskResult;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipTask extends BaseWorkerThread {
	private static final String TAG = ZipTask.class.getName();

	private final Context context;
	private final FolderStats sizeCounter = new FolderStats();
	private final OperationResult<FileError> status = new OperationResult<FileError>();
	private ProgressListener<DialogParams, ScopedLabel, OperationResult> listener;
	private final StorageFile[] sources;
	private StorageFile zipFile;
	/**
	 * Normalized path of the archive, set in run before any addEntry call and compared by
	 * isOutputFile.
	 */
	private StorageFile zipCanonical;
	private int bufferSize = 2048;
	private FileMapper renamer;
	private long startTime;
	/**
	 * Starts at -1 so the first pre-increment in addEntry gives index 0.
	 */
	private int entryCount = -1;

	public ZipTask(Context context, StorageFile zipFile, StorageFile... sources) {
		super();
		this.context = context;
		this.zipFile = zipFile;
		this.sources = sources;
		// With no target given, default naming reads sources[0], so an empty sources array fails
		// here rather than in run.
		if (zipFile == null)
			this.zipFile = defaultZipFileBeside(sources);
	}

	@Override
	public void run() {
		startTime = System.currentTimeMillis();
		if (zipFile == null)
			throw new IllegalArgumentException("No zip file!");
		if (sources == null || sources.length == 0)
			throw new IllegalArgumentException("No files to compress: "
					+ sources);
		try {
			if (listener != null) listener.onComplete();
			// Write access and free space are checked against the directory that
			// findExistingAncestor returns for the target.
			StorageFile outputDirectory = FileUtils.findExistingAncestor(zipFile, null);
			if (outputDirectory == null || !outputDirectory.canWrite()) {
            	status.setError(FileError.UNABLE_CREATE_FILE);
                return;
            }

			FileUtils.scanFiles(sizeCounter, sources, status.getState());
			long totalSize = sizeCounter.getTotalSize();
			// Folders and symlinks are counted as well as files, because addEntry writes one entry
			// for each of them.
			int totalFiles = sizeCounter.getFileCount() + sizeCounter.getFolderCount() + sizeCounter.getSymlinkCount();

			long requiredSpace = AppUtils.getSpaceLeft(
					outputDirectory.getAbsolutePath(), totalSize);
			// A positive value is treated as the missing byte count and kept as the payload for
			// the message built below.
			if (requiredSpace > 0L) {
				status.setError(FileError.NOT_ENOUGH_SPACE);
				status.setPayload(Long.valueOf(requiredSpace));
				return;
			}

			// The scan above may already have set the done flag.
			if (status.isDone())
				return;

			// The renamer is consulted only when the target already exists; a null result stops
			// the task with no error.
			if (renamer != null && zipFile.exists()) {
				zipFile = renamer.map(zipFile);
				if (zipFile == null) {
					// Cancelled
					status.setDone(true);
					return;
				}
			}
			if (!FileUtils.createFile(zipFile)) {
				status.setError(FileError.UNABLE_CREATE_FILE);
				return;
			}
			zipCanonical = FileUtils.normalizePath(zipFile);
			if (listener != null)
				listener.onProgress(totalFiles, totalSize);

			ZipOutputStream zout = null;
			try {
				zout = new ZipOutputStream(new BufferedOutputStream(zipFile.openOutputStream()));
				for (StorageFile s : sources) {
					if (status.isDone())
						break;
					// Top-level entries are named by the source's own name, so paths inside the
					// archive are relative to the sources' parent.
					addEntry(zout, s, s.getName());
				}
			} finally {
				// Closing writes the zip's central directory; an exception from close fails the task.
				if (zout != null)
					zout.close();
			}

			// Dismissed ends up true only when the done flag is still clear here.
			status.setDismissed(status.isDone() ? false : true);
		} catch (Throwable t) {
			Logger.error(TAG, "compression failed", t);
			// An error set earlier is kept; otherwise the exception is reported as UNKNOWN_ERROR.
			if (status.getError() == null)
				status.setError(FileError.UNKNOWN_ERROR);
		} finally {
			if (listener != null) {
				if (status.getError() != null) {
					String msg;
					switch (status.getError()) {
					case UNABLE_CREATE_FILE:
						msg = context.getString(R.string.unable_create_file) + ":\n" + zipFile;
						break;
					case NOT_ENOUGH_SPACE:
						// The payload is a Long only on the NOT_ENOUGH_SPACE path, where it was
						// stored together with that error.
						long requiredSpace = (Long) status.getPayload();
						msg = context.getString(R.string.not_enough_space)
								+ "\n" + context.getString(R.string.required_space) + ": "
								+ FileUtils.formatSize(requiredSpace, null, AppUtils.maxFractionDigits);
						break;
					case UNKNOWN_ERROR:
						msg = context.getString(R.string.operation_failed);
						break;
					default:
						throw new IllegalArgumentException("Unk. error type: "
								+ status.getError());
					}
					status.setMessage(msg);
				}
				// The listener is given the status whether or not an error occurred; a message is
				// attached only for an error.
				listener.onError(status);
			}
			
			// The timestamp holds the elapsed milliseconds since run started, not a clock time.
			status.setTimestamp(System.currentTimeMillis() - startTime);
		}
	}

	@Override
	public Context getContext() {
		return context;
	}

	@Override
	public void setCallback(
			ProgressListener<DialogParams, ScopedLabel, OperationResult> callback) {
		this.listener = callback;
	}

	@Override
	public void cancelTask() {
	}

	@Override
	public OperationResult getOperationResult() {
		return status;
	}

	@Override
	public void setConflictResolver(FileMapper renamer) {
		this.renamer = renamer;
	}
	
	public StorageFile getZipFile() {
		return zipFile;
	}

	public static String defaultZipName(StorageFile[] sources) {
		String prefix;
		// One source gives its own name, for example folder "photos" gives "photos.zip"; several
		// sources use the first one's parent, for example "Docs.zip", or "root.zip" under "/".
		if (sources.length == 1) {
			StorageFile firstItem = sources[0];
			if (firstItem.isDirectory()) {
				prefix = firstItem.getName();
			} else {
				prefix = FileUtils.getBaseName(firstItem);
			}
			prefix += ".zip";
		} else {
			prefix = sources[0].parentStorageFile().getName();
			if ("/".equals(prefix))
				prefix = "root";
			prefix += ".zip";
		}

		// remove leading dots
		prefix = prefix.replaceAll("^\\.+", "");
		return prefix;
	}

	public static StorageFile zipFileIn(StorageFile parent, StorageFile[] sources) {
		return new StorageFile(parent, defaultZipName(sources));
	}
	
	public static StorageFile defaultZipFile(StorageFile[] sources) {
		return zipFileIn(sources[0].parentStorageFile(), sources);
	}

	public static StorageFile zipFileNamedIn(StorageFile zipDir, StorageFile[] sources) {
		StorageFile defaultFile = defaultZipFile(sources);
		// The name comes from the sources' parent folder but is placed in zipDir, and
		// buildUniqueName picks a name other than one already in use.
		return new StorageFile(zipDir, FileUtils.buildUniqueName(defaultFile));
	}

	public static StorageFile defaultZipFileBeside(StorageFile[] sources) {
		return zipFileNamedIn(sources[0].parentStorageFile(), sources);
	}

	private void addEntry(ZipOutputStream zout, StorageFile source, String entryName) {
		if (status.isDone())
			return;
		
		// The symlink test comes first, so a link to a folder is stored as a link entry and is not
		// followed.
		final boolean isSymlink = FileUtils.isSymlink(source);
		final boolean isDirectory = !isSymlink && source.isDirectory();
		final boolean isPlainFile = !isSymlink && source.isFile();
		// The trailing slash marks the entry as a directory in the zip format.
		if (isDirectory)
			entryName += "/";
		
		DialogParams dlgParams = new DialogParams(entryName, source.getAbsolutePath());
		TaskResult result = TaskResult.SUCCESS;
		boolean entryClosed = false;
		InputStream in = null;
		// Clearing here stops an error from an earlier entry from labelling this one.
		status.setError((FileError)null);
		try {
			long fileSize = source.length();
			if (listener != null)
				listener.onItemProgress(++entryCount, dlgParams, fileSize);
			
			ZipEntry entry = new ZipEntry(entryName);
			zout.putNextEntry(entry);
			
			if (isSymlink) {
				try {
					String symTarget = FileUtils.getNormalizedAbsolutePath(source);
					entry.setComment("symlink to: " + symTarget);
					// A link entry holds the magic bytes followed by the target path, encoded in
					// the platform default charset.
					zout.write(FileUtils.magicBytes);
					zout.write(symTarget.getBytes());
				} catch (Exception e) {
					result = TaskResult.FAILED;
					status.setError(FileError.WRITE_ERROR);
					Logger.error(TAG, "error inputting symlink: " + source, e);
				}
			} else if (isDirectory) {
				// the directory entry is finished before its children are added
				entryClosed = true;
				finishEntry(zout, dlgParams, result);
				
				StorageFile[] children = source.listStorageFiles();
				// An unlistable folder keeps its own entry but gets no children.
				if (children != null) {
					for (StorageFile s : children) {
						if (status.isDone())
							break;
						addEntry(zout, s, entryName + s.getName());
					}
				}
			} else if (isPlainFile) {
				// Don't copy into self!
				if (!isOutputFile(source)) {
					try {
						in = source.openInputStream();
						byte[] b = new byte[bufferSize];
						int c;
						// The file is read in chunks of bufferSize bytes, so a 5000-byte file
						// reports 2048, 2048 and 904 to onTotal; stopping midway leaves a partial
						// entry.
						while ((c = in.read(b)) != -1) {
							if (status.isDone()) {
								break;
							}
							zout.write(b, 0, c);
							if (listener != null)
								listener.onTotal(c);
						}
					} finally {
						if (in != null)
							try {
								// Close errors are ignored so that they can't turn a copied entry
								// into a failure.
								in.close();
							} catch (IOException e) {
							}
					}
				}
			}
		} catch (IOException ex) {
			// Runtime exceptions are not caught here; they reach run's catch after the finally
			// block has closed the entry.
			result = TaskResult.FAILED;
        	status.setError(FileError.WRITE_ERROR);
        	Logger.error(TAG, "error inputting file: " + source, ex);
		} finally {
			if (!entryClosed)
				finishEntry(zout, dlgParams, result);
		}
	}
	
	private boolean isOutputFile(StorageFile file) {
		return zipCanonical.equals(FileUtils.normalizePath(file));
	}
	
	private void finishEntry(ZipOutputStream zout, DialogParams dlgParams, TaskResult result) {
		if (zout != null) {
			try {
				zout.closeEntry();
			} catch (IOException e) {
				// Only the local result changes, so the report below shows the failure.
				result = TaskResult.FAILED;
				status.setError(FileError.WRITE_ERROR);
			}
		}
		
		if (listener != null) {
			if (status.isDone())
				result = TaskResult.CANCELED;
			ScopedLabel scopedLabel = new ScopedLabel(result, null);
			if (result.isFailure()) {
				String label = null;
				if (status.getError() != null) {
					switch (status.getError()) {
					case WRITE_ERROR:
						// WRITE_ERROR is the only error given a label; a failure with no error set
						// gets a null label.
						label = context.getString(R.string.unable_write_file)
								+ ":\n"
								+ dlgParams.getPath();
						break;
					
					default:
						throw new IllegalArgumentException("Unk. error type: "
								+ status.getError());
					}
				}

				scopedLabel.setLabel(label);
			}
			listener.onItemDone(entryCount, dlgParams, scopedLabel);
		}
		// Clearing keeps this entry's error out of the next entry and out of the final status that
		// run reports.
		status.setError((FileError)null);
	}
}
