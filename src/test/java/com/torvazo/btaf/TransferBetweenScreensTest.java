/*
 * Runs a whole transfer with both phones in one Robolectric process. The sending screen gets a
 * file and its Bluetooth server starts listening. The receiving screen connects once a
 * found-device broadcast names the sender. The shadow client socket and the socket the server
 * accepts are not joined, so pump threads copy each side's output into the other's input. After
 * the sender accepts the request, the test waits for both lists to report their row finished, then
 * compares the saved file byte for byte and reads the names back from TransferDatabase.
 */
package com.torvazo.btaf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static com.torvazo.btaf.DownloadActivityTest.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.bluetooth.*;
import android.content.*;
import android.net.Uri;
import android.os.*;
import android.view.*;
import android.widget.*;

import com.iodroidapps.btaf.R;
import com.torvazo.btaf.bluetooth.BluetoothServer;
import com.torvazo.btaf.items.*;
import com.torvazo.btaf.storage.*;
import com.torvazo.btaf.ui.ChooserUtils;
import com.torvazo.common.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.io.*;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.locks.LockSupport;

@RunWith(RobolectricTestRunner.class)
public class TransferBetweenScreensTest {

    @Test
    public void aFileChosenOnTheSendingScreenArrivesIntactOnTheReceivingScreen() throws Exception {
        Application app = phone();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
        File chosen = new File(Environment.getExternalStorageDirectory(), "report.pdf");
        // 20000 bytes do not fit one 4096-byte pump buffer, so the content crosses in at least
        // five reads (4 × 4096 = 16384, leaving 3616).
        byte[] content = bytes(20000);
        Files.write(chosen.toPath(), content);

        // The sending phone gets the file as the app's own share hands it over, and starts its server.
        Intent send = new Intent(app, ShipmentActivity.class).putParcelableArrayListExtra("uris-to-send",
                new ArrayList<>(Collections.singletonList(Uri.fromFile(chosen))));
        ShipmentActivity shipment = Robolectric.buildActivity(ShipmentActivity.class, send).setup().get();
        // The server is reached through its static field instance. Its serverSocket field is
        // filled in only after setup returns, so it is polled until non-null before being read.
        Object server = ReflectionHelpers.getStaticField(BluetoothServer.class, "instance");
        waitFor(() -> ReflectionHelpers.getField(server, "serverSocket") != null, 5);
        BluetoothServerSocket listening = ReflectionHelpers.getField(server, "serverSocket");

        // The receiving phone: opening the screen starts the search (automatic device discovery).
        BluetoothDevice sendingPhone = device("00:11:22:33:AA:01", "Sending phone");
        // The test keeps this socket so it can poll isConnected and wire its streams below.
        BluetoothSocket client = socketFor(sendingPhone);
        DownloadActivity download = Robolectric.buildActivity(DownloadActivity.class,
                new Intent(app, DownloadActivity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)); // taps count after 250 ms
        // This broadcast is the discovery result. The receiving screen reacts by connecting to the
        // named device, which is what the next poll waits for.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, sendingPhone));
        waitFor(client::isConnected, 5);
        // deviceConnected makes the shadow server socket accept a connection and returns the
        // sending side's socket for it, named after the receiving phone.
        BluetoothSocket accepted = shadowOf(listening).deviceConnected(
                device("00:11:22:33:BB:02", "Receiving phone"));
        // There is one pump per direction: this one feeds the client's output into the accepted
        // socket's input, and the next line carries replies back. Without either, the exchange
        // would stall.
        pump(shadowOf(client).getOutputStreamSink(), shadowOf(accepted).getInputStreamFeeder());
        pump(shadowOf(accepted).getOutputStreamSink(), shadowOf(client).getInputStreamFeeder());

        // The sender confirms the shipment (confirm shipment is on by default).
        answerRequest("report.pdf", R.id.buttonAccept);

        Adapter downloads = ((ListView) download.findViewById(R.id.listViewDownloads)).getAdapter();
        Adapter shipments = ((ListView) shipment.findViewById(R.id.listViewShipments)).getAdapter();
        // Counts are checked first so getItem(0) is never called on an empty list. The condition
        // holds only when each side's single row shows its finished text.
        waitFor(() -> shipments.getCount() == 1 && downloads.getCount() == 1
                && app.getString(R.string.shipment_finished).equals(((StorageEntry) shipments.getItem(0)).getExtra())
                && app.getString(R.string.download_finished).equals(((ActionItem) downloads.getItem(0)).getValue()), 20);
        // The received copy lives under the app directory with the sender's file name.
        assertArrayEquals(content, Files.readAllBytes(new StorageFile(ChooserUtils.getAppDir(), "report.pdf").toPath()));
        TransferDatabase db = TransferDatabase.getInstance(app);
        assertEquals("report.pdf", db.getDownloads().get(0).getDescription());
        assertEquals("report.pdf", db.getShipments().get(0).getDetail());
    }

    /**
     * Carries what one phone writes into the other's input. A pipe reports "broken" whenever the
     * thread that last wrote to it has ended, while the link stays up: the pump then reads again.
     */
    private static void pump(InputStream from, OutputStream to) {
        // The loop ends only when read returns -1. On that last pass Math.max turns the length
        // into 0, so write never gets a negative count.
        Thread thread = new Thread(() -> {
            byte[] buffer = new byte[4096];
            for (int count = 0; count != -1; ) {
                try {
                    count = from.read(buffer);
                    to.write(buffer, 0, Math.max(count, 0));
                    to.flush();
                } catch (IOException e) {
                    // After a failure, count keeps its previous value, which is never -1 here. The
                    // loop then waits 10 ms (10,000,000 ns) and reads again.
                    LockSupport.parkNanos(10_000_000);
                }
            }
        });
        // As daemon threads, pumps still blocked in read after the test ends do not keep the JVM
        // alive.
        thread.setDaemon(true);
        thread.start();
    }
}
