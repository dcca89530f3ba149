/*
 * Finds a nearby device over Bluetooth LE and hands it to the shared BleService before opening
 * GraphNewActivity. The activity binds BleService in onStart, and the connection callback stores
 * the service in HDSharedInstance and then calls scanTalvoToDevice. That method checks location,
 * then Bluetooth, then the serial manager's state, and may start a scan that reports to
 * ScannedHDDeviceCallBack. The callback either connects straight away (one device, or the saved
 * auto-pair address) or shows a chooser. It sets the global flags in Utils and may save the
 * auto-pair address in SaveSharedPreference. Most outcomes end in moveToBTPlot, which finishes
 * this activity.
 */
package com.talvoto.android.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.talvoto.android.R;
import com.talvoto.android.helper.BleService;
import com.talvoto.android.helper.HDSharedInstance;
import com.talvoto.android.helper.SaveSharedPreference;
import com.talvoto.android.helper.ScannedHDDevice;
import com.talvoto.android.helper.Utils;

import io.sentry.android.core.SentryLogcatAdapter;

import java.util.ArrayList;

public class ScanningActivity extends AppCompatActivity {

    public static final String TAG = "ScanningActivity";
    /**
     * Created by showProgress and dismissed by the scan callback, which checks isShowing first so
     * a dialog the user already closed with Skip Pairing is left alone.
     */
    private ProgressDialog mProgressDlg;
    /**
     * Set by doBindService and cleared by doUnBindService, so unbindService is only called after a
     * bindService and a repeat onStart does not bind twice.
     */
    public boolean mISBound;
    private boolean disableAutoPair = false;
    private boolean isPairingSuccess;
    private boolean isInBackground;
    /**
     * Holds the callback given to the latest startBleScan; each new scan replaces it.
     */
    private ScannedHDDevice mScannedHDDevice;

    /**
     * Scanning starts from this callback, not from onCreate, because scanTalvoToDevice reads
     * bleService from HDSharedInstance, and that is only set once the binding has connected.
     */
    private ServiceConnection mBleServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            HDSharedInstance.getInstance().bleService = ((BleService.BluetoothBinder) rawBinder).getService();
            // This runs before scanTalvoToDevice below, which queries the same service at once.
            HDSharedInstance.getInstance().bleService.setupBleAdapter(ScanningActivity.this);
            scanTalvoToDevice();
        }

        public void onServiceDisconnected(ComponentName classname) {
            // Clearing the shared reference lets the null checks on bleService elsewhere in this
            // class see that the service is gone.
            HDSharedInstance.getInstance().bleService = null;
        }
    };

    /**
     * Tries three gates in order: at least one location provider on, Bluetooth on, then the serial
     * manager's state. Only the last gate can start a scan. For example, with GPS off and network
     * location on, the first gate passes.
     */
    private void scanTalvoToDevice() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean isGpsProviderEnabled = false, isNetworkProviderEnabled = false;

        try {
            // A provider that throws is treated as off, because the exception is swallowed and the
            // flag keeps its false default.
            isGpsProviderEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
        }

        try {
            isNetworkProviderEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
        }

        // The prompt appears only when both providers are off. Returning from location settings
        // does not rescan, since onActivityResult reacts only to request 1000.
        if (!isGpsProviderEnabled && !isNetworkProviderEnabled) {
            new AlertDialog.Builder(ScanningActivity.this)
                    .setMessage("Location is turned Off.")
                    .setPositiveButton("Turn On", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        }
                    })
                    .setNegativeButton("Cancel", null).show();
        } else if (!HDSharedInstance.getInstance().bleService.isEnabled()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(ScanningActivity.this);
            builder.setIcon(R.mipmap.hd_launcher);
            builder.setTitle("Turn On Bluetooth");
            builder.setMessage("To see the Graph you need turn on the Bluetooth");
            builder.setNegativeButton("Cancel",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    });
            builder.setPositiveButton("Turn On",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            Intent i = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                            // Request code 1000 is the one onActivityResult checks before calling
                            // scanTalvoToDevice again.
                            startActivityForResult(i, 1000);
                        }
                    });
            builder.show();
        } else {
            // With no serial manager yet, a fresh scan starts and the detecting dialog is shown.
            if (HDSharedInstance.getInstance().bleService.getSerialManager() == null) {
                if (HDSharedInstance.getInstance().bleService != null) {
                    mScannedHDDevice = new ScannedHDDeviceCallBack();
                    HDSharedInstance.getInstance().bleService.startBleScan(mScannedHDDevice);
                }
                SentryLogcatAdapter.e(TAG, "Detecting device");
                showProgress(getResources().getString(R.string.detecting));
            } else {
                // If the manager is connected, it is disconnected and dropped. If it is still
                // connecting, the attempt is only logged. Neither case starts a scan or shows the
                // progress dialog.
                if (HDSharedInstance.getInstance().bleService.getSerialManager().getConnectionState() == BluetoothProfile.STATE_CONNECTED ||
                        HDSharedInstance.getInstance().bleService.getSerialManager().getConnectionState() == BluetoothProfile.STATE_CONNECTING) {
                    if (HDSharedInstance.getInstance().bleService.getSerialManager().getConnectionState() == BluetoothProfile.STATE_CONNECTED &&
                            HDSharedInstance.getInstance().bleService.getSerialManager().getConnectionState() != BluetoothProfile.STATE_CONNECTING) {
                        SentryLogcatAdapter.e(TAG, "mSerialManager is Connected");
                        HDSharedInstance.getInstance().bleService.getSerialManager().disconnect();
                        HDSharedInstance.getInstance().bleService.setSerialManager(null);
                    } else {
                        SentryLogcatAdapter.e(TAG, "mSerialManager is trying to connect");
                    }
                } else {
                    // Any other state, such as disconnected, drops the stale manager first so the
                    // next connection builds a new one, and then scans.
                    HDSharedInstance.getInstance().bleService.setSerialManager(null);
                    if (HDSharedInstance.getInstance().bleService != null) {
                        mScannedHDDevice = new ScannedHDDeviceCallBack();
                        HDSharedInstance.getInstance().bleService.startBleScan(mScannedHDDevice);
                    }
                    SentryLogcatAdapter.e(TAG, "Detecting device");
                    showProgress(getResources().getString(R.string.detecting));
                }
            }
        }
    }

    /**
     * The dialog cannot be cancelled, so it closes only through Skip Pairing or the scan callback.
     * Skip stops the scan, marks Bluetooth as not connected and goes to the graph without a
     * device.
     */
    private void showProgress(String msg) {
        mProgressDlg = new ProgressDialog(this);
        mProgressDlg.setMessage(msg);
        mProgressDlg.setCancelable(false);
        mProgressDlg.setButton(DialogInterface.BUTTON_NEGATIVE, "Skip Pairing", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                HDSharedInstance.getInstance().bleService.stopBleScan();
                Utils.isBlueToothConnected = false;
                moveToBTPlot();
                dialog.dismiss();
            }
        });
        mProgressDlg.show();
    }

    /**
     * Receives the scan result once and picks one of three paths: nothing found, chooser forced by
     * the disable-auto-pair setting, or auto-pair logic.
     */
    public class ScannedHDDeviceCallBack implements ScannedHDDevice {
        @Override
        public void onReceivedHDDevice(ArrayList<BluetoothDevice> btDevices) {
            if (mProgressDlg.isShowing()) {
                mProgressDlg.dismiss();
            }
            // With an empty list, the code leaves Bluetooth marked as not connected and opens the
            // graph anyway.
            if (btDevices.size() == 0) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_talvoto), Toast.LENGTH_LONG).show();
                Utils.isBlueToothConnected = false;
                moveToBTPlot();
            } else {
                SentryLogcatAdapter.e(TAG, "disbale Auto Pair : " + SaveSharedPreference.getIsDisableAutoPair(ScanningActivity.this));
                // With auto-pair disabled, the chooser appears even for a single device. Labels
                // are added in btDevices order, so the tapped index maps straight back to the
                // device.
                if (SaveSharedPreference.getIsDisableAutoPair(ScanningActivity.this)) {
                    ArrayList<String> deviceName = new ArrayList<>();
                    for (BluetoothDevice device : btDevices) {
                        deviceName.add(device.getName() + " (" + device.getAddress() + ")");
                    }

                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(ScanningActivity.this);
                    alertDialog.setIcon(R.mipmap.hd_launcher);
                    alertDialog.setTitle("Select One Device:-");
                    final ArrayAdapter<String> adapter = new ArrayAdapter<>(ScanningActivity.this,
                            android.R.layout.simple_list_item_1, deviceName);

                    alertDialog.setNegativeButton("Cancel",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Cancel goes to the graph without changing
                                    // Utils.isBlueToothConnected.
                                    moveToBTPlot();
                                    dialog.dismiss();
                                }
                            });
                    alertDialog.setAdapter(adapter, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Utils.isBlueToothConnected = true;
                            Utils.isDataReceievePause = true;
                            if (HDSharedInstance.getInstance().bleService != null) {
                                HDSharedInstance.getInstance().bleService.setUpSerialManager(ScanningActivity.this, btDevices.get(which), false);
                            }
                            moveToBTPlot();
                            dialog.dismiss();
                        }
                    });
                    alertDialog.show();
                } else {
                    // A single device is connected without asking. The default-device prompt
                    // follows only when no auto-pair address is saved yet.
                    if (btDevices.size() == 1) {
                        if (HDSharedInstance.getInstance().bleService != null) {
                            HDSharedInstance.getInstance().bleService.setUpSerialManager(ScanningActivity.this, btDevices.get(0), false);
                        }
                        Utils.isBlueToothConnected = true;
                        Utils.isDataReceievePause = true;

                        if (SaveSharedPreference.getPrefAutoPair(ScanningActivity.this).equalsIgnoreCase("")) {

                            showDefaultDialog(btDevices.get(0));
                        } else {

                            moveToBTPlot();
                        }
                    } else {
                        // The first device whose address matches the saved one, ignoring case, is
                        // connected at once and the method returns. For example, with devices A, B
                        // and C and B saved, A gets a label, B connects, and C is never checked.
                        ArrayList<String> deviceName = new ArrayList<>();
                        for (BluetoothDevice device : btDevices) {
                            if (!SaveSharedPreference.getPrefAutoPair(ScanningActivity.this).equalsIgnoreCase(device.getAddress())) {
                                deviceName.add(device.getName() + " (" + device.getAddress() + ")");
                            } else {
                                if (HDSharedInstance.getInstance().bleService != null) {
                                    HDSharedInstance.getInstance().bleService.setUpSerialManager(ScanningActivity.this, device, false);

                                }
                                Utils.isBlueToothConnected = true;
                                Utils.isDataReceievePause = true;
                                moveToBTPlot();
                                return;
                            }
                        }
                        // This point is reached only when no device matched, so every device got a
                        // label.
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(ScanningActivity.this);
                        alertDialog.setIcon(R.mipmap.hd_launcher);
                        alertDialog.setTitle("Select One Device:-");
                        final ArrayAdapter<String> adapter = new ArrayAdapter<>(ScanningActivity.this,
                                android.R.layout.simple_list_item_1, deviceName);

                        alertDialog.setNegativeButton("Cancel",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        moveToBTPlot();
                                        dialog.dismiss();
                                    }
                                });


                        // The index from the tap points into btDevices. This holds because the
                        // list was built only when no device matched, so every device was added in
                        // order.
                        alertDialog.setAdapter(adapter, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Utils.isBlueToothConnected = true;
                                Utils.isDataReceievePause = true;
                                if (HDSharedInstance.getInstance().bleService != null) {
                                    HDSharedInstance.getInstance().bleService.setUpSerialManager(ScanningActivity.this, btDevices.get(which), false);
                                }
                                // The default prompt appears only if no auto-pair address is
                                // saved. If one is saved but was not in range, the code goes
                                // straight to the graph.
                                if (SaveSharedPreference.getPrefAutoPair(ScanningActivity.this).equalsIgnoreCase("")) {
                                    showDefaultDialog(btDevices.get(which));
                                } else {
                                    moveToBTPlot();
                                }
                                dialog.dismiss();
                            }
                        });
                        alertDialog.show();
                    }
                }
            }
        }
    }

    /**
     * Finishing here takes the scanning screen off the back stack once the graph opens.
     */
    private void moveToBTPlot() {
        Intent i = new Intent(ScanningActivity.this, GraphNewActivity.class);
        startActivity(i);
        finish();
    }

    /**
     * Binding with BIND_AUTO_CREATE starts BleService if needed, and the result arrives later in
     * mBleServiceConnection.
     */
    private void doBindService() {
        if (!mISBound) {
            bindService(new Intent(this, BleService.class), mBleServiceConnection, Context.BIND_AUTO_CREATE);
        }
        mISBound = true;
    }

    private void doUnBindService() {
        if (mISBound) {
            unbindService(mBleServiceConnection);
            mISBound = false;
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the bind in onStart. The mISBound guard keeps unbindService from running
        // without a bind.
        doUnBindService();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Bluetooth was turned on from the "Turn On Bluetooth" dialog: scan as on start.
        if (requestCode == 1000 && resultCode == RESULT_OK) {
            scanTalvoToDevice();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        doBindService();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scanning);
    }
    /**
     * The caller has already set up the serial manager for btDevice. OK saves its address as the
     * auto-pair target, so later scans connect to it without asking. Both buttons then open the
     * graph.
     */
    private void showDefaultDialog(BluetoothDevice btDevice) {
        AlertDialog.Builder builder2 = new AlertDialog.Builder(ScanningActivity.this);
        builder2.setMessage(String.format(getString(R.string.default_dialog),
                btDevice.getName() + " (" + btDevice.getAddress() + ")"));
        builder2.setCancelable(false);

        builder2.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                SaveSharedPreference.setPrefAutoPair(ScanningActivity.this, btDevice.getAddress());
                moveToBTPlot();
            }
        })
                .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        moveToBTPlot();
                    }
                });

        AlertDialog alert2 = builder2.create();
        alert2.show();
    }
}
