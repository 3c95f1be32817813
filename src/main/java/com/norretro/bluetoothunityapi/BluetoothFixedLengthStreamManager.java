package com.norretro.bluetoothunityapi;

import java.util.Arrays;

/**
 * Every message is exactly length bytes: one event each length bytes received, however the
 * chunks fall; a shorter message is sent padded with zero bytes, a longer one cut.
 */
public class BluetoothFixedLengthStreamManager extends BluetoothStreamManager {

    private final byte[] messageBuffer;
    private int received = 0;

    public BluetoothFixedLengthStreamManager(BluetoothHelper helper, int length) {
        super(helper);

        messageBuffer = new byte[length];
    }

    @Override
    public void Listen() {
        transceiver.listen();
    }

    @Override
    public void OnMessageReceived(byte[] data) {
        for (byte b : data) {
            // received stays below length: the buffer fills exactly when an event fires, and then
            // received resets.
            messageBuffer[received++] = b;

            if (received == messageBuffer.length) {
                // Cloned because the buffer is reused for the next message. With length 5, chunks
                // "hel" and "loabcdef" give hello and abcde, and f waits.
                helper.invokeDataReceivedEvent(new CharArrayWrapper(messageBuffer.clone()));
                received = 0;
            }
        }
    }

    @Override
    public void sendData() {
        // copyOf pads with zeros or cuts. "x" at length 5 sends x,0,0,0,0, and "abcdefg" sends
        // abcde.
        transceiver.write(Arrays.copyOf(data_out, messageBuffer.length));
    }
}
