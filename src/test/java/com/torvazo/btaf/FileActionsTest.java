/*
 * Drives the long-press item menu of the chooser opened on the app's own folder, writing real
 * files there and then checking the disk, Robolectric's media store and media scanner records,
 * dialogs, toasts and the listing. Each test writes its fixtures, calls open() to start the
 * chooser the way a host activity would and wait for the first listing, then calls menu() to
 * long-press an item and pick an entry by label. Work done off the main thread is awaited by
 * pumping the main looper: waitFor polls a condition, and watch runs one task at a time so it can
 * record every text the progress dialog shows. The chooser and view fields are set only by open(),
 * and every helper that reads the listing or the activity relies on them, so open() must run
 * first.
 */
package com.torvazo.btaf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.torvazo.btaf.items.PickerConfig;
import com.torvazo.btaf.ui.ChooserUtils;
import com.torvazo.common.FileUtils;
import com.torvazo.common.StorageFile;
import com.torvazo.common.beans.BrowserItem;
import com.torvazo.common.comps.ChooserView;
import com.iodroidapps.btaf.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** My folder's item menu (long press in ChooserActivity): open, details, rename, delete, unzip, send. */
@RunWith(RobolectricTestRunner.class)
public class FileActionsTest {

    /**
     * The app folder; tests write their fixtures here before open(), so the first listing already
     * contains them.
     */
    private File dir;
    /**
     * Set by open() and used to read started intents, the content resolver and strings.
     */
    private ChooserActivity chooser;
    /**
     * Set by open(); its adapter gives both the items and the list view that receives clicks.
     */
    private ChooserView view;

    @Before
    public void setUp() {
        PhoneSetup.phone();
        // The same folder that open() passes to the chooser as both its root and its initial path.
        dir = ChooserUtils.ensureAppDir();
    }

    @Test
    public void openOpensTheFileAsBrowsingDoes() throws Exception {
        File f = write(new File(dir, "note.txt"), "hello");
        open();
        menu("note.txt", R.string.open);
        // The Open entry starts a view intent for the file's URI, typed text/plain from the .txt
        // name.
        Intent viewIntent = shadowOf(chooser).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewIntent.getAction());
        assertEquals(Uri.fromFile(f), viewIntent.getData());
        assertEquals("text/plain", viewIntent.getType());
        AbsListView list = view.getAdapter().getHost().getAbsListView();
        int pos = view.getAdapter().getItems().indexOf(item("note.txt"));
        // A plain click on the same row must start an intent that filterEquals the menu's one,
        // meaning the same action, data, type, component and categories.
        list.performItemClick(null, pos, pos);
        assertTrue(viewIntent.filterEquals(shadowOf(chooser).getNextStartedActivity()));
    }

    @Test
    public void detailsOfAMediaFileShowWhatTheMediaStoreKnowsAndCopyNameAndPath() throws Exception {
        File f = write(new File(dir, "clip.mp4"), "0123456789");
        open();
        // The row's duration of 65000 ms should show as a text containing 1:05 (65 s is 1 min 5
        // s), and 1920 by 1080 as 1920x1080.
        index(f, "duration", 65000L, "width", 1920, "height", 1080);
        menu("clip.mp4", R.string.details);
        Map<String, View> rows = rows();
        assertEquals("clip.mp4", value(rows, "Name"));
        assertEquals(dir.getAbsolutePath(), value(rows, "Location"));
        assertEquals("video/mp4", value(rows, "Type"));
        // Ten ASCII characters are written as UTF-8, one byte each, hence 10 bytes.
        assertEquals("10 bytes", value(rows, "Size"));
        assertEquals(FileUtils.formatLastModified(new StorageFile(f.getAbsolutePath())), value(rows, "Last modified"));
        assertEquals("1920x1080", value(rows, "Resolution"));
        assertTrue(value(rows, "Duration"), value(rows, "Duration").contains("1:05"));
        ClipboardManager clip = (ClipboardManager) chooser.getSystemService(Context.CLIPBOARD_SERVICE);
        // tap() first moves the clock past the click throttle, so each copy button press counts.
        tap(rows.get("Name").findViewById(R.id.imageViewAction));
        assertEquals("clip.mp4", clip.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copied to clipboard", ShadowToast.getTextOfLatestToast());
        tap(rows.get("Location").findViewById(R.id.imageViewAction));
        // The Location row shows the folder, but its copy button puts the file's full path on the
        // clipboard.
        assertEquals(f.getAbsolutePath(), clip.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void detailsOfAFolderCountItsFilesFoldersAndSize() throws Exception {
        File album = new File(dir, "album");
        write(new File(album, "a.txt"), "12345");
        write(new File(album, "inner/b.txt"), "1234567");
        // Expected below: Files 2 (a.txt, inner/b.txt), Folders 1 (inner), Links 1, and Size 12 =
        // 5 + 7 bytes, so the link adds nothing to the size.
        Files.createSymbolicLink(new File(album, "link").toPath(), new File(album, "a.txt").toPath());
        open();
        menu("album", R.string.details);
        // The counting runs in the background; rows() is re-read on each poll because the row text
        // changes once counting ends.
        waitFor(() -> value(rows(), "Content").startsWith("Files: 2"));
        assertEquals("Files: 2\nFolders: 1\nLinks: 1", value(rows(), "Content"));
        assertEquals("12 bytes", value(rows(), "Size"));
    }

    @Test
    public void renameAppliesTheNewNameOnDiskInTheMediaStoreAndTheListing() throws Exception {
        File old = write(new File(dir, "old.mp4"), "x");
        open();
        menu("old.mp4", R.string.rename);
        Dialog d = ShadowDialog.getLatestDialog();
        EditText edit = find(d.getWindow().getDecorView(), EditText.class);
        assertEquals("old.mp4", edit.getText().toString());
        edit.setText("new.mp4");
        // The positive button applies the name that was typed into the field.
        button(d, DialogInterface.BUTTON_POSITIVE);
        idle();
        assertFalse(d.isShowing());
        assertFalse(old.exists());
        assertEquals("x", read(new File(dir, "new.mp4")));
        // The old path's media-store row is dropped and the new path is handed to the scanner.
        assertTrue(deleted(old));
        assertTrue(scanned(new File(dir, "new.mp4")));
        // The listing refreshes asynchronously, so it is polled instead of read at once.
        waitFor(() -> item("new.mp4") != null && item("old.mp4") == null);
    }

    @Test
    public void renameRefusesTakenEmptyAndInvalidNames() throws Exception {
        write(new File(dir, "old.txt"), "x");
        write(new File(dir, "taken.txt"), "y");
        open();
        menu("old.txt", R.string.rename);
        Dialog d = ShadowDialog.getLatestDialog();
        EditText edit = find(d.getWindow().getDecorView(), EditText.class);
        String invalid = "Invalid file name, avoid these characters:\n\t " + FileUtils.getInvalidCharsText();
        // Each pair is a name and its expected toast: a sibling's name, an empty name, and a name
        // containing '?' from the invalid set.
        String[][] cases = {{"taken.txt", "Exists file with same name"}, {"", invalid}, {"a?.txt", invalid}};
        for (String[] c : cases) {
            edit.setText(c[0]);
            button(d, DialogInterface.BUTTON_POSITIVE);
            idle();
            // The typed name doubles as the assertion message, so a failure shows which case
            // broke.
            assertEquals(c[0], c[1], ShadowToast.getTextOfLatestToast());
            // A refused name keeps the dialog open for another try.
            assertTrue(d.isShowing());
        }
        // The folder listing is sorted because File.list gives no order.
        assertEquals(Arrays.asList("old.txt", "taken.txt"), Arrays.asList(dir.list()).stream().sorted().collect(Collectors.toList()));
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().isEmpty());
    }

    @Test
    public void deleteRemovesAFileAfterConfirmation() throws Exception {
        File f = write(new File(dir, "gone.mp4"), "x");
        open();
        menu("gone.mp4", R.string.remove);
        Dialog d = ShadowDialog.getLatestDialog();
        // The confirmation dialog names the file by its absolute path.
        assertTrue(texts(d).contains(f.getAbsolutePath()));
        button(d, DialogInterface.BUTTON_POSITIVE);
        idle();
        assertFalse(f.exists());
        assertTrue(deleted(f));
        waitFor(() -> item("gone.mp4") == null);
    }

    @Test
    public void deleteRemovesAFolderWithEverythingInItShowingTheCounts() throws Exception {
        File box = new File(dir, "box");
        write(new File(box, "inner/a.txt"), "1");
        File b = write(new File(box, "b.mp4"), "2");
        write(new File(dir, "stay.txt"), "3");
        open();
        menu("box", R.string.remove);
        button(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        // watch keeps each distinct dialog text, so a short-lived frame with full progress is
        // still caught before the dialog closes.
        List<String> seen = watch(() -> !box.exists());
        assertTrue(seen.toString(), seen.stream().anyMatch(t -> t.contains("Delete system files") && t.contains("4/4") && t.contains("100%")));
        assertTrue(deleted(b));
        waitFor(() -> item("box") == null && item("stay.txt") != null);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void deleteReportsWhatCouldNotBeRemoved() throws Exception {
        // locked.txt sits one folder down, so the read-only fallback in lock() blocks only the ro
        // folder and leaves free.txt removable.
        File locked = write(new File(dir, "keep/ro/locked.txt"), "1");
        File free = write(new File(dir, "keep/free.txt"), "2");
        lock(locked);
        try {
            open();
            menu("keep", R.string.remove);
            button(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
            // The toast reports the removed count against the total.
            waitFor(() -> "Not removed all files (3/4)".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            // Runs even if the wait times out, so the file can be removed again afterwards.
            unlock(locked);
        }
        assertTrue(locked.exists());
        assertFalse(free.exists());
    }

    @Test
    public void unzipExtractsNextToTheZipWithProgressAndListsTheFiles() throws Exception {
        write(new File(dir, "note.txt"), "n");
        // Three entries, one.txt, a directory entry sub/ with no bytes, and sub/two.txt, which is
        // why the progress below counts 3/3.
        zip(new File(dir, "pack.zip"), "one.txt", "first", "sub/", "", "sub/two.txt", "second");
        open();
        // Decompress is offered only for the zip and not for a plain text file.
        assertFalse(menuLabels("note.txt").contains("Decompress"));
        menu("pack.zip", R.string.decompress);
        File two = new File(dir, "sub/two.txt");
        // The wait ends when two.txt holds the six bytes of "second".
        List<String> seen = watch(() -> two.length() == 6);
        assertTrue(seen.toString(), seen.get(0).contains("Preparing"));
        // collect() ends each TextView's text with a newline, so "two.txt\n" matches a view
        // showing just the entry's name.
        assertTrue(seen.toString(), seen.stream().anyMatch(t -> t.contains("Decompressing files")
                && t.contains("two.txt\n") && t.contains(two.getAbsolutePath()) && t.contains("3/3")));
        assertEquals("first", read(new File(dir, "one.txt")));
        waitFor(() -> item("one.txt") != null && item("sub") != null);
        // Files extracted into the open folder are highlighted in the listing.
        assertTrue(item("one.txt").isHighlighted());
        assertTrue(scanned(new File(dir, "one.txt")) && scanned(new File(dir, "sub/two.txt")));
    }

    @Test
    public void unzipAsksWhatToDoWithAnExistingName() throws Exception {
        write(new File(dir, "one.txt"), "old");
        zip(new File(dir, "pack.zip"), "one.txt", "new", "two.txt", "2");
        open();
        menu("pack.zip", R.string.decompress);
        // The conflict dialog appears only after extraction reaches one.txt, so the test polls for
        // its Keep both text.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && texts(ShadowDialog.getLatestDialog()).contains("Keep both"));
        Dialog ask = ShadowDialog.getLatestDialog();
        String t = texts(ask);
        assertTrue(t, t.contains("Already exists file") && t.contains("Overwrite") && t.contains("Skip") && t.contains("Apply to all"));
        // The neutral button keeps both: the existing one.txt stays "old" and the entry is written
        // as "one (1).txt".
        button(ask, DialogInterface.BUTTON_NEUTRAL);
        waitFor(() -> new File(dir, "two.txt").exists() && new File(dir, "one (1).txt").exists());
        assertEquals("old", read(new File(dir, "one.txt")));
        assertEquals("new", read(new File(dir, "one (1).txt")));
    }

    @Test
    public void unzipReportsShortStorageWithTheCodesMessage() throws Exception {
        zip(new File(dir, "pack.zip"), "one.txt", "first");
        // Registers 100 blocks with 0 free and 0 available for the parent of the app folder, so
        // any required size exceeds the free space.
        ShadowStatFs.registerStats(dir.getParentFile(), 100, 0, 0);
        open();
        menu("pack.zip", R.string.decompress);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Not enough space\nRequired space: "));
        // The space check stops extraction before any file is written.
        assertFalse(new File(dir, "one.txt").exists());
    }

    @Test
    public void renamingAFolderRescansItThroughTheMediaScanner() throws Exception {
        File a = write(new File(new File(dir, "pics"), "a.mp4"), "x");
        open();
        // Gives the file inside the folder a media-store row, so renaming the folder has a row to
        // drop.
        index(a);
        menu("pics", R.string.rename);
        Dialog d = ShadowDialog.getLatestDialog();
        find(d.getWindow().getDecorView(), EditText.class).setText("photos");
        button(d, DialogInterface.BUTTON_POSITIVE);
        idle();
        File moved = new File(dir, "photos/a.mp4");
        // Renaming the folder must rescan the moved file at its new path and drop the row kept
        // under the old path.
        waitFor(() -> scanned(moved) && deleted(a));
        waitFor(() -> item("photos") != null);
    }

    @Test
    public void sendOpensShipmentWithTheFile() throws Exception {
        File f = write(new File(dir, "note.txt"), "hello");
        open();
        menu("note.txt", R.string.send);
        Intent send = shadowOf(chooser).getNextStartedActivity();
        // Send hands the file to ShipmentActivity as a one-element list of URIs and closes the
        // chooser.
        assertEquals(ShipmentActivity.class.getName(), send.getComponent().getClassName());
        assertEquals(Arrays.asList(Uri.fromFile(f)), send.getParcelableArrayListExtra("uris-to-send"));
        assertTrue(chooser.isFinishing());
    }

    // ---- helpers -------------------------------------------------------------------------------

    /** Opens My folder as MainActivity.openMyFolder does and waits for the listing. */
    private void open() {
        // A bare host activity issues the start, and its recorded intent then builds the chooser,
        // so whatever startChooser puts in the intent reaches ChooserActivity.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        String path = ChooserUtils.ensureAppDir().getAbsolutePath();
        ChooserUtils.startChooser(host, PickerConfig.ofExplorer().setTitle("My folder").setSubtitle("")
                .setRootPath(path).setInitialPath(path), -1);
        chooser = Robolectric.buildActivity(ChooserActivity.class, shadowOf(host).getNextStartedActivity())
                .setup().visible().get();
        view = (ChooserView) chooser.findViewById(R.id.chooserView);
        // Waits for a non-empty listing, so every test needs at least one file in the folder
        // before calling open().
        waitFor(() -> view.getCurrentItem() != null && view.getCount() > 0);
    }

    /**
     * Finds an item by file name only; null lets waitFor check that an item has left the listing.
     */
    private BrowserItem item(String name) {
        for (BrowserItem it : view.getAdapter().getItems()) {
            if (new File(it.getPath()).getName().equals(name)) return it;
        }
        return null;
    }

    /** Long-presses the named item and picks the menu entry with the given label. */
    private void menu(String name, int label) {
        longPress(name);
        pick(chooser.getString(label));
    }

    private void longPress(String name) {
        AbsListView list = view.getAdapter().getHost().getAbsListView();
        BrowserItem it = item(name);
        assertNotNull(name + " listed", it);
        int pos = view.getAdapter().getItems().indexOf(it);
        // The long-click listener is called directly with no row view; the position is passed
        // again as the id.
        list.getOnItemLongClickListener().onItemLongClick(list, null, pos, pos);
        // Idling lets the menu dialog show, so it becomes the latest dialog for pick() or
        // menuLabels().
        idle();
    }

    private List<String> menuLabels(String name) {
        longPress(name);
        Dialog d = ShadowDialog.getLatestDialog();
        ListView list = find(d.getWindow().getDecorView(), ListView.class);
        List<String> labels = new ArrayList<>();
        // Entries are read back as strings, which is what the menu adapter holds here.
        for (int i = 0; i < list.getCount(); i++) labels.add((String) list.getItemAtPosition(i));
        // The menu is dismissed so it does not linger as the latest dialog.
        button(d, DialogInterface.BUTTON_NEGATIVE);
        idle();
        return labels;
    }

    /** Picks an entry of the latest choice dialog by its text. */
    private void pick(String text) {
        ListView list = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        for (int i = 0; i < list.getCount(); i++) {
            if (text.equals(list.getItemAtPosition(i))) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        // A missing label fails the test instead of passing silently.
        throw new AssertionError("no entry " + text);
    }

    /** The rows of the latest item-list dialog, by title, rendered as the dialog renders them. */
    private static Map<String, View> rows() {
        idle();
        ListView list = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        Map<String, View> rows = new HashMap<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows come straight from the adapter with no recycled view, so rows off screen are
            // included; a repeated title would keep only the last row.
            View row = list.getAdapter().getView(i, null, list);
            rows.put(((TextView) row.findViewById(R.id.textViewTitle)).getText().toString(), row);
        }
        return rows;
    }

    private static String value(Map<String, View> rows, String title) {
        assertNotNull(title + " in " + rows.keySet(), rows.get(title));
        return ((TextView) rows.get(title).findViewById(R.id.textViewValue)).getText().toString();
    }

    /** A tap as a user makes it, after the click throttle's first 250 ms. */
    private static void tap(View v) {
        // Advances 300 ms on the simulated clock, more than the 250 ms in which the throttle drops
        // clicks.
        ShadowSystemClock.advanceBy(Duration.ofMillis(300));
        assertTrue(v.performClick());
        idle();
    }

    /**
     * The cast fails if the latest dialog is not an AlertDialog.
     */
    private static void button(Dialog d, int which) {
        ((AlertDialog) d).getButton(which).performClick();
    }

    /**
     * Indexes a video in Robolectric's media store as the scanner would; that store names new rows
     * itself, so the path is set by an update.
     */
    private void index(File f, Object... columnsAndValues) {
        ContentValues cv = new ContentValues();
        cv.put(MediaStore.MediaColumns.DISPLAY_NAME, f.getName());
        cv.put(MediaStore.MediaColumns.RELATIVE_PATH, "Movies/");
        // Extra columns come as name and value pairs, each value stored as text.
        for (int i = 0; i < columnsAndValues.length; i += 2) cv.put((String) columnsAndValues[i], columnsAndValues[i + 1].toString());
        Uri row = chooser.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, cv);
        cv.clear();
        cv.put(MediaStore.MediaColumns.DATA, f.getAbsolutePath());
        // The DATA path can only be set by an update on the new row, which must touch exactly one
        // row.
        assertEquals(1, chooser.getContentResolver().update(row, cv, null, null));
    }

    /** Whether the media store was asked to drop the file's row (Robolectric's store drops rows by id only). */
    private boolean deleted(File f) {
        // Matches any recorded delete whose selection arguments include the file's absolute path.
        return shadowOf(chooser.getContentResolver()).getDeleteStatements().stream()
                .anyMatch(st -> st.getSelectionArgs() != null && Arrays.asList(st.getSelectionArgs()).contains(f.getAbsolutePath()));
    }

    /** Whether the file was handed to the media scanner. */
    private static boolean scanned(File f) {
        // Compares absolute paths, so the file must be given the way the app scans it.
        return ShadowMediaScannerConnection.getSavedPaths().contains(f.getAbsolutePath());
    }

    /**
     * Runs the main looper one task at a time, noting each new text of the showing dialog, until
     * done holds and the progress dialog seen has closed.
     */
    private static List<String> watch(BooleanSupplier done) {
        List<String> seen = new ArrayList<>();
        // Allows 10 s, twice waitFor's limit, since it steps one task at a time.
        long end = System.currentTimeMillis() + 10000;
        // Keeps going while nothing has been seen, the latest dialog still shows, done is false,
        // or tasks are still queued.
        while (seen.isEmpty() || ShadowDialog.getLatestDialog().isShowing() || !done.getAsBoolean()
                || !shadowOf(Looper.getMainLooper()).isIdle()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out: " + seen);
            // An idle looper means background threads have yet to post, so sleep briefly instead
            // of spinning.
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                nap();
                continue;
            }
            shadowOf(Looper.getMainLooper()).runOneTask();
            Dialog d = ShadowDialog.getLatestDialog();
            String t = d != null && d.isShowing() ? texts(d) : null;
            // A text is added only when it differs from the last one, so repeated frames collapse
            // into one entry.
            if (t != null && (seen.isEmpty() || !seen.get(seen.size() - 1).equals(t))) seen.add(t);
        }
        return seen;
    }

    /** Makes a file that even root cannot remove (for another user: its folder read-only). */
    private static void lock(File f) throws Exception {
        // chattr +i needs privileges; if it exits nonzero, the parent folder is made read-only
        // instead.
        if (new ProcessBuilder("chattr", "+i", f.getPath()).start().waitFor() != 0) f.getParentFile().setWritable(false);
    }

    private static void unlock(File f) throws Exception {
        // Both steps run whichever way lock() took, and the first is harmless if chattr never
        // applied.
        new ProcessBuilder("chattr", "-i", f.getPath()).start().waitFor();
        f.getParentFile().setWritable(true);
    }

    private static void zip(File f, String... namesAndTexts) throws Exception {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(f))) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                out.putNextEntry(new ZipEntry(namesAndTexts[i]));
                // An entry given an empty text, such as a directory name, gets zero bytes.
                out.write(namesAndTexts[i + 1].getBytes("ISO-8859-1"));
                out.closeEntry();
            }
        }
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    /**
     * Depth-first search that returns the first view of the type, or null when there is none.
     */
    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type);
                if (t != null) return t;
            }
        }
        return null;
    }

    private static String texts(Dialog d) {
        StringBuilder sb = new StringBuilder();
        collect(d.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        // Skips hidden and gone views together with their children.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
        }
    }

    private static void idle() {
        ShadowLooper.idleMainLooper();
    }

    private static void waitFor(BooleanSupplier cond) {
        // Checks the condition before each pass, idles the looper, then naps so background work
        // can post its results.
        long end = System.currentTimeMillis() + 5000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            idle();
            nap();
        }
        // One more idle runs whatever the step that met the condition posted.
        idle();
    }

    private static void nap() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private static File write(File f, String text) throws Exception {
        // Missing parent folders are created, so nested paths like inner/b.txt can be written
        // directly.
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(text.getBytes("UTF-8"));
        }
        return f;
    }

    @Test
    public void unzipMakesFoldersTheZipLeavesOutAndLetsGoOfTheZip() throws Exception {
        File pack = new File(dir, "pack.zip");
        // The zip has no entry for sub/, so extraction has to create that folder itself.
        zip(pack, "one.txt", "first", "sub/two.txt", "second");
        open();
        menu("pack.zip", R.string.decompress);
        waitFor(() -> item("one.txt") != null);
        assertEquals("second", read(new File(dir, "sub/two.txt")));
        // Every open descriptor of this process is listed under /proc/self/fd; none may resolve to
        // the zip, meaning its stream was closed once extraction ended.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            assertFalse(fd.getCanonicalPath(), pack.getCanonicalPath().equals(fd.getCanonicalPath()));
        }
    }
}
