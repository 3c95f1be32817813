package com.norretro.bluetoothunityapi.transceiver;

/**
 * The link a stream manager reads from and writes to: the RFCOMM socket in classic mode, the
 * serial characteristic in BLE mode.
 */
public interface ITransceiver {

    /**
     * Starts handing each received chunk to the stream manager until listening stops.
     */
    void listen();

    /**
     * Sends data as given. Framing is the stream manager's job.
     */
    void write(byte[] data);
}
