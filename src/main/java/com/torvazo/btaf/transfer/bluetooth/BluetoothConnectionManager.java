/*
 * Makes outgoing Bluetooth RFCOMM connections to nearby devices and keeps one FileReceiver per
 * device address. A caller gets the process-wide instance and calls start with a discovery type to
 * reset state and read the strict-connection setting. It then gets a socket from createSocket and
 * passes it to handleSocket, which connects on a background ConnectThread. In strict mode that
 * thread connects on a fixed channel and needs a "hi"/"naming" exchange, falling back to other
 * channels; otherwise it connects by service UUID. A working socket becomes a FileReceiver stored
 * in clients, from which the UI reads active and pending receivers, while the blocked set, stopped
 * flag and connectThread are shared by the caller and the connect thread.
 */
package com.torvazo.btaf.transfer.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;

import com.torvazo.btaf.config.DiscoveryType;
import com.torvazo.btaf.config.SettingKey;
import com.torvazo.btaf.storage.TransferDatabase;
import com.torvazo.btaf.items.ActionItem;
import com.torvazo.btaf.transfer.BluetoothHelper;
import com.torvazo.btaf.transfer.DeviceFormatter;
import com.torvazo.common.AppUtils;
import com.torvazo.common.Logger;
import com.torvazo.common.ReflectionUtils;
import com.torvazo.common.chooser.Callbacks;
import com.iodroidapps.btaf.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class BluetoothConnectionManager {

    public static final String LOG_TAG = BluetoothConnectionManager.class.getName();
    /**
     * Created lazily on the first getInstance call and kept for the life of the process.
     */
    private static BluetoothConnectionManager instance;
    public static boolean screenInFront;
    private Context context;
    private Handler handler;
    //dispositivo -> receptor; the connect thread adds while the UI reads, so it is synchronized
    //and walked over a copy
    private final Map<String, FileReceiver> clients = Collections.synchronizedMap(new HashMap<String, FileReceiver>());
    /**
     * Addresses not to connect to again: added when createSocket fails or, for discovery types
     * that track blocked devices, when an attempt begins; cleared only by start for such types.
     */
    private final Set<String> blockedAddresses = new HashSet<>();
    private ConnectThread connectThread;
    /**
     * Set by stop and checked at several points by the connect thread, so a running attempt gives
     * up at its next check and closes its socket.
     */
    private boolean stopped;
    private boolean strictConnection;
    private final TransferDatabase settings;

    private BluetoothConnectionManager(Context context) {
        settings = TransferDatabase.getInstance(context);
    }

    public static BluetoothConnectionManager getInstance(Context context, Handler handler) {
        if (instance == null) {
            instance = new BluetoothConnectionManager(context);
        }
        // Context and handler are replaced on every call, so the latest caller's handler receives
        // posts from the connect thread and is handed to receivers when the UI lists them.
        instance.context = context;
        instance.handler = handler;
        return instance;
    }

    public List<FileReceiver> getActiveClients() {
        List<FileReceiver> list = new ArrayList<FileReceiver>();
        for (FileReceiver client : new ArrayList<FileReceiver>(clients.values())) {
            // Each receiver is given the current handler before filtering, so its later messages
            // go to the caller that asked.
            client.setHandler(handler);
            if (client.isActive()) {
                list.add(client);
            }
        }
        return list;
    }

    /**
     * Pending means inactive receivers with transfer info; getTransferInfo returns null until the
     * file name has arrived, so those receivers are skipped.
     */
    public List<ActionItem> getPendingTransfers() {
        List<ActionItem> list = new ArrayList<ActionItem>();
        for (Map.Entry<String, FileReceiver> entry : new ArrayList<Map.Entry<String, FileReceiver>>(clients.entrySet())) {
            FileReceiver client = entry.getValue();
            client.setHandler(handler);
            if (!client.isActive()) {
                ActionItem item = client.getTransferInfo();
                if (item != null) {
                    list.add(item);
                }
            }
        }
        return list;
    }

    /**
     * Indica si la direccion fue bloqueada, en este caso no se debe volver a conectar
     *
     * @param deviceAddress MAC
     * @return True si fue bloqueada
     */
    public boolean isBlocked(String deviceAddress) {
        return blockedAddresses.contains(deviceAddress);
    }

    public boolean hasClient(String deviceAddress) {
        return clients.containsKey(deviceAddress);
    }

    public FileReceiver getClient(String deviceAddress) {
        return clients.get(deviceAddress);
    }

    public void removeClient(String deviceAddress) {
        clients.remove(deviceAddress);
    }

    public boolean isStopped() {
        return stopped;
    }

    public boolean isConnecting() {
        // The connect thread clears this field in its finally block, so this turns false once an
        // attempt ends, whatever its outcome.
        return connectThread != null;
    }

    public void start(DiscoveryType discoveryType) {
        stopped = false;
        // The blocked list is reset only for discovery types that track blocked devices; other
        // types keep earlier blocks.
        if (discoveryType.tracksBlocked()) {
            blockedAddresses.clear();
        }
        // Read once per start, so a change to the setting takes effect on the next start.
        strictConnection = this.settings.getConfig(SettingKey.CONNECTION_STRICTLY.key).getBoolOrDefault(false);
    }

    public BluetoothSocket createSocket(BluetoothDevice device) {
        BluetoothSocket socket = null;
        try {
            if (strictConnection) {
                // Strict mode calls the hidden createRfcommSocket(int) by reflection to open
                // DEFAULT_CHANNEL directly instead of looking up SERVICE_UUID through the service
                // record.
                socket = (BluetoothSocket) ReflectionUtils.invokeMethod(device, "createRfcommSocket", new Class[]{int.class},
                        new Object[]{BluetoothHelper.DEFAULT_CHANNEL});
            } else {
                socket = device.createRfcommSocketToServiceRecord(BluetoothHelper.SERVICE_UUID);
            }
        } catch (Exception ex) {
            Logger.error(LOG_TAG, "Excepción creando socket: " + device.getName(), ex);
        }

        // A null socket, whether from an exception or a null return, blocks the address until
        // start clears the set.
        if (socket == null) {
            blockedAddresses.add(device.getAddress());
        } else {
            try {
                // Sets the socket's private mAuth field to false by reflection; a failure here is
                // only logged and the socket is still returned.
                ReflectionUtils.setFieldValue(socket, "mAuth", false);
            } catch (Exception ex) {
                Logger.error(LOG_TAG, "Excepción asignando mAuth: ", ex);
            }
        }
        return socket;
    }

    public void handleSocket(BluetoothSocket socket, DiscoveryType discoveryType, Callbacks callback) {
        // Replaces any earlier reference without checking it; isConnecting reports on this field.
        connectThread = new ConnectThread(socket, discoveryType, callback);
        connectThread.start();
    }

    public void stop() {
        stopped = true;
    }

    private class ConnectThread extends Thread {

        private BluetoothSocket socket;
        private final BluetoothDevice device;
        private final String deviceName;
        private final String address;
        private final DiscoveryType discoveryType;
        private final Callbacks callback;

        /**
         * Device, name and address are taken from the socket here on the calling thread, so the
         * error toast and the clients key do not depend on which socket ends up connected.
         */
        private ConnectThread(BluetoothSocket socket, DiscoveryType discoveryType, Callbacks callback) {
            this.socket = socket;
            this.discoveryType = discoveryType;
            this.callback = callback;
            device = socket.getRemoteDevice();
            deviceName = DeviceFormatter.formatDeviceName(context, device);
            address = device.getAddress();
        }

        public void run() {
            try {
                // Blocked before connecting, so for tracking discovery types a device is tried
                // once per start whether or not it succeeds.
                if (discoveryType.tracksBlocked()) {
                    blockedAddresses.add(address);
                }

                try {
                    if (strictConnection) {
                        // In strict mode handshake both connects and checks the reply; a false
                        // result becomes an exception so it takes the same fallback path as a
                        // failed connect.
                        if (!handshake(socket)) {
                            throw new IllegalStateException("Invalid port, must reconnect");
                        }
                    } else {
                        socket.connect();
                    }

                } catch (Exception ex) {
                    // The channel is read before closing so tryChannels can skip the one that just
                    // failed.
                    int failedChannel = BluetoothHelper.getChannel(socket);
                    try {
                        socket.close();
                    } catch (IOException e2) {

                    }

                    //intentar encontrar otro canal o, si es imposible, informar al usuario
                    if (!strictConnection || (socket = tryChannels(device, failedChannel)) == null) {
                        // The toast appears only if no stop arrived and the discovery type reports
                        // errors; the return still runs the finally block.
                        if (!stopped && discoveryType.notifiesErrors()) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    String msg = context.getString(R.string.can_not_connect_to_device) + " (" + deviceName + ")";
                                    AppUtils.showToast(context, msg);
                                }
                            });
                        }
                        return;
                    }
                }

                // A stop during connecting discards the connected socket instead of registering
                // it.
                if (stopped) {
                    try {
                        socket.close();
                    } catch (IOException e2) {

                    }
                    return;
                }

                //Conexión exitosa, ahora recibir con el handler
                try {
                    FileReceiver client = new FileReceiver(context, socket, handler);
                    // Registered before start so hasClient and getClient find it as soon as it
                    // runs; a later connection from the same address replaces the entry.
                    clients.put(address, client);
                    client.start();
                } catch (IOException ex) {
                    Logger.error(LOG_TAG, "Excepción iniciando proceso de cliente", ex);
                    try {
                        socket.close();
                    } catch (IOException e2) {

                    }
                }

            } finally {
                //Muy importante para habilitar nuevas conexiones, suelta el thread
                connectThread = null;

                // Posted after connectThread is cleared, so the callback already sees isConnecting
                // as false.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.run();
                    }
                });
            }
        }

        //retorna el socket válido
        private BluetoothSocket tryChannels(BluetoothDevice device, int failedChannel) {
            int channel;

            // Tries each entry of CHANNELS in order except failedChannel, returning the first that
            // passes the handshake; a stop ends the scan with null.
            for (int i = 0; i < BluetoothHelper.CHANNELS.length; i++) {
                if (stopped) {
                    break;
                }
                channel = BluetoothHelper.CHANNELS[i];
                if (channel != failedChannel) {
                    BluetoothSocket tempSocket;
                    try {
                        tempSocket = (BluetoothSocket) ReflectionUtils.invokeMethod(device,
                                "createRfcommSocket", new Class[]{int.class}, new Object[]{channel});
                    } catch (Exception ex) {
                        tempSocket = null;
                        Logger.error(LOG_TAG, "Excepción creando socket: " + device.getName() + ", canal: " + channel, ex);
                    }

                    // handshake returns false for a null socket, so a failed reflective call just
                    // moves on to the next channel.
                    if (handshake(tempSocket)) {
                        return tempSocket;
                    } else if (tempSocket != null) {
                        try {
                            tempSocket.close();
                        } catch (IOException e2) {

                        }
                    }
                }
            }

            return null;
        }

        private boolean handshake(BluetoothSocket socket) {
            if (socket == null || stopped) {
                return false;
            }

            try {
                socket.connect();
                if (stopped) {
                    return false;
                }
                // The peer must answer "hi" with text starting with "naming" for the channel to
                // count as valid.
                socket.getOutputStream().write("hi".getBytes());

                // The timer closes the socket after 3000 ms, which makes the blocking read throw,
                // so the wait is capped at three seconds; it is cancelled in finally when the read
                // returns sooner.
                final Timer t = new Timer();
                try {
                    t.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            try {
                                socket.close();
                            } catch (IOException e2) {

                            }
                        }
                    }, 3000);
                    byte[] buffer = new byte[1024];
                    int bytes = socket.getInputStream().read(buffer);
                    // A reply counts only if the read did not hit end of stream, the text starts
                    // with "naming" and no stop came meanwhile; any exception, including the
                    // timeout close, is logged at debug level and yields false.
                    return bytes != -1 && new String(buffer).startsWith("naming") && !stopped;
                } finally {
                    t.cancel();
                }
            } catch (Exception e) {
                Logger.debug(LOG_TAG, "Conexión fallida: " + device.getName() + ", canal: " + BluetoothHelper.getChannel(socket), e);
            }

            return false;
        }


    }

}
