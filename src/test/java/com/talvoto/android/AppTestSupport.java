package com.talvoto.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;

import com.talvoto.android.beans.DataBean;
import com.talvoto.android.database.DatabaseHandler;
import com.talvoto.android.helper.BleService;
import com.talvoto.android.helper.GlobalModule;
import com.talvoto.android.helper.HDSharedInstance;
import com.talvoto.android.helper.Utils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;

/**
 * What the tests share: the app's process-wide state, which outlives a Robolectric test, is set
 * back to a fresh start; and the device's side (permissions the user granted, Bluetooth and
 * location switched on, the system binding BleService) is set up as a user's phone would be.
 */
public final class AppTestSupport {

    private AppTestSupport() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * A fresh process: no patient, no capture, no service, nothing connected.
     */
    public static void freshProcess() {
        GlobalModule.databaseHandler = null;
        GlobalModule.sPatientId = "";
        GlobalModule.sFirstName = "";
        GlobalModule.sLastName = "";
        GlobalModule.sx = "";
        GlobalModule.dob = "";
        GlobalModule.screens = null;
        GlobalModule.savedScreens = null;
        GlobalModule.ecgBuilder = null;
        GlobalModule.hsBuilder = null;
        GlobalModule.murBuild = null;
        GlobalModule.mSerialManager = null;
        HDSharedInstance.setSingleton(null);
        Utils.isBlueToothConnected = false;
        Utils.mBluetoothWillfulDisconnected = false;
        Utils.isDataReceievePause = false;
    }

    public static void grantPermissions() {
        shadowOf(app()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA,
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_AUDIO);
    }

    /**
     * A phone with Bluetooth and location on, on which binding BleService gives a running
     * instance of it, as Android would.
     */
    public static BleService bluetoothPhone() {
        grantPermissions();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        LocationManager location = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        BleService service = Robolectric.setupService(BleService.class);
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), BleService.class),
                service.onBind(new Intent(app(), BleService.class)));
        return service;
    }

    /**
     * Lets the main thread run what is due now.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lets the main thread's clock run on, as the app's own timers would.
     */
    public static void wait(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /**
     * A screen as the graph screen captures it into GlobalModule.screens or savedScreens.
     */
    public static DataBean capturedScreen(String position, String posture) {
        DataBean screen = new DataBean();
        screen.setBmScreenGraph(Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888));
        screen.setsPosition(position);
        screen.setsPosture(posture);
        return screen;
    }

    /**
     * A stored patient made the current one, as the patient list does for a study.
     */
    public static void currentPatient(String id, String firstName, String lastName) {
        if (GlobalModule.databaseHandler == null) {
            GlobalModule.databaseHandler = new DatabaseHandler(app());
        }
        GlobalModule.databaseHandler.addPatient(id, firstName, lastName, "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "Female", "", "", app());
        GlobalModule.sPatientId = id;
        GlobalModule.sFirstName = firstName;
        GlobalModule.sLastName = lastName;
    }

    /**
     * A file where the stored patient's folder should be, so nothing can be written under it.
     */
    public static void fileInPlaceOfPatientFolder(String id) throws IOException {
        File folder = new File(app().getExternalFilesDir(""), "TalvoTo/" + id);
        for (File file : folder.listFiles()) {
            file.delete();
        }
        folder.delete();
        folder.createNewFile();
    }

    /** Taps the control that shows the label. */
    public static void tapText(Activity activity, String label) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        View view = found.get(0);
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        idle();
    }

    /** Whether the view shows the word to the user: a shown text of it or of a view inside it. */
    public static boolean showsWord(View view, String word) {
        ArrayList<View> found = new ArrayList<>();
        view.findViewsWithText(found, word, View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }

    /**
     * The screen from opened the given one and finished.
     */
    public static void assertOpened(Activity from, Class<?> screen) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        assertTrue(from.isFinishing());
    }
}
