/*
 * Holds one process-wide object whose public fields carry the current Bluetooth device, service,
 * event listener, byte buffer and restart intent, so that screens and the service can share them.
 */
package com.talvoto.android.helper;

import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;

import java.io.ByteArrayOutputStream;

public  class HDSharedInstance {
    private static HDSharedInstance singleton;
    private static final String TAG = "SharedInstance";

    public BleService.BluetoothEvents bluetoothevents;
    public BluetoothDevice device;
    public final Handler handler = new Handler();
    public PendingIntent RESTART_INTENT = null;
    public BleService bleService;
    public ByteArrayOutputStream baOutputStream;

    /**
     * Replaces the shared object; passing null makes the next getInstance call build a fresh,
     * empty one.
     */
    public static void setSingleton(HDSharedInstance singleton){
        HDSharedInstance.singleton = singleton;
    }
    public static HDSharedInstance getInstance() {
        if (singleton == null) {
            singleton = new HDSharedInstance();
        }
        return singleton;
    }

    private HDSharedInstance() {

    }


}
