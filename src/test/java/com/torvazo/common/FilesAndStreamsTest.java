/*
 * Calls the shared helpers in com.torvazo.common directly: unit constants, a ranged stream read,
 * file-handler lookup by path, and StorageFile on a second storage root. Each test sets up through
 * Robolectric shadows only the Android state its call needs.
 */
package com.torvazo.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import com.torvazo.common.chooser.ByteUnit;
import com.torvazo.common.chooser.TimeUnit2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;

/** The common helpers for files, streams and units, called as the app's screens and jobs call them. */
@RunWith(RobolectricTestRunner.class)
public class FilesAndStreamsTest {

    @Test
    public void largeUnitsKeepTheirSize() {
        // 1 << 40 is 1,099,511,627,776 bytes.
        assertEquals(1L << 40, ByteUnit.TB.multiplier);
        // 30 days is 2,592,000,000 ms, above the int maximum of 2,147,483,647, so the constants
        // must be computed as long. A year here is 12 such months (31,104,000,000).
        assertEquals(30 * 86_400_000L, TimeUnit2.MONTHS.millis);
        assertEquals(12 * 30 * 86_400_000L, TimeUnit2.YEARS.millis);
    }

    @Test
    public void rangeReadFromStreamThatSkipsLittle() throws IOException {
        byte[] data = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
        // skip moves at most one byte per call, so readBytes has to keep skipping until it reaches
        // the start offset.
        FilterInputStream slow = new FilterInputStream(new ByteArrayInputStream(data)) {
            @Override
            public long skip(long n) throws IOException {
                return super.skip(Math.min(n, 1));
            }
        };
        // Start 3 and end 6 give bytes 3, 4 and 5, so the end is exclusive.
        assertArrayEquals(new byte[]{3, 4, 5}, StreamUtils.readBytes(slow, 3, 6, true, 8, null));
    }

    @Test
    public void handlersOfAFileAreFoundByItsUri() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName viewer = new ComponentName("org.example.viewer", "org.example.viewer.View");
        // This filter describes a viewer that takes VIEW intents for file or content URIs of type
        // text/plain.
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("file");
        filter.addDataScheme("content");
        try {
            filter.addDataType("text/plain");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new AssertionError(e);
        }
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, filter);
        File notes = new File(app.getFilesDir(), "notes.txt");
        assertTrue(notes.createNewFile());

        // The filter requires text/plain, so the lookup for a .txt path must carry that type for
        // the one viewer to match.
        assertEquals(1, AppUtils.queryFileHandlers(app.getPackageManager(), notes.getPath()).size());
    }

    @Test
    public void documentsOnACard() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        // Clearing the cached roots makes getAllStorages read the storages again.
        ReflectionHelpers.setStaticField(StorageFile.class, "storageRoots", null);
        StorageFile card = StoragePaths.getAllStorages(app)[1];
        // Replying with the card's own file URI grants access to the card.
        assertTrue(StorageFile.handlePermissionReply(card, new Intent().setData(Uri.fromFile(card))));

        // Sending a file that is gone reports it missing and creates nothing on the card.
        try {
            new StorageFile(card, "gone/notes.txt").openInputStream();
            fail("opened a missing file");
        } catch (FileNotFoundException expected) {
        }
        // Opening a file for reading must not create its missing parent folder.
        assertFalse(new File(card, "gone").exists());

        // A file marked for deletion at exit is still there until then.
        StorageFile kept = new StorageFile(card, "kept.txt");
        assertTrue(kept.createNewFile());
        kept.deleteOnExit();
        assertTrue(kept.exists());
    }
}
