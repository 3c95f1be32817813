/*
 * Provides the shared core of a Bluetooth link: a static factory builds a BLE or classic subclass,
 * which searches for a target device by name or address and opens the connection, reusing the
 * matching and readiness checks kept here. Once connected, one stream manager, chosen by one of
 * the set...Stream methods, frames outgoing data and parses incoming bytes, handing each complete
 * message back through invokeDataReceivedEvent. Every event is posted to a handler on the main
 * looper and delivered there to all registered listeners. Calls must come in order: choose a
 * device, connect, set a stream mode, then listen or send, since startListening and sendData throw
 * until the device is paired, connected and a stream mode is set.
 */
package com.norretro.bluetoothunityapi;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;

import com.norretro.bluetoothunityapi.ble.BluetoothHelperCharacteristic;
import com.norretro.bluetoothunityapi.ble.BluetoothHelperService;
import com.norretro.bluetoothunityapi.transceiver.ITransceiver;

import java.util.LinkedList;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Subclasses supply the search, scan, connect, disconnect and transceiver logic, and the flags
 * below carry the state they share with this class.
 */
public abstract class BluetoothHelper {

    /**
     * The one shared instance handed out by GetInstance; it is replaced whenever an instance is
     * requested while it is not connected.
     */
    private static BluetoothHelper bluetoothHelper = null;

    // Attributes

    //context
    protected Context context;

    //message handler
    protected Handler handler;

    //bluetooth adapter
    protected BluetoothAdapter bluetoothAdapter;

    //bluetooth device
    protected BluetoothDevice bt_device;

    //Data Listener
    protected CopyOnWriteArrayList<BluetoothEventListener> listeners;

    //Bluetooth stream manager
    protected BluetoothStreamManager streamManager;

    //Flags (status)
    protected boolean devicePaired;
    /**
     * connected and isConnecting are set by invokeOnConnected, cleared by
     * invokeOnConnectionFailed, and isConnecting is also set by beginConnecting.
     */
    protected boolean connected;
    protected boolean isScanning;
    protected boolean isConnecting;
    protected boolean stopThread;

    //device params
    protected BluetoothDeviceAddress device;
    /**
     * Passed by reference to listeners in invokeOnScanEnded.
     */
    protected LinkedList<BluetoothDeviceAddress> nearbyDevices;
    protected String deviceName;
    protected String deviceAddress;

    /////////////////////////////////////////////////////////

    public static BluetoothHelper GetInstance(Context context, String deviceName, boolean isBLE){
        // Permissions are asked for on every call, even before an instance exists; on API 23 and
        // later this needs the context to be an Activity.
        EnablePermission(context);

        // A live connection keeps the current instance, and deviceName and isBLE are then ignored;
        // otherwise a fresh helper of the chosen kind replaces it and the previous one's state is
        // dropped.
        if(bluetoothHelper == null)
            bluetoothHelper = (isBLE ? new BLEBluetoothHelper(context, deviceName) : new ClassicBluetoothHelper(context, deviceName));
        else
        if(!bluetoothHelper.connected)
            bluetoothHelper = (isBLE ? new BLEBluetoothHelper(context, deviceName) : new ClassicBluetoothHelper(context, deviceName));

        return bluetoothHelper;
    }

    public static BluetoothHelper GetInstance(Context context, boolean isBLE){
        // With a null name, no device matches until setDeviceName or setDeviceAddress is given a
        // real value.
        return GetInstance(context,null, isBLE);
    }

    BluetoothHelper(Context context, String deviceName) throws BluetoothHelperException {
        this.context = context;

        // BTinit must run first, because setDeviceName searches at once and that search needs the
        // adapter created in BTinit.
        BTinit();

        setDeviceName(deviceName);
    }

    protected void BTinit(){
        handler = new Handler(context.getMainLooper());
        stopThread = true;

        listeners = new CopyOnWriteArrayList<>();
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        nearbyDevices = new LinkedList<>();

        connected = false;
        isScanning = false;
        isConnecting = false;

        // The check comes after the fields are set, so on a device without Bluetooth the
        // constructor throws and GetInstance returns nothing.
        if(bluetoothAdapter == null)
            throw new BlueToothNotSupportedException();
    }

    /**
     * Name and address are exclusive: setting one clears the other and any earlier match, then
     * searches again at once, so devicePaired reflects the new target.
     */
    public void setDeviceName(String deviceName){

        this.deviceName = deviceName;
        deviceAddress = null;
        bt_device = null;
        device = null;

        isDevicePaired();
    }

    public void setDeviceAddress(String deviceAddress){
        // Upper-cased because selectDevice compares with equals, which is case-sensitive; a null
        // address throws here.
        this.deviceAddress = deviceAddress.toUpperCase();
        deviceName = null;
        bt_device = null;
        device = null;

        isDevicePaired();
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getDeviceAddress() {
        return deviceAddress;
    }

    public boolean isConnected(){
        return connected;
    }

    /**
     * Not a plain getter: every call re-runs searchForDevice, which can change bt_device and
     * device.
     */
    public boolean isDevicePaired(){

        searchForDevice();
        return devicePaired;
    }

    public void connect(String deviceName){
        // Sets the name but leaves deviceAddress as it was, so a device matching either one is
        // picked.
        this.deviceName = deviceName;

        searchForDevice();

        connect();
    }

    public void setLengthBasedStream(){

        // Only the first stream mode set takes effect; later calls to any of the three setters
        // return without change.
        if(streamManager != null)
            return;

        streamManager = new BluetoothLengthStreamManager(this);
    }

    public void setTerminatorBasedStream(String terminationChar){

        if(streamManager != null)
            return;

        // Null, empty or a single "\0" terminator all select zero-byte framing.
        if(terminationChar == null || terminationChar.length() == 0 || terminationChar.equals("\0"))
            streamManager = new BluetoothNullCharStreamManager(this);
        else
            streamManager = new BluetoothTerminatorCharStreamManager(this, terminationChar);
    }

    public void setFixedLengthBasedStream(int length){

        if(streamManager != null)
            return;

        streamManager = new BluetoothFixedLengthStreamManager(this, length);
    }

    public void startListening(){

        // Checks run in this order, so a missing connection is reported before a missing stream
        // mode.
        if (!devicePaired || !connected)
            throw new BlueToothNotReadyException();

        if (streamManager == null) {
            throw new BluetoothListeningMethodIsNotSetException();
        }

        streamManager.setStopThread(false);
        streamManager.Listen();
    }

    public void sendData(String str)
    {

        if(!devicePaired || !connected)
            throw new BlueToothNotReadyException();

        if(streamManager == null){
            throw new BluetoothListeningMethodIsNotSetException();
        }

        // The payload is stored in the manager first, and the manager's sendData then frames and
        // writes it in the chosen mode.
        streamManager.set(str);
        streamManager.sendData();
    }

    public void sendData(byte[] bytes){

        if(!devicePaired || !connected)
            throw new BlueToothNotReadyException();

        if(streamManager == null){
            throw new BluetoothListeningMethodIsNotSetException();
        }

        streamManager.set(bytes);
        streamManager.sendData();
    }

    protected abstract void searchForDevice();

    /**
     * Looks for the device among the bonded ones; true when found.
     */
    protected boolean searchBondedDevices(){
        // Cleared first so devicePaired is false whenever no bonded device matches.
        devicePaired = false;

        // Stops at the first match, so with a name target the first bonded device of that name
        // wins.
        for(BluetoothDevice bonded : bluetoothAdapter.getBondedDevices())
            if(selectDevice(bonded.getName(), bonded.getAddress()))
                return true;

        return false;
    }

    /**
     * Resolves the device and marks it paired when its name or address is the one asked for.
     */
    protected boolean selectDevice(String name, String address){
        // A device matches when its name equals deviceName or its address equals deviceAddress;
        // with both null nothing matches, e.g. a target address "AA:BB" matches a device reporting
        // that address whatever its name.
        if((deviceName == null || !deviceName.equals(name)) && (deviceAddress == null || !deviceAddress.equals(address)))
            return false;

        // bt_device is fetched by address even when the match was by name.
        bt_device = bluetoothAdapter.getRemoteDevice(address);
        device = new BluetoothDeviceAddress(name, address);
        devicePaired = true;
        return true;
    }

    public abstract boolean scanNearbyDevices();

    public BluetoothDeviceAddress getBluetoothDevice(){
        if(!devicePaired)
            throw new BlueToothNotReadyException();

        return device;
    }

    public abstract ITransceiver getTransceiver();

    public void setOnDataReceivedListener(BluetoothEventListener listener)
    {
        // Listeners are only added here, and one added twice is called twice per event.
        listeners.add(listener);
    }

    /*********** Inner Classes and Interfaces ***************/

    public abstract class BluetoothHelperException extends RuntimeException{
        /**
         * These exception types are inner, not static, classes, so each is created from a helper
         * instance, as BTinit and the checks here do.
         */
        BluetoothHelperException(String msg){
            super(msg);
        }
    }

    public class BlueToothNotEnabledException extends BluetoothHelperException{

        public BlueToothNotEnabledException(){
            super("Bluetooth is not enabled");
        }
    }

    public class BlueToothNotSupportedException extends BluetoothHelperException{

        public BlueToothNotSupportedException(){
            super("Bluetooth is not supported");
        }
    }

    public class BlueToothNotReadyException extends BluetoothHelperException{

        public BlueToothNotReadyException(){
            super("Bluetooth is not ready");
        }
    }

    public class BluetoothListeningMethodIsNotSetException extends BluetoothHelperException{

        public BluetoothListeningMethodIsNotSetException(){
            super("Bluetooth listening method is not set");
        }
    }

    public class ServiceNotFoundException extends BluetoothHelperException{

        public ServiceNotFoundException() {
            super("Service Not Found");
        }
    }

    public class CharacteristicNotFoundException extends BluetoothHelperException {

        public CharacteristicNotFoundException() {
            super("Characteristic Not Found");
        }
    }

    public class BlueToothPermissionNotGrantedException extends BluetoothHelperException {

        public BlueToothPermissionNotGrantedException() {
            super("Bluetooth permission is not granted, please call ClassicBluetoothHelper.RequestPermission();");
        }
    }

    /*  *** ANDROID SUPPORTED METHODS ***/

    public abstract void connect();

    /**
     * Checks that a connection can be tried, and marks one as under way so that a failure is
     * reported.
     */
    protected void beginConnecting(){
        // The adapter is checked before pairing, so a disabled adapter is reported first;
        // isConnecting is set only when both checks pass.
        if(!bluetoothAdapter.isEnabled())
            throw new BlueToothNotEnabledException();

        if(!devicePaired)
            throw new BlueToothNotReadyException();

        isConnecting = true;
    }

    public abstract void disconnect();

    //common events
    public void invokeDataReceivedEvent(final CharArrayWrapper data){
        // Posted to the main looper, so listeners run on the main thread after this method
        // returns; the CopyOnWriteArrayList lets listeners be added while a loop runs.
        runOnUiTread(new Runnable() {
            @Override
            public void run() {
                for(BluetoothEventListener listener : listeners)
                    listener.OnDataReceived(data);
            }
        });
    }

    //ble events
    public void invokeOnConnected(){
        // The flags are set at once, so a failure that follows before the main thread runs the
        // task clears them.
        connected = true;
        isConnecting = false;

        runOnUiTread(new Runnable() {
            @Override
            public void run() {
                for(BluetoothEventListener listener : listeners)
                    listener.OnConnected();
            }
        });
    }

    public void invokeOnConnectionFailed(){

        // Reported only when a connection was up or being attempted, so repeated failures give one
        // callback until the next beginConnecting or invokeOnConnected.
        if (!connected && !isConnecting)
            return;

        connected = false;
        isConnecting = false;

        runOnUiTread(new Runnable() {
            @Override
            public void run() {
                for (BluetoothEventListener listener : listeners)
                    listener.OnConnectionFailed();
            }
        });
    }

    public void invokeOnScanEnded(){
        runOnUiTread(new Runnable() {
            @Override
            public void run() {
                // The list is not copied and is read when the task runs, not when it is posted.
                for(BluetoothEventListener listener : listeners)
                    listener.OnScanEnded(nearbyDevices);
            }
        });
    }

    public void invokeOnServiceNotFound(final String serviceUUID){
        runOnUiTread(new Runnable() {
            @Override
            public void run() {
                for(BluetoothEventListener listener : listeners)
                    listener.OnServiceNotFound(serviceUUID);
            }
        });
    }

    public void invokeOnCharacteristicNotFound(final String serviceUUID, final String characteristicUUID){
        runOnUiTread(new Runnable() {
            @Override
            public void run() {
                for(BluetoothEventListener listener : listeners)
                    listener.OnCharacteristicNotFound(serviceUUID, characteristicUUID);
            }
        });
    }

    public void invokeOnCharacteristicChanged(final byte[] value, final BluetoothHelperCharacteristic characteristic){
        runOnUiTread(new Runnable() {
            @Override
            public void run() {
                // One wrapper is built per event and shared by all listeners.
                CharArrayWrapper data = new CharArrayWrapper(value);
                for(BluetoothEventListener listener : listeners)
                    listener.OnCharacteristicChanged(data, characteristic);
            }
        });
    }

    public void invokeOnDescriptorNotFound(final String serviceUUID, final String characteristicUUID, final String descriptorUUID){
        runOnUiTread(new Runnable() {
            @Override
            public void run() {
                for(BluetoothEventListener listener : listeners)
                    listener.OnDescriptorNotFound(serviceUUID, characteristicUUID, descriptorUUID);
            }
        });
    }

    protected void runOnUiTread(Runnable r) {
        // handler is bound to the main looper in BTinit, so every invoke method passes through
        // here.
        handler.post(r);
    }

    public static void EnablePermission(Context context) {
        // Before API 23 permissions are granted at install, so nothing is requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            // Each missing permission gets its own request with code 1; the cast throws
            // ClassCastException when the context is not an Activity.
            if (context.checkSelfPermission(Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED)
                ((Activity) context).requestPermissions(new String[]{Manifest.permission.BLUETOOTH}, 1);

            if (context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                ((Activity) context).requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1);

            if (context.checkSelfPermission(Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED)
                ((Activity) context).requestPermissions(new String[]{Manifest.permission.BLUETOOTH_ADMIN}, 1);

        }
    }

    public void enableBluetooth(boolean enable){
        // Turning off calls the adapter directly, while turning on only opens the system prompt,
        // so the adapter may still be off when this returns; a matching state does nothing.
        if(!enable && bluetoothAdapter.isEnabled())
            bluetoothAdapter.disable();
        else
        if(enable && !bluetoothAdapter.isEnabled())
        context.startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
    }

    public boolean isBluetoothEnabled(){
        return bluetoothAdapter.isEnabled();
    }

    public void subscribe(BluetoothHelperService service){
        // In this class subscribe and the byte-array writeCharacteristic always throw.
        throw new RuntimeException("Not supported, Only for BLE Mode");
    }

    public void writeCharacteristic(BluetoothHelperCharacteristic characteristic, byte[] data){
        throw new RuntimeException("Not supported, Only for BLE Mode");
    }

    public void writeCharacteristic(BluetoothHelperCharacteristic characteristic, String data){
        // The string is encoded with the platform default charset and passed to the byte-array
        // overload.
        writeCharacteristic(characteristic, data.getBytes());
    }

}
