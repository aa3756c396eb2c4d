/*
 * Drives ShipmentActivity in Robolectric the way a user and a receiving phone would. Tests open
 * the screen with or without a file URI, answer the file picker, tap views and dialog buttons, and
 * talk to BluetoothServer through shadow sockets: writes go into a socket's input feeder and
 * replies are read from its output sink. Each test starts from PhoneSetup's phone state with the
 * app's singletons dropped, so only what a test writes to the database carries over. Server work
 * runs on other threads, so waitFor and read poll against a deadline and idle the main looper
 * between checks to let posted results reach the screen.
 */
package com.torvazo.btaf;

import static org.junit.Assert.*;
import static android.bluetooth.BluetoothAdapter.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.bluetooth.*;
import android.content.*;
import android.net.Uri;
import android.os.Environment;
import android.view.*;
import android.widget.*;

import com.iodroidapps.btaf.R;
import com.torvazo.btaf.bluetooth.BluetoothServer;
import com.torvazo.btaf.config.SettingKey;
import com.torvazo.btaf.items.*;
import com.torvazo.btaf.storage.TransferDatabase;
import com.torvazo.btaf.ui.*;
import com.torvazo.common.AppUtils;
import com.torvazo.common.beans.TypedValue2;
import com.torvazo.common.comps.ChooserView;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.io.*;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;
import java.util.zip.ZipFile;

/** Sending a file (ShipmentActivity opened as the app opens it); the test plays the receiving phone. */
@RunWith(RobolectricTestRunner.class)
public class ShipmentActivityTest {

    /**
     * The Application returned by PhoneSetup.phone(); used for strings, broadcasts, started
     * services and the database.
     */
    private Application app;
    /**
     * Default adapter; setUp leaves it enabled and discoverable, and tests that need the
     * visibility request lower its scan mode before open.
     */
    private BluetoothAdapter adapter;

    @Before
    public void setUp() {
        // Must run first: file() writes under external storage, which phone() mounts and gives
        // free space.
        app = PhoneSetup.phone();
        // the app's singletons live as long as its process: each test is a new process
        BluetoothServer.shutdown();
        // Shutting down and clearing the shared file before the instance is dropped means the next
        // test starts with no file on offer.
        BluetoothServer.setSharedFile(null);
        // Besides the database and chooser preferences, BluetoothServer's static instance is
        // nulled, so server() and listeningSocket() see only the server this test's screen
        // creates.
        PhoneSetup.newProcess(BluetoothServer.class);
        // a phone has a tone to play (Robolectric has none)
        setting(SettingKey.SOUND, false);
        // Enabled and connectable-discoverable is the default; the screen then needs no
        // discoverability request.
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setScanMode(SCAN_MODE_CONNECTABLE_DISCOVERABLE);
    }

    @After
    public void tearDown() {
        // Done here as well as in setUp, so a test that fails midway still leaves no server for
        // the next one.
        BluetoothServer.shutdown();
    }

    @Test
    public void chooseFile_answerShared_severalZipped() throws Exception {
        // Only song.mp3's handle is kept; note.txt just has to exist for the picker to list it.
        File song = file("song.mp3", 3000);
        file("note.txt", 100);
        // automatic file review is on by default: the picker opens by itself
        ShipmentActivity screen = open(null).get();
        // The empty Runnable means nothing changes between picking and tapping done.
        pick(screen, () -> { }, "song.mp3");
        assertEquals(song.getAbsolutePath(), BluetoothServer.getSharedFile().getAbsolutePath());
        assertEquals(song.getAbsolutePath(), text(screen, R.id.textViewFilePath));

        // imageViewExamine reopens the picker, which pick() then takes as the next activity
        // started for a result.
        click(screen.findViewById(R.id.imageViewExamine));
        pick(screen, () -> { }, "note.txt", "song.mp3");
        // Checked right after the picker answers, while the compressing dialog is up and before
        // waitForZip lets the work finish.
        assertTrue(dialogTexts().contains(s(R.string.compressing_files)));
        File zip = waitForZip();
        assertEquals(ChooserUtils.getTempDir().getAbsolutePath(), zip.getParent());
        // entries() sorts names, so this order does not depend on the order they were picked in.
        assertEquals(Arrays.asList("note.txt", "song.mp3"), entries(zip));
        assertEquals(zip.getAbsolutePath(), text(screen, R.id.textViewFilePath));
    }

    @Test
    public void urisToSend_folderZippedAndShared() throws Exception {
        // Files inside a folder; the folder itself is what gets sent.
        file("Holiday/a.jpg", 500);
        file("Holiday/b.jpg", 700);
        ShipmentActivity screen = open(new File(Environment.getExternalStorageDirectory(), "Holiday")).get();
        // With the URI given in the intent, no picker is opened even though automatic review is
        // on.
        assertNull(shadowOf(screen).getNextStartedActivityForResult());
        File zip = waitForZip();
        // The zip keeps the folder as a directory entry, "Holiday/", with its files under it.
        assertEquals(Arrays.asList("Holiday/", "Holiday/a.jpg", "Holiday/b.jpg"), entries(zip));
        assertEquals(zip.getAbsolutePath(), text(screen, R.id.textViewFilePath));
    }

    @Test
    public void unreadableFile_codesMessage() throws Exception {
        File gone = file("gone.pdf", 100);
        // A zero-byte file covers the second failure, reported by a toast rather than a dialog.
        File empty = file("empty.txt", 0);
        ShipmentActivity screen = open(null).get();
        // the chosen file is deleted before the picker answers
        pick(screen, gone::delete, "gone.pdf");
        // The dialog shows the not-found message and the file's path as separate texts.
        assertTrue(dialogTexts().containsAll(Arrays.asList(s(R.string.file_not_found), gone.toString())));
        assertNull(BluetoothServer.getSharedFile());

        click(screen.findViewById(R.id.imageViewExamine));
        pick(screen, () -> { }, "empty.txt");
        // The toast is the message and the path on two lines.
        assertEquals(s(R.string.empty_file) + "\n" + empty, ShadowToast.getTextOfLatestToast());
        assertNull(BluetoothServer.getSharedFile());
    }

    @Test
    public void visibility_askedListensCountsDownStopsWhenOff() throws Exception {
        // Connectable but not discoverable makes the screen ask for discoverability.
        shadowOf(adapter).setScanMode(SCAN_MODE_CONNECTABLE);
        ShipmentActivity screen = open(file("photo.jpg", 2000)).get();
        // Kept so receiveResult below can answer this very request.
        Intent ask = shadowOf(screen).getNextStartedActivity();
        // The screen asks for 300 s of visibility.
        assertEquals(300, ask.getIntExtra(EXTRA_DISCOVERABLE_DURATION, 0));
        assertEquals(s(R.string.bluetooth_enabled_but_not_visible), text(screen, R.id.textViewInfo));
        // the screen started the service
        Robolectric.buildService(BluetoothServerService.class, shadowOf(app).getNextStartedService()).create();
        // the user accepts: the phone turns discoverable for 120 s
        adapter.setDiscoverableTimeout(Duration.ofSeconds(120));
        // Both the shadow's scan mode and the broadcast change, so code reading either sees the
        // phone discoverable.
        shadowOf(adapter).setScanMode(SCAN_MODE_CONNECTABLE_DISCOVERABLE);
        app.sendBroadcast(new Intent(ACTION_SCAN_MODE_CHANGED).putExtra(EXTRA_SCAN_MODE, SCAN_MODE_CONNECTABLE_DISCOVERABLE)
                .putExtra(EXTRA_PREVIOUS_SCAN_MODE, SCAN_MODE_CONNECTABLE));
        // The result code of a discoverable request is the granted duration, so 300 means the user
        // accepted.
        shadowOf(screen).receiveResult(ask, 300, null);
        idle();
        // The shadow is kept so a device can connect after Bluetooth is turned off.
        ShadowBluetoothServerSocket listening = Shadow.extract(listeningSocket());
        assertEquals(s(R.string.waiting_downloads), text(screen, R.id.textViewInfo));
        // The countdown follows the adapter's 120 s timeout, not the 300 s asked for: 120 s less
        // the first second reads "1:59".
        waitFor(() -> "1:59".equals(text(screen, R.id.textViewCountdown)));

        // imageViewBluetooth asks whether to close Bluetooth; the first dialog text is that
        // question.
        click(screen.findViewById(R.id.imageViewBluetooth));
        assertEquals(s(R.string.close_bluetooth), dialogTexts().get(0));
        accept();
        assertFalse(adapter.isEnabled());
        assertEquals(s(R.string.bluetooth_disabled), text(screen, R.id.textViewInfo));
        // The SCAN_MODE_NONE broadcast is what clears the countdown waited for below.
        app.sendBroadcast(new Intent(ACTION_SCAN_MODE_CHANGED).putExtra(EXTRA_SCAN_MODE, SCAN_MODE_NONE));
        waitFor(() -> text(screen, R.id.textViewCountdown).isEmpty());
        // a phone connecting now is not served, and the server thread ends
        BluetoothSocket late = listening.deviceConnected(ShadowBluetoothDevice.newInstance("00:11:22:33:44:55"));
        // The late socket is closed by the server, and isServerRunning turns false.
        waitFor(() -> !late.isConnected() && !server().isServerRunning());
    }

    @Test
    public void serveClient_acceptSendsRejectCloses_historyKept() throws Exception {
        File photo = file("photo.jpg", 20000);
        ActivityController<ShipmentActivity> c = open(photo);
        BluetoothSocket peer = connect("00:11:22:33:44:55", "Peer phone");
        // The reply to "hi" carries the file's size and name: 20000 and photo.jpg here.
        assertEquals("naming:20000:photo.jpg", ask(peer, "hi"));
        // "get" asks for the file; with shipment confirmation on, the server waits for the user
        // before writing.
        send(peer, "get");
        BluetoothSocket other = connect("66:77:88:99:AA:BB", "Other phone");
        assertEquals("naming:20000:photo.jpg", ask(other, "hi"));
        send(other, "get");
        // confirm shipment is on by default: the request dialog asks first, one row per request
        waitFor(() -> requestRow("Other phone") != null && requestRow("Peer phone") != null);
        // Rejecting one request closes only that peer's socket; the other row stays.
        click(requestRow("Other phone").findViewById(R.id.buttonCancel));
        waitFor(() -> !other.isConnected());
        click(requestRow("Peer phone").findViewById(R.id.buttonAccept));
        // read() waits for all 20000 bytes or 5 s, whichever comes first.
        assertArrayEquals(bytes(photo), read(peer, 20000));
        waitFor(() -> "100%".equals(text(row(c.get(), "photo.jpg"), R.id.textViewProgress)));
        // the server keeps the socket open up to 10 s for the receiver, then closes it
        waitFor(15000, () -> s(R.string.shipment_finished).equals(text(row(c.get(), "photo.jpg"), R.id.textViewInfo)));
        // The socket was closed by the server, ending the session after the wait.
        assertFalse(peer.isConnected());

        // Destroying and reopening with no file shows the row comes back from the database with
        // its final state and progress.
        c.pause().stop().destroy();
        View again = row(open(null).get(), "photo.jpg");
        assertEquals(s(R.string.shipment_finished), text(again, R.id.textViewInfo));
        assertEquals("100%", text(again, R.id.textViewProgress));
    }

    @Test
    public void screenAway_notificationReopensScreen() throws Exception {
        File photo = file("photo.jpg", 3000);
        // Paused and stopped, the screen cannot show the request, so a notification announces it.
        open(photo).pause().stop();
        BluetoothSocket peer = connect("00:11:22:33:44:55", "Peer phone");
        assertEquals("naming:3000:photo.jpg", ask(peer, "hi"));
        send(peer, "get");
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // One request gives exactly one notification.
        waitFor(() -> shadowOf(manager).getAllNotifications().size() == 1);
        idle(); // the request, sent before the notification, reaches the screen's handler
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("photo.jpg", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Sending file to Peer phone", notification.extras.getString(Notification.EXTRA_TEXT));

        // The PendingIntent may hold a stack of intents; the last one is taken as the screen to
        // open.
        Intent[] stack = shadowOf(notification.contentIntent).getSavedIntents();
        Intent reopen = stack[stack.length - 1];
        assertEquals(ShipmentActivity.class.getName(), reopen.getComponent().getClassName());
        // Opening the screen from the notification removes it and shows the waiting request row.
        Robolectric.buildActivity(ShipmentActivity.class, reopen).setup();
        idle();
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
        click(requestRow("Peer phone").findViewById(R.id.buttonAccept));
        assertArrayEquals(bytes(photo), read(peer, 3000));
    }

    @Test
    public void history_openDetailsRemoveClean() throws Exception {
        // Review off keeps the picker from opening, so the dialogs checked are the screen's own.
        setting(SettingKey.AUTOMATIC_FILE_REVIEW, false);
        File photo = file("photo.jpg", 1000);
        // Progress 100 shows as finished and 40 as stopped, as the next two asserts check.
        saveShipment(photo, 100);
        saveShipment(file("notes.txt", 10), 40);
        ShipmentActivity screen = open(null).get();
        assertEquals(s(R.string.shipment_finished), text(row(screen, "photo.jpg"), R.id.textViewInfo));
        assertEquals(s(R.string.shipment_stopped), text(row(screen, "notes.txt"), R.id.textViewInfo));

        // menu() taps the row, then the named option in the dialog that opens.
        menu(screen, "photo.jpg", R.string.open);
        // Opening a finished file starts a view intent on its file URI.
        Intent view = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(photo), view.getData());

        menu(screen, "photo.jpg", R.string.details);
        // The dialog's texts are passed as the message, so a failure prints what was shown.
        assertTrue(dialogTexts().toString(), dialogTexts().containsAll(Arrays.asList("photo.jpg", "Peer phone",
                s(R.string.shipment_finished), photo.getAbsolutePath())));

        // Removing from the list drops the row and deletes its record, leaving one of the two.
        menu(screen, "photo.jpg", R.string.remove_from_list);
        assertEquals(-1, position(screen.findViewById(R.id.listViewShipments), "photo.jpg"));
        assertEquals(1, db().getShipments().size());

        // imageViewRecycle clears the whole history once the dialog is accepted.
        click(screen.findViewById(R.id.imageViewRecycle));
        accept();
        assertTrue(db().getShipments().isEmpty());
        assertEquals(s(R.string.empty_list), text(screen, R.id.textView));
    }

    @Test
    public void running_cancelOne_abortAll() throws Exception {
        // With confirmation off, "get" starts sending at once, with no request dialog.
        setting(SettingKey.CONFIRM_SHIPMENT, false);
        ShipmentActivity screen = open(file("movie.mp4", 200000)).get();
        // the peers do not read, so each shipment keeps running
        BluetoothSocket first = startedShipment("00:11:22:33:44:01");
        // Cancelling one shipment closes its socket and keeps its row as stopped.
        menu(screen, "movie.mp4", R.string.cancel_shipment);
        waitFor(() -> !first.isConnected());
        assertEquals(s(R.string.shipment_stopped) + ": movie.mp4", ShadowToast.getTextOfLatestToast());
        assertEquals(s(R.string.shipment_stopped), text(row(screen, "movie.mp4"), R.id.textViewInfo));

        BluetoothSocket second = startedShipment("00:11:22:33:44:02");
        BluetoothSocket third = startedShipment("00:11:22:33:44:03");
        // imageViewBlock is enabled while shipments run and disabled once none is left.
        View abort = screen.findViewById(R.id.imageViewBlock);
        assertTrue(abort.isEnabled());
        click(abort);
        accept();
        waitFor(() -> !second.isConnected() && !third.isConnected() && !abort.isEnabled());
        // All three shipments, the cancelled one included, stay in history.
        assertEquals(3, db().getShipments().size());
    }

    @Test
    public void serverBlocked_dialogOffAskAgain() throws Exception {
        shadowOf(adapter).setScanMode(SCAN_MODE_CONNECTABLE);
        ShipmentActivity screen = open(file("photo.jpg", 100)).get();
        // The visibility request, answered below once the radio cannot open a socket.
        Intent ask = shadowOf(screen).getNextStartedActivityForResult().intent;
        // the radio cannot open a server socket
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        // Accepting visibility is what makes the screen try to start the server.
        shadowOf(screen).receiveResult(ask, 300, null);
        waitFor(() -> ShadowDialog.getLatestDialog() != null
                && dialogTexts().contains(s(R.string.server_busy_turn_off_bluetooth)));
        // The first text of the dialog is its title.
        assertEquals(s(R.string.server_blocked), dialogTexts().get(0));
        // Support comes back before accepting, so the retry can open a socket.
        ShadowBluetoothAdapter.setIsBluetoothSupported(true);
        accept();
        // Accepting turns Bluetooth off; the screen then retries and asks for discoverability
        // again.
        assertFalse(adapter.isEnabled());
        assertEquals(s(R.string.retrying_connection), ShadowToast.getTextOfLatestToast());
        waitFor(() -> shadowOf(screen).peekNextStartedActivityForResult() != null);
        assertEquals(ACTION_REQUEST_DISCOVERABLE, shadowOf(screen).getNextStartedActivityForResult().intent.getAction());
    }

    // rules the jobs rest on

    @Test
    public void server_closesWhatItCannotServe() throws Exception {
        File photo = file("photo.jpg", 100);
        open(photo);
        // A message that is not part of the protocol gets the connection closed.
        BluetoothSocket stranger = connect("00:11:22:33:44:01", "Stranger");
        send(stranger, "hello");
        waitFor(() -> !stranger.isConnected());
        // the shared file was deleted meanwhile
        photo.delete();
        // Even with no message sent, a connection while the file is gone is closed and the shared
        // file cleared.
        BluetoothSocket late = connect("00:11:22:33:44:02", "Late");
        waitFor(() -> !late.isConnected() && BluetoothServer.getSharedFile() == null);
        idle();
        // This toast joins the message and the path with ": ".
        assertEquals(s(R.string.file_not_found) + ": " + photo, ShadowToast.getTextOfLatestToast());
        // No session is kept for the refused address.
        assertFalse(server().hasSession("00:11:22:33:44:02"));
    }

    // Playing the receiving phone; static, for a test joining DownloadActivity's client to this server.

    /** BluetoothServer's listening socket, once it listens. */
    static BluetoothServerSocket listeningSocket() throws Exception {
        // The instance is read by field name, as is serverSocket below; polling waits until the
        // server has opened its socket.
        BluetoothServer server = ReflectionHelpers.getStaticField(BluetoothServer.class, "instance");
        waitFor(() -> ReflectionHelpers.getField(server, "serverSocket") != null);
        return ReflectionHelpers.getField(server, "serverSocket");
    }

    /** A phone connects; returns the server's socket for it. */
    static BluetoothSocket connect(String address, String name) throws Exception {
        // A shadow device with a name, as the server reads it for dialogs and notifications.
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        // deviceConnected hands the device to the waiting accept and returns the server's side of
        // the connection.
        return ((ShadowBluetoothServerSocket) Shadow.extract(listeningSocket())).deviceConnected(device);
    }

    /** The phone writes to the server (the socket's input feeder). */
    static void send(BluetoothSocket socket, String message) throws Exception {
        // The feeder is the stream the server reads from; flush makes the bytes available to it.
        ShadowBluetoothSocket shadow = Shadow.extract(socket);
        shadow.getInputStreamFeeder().write(message.getBytes());
        shadow.getInputStreamFeeder().flush();
    }

    /**
     * Returns after the first non-empty read, decoded with the platform charset.
     */
    static String ask(BluetoothSocket socket, String message) throws Exception {
        send(socket, message);
        return new String(read(socket, -1));
    }

    /** What the server wrote (the socket's output sink): n bytes, or the first burst for n = -1. */
    static byte[] read(BluetoothSocket socket, int n) throws Exception {
        // The sink holds what the server has written to the socket.
        InputStream sink = ((ShadowBluetoothSocket) Shadow.extract(socket)).getOutputStreamSink();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // After 5 s the loop stops and returns what arrived, so a caller's assert shows the
        // shortfall.
        long end = System.currentTimeMillis() + 5000;
        // For n = -1 the loop ends once anything arrives; otherwise once n bytes are in, at most
        // 4096 per pass, so 20000 bytes take at least five passes.
        while (System.currentTimeMillis() < end && (n < 0 ? out.size() == 0 : out.size() < n)) {
            idle();
            // Reading only what available() reports never blocks; when nothing is ready a
            // zero-length write adds nothing.
            int ready = sink.available();
            out.write(buffer, 0, ready > 0 ? sink.read(buffer, 0, Math.min(buffer.length, ready)) : 0);
            synchronized (sink) { // as a blocking read does, wake a writer waiting for room
                sink.notifyAll();
            }
            // Sleeps only when nothing was ready, so a steady stream is drained without pause.
            Thread.sleep(ready > 0 ? 0 : 5);
        }
        return out.toByteArray();
    }

    /**
     * Five seconds, enough for the server threads in these tests.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        waitFor(5000, condition);
    }

    /**
     * The condition is checked before the deadline, so one already true returns at once; otherwise
     * the test fails with "timed out".
     */
    static void waitFor(long millis, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            // Idling after each 20 ms sleep lets work posted by background threads reach the
            // screen before the next check.
            idle();
        }
    }

    /** A click as a user makes it, past ThrottledClickListener's first 250 ms. */
    static void click(View view) {
        // Each click moves the clock on, so successive clicks are also 300 ms apart.
        ShadowSystemClock.advanceBy(Duration.ofMillis(300));
        view.performClick();
        idle();
    }

    private ActivityController<ShipmentActivity> open(File toSend) {
        Intent intent = new Intent(app, ShipmentActivity.class);
        if (toSend != null) {
            // One file URI under "uris-to-send"; with null the extra is left out and the screen
            // opens the picker when review is on.
            intent.putParcelableArrayListExtra("uris-to-send", new ArrayList<>(Arrays.asList(Uri.fromFile(toSend))));
        }
        // setup() creates, starts, resumes and shows the activity; idling then runs what it
        // posted.
        ActivityController<ShipmentActivity> c = Robolectric.buildActivity(ShipmentActivity.class, intent).setup();
        idle();
        return c;
    }

    /** In the picker the screen opened (ChooserActivity) the user taps names, then done. */
    private void pick(ShipmentActivity screen, Runnable beforeDone, String... names) throws Exception {
        // Consumed here, so each pick needs a newly started picker.
        Intent intent = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(ChooserActivity.class.getName(), intent.getComponent().getClassName());
        // visible() attaches the window so the chooser's views are laid out and clickable.
        ChooserActivity chooser = Robolectric.buildActivity(ChooserActivity.class, intent).setup().visible().get();
        // The first ChooserView under the window, and its current list.
        AbsListView items = find(chooser.getWindow().getDecorView(), ChooserView.class).getCurrentAbsListView();
        for (String name : names) {
            // An array so the lambda can store the index; the last match wins.
            int[] at = {-1};
            waitFor(() -> { // listed in the background
                for (int i = 0; i < items.getCount(); i++) {
                    // Items compare by string form ending in "/name", so "note.txt" matches a path
                    // such as ".../note.txt".
                    at[0] = String.valueOf(items.getItemAtPosition(i)).endsWith("/" + name) ? i : at[0];
                }
                return at[0] >= 0;
            });
            items.performItemClick(null, at[0], 0);
        }
        // Runs after the picks and before done, letting a test change files under the picker.
        beforeDone.run();
        click(chooser.findViewById(R.id.footBarDone));
        // The chooser's result is handed back to the screen by hand.
        shadowOf(screen).receiveResult(intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        idle();
    }

    private void setting(SettingKey key, boolean value) {
        // Saved through saveConfig; each test that uses it does so before open.
        db().saveConfig(new TypedValue2(key.key, value));
    }

    private void saveShipment(File file, int progress) {
        // A record for "Peer phone" dated now in the app's date format, as a past shipment.
        StorageEntry entry = new StorageEntry(null, new DeviceEntry("Peer phone", "00:11:22:33:44:55", null),
                file.getAbsolutePath(), file.getName(), AppUtils.getDefaultDateFormat().format(new Date()), "");
        entry.setProgress(progress);
        db().insertShipment(entry);
    }

    private BluetoothSocket startedShipment(String address) throws Exception {
        // The name is "Peer " plus the address's last two characters: substring(15) of a
        // 17-character address, so "00:11:22:33:44:01" gives "Peer 01".
        BluetoothSocket peer = connect(address, "Peer " + address.substring(15));
        ask(peer, "hi");
        send(peer, "get");
        // Waits until the server's session reports sending, so the shipment is live before the
        // caller acts.
        waitFor(() -> server().getSession(address) != null
                && server().getSession(address).toInfo().getExtra().equals(s(R.string.sending)));
        return peer;
    }

    private void menu(ShipmentActivity screen, String name, int option) throws Exception {
        ListView list = screen.findViewById(R.id.listViewShipments);
        // Called for its wait, so the row is listed before its position is taken.
        row(screen, name);
        list.performItemClick(null, position(list, name), 0);
        idle();
        // The options dialog's first ListView; the option is matched by its text.
        ListView options = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        options.performItemClick(null, position(options, s(option)), 0);
        idle();
    }

    private static void accept() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private TransferDatabase db() {
        return TransferDatabase.getInstance(app);
    }

    private static void idle() {
        // Runs only main-looper tasks already due; background threads are left to the polling
        // loops.
        ShadowLooper.idleMainLooper();
    }

    private BluetoothServer server() {
        // Null before a screen starts a server, since setUp drops the instance.
        return ReflectionHelpers.getStaticField(BluetoothServer.class, "instance");
    }

    private String s(int id) {
        return app.getString(id);
    }

    private File waitForZip() throws Exception {
        // String.valueOf turns a null shared file into "null", so the wait continues instead of
        // failing.
        waitFor(() -> String.valueOf(BluetoothServer.getSharedFile()).endsWith(".zip"));
        return BluetoothServer.getSharedFile();
    }

    private static byte[] bytes(File file) throws Exception {
        return Files.readAllBytes(file.toPath());
    }

    private static File file(String name, int size) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), name);
        // Creates parent folders for names such as "Holiday/a.jpg".
        file.getParentFile().mkdirs();
        byte[] data = new byte[size];
        // Seeded with the size, so the same size always gives the same bytes; size 0 writes an
        // empty file.
        new Random(size).nextBytes(data);
        Files.write(file.toPath(), data);
        return file;
    }

    /** The entry names of a zip, sorted (the main screen's share test reads its zip too). */
    static List<String> entries(File zip) throws Exception {
        try (ZipFile z = new ZipFile(zip)) {
            // The try-with-resources closes the zip after its names are collected.
            return z.stream().map(e -> e.getName()).sorted().collect(Collectors.toList());
        }
    }

    private static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    private static String text(View root, int id) {
        // Fails with a cast error if the view is not a TextView.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The shipment row named name, as the list binds it now, once listed. */
    private View row(ShipmentActivity screen, String name) throws Exception {
        ListView list = screen.findViewById(R.id.listViewShipments);
        waitFor(() -> position(list, name) >= 0);
        // A fresh row bound by the adapter, so it reflects current data even when not laid out on
        // screen.
        return list.getAdapter().getView(position(list, name), null, list);
    }

    private static View requestRow(String device) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null when no dialog is showing or the device is not listed, so waitFor can poll on it.
        ListView list = dialog != null && dialog.isShowing() ? find(dialog.getWindow().getDecorView(), ListView.class) : null;
        return list == null || position(list, device) < 0 ? null : list.getAdapter().getView(position(list, device), null, list);
    }

    private static int position(ListView list, String text) {
        for (int i = 0; i < list.getCount(); i++) {
            // startsWith, so a row matches when any of its texts begins with text; the first such
            // row wins, and -1 means none.
            if (texts(list.getAdapter().getView(i, null, list)).stream().anyMatch(t -> t.startsWith(text))) {
                return i;
            }
        }
        return -1;
    }

    private static <T extends View> T find(View root, Class<T> type) {
        // The first match in depth-first order, root first; null if none.
        return type.cast(views(root).stream().filter(type::isInstance).findFirst().orElse(null));
    }

    private static List<String> dialogTexts() {
        // The latest dialog, even if it has already been dismissed.
        return texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    private static List<String> texts(View root) {
        // Empty texts are dropped, so index 0 is the first non-empty text, such as a dialog's
        // title.
        return views(root).stream().filter(v -> v instanceof TextView).map(v -> ((TextView) v).getText().toString())
                .filter(t -> !t.isEmpty()).collect(Collectors.toList());
    }

    /** Visible views under root; a list's rows as its adapter binds them. */
    private static List<View> views(View root) {
        List<View> all = new ArrayList<>();
        // Gone and invisible views are skipped along with all their children.
        if (root.getVisibility() == View.VISIBLE) {
            all.add(root);
            ListView list = root instanceof ListView ? (ListView) root : null;
            // A ListView's rows come from its adapter, one per item, whether on screen or not.
            int count = list != null ? list.getCount() : root instanceof ViewGroup ? ((ViewGroup) root).getChildCount() : 0;
            for (int i = 0; i < count; i++) {
                all.addAll(views(list != null ? list.getAdapter().getView(i, null, list) : ((ViewGroup) root).getChildAt(i)));
            }
        }
        return all;
    }

    @Test
    public void pickerAnswerWithoutFiles_sharesNothing() throws Exception {
        ShipmentActivity screen = open(null).get();
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        // A RESULT_OK answer with an empty intent names no file.
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent());
        idle();
        assertNull(BluetoothServer.getSharedFile());
    }

    @Test
    public void server_joinsMessageSplitAcrossReads() throws Exception {
        open(file("photo.jpg", 100));
        BluetoothSocket peer = connect("00:11:22:33:44:55", "Peer phone");
        send(peer, "h");
        // An empty feeder stream shows the server consumed "h" alone before "i" is sent.
        waitFor(() -> peer.getInputStream().available() == 0); // the server read "h" alone
        assertEquals("naming:100:photo.jpg", ask(peer, "i"));
    }

    @Test
    public void server_endsWhenListeningSocketFails() throws Exception {
        open(file("photo.jpg", 100));
        BluetoothServerSocket listening = listeningSocket();
        // Taken before the socket closes, so its end can be watched.
        Thread accepting = ReflectionHelpers.getField(server(), "acceptThread");
        // the socket fails under the server (Bluetooth switched off); a phone wakes the waiting accept
        listening.close();
        connect("00:11:22:33:44:55", "Peer phone");
        // the thread ends (the screen may start a new server) instead of spinning
        waitFor(() -> !accepting.isAlive());
    }

    @Test
    public void screenAway_twoClients_eachNotificationOpensItsDevice() throws Exception {
        // Both requests arrive while the screen is stopped, so each gets its own notification.
        open(file("photo.jpg", 3000)).pause().stop();
        for (String address : new String[] {"00:11:22:33:44:01", "00:11:22:33:44:02"}) {
            BluetoothSocket peer = connect(address, "Peer " + address.substring(15));
            ask(peer, "hi");
            send(peer, "get");
        }
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        waitFor(() -> shadowOf(manager).getAllNotifications().size() == 2);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            // Each notification's intent names, in "device-name", the device its text mentions.
            Intent reopen = shadowOf(notification.contentIntent).getSavedIntent();
            assertEquals(notification.extras.getString(Notification.EXTRA_TEXT),
                    "Sending file to " + reopen.getStringExtra("device-name"));
        }
    }
}
