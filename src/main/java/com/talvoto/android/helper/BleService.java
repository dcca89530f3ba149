/*
 * A bound service whose binder returns the instance itself, so callers invoke its methods
 * directly. Scanning and connecting are independent. startBleScan collects matching devices for a
 * fixed period and reports them once. setUpSerialManager opens a link whose callbacks come back
 * here through the SerialListener methods. Data goes to whichever receiver setCallbackInterfaces
 * set last, and link changes go to the events field of HDSharedInstance; a one-shot flag on Utils
 * suppresses the report of a chosen disconnect. A scan's timer and callback live in fields, so
 * starting a scan cancels the previous one.
 */
package com.talvoto.android.helper;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelUuid;

import com.talvoto.android.bluetooth.ble.vsp.SerialManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Owns the Bluetooth LE side of the app: scans for stethoscopes, keeps the SerialManager of the
 * connected one, forwards its notified bytes to the registered receiver and its link changes to
 * HDSharedInstance's BluetoothEvents. Binding also starts the service, so it outlives the screen
 * that bound it until stopService.
 */
public class BleService extends Service implements SerialManager.SerialListener {

    public class BluetoothBinder extends Binder {
        public BleService getService() {
            return BleService.this;
        }
    }

    public interface BluetoothEvents {
        void events(String event);
    }

    private final IBinder binder = new BluetoothBinder();
    /**
     * Bound to the main looper, so the end of a scan and the device-list callback run on the main
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothLeScanner scanner;
    private ScanCallback scanCallback;
    private Runnable scanEnd;
    private SerialManager serialManager;
    private ReceivedAuscaltationData receiver;

    @Override
    public IBinder onBind(Intent intent) {
        // Started as well as bound, so unbinding alone does not destroy it.
        startService(new Intent(this, BleService.class));
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Not sticky, so the system does not recreate the service after the process is killed.
        return START_NOT_STICKY;
    }

    /**
     * Must run before startBleScan, which uses the adapter stored here; until then isEnabled
     * reports false.
     */
    public void setupBleAdapter(Context context) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = manager == null ? null : manager.getAdapter();
    }

    public boolean isEnabled() {
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    /**
     * Scans for GlobalModule.SCAN_PERIOD ms for devices advertising GlobalModule.SERVICE_UUID,
     * then hands the list, each device once, to the callback on the main thread.
     */
    public void startBleScan(ScannedHDDevice callback) {
        // Ends any scan still running and drops its pending report, so only the newest callback is
        // answered.
        stopBleScan();
        ArrayList<BluetoothDevice> devices = new ArrayList<>();
        scanner = bluetoothAdapter.getBluetoothLeScanner();
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                // Scan results and the final report can arrive on different threads, so the list
                // is locked; contains keeps each device once even when it advertises repeatedly.
                synchronized (devices) {
                    if (!devices.contains(result.getDevice())) {
                        devices.add(result.getDevice());
                    }
                }
            }

            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                for (ScanResult result : results) {
                    // Batched results go through the same de-duplication path.
                    onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                }
            }
        };
        List<ScanFilter> filters = Collections.singletonList(new ScanFilter.Builder()
                .setServiceUuid(new ParcelUuid(GlobalModule.SERVICE_UUID)).build());
        scanner.startScan(filters, new ScanSettings.Builder().build(), scanCallback);
        // After SCAN_PERIOD ms, stops the scan and then passes a copy of the list, so later
        // results cannot change what the caller holds.
        scanEnd = () -> {
            stopBleScan();
            synchronized (devices) {
                callback.onReceivedHDDevice(new ArrayList<>(devices));
            }
        };
        handler.postDelayed(scanEnd, GlobalModule.SCAN_PERIOD);
    }

    public void stopBleScan() {
        // Each step checks its own field, so calling this with no scan running does nothing.
        if (scanEnd != null) {
            handler.removeCallbacks(scanEnd);
            scanEnd = null;
        }
        if (scanner != null && scanCallback != null) {
            scanner.stopScan(scanCallback);
        }
        scanCallback = null;
    }

    public void setUpSerialManager(Context context, BluetoothDevice device, boolean autoConnect) {
        // Passes this service as the listener, so the link's data and state changes come back
        // through the two methods below.
        serialManager = new SerialManager(context, device, this);
        serialManager.connect(autoConnect);
    }

    public SerialManager getSerialManager() {
        return serialManager;
    }

    public void setSerialManager(SerialManager serialManager) {
        this.serialManager = serialManager;
    }

    public void setCallbackInterfaces(ReceivedAuscaltationData receiver) {
        this.receiver = receiver;
    }

    @Override
    public void onDataReceived(byte[] data) {
        // Read once into a local because setCallbackInterfaces may change the field between the
        // check and the call; with no receiver set, the bytes are dropped.
        ReceivedAuscaltationData target = receiver;
        if (target != null) {
            target.OnReceivedAuscaltationData(data);
        }
    }

    /**
     * A disconnect the user chose (Utils.toggleBluetooth) is not reported as a lost link.
     */
    @Override
    public void onLinkChanged(boolean connected) {
        // The flag is consumed on every link change, a connect included, so it covers only the
        // next change.
        boolean willful = Utils.mBluetoothWillfulDisconnected;
        Utils.mBluetoothWillfulDisconnected = false;
        // After a chosen disconnect the flag is true. The DISCONNECTED callback then resets it and
        // reports nothing, and a later drop reports "disconnected".
        if (!connected && willful) {
            return;
        }
        BluetoothEvents events = HDSharedInstance.getInstance().bluetoothevents;
        if (events != null) {
            events.events(connected ? "connected" : "disconnected");
        }
    }
}
