/*
 * Starts MainActivity under Robolectric from the launcher, from share intents and with a config
 * extra, and checks which screen it starts, what it shows and what it deletes. phone() begins a
 * new app process, writes the given lines to a temporary properties file, starts a ConfigServer on
 * it and points a system property at its URL; tearDown undoes that and resets the shared file.
 * start() can first record the app's version so the start counts as a later one and does not open
 * help. waitFor and tap pump the main looper, and tap also moves the clock past the click
 * throttle.
 */
package com.torvazo.btaf;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.iodroidapps.btaf.R;
import com.torvazo.ads.AdItemView;
import com.torvazo.btaf.bluetooth.BluetoothServer;
import com.torvazo.btaf.ui.ChooserUtils;
import com.torvazo.common.StorageFile;
import com.torvazo.stub.ConfigServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The main screen's jobs, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * System property holding the config server's URL; set in phone() and cleared in tearDown.
     */
    static final String CONFIG_SERVER = "btaf.configServer";
    /**
     * Tile order matches the titles and screens arrays in the tests below.
     */
    private static final int[] TILES = {R.id.mainItemSend, R.id.mainItemDownload, R.id.mainItemMyFolder, R.id.mainItemConfig};
    /**
     * Set by phone() and stopped and cleared by stopConfigServer().
     */
    private static ConfigServer configServer;

    /**
     * A phone in a new app process whose config server (the stand-in) publishes the given
     * "key=text" lines.
     */
    static Application phone(String... published) throws Exception {
        PhoneSetup.newProcess();
        File data = File.createTempFile("published", ".properties");
        // Lines are joined with newlines; with no arguments the file is empty.
        Files.write(data.toPath(), String.join("\n", published).getBytes(StandardCharsets.UTF_8));
        configServer = ConfigServer.start(data);
        System.setProperty(CONFIG_SERVER, configServer.url());
        return PhoneSetup.phone();
    }

    static void stopConfigServer() {
        if (configServer != null) {
            configServer.stop();
            configServer = null;
        }
    }

    /** Starts MainActivity; a later start follows an earlier one that recorded the app's version. */
    static MainActivity start(Intent intent, boolean laterStart) {
        if (laterStart) {
            // Recording the version makes the next start a later one, so help is not queued ahead
            // of the screen a test expects.
            ChooserUtils.checkVersionChanged(RuntimeEnvironment.getApplication());
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Idling runs the startup work posted during setup before tests inspect the activity.
        ShadowLooper.idleMainLooper();
        return main;
    }

    static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    /** Runs the main looper until done holds (background work included), for at most 5 s. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Idles, checks, then sleeps 20 ms, failing once 5 s have passed.
        for (long end = System.currentTimeMillis() + 5000; ; Thread.sleep(20)) {
            ShadowLooper.idleMainLooper();
            if (done.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }

    /** A user's tap, later than the 250 ms in which ThrottledClickListener drops clicks. */
    static void tap(View view) {
        // One simulated second is far more than the throttle's 250 ms.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        assertTrue(view.performClick());
        ShadowLooper.idleMainLooper();
    }

    static String started(MainActivity main) {
        Intent next = shadowOf(main).getNextStartedActivity();
        // Null when the activity started nothing.
        return next == null ? null : next.getComponent().getClassName();
    }

    @After
    public void tearDown() {
        stopConfigServer();
        System.clearProperty(CONFIG_SERVER);
        // Clears the shared file so the next test does not start with it.
        BluetoothServer.setSharedFile(null);
    }

    @Test
    public void tilesShowIconAndTitleAndLongPressToastsTheTitle() throws Exception {
        phone();
        MainActivity main = start(launcher(), true);
        String[] titles = {"Send", "Download", "My folder", "Settings"};
        for (int i = 0; i < TILES.length; i++) {
            View tile = main.findViewById(TILES[i]);
            assertTrue(tile.isShown());
            assertNotNull(((ImageView) tile.findViewById(R.id.mainItemImageView)).getDrawable());
            assertEquals(titles[i], ((TextView) tile.findViewById(R.id.mainItemTextView)).getText().toString());
            // A long press is consumed and toasts the tile's title.
            assertTrue(tile.performLongClick());
            assertEquals(titles[i], ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void tileTapOpensItsScreen() throws Exception {
        phone();
        MainActivity main = start(launcher(), true);
        ShadowActivity shadow = shadowOf(main);
        Class<?>[] screens = {ShipmentActivity.class, DownloadActivity.class, ChooserActivity.class, ConfigActivity.class};
        for (int i = 0; i < TILES.length; i++) {
            tap(main.findViewById(TILES[i]));
            Intent next = shadow.getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            if (screens[i] == ChooserActivity.class) {
                // Explorer mode on the app's folder.
                assertEquals("explorer/*", next.getType());
                assertEquals("My folder", next.getStringExtra(Intent.EXTRA_TITLE));
                // The chooser's root extra is the app folder, which exists by the time the tap
                // returns.
                assertEquals(ChooserUtils.getAppDir().getAbsolutePath(), next.getStringExtra("chooser-root"));
                assertTrue(ChooserUtils.getAppDir().isDirectory());
            }
        }
    }

    @Test
    public void storagePermissionGrantedGoesOnDeniedClosesWithToast() throws Exception {
        Application app = phone();
        // With the permission denied, startup asks for it before doing anything else.
        shadowOf(app).denyPermissions(WRITE_EXTERNAL_STORAGE);
        MainActivity first = start(launcher(), false);
        answerPermission(first, PERMISSION_GRANTED);
        // Granted on a first start, the app goes on to open help.
        assertEquals(HelpActivity.class.getName(), started(first));
        assertFalse(first.isFinishing());

        // The permission is still denied, so the second start asks again.
        MainActivity second = start(launcher(), false);
        answerPermission(second, PERMISSION_DENIED);
        assertEquals("This app can not work without required permissions", ShadowToast.getTextOfLatestToast());
        assertTrue(second.isFinishing());
        // Denied, the app finishes after the toast and starts nothing.
        assertNull(started(second));
    }

    /** The startup waits for the permission request (and opens nothing else) until it is answered. */
    private static void answerPermission(MainActivity main, int result) {
        Intent asked = shadowOf(main).getNextStartedActivity();
        // The permission request is recorded as a started activity with this action.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", asked.getAction());
        // Nothing else is queued behind the request until it is answered.
        assertNull(shadowOf(main).getNextStartedActivity());
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{result});
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void firstStartOpensHelpLaterStartDoesNot() throws Exception {
        phone();
        // A first start opens help; after a new process, the second start does not, so the record
        // of the first start outlives the process.
        assertEquals(HelpActivity.class.getName(), started(start(launcher(), false)));
        PhoneSetup.newProcess();
        assertNull(started(start(launcher(), false)));
    }

    @Test
    public void shareIntentsOpenShipmentAndConfigExtraOpensConfig() throws Exception {
        Application app = phone();
        Uri a = Uri.parse("content://media/external/file/1");
        Uri b = Uri.parse("file:///sdcard/Download/b.txt");
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, a);
        Intent multiple = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(a, b)));
        for (Intent share : Arrays.asList(send, multiple)) {
            // The manifest routes both kinds of share to MainActivity.
            assertEquals(MainActivity.class.getName(), app.getPackageManager().resolveActivity(share, 0).activityInfo.name);
        }
        assertEquals(Arrays.asList(a), urisSent(start(send, true)));
        assertEquals(Arrays.asList(a, b), urisSent(start(multiple, true)));
        // The view-type extra set to view-type-config opens the settings screen instead.
        assertEquals(ConfigActivity.class.getName(), started(start(launcher().putExtra("view-type", "view-type-config"), true)));
    }

    @Test
    public void shareOfTwoFilesShowsTheirZipOnTheSendScreen() throws Exception {
        phone();
        List<Uri> shared = new ArrayList<>();
        for (String name : new String[]{"a.txt", "b.jpg"}) {
            File file = new File(Environment.getExternalStorageDirectory(), name);
            Files.write(file.toPath(), name.getBytes(StandardCharsets.UTF_8));
            shared.add(Uri.fromFile(file));
        }
        MainActivity main = start(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(shared)), true);
        assertNull(ShadowToast.getTextOfLatestToast()); // no "Media not mounted"
        Intent next = shadowOf(main).getNextStartedActivity();
        ShipmentActivity send = Robolectric.buildActivity(ShipmentActivity.class, next).setup().get();
        // The two files are zipped in the background; String.valueOf turns a missing file into
        // "null", which keeps the check false.
        waitFor(() -> String.valueOf(BluetoothServer.getSharedFile()).endsWith(".zip"));
        File zip = BluetoothServer.getSharedFile();
        // The zip is written into the app's temp folder.
        assertEquals(ChooserUtils.getTempDir().getAbsolutePath(), zip.getParent());
        assertEquals(Arrays.asList("a.txt", "b.jpg"), ShipmentActivityTest.entries(zip));
        assertEquals(zip.getAbsolutePath(), ((TextView) send.findViewById(R.id.textViewFilePath)).getText().toString());
        // Stops the server the send screen started, so it does not carry into later tests.
        BluetoothServer.shutdown();
    }

    private static List<Uri> urisSent(MainActivity main) {
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ShipmentActivity.class.getName(), next.getComponent().getClassName());
        return next.getParcelableArrayListExtra("uris-to-send");
    }

    @Test
    public void bannerShowsAdPlaceholderAndNoAdsPurchaseDropsBannerAndBilling() throws Exception {
        Application app = phone();
        MainActivity main = start(launcher(), true);
        ViewGroup slot = main.findViewById(R.id.adContainer);
        // With no ad loaded, the slot holds one placeholder view with these texts.
        assertEquals(1, slot.getChildCount());
        AdItemView placeholder = (AdItemView) slot.getChildAt(0);
        assertEquals("Ad space", ((TextView) placeholder.findViewById(R.id.adItemTextViewTitle)).getText().toString());
        assertEquals("Ad not available", ((TextView) placeholder.findViewById(R.id.adItemTextViewDescription)).getText().toString());
        assertNotNull(main.billingClient);

        // After the no-ads purchase, a new start shows no banner and creates no billing client.
        ChooserUtils.setNoAdsPurchased(app, true);
        MainActivity paid = start(launcher(), true);
        assertEquals(0, ((ViewGroup) paid.findViewById(R.id.adContainer)).getChildCount());
        assertNull(paid.billingClient);
    }

    @Test
    public void startDeletesTempFilesButTheSharedOne() throws Exception {
        phone();
        StorageFile temp = ChooserUtils.ensureTempDir();
        StorageFile old = new StorageFile(temp, "old.zip");
        StorageFile shared = new StorageFile(temp, "shared.zip");
        // Both files get one byte each, so each exists on disk.
        Files.write(old.toPath(), new byte[]{1});
        Files.write(shared.toPath(), new byte[]{2});
        // The shared file is the one the startup cleanup must spare.
        BluetoothServer.setSharedFile(shared);
        start(launcher(), true);
        // The cleanup runs in the background, so the test waits for the old file to go.
        waitFor(() -> !old.exists());
        assertTrue(shared.exists());
    }
}
