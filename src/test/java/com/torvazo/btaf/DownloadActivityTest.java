/*
 * These Robolectric tests drive DownloadActivity through simulated Bluetooth senders. For each
 * sender, the test reads what the app writes ("hi", "get") from a shadow socket's output sink and
 * pushes the sender's replies ("naming:length:name", then the file bytes) into its input feeder.
 * Each test starts from phone() in setUp and opens the screen with open(). Discovery is steered by
 * broadcasting ACTION_FOUND and bond changes. Because the app's transfers finish on other threads,
 * waitFor polls a condition in real time while idling the main looper.
 */
package com.torvazo.btaf;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.bluetooth.*;
import android.content.*;
import android.net.Uri;
import android.os.*;
import android.provider.Settings;
import android.view.*;
import android.widget.*;

import com.iodroidapps.btaf.R;
import com.torvazo.btaf.bluetooth.BluetoothServer;
import com.torvazo.btaf.config.*;
import com.torvazo.btaf.items.*;
import com.torvazo.btaf.items.ActionItem;
import com.torvazo.btaf.storage.*;
import com.torvazo.btaf.transfer.BluetoothHelper;
import com.torvazo.btaf.transfer.bluetooth.BluetoothConnectionManager;
import com.torvazo.btaf.ui.ChooserUtils;
import com.torvazo.common.*;
import com.torvazo.common.beans.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.*;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class DownloadActivityTest {

    /**
     * Static so the static socketFor can register sockets; the list is emptied after each test so
     * sockets never carry over.
     */
    private static final List<BluetoothSocket> SOCKETS = new ArrayList<>();
    private Application app;
    private BluetoothAdapter adapter;
    private DownloadActivity activity;

    @Before
    public void setUp() {
        // Runs before every test, so each starts with Bluetooth enabled and the connection classes
        // reset.
        app = phone();
        adapter = BluetoothAdapter.getDefaultAdapter();
    }

    @After
    public void sendersGoAway() throws IOException {
        // Closing each feeder ends its piped input stream, so any app thread still blocked reading
        // a socket gets end of stream instead of waiting past the test.
        for (BluetoothSocket socket : SOCKETS) {
            shadowOf(socket).getInputStreamFeeder().close();
        }
        SOCKETS.clear();
    }

    @Test
    public void searchForDownloadsReceivesTheOfferedFile() throws Exception {
        // With automatic discovery off, nothing searches until the tap below.
        setting(SettingKey.AUTOMATIC_DEVICE_DISCOVERY, false);
        // Bluetooth is off, so the tap first asks the user to enable it instead of searching.
        shadowOf(adapter).setEnabled(false);
        open();
        tap(R.id.imageViewLooperDiscovery);
        ShadowActivity.IntentForResult ask = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.intent.getAction());
        // The adapter is switched on before the result arrives, so the activity finds it enabled
        // when handling RESULT_OK.
        shadowOf(adapter).setEnabled(true);
        shadowOf(activity).receiveResult(ask.intent, Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();
        assertEquals(str(R.string.searching_downloads), status());
        assertTrue(adapter.isDiscovering());
        ImageView countdown = activity.findViewById(R.id.imageViewLooperDiscoveryCountdown);
        // The countdown is an image whose resource must change within 500 ms of looper time,
        // proving it animates.
        int frame = shadowOf(countdown.getDrawable()).getCreatedFromResId();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNotEquals(frame, shadowOf(countdown.getDrawable()).getCreatedFromResId());

        BluetoothDevice sender = device("00:11:22:33:44:55", "Sender phone");
        byte[] data = bytes(3000);
        // The sender's reply is "naming:3000:notes:v1.txt".
        BluetoothSocket socket = offer(sender, "notes:v1.txt", data.length); // ':' is dropped from the name
        // The app requests the offered file by writing "get" after reading the offer.
        assertEquals("get", read(socket, 3));
        feed(socket, data);
        // Row 0 may not exist yet while the transfer runs, which row() tolerates by returning
        // null.
        waitFor(() -> row(0) != null && str(R.string.download_finished).equals(row(0).getValue()), 8);
        StorageFile file = new StorageFile(ChooserUtils.getAppDir(), "notesv1.txt");
        assertArrayEquals(data, Files.readAllBytes(file.toPath()));
        assertEquals("100%", text(list().getAdapter().getView(0, null, list()), R.id.textViewProgress));
        assertEquals("notesv1.txt", TransferDatabase.getInstance(app).getDownloads().get(0).getDescription());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(file.getAbsolutePath()));
        // A device already tried is not connected to again in the same search.
        BluetoothSocket again = socketFor(sender);
        // The same sender is reported again, but its fresh socket must stay unconnected.
        found(sender);
        assertFalse(again.isConnected());

        // Idling 13 s of looper time carries the search past its end, which the status text then
        // reports.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(13));
        assertEquals(str(R.string.search_completed), status());
    }

    @Test
    public void automaticDeviceDiscoveryStartsTheSearchOnOpen() {
        open();
        assertEquals(str(R.string.searching_downloads), status());
        assertTrue(adapter.isDiscovering());
    }

    @Test
    public void confirmDownloadAsksBeforeTheFileIsRequested() throws Exception {
        // With confirmation on, each offer shows a request dialog and nothing is requested until
        // the user answers.
        setting(SettingKey.CONFIRM_DOWNLOAD, true);
        open();
        BluetoothSocket first = offer(device("00:11:22:33:44:01", "First"), "reject.txt", 10);
        answerRequest("reject.txt", R.id.buttonCancel);
        waitFor(() -> !first.isConnected(), 8);
        // After Cancel the connection closes with an empty sink: not even "get" was written.
        assertEquals(0, shadowOf(first).getOutputStreamSink().available());

        BluetoothSocket second = offer(device("00:11:22:33:44:02", "Second"), "accept.txt", 10);
        answerRequest("accept.txt", R.id.buttonAccept);
        assertEquals("get", read(second, 3));
        assertEquals("accept.txt", row(0).getDescription());
    }

    @Test
    public void notEnoughSpaceRefusesTheFile() throws Exception {
        // Registers external storage with a single available block, far less than the 1000000
        // bytes offered below.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 10, 1, 1);
        open();
        BluetoothSocket socket = offer(device("00:11:22:33:44:03", "Big"), "big.bin", 1000000);
        // A refused offer closes the socket, and the dialog message starts with the
        // not-enough-space text followed by ": ".
        waitFor(() -> !socket.isConnected(), 8);
        assertTrue(text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.message)
                .startsWith(str(R.string.not_enough_space) + ": "));
        assertFalse(new StorageFile(ChooserUtils.getAppDir(), "big.bin").exists());
    }

    @Test
    public void cancelledOrCutShortDownloadKeepsTheFileOnlyWhenDeleteIncompleteIsOff() throws Exception {
        // With default settings, the cancelled partial file is expected to be deleted.
        open();
        BluetoothSocket socket = offer(device("00:11:22:33:44:04", "One"), "one.bin", 4000);
        assertEquals("get", read(socket, 3));
        // Only 1000 of the 4000 announced bytes arrive, so the download stays partial.
        feed(socket, bytes(1000));
        waitFor(() -> row(0).getProgress() > 0, 8);
        tapRow(0);
        choose(str(R.string.cancel_download));
        waitFor(() -> str(R.string.download_stopped).equals(row(0).getValue()), 8);
        assertEquals(str(R.string.download_stopped) + ": one.bin", toast());
        assertFalse(new StorageFile(ChooserUtils.getAppDir(), "one.bin").exists());

        // With this setting off, the next interrupted file must remain on disk.
        setting(SettingKey.DELETE_INCOMPLETE_FILE, false);
        BluetoothSocket other = offer(device("00:11:22:33:44:05", "Two"), "two.bin", 4000);
        assertEquals("get", read(other, 3));
        feed(other, bytes(1000));
        // Closing the feeder cuts the stream after 1000 bytes, as if the sender went away.
        shadowOf(other).getInputStreamFeeder().close();
        // Checking the description makes sure row 0 is the new two.bin download and not the
        // earlier stopped one.
        waitFor(() -> "two.bin".equals(row(0).getDescription())
                && str(R.string.download_stopped).equals(row(0).getValue()), 8);
        assertEquals(1000, new StorageFile(ChooserUtils.getAppDir(), "two.bin").length());
    }

    @Test
    public void searchDevicesListsBondedAndFoundDevicesWhoseMenuPairsUnpairsAndChecks() throws Exception {
        setting(SettingKey.AUTOMATIC_DEVICE_DISCOVERY, false);
        BluetoothDevice bonded = device("00:11:22:33:44:10", "Bonded");
        // Marks the device as bonded and lists it among the adapter's bonded devices, so it
        // appears before any scan.
        shadowOf(bonded).setCreatedBond(true);
        shadowOf(bonded).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(Collections.singleton(bonded));
        open();
        // This button opens a dialog listing devices, not the download search.
        tap(R.id.imageViewCoreDiscovery);
        AlertDialog search = (AlertDialog) ShadowDialog.getLatestDialog();
        BluetoothDevice other = device("00:11:22:33:44:11", "Other");
        found(other);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(13));
        // The title counts both devices: the bonded one and the one found by the scan.
        assertEquals(str(R.string.located_devices) + " (2)", shadowOf(search).getTitle().toString());
        ListView devices = listIn(search);
        assertEquals("Other", text(devices.getAdapter().getView(1, null, devices), R.id.textViewName));

        // Lets the shadow's createBond call succeed when Pair is chosen.
        shadowOf(other).setCreatedBond(true);
        devices.performItemClick(null, 1, 1);
        choose(str(R.string.pair));
        // The broadcast carries whatever bond state the shadow reports, and the app answers with a
        // toast.
        bondChanged(other);
        assertEquals("Other " + str(R.string.paired), toast());
        devices.performItemClick(null, 0, 0);
        choose(str(R.string.unpair));
        bondChanged(bonded);
        assertEquals("Bonded " + str(R.string.not_paired), toast());

        socketFor(bonded).close(); // out of reach: the connection attempt fails
        devices.performItemClick(null, 0, 0);
        choose(str(R.string.checkDownload));
        // Choosing a check closes the device dialog before the connection attempt.
        assertFalse(search.isShowing());
        waitFor(() -> (str(R.string.can_not_connect_to_device) + " (Bonded)").equals(toast()), 8);
        // A new socket for the other device is the one the app's next connection gets, so the
        // second check can reach it.
        BluetoothSocket socket = socketFor(other);
        tap(R.id.imageViewCoreDiscovery);
        assertTrue(search.isShowing());
        devices.performItemClick(null, 1, 1);
        choose(str(R.string.checkDownload));
        // A reachable device receives the same "hi" greeting as in a search.
        assertEquals("hi", read(socket, 2));
    }

    @Test
    public void historyRowsOpenShowDetailsRemoveAndClear() throws Exception {
        setting(SettingKey.AUTOMATIC_DEVICE_DISCOVERY, false);
        // A 2048-byte file on disk backs the song.txt row; part.txt has no file.
        StorageFile file = new StorageFile(ChooserUtils.ensureAppDir(), "song.txt");
        Files.write(file.toPath(), bytes(2048));
        TransferDatabase db = TransferDatabase.getInstance(app);
        String date = AppUtils.getDefaultDateFormat().format(new Date());
        DeviceEntry sender = new DeviceEntry("Sender", "00:11:22:33:44:20", "00:11:22:33:44:20");
        db.insertDownload(new ActionItem(1, sender, "song.txt", date, "", 100));
        db.insertDownload(new ActionItem(2, sender, "part.txt", date, "", 40));
        open();
        // The test does not rely on row order, so it locates song.txt first.
        int song = "song.txt".equals(row(0).getDescription()) ? 0 : 1;

        tapRow(song);
        choose(str(R.string.open));
        // Open starts an ACTION_VIEW activity on the file's file: URI.
        Intent view = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(file), view.getData());

        tapRow(song);
        choose(str(R.string.details));
        Adapter details = listIn(ShadowDialog.getLatestDialog()).getAdapter();
        // Pipes around each subtitle make contains match whole values: "|Sender|" would not match
        // a subtitle "Sender phone".
        String shown = "|";
        for (int i = 0; i < details.getCount(); i++) {
            shown += ((ListItem) details.getItem(i)).getSubtitle() + "|";
        }
        assertTrue(shown, shown.contains("|Sender|") && shown.contains("|" + file.getAbsolutePath() + "|"));

        // Picks the other row: if song is 0, this is 1, and vice versa.
        tapRow(1 - song);
        choose(str(R.string.remove_from_list));
        assertEquals(1, db.getDownloads().size());
        assertEquals("song.txt", row(0).getDescription());

        // The recycle button asks for confirmation, and the positive button clears the whole
        // history.
        tap(R.id.imageViewRecycle);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, db.getDownloads().size());
        assertNull(list()); // the empty list text took its place
    }

    @Test
    public void searchWithoutSendersEndsWithItsMessages() throws Exception {
        // Bluetooth off with automatic discovery on (the default) makes opening the screen ask to
        // enable it at once.
        shadowOf(adapter).setEnabled(false);
        open();
        ShadowActivity.IntentForResult ask = shadowOf(activity).getNextStartedActivityForResult();
        // The enable request uses the CORE discovery request code.
        assertEquals(DiscoveryType.CORE.getRequestCode(), ask.requestCode);
        // Declining shows a toast and leaves the status inviting a refresh.
        shadowOf(activity).receiveResult(ask.intent, Activity.RESULT_CANCELED, null);
        assertEquals(str(R.string.accept_bluetooth_connection_to_download), toast());
        assertEquals(str(R.string.refresh_to_search_downloads), status());

        shadowOf(adapter).setEnabled(true);
        tap(R.id.imageViewLooperDiscovery);
        BluetoothDevice headset = device("00:11:22:33:44:30", "Headset");
        // Gives the found device a wearable-headset class; its socket must stay unconnected, so it
        // is skipped.
        shadowOf(headset).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
                ReflectionHelpers.ClassParameter.from(int.class, BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET)));
        BluetoothSocket socket = socketFor(headset);
        found(headset);
        assertFalse(socket.isConnected());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(13));
        // A search that reached no sender ends with the nothing-to-download toast.
        assertEquals(str(R.string.nothing_to_download), toast());
        assertEquals(str(R.string.search_completed), status());
    }

    // ---- helpers (the joint test uses the static ones too) ----

    /** A phone as the app finds it at a fresh start: Bluetooth on, a notification sound. */
    static Application phone() {
        Application app = PhoneSetup.phone();
        PhoneSetup.newProcess(BluetoothConnectionManager.class, BluetoothServer.class);
        // Passing null means no shared file is left from an earlier test.
        BluetoothServer.setSharedFile(null);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Registers a 500 ms media entry for the default notification sound, so the shadow media
        // player has data when the app plays it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_NOTIFICATION_URI),
                new ShadowMediaPlayer.MediaInfo(500, 0));
        return app;
    }

    static BluetoothDevice device(String address, String name) {
        // Each call builds a new shadow device with the given address and display name.
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        return device;
    }

    /** The next socket the app opens to the device; a phone's socket knows its remote device. */
    static BluetoothSocket socketFor(BluetoothDevice device) throws IOException {
        // Clearing the shadow's static socket makes the next call create a new one. That socket
        // stays cached, so the app's next createRfcommSocket call receives this same instance.
        ReflectionHelpers.setStaticField(ShadowBluetoothDevice.class, "bluetoothSocket", null);
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(BluetoothHelper.SERVICE_UUID);
        // Without this field the socket's remote device would be unset.
        ReflectionHelpers.setField(socket, "mDevice", device);
        SOCKETS.add(socket);
        return socket;
    }

    static ListView listIn(Dialog dialog) {
        return find(dialog.getWindow().getDecorView(), ListView.class);
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // Depth-first: descends only while the current view is not a match and is a group,
        // returning the first match in child order.
        for (int i = 0; !type.isInstance(view) && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        // A leaf or a group with no matching descendant yields null unless the view itself
        // matches.
        return type.isInstance(view) ? type.cast(view) : null;
    }

    static byte[] bytes(int count) {
        byte[] data = new byte[count];
        for (int i = 0; i < count; i++) {
            // Wraps into a byte; for example i=9 gives 279, stored as 23. Adding i/251 shifts the
            // pattern every 251 bytes, so it does not repeat every 256 bytes.
            data[i] = (byte) (i * 31 + i / 251);
        }
        return data;
    }

    static void waitFor(BooleanSupplier condition, int seconds) throws InterruptedException {
        // The deadline is wall-clock time because the app's socket threads run in real time, not
        // on the looper clock.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // Idling runs whatever background threads posted to the main thread, letting the
            // condition change.
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        // A final idle and check mean the assertion fails with the waited time when the deadline
        // passed first.
        ShadowLooper.idleMainLooper();
        assertTrue("waited " + seconds + " s", condition.getAsBoolean());
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private String str(int id) {
        return app.getString(id);
    }

    private void setting(SettingKey key, boolean value) {
        TransferDatabase.getInstance(app).saveConfig(new TypedValue2(key.key, value));
    }

    private ActivityController<DownloadActivity> open() {
        // setup() takes the activity through create, start, resume and visible.
        ActivityController<DownloadActivity> screen = Robolectric.buildActivity(DownloadActivity.class, new Intent(app, DownloadActivity.class)).setup();
        activity = screen.get();
        // Taps within the first 250 ms of the clock are ignored.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return screen;
    }

    /** A sender in reach offers a file: found by the search, it gets "hi" and answers with the offer. */
    private BluetoothSocket offer(BluetoothDevice sender, String name, int length) throws Exception {
        BluetoothSocket socket = socketFor(sender);
        found(sender);
        assertEquals("hi", read(socket, 2));
        // For example "naming:10:reject.txt"; the file bytes are fed separately once the app
        // answers "get".
        feed(socket, ("naming:" + length + ":" + name).getBytes());
        return socket;
    }

    static void answerRequest(String name, int button) throws Exception {
        // The request arrives on a background thread, so the dialog shows up only after some
        // polling.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 8);
        ListView requests = listIn(ShadowDialog.getLatestDialog());
        // Only the first request row is checked, and it must name the offered file.
        View row = requests.getAdapter().getView(0, null, requests);
        assertEquals(name, text(row, R.id.textViewTitle));
        row.findViewById(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    private void tap(int id) {
        activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    private void tapRow(int position) {
        // A null view is passed; only the position and id reach the click listener.
        list().performItemClick(null, position, position);
        ShadowLooper.idleMainLooper();
    }

    /** Picks an item by its text in the latest list dialog. */
    private void choose(String text) {
        ListView items = listIn(ShadowDialog.getLatestDialog());
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // Items are compared by their string form, so menu entries must render to their
            // visible text.
            if (text.equals(String.valueOf(items.getAdapter().getItem(i)))) {
                items.performItemClick(null, i, i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        // Fails the test when the dialog offers no such item.
        throw new AssertionError("no item " + text);
    }

    private void found(BluetoothDevice device) {
        // Imitates the adapter announcing a discovered device.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        ShadowLooper.idleMainLooper();
    }

    /** The adapter reports the device's bond state after a change. */
    private void bondChanged(BluetoothDevice device) {
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device).putExtra(BluetoothDevice.EXTRA_BOND_STATE, device.getBondState()));
        ShadowLooper.idleMainLooper();
    }

    private String status() {
        return text(activity.getWindow().getDecorView(), R.id.textViewLooperDiscoveryInfo);
    }

    private ActionItem row(int position) {
        ListView list = list();
        // Returns null while the list is missing or too short, so waitFor conditions can call it
        // before rows appear.
        return list != null && list.getAdapter().getCount() > position ? (ActionItem) list.getAdapter().getItem(position) : null;
    }

    /** The download list; an empty one is swapped out of the screen for the empty text. */
    private ListView list() {
        return activity.findViewById(R.id.listViewDownloads);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String read(BluetoothSocket socket, int count) throws Exception {
        PipedInputStream sink = shadowOf(socket).getOutputStreamSink();
        // Waits until the app has written at least count bytes, then reads at most count of them.
        waitFor(() -> available(sink) >= count, 8);
        byte[] buffer = new byte[count];
        // The string holds only the bytes actually read, which read() may return fewer of than
        // asked.
        return new String(buffer, 0, sink.read(buffer));
    }

    private static int available(InputStream in) {
        try {
            // Returns -1 on an I/O error so a waitFor condition fails and keeps polling instead of
            // throwing.
            return in.available();
        } catch (IOException e) {
            return -1;
        }
    }

    private static void feed(BluetoothSocket socket, byte[] bytes) throws IOException {
        PipedOutputStream feeder = shadowOf(socket).getInputStreamFeeder();
        // Bytes written here become what the app reads from the socket's input stream.
        feeder.write(bytes);
        feeder.flush();
    }

    @Test
    public void searchForDownloadsTriesPairedSendersAndIgnoresScansBeforeIt() throws Exception {
        setting(SettingKey.AUTOMATIC_DEVICE_DISCOVERY, false);
        BluetoothDevice paired = device("00:11:22:33:44:40", "Paired");
        shadowOf(adapter).setBondedDevices(Collections.singleton(paired));
        open();
        // A device found before the user starts a search must not change the status or trigger a
        // connection.
        found(device("00:11:22:33:44:41", "Someone")); // another app's scan
        assertEquals(str(R.string.refresh_to_search_downloads), status());
        // The paired device is never broadcast as found, yet tapping search must still greet it.
        BluetoothSocket socket = socketFor(paired); // paired, not discoverable
        tap(R.id.imageViewLooperDiscovery);
        assertEquals("hi", read(socket, 2));
    }

    @Test
    public void requestWhileStoppedIsAnsweredOnReturn() throws Exception {
        ActivityController<DownloadActivity> screen = open();
        // While the screen is stopped, the incoming offer only sets the hasNewDownload flag.
        screen.pause().stop();
        BluetoothSocket socket = offer(device("00:11:22:33:44:42", "Late"), "late.txt", 10);
        waitFor(() -> ReflectionHelpers.<Boolean>getField(activity, "hasNewDownload"), 8); // the request came
        // Returning to the foreground handles the pending request, and the app then writes "get".
        screen.restart().start().resume();
        assertEquals("get", read(socket, 3));
    }
}
