/*
 * Finds a Bluetooth Low Energy device and exchanges data with it over GATT. A scan gathers each
 * advertising address once into nearbyDevices, and searchForDevice tries bonded devices before
 * those scan results. connect opens a GATT client; the callback discovers services on a successful
 * connection, picks the serial characteristic and then reports the connection, while a failure at
 * either step reports a failed connection. Notifications on the serial characteristic feed the
 * stream manager while stopThread is false, and those on subscribed characteristics are reported
 * with the caller's characteristic object. subscribe, writeCharacteristic and the transceiver all
 * use the gatt that connect stored, so connect must come first.
 */
package com.norretro.bluetoothunityapi;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;

import com.norretro.bluetoothunityapi.ble.BluetoothHelperCharacteristic;
import com.norretro.bluetoothunityapi.ble.BluetoothHelperService;
import com.norretro.bluetoothunityapi.transceiver.ITransceiver;

import java.util.HashMap;
import java.util.UUID;

/**
 * Bluetooth Low Energy: a device reached over GATT, found among the bonded devices or by a scan.
 */
public class BLEBluetoothHelper extends BluetoothHelper {

    /**
     * Scan length in milliseconds: 10000 ms is 10 s, after which the posted runnable stops the
     * scanner and reports the results.
     */
    private static final long SCAN_PERIOD = 10000;

    /**
     * The standard Client Characteristic Configuration descriptor; writing it is how the device is
     * told to send notifications, so subscribe skips characteristics that lack it.
     */
    private static final String CLIENT_CONFIGURATION_UUID = "00002902-0000-1000-8000-00805f9b34fb";

    /**
     * Replaced on each connect; every method that reaches the device dereferences it.
     */
    private BluetoothGatt gatt;

    // The first discovered characteristic that can be both written and notify: the stream jobs
    // run over it.
    private BluetoothGattCharacteristic serialCharacteristic;

    /**
     * Maps the platform characteristic that a notification arrives on back to the caller's object,
     * so the event names what the caller asked for.
     */
    private final HashMap<BluetoothGattCharacteristic, BluetoothHelperCharacteristic> subscriptions = new HashMap<>();

    /**
     * One instance for the helper's life; it reads serialCharacteristic on every call, so it
     * follows the current connection.
     */
    private final ITransceiver transceiver = new GattTransceiver();

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice found = result.getDevice();

            // A device advertises repeatedly, so the address check keeps one entry per device.
            for (BluetoothDeviceAddress nearby : nearbyDevices)
                if (nearby.getDeviceAddress().equals(found.getAddress()))
                    return;

            // The name is stored as the platform reports it, null included.
            nearbyDevices.add(new BluetoothDeviceAddress(found.getName(), found.getAddress()));
        }
    };

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Only a successful change to connected goes on to discovery; any other status or
            // state, a later drop included, reports a failed connection. OnConnected waits for the
            // services.
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED)
                gatt.discoverServices();
            else
                invokeOnConnectionFailed();
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                invokeOnConnectionFailed();
                return;
            }

            // Reset so that a reconnect never keeps a characteristic from the previous connection.
            serialCharacteristic = null;
            // The null check keeps the first match, so if two services each have a
            // write-and-notify characteristic, the one in the earlier service wins.
            for (BluetoothGattService service : gatt.getServices())
                for (BluetoothGattCharacteristic characteristic : service.getCharacteristics())
                    if (serialCharacteristic == null && isSerial(characteristic.getProperties()))
                        serialCharacteristic = characteristic;

            // Reported even when no characteristic matched, leaving serialCharacteristic null.
            invokeOnConnected();
        }

        // Called by Android before 13; later versions call the one with the value.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Routes the older callback through the same handler by reading the characteristic's
            // cached value.
            onCharacteristicChanged(gatt, characteristic, characteristic.getValue());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            // Both checks run, so one notification can feed the stream and raise
            // OnCharacteristicChanged; stopThread holds back only the stream side.
            if (characteristic == serialCharacteristic && !stopThread)
                streamManager.OnMessageReceived(value);

            if (subscriptions.containsKey(characteristic))
                invokeOnCharacteristicChanged(value, subscriptions.get(characteristic));
        }
    };

    BLEBluetoothHelper(Context context, String deviceName) {
        super(context, deviceName);
    }

    /**
     * Needs a write bit, either kind, and the notify bit: write-without-response plus notify
     * passes, while read plus notify fails.
     */
    private static boolean isSerial(int properties) {
        return (properties & (BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0
                && (properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0;
    }

    @Override
    protected void searchForDevice() {
        // Bonded devices are tried first; the last scan's results are tried only when none
        // matched, stopping at the first that selectDevice accepts.
        if (searchBondedDevices())
            return;

        for (BluetoothDeviceAddress nearby : nearbyDevices)
            if (selectDevice(nearby.getDeviceName(), nearby.getDeviceAddress()))
                return;
    }

    /**
     * Scans for SCAN_PERIOD milliseconds, then OnScanEnded gets each device found once.
     */
    @Override
    public boolean scanNearbyDevices() {
        if (!bluetoothAdapter.isEnabled())
            throw new BlueToothNotEnabledException();

        final BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();

        // Cleared so devices from an earlier scan do not carry over.
        nearbyDevices.clear();
        isScanning = true;
        scanner.startScan(scanCallback);

        // The stop runs on the handler after SCAN_PERIOD, using the captured scanner and the same
        // callback object that started the scan.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                scanner.stopScan(scanCallback);
                isScanning = false;
                invokeOnScanEnded();
            }
        }, SCAN_PERIOD);

        // Returns at once; the results come only through OnScanEnded.
        return true;
    }

    @Override
    public ITransceiver getTransceiver() {
        return transceiver;
    }

    /**
     * The result comes as OnConnected once the services are discovered, or OnConnectionFailed.
     */
    @Override
    public void connect() {
        beginConnecting();
        // autoConnect false asks for a direct connection now rather than waiting for the device to
        // appear.
        gatt = bt_device.connectGatt(context, false, gattCallback);
    }

    @Override
    public void disconnect() {
        // Set before closing so the callback stops passing serial data to the stream manager.
        stopThread = true;
        connected = false;

        // Guards a disconnect before any connect.
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
        }
    }

    @Override
    public void subscribe(BluetoothHelperService service) {
        BluetoothGattService gattService = gatt.getService(UUID.fromString(service.getUUID()));
        // A missing service is reported once and nothing from it is subscribed.
        if (gattService == null) {
            invokeOnServiceNotFound(service.getUUID());
            return;
        }

        for (BluetoothHelperCharacteristic characteristic : service.getCharacteristics()) {
            BluetoothGattCharacteristic gattCharacteristic = gattService.getCharacteristic(UUID.fromString(characteristic.getUUID()));
            // Each characteristic is handled on its own: a missing one is reported and the rest
            // are still subscribed.
            if (gattCharacteristic == null) {
                invokeOnCharacteristicNotFound(service.getUUID(), characteristic.getUUID());
                continue;
            }

            if (gattCharacteristic.getDescriptor(UUID.fromString(CLIENT_CONFIGURATION_UUID)) == null) {
                invokeOnDescriptorNotFound(service.getUUID(), characteristic.getUUID(), CLIENT_CONFIGURATION_UUID);
                continue;
            }

            // Recorded before notifications are enabled, so the first notification already finds
            // its entry.
            subscriptions.put(gattCharacteristic, characteristic);
            enableNotification(gattCharacteristic);
        }
    }

    /**
     * Turns the characteristic's notifications on, here and, through its client configuration
     * descriptor, on the device.
     */
    private void enableNotification(BluetoothGattCharacteristic characteristic) {
        // Enables delivery to the callback on this side; the descriptor write asks the device to
        // send. Both are needed.
        gatt.setCharacteristicNotification(characteristic, true);

        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(CLIENT_CONFIGURATION_UUID));
        // Checked here too because the transceiver's listen calls this without subscribe's check.
        if (descriptor != null) {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(descriptor);
        }
    }

    @Override
    public void writeCharacteristic(BluetoothHelperCharacteristic characteristic, byte[] data) {
        // The service UUID is set by BluetoothHelperService.addCharacteristic or setServiceUUID;
        // UUID.fromString throws on a null or malformed string.
        BluetoothGattService gattService = gatt.getService(UUID.fromString(characteristic.getServiceUUID()));
        // Unlike subscribe, a missing service or characteristic throws rather than raising an
        // event.
        if (gattService == null)
            throw new ServiceNotFoundException();

        BluetoothGattCharacteristic gattCharacteristic = gattService.getCharacteristic(UUID.fromString(characteristic.getUUID()));
        if (gattCharacteristic == null)
            throw new CharacteristicNotFoundException();

        write(gattCharacteristic, data);
    }

    private void write(BluetoothGattCharacteristic characteristic, byte[] data) {
        // The value goes onto the characteristic first because this writeCharacteristic sends the
        // characteristic's stored value.
        characteristic.setValue(data);
        gatt.writeCharacteristic(characteristic);
    }

    /**
     * Works over the serial characteristic of whichever connection the helper holds.
     */
    private class GattTransceiver implements ITransceiver {

        @Override
        public void listen() {
            // Only enables notifications; received chunks then come through
            // onCharacteristicChanged, with no thread of its own.
            enableNotification(serialCharacteristic);
        }

        @Override
        public void write(byte[] data) {
            // Qualified to reach the helper's write, which this method's own name hides.
            BLEBluetoothHelper.this.write(serialCharacteristic, data);
        }
    }
}
