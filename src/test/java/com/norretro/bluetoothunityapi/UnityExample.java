package com.norretro.bluetoothunityapi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.norretro.bluetoothunityapi.ble.BluetoothHelperCharacteristic;
import com.norretro.bluetoothunityapi.ble.BluetoothHelperService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.LinkedList;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * Stand-in for Unity: makes the game's calls and prints every event that the library raises. The
 * Bluetooth stack and the devices are Robolectric's shadows, set up where marked "stand-in".
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {

    static final String SERIAL_SERVICE = "0000ffe0-0000-1000-8000-00805f9b34fb";
    static final String SERIAL_CHARACTERISTIC = "0000ffe1-0000-1000-8000-00805f9b34fb";

    final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    final Listener listener = new Listener();

    /** Unity's AndroidJavaProxy: prints each event as the game's log would, and keeps it. */
    static class Listener implements BluetoothEventListener {
        final LinkedList<String> events = new LinkedList<>();

        void log(String event) {
            System.out.println("Unity: " + event);
            events.add(event);
        }
        public void OnDataReceived(CharArrayWrapper data) { log("OnDataReceived " + text(data)); }
        public void OnConnected() { log("OnConnected"); }
        public void OnConnectionFailed() { log("OnConnectionFailed"); }
        public void OnScanEnded(LinkedList<BluetoothDeviceAddress> devices) {
            String found = "OnScanEnded";
            for (BluetoothDeviceAddress device : devices)
                found += " " + device.getDeviceName() + " " + device.getDeviceAddress();
            log(found);
        }
        public void OnServiceNotFound(String service) { log("OnServiceNotFound " + service); }
        public void OnCharacteristicNotFound(String service, String characteristic) { log("OnCharacteristicNotFound " + characteristic); }
        public void OnCharacteristicChanged(CharArrayWrapper value, BluetoothHelperCharacteristic characteristic) {
            log("OnCharacteristicChanged " + characteristic.getUUID() + " " + text(value));
        }
        public void OnDescriptorNotFound(String service, String characteristic, String descriptor) { log("OnDescriptorNotFound " + descriptor); }
    }

    static String text(CharArrayWrapper data) {
        byte[] bytes = new byte[data.length()];
        for (int i = 0; i < bytes.length; ++i)
            bytes[i] = data.getElement(i);
        return new String(bytes);
    }

    /** Unity's main loop: runs frames until the condition holds. */
    static void frames(BooleanSupplier until) throws InterruptedException {
        for (int frame = 0; frame < 500 && !until.getAsBoolean(); ++frame) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Stand-in device: a bonded classic HC-05; its socket's far end is the device. */
    static BluetoothSocket bondedDevice(BluetoothAdapter adapter) throws IOException {
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("HC-05");
        shadowOf(adapter).setBondedDevices(Set.of(device));
        return device.createRfcommSocketToServiceRecord(UUID.randomUUID());
    }

    /** Stand-in device: a BLE HM-10 that accepts the connection and offers the service. */
    static BluetoothGatt[] gattDevice(BluetoothAdapter adapter, BluetoothGattService service) {
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:66");
        shadowOf(device).setName("HM-10");
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -60, 0));
        BluetoothGatt[] gatt = new BluetoothGatt[1];
        shadowOf(device).setGattConnectionInterceptor(connection -> {
            gatt[0] = connection;
            shadowOf(connection).addDiscoverableService(service);
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics())
                shadowOf(connection).allowCharacteristicNotification(characteristic);
            new Handler(Looper.getMainLooper()).post(() -> shadowOf(connection).notifyConnection(device.getAddress()));
        });
        return gatt;
    }

    /** A BLE serial module's service: one characteristic that can be written and notify. */
    static BluetoothGattService serialService() {
        BluetoothGattCharacteristic serial = new BluetoothGattCharacteristic(UUID.fromString(SERIAL_CHARACTERISTIC),
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        serial.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(SERIAL_SERVICE), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(serial);
        return service;
    }

    static void deviceNotifies(BluetoothGatt gatt, String value) {
        BluetoothGattCharacteristic characteristic = gatt.getServices().get(0).getCharacteristics().get(0);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic, value.getBytes());
    }

    @Test
    public void run() throws Exception {
        classic();
        ble();
    }

    void classic() throws Exception {
        // Stand-in device: HC-05 answers each line it is sent.
        BluetoothSocket socket = bondedDevice(adapter);
        Thread device = new Thread(() -> answerLines(socket));
        device.setDaemon(true);
        device.start();

        BluetoothHelper helper = BluetoothHelper.GetInstance(activity, "HC-05", false);
        helper.setOnDataReceivedListener(listener);
        helper.setTerminatorBasedStream("\n");
        helper.connect();
        frames(helper::isConnected);
        helper.startListening();
        helper.sendData("Hello");
        helper.sendData("World");
        frames(() -> listener.events.size() >= 3);

        helper.scanNearbyDevices();
        // Stand-in Bluetooth stack: discovery finds two devices.
        found("AA:BB:CC:00:00:01", "Speaker");
        found("AA:BB:CC:00:00:02", "Keyboard");
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        frames(() -> listener.events.getLast().startsWith("OnScanEnded"));

        helper.disconnect();
    }

    void found(String address, String name) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    }

    static void answerLines(BluetoothSocket socket) {
        try {
            BufferedReader lines = new BufferedReader(new InputStreamReader(shadowOf(socket).getOutputStreamSink()));
            for (String line; (line = lines.readLine()) != null; )
                shadowOf(socket).getInputStreamFeeder().write(("HC-05 got " + line + "\n").getBytes());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    void ble() throws Exception {
        BluetoothGatt[] gatt = gattDevice(adapter, serialService());

        BluetoothHelper helper = BluetoothHelper.GetInstance(activity, true);
        helper.setOnDataReceivedListener(listener);
        helper.scanNearbyDevices();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        helper.setDeviceName("HM-10");
        helper.setLengthBasedStream();
        helper.connect();
        frames(helper::isConnected);

        BluetoothHelperService serialService = new BluetoothHelperService(SERIAL_SERVICE);
        BluetoothHelperCharacteristic serialCharacteristic = new BluetoothHelperCharacteristic(SERIAL_CHARACTERISTIC);
        serialService.addCharacteristic(serialCharacteristic);
        helper.subscribe(serialService);
        // Stand-in device: two notifications.
        deviceNotifies(gatt[0], "21.5");
        deviceNotifies(gatt[0], "22.0");
        frames(() -> listener.events.getLast().endsWith("22.0"));

        helper.writeCharacteristic(serialCharacteristic, "LED ON");
        System.out.println("HM-10 got " + new String(shadowOf(gatt[0]).getLatestWrittenBytes()));

        helper.startListening();
        helper.sendData("ping");
        System.out.println("HM-10 got " + new String(shadowOf(gatt[0]).getLatestWrittenBytes()));
        // Stand-in device: a length-framed answer, 0x55 0x55 0x00 0x04 "pong", in two notifications.
        deviceNotifies(gatt[0], "UU\u0000\u0004po");
        deviceNotifies(gatt[0], "ng");
        frames(() -> listener.events.contains("OnDataReceived pong"));

        helper.subscribe(new BluetoothHelperService("0000180f-0000-1000-8000-00805f9b34fb"));
        frames(() -> listener.events.getLast().startsWith("OnServiceNotFound"));
        helper.disconnect();
    }
}
