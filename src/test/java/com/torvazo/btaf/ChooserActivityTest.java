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
import org.robolectric.shadows.ShadowLooper;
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
    private StorageFile appDir;

    @Before
    public void phone() throws Exception {
        app = PhoneSetup.phone();
        ChooserUtils.reset(app);
        appDir = ChooserUtils.ensureAppDir();
        // A new process reads the storage roots afresh; Robolectric gives each test new folders.
        Field roots = StorageFile.class.getDeclaredField("storageRoots");
        roots.setAccessible(true);
        roots.set(null, null);
    }

    /** The intent ChooserUtils.startChooser sends from a host screen, opened as ChooserActivity. */
    private ActivityController<ChooserActivity> open(PickerConfig config, int requestCode) throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ChooserUtils.startChooser(host, config, requestCode);
        Intent intent = shadowOf(host).getNextStartedActivity();
        ActivityController<ChooserActivity> c = Robolectric.buildActivity(ChooserActivity.class, intent).setup().visible();
        idle(300);
        return c;
    }

    /** Main's "My folder": explorer mode on the app's folder. */
    private ChooserActivity explorer() throws Exception {
        ChooserActivity a = open(PickerConfig.ofExplorer().setTitle("My folder").setSubtitle("")
                .setMessage(appDir.getAbsolutePath()).setHint(appDir.getAbsolutePath()), -1).get();
        waitLoaded(a, appDir.getName());
        return a;
    }

    /** Send's examine button: the picker, on the folder kept from the last pick. */
    private ChooserActivity picker(PickerConfig config, String kept, File opens) throws Exception {
        ChooserActivity a = open(config.setSubtitle("").setHint(kept), 10).get();
        waitLoaded(a, opens.getName());
        return a;
    }

    private ChooserActivity picker(PickerConfig config) throws Exception {
        return picker(config, appDir.getAbsolutePath(), appDir);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 8000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        idle(50);
    }

    /** Waits until the listing of the folder named {@code name} is complete. */
    private static void waitLoaded(Activity a, String name) throws InterruptedException {
        try {
            waitFor(() -> name.equals(lastPathTag(a)) && a.findViewById(R.id.linearLayoutPrepare).getVisibility() == View.GONE);
        } catch (AssertionError e) {
            throw new AssertionError("showing " + texts(a.findViewById(R.id.linearLayoutPath)) + ", not " + name);
        }
    }

    private static String lastPathTag(Activity a) {
        List<TextView> tags = textViews(a.findViewById(R.id.linearLayoutPath), new ArrayList<>());
        return tags.isEmpty() ? null : tags.get(tags.size() - 1).getText().toString();
    }

    private static ChooserView chooser(Activity a) {
        return a.findViewById(R.id.chooserView);
    }

    private static List<TextView> textViews(View view, List<TextView> out) {
        if (view.getVisibility() != View.VISIBLE) return out;
        if (view instanceof TextView) out.add((TextView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) textViews(((ViewGroup) view).getChildAt(i), out);
        }
        return out;
    }

    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        for (TextView t : textViews(view, new ArrayList<>())) out.add(t.getText().toString());
        return out;
    }

    /** Visible texts of each row of the listing, as laid out on screen. */
    private static List<List<String>> rows(Activity a) {
        AbsListView list = chooser(a).getCurrentAbsListView();
        List<List<String>> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) rows.add(texts(list.getChildAt(i)));
        return rows;
    }

    private static View row(Activity a, String name) {
        AbsListView list = chooser(a).getCurrentAbsListView();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).get(0).equals(name)) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + name + " in " + rows(a));
    }

    private static void tapRow(Activity a, String name) {
        AbsListView list = chooser(a).getCurrentAbsListView();
        View row = row(a, name);
        int pos = list.getPositionForView(row);
        list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
        idle(50);
    }

    /** A tap after the throttle window of ThrottledClickListener. */
    private static void tap(View view) {
        idle(300);
        assertTrue(view.performClick());
        idle(50);
    }

    /** Taps the row that shows {@code text} in the latest drop-down menu. */
    private void tapMenu(String text) {
        tapText(shadowOf(app).getLatestPopupWindow().getContentView(), text);
    }

    private static void tapText(View root, String text) {
        for (TextView t : textViews(root, new ArrayList<>())) {
            if (t.getText().toString().equals(text)) {
                View v = t;
                while (!v.hasOnClickListeners()) v = (View) v.getParent();
                tap(v);
                return;
            }
        }
        throw new AssertionError("no " + text + " in " + texts(root));
    }

    private static AppDialog dialog() {
        return (AppDialog) ShadowDialog.getLatestDialog();
    }

    private static ListView dialogList() {
        return (ListView) ((ViewGroup) dialog().findViewById(R.id.container)).getChildAt(0);
    }

    private static void tapDialogItem(String text) {
        ListView list = dialogList();
        for (int i = 0; i < list.getCount(); i++) {
            if (text.equals(list.getItemAtPosition(i))) {
                list.performItemClick(list.getChildAt(i), i, i);
                idle(50);
                return;
            }
        }
        throw new AssertionError("no " + text);
    }

    private static File file(File dir, String name, int size) throws Exception {
        File f = new File(dir, name);
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[size]);
        }
        return f;
    }

    private static void keep(ChooserDesign design, SortOrder order) {
        ChooserPrefs prefs = ChooserPrefs.getInstance(org.robolectric.RuntimeEnvironment.getApplication());
        prefs.setDesign(design);
        prefs.setOrder(order);
        prefs.commit2();
    }

    @Test
    public void browse() throws Exception {
        file(appDir, "docs/inner.txt", 10);
        file(appDir, "notes.txt", 2048);
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", new File(appDir, "photo.png"));
        keep(ChooserDesign.LIST_WITH_DETAILS, SortOrder.UP_SIZE);
        ChooserActivity a = explorer();

        assertEquals("My folder", ((TextView) a.findViewById(R.id.headerLayout).findViewById(R.id.textViewTitle)).getText().toString());
        List<List<String>> rows = rows(a);
        assertEquals(Arrays.asList("docs", "photo", "notes"), Arrays.asList(rows.get(0).get(0), rows.get(1).get(0), rows.get(2).get(0)));
        assertTrue(rows.toString(), rows.get(0).contains("1 elt") && rows.get(2).contains("2 KB"));
        String date = new java.text.SimpleDateFormat("dd/MM/yyyy").format(new java.util.Date());
        assertTrue(rows.toString(), rows.get(2).toString().contains(date));
        // Icons: the full-folder icon, and the image's own pixels as its thumbnail.
        ImageView folderIcon = row(a, "docs").findViewById(R.id.imageViewIcon);
        assertEquals(R.drawable.light_blue_full_folder, shadowOf(folderIcon.getDrawable()).getCreatedFromResId());
        ImageView photoIcon = row(a, "photo").findViewById(R.id.imageViewIcon);
        waitFor(() -> ((BitmapDrawable) photoIcon.getDrawable()).getBitmap().getWidth() == 40);
        Bitmap thumb = ((BitmapDrawable) photoIcon.getDrawable()).getBitmap();
        assertEquals(30, thumb.getHeight());

        tapRow(a, "docs");
        waitLoaded(a, "docs");
        assertEquals(Arrays.asList(appDir.getName(), "docs"), texts(a.findViewById(R.id.linearLayoutPath)));
        assertEquals("inner", rows(a).get(0).get(0));

        a.onBackPressed();
        waitLoaded(a, appDir.getName());
        assertEquals(3, rows(a).size());
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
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
        assertEquals(a.getString(R.string.open_as), shadowOf(dialog()).getTitle().toString());
        tapDialogItem(a.getString(R.string.image));
        view = shadowOf(a).getNextStartedActivity();
        assertEquals("image/*", view.getType());
        assertEquals(Uri.fromFile(new File(appDir, "blob.qqq")), view.getData());
    }

    @Test
    public void pickSeveral() throws Exception {
        file(appDir, "a.txt", 1);
        file(appDir, "b.txt", 2);
        file(appDir, "c.txt", 3);
        keep(ChooserDesign.LIST, SortOrder.UP_NAME);
        ChooserActivity a = picker(PickerConfig.ofFiles());
        View done = a.findViewById(R.id.footBarDone);
        assertFalse(done.isEnabled());

        tapRow(a, "a");
        tapRow(a, "b");
        TextView count = a.findViewById(R.id.toolBarSelection);
        assertEquals(a.getString(R.string.selection) + " (2/3)", count.getText().toString());
        assertTrue(done.isEnabled());

        tap(count);
        tapMenu(a.getString(R.string.select_all));
        assertEquals(3, chooser(a).getSelectionCount());
        tap(count);
        tapMenu(a.getString(R.string.deselect_all));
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
        assertEquals(Arrays.asList(Uri.fromFile(new File(appDir, "a.txt")), Uri.fromFile(new File(appDir, "c.txt"))),
                result.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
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
        assertEquals(Uri.fromFile(new File(appDir, "b.txt")), shadowOf(a).getResultIntent().getData());

        // The first pick has no kept folder: primary storage.
        ChooserActivity b = picker(PickerConfig.ofFiles(), null, StoragePaths.getPrimaryStorage());
        assertNotNull(row(b, appDir.getName()));
        tapRow(b, appDir.getName());
        waitLoaded(b, appDir.getName());
        tapRow(b, "a");
        tap(b.findViewById(R.id.footBarCancel));
        assertTrue(b.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(b).getResultCode());
    }

    @Test
    public void viewModeAndSort() throws Exception {
        file(appDir, "big.txt", 900);
        file(appDir, "small.txt", 9);
        keep(ChooserDesign.LIST, SortOrder.UP_NAME);
        ChooserActivity a = explorer();
        assertEquals(View.VISIBLE, a.findViewById(R.id.listViewItems).getVisibility());

        tap(a.findViewById(R.id.toolBarSee));
        List<View> options = new ArrayList<>();
        clickables(shadowOf(app).getLatestPopupWindow().getContentView(), options);
        assertEquals(11, options.size());
        tap(options.get(2)); // grid
        assertEquals(View.VISIBLE, a.findViewById(R.id.gridViewItems).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.listViewItems).getVisibility());

        tap(a.findViewById(R.id.toolBarSee));
        options.clear();
        clickables(shadowOf(app).getLatestPopupWindow().getContentView(), options);
        tap(options.get(9)); // size, biggest first
        idle(100);
        assertEquals(Arrays.asList("big", "small"), Arrays.asList(rows(a).get(0).get(0), rows(a).get(1).get(0)));

        a.finish();
        ChooserActivity again = explorer();
        assertEquals(ChooserDesign.GRID, chooser(again).getAdapter().getViewMode());
        assertEquals(View.VISIBLE, again.findViewById(R.id.gridViewItems).getVisibility());
        assertEquals(SortOrder.DOWN_SIZE, chooser(again).getOrder());
        assertEquals("big", rows(again).get(0).get(0));
    }

    private static void clickables(View view, List<View> out) {
        if (view.hasOnClickListeners()) out.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) clickables(((ViewGroup) view).getChildAt(i), out);
        }
    }

    @Test
    public void newFolderOrFile() throws Exception {
        file(appDir, "taken.txt", 1);
        ChooserActivity a = explorer();

        tap(a.findViewById(R.id.toolBarMore));
        tapMenu(a.getString(R.string.add_folder));
        EditText name = dialog().findViewById(R.id.editTextValue);
        assertEquals(a.getString(R.string.folder), name.getText().toString());
        name.setText("Trips");
        tap(dialog().getButton(AppDialog.BUTTON_POSITIVE));
        assertTrue(new File(appDir, "Trips").isDirectory());
        waitFor(() -> rows(a).size() == 2);
        assertEquals("Trips", rows(a).get(0).get(0));

        tap(a.findViewById(R.id.toolBarMore));
        tapMenu(a.getString(R.string.add_file));
        AppDialog add = dialog();
        name = add.findViewById(R.id.editTextValue);
        name.setText("taken.txt");
        tap(add.getButton(AppDialog.BUTTON_POSITIVE));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(a.getString(R.string.exists_file_with_same_name)));
        name.setText("");
        tap(add.getButton(AppDialog.BUTTON_POSITIVE));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(a.getString(R.string.invalid_file_name_avoids_these_chars)));
        name.setText("a?b.txt");
        ShadowToast.reset();
        tap(add.getButton(AppDialog.BUTTON_POSITIVE));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(a.getString(R.string.invalid_file_name_avoids_these_chars)));
        assertTrue(add.isShowing());
        assertEquals(2, appDir.list().length);

        name.setText("todo.txt");
        tap(add.getButton(AppDialog.BUTTON_POSITIVE));
        assertFalse(add.isShowing());
        assertTrue(new File(appDir, "todo.txt").isFile());
        waitFor(() -> rows(a).size() == 3);
    }

    @Test
    public void storages() throws Exception {
        // Robolectric's device has a second storage root besides the primary one.
        File card = StoragePaths.getAllStorages(app)[1];
        file(card, "on-card.txt", 4);
        ChooserActivity a = picker(PickerConfig.ofFiles());

        tap(a.findViewById(R.id.toolBarMore));
        tapMenu(a.getString(R.string.select_card));
        View cards = dialog().findViewById(R.id.container);
        assertEquals(Arrays.asList(a.getString(R.string.internal_storage), card.getName()), texts(cards));
        tapText(cards, card.getName());
        // A secondary storage first asks for write access through the document tree picker.
        assertEquals(a.getString(R.string.no_write_permission), shadowOf(dialog()).getTitle().toString());
        tap(dialog().getButton(AppDialog.BUTTON_POSITIVE));
        Intent tree = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, tree.getAction());
        shadowOf(a).receiveResult(tree, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(card)));
        waitLoaded(a, card.getName());
        assertNotNull(row(a, "on-card"));
    }

    @Test
    public void apps() throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = "org.example.notes";
        info.versionName = "2.5.1";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.nonLocalizedLabel = "Notes";
        info.applicationInfo.publicSourceDir = file(app.getCacheDir(), "notes.apk", 3 * 1024).getPath();
        shadowOf(app.getPackageManager()).installPackage(info);
        keep(ChooserDesign.LIST_WITH_DETAILS, SortOrder.UP_NAME);
        ChooserActivity a = picker(PickerConfig.ofFiles());

        tap(a.findViewById(R.id.toolBarMore));
        tapMenu(a.getString(R.string.apps));
        waitLoaded(a, a.getString(R.string.apps));
        List<String> notes = texts(row(a, "Notes"));
        assertEquals(notes.toString(), Arrays.asList("Notes", "2.5.1", "3 KB"), notes.subList(0, 3));

        AbsListView list = chooser(a).getCurrentAbsListView();
        View row = row(a, "Notes");
        int pos = list.getPositionForView(row);
        list.getOnItemLongClickListener().onItemLongClick(list, row, pos, pos);
        idle(50);
        ListView menu = dialogList();
        List<Object> labels = new ArrayList<>();
        for (int i = 0; i < menu.getCount(); i++) labels.add(menu.getItemAtPosition(i));
        assertEquals(Arrays.asList(a.getString(R.string.open), a.getString(R.string.settings), a.getString(R.string.details)), labels);
        tapDialogItem(a.getString(R.string.settings));
        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:org.example.notes", settings.getDataString());
    }
}
