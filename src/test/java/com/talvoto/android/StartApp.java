package com.talvoto.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.talvoto.android.registration.RegistrationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;

/**
 * Starts the app in its host: Robolectric launches the manifest's launcher activity, answers each
 * permission request by granting what it asks, as a user would, lets the app's own timers run, and
 * prints each screen and dialog it reaches, with the registration stand-in running. When the way
 * ends at the registration form, it fills the form, submits it and prints the service's answer.
 * Run by `mvn -B test -Dtest=StartApp`; its name keeps it out of the normal suite, where
 * StartTest takes the same path.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    private Dialog shown;

    @Test
    public void start() throws Exception {
        AppTestSupport.freshProcess();
        Application app = AppTestSupport.app();
        try (RegistrationService service = new RegistrationService(app.getString(R.string.registration_url))) {
            Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity screen = null;
            while (intent != null) {
                Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
                screen = controller.get();
                System.out.println("Screen: " + type.getSimpleName());
                intent = run(screen);
                if (screen.isFinishing()) {
                    controller.pause().stop().destroy();
                }
            }
            if (screen != null && screen.findViewById(R.id.btnSubmit) != null) {
                fill(screen.findViewById(android.R.id.content));
                screen.findViewById(R.id.btnSubmit).performClick();
                System.out.println("Submitted the form");
                for (long end = System.currentTimeMillis() + 20_000; shown == ShadowDialog.getLatestDialog()
                        && System.currentTimeMillis() < end; Thread.sleep(100)) {
                    AppTestSupport.idle();
                }
                print(ShadowDialog.getLatestDialog());
            }
        }
    }

    /**
     * Lets the screen run for up to a minute of its clock; returns what it starts, if anything.
     */
    private Intent run(Activity screen) {
        for (int second = 0; second <= 60; second++) {
            print(ShadowDialog.getLatestDialog());
            Intent next = shadowOf(screen).getNextStartedActivity();
            if (next != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) {
                PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
                System.out.println("Permissions asked and granted: " + Arrays.toString(request.requestedPermissions));
                shadowOf(AppTestSupport.app()).grantPermissions(request.requestedPermissions);
                int[] results = new int[request.requestedPermissions.length];
                Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
                screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
            } else if (next != null || screen.isFinishing()) {
                return next;
            }
            AppTestSupport.wait(Duration.ofSeconds(1));
        }
        return null;
    }

    private void print(Dialog dialog) {
        if (dialog != null && dialog != shown && dialog.isShowing()) {
            shown = dialog;
            System.out.println("Dialog: " + text(dialog, androidx.appcompat.R.id.alertTitle) + ": "
                    + text(dialog, android.R.id.message));
        }
    }

    private static CharSequence text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        return view == null ? "" : view.getText();
    }

    private static void fill(View view) {
        if (view instanceof EditText) {
            EditText field = (EditText) view;
            field.setText(field.getHint());
            System.out.println("Typed " + field.getHint());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                fill(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
