package com.norretro.bluetoothunityapi;

import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

public class BluetoothTerminatorCharStreamManager extends BluetoothStreamManager {

    private final String terminationChar;
    // The terminator as received: the bytes that sendData gives it, one char a byte.
    private final String terminator;
    private String messageBuffer;

    public BluetoothTerminatorCharStreamManager(BluetoothHelper helper, String terminationChar) {
        super(helper);

        this.terminationChar = terminationChar;
        terminator = new String(terminationChar.getBytes(), StandardCharsets.ISO_8859_1);
        messageBuffer = "";
    }

    @Override
    public void OnMessageReceived(byte[] data) {

        // Decoded as ISO-8859-1, one char a byte, so each message's bytes reach the listener
        // unchanged.
        messageBuffer = messageBuffer.concat(new String(data, StandardCharsets.ISO_8859_1));

        if(messageBuffer.contains(terminator)){
            // The terminator is quoted for the regex; the -1 limit keeps trailing empty parts, so
            // the last part is always the unfinished tail.
            String[] parts = messageBuffer.split(Pattern.quote(terminator), -1);

            // With the -1 limit and a terminator present, split yields at least two parts, so this
            // branch is not reached.
            if(parts.length == 1)
            {
                helper.invokeDataReceivedEvent(new CharArrayWrapper(parts[0].toCharArray()));

                messageBuffer = "";
            }
            else
            if(parts.length > 1)
            {
                for(int i = 0; i < parts.length - 1; ++i){
                    helper.invokeDataReceivedEvent(new CharArrayWrapper(parts[i].toCharArray()));
                }

                messageBuffer = parts[parts.length - 1];
            }
        }
    }

    @Override
    public void Listen() {
        transceiver.listen();
    }

    @Override
    public void sendData() {
        String str = BytetoString(data_out, data_out.length);
        str = str.concat(terminationChar);
        transceiver.write(str.getBytes());
    }
}
