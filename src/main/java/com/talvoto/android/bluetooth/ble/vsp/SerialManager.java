/*
 * connect marks the state CONNECTING and opens an LE GATT link with this object as the callback,
 * and the system then drives the rest. On CONNECTED the listener is told and service discovery
 * starts. Discovery turns on notifications for the echo characteristic, and each notification's
 * bytes go to the listener. disconnect tears the link down from the app's side, while a drop
 * reported by the system closes the link in onConnectionStateChange. connectionState is volatile
 * because the callbacks run on a Bluetooth thread while getConnectionState may be read from
 * others.
 */
package com.talvoto.android.bluetooth.ble.vsp;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.talvoto.android.helper.GlobalModule;

/**
 * The serial link to one stethoscope over Bluetooth LE: connects to its GATT server, enables
 * notifications of the echo characteristic of GlobalModule.SERVICE_UUID and hands the bytes of
 * each notification on. The connection state is one of BluetoothProfile's STATE_* values.
 */
public class SerialManager extends BluetoothGattCallback {

    /**
     * Receives the link changes and the notified bytes, on the Bluetooth callback's thread.
     */
    public interface SerialListener {
        void onLinkChanged(boolean connected);

        void onDataReceived(byte[] data);
    }

    private final Context context;
    private final BluetoothDevice device;
    private final SerialListener listener;
    private BluetoothGatt gatt;
    private volatile int connectionState = BluetoothProfile.STATE_DISCONNECTED;

    public SerialManager(Context context, BluetoothDevice device, SerialListener listener) {
        // Holds the application context, so a screen that creates the link is not kept alive by
        // it.
        this.context = context.getApplicationContext();
        this.device = device;
        this.listener = listener;
    }

    public void connect(boolean autoConnect) {
        connectionState = BluetoothProfile.STATE_CONNECTING;
        // The returned GATT is kept for disconnect. With autoConnect true, the system waits for
        // the device to come in range instead of making one direct attempt.
        gatt = device.connectGatt(context, autoConnect, this, BluetoothDevice.TRANSPORT_LE);
    }

    public int getConnectionState() {
        return connectionState;
    }

    public void disconnect() {
        // The field is cleared before the calls, so a second disconnect finds nothing to close.
        BluetoothGatt link = gatt;
        gatt = null;
        if (link != null) {
            link.disconnect();
            link.close();
        }
        connectionState = BluetoothProfile.STATE_DISCONNECTED;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        // Mirrors every reported state, including CONNECTING and DISCONNECTING, which trigger no
        // listener call.
        connectionState = newState;
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            listener.onLinkChanged(true);
            // The listener hears of the link before any data can flow; bytes arrive only after
            // onServicesDiscovered has enabled notifications.
            gatt.discoverServices();
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            // Closes the GATT client of the dropped link before reporting the loss.
            gatt.close();
            listener.onLinkChanged(false);
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        BluetoothGattService service = gatt.getService(GlobalModule.SERVICE_UUID);
        // A failed discovery, or a device without the service, leaves the link connected but
        // silent, with no listener call.
        if (status != BluetoothGatt.GATT_SUCCESS || service == null) {
            return;
        }
        BluetoothGattCharacteristic echo = service.getCharacteristic(GlobalModule.CHARACTERISTIC_ECHO_UUID);
        if (echo == null) {
            return;
        }
        gatt.setCharacteristicNotification(echo, true);
        // 0x2902 is the Bluetooth Client Characteristic Configuration descriptor; writing
        // ENABLE_NOTIFICATION_VALUE to it asks the device to start sending notifications.
        BluetoothGattDescriptor config = echo.getDescriptor(GlobalModule.convertFromInteger(0x2902));
        if (config != null) {
            config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(config);
        }
    }

    /**
     * Android 13 and newer pass the bytes as a parameter.
     */
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
        listener.onDataReceived(value);
    }

    /**
     * Android 12 and older deliver notifications here, with the bytes in the characteristic.
     */
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        listener.onDataReceived(characteristic.getValue());
    }
}
