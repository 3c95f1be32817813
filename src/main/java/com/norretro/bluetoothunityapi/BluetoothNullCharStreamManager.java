/*
 * Frames messages with a single zero byte: sendData appends one after the payload, and
 * OnMessageReceived splits incoming bytes at each zero, joining any part held over from earlier
 * chunks. Bytes after the last zero stay in messageBuffer until a later chunk ends them.
 */
package com.norretro.bluetoothunityapi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BluetoothNullCharStreamManager extends BluetoothStreamManager {

    private List<Byte> messageBuffer;

    public BluetoothNullCharStreamManager(BluetoothHelper helper) {
        super(helper);

        messageBuffer = new ArrayList<>();
    }

    @Override
    public void OnMessageReceived(byte[] data) {

        int offset = 0;

        int index;
        // With an empty buffer, data 'a','b',0,'c' emits "ab", then the search from offset 3
        // returns -2 and 'c' is held.
        while((index = getNullCharIndex(data, offset)) >= 0){
            messageBuffer.addAll(Arrays.asList(toObject(Arrays.copyOfRange(data, offset, index))));

            helper.invokeDataReceivedEvent(new CharArrayWrapper(messageBuffer.toArray()));

            messageBuffer.clear();

            offset = index + 1;
        }

        // -1 means the chunk ended right on a zero, leaving nothing to keep.
        if(index == -2)
            messageBuffer.addAll(Arrays.asList(toObject(Arrays.copyOfRange(data, offset, data.length))));
    }

    @Override
    public void Listen() {
        transceiver.listen();
    }

    @Override
    public void sendData() {
        byte[] bytes = BytetoString(data_out, data_out.length).getBytes();
        // Arrays.copyOf fills the added last slot with a zero byte, which is the terminator.
        bytes = Arrays.copyOf(bytes, bytes.length + 1);
        transceiver.write(bytes);
    }

    /**
     * Returns the index of the next zero byte from offset, -1 if offset is already past the end,
     * or -2 if none is found.
     */
    private int getNullCharIndex(byte[] data, int offset){

        if(offset >= data.length)
            return -1;

        while(data[offset] != 0){
            offset++;

            if(offset >= data.length)
                return -2;
        }

        return offset;
    }
}
