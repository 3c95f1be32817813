/*
 * Holds a message's bytes for listeners, built from bytes as given, from chars cut to their low 8
 * bits, or from boxed Byte objects.
 */
package com.norretro.bluetoothunityapi;

public class CharArrayWrapper {
    private final byte[] data;

    public CharArrayWrapper(byte[] data) {
        this.data = data;
    }

    public CharArrayWrapper(char[] data) {
        this.data = new byte[data.length];
        for (int i = 0; i < this.data.length; ++i) {
            this.data[i] = (byte)data[i];
        }
    }

    public CharArrayWrapper(Object[] data) {
        this.data = new byte[data.length];
        for (int i = 0; i < this.data.length; ++i) {
            // Each element must be a Byte, or the cast throws.
            this.data[i] = (Byte)data[i];
        }
    }

    public byte getElement(int index){
        // Any index outside the array reads as 0 instead of throwing.
        if(index < 0 || index >= data.length)
            return 0;

        return data[index];
    }

    public int length(){
        return data.length;
    }
}
