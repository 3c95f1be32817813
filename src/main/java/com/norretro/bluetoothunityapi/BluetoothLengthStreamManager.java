/*
 * Frames messages with a length header: sendData writes two 0x55 bytes, a two-byte big-endian
 * length, then the payload, and OnMessageReceived parses that format byte by byte with a state
 * machine. The state, length and partly filled buffer persist between calls, so a frame split
 * across several received chunks is rebuilt and handed to the helper as one message once all its
 * bytes arrive.
 */
package com.norretro.bluetoothunityapi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BluetoothLengthStreamManager extends BluetoothStreamManager {

    /**
     * Starts at PRE1 and returns there after each complete frame or a zero length.
     */
    private STATE state = STATE.PRE1;
    private int length = 0;
    /**
     * Payload bytes still to read for the current frame; set from length in LENGTH2.
     */
    private int remaining = 0;

    private List<Byte> messageBuffer = new ArrayList<>();

    public BluetoothLengthStreamManager(BluetoothHelper helper)
    {
        super(helper);
    }

    @Override
    public void Listen()
    {
        transceiver.listen();
    }

    /**
     * Returns up to len bytes from offset, fewer when the chunk ends first: with 10 bytes, offset
     * 7 and len 5 it returns bytes 7 to 9.
     */
    private byte[] read(byte[] data, int offset, int len) throws NullPointerException{

        int remainingDataSize = data.length - offset;

        if(len >= remainingDataSize)
            len = remainingDataSize;

        if(len == 0)
            throw new NullPointerException();

        return Arrays.copyOfRange(data, offset, offset + len);
    }

    @Override
    public void OnMessageReceived(byte[] data) {

        byte[] message = null;

        int index = 0;

        // index advances by the size of each read, so a chunk may finish one frame and start
        // another.
        while(index < data.length) {
            try {
                switch (state) {
                    case PRE1:
                        message = read(data, index, 1);
                        // Any byte other than 0x55 leaves the state at PRE1, so bytes before a
                        // frame are skipped.
                        if (message[0] == 0x55) {
                            state = STATE.PRE2;
                        }
                        break;
                    case PRE2:
                        message = read(data, index, 1);
                        if (message[0] == 0x55) {
                            state = STATE.LENGTH1;
                        } else {
                            // A lone 0x55 followed by anything else restarts the search, and that
                            // second byte is consumed rather than rechecked as a first 0x55.
                            state = STATE.PRE1;
                        }
                        break;
                    case LENGTH1:
                        message = read(data, index, 1);
                        // The mask keeps the high byte: 0x01 gives 0x0100, and a negative byte
                        // such as 0x80 gives 0x8000 instead of a sign-extended value.
                        length = (message[0] << 8) & 0xFF00;
                        state = STATE.LENGTH2;
                        break;
                    case LENGTH2:
                        message = read(data, index, 1);
                        // Masking with 0xFF undoes sign extension: 0x2C after 0x01 gives 0x012C,
                        // i.e. 300, and a byte like 0x9C adds 0x9C without setting the high bits.
                        length |= (message[0] & 0x00FF);
                        state = STATE.DATA;
                        remaining = length;
                        messageBuffer.clear();
                        // An empty frame emits nothing and goes straight back to looking for the
                        // prefix.
                        if (length == 0)
                            state = STATE.PRE1;
                        break;
                    case DATA:
                        // Takes as much of the payload as this chunk holds, so a 300-byte payload
                        // arriving as 200 then 100 bytes fills the buffer over two calls.
                        message = read(data, index, remaining);
                        remaining -= message.length;
                        messageBuffer.addAll(Arrays.asList(toObject(message, message.length)));

                        if (remaining == 0) {
                            // The boxed bytes from the list are unboxed by the Object[]
                            // constructor of CharArrayWrapper.
                            helper.invokeDataReceivedEvent(new CharArrayWrapper(messageBuffer.toArray()));

                            state = STATE.PRE1;
                        }
                        break;
                }

                if (message != null)
                    index += message.length;
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void sendData() {
        int len = data_out.length;

        byte[] message = new byte[4];
        message[0] = 0x55;
        message[1] = 0x55;
        // A 300-byte payload gives the header 0x55 0x55 0x01 0x2C; only the low 16 bits of the
        // length are written.
        message[2] = (byte) ((len & 0xFF00) >> 8);
        message[3] = (byte) (len & 0x00FF);

        // Header and payload go out as two separate writes.
        transceiver.write(message);
        transceiver.write(data_out);
    }

    /**
     * Keeps the low 8 bits of each char, so 'A' gives 65.
     */
    public static byte[] stringToBytesASCII(String str) {
        byte[] b = new byte[str.length()];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) str.charAt(i);
        }
        return b;
    }

    /**********************************
     * Define our finite state machine
     **********************************/
    private enum STATE {

        /*** PRE1 : checks for prefix and self removes, else keeps checking ***/
        PRE1,

        /*** PRE2 : checks for prefix and self removes, else go back to PRE1 ***/
        PRE2,

        /*** LENGTH1 : read the first part of the message length ***/
        LENGTH1,

        /*** LENGTH2 : read the second part of the message length ***/
        LENGTH2,

        /*** DATA : read the entered length ***/
        DATA
    }
}
