/*
 * Covers the start path: the SDK gate, the storage permission request, the no-network exit, the
 * registration form when no code is stored and the tour when one is. It then checks that the
 * tour's countdown and its proceed button each start ScanningActivity exactly once. launchOn fakes
 * the SDK level just for one launch, and noNetwork makes the connectivity shadow report no active
 * network before a launch. Time moves only through AppTestSupport.wait, so each delayed start is
 * checked both before and after it is due.
 */
package com.talvoto.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.talvoto.android.AppTestSupport;
import com.talvoto.android.R;
import com.talvoto.android.helper.SaveSharedPreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;

/**
 * The launch (SplashScreen) and the tour (TourActivity), driven as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() {
        AppTestSupport.freshProcess();
    }

    private static SplashScreen launch() {
        return Robolectric.buildActivity(SplashScreen.class).setup().get();
    }

    private static SplashScreen launchOn(int sdk) {
        // SDK_INT is static final, so it is set by reflection; finally puts it back even if the
        // launch throws, so other tests see the real level.
        int real = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        try {
            return launch();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", real);
        }
    }

    private static void noNetwork() {
        ConnectivityManager connectivity = (ConnectivityManager) AppTestSupport.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setDefaultNetworkActive(false);
    }

    /**
     * Clicks Exit on the dialog shown and returns its title.
     */
    private static String exitDialog() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Reads the title through the appcompat alertTitle view the dialog lays out.
        String title = ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();
        return title;
    }

    private static Class<?> started(Activity activity) throws ClassNotFoundException {
        Intent next = shadowOf(activity).getNextStartedActivity();
        // getNextStartedActivity takes the intent off Robolectric's queue, so each call sees only
        // starts after the previous call, and null means nothing new was started.
        return next == null ? null : Class.forName(next.getComponent().getClassName());
    }

    @Test
    public void androidOlderThan10GetsTheCompatibilityDialogAndExits() throws Exception {
        // SDK 28 is Android 9, below the app's required level.
        SplashScreen splash = launchOn(28);

        assertEquals("Application compatibility", exitDialog());
        assertTrue(splash.isFinishing());
        // Two seconds later still nothing has started, so the exit also stops the delayed move on.
        AppTestSupport.wait(Duration.ofSeconds(2));
        assertNull(shadowOf(splash).getNextStartedActivity());

        // At SDK 29 the gate passes, and the splash goes on to request permissions.
        assertNotNull(shadowOf(launchOn(29)).getLastRequestedPermission());
    }

    @Test
    public void android12AsksToReadStorageAndOnceGrantedAsksNoMore() throws Exception {
        String[] asked = shadowOf(launchOn(32)).getLastRequestedPermission().requestedPermissions;
        assertTrue(Arrays.asList(asked).contains(Manifest.permission.READ_EXTERNAL_STORAGE));
        // the user grants them all, each one a permission Android 12 has
        shadowOf(AppTestSupport.app()).grantPermissions(asked);

        // Once the requested permissions are granted, a new launch requests none.
        assertNull(shadowOf(launchOn(32)).getLastRequestedPermission());
    }

    @Test
    public void withNoStoredCodeAndNoNetworkTheNoInternetDialogExits() throws Exception {
        noNetwork();
        SplashScreen splash = launch();

        assertEquals("No Internet", exitDialog());
        assertTrue(splash.isFinishing());
        AppTestSupport.wait(Duration.ofSeconds(2));
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void withNoStoredCodeTheRegistrationFormOpensOnceThePermissionsAreAnswered() throws Exception {
        SplashScreen splash = launch();
        // The first start is the system permission request, taken off the queue here so started()
        // later sees only the screen that follows.
        Intent asked = shadowOf(splash).getNextStartedActivity();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, asked.getAction());
        // While the permissions are unanswered, no screen opens, even after two seconds.
        AppTestSupport.wait(Duration.ofSeconds(2));
        assertNull(started(splash));

        PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        shadowOf(AppTestSupport.app()).grantPermissions(request.requestedPermissions);
        // Robolectric does not deliver the answer itself, so the test grants every permission and
        // calls onRequestPermissionsResult with all results GRANTED.
        int[] granted = new int[request.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        AppTestSupport.wait(Duration.ofSeconds(1));

        assertEquals(GoogleForm.class, started(splash));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void aCodeStoredByAnEarlierRegistrationOpensTheTourWithoutNetwork() throws Exception {
        SaveSharedPreference.setPrefResgCode(AppTestSupport.app(), "code of an earlier registration");
        // Granting first means no permission intent is queued ahead of the tour, so started()
        // returns the tour itself.
        AppTestSupport.grantPermissions();
        noNetwork();
        SplashScreen splash = launch();
        AppTestSupport.wait(Duration.ofSeconds(1));

        // Having a stored code skips the network check, so no dialog appears.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(TourActivity.class, started(splash));
    }

    @Test
    public void theTourCountsDownAndItsEndOpensScanningOnce() throws Exception {
        TourActivity tour = Robolectric.buildActivity(TourActivity.class).setup().get();
        TextView countdown = tour.findViewById(R.id.countdown_timer_txt);
        // The countdown starts at 9 and drops one per second: after 3 s it reads 6.
        assertEquals("SECONDS TO MOVE TO NEXT SCREEN: 9", countdown.getText().toString());
        AppTestSupport.wait(Duration.ofSeconds(3));
        assertEquals("SECONDS TO MOVE TO NEXT SCREEN: 6", countdown.getText().toString());

        // At 9.5 s nothing has started yet; by 10.5 s ScanningActivity has.
        AppTestSupport.wait(Duration.ofMillis(6500));
        assertNull(started(tour));
        AppTestSupport.wait(Duration.ofSeconds(1));
        assertEquals(ScanningActivity.class, started(tour));
        // Ten more seconds bring no second start, so the timer fires only once.
        AppTestSupport.wait(Duration.ofSeconds(10));
        assertNull(started(tour));
    }

    @Test
    public void proceedOpensScanningOnce() throws Exception {
        TourActivity tour = Robolectric.buildActivity(TourActivity.class).setup().get();

        tour.findViewById(R.id.proceed_button).performClick();
        assertEquals(ScanningActivity.class, started(tour));
        assertTrue(tour.isFinishing());
        // Eleven seconds covers the countdown's end; no second start shows the button also stops
        // the timer.
        AppTestSupport.wait(Duration.ofSeconds(11));
        assertNull(started(tour));
    }
}
