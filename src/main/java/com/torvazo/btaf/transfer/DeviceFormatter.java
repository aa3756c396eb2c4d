package com.torvazo.btaf.transfer;

import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.text.TextUtils;

import com.torvazo.btaf.items.DeviceEntry;
import com.iodroidapps.btaf.R;

/**
 * Display names, icons and descriptions for Bluetooth devices and DeviceEntry rows, and the text
 * form of a DeviceEntry kept in the history's device column.
 */
public final class DeviceFormatter {

    /** Separator of the stored fields; device names holding it are refused when set in the app. */
    private static final String SEPARATOR = "<;>";

    private DeviceFormatter() {
    }

    /** The device's name, or its address when it has no name. */
    public static String formatDeviceName(Context context, BluetoothDevice device) {
        // getName can be null or empty. The fallback order is name, then address, then the unknown
        // string.
        String name = device.getName();
        if (TextUtils.isEmpty(name)) {
            name = device.getAddress();
        }
        return !TextUtils.isEmpty(name) ? name : context.getString(R.string.unknown);
    }

    /** An entry with the device's name and address; the address is also its description. */
    public static DeviceEntry createEntry(BluetoothDevice device) {
        // The name may be null. encode stores it as "", and decode reads that back as "".
        return new DeviceEntry(device.getName(), device.getAddress(), device.getAddress());
    }

    /** The entry's name: the live device's current one if attached, else the stored one. */
    public static String formatEntryName(Context context, DeviceEntry entry) {
        // A null entry gives the unknown string, not an exception.
        if (entry == null) {
            return context.getString(R.string.unknown);
        }
        // An attached device's current name wins over the stored one, which may be outdated.
        if (entry.getDevice() != null) {
            return formatDeviceName(context, entry.getDevice());
        }
        if (!TextUtils.isEmpty(entry.getName())) {
            return entry.getName();
        }
        if (!TextUtils.isEmpty(entry.getAddress())) {
            return entry.getAddress();
        }
        return context.getString(R.string.unknown);
    }

    public static int getEntryIconRes(DeviceEntry entry) {
        if (entry != null && entry.getDevice() != null) {
            return getDeviceIconRes(entry.getDevice());
        }
        // Without a live device the bond state cannot be read, so null entries and history entries
        // always get the plain icon.
        return R.drawable.ic_bluetooth;
    }

    /** Paired devices show the connected icon, the others the plain Bluetooth icon. */
    public static int getDeviceIconRes(BluetoothDevice device) {
        return device.getBondState() == BluetoothDevice.BOND_BONDED ?
                R.drawable.ic_bluetooth_connected : R.drawable.ic_bluetooth;
    }

    /**
     * Devices that may run the app: phones, computers (tablets included) and devices whose class
     * is uncategorized or unknown.
     */
    public static boolean isSupportedDevice(BluetoothDevice device) {
        BluetoothClass bluetoothClass = device.getBluetoothClass();
        // A device that reports no class is accepted.
        if (bluetoothClass == null) {
            return true;
        }
        int major = bluetoothClass.getMajorDeviceClass();
        return major == BluetoothClass.Device.Major.PHONE
                || major == BluetoothClass.Device.Major.COMPUTER
                || major == BluetoothClass.Device.Major.MISC
                || major == BluetoothClass.Device.Major.UNCATEGORIZED;
    }

    /** name, address and description joined by the separator; decode reverses it. */
    public static String encode(DeviceEntry entry) {
        if (entry == null) {
            return null;
        }
        // Null fields are written as "". For example, name "P", address "A1" and description "A1"
        // give "P<;>A1<;>A1".
        return nonNull(entry.getName()) + SEPARATOR + nonNull(entry.getAddress())
                + SEPARATOR + nonNull(entry.getDescription());
    }

    /**
     * Reads a value written by encode. The address and description never hold the separator, so
     * the last two separators delimit them and a name holding one survives. A value without
     * separators is taken as a plain name.
     */
    public static DeviceEntry decode(String value) {
        if (value == null) {
            return null;
        }
        // Searching from the end lets a name holding the separator survive. For example,
        // "My<;>P<;>A1<;>A1" decodes to name "My<;>P", address "A1" and description "A1".
        int last = value.lastIndexOf(SEPARATOR);
        // A separator at index 0 leaves no room for a second one before it, so it is treated as
        // none.
        int middle = last > 0 ? value.lastIndexOf(SEPARATOR, last - 1) : -1;
        if (middle < 0) {
            // With fewer than two separators, the whole value, separators included, becomes the
            // name, and address and description are null.
            return new DeviceEntry(value, null, null);
        }
        // Empty stored parts come back as "", not null.
        return new DeviceEntry(value.substring(0, middle),
                value.substring(middle + SEPARATOR.length(), last),
                value.substring(last + SEPARATOR.length()));
    }

    /** Text for an entry's description; unknown when it has none. */
    public static String describe(Context context, String description) {
        return !TextUtils.isEmpty(description) ? description : context.getString(R.string.unknown);
    }

    private static String nonNull(String text) {
        return text != null ? text : "";
    }
}
