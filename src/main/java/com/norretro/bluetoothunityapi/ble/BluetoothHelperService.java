package com.norretro.bluetoothunityapi.ble;

import java.util.LinkedList;

/**
 * A GATT service's UUID and the characteristics of it that Unity subscribes to.
 */
public class BluetoothHelperService {
    private final String serviceUUID;
    /**
     * Kept in the order added. subscribe walks them in that order, and each reports its own
     * missing item.
     */
    private final LinkedList<BluetoothHelperCharacteristic> characteristics;

    public BluetoothHelperService(String serviceUUID) {
        this.serviceUUID = serviceUUID;
        characteristics = new LinkedList<>();
    }

    /**
     * Also tells the characteristic which service it belongs to.
     */
    public void addCharacteristic(BluetoothHelperCharacteristic characteristic) {
        // Overwrites any earlier service UUID, so a characteristic added to two services keeps the
        // last one.
        characteristic.setServiceUUID(serviceUUID);
        characteristics.add(characteristic);
    }

    public String getUUID() {
        return serviceUUID;
    }

    public LinkedList<BluetoothHelperCharacteristic> getCharacteristics() {
        return characteristics;
    }
}
