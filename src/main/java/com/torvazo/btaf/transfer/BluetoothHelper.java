package com.torvazo.btaf.transfer;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.torvazo.common.Logger;
import com.torvazo.common.ReflectionUtils;
import com.torvazo.common.chooser.Callbacks;

import java.time.Duration;
import java.util.Collections;
import java.util.Set;
import java.util.UUID;

/**
 * Static access to the default Bluetooth adapter: state and visibility, the system requests to
 * enable Bluetooth or make the device discoverable, receivers for adapter broadcasts, pairing, and
 * the RFCOMM service identity shared by the sending server and the receiving client.
 */
public final class BluetoothHelper {

    private static final String LOG_TAG = BluetoothHelper.class.getName();

    /** Service record UUID that the sending server listens under and the receiving client asks for. */
    public static final UUID SERVICE_UUID = UUID.fromString("3149d511-0591-4b9a-8a11-56cc0a7449b7");

    /** RFCOMM channels tried in this order, by the server to listen and by a strict client to connect. */
    public static final int[] CHANNELS = {3, 4, 5, 6, 7, 8, 9, 10};

    /** First channel a strict client tries: the first one the server binds on API 17 and later. */
    public static final int DEFAULT_CHANNEL = 4;

    /** Bond state as reported by the bond receiver: not paired. */
    public static final int UNPAIRED = 0;
    /** Bond state as reported by the bond receiver: paired. */
    public static final int PAIRED = 1;
    /** Bond state as reported by the bond receiver: pairing in progress. */
    private static final int PAIRING = -1;

    private BluetoothHelper() {
    }

    /**
     * Returns null on hardware without Bluetooth, so every method here checks for null before use.
     */
    private static BluetoothAdapter getAdapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }

    public static boolean isBluetoothOn() {
        BluetoothAdapter adapter = getAdapter();
        // A missing adapter counts as off.
        return adapter != null && adapter.isEnabled();
    }

    /** True when the device is connectable and discoverable by others. */
    public static boolean isVisible() {
        // Goes through getScanMode, so Bluetooth off or missing counts as not visible.
        return getScanMode() == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE;
    }

    /**
     * The adapter's scan mode: SCAN_MODE_NONE (20) when Bluetooth is off or missing,
     * SCAN_MODE_CONNECTABLE (21) or SCAN_MODE_CONNECTABLE_DISCOVERABLE (23).
     */
    public static int getScanMode() {
        BluetoothAdapter adapter = getAdapter();
        // Off or missing is reported as SCAN_MODE_NONE without asking the adapter, so callers need
        // no separate state check.
        if (adapter == null || !adapter.isEnabled()) {
            return BluetoothAdapter.SCAN_MODE_NONE;
        }
        return adapter.getScanMode();
    }

    public static void turnOff() {
        BluetoothAdapter adapter = getAdapter();
        if (adapter != null) {
            // disable() returns before the radio is off, so isBluetoothOn can still be true right
            // after this call.
            adapter.disable();
        }
    }

    /** The discoverable timeout in seconds, 0 when unknown. */
    public static int getVisibilityTimeout() {
        BluetoothAdapter adapter = getAdapter();
        if (adapter == null) {
            return 0;
        }
        // From API 33 the getter is public and returns a Duration. A null Duration is treated as
        // unknown and gives 0.
        if (Build.VERSION.SDK_INT >= 33) {
            Duration timeout = adapter.getDiscoverableTimeout();
            return timeout != null ? (int) timeout.getSeconds() : 0;
        }
        try {
            // Before API 33 the getter is hidden and returns the seconds as an int.
            return (Integer) ReflectionUtils.invokeMethod(adapter, "getDiscoverableTimeout", null, null);
        } catch (Exception e) {
            Logger.error(LOG_TAG, "getDiscoverableTimeout failed", e);
            return 0;
        }
    }

    /**
     * Asks the user to make the device discoverable for the given seconds; the activity receives
     * the granted duration (or RESULT_CANCELED) as the result code under requestCode.
     */
    public static void requestVisibility(Activity activity, int seconds, int requestCode) {
        // The activity's result code carries the granted seconds. For example, 300 asked and
        // granted arrives as result code 300, while a refusal arrives as RESULT_CANCELED.
        Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
        intent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, seconds);
        activity.startActivityForResult(intent, requestCode);
    }

    /** Asks the user to turn Bluetooth on; the activity receives RESULT_OK or RESULT_CANCELED. */
    public static void requestEnable(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), requestCode);
    }

    public static String getDeviceName() {
        BluetoothAdapter adapter = getAdapter();
        // Null when there is no adapter.
        return adapter != null ? adapter.getName() : null;
    }

    public static boolean setDeviceName(String name) {
        BluetoothAdapter adapter = getAdapter();
        // False when there is no adapter or when setName refuses the name.
        return adapter != null && adapter.setName(name);
    }

    /**
     * Reports every scan mode change as (previous, current) scan mode; unregister the returned
     * receiver with unregisterReceiver.
     */
    public static BroadcastReceiver registerScanModeReceiver(Context context, final Callbacks.BiConsumer<Integer, Integer> listener) {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing extra reads as SCAN_MODE_NONE, so the listener always receives two
                // ints.
                int previous = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_SCAN_MODE, BluetoothAdapter.SCAN_MODE_NONE);
                int current = intent.getIntExtra(BluetoothAdapter.EXTRA_SCAN_MODE, BluetoothAdapter.SCAN_MODE_NONE);
                listener.accept(previous, current);
            }
        };
        // The receiver is registered on this context and must be unregistered through the same
        // one.
        context.registerReceiver(receiver, new IntentFilter(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED));
        return receiver;
    }

    /** Reports each device found by a discovery. */
    public static BroadcastReceiver registerFoundReceiver(Context context, final Callbacks.Consumer<BluetoothDevice> listener) {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts without a device are dropped.
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device != null) {
                    listener.accept(device);
                }
            }
        };
        context.registerReceiver(receiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
        return receiver;
    }

    /**
     * Reports bond changes as (device, state): 1 paired, 0 not paired, -1 pairing in progress.
     */
    public static BroadcastReceiver registerBondReceiver(Context context, final Callbacks.BiConsumer<BluetoothDevice, Integer> listener) {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // A missing extra defaults to BOND_NONE and so reads as unpaired.
                int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
                int result;
                if (state == BluetoothDevice.BOND_BONDED) {
                    result = PAIRED;
                } else if (state == BluetoothDevice.BOND_NONE) {
                    result = UNPAIRED;
                } else {
                    // BOND_BONDING, and any value other than bonded or none, maps to PAIRING (-1).
                    result = PAIRING;
                }
                // The state is mapped first, but nothing is reported without a device.
                if (device != null) {
                    listener.accept(device, result);
                }
            }
        };
        context.registerReceiver(receiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
        return receiver;
    }

    public static void unregisterReceiver(Context context, BroadcastReceiver receiver) {
        // A null receiver is ignored. A receiver that was already unregistered still makes
        // unregisterReceiver throw IllegalArgumentException.
        if (receiver != null) {
            context.unregisterReceiver(receiver);
        }
    }

    /** Starts pairing; the outcome arrives through the bond receiver. */
    public static boolean pairDevice(BluetoothDevice device) {
        // True only means pairing started. False means it could not start.
        return device.createBond();
    }

    /** Removes the pairing through the hidden removeBond; false when that call is not available. */
    public static boolean unpairDevice(BluetoothDevice device) {
        try {
            Object result = ReflectionUtils.invokeMethod(device, "removeBond", null, null);
            // Only Boolean.TRUE counts as removed. A null or any other result gives false.
            return Boolean.TRUE.equals(result);
        } catch (Exception e) {
            Logger.error(LOG_TAG, "removeBond failed: " + device.getAddress(), e);
            return false;
        }
    }

    public static Set<BluetoothDevice> getBondedDevices() {
        BluetoothAdapter adapter = getAdapter();
        Set<BluetoothDevice> devices = adapter != null ? adapter.getBondedDevices() : null;
        // Never null: empty when there is no adapter or when the adapter returns null.
        return devices != null ? devices : Collections.<BluetoothDevice>emptySet();
    }

    /** Stops a running inquiry, if there is one. */
    public static void cancelDiscovery() {
        BluetoothAdapter adapter = getAdapter();
        // No cancel is issued while the adapter reports itself idle.
        if (adapter != null && adapter.isDiscovering()) {
            adapter.cancelDiscovery();
        }
    }

    /** Stops any inquiry, whoever started it, whether or not the adapter reports one running. */
    public static void cancelAllDiscovery() {
        BluetoothAdapter adapter = getAdapter();
        if (adapter != null) {
            // Unlike cancelDiscovery, this skips the isDiscovering check.
            adapter.cancelDiscovery();
        }
    }

    /** Text naming the channel a server socket listens on, for the log. */
    public static String describe(BluetoothServerSocket serverSocket) {
        try {
            // Reads the hidden mChannel field. Any failure falls back to the socket's own
            // toString.
            return String.valueOf(ReflectionUtils.getFieldValue(serverSocket, "mChannel"));
        } catch (Exception e) {
            return String.valueOf(serverSocket);
        }
    }

    /** The RFCOMM channel of a socket, read through its hidden port field; -1 when unknown. */
    public static int getChannel(BluetoothSocket socket) {
        try {
            // A reflection failure, or a null or non-Integer value, gives -1.
            return (Integer) ReflectionUtils.getFieldValue(socket, "mPort");
        } catch (Exception e) {
            return -1;
        }
    }
}
