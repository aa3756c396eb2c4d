package com.torvazo.btaf.items;

import android.bluetooth.BluetoothDevice;

/**
 * A Bluetooth device as listed and stored in the history: its name, address and a description,
 * plus the live device when there is one (entries read back from the history have none). Two
 * entries are equal when they have the same device address.
 */
public class DeviceEntry {
    private final String name;
    private final String address;
    private final String description;
    /**
     * This is set after construction. Entries read from the history keep it null.
     */
    private BluetoothDevice device;

    public DeviceEntry(String name, String address, String description) {
        this.name = name;
        this.address = address;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        // The live device's address wins over the stored one. Equality and hash follow it, so call
        // setDevice before the entry goes into a hash set or map, or the entry will not be found
        // there.
        return device != null ? device.getAddress() : address;
    }

    public String getDescription() {
        return description;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public void setDevice(BluetoothDevice device) {
        this.device = device;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DeviceEntry)) {
            return false;
        }
        String other = ((DeviceEntry) o).getAddress();
        // Two entries with null addresses are equal to each other.
        return getAddress() != null ? getAddress().equals(other) : other == null;
    }

    @Override
    public int hashCode() {
        return getAddress() != null ? getAddress().hashCode() : 0;
    }
}
