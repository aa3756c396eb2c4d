/*
 * Receives one file from a connected Bluetooth peer over an RFCOMM socket, running the exchange on
 * its own thread and reporting to a Handler through messages 1 to 4. run sends "hi" and waits up
 * to three seconds for a "naming:size:name" line. handleNaming turns that line into a unique file
 * in the app directory and posts message 1. File bytes are written only after requestFile opens
 * the output and sends "get"; until then incoming text must be "naming" or "i". During the
 * transfer a watchdog thread closes the connection if ten seconds pass with no data. close and
 * finish each do their work at most once, and finish posts the disconnect message and then either
 * registers a complete file with the media store or, by setting, deletes a partial one.
 */
package com.torvazo.btaf.transfer.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;

import com.torvazo.btaf.config.SettingKey;
import com.torvazo.btaf.items.ActionItem;
import com.torvazo.btaf.storage.TransferDatabase;
import com.torvazo.btaf.transfer.DeviceFormatter;
import com.torvazo.btaf.ui.ChooserUtils;
import com.torvazo.common.AppUtils;
import com.torvazo.common.FileUtils;
import com.torvazo.common.Logger;
import com.torvazo.common.MediaStoreHelper;
import com.torvazo.common.StorageFile;
import com.iodroidapps.btaf.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class FileReceiver extends Thread {

    private final String address;
    private final String deviceName;
    private final InputStream input;
    private final BluetoothDevice device;
    private final OutputStream output;
    private final BluetoothSocket socket;
    private final Context context;
    private final Timer timer;
    private String fileName;
    private long fileSize, bytesReceived;
    /**
     * progressStep is set from the file size in handleNaming; lastProgress starts at -1 so the
     * first qualifying value, even 0, gets reported.
     */
    private int progress, progressStep, lastProgress = -1;
    private boolean started, responded, active, namingReceived, namingDone;
    private Handler handler;
    private StorageFile file;
    private OutputStream fileStream;
    /**
     * closed and cleanedUp guard against repeat work, since run's finally, the watchdog and the
     * naming timer may each call close.
     */
    private boolean closed, cleanedUp, startedNotified;
    private final String startTime;
    private static final String LOG_TAG = FileReceiver.class.getName();
    /**
     * Started only on the first data chunk, not in the constructor.
     */
    private final Thread watchdog;

    public FileReceiver(Context context, BluetoothSocket socket, Handler handler) throws IOException {
        this.context = context;
        this.socket = socket;
        this.handler = handler;
        input = socket.getInputStream();
        output = socket.getOutputStream();
        device = socket.getRemoteDevice();
        deviceName = DeviceFormatter.formatDeviceName(context, device);
        address = device.getAddress();
        startTime = AppUtils.getDefaultDateFormat().format(new Date());
        timer = new Timer();

        watchdog = new Thread(new Runnable() {
            @Override
            public void run() {
                // Each pass clears responded, sleeps ten seconds, and closes with a toast if the
                // transfer is still running and no chunk set responded in that time; run's finally
                // clears started and interrupts the sleep, so the loop then ends without a toast.
                while (started) {
                    responded = false;
                    try {
                        Thread.sleep(10000);
                    } catch (InterruptedException ex) {
                    }
                    if (started && !responded) {
                        close();
                        FileReceiver.this.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                String msg = context.getString(R.string.device_does_not_respond) + " (" + deviceName + ")";
                                AppUtils.showToast(context, msg);
                            }
                        });
                    }
                }
            }
        });
    }

    public void run() {
        try {
            //el cliente responde "hi" de inmediato
            send("hi".getBytes());
            // With no naming within three seconds of "hi", the connection is closed; closing the
            // socket makes the blocked read fail, so run ends through its finally block.
            timer.schedule(new TimerTask() {
                public void run() {
                    if (!namingReceived) {
                        close();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                String msg = context.getString(R.string.device_does_not_respond) + " (" + deviceName + ")";
                                AppUtils.showToast(context, msg);
                            }
                        });
                    }
                }
            }, 3000);

            byte[] buffer = new byte[2048];
            int bytes;

            while (true) {
                bytes = input.read(buffer);
                if (bytes == -1) {
                    break;
                } else if (fileStream == null) {//esperando la info del archivo
                    String str = new String(buffer, 0, bytes).trim();
                    if (str.startsWith("naming")) {
                        namingReceived = true;
                        // A limit of 3 keeps colons inside the name: "naming:2048:a:b.txt" splits
                        // into "naming", "2048" and "a:b.txt".
                        handleNaming(str.split(":", 3));
                    } else if (!str.equals("i")) {
                        throw new IllegalStateException("Servidor desconocido");
                    }
                } else { //recibiendo el archivo
                    // Any data chunk counts as a response for the watchdog's current ten-second
                    // window.
                    responded = true;
                    if (!started) {
                        started = true;
                        watchdog.start();
                    }
                    if (!startedNotified) {
                        startedNotified = true;
                        // 2: comenzó la recepción
                        handler.obtainMessage(2, address).sendToTarget();
                    }

                    fileStream.write(buffer, 0, bytes);
                    bytesReceived += bytes;
                    // Rounded percent of bytes: with fileSize 2000 and bytesReceived 1990 it is
                    // 1990 / 20.0 = 99.5, which rounds to 100.
                    progress = (int) Math.round(bytesReceived / (fileSize / 100.0));

                    // Sent only when the value rises and lands on a multiple of progressStep or
                    // reaches 100; with step 5, a jump from 3 to 7 sends nothing, and 10 is sent.
                    if (progress > lastProgress && (progress % progressStep == 0 || progress >= 100)) {
                        lastProgress = progress;
                        // 3: progreso
                        handler.obtainMessage(3, progress, 0, address).sendToTarget();
                    }

                    // The loop ends once the announced size is reached, without waiting for the
                    // peer to close.
                    if (bytesReceived >= fileSize) {
                        break;
                    }
                }
            }

        } catch (final Exception e) {
            Logger.error(LOG_TAG, "Client process exception", e);

        } finally {
            // The naming timer is cancelled and started cleared before the watchdog is
            // interrupted, so neither closes again; close then does nothing if already closed, and
            // finish runs at most once.
            timer.cancel();
            timer.purge();
            started = false;
            watchdog.interrupt();
            close();
            finish();
        }
    }

    //naming_0:tamaño_1:nombre_2
    private void handleNaming(String[] data) {
        // A non-numeric size or missing fields throw out of the read loop into run's catch.
        fileSize = Long.parseLong(data[1]);
        fileName = data[2];
        progressStep = ChooserUtils.getProgressStep(fileSize);

        try {
            if (!FileUtils.isValidPath(fileName)) {
                fileName = FileUtils.sanitizeFileName(fileName);
            }
        } catch (IllegalStateException badex) {
        }

        // Only the last path component is kept, so the file always lands directly in the app
        // directory; empty, "." and ".." names are rejected.
        fileName = new File(fileName).getName();
        if (fileName.isEmpty() || fileName.equals(".") || fileName.equals("..")) {
            throw new IllegalStateException("Invalid file name");
        }

        file = new StorageFile(ChooserUtils.getAppDir(), fileName);

        // An existing file of that name gets a new name from buildUniqueName rather than being
        // overwritten.
        if (file.exists()) {
            fileName = FileUtils.buildUniqueName(file);
            file = new StorageFile(ChooserUtils.getAppDir(), fileName);
        }
        // From here on getTransferInfo returns an item instead of null.
        namingDone = true;
        // 1: info del archivo recibida
        handler.obtainMessage(1, this).sendToTarget();
    }

    public void requestFile() throws IOException {
        // Needs handleNaming to have run, since file is null before it; the output is opened
        // before "get" is sent so the first data chunk finds fileStream set.
        file.createNewFile();
        fileStream = file.openOutputStream();
        send("get".getBytes());
    }

    public void send(byte[] data) throws IOException {
        output.write(data);
        output.flush();
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void close() {
        if (!closed) {
            closed = true;
            if (fileStream != null) {
                try {
                    fileStream.close();
                } catch (IOException e2) {
                }
            }

            try {
                // Closing the socket also unblocks input.read in run.
                socket.close();
            } catch (IOException ex) {
            }

            finish();
        }
    }

    private void finish() {
        if (!cleanedUp) {
            cleanedUp = true;
            // 4: desconectado
            handler.obtainMessage(4, address).sendToTarget();
            // With no naming received, file is null and nothing is registered or deleted.
            if (file != null) {
                // the rounded progress reads 100 from 99.5% on, so the bytes tell a whole file
                if (bytesReceived >= fileSize) {
                    MediaStoreHelper.insertMediaIdOfFile(context.getContentResolver(), file);
                    MediaStoreHelper.scanFiles(context, new StorageFile[]{file});
                } else if (TransferDatabase.getInstance(context).getConfig(SettingKey.DELETE_INCOMPLETE_FILE.key).getBoolOrDefault(false)) {
                    file.delete();
                }
            }
        }
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getAddress() {
        return address;
    }

    public String getFileName() {
        return fileName;
    }

    public String getStartTime() {
        return startTime;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public long getFileSize() {
        return fileSize;
    }

    public ActionItem getTransferInfo() {
        if (!namingDone) {
            return null;
        }

        String fileCaption;

        // The caption reads as downloading once any byte has arrived, otherwise as awaiting
        // confirmation.
        if (bytesReceived > 0) {
            fileCaption = context.getString(R.string.downloading);
        } else {
            fileCaption = context.getString(R.string.to_be_confirmed);
        }

        ActionItem item = new ActionItem(address, DeviceFormatter.createEntry(device), fileName, startTime, fileCaption);
        // The last computed percentage, which stays 0 before any data.
        item.setProgress(progress);
        return item;
    }

}
