package com.norretro.bluetoothunityapi;

import com.norretro.bluetoothunityapi.transceiver.ITransceiver;

/**
 * Frames outgoing messages and splits incoming chunks into messages, over the helper's
 * transceiver.
 */
public abstract class BluetoothStreamManager {

    protected BluetoothHelper helper;

    // The helper's own transceiver, which works over whatever connection the helper holds when it
    // is used, so a stream may be chosen before connect().
    protected ITransceiver transceiver;

    //message to send
    protected byte[] data_out;

    public BluetoothStreamManager(BluetoothHelper helper) {
        this.helper = helper;
        transceiver = helper.getTransceiver();
    }

    public void set(String str) {
        // Encoded with the platform default charset.
        data_out = str.getBytes();
    }

    public void set(byte[] bytes) {
        // Kept without copying, so changes to the array before sendData are what gets sent.
        data_out = bytes;
    }

    /**
     * The helper's stopThread: the listening loop runs while it is false.
     */
    public void setStopThread(boolean stopThread) {
        // Setting it true also stops BLE stream delivery, and the classic read loop exits after
        // its current read.
        helper.stopThread = stopThread;
    }

    public static Byte[] toObject(byte[] bytes) {
        return toObject(bytes, bytes.length);
    }

    /**
     * length must not exceed bytes.length.
     */
    public static Byte[] toObject(byte[] bytes, int length) {
        Byte[] objects = new Byte[length];
        for (int i = 0; i < length; ++i)
            objects[i] = bytes[i];
        return objects;
    }

    public static String BytetoString(byte[] bytes, int length) {
        // Decoded with the platform default charset.
        return new String(bytes, 0, length);
    }

    public abstract void Listen();

    /**
     * Called with each chunk that the transceiver receives.
     */
    public abstract void OnMessageReceived(byte[] data);

    public abstract void sendData();
}
