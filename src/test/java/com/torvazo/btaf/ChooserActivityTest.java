/*
 * Drives ChooserActivity under Robolectric through the intent that ChooserUtils.startChooser
 * builds, in explorer mode and in picker mode, and checks the listing, icons, navigation, opening
 * files, selection, view modes, sorting, creating entries, switching storage and the
 * installed-apps listing. Each test writes files into the app's folder, stores a design and sort
 * order through ChooserPrefs, and then opens the screen with explorer() or picker(). Both block in
 * waitLoaded until the path bar's last tag names the expected folder and the loading panel is
 * gone. The tests then act through helpers that find rows by their first text and tap views after
 * advancing the main looper; waitFor alternates advancing the looper clock with real sleeps, for
 * up to eight seconds.
 */
package com.torvazo.btaf;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.iodroidapps.btaf.R;
import com.torvazo.btaf.items.PickerConfig;
import com.torvazo.btaf.ui.ChooserPrefs;
import com.torvazo.btaf.ui.ChooserUtils;
import com.torvazo.common.AppDialog;
import com.torvazo.common.StorageFile;
import com.torvazo.common.StoragePaths;
import com.torvazo.common.beans.BrowserItem;
import com.torvazo.common.beans.FileEntry;
import com.torvazo.common.chooser.ChooserDesign;
import com.torvazo.common.chooser.SortOrder;
import com.torvazo.common.comps.ChooserView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/** "My folder" and the file picker, opened the way the app opens ChooserActivity. */
@RunWith(RobolectricTestRunner.class)
public class ChooserActivityTest {

    private Application app;
    /**
     * The app's own folder, as ChooserUtils.ensureAppDir returns it; most tests fill it and open
     * the screen on it.
     */
    private StorageFile appDir;
    /**
     * Controller of the last screen opened by open(); browse() uses it to destroy the screen
     * explicitly.
     */
    private ActivityController<ChooserActivity> screen;

    @Before
    public void phone() throws Exception {
        app = PhoneSetup.phone();
        ChooserUtils.reset(app);
        // Fetched after ChooserUtils.reset so that it is the folder of this test's fresh phone.
        appDir = ChooserUtils.ensureAppDir();
        // A new process reads the storage roots afresh; Robolectric gives each test new folders.
        Field roots = StorageFile.class.getDeclaredField("storageRoots");
        roots.setAccessible(true);
        // The field is static, so it is cleared through reflection with a null receiver.
        roots.set(null, null);
    }

    /** Opens ChooserActivity with the intent ChooserUtils.startChooser sends, once {@code opens} is listed. */
    private ChooserActivity open(PickerConfig config, int requestCode, File opens) throws Exception {
        // A bare host activity exists only so that the intent startChooser starts can be captured
        // from its shadow.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ChooserUtils.startChooser(host, config, requestCode);
        // The screen is built from that captured intent, so its extras are exactly those the app
        // sends; visible() lays out the rows so that names() can read them.
        screen = Robolectric.buildActivity(ChooserActivity.class, shadowOf(host).getNextStartedActivity()).setup().visible();
        // Only the folder's last segment is compared with the path bar, e.g. appDir.getName() for
        // the app's folder.
        waitLoaded(screen.get(), opens.getName());
        return screen.get();
    }

    /** Main's "My folder": explorer mode on the app's folder. */
    private ChooserActivity explorer() throws Exception {
        // Root and initial path are both appDir, and the request code is -1, unlike picker's 10.
        return open(PickerConfig.ofExplorer().setTitle("My folder").setSubtitle("")
                .setRootPath(appDir.getPath()).setInitialPath(appDir.getPath()), -1, appDir);
    }

    /** Send's examine button: the picker, on the folder kept from the last pick. */
    private ChooserActivity picker(PickerConfig config, String kept, File opens) throws Exception {
        // kept may be null (a first pick) or even a file path; opens names the folder the screen
        // is expected to settle on.
        return open(config.setSubtitle("").setInitialPath(kept), 10, opens);
    }

    private ChooserActivity picker() throws Exception {
        return picker(PickerConfig.ofFiles(), appDir.getPath(), appDir);
    }

    private static void idle(long ms) {
        // Advances the paused main looper's clock by ms and runs every post that falls due in that
        // window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The deadline is wall-clock time, because the condition can depend on work that advancing
        // the looper alone does not finish.
        long end = System.currentTimeMillis() + 8000;
        while (!condition.getAsBoolean()) {
            // Fails with "timed out" only once the eight seconds have passed; each round before
            // that idles 20 ms of looper time and then sleeps 20 ms of real time.
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle(20);
            Thread.sleep(20);
        }
        // One more idle after success lets posts queued by the change just observed run before the
        // caller checks the screen.
        idle(50);
    }

    /** Waits until the listing of the folder named {@code name} is complete. */
    private static void waitLoaded(Activity a, String name) throws InterruptedException {
        try {
            // Both conditions must hold at once: the path bar must end with the name, and the
            // prepare panel must be GONE. Otherwise a screen still loading, or one showing the
            // previous folder, would pass.
            waitFor(() -> name.equals(lastPathTag(a)) && a.findViewById(R.id.linearLayoutPrepare).getVisibility() == View.GONE);
        } catch (AssertionError e) {
            // Rethrows with the tags actually shown, e.g. "showing [sdcard], not docs", instead of
            // a bare timeout.
            throw new AssertionError("showing " + texts(a.findViewById(R.id.linearLayoutPath)) + ", not " + name);
        }
    }

    private static String lastPathTag(Activity a) {
        List<String> tags = texts(a.findViewById(R.id.linearLayoutPath));
        // Returns null for an empty path bar; name.equals(null) is false, so waiting goes on.
        return tags.isEmpty() ? null : tags.get(tags.size() - 1);
    }

    private static ChooserView chooser(Activity a) {
        return a.findViewById(R.id.chooserView);
    }

    /** Visible views of a tree, depth first. */
    private static <T extends View> List<T> views(View view, Class<T> type, List<T> out) {
        // A view that is not VISIBLE is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return out;
        // For View.class only views with a click listener are collected, so views(menu,
        // View.class) yields the menu's tappable options in depth-first order.
        if (type.isInstance(view) && (type != View.class || view.hasOnClickListeners())) out.add(type.cast(view));
        // The ViewGroup check is part of the loop condition, so a leaf view runs zero iterations.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            views(((ViewGroup) view).getChildAt(i), type, out);
        }
        return out;
    }

    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        for (TextView t : views(view, TextView.class, new ArrayList<>())) out.add(t.getText().toString());
        return out;
    }

    /** The first text of each row of the listing, as laid out on screen. */
    private static List<String> names(Activity a) {
        AbsListView list = chooser(a).getCurrentAbsListView();
        List<String> names = new ArrayList<>();
        // Reads only the rows currently laid out as children, not the whole adapter; get(0) is
        // each row's first visible text, which is the name shown without its extension, e.g.
        // "notes" for notes.txt.
        for (int i = 0; i < list.getChildCount(); i++) names.add(texts(list.getChildAt(i)).get(0));
        return names;
    }

    private static View row(Activity a, String name) {
        // The child index found here matches the index used by row(), because both walk the same
        // list children in order.
        int i = names(a).indexOf(name);
        assertTrue("no " + name + " in " + names(a), i >= 0);
        return chooser(a).getCurrentAbsListView().getChildAt(i);
    }

    private static void tapRow(Activity a, String name) {
        AbsListView list = chooser(a).getCurrentAbsListView();
        // Converts the child to its adapter position, which is passed both as position and as id.
        int pos = list.getPositionForView(row(a, name));
        list.performItemClick(row(a, name), pos, pos);
        idle(50);
    }

    /** A tap after the throttle window of ThrottledClickListener. */
    private static void tap(View view) {
        // Idles 300 ms first so that this tap does not fall inside the throttle window of the
        // previous one; performClick must return true, meaning a listener took the click.
        idle(300);
        assertTrue(view.performClick());
        idle(50);
    }

    /** Taps the clickable view that shows {@code text}. */
    private static void tapText(View root, String text) {
        for (TextView t : views(root, TextView.class, new ArrayList<>())) {
            if (!t.getText().toString().equals(text)) continue;
            View v = t;
            while (!v.hasOnClickListeners()) v = (View) v.getParent();
            tap(v);
            return;
        }
        // Lists every visible text of the root so that a missing label is easy to spot.
        throw new AssertionError("no " + text + " in " + texts(root));
    }

    private View menu() {
        // The toolbar menus open as popup windows, so the latest one's content view is the menu
        // just shown.
        return shadowOf(app).getLatestPopupWindow().getContentView();
    }

    private static AppDialog dialog() {
        return (AppDialog) ShadowDialog.getLatestDialog();
    }

    /** The labels of the latest dialog's list; taps the one given, if any. */
    private static List<Object> dialogItems(String tap) {
        // The dialog's container holds the ListView as its first child.
        ListView list = (ListView) ((ViewGroup) dialog().findViewById(R.id.container)).getChildAt(0);
        List<Object> items = new ArrayList<>();
        // Collects adapter items rather than view texts, so the labels are compared as the objects
        // the adapter holds.
        for (int i = 0; i < list.getCount(); i++) items.add(list.getItemAtPosition(i));
        // Clicks the child at the item's index, which assumes that the item is laid out with child
        // index equal to its adapter position; the id passed is 0.
        if (tap != null) list.performItemClick(list.getChildAt(items.indexOf(tap)), items.indexOf(tap), 0);
        idle(50);
        return items;
    }

    /**
     * Writes size zero bytes; mkdirs creates any missing folders first, e.g. docs for
     * "docs/inner.txt".
     */
    private static File file(File dir, String name, int size) throws Exception {
        File f = new File(dir, name);
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[size]);
        }
        return f;
    }

    private void keep(ChooserDesign design, SortOrder order) {
        ChooserPrefs prefs = ChooserPrefs.getInstance(app);
        prefs.setDesign(design);
        prefs.setOrder(order);
        // Committed before the screen opens, so that it reads this design and order on start.
        prefs.commit();
    }

    @Test
    public void browse() throws Exception {
        file(appDir, "docs/inner.txt", 10);
        file(appDir, "notes.txt", 20480);
        BufferedImage red = new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics paint = red.getGraphics();
        paint.setColor(java.awt.Color.RED);
        paint.fillRect(0, 0, 800, 600);
        ImageIO.write(red, "png", new File(appDir, "photo.png"));
        // A dot-name folder: the expected listing below has three rows, and this folder is not
        // among them.
        new File(appDir, ".temp").mkdirs(); // hidden: not listed
        keep(ChooserDesign.LIST_WITH_DETAILS, SortOrder.UP_SIZE);
        ChooserActivity a = explorer();

        assertEquals("My folder", texts(a.findViewById(R.id.headerLayout)).get(0));
        // With UP_SIZE the folder comes first; the single-colour PNG is far smaller than the
        // 20480-byte notes.txt, so photo comes before notes.
        assertEquals(Arrays.asList("docs", "photo", "notes"), names(a));
        // "1 elt" is the entry count of docs, which holds only inner.txt.
        assertTrue(texts(row(a, "docs")).contains("1 elt"));
        String date = new java.text.SimpleDateFormat("MM/dd/yyyy").format(new java.util.Date());
        List<String> notes = texts(row(a, "notes"));
        // 20480 bytes show as "20 KB", and the fourth text starts with today's date in MM/dd/yyyy
        // form, because the file was just written.
        assertTrue(notes.toString(), notes.contains("20 KB") && notes.get(3).startsWith(date));
        // Icons: the full-folder icon, the text icon, and the image's own pixels as its thumbnail.
        ImageView folderIcon = row(a, "docs").findViewById(R.id.imageViewIcon);
        assertEquals(R.drawable.light_blue_full_folder, shadowOf(folderIcon.getDrawable()).getCreatedFromResId());
        ImageView notesIcon = row(a, "notes").findViewById(R.id.imageViewIcon);
        assertEquals(R.drawable.txt_file, shadowOf(notesIcon.getDrawable()).getCreatedFromResId());
        ImageView photoIcon = row(a, "photo").findViewById(R.id.imageViewIcon);
        // The icon is compared by exact class until it becomes a plain BitmapDrawable; waitFor
        // keeps idling until then.
        waitFor(() -> photoIcon.getDrawable().getClass() == BitmapDrawable.class);
        Bitmap thumb = ((BitmapDrawable) photoIcon.getDrawable()).getBitmap();
        assertEquals(0xFFFF0000, thumb.getPixel(thumb.getWidth() / 2, thumb.getHeight() / 2));
        // The 800×600 source keeps its 4:3 ratio once scaled below 200 pixels wide, e.g. 160×120
        // satisfies 160·3 == 120·4.
        assertTrue(thumb.getWidth() < 200 && thumb.getWidth() * 3 == thumb.getHeight() * 4);

        tapRow(a, "docs");
        waitLoaded(a, "docs");
        assertEquals(Arrays.asList(appDir.getName(), "docs"), texts(a.findViewById(R.id.linearLayoutPath)));
        assertEquals(Arrays.asList("inner"), names(a));

        // The first Back climbs to the parent folder, and the screen stays open; the second
        // finishes it with RESULT_CANCELED.
        a.onBackPressed();
        waitLoaded(a, appDir.getName());
        assertEquals(3, names(a).size());
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
        // Drives the controller through pause, stop and destroy, then idles so that work posted by
        // the teardown runs inside this test.
        screen.pause().stop().destroy();
        idle(100);
    }

    @Test
    public void openFile() throws Exception {
        file(appDir, "readme.md", 5);
        file(appDir, "server.log", 5);
        file(appDir, "blob.qqq", 5);
        ChooserActivity a = explorer();

        tapRow(a, "readme"); // the platform's type
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/markdown", view.getType());
        assertEquals(Uri.fromFile(new File(appDir, "readme.md")), view.getData());

        tapRow(a, "server"); // none on the platform: MimeTypes
        assertEquals("text/plain", shadowOf(a).getNextStartedActivity().getType());

        tapRow(a, "blob"); // unknown: "open as"
        assertNull(shadowOf(a).getNextStartedActivity());
        // An unknown extension starts no activity and shows the "open as" dialog instead.
        assertEquals(a.getString(R.string.open_as), shadowOf(dialog()).getTitle().toString());
        dialogItems(a.getString(R.string.image));
        view = shadowOf(a).getNextStartedActivity();
        assertEquals("image/*", view.getType());
        assertEquals(Uri.fromFile(new File(appDir, "blob.qqq")), view.getData());
    }

    @Test
    public void pickSeveral() throws Exception {
        for (String n : new String[] {"a.txt", "b.txt", "c.txt"}) file(appDir, n, 1);
        keep(ChooserDesign.LIST, SortOrder.UP_NAME);
        ChooserActivity a = picker();
        View done = a.findViewById(R.id.footBarDone);
        // Done stays disabled while nothing is selected.
        assertFalse(done.isEnabled());

        tapRow(a, "a");
        tapRow(a, "b");
        TextView count = a.findViewById(R.id.toolBarSelection);
        // The count reads selected over listed, here 2 of the 3 files.
        assertEquals(a.getString(R.string.selection) + " (2/3)", count.getText().toString());
        assertTrue(done.isEnabled());

        // Tapping the selection count opens the menu holding select all and deselect all.
        tap(count);
        tapText(menu(), a.getString(R.string.select_all));
        assertEquals(3, chooser(a).getSelectionCount());
        tap(count);
        tapText(menu(), a.getString(R.string.deselect_all));
        assertEquals(0, chooser(a).getSelectionCount());
        assertFalse(done.isEnabled());

        tapRow(a, "a");
        a.onBackPressed(); // Back first clears the selection
        assertEquals(0, chooser(a).getSelectionCount());
        assertFalse(a.isFinishing());
        tapRow(a, "a");
        tapRow(a, "c");
        tap(done);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Intent result = shadowOf(a).getResultIntent();
        // The multi-file result carries the file Uris in EXTRA_STREAM, in the order a then c,
        // matching the order of the taps.
        assertEquals(Arrays.asList(Uri.fromFile(new File(appDir, "a.txt")), Uri.fromFile(new File(appDir, "c.txt"))),
                result.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
        // The folder being shown comes back under "chooser-current", presumably to be kept as the
        // next pick's kept path.
        assertEquals(appDir.getAbsolutePath(), result.getStringExtra("chooser-current"));
    }

    @Test
    public void pickOneAndCancel() throws Exception {
        file(appDir, "a.txt", 1);
        file(appDir, "b.txt", 2);
        keep(ChooserDesign.LIST, SortOrder.UP_NAME);
        // A kept path that names a file opens its folder.
        ChooserActivity a = picker(new PickerConfig("file/*"), new File(appDir, "a.txt").getPath(), appDir);
        tapRow(a, "a");
        tapRow(a, "b");
        assertEquals(1, chooser(a).getSelectionCount());
        tap(a.findViewById(R.id.footBarDone));
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // A single pick returns its Uri through getData rather than through EXTRA_STREAM.
        assertEquals(Uri.fromFile(new File(appDir, "b.txt")), shadowOf(a).getResultIntent().getData());

        // The first pick has no kept folder: primary storage.
        ChooserActivity b = picker(PickerConfig.ofFiles(), null, StoragePaths.getPrimaryStorage());
        // appDir appears as a row of primary storage, so tapping it descends into the app's
        // folder.
        tapRow(b, appDir.getName());
        waitLoaded(b, appDir.getName());
        tapRow(b, "a");
        tap(b.findViewById(R.id.footBarCancel));
        assertTrue(b.isFinishing());
        // Cancel finishes with RESULT_CANCELED even while a file is selected.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(b).getResultCode());
    }

    @Test
    public void viewModeAndSort() throws Exception {
        file(appDir, "big.txt", 900);
        file(appDir, "small.txt", 9);
        keep(ChooserDesign.LIST, SortOrder.UP_NAME);
        ChooserActivity a = explorer();
        // The LIST design shows the list view, not the grid.
        assertEquals(View.VISIBLE, a.findViewById(R.id.listViewItems).getVisibility());

        tap(a.findViewById(R.id.toolBarSee));
        assertNotNull(shadowOf(app).getLatestPopupWindow().getBackground()); // the menu hides the list below it
        List<View> options = views(menu(), View.class, new ArrayList<>());
        assertEquals(11, options.size()); // list, list with details, grid; 4 sorts up, 4 down
        // Index 2 is the third design option, the grid; choosing it swaps which of the two views
        // is visible.
        tap(options.get(2));
        assertEquals(View.VISIBLE, a.findViewById(R.id.gridViewItems).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.listViewItems).getVisibility());

        tap(a.findViewById(R.id.toolBarSee));
        tap(views(menu(), View.class, new ArrayList<>()).get(9)); // size, biggest first
        assertEquals(Arrays.asList("big", "small"), names(a));

        // After finish the next explorer() call builds a new screen, which must come back in the
        // grid design and in the size order chosen before.
        a.finish();
        ChooserActivity again = explorer();
        assertEquals(ChooserDesign.GRID, chooser(again).getAdapter().getViewMode());
        assertEquals(View.VISIBLE, again.findViewById(R.id.gridViewItems).getVisibility());
        assertEquals(Arrays.asList("big", "small"), names(again));
    }

    @Test
    public void newFolderOrFile() throws Exception {
        ChooserActivity a = explorer();
        // The second text of an empty chooser view is the "empty" message.
        assertEquals(a.getString(R.string.empty), texts(a.findViewById(R.id.chooserView)).get(1));

        tap(a.findViewById(R.id.toolBarMore));
        tapText(menu(), a.getString(R.string.add_folder));
        EditText name = dialog().findViewById(R.id.editTextValue);
        // The folder dialog pre-fills the localized word for folder.
        assertEquals(a.getString(R.string.folder), name.getText().toString());
        name.setText("Trips");
        tap(dialog().getButton(AppDialog.BUTTON_POSITIVE));
        assertTrue(new File(appDir, "Trips").isDirectory());
        // The new folder shows up in the listing without a manual refresh.
        waitFor(() -> names(a).equals(Arrays.asList("Trips")));

        tap(a.findViewById(R.id.toolBarMore));
        tapText(menu(), a.getString(R.string.add_file));
        AppDialog add = dialog();
        name = add.findViewById(R.id.editTextValue);
        // The file dialog pre-fills the localized word for file plus ".txt".
        assertEquals(a.getString(R.string.file) + ".txt", name.getText().toString());
        // "Trips" clashes with the folder just made and gets the same-name toast; the empty name
        // and "a?b.txt" get the invalid-characters toast. In every case the dialog stays open.
        for (String bad : new String[] {"Trips", "", "a?b.txt"}) {
            ShadowToast.reset();
            name.setText(bad);
            tap(add.getButton(AppDialog.BUTTON_POSITIVE));
            assertTrue(add.isShowing());
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith(a.getString(bad.equals("Trips")
                    ? R.string.exists_file_with_same_name : R.string.invalid_file_name_avoids_these_chars)));
        }
        // None of the refused names created anything; only Trips exists.
        assertEquals(1, appDir.list().length);

        name.setText("todo.txt");
        tap(add.getButton(AppDialog.BUTTON_POSITIVE));
        assertFalse(add.isShowing());
        assertTrue(new File(appDir, "todo.txt").isFile());
        waitFor(() -> names(a).size() == 2);
    }

    /** Answers the document tree picker with the folder the user chose there. */
    private static void chooseTree(Activity a, File chosen) {
        // The positive button of the current dialog starts the document tree picker for a result.
        tap(dialog().getButton(AppDialog.BUTTON_POSITIVE));
        Intent tree = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, tree.getAction());
        // The picker is answered with a file Uri of the chosen folder, as if the user had picked
        // it there.
        shadowOf(a).receiveResult(tree, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));
        idle(50);
    }

    @Test
    public void storages() throws Exception {
        // Robolectric's device has a second storage root besides the primary one.
        File card = StoragePaths.getAllStorages(app)[1];
        file(card, "on-card.txt", 4);
        // Gives the card root a fixed modification time.
        card.setLastModified(1_000_000_000_000L);
        ChooserActivity a = picker();

        tap(a.findViewById(R.id.toolBarMore));
        tapText(menu(), a.getString(R.string.select_card));
        View cards = dialog().findViewById(R.id.container);
        // The storage dialog lists the internal storage label first and the card by its folder
        // name.
        assertEquals(Arrays.asList(a.getString(R.string.internal_storage), card.getName()), texts(cards));
        tapText(cards, card.getName());
        // A secondary storage first asks for write access through the document tree picker;
        // another folder chosen there is refused and the picker offered again.
        assertEquals(a.getString(R.string.no_write_permission), shadowOf(dialog()).getTitle().toString());
        chooseTree(a, appDir);
        // A tree other than the card brings a warning, and the screen stays on appDir.
        assertEquals(a.getString(R.string.warning), shadowOf(dialog()).getTitle().toString());
        assertEquals(appDir.getName(), lastPathTag(a));
        // Choosing the card itself grants access; a toast confirms it and the listing moves to the
        // card.
        chooseTree(a, card);
        assertEquals(a.getString(R.string.permission_granted), ShadowToast.getTextOfLatestToast());
        waitLoaded(a, card.getName());
        assertTrue(names(a).contains("on-card"));
    }

    @Test
    public void apps() throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = "org.example.notes";
        info.versionName = "2.5.1";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.nonLocalizedLabel = "Notes";
        // The APK file is 3 × 1024 bytes, so its size shows as "3 KB".
        info.applicationInfo.publicSourceDir = file(app.getCacheDir(), "notes.apk", 3 * 1024).getPath();
        shadowOf(app.getPackageManager()).installPackage(info);
        keep(ChooserDesign.LIST_WITH_DETAILS, SortOrder.UP_NAME);
        ChooserActivity a = picker();

        tap(a.findViewById(R.id.toolBarMore));
        tapText(menu(), a.getString(R.string.apps));
        waitLoaded(a, a.getString(R.string.apps));
        // A details row shows the label, then the versionName, then the APK size.
        assertEquals(Arrays.asList("Notes", "2.5.1", "3 KB"), texts(row(a, "Notes")).subList(0, 3));

        AbsListView list = chooser(a).getCurrentAbsListView();
        int pos = list.getPositionForView(row(a, "Notes"));
        // The long-click listener is called directly with the row's view and its adapter position.
        list.getOnItemLongClickListener().onItemLongClick(list, row(a, "Notes"), pos, pos);
        idle(50);
        // The app menu offers open, settings and details; settings is tapped.
        assertEquals(Arrays.asList(a.getString(R.string.open), a.getString(R.string.settings), a.getString(R.string.details)),
                dialogItems(a.getString(R.string.settings)));
        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The system details screen is addressed by a "package:" Uri of the package name.
        assertEquals("package:org.example.notes", settings.getDataString());

        // Back leaves the apps listing for the folder it was opened from, not for the app.
        a.onBackPressed(); // back to the folder it came from
        waitLoaded(a, appDir.getName());
    }

    @Test
    public void sizeOrderPutsFoldersFirstWhateverSizeTheyReport() throws Exception {
        keep(ChooserDesign.LIST, SortOrder.DOWN_SIZE);
        File big = file(appDir, "big.bin", 2048);
        ChooserActivity a = explorer();
        // The app's folder entries report size 0; one that reports 4 KB, as many file systems
        // give a folder, still comes before the files.
        BrowserItem folder = new FileEntry(null, new StorageFile(app.getCacheDir().getPath())) {{ size = 4096; }};
        // The file is placed first, so sorting has to move the folder to index 0.
        BrowserItem[] items = {new FileEntry(null, new StorageFile(big.getPath())), folder};
        // sortItems sorts the array in place under the stored DOWN_SIZE order.
        chooser(a).sortItems(items);
        assertSame(folder, items[0]);
    }
}
