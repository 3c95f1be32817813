package com.norretro.bluetoothunityapi;

import static com.norretro.bluetoothunityapi.UnityExample.SERIAL_CHARACTERISTIC;
import static com.norretro.bluetoothunityapi.UnityExample.SERIAL_SERVICE;
import static com.norretro.bluetoothunityapi.UnityExample.deviceNotifies;
import static com.norretro.bluetoothunityapi.UnityExample.frames;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.norretro.bluetoothunityapi.ble.BluetoothHelperCharacteristic;
import com.norretro.bluetoothunityapi.ble.BluetoothHelperService;
import com.norretro.bluetoothunityapi.transceiver.ITransceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.UUID;

/**
 * Each job through the helper that GetInstance gives, against a bonded classic HC-05 and a BLE
 * HM-10; then the framing rules.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothHelperTest {

    static final String BATTERY_LEVEL = "00002a19-0000-1000-8000-00805f9b34fb";

    final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    final UnityExample.Listener listener = new UnityExample.Listener();
    final ByteArrayOutputStream sent = new ByteArrayOutputStream();
    final BluetoothGattService service = UnityExample.serialService();
    final BluetoothHelperService serialService = new BluetoothHelperService(SERIAL_SERVICE);
    final BluetoothHelperCharacteristic serial = new BluetoothHelperCharacteristic(SERIAL_CHARACTERISTIC);
    BluetoothSocket socket;
    BluetoothGatt[] gatt;
    BluetoothHelper helper;

    @Before
    public void setUp() throws Exception {
        socket = UnityExample.bondedDevice(adapter);
        gatt = UnityExample.gattDevice(adapter, service);
        serialService.addCharacteristic(serial);
        helper = BluetoothHelper.GetInstance(activity, "HC-05", false);
        helper.setOnDataReceivedListener(listener);
    }

    @After
    public void tearDown() {
        helper.disconnect();
    }

    void connect() throws InterruptedException {
        helper.connect();
        frames(() -> !listener.events.isEmpty());
    }

    void ble() {
        helper = BluetoothHelper.GetInstance(activity, true);
        helper.setOnDataReceivedListener(listener);
    }

    void connectBle() throws InterruptedException {
        helper.scanNearbyDevices();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        listener.events.clear();
        helper.setDeviceName("HM-10");
        connect();
    }

    @Test
    public void getInstanceAsksForPermissionsAndKeepsAConnectedHelper() throws Exception {
        assertEquals(Manifest.permission.BLUETOOTH_ADMIN, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        connect();
        assertSame(helper, BluetoothHelper.GetInstance(activity, true));
        helper.disconnect();
        assertTrue(BluetoothHelper.GetInstance(activity, true) instanceof BLEBluetoothHelper);

        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        assertThrows(BluetoothHelper.BlueToothNotSupportedException.class, () -> BluetoothHelper.GetInstance(activity, false));
    }

    @Test
    public void theDeviceIsChosenByNameOrAddress() {
        helper.setDeviceAddress("00:11:22:33:44:55".toLowerCase());
        assertEquals("HC-05", helper.getBluetoothDevice().getDeviceName());

        helper.setDeviceName("HC-06");
        assertFalse(helper.isDevicePaired());
        assertThrows(BluetoothHelper.BlueToothNotReadyException.class, helper::getBluetoothDevice);
    }

    @Test
    public void bluetoothTurnsOffDirectlyAndOnThroughTheSystemPrompt() {
        shadowOf(activity).clearNextStartedActivities();
        helper.enableBluetooth(false);
        helper.enableBluetooth(false);
        assertFalse(helper.isBluetoothEnabled());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertThrows(BluetoothHelper.BlueToothNotEnabledException.class, helper::connect);
        assertThrows(BluetoothHelper.BlueToothNotEnabledException.class, helper::scanNearbyDevices);

        helper.enableBluetooth(true);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void aScanEndsWithTheDevicesThatDiscoveryFound() throws Exception {
        helper.scanNearbyDevices();
        BluetoothDevice speaker = adapter.getRemoteDevice("AA:BB:CC:00:00:01");
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, speaker));
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        frames(() -> !listener.events.isEmpty());

        assertEquals(List.of("OnScanEnded null AA:BB:CC:00:00:01"), listener.events);
    }

    @Test
    public void connectAndDisconnectThenAFailedAttempt() throws Exception {
        // Unity may add a listener while the others hear of an event.
        helper.setOnDataReceivedListener(new UnityExample.Listener() {
            public void OnConnected() { helper.setOnDataReceivedListener(new UnityExample.Listener()); }
        });
        connect();
        assertTrue(socket.isConnected());
        helper.disconnect();
        assertFalse(socket.isConnected() || helper.isConnected());

        helper.connect();
        frames(() -> listener.events.size() == 2);
        assertEquals(List.of("OnConnected", "OnConnectionFailed"), listener.events);
    }

    @Test
    public void receivesOneEventAMessageUntilTheDeviceHangsUp() throws Exception {
        helper.setTerminatorBasedStream("\n");
        connect();
        helper.startListening();
        shadowOf(socket).getInputStreamFeeder().write("Hi\nthere\n".getBytes());
        shadowOf(socket).getInputStreamFeeder().close();
        frames(() -> listener.events.size() == 4);

        assertEquals(List.of("OnConnected", "OnDataReceived Hi", "OnDataReceived there", "OnConnectionFailed"), listener.events);
        assertFalse(helper.isConnected());
    }

    @Test
    public void sendsFramedMessages() throws Exception {
        helper.setLengthBasedStream();
        connect();
        helper.sendData("ok");

        byte[] received = new byte[6];
        new DataInputStream(shadowOf(socket).getOutputStreamSink()).readFully(received);
        assertArrayEquals(new byte[]{0x55, 0x55, 0, 2, 'o', 'k'}, received);
    }

    @Test
    public void listeningAndSendingNeedAConnectionAndAStream() throws Exception {
        connect();
        assertThrows(BluetoothHelper.BluetoothListeningMethodIsNotSetException.class, helper::startListening);
        assertThrows(BluetoothHelper.BluetoothListeningMethodIsNotSetException.class, () -> helper.sendData("x"));

        helper.setTerminatorBasedStream("\n");
        helper.disconnect();
        assertThrows(BluetoothHelper.BlueToothNotReadyException.class, helper::startListening);
        assertThrows(BluetoothHelper.BlueToothNotReadyException.class, () -> helper.sendData(new byte[1]));
    }

    // BLE

    @Test
    public void aScanGathersEachDeviceOnceForAFixedTime() {
        ble();
        helper.scanNearbyDevices();
        ScanCallback callback = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        callback.onScanResult(0, new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:66"), null, -60, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertTrue(listener.events.isEmpty());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(List.of("OnScanEnded HM-10 00:11:22:33:44:66"), listener.events);
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void connectAndDisconnectThenALostLink() throws Exception {
        ble();
        connectBle();
        helper.disconnect();
        assertTrue(shadowOf(gatt[0]).isClosed());

        helper.connect();
        frames(helper::isConnected);
        shadowOf(gatt[0]).notifyDisconnection("00:11:22:33:44:66");
        frames(() -> listener.events.size() == 3);
        assertEquals(List.of("OnConnected", "OnConnected", "OnConnectionFailed"), listener.events);
        assertFalse(helper.isConnected());

        // The link drops before the main thread hears of the connection.
        helper.connect();
        new Handler(Looper.getMainLooper()).post(() -> shadowOf(gatt[0]).notifyDisconnection("00:11:22:33:44:66"));
        frames(() -> listener.events.size() == 5);
        assertFalse(helper.isConnected());
    }

    @Test
    public void subscribeGivesEachNotification() throws Exception {
        ble();
        connectBle();
        helper.subscribe(serialService);
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt[0]).getLatestWrittenBytes());

        deviceNotifies(gatt[0], "21.5");
        frames(() -> listener.events.size() == 2);
        assertEquals("OnCharacteristicChanged " + SERIAL_CHARACTERISTIC + " 21.5", listener.events.getLast());
    }

    @Test
    public void subscribeReportsWhatTheDeviceLacks() throws Exception {
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(BATTERY_LEVEL), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0));
        ble();
        connectBle();
        helper.subscribe(new BluetoothHelperService(BATTERY_LEVEL));
        serialService.addCharacteristic(new BluetoothHelperCharacteristic(SERIAL_SERVICE));
        serialService.addCharacteristic(new BluetoothHelperCharacteristic(BATTERY_LEVEL));
        helper.subscribe(serialService);
        frames(() -> listener.events.size() == 4);

        assertEquals(List.of("OnConnected", "OnServiceNotFound " + BATTERY_LEVEL, "OnCharacteristicNotFound " + SERIAL_SERVICE,
                "OnDescriptorNotFound 00002902-0000-1000-8000-00805f9b34fb"), listener.events);
    }

    @Test
    public void writeCharacteristicWritesTheValueOrThrowsForWhatTheDeviceLacks() throws Exception {
        ble();
        connectBle();
        helper.writeCharacteristic(serial, new byte[]{1, 2});
        assertArrayEquals(new byte[]{1, 2}, shadowOf(gatt[0]).getLatestWrittenBytes());
        BluetoothHelperCharacteristic missing = new BluetoothHelperCharacteristic(BATTERY_LEVEL);
        missing.setServiceUUID(BATTERY_LEVEL);
        assertThrows(BluetoothHelper.ServiceNotFoundException.class, () -> helper.writeCharacteristic(missing, "x"));
        missing.setServiceUUID(SERIAL_SERVICE);
        assertThrows(BluetoothHelper.CharacteristicNotFoundException.class, () -> helper.writeCharacteristic(missing, "x"));
    }

    @Test
    public void streamsRunOverTheSerialCharacteristic() throws Exception {
        ble();
        helper.setFixedLengthBasedStream(2);
        connectBle();
        helper.startListening();
        helper.sendData("hi");
        assertEquals("hi", new String(shadowOf(gatt[0]).getLatestWrittenBytes()));

        deviceNotifies(gatt[0], "o");
        deviceNotifies(gatt[0], "k");
        frames(() -> listener.events.size() == 2);
        assertEquals("OnDataReceived ok", listener.events.getLast());
    }

    // Framing: a message split over two chunks, two messages in one chunk, and what is sent.

    List<String> receive(BluetoothStreamManager manager, String... chunks) {
        for (String chunk : chunks)
            manager.OnMessageReceived(chunk.getBytes(StandardCharsets.ISO_8859_1));
        shadowOf(Looper.getMainLooper()).idle();
        return listener.events;
    }

    byte[] send(BluetoothStreamManager manager, String message) {
        manager.transceiver = new ITransceiver() {
            public void listen() {
            }

            public void write(byte[] data) {
                sent.writeBytes(data);
            }
        };
        manager.set(message);
        manager.sendData();
        return sent.toByteArray();
    }

    static final List<String> HELLO_A_B = List.of("OnDataReceived hello", "OnDataReceived a", "OnDataReceived b");

    @Test
    public void terminator() {
        BluetoothStreamManager manager = new BluetoothTerminatorCharStreamManager(helper, "d");
        assertEquals(HELLO_A_B, receive(manager, "hel", "lodadbd2"));
        // A UTF-8 character is passed on byte for byte.
        receive(manager, "\u00c3\u00a9d");
        assertEquals("OnDataReceived 2\u00e9", listener.events.getLast());
        assertEquals("xd", new String(send(manager, "x")));
    }

    @Test
    public void nullCharacter() {
        BluetoothStreamManager manager = new BluetoothNullCharStreamManager(helper);
        assertEquals(HELLO_A_B, receive(manager, "hel", "lo\0a\0b\0c"));
        assertEquals("x\0", new String(send(manager, "x")));
    }

    @Test
    public void length() {
        BluetoothStreamManager manager = new BluetoothLengthStreamManager(helper);
        assertEquals(HELLO_A_B, receive(manager, "UU\0\u0005hel", "lo?UU\0\u0001aUU\0\u0001bUU\0"));
        assertArrayEquals(new byte[]{0x55, 0x55, 0, 1, 'x'}, send(manager, "x"));
    }

    @Test
    public void fixedLength() {
        BluetoothStreamManager manager = new BluetoothFixedLengthStreamManager(helper, 5);
        assertEquals(List.of("OnDataReceived hello", "OnDataReceived abcde"), receive(manager, "hel", "loabcdef"));
        assertArrayEquals(new byte[]{'x', 0, 0, 0, 0}, send(manager, "x"));
        sent.reset();
        assertEquals("abcde", new String(send(manager, "abcdefg")));
    }
}
