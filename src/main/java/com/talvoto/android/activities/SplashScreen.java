/*
 * Startup gate that checks the OS version, network and runtime permissions before routing the user
 * onward. onCreate requires API 29 or later. It skips the network check when a registration code
 * is saved, and otherwise requires a connection. It then either calls init directly or requests
 * permissions, and the permission result calls init. Which permissions are checked and requested
 * depends on whether the API level is at most 30, and checkPermission and requestPermisson split
 * on the same boundary. init waits one second, then opens GoogleForm when no registration code is
 * saved, or TourActivity otherwise.
 */
package com.talvoto.android.activities;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.talvoto.android.R;
import com.talvoto.android.helper.SaveSharedPreference;
import com.talvoto.android.helper.Utils;

public class SplashScreen extends AppCompatActivity {

    /**
     * Holds this activity so the delayed runnable in init can read preferences.
     */
    Context context;
    /**
     * Requested on API 30 and below. It must list the same permissions as the first branch of
     * checkPermission.
     */
    private String[] permissionR = {Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
            };

    /**
     * Requested above API 30, where Bluetooth scan and connect are runtime permissions. The media
     * read permissions exist from API 33; API 31 and 32 read storage with READ_EXTERNAL_STORAGE. It
     * must match the second branch of checkPermission.
     */
    private String[] permissionS = {Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_ADVERTISE,
            Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ? Manifest.permission.READ_EXTERNAL_STORAGE : Manifest.permission.READ_MEDIA_IMAGES,
            Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ? Manifest.permission.READ_EXTERNAL_STORAGE : Manifest.permission.READ_MEDIA_AUDIO
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_splash_screen);

        context = this;

        // When the check fails, only an Exit dialog is shown and nothing else runs.
        if(checkAppCompatability()){
            // With a saved registration code, network access is not checked. An empty one needs a
            // connection first, and init later sends that case to GoogleForm.
            if (!SaveSharedPreference.getPrefResgCode(context).equalsIgnoreCase("")) {
                if (checkPermission()) {
                    init();
                } else {
                    requestPermisson();
                }
            } else {
                if (Utils.isNetwork(this)) {
                    if (checkPermission()) {
                        init();
                    } else {
                        requestPermisson();
                    }
                } else {
                    // Without a connection the user can only exit, and no permissions are
                    // requested.
                    AlertDialog alert = new AlertDialog.Builder(this)
                            .setTitle("No Internet")
                            .setMessage("No internet connection.\n check your internet connection and try again!...")
                            .setPositiveButton("Exit", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    finish();
                                }
                            }).show();
                }
            }
        }
        else {
            AlertDialog alert = new AlertDialog.Builder(this)
                    .setTitle("Application compatibility")
                    .setMessage("Your Device does not meet our requirement.\n Minimum Android OS Version 10 need to run this Application" )
                    .setPositiveButton("Exit", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            finish();
                        }
                    }).show();

        }
    }

    /**
     * Returns true only if every permission in the branch is granted, and any single denial
     * returns false. On API 31 and 32, result6 and result7 check the same READ_EXTERNAL_STORAGE
     * permission.
     */
    boolean checkPermission() {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
            int result = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
            int result1 = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
            int result2 = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
            int result4 = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
            int result5 = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            return result == PackageManager.PERMISSION_GRANTED
                    && result1 == PackageManager.PERMISSION_GRANTED
                    && result2 == PackageManager.PERMISSION_GRANTED
                    && result4 == PackageManager.PERMISSION_GRANTED
                    && result5 == PackageManager.PERMISSION_GRANTED;
        } else {
            int result = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
            int result3 = ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN);
            int result4 = ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT);
            int result5 = ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_ADVERTISE);
            int result6 = ContextCompat.checkSelfPermission(this, Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ? Manifest.permission.READ_EXTERNAL_STORAGE : Manifest.permission.READ_MEDIA_IMAGES);
            int result7 = ContextCompat.checkSelfPermission(this, Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ? Manifest.permission.READ_EXTERNAL_STORAGE : Manifest.permission.READ_MEDIA_AUDIO);
            int result1 = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
            int result2 = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
            return result == PackageManager.PERMISSION_GRANTED
                    && result3 == PackageManager.PERMISSION_GRANTED
                    && result4 == PackageManager.PERMISSION_GRANTED
                    && result5 == PackageManager.PERMISSION_GRANTED
                    && result1 == PackageManager.PERMISSION_GRANTED
                    && result2 == PackageManager.PERMISSION_GRANTED
                    && result6 == PackageManager.PERMISSION_GRANTED
                    && result7 == PackageManager.PERMISSION_GRANTED;
        }
    }

    /**
     * Request codes 1 and 3 are the ones onRequestPermissionsResult checks.
     */
    private void requestPermisson() {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
            ActivityCompat.requestPermissions(SplashScreen.this, permissionR, 1);
        } else {
            ActivityCompat.requestPermissions(SplashScreen.this, permissionS, 3);
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Continues on any non-empty result, whether granted or denied. An empty array, which
        // Android returns when the request is interrupted, leaves the user on the splash screen.
        if (requestCode == 1) {
            if (grantResults.length > 0) {
                init();
            }
        }else if (requestCode == 3) {
            if (grantResults.length > 0) {
                init();
            }
        }
    }


    public void init(){
        // The no-argument Handler posts to the current thread's looper, which is the main thread
        // here. The registration code is read again when the runnable runs, after the one-second
        // delay.
        new Handler().postDelayed(new Runnable(){
            @Override
            public void run(){
                if (SaveSharedPreference.getPrefResgCode(context).equalsIgnoreCase("")) {
                    Intent i = new Intent(SplashScreen.this, GoogleForm.class);
                    startActivity(i);
                    finish();
                }else {
                    Intent i = new Intent(SplashScreen.this, TourActivity.class);
                    startActivity(i);
                    finish();
                }
            }
        }, 1000);
    }

    private boolean checkAppCompatability() {
        // P is API 28, so only API 29 (Android 10) and later pass, which matches the message shown
        // on failure.
        if ((Build.VERSION.SDK_INT > Build.VERSION_CODES.P)) {
            return true;
        } else {
            return false;
        }

    }
}
