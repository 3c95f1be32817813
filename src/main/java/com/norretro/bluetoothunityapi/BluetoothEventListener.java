/*
 * Callbacks the helpers raise: the outcome of a connection, the end of a scan with its device
 * list, each received message, each subscribed characteristic change, and each UUID that subscribe
 * could not find. Byte data arrives in a CharArrayWrapper.
 */
package com.norretro.bluetoothunityapi;

import com.norretro.bluetoothunityapi.ble.BluetoothHelperCharacteristic;

import java.util.LinkedList;

/**
 * Implemented by Unity (an AndroidJavaProxy); every event arrives on the main thread.
 */
public interface BluetoothEventListener {

    void OnDataReceived(CharArrayWrapper data);

    void OnConnected();

    void OnConnectionFailed();

    void OnScanEnded(LinkedList<BluetoothDeviceAddress> nearbyDevices);

    void OnServiceNotFound(String serviceUUID);

    void OnCharacteristicNotFound(String serviceUUID, String characteristicUUID);

    void OnCharacteristicChanged(CharArrayWrapper value, BluetoothHelperCharacteristic characteristic);

    void OnDescriptorNotFound(String serviceUUID, String characteristicUUID, String descriptorUUID);
}
