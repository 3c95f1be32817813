/*
 * A device's name and address, kept together for the scan list that OnScanEnded delivers; the name
 * may be null.
 */
package com.norretro.bluetoothunityapi;

/**
 * One device's name and address.
 */
public class BluetoothDeviceAddress {
    private final String deviceName;
    private final String deviceAddress;

    public BluetoothDeviceAddress(String deviceName, String deviceAddress) {
        this.deviceName = deviceName;
        this.deviceAddress = deviceAddress;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getDeviceAddress() {
        return deviceAddress;
    }
}
