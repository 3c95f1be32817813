/*
 * Exchanges bytes with a bonded device over an RFCOMM socket to its serial port profile. A scan
 * registers a receiver for discovery broadcasts, which adds each device found and, on the finish
 * broadcast, unregisters itself and reports the list; device selection still looks only at bonded
 * devices. connect opens the socket on a background thread, and the transceiver's listen starts
 * another thread that passes chunks to the stream manager until stopThread is set. disconnect sets
 * stopThread before it closes the socket, so the reader's resulting IOException is not reported as
 * a failure.
 */
package com.norretro.bluetoothunityapi;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.norretro.bluetoothunityapi.transceiver.ITransceiver;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * Classic Bluetooth: a bonded device reached over an RFCOMM socket to its serial port profile.
 */
public class ClassicBluetoothHelper extends BluetoothHelper {

    /**
     * The standard Serial Port Profile UUID.
     */
    private static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private BluetoothSocket socket;

    private final ITransceiver transceiver = new SocketTransceiver();

    /**
     * Registered for only the found and finished actions, so any other action means discovery
     * finished. Unlike BLE, a device found twice is added twice.
     */
    private final BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                BluetoothDevice found = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                nearbyDevices.add(new BluetoothDeviceAddress(found.getName(), found.getAddress()));
            } else {
                isScanning = false;
                context.unregisterReceiver(this);
                invokeOnScanEnded();
            }
        }
    };

    ClassicBluetoothHelper(Context context, String deviceName) {
        super(context, deviceName);
    }

    @Override
    protected void searchForDevice() {
        // Scan results are not consulted here.
        searchBondedDevices();
    }

    @Override
    public boolean scanNearbyDevices() {
        if (!bluetoothAdapter.isEnabled())
            throw new BlueToothNotEnabledException();

        nearbyDevices.clear();

        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        context.registerReceiver(discoveryReceiver, filter);

        // startDiscovery returns whether discovery started; the devices arrive later through the
        // receiver.
        isScanning = bluetoothAdapter.startDiscovery();
        return isScanning;
    }

    @Override
    public ITransceiver getTransceiver() {
        return transceiver;
    }

    /**
     * Connects off the main thread; the result comes as OnConnected or OnConnectionFailed.
     */
    @Override
    public void connect() {
        beginConnecting();

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Discovery is cancelled first because it slows a connection attempt.
                    bluetoothAdapter.cancelDiscovery();
                    socket = bt_device.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
                    // Blocks until connected or failed, hence the thread.
                    socket.connect();
                    invokeOnConnected();
                } catch (IOException e) {
                    invokeOnConnectionFailed();
                }
            }
        }).start();
    }

    @Override
    public void disconnect() {
        stopThread = true;
        connected = false;

        try {
            if (socket != null)
                socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Works over whichever socket the helper holds when it is called.
     */
    private class SocketTransceiver implements ITransceiver {

        @Override
        public void listen() {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Each read takes up to 1024 bytes; copyOf trims to the count, so
                    // "Hi\nthere\n" arrives as one 9-byte chunk.
                    byte[] buffer = new byte[1024];
                    try {
                        InputStream in = socket.getInputStream();
                        while (!stopThread) {
                            int read = in.read(buffer);
                            // A read of -1 means the stream ended; it goes to the catch and is
                            // reported as a failure.
                            if (read < 0)
                                throw new IOException("The device closed the connection");

                            streamManager.OnMessageReceived(Arrays.copyOf(buffer, read));
                        }
                    } catch (IOException e) {
                        // A failure after disconnect() is the socket closing, not a lost link.
                        if (!stopThread)
                            invokeOnConnectionFailed();
                    }
                }
            }).start();
        }

        @Override
        public void write(byte[] data) {
            try {
                socket.getOutputStream().write(data);
            } catch (IOException e) {
                // A failed write is reported as a failed connection.
                invokeOnConnectionFailed();
            }
        }
    }
}
