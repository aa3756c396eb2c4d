/*
 * Extracts a zip archive into a destination folder on a worker thread, reporting progress to an
 * optional listener and recording the outcome in one OperationResult. run() checks the source,
 * write access and free space, optionally remaps a clashing destination through the FileMapper,
 * then passes each entry to extractEntry. The result's done flag acts as the stop signal: once
 * set, no further entries or buffers are processed and the entry in progress is reported as
 * canceled. extractEntry clears the error after each entry, so the error seen by run()'s finally
 * block comes only from the setup checks or an escaping exception.
 */
package com.torvazo.common;

import android.content.Context;

import com.torvazo.common.beans.DialogParams;
import com.torvazo.common.beans.OperationResult;
import com.torvazo.common.beans.ScopedLabel;
import com.torvazo.common.chooser.FileError;
import com.torvazo.common.chooser.FileMapper;
import com.torvazo.common.chooser.ProgressListener;
import com.torvazo.common.chooser.TaskResult;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipExtractor extends BaseWorkerThread {

    private static final String TAG = ZipExtractor
            .class
            .getName();

    private final Context context;
    private final StorageFile sourceFile;
    private StorageFile destFile;

    /**
     * Shared by run() and extractEntry: holds the error code, its payload, the done flag used to
     * stop, and the elapsed time.
     */
    private final OperationResult<FileError> status = new OperationResult<>();

    /**
     * Size in bytes of each read from an entry's stream while copying.
     */
    private int bufferSize = 2048;

    private ProgressListener<DialogParams, ScopedLabel, OperationResult> progressListener;
    private FileMapper conflictResolver;
    private long startTime;
    private boolean resolveConflicts;
    /**
     * When true, each successfully extracted entry is registered with the media store.
     */
    private boolean scanMedia = true;

    /**
     * Index of the entry last reported to the listener; it is pre-incremented, so the first entry
     * gets 0, and entries skipped by the conflict resolver still use up an index.
     */
    private int entryIndex = -1;

    /**
     * A null destDir is replaced by a uniquely named folder beside the zip, named after the zip.
     */
    public ZipExtractor(Context context, StorageFile sourceZip, StorageFile destDir) {
        this.context = context;
        this.sourceFile = sourceZip;
        this.destFile = destDir;

        if (destDir == null) {
            destFile = defaultDestination(this.sourceFile);
        }
    }

    @Override
    public void run() {

        startTime = System.currentTimeMillis();

        // These checks sit outside the try, so their exceptions leave run() without the listener
        // being told and without a timestamp.
        if (sourceFile == null || !sourceFile.exists()) {
            throw new IllegalArgumentException("Zip not found: " + sourceFile);
        }
        if (destFile == null) {
            throw new IllegalArgumentException("No dest file!");
        }
        try {
            if (progressListener != null) progressListener.onComplete();

            // Space and write access are checked on the folder returned by findExistingAncestor,
            // since destFile itself is only created further down.
            StorageFile targetDir = FileUtils.findExistingAncestor(destFile, null);
            if (targetDir == null || !targetDir.canWrite()) {
                status.setError(FileError.UNABLE_CREATE_FILE);
                return;
            }

            // Reserves one and a half times the archive size, e.g. a 40,000,000-byte zip needs
            // 60,000,000 bytes; a positive result from getSpaceLeft is taken as a shortfall and
            // kept as payload for the error message.
            long requiredSpace = (long) (sourceFile.length() * 1.5f);
            long recoverableSpace = AppUtils.getSpaceLeft(targetDir.getAbsolutePath(), requiredSpace);
            if (recoverableSpace > 0) {
                status.setError(FileError.NOT_ENOUGH_SPACE);
                status.setPayload(recoverableSpace);
                return;
            }

            if (status.isDone()) {
                return;
            }

            //resolve conflicts of the extraction folder
            if (resolveConflicts && conflictResolver != null && destFile.exists()) {
                // A null mapping is treated as cancellation: done is set and no error is recorded,
                // so the finally block reports without a message.
                destFile = conflictResolver.map(destFile);
                if (destFile == null) {
                    status.setDone(true);
                    return;
                }
            }

            if (!FileUtils.makeDirectories(destFile)) {
                status.setError(FileError.UNABLE_CREATE_FILE);
                return;
            }

            try (ZipFile zip = new ZipFile(sourceFile)) {

                // The listener first receives the entry count and the space estimate, not the
                // uncompressed size.
                if (progressListener != null) {
                    int items = zip.size();
                    progressListener.onProgress(items, requiredSpace);
                }

                Enumeration<? extends ZipEntry> entries = zip.entries();

                // The done check lets a cancellation stop the walk between entries.
                while (entries.hasMoreElements() && !status.isDone()) {
                    extractEntry(zip, entries.nextElement(), destFile);
                }
            }
            // Dismissed marks a walk that ended without the done flag being set.
            status.setDismissed(!status.isDone());

        } catch (Throwable e) {
            Logger.error(TAG, "decompression failed", e);
            // An error set before the exception is kept, so its specific message is shown.
            if (status.getError() == null) {
                status.setError(FileError.UNKNOWN_ERROR);
            }
        } finally {
            if (progressListener != null) {
                if (status.getError() != null) {
                    String errorLabel;
                    // Maps the three errors run() itself sets to messages; any other code reaching
                    // here throws from the finally block.
                    switch (status.getError()) {
                        case UNABLE_CREATE_FILE: {
                            errorLabel = context.getString(R.string.unable_create_file) + ":\n" + destFile;
                            break;
                        }
                        case NOT_ENOUGH_SPACE: {
                            // The payload is the shortfall stored by the space check, shown as the
                            // required space.
                            long recoverable = (Long) status.getPayload();
                            errorLabel = context.getString(R.string.not_enough_space)+
                                    "\n"+
                                    context.getString(R.string.required_space) +
                                    ": " +
                                    FileUtils.formatSize(recoverable, null, AppUtils.maxFractionDigits);
                            break;
                        }
                        case UNKNOWN_ERROR: {
                            errorLabel = context.getString(R.string.operation_failed);
                            break;
                        }
                        default: {
                            throw new IllegalArgumentException("Unk. error type: " + status.getError());
                        }
                    }
                    status.setMessage(errorLabel);
                }
                // Called on success too, with a null error and no message set here.
                progressListener.onError(status);
            }
            // Elapsed milliseconds since run() began.
            status.setTimestamp(System.currentTimeMillis() - this.startTime);
        }
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public void setCallback(ProgressListener<DialogParams, ScopedLabel, OperationResult> progressListener) {
        this.progressListener = progressListener;
    }

    @Override
    public void cancelTask() {
    }

    @Override
    public OperationResult getOperationResult() {
        return status;
    }

    @Override
    public void setConflictResolver(FileMapper conflictResolver) {
        this.conflictResolver = conflictResolver;
    }

    public static String sanitizeName(StorageFile zipFile) {
        // Strips leading dots so the folder is not hidden, e.g. a base name "..data" becomes
        // "data"; a blank result falls back to "unzipped".
        String folderName = FileUtils.getBaseName(zipFile).replaceAll("^\\.+", "");
        if (AppUtils.isBlank(folderName)) {
            folderName = "unzipped";
        }
        return folderName;
    }

    public static StorageFile childFile(StorageFile root, StorageFile zipFile) {
        return new StorageFile(root, sanitizeName(zipFile));
    }

    public static StorageFile siblingDir(StorageFile zipFile) {
        return childFile(zipFile.parentStorageFile(), zipFile);
    }

    public static StorageFile buildTargetFile(StorageFile dir, StorageFile zipFile) {
        // The unique name is worked out against the folder beside the zip, then placed under dir;
        // defaultDestination passes the zip's own parent, so both match there.
        String name = FileUtils.buildUniqueName(siblingDir(zipFile));
        return new StorageFile(dir, name);
    }

    public static StorageFile defaultDestination(StorageFile sourceFile) {
        return buildTargetFile(sourceFile.parentStorageFile(), sourceFile);
    }

    /**
     * Compares canonical paths so ".." segments in an entry name are resolved first; the added
     * separator stops "/out/ab" counting as inside "/out/a". A path that cannot be resolved counts
     * as outside.
     */
    private static boolean isInsideFolder(StorageFile folder, StorageFile file) {
        try {
            String base = folder.getCanonicalPath();
            String path = file.getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return path.equals(base) || path.startsWith(prefix);
        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * Writes one entry under extractFolder and reports it to the listener as one item; failures
     * are recorded as READ_ERROR on status, reported, then cleared in the outer finally.
     */
    private void extractEntry(ZipFile zip, ZipEntry e, StorageFile extractFolder) {
        if (status.isDone()) return;

        StorageFile file = new StorageFile(extractFolder, e.getName());
        DialogParams entry = new DialogParams(e.getName(), file.getAbsolutePath());
        boolean insideFolder = isInsideFolder(extractFolder, file);

        // Only entries that resolve inside the folder are offered to the resolver; a null mapping
        // skips the entry, reported as a zero-size canceled item.
        if (insideFolder && conflictResolver != null && file.exists()) {
            file = conflictResolver.map(file);
            if (file == null) {
                if (progressListener != null) progressListener.onItemProgress(++entryIndex, entry, 0);
                if (progressListener != null) progressListener.onItemDone(entryIndex, entry, new ScopedLabel().setScope(TaskResult.CANCELED));
                return;
            }
        }

        // Rebuilt so the listener sees the path after any remapping.
        entry = new DialogParams(e.getName(), file.getAbsolutePath());

        TaskResult result = TaskResult.SUCCESS;

        try {
            long fileSize = e.getSize();
            if (progressListener != null) progressListener.onItemProgress(++entryIndex, entry, fileSize);

            // An entry whose name escapes the folder, such as one starting with "../", is rejected
            // before anything is written.
            if (!insideFolder) {
                Logger.error(TAG, "entry outside extraction folder: " + e.getName(), null);
                result = TaskResult.FAILED;
                status.setError(FileError.READ_ERROR);
                return;
            }

            if (e.isDirectory()) {
                // An existing folder is not a failure, since mkdir returns false for it.
                if (!file.mkdir() && !file.exists()) {
                    result = TaskResult.FAILED;
                    status.setError(FileError.READ_ERROR);
                }
                return;
            }

            InputStream in = null;
            OutputStream out = null;

            try {
                in = zip.getInputStream(e);

                boolean isSymlink = false;

                //Small entries that start with the magic bytes hold a symlink target.
                if (fileSize <= 100 * 1024) {
                    // Reads only as many bytes as the marker to test for it.
                    int readLen = FileUtils.magicBytes.length;
                    byte[] buff = new byte[readLen];
                    in.read(buff);

                    if (isSymlink = Arrays.equals(buff, FileUtils.magicBytes)) {
                        // The rest of the entry, up to 100 KiB in all, is read as the link target
                        // text.
                        buff = new byte[(100 * 1024) - readLen];
                        int len = in.read(buff);

                        String symlink = new String(buff, 0, len);
                        if (!status.isDone()) {
                            StringBuilder err = new StringBuilder();
                            boolean created = FileUtils.createSymlink(symlink, file.getAbsolutePath(), err);
                            // A failed link counts as a failure only when createSymlink wrote a
                            // reason into err.
                            if (!created && err.length() > 0) {
                                result = TaskResult.FAILED;
                                status.setError(FileError.READ_ERROR);
                            }
                        }

                    } else {
                        // Not a link: the stream is reopened because the marker test consumed the
                        // first bytes, which must still be written.
                        in.close();
                        in = zip.getInputStream(e);
                    }
                }
                if (!isSymlink) {
                    // A zip need not hold an entry for each folder, so the entry's folder is made here.
                    file.parentStorageFile().mkdirs();
                    out = file.openOutputStream();
                    byte[] data = new byte[bufferSize];
                    int read;
                    // The done check lets a cancellation stop a large entry mid-copy; each chunk's
                    // byte count is passed to onTotal.
                    while ((read = in.read(data)) != -1 && !status.isDone()) {
                        out
                                .write(data, 0, read);
                        if (progressListener != null) {
                            progressListener.onTotal(read);
                        }
                    }
                }

            } catch (IOException ioe) {
                Logger.error(TAG, "error extracting file: " + file, ioe);
                result = TaskResult.FAILED;
                status.setError(FileError.READ_ERROR);

            } finally {

                // Close errors are ignored so that both streams get closed.
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e2) { }
                }
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e2) { }
                }
                // Runs for files and links that succeeded; folders and rejected entries return
                // before this try and are never scanned.
                if (result == TaskResult.SUCCESS && scanMedia) {
                    MediaStoreHelper.insertMediaIdOfFile(context.getContentResolver(), file);
                    MediaStoreHelper.scanFiles(context, new StorageFile[] { file });
                }
            }

        } finally {
            if (progressListener != null) {
                // A set done flag overrides the result, so the entry in progress is reported as
                // canceled.
                if (status.isDone()) {
                    result = TaskResult.CANCELED;
                }
                ScopedLabel scopedLabel = new ScopedLabel(result, null);

                if (result.isFailure()) {
                    String errorLabel = null;
                    if (status.getError() != null) {
                        // Only READ_ERROR is expected here; any other code throws.
                        switch (status.getError()) {
                            case READ_ERROR: {
                                errorLabel = context.getString(R.string.unable_read_file) + ":\n" + entry.getName();
                                break;
                            }
                            default: {
                                throw new IllegalArgumentException("Unk. error type: " + status.getError());
                            }
                        }
                    }
                    scopedLabel.setLabel(errorLabel);
                }
                progressListener.onItemDone(entryIndex, entry, scopedLabel);
            }
            // Cleared whether or not a listener exists, so one entry's error never carries into
            // the next entry or into run().
            status.setError(null);
        }
    }
}
