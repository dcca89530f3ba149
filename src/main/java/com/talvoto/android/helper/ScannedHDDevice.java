/*
 * Callback that hands a listener the list of Bluetooth devices found.
 */
package com.talvoto.android.helper;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;

public interface ScannedHDDevice {
    void onReceivedHDDevice(ArrayList<BluetoothDevice> deviceList);
}
