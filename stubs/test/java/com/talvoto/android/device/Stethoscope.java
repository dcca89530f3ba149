package com.talvoto.android.device;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.talvoto.android.helper.GlobalModule;

import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

/**
 * Stand-in for the stethoscope, a device that is not rebuilt, on Robolectric's Bluetooth
 * shadows. It advertises GlobalModule.SERVICE_UUID under a name and an address, accepts the GATT
 * connection, offers the service with its echo characteristic, sends notifications made from the
 * ECG, heart-sound and murmur values it is given, and can drop the link.
 *
 * Notification format: each byte holds its type in the low two bits and a 6-bit value above
 * them; type 1 is heart sound, type 2 murmur, and a 12-bit ECG sample goes as type 0 (its low six
 * bits) followed by type 3 (its high six bits).
 */
public class Stethoscope {

    private final BluetoothDevice device;
    private final BluetoothGattService service;
    private final BluetoothGattCharacteristic echo;
    private final BluetoothGattDescriptor config;
    private BluetoothGatt gatt;

    public Stethoscope(String name, String address) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        service = new BluetoothGattService(GlobalModule.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        echo = new BluetoothGattCharacteristic(GlobalModule.CHARACTERISTIC_ECHO_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        config = new BluetoothGattDescriptor(GlobalModule.convertFromInteger(0x2902),
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);
        echo.addDescriptor(config);
        service.addCharacteristic(echo);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /**
     * Comes into range: scans started from now on find it, and so do the scans already running.
     */
    public void advertise() {
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advertisement()), -50,
                SystemClock.elapsedRealtimeNanos());
        ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        scanner.addScanResult(result);
        for (ShadowBluetoothLeScanner.ScanParams scan : scanner.getActiveScans()) {
            boolean matches = scan.scanFilters().isEmpty();
            for (ScanFilter filter : scan.scanFilters()) {
                matches |= filter.matches(result);
            }
            if (matches && scan.scanCallback() != null) {
                scan.scanCallback().onScanResult(1, result);
            }
        }
    }

    /**
     * The flags, the 128-bit service UUID and the complete local name, as advertising data.
     */
    private byte[] advertisement() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(2);
        out.write(0x01);
        out.write(0x06);
        UUID uuid = GlobalModule.SERVICE_UUID;
        ByteBuffer little = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        little.putLong(uuid.getLeastSignificantBits()).putLong(uuid.getMostSignificantBits());
        out.write(17);
        out.write(0x07);
        out.write(little.array(), 0, 16);
        byte[] name = device.getName().getBytes(StandardCharsets.UTF_8);
        out.write(name.length + 1);
        out.write(0x09);
        out.write(name, 0, name.length);
        return out.toByteArray();
    }

    /**
     * The device answers a connection request a moment later, as a radio link does.
     */
    private void accept(BluetoothGatt gatt) {
        this.gatt = gatt;
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(echo);
        new Handler(Looper.getMainLooper()).post(() -> shadowOf(gatt).notifyConnection(device.getAddress()));
    }

    public boolean isConnected() {
        return gatt != null && shadowOf(gatt).isConnected() && !shadowOf(gatt).isClosed();
    }

    /**
     * True once the app has asked for notifications of the echo characteristic.
     */
    public boolean isNotifying() {
        return isConnected() && Arrays.equals(config.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
    }

    /**
     * Sends one notification holding the given samples, sample by sample: heart sound, murmur,
     * then the two halves of the ECG sample. Nothing is sent unless the app enabled
     * notifications.
     */
    public void send(int[] ecg, int[] hs, int[] mur) {
        if (!isNotifying()) {
            return;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int count = Math.max(ecg.length, Math.max(hs.length, mur.length));
        for (int i = 0; i < count; i++) {
            if (i < hs.length) {
                out.write((hs[i] & 63) << 2 | 1);
            }
            if (i < mur.length) {
                out.write((mur[i] & 63) << 2 | 2);
            }
            if (i < ecg.length) {
                out.write((ecg[i] & 63) << 2);
                out.write((ecg[i] >> 6 & 63) << 2 | 3);
            }
        }
        byte[] value = out.toByteArray();
        echo.setValue(value);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, echo, value);
    }

    /**
     * The device goes out of range or is switched off.
     */
    public void dropLink() {
        shadowOf(gatt).notifyDisconnection(device.getAddress());
    }
}
