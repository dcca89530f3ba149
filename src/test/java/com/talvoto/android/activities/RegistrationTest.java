/*
 * Drives the GoogleForm activity against a RegistrationService built on the app's
 * registration_url, which records each form it receives and answers with its REFUSAL message. The
 * test first leaves the last field empty to check the form's own validation. It then submits a
 * full form and waits for the answer dialog, checking what was sent and that nothing was kept.
 */
package com.talvoto.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import com.talvoto.android.AppTestSupport;
import com.talvoto.android.R;
import com.talvoto.android.registration.RegistrationService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The registration form (GoogleForm) against the registration service's stand-in, which always
 * refuses.
 */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    /**
     * FIELDS and ENTRIES are parallel arrays, index by index, so fill(n) sets the first n fields;
     * the zip code comes last.
     */
    private static final int[] FIELDS = {R.id.etFirstName, R.id.etLastName, R.id.etGender, R.id.etDOB,
            R.id.etMedicalGroup, R.id.etEmail, R.id.etPhone, R.id.etAddress, R.id.etCity, R.id.etState,
            R.id.etZipcode};
    private static final String[] ENTRIES = {"Asha", "Rao", "Female", "12/03/1980", "City Heart Clinic",
            "asha.rao@example.com", "5550100", "1 Main Street", "Springfield", "IL", "62701"};

    private RegistrationService service;
    private GoogleForm form;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.freshProcess();
        // The service is built before the form opens so the submit can reach it; tearDown closes
        // it after each test.
        service = new RegistrationService(AppTestSupport.app().getString(R.string.registration_url));
        form = Robolectric.buildActivity(GoogleForm.class).setup().get();
    }

    @After
    public void tearDown() {
        service.close();
    }

    private void fill(int count) {
        for (int i = 0; i < count; i++) {
            ((EditText) form.findViewById(FIELDS[i])).setText(ENTRIES[i]);
        }
    }

    private Dialog awaitAnswer() throws InterruptedException {
        // The answer arrives off the main thread, so this idles the main looper every 50 ms until
        // a dialog shows or 20 s pass, and returns null if none came.
        for (long end = System.currentTimeMillis() + 20_000; ShadowDialog.getLatestDialog() == null
                && System.currentTimeMillis() < end; Thread.sleep(50)) {
            AppTestSupport.idle();
        }
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void anEmptyFieldIsRefusedOnTheFormAndAFilledFormIsSentRefusedAndNothingStored() throws Exception {
        // Everything but the zip code is filled, so the form refuses the submit with a toast.
        fill(FIELDS.length - 1);
        form.findViewById(R.id.btnSubmit).performClick();
        assertEquals("Please enter your zip code", ShadowToast.getTextOfLatestToast());

        fill(FIELDS.length);
        form.findViewById(R.id.btnSubmit).performClick();
        Dialog answer = awaitAnswer();

        assertEquals(RegistrationService.REFUSAL, ((TextView) answer.findViewById(android.R.id.message)).getText().toString());
        // Exactly one form reached the service, with every field under its key in this order.
        assertEquals(1, service.forms.size());
        assertEquals("{firstname=Asha, lastname=Rao, gender=Female, dob=12/03/1980, medicalgroup=City Heart Clinic, "
                + "email=asha.rao@example.com, phone=5550100, address=1 Main Street, city=Springfield, state=IL, "
                + "zipcode=62701}", service.forms.get(0).toString());
        // A refused registration stores no preferences, starts no activity and leaves submit
        // enabled for another try.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(form).getAll().isEmpty());
        assertNull(shadowOf(form).getNextStartedActivity());
        assertTrue(form.findViewById(R.id.btnSubmit).isEnabled());
    }
}
