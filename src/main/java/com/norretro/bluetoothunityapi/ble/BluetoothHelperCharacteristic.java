/*
 * Names a GATT characteristic by its UUID string; the service UUID stays null until setServiceUUID
 * is called, which BluetoothHelperService.addCharacteristic does, and writeCharacteristic needs it
 * set.
 */
package com.norretro.bluetoothunityapi.ble;

/**
 * A GATT characteristic's UUID and the UUID of its service.
 */
public class BluetoothHelperCharacteristic {
    private final String characteristicUUID;
    private String serviceUUID;

    public BluetoothHelperCharacteristic(String characteristicUUID) {
        this.characteristicUUID = characteristicUUID;
    }

    public void setServiceUUID(String serviceUUID) {
        this.serviceUUID = serviceUUID;
    }

    public String getUUID() {
        return characteristicUUID;
    }

    public String getServiceUUID() {
        return serviceUUID;
    }
}
