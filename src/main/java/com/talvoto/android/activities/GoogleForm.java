/*
 * Collects eleven trimmed registration entries, posts them form-encoded from a pool thread, and
 * turns the service's JSON answer into either stored preferences and the tour, or a dialog. submit
 * checks the entries and disables the button. register does the blocking HTTP exchange. onAnswer
 * runs back on the UI thread, where the code and refusal text chosen off-thread decide the
 * outcome. KEYS, LABELS and IDS are parallel arrays: index i gives the form key, the prompt word
 * and the EditText of one entry, and onAnswer reads values by those same indexes.
 */
package com.talvoto.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.talvoto.android.R;
import com.talvoto.android.helper.SaveSharedPreference;
import com.talvoto.android.helper.Utils;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Registration form. Submit sends the entries to the registration service at
 * R.string.registration_url; only when the service answers with a registration code are the
 * entries and that code stored and the tour opened. Any other answer is shown and nothing is
 * stored.
 */
public class GoogleForm extends AppCompatActivity {

    /**
     * Form keys in IDS order; register pairs KEYS[i] with values[i], so reordering one array
     * without the others sends an entry under the wrong key.
     */
    private static final String[] KEYS = {"firstname", "lastname", "gender", "dob", "medicalgroup",
            "email", "phone", "address", "city", "state", "zipcode"};
    /**
     * Completes the prompt for the first empty entry; index 3 gives "Please enter your date of
     * birth".
     */
    private static final String[] LABELS = {"first name", "last name", "gender", "date of birth",
            "medical group", "e-mail", "phone", "address", "city", "state", "zip code"};
    /**
     * Fields read by submit, in the order onAnswer stores them: values[0] becomes the first name
     * preference and values[10] the zip code.
     */
    private static final int[] IDS = {R.id.etFirstName, R.id.etLastName, R.id.etGender, R.id.etDOB,
            R.id.etMedicalGroup, R.id.etEmail, R.id.etPhone, R.id.etAddress, R.id.etCity, R.id.etState,
            R.id.etZipcode};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_google_form);
        findViewById(R.id.btnSubmit).setOnClickListener(v -> submit());
    }

    /**
     * Stops at the first blank entry in IDS order, after trimming, so an entry of only spaces
     * counts as blank. Otherwise it disables Submit so a second tap cannot send a second request,
     * and leaves re-enabling to onAnswer.
     */
    private void submit() {
        String[] values = new String[IDS.length];
        for (int i = 0; i < IDS.length; i++) {
            values[i] = ((EditText) findViewById(IDS[i])).getText().toString().trim();
            if (values[i].isEmpty()) {
                Toast.makeText(this, "Please enter your " + LABELS[i], Toast.LENGTH_SHORT).show();
                return;
            }
        }
        findViewById(R.id.btnSubmit).setEnabled(false);
        // Read on the UI thread before the hand-off, so the worker only carries the string.
        String url = getString(R.string.registration_url);
        Utils.mCustomThreadPoolExecutor.execute(() -> {
            // Stays null when the call throws; both null and an empty code lead to onAnswer's
            // refusal branch.
            String code = null;
            String refusal;
            try {
                JSONObject answer = register(url, values);
                // isNull is true for a missing key or a JSON null, so both give "" rather than the
                // text "null". For example, {"error":"taken"} yields code "" and refusal "taken",
                // and {} yields the default refusal.
                code = answer.isNull("code") ? "" : answer.optString("code");
                // Computed even when a code came back; onAnswer then ignores it.
                refusal = answer.optString("error", "The registration was refused.");
            } catch (Exception e) {
                // Covers a failed connection, a timeout after 15 s, and a body that is not a JSON
                // object.
                refusal = "The registration service cannot be reached: " + e.getMessage();
            }
            // Copied into effectively final locals because the lambda cannot capture the
            // reassigned code and refusal.
            String finalCode = code;
            String finalRefusal = refusal;
            runOnUiThread(() -> onAnswer(values, finalCode, finalRefusal));
        });
    }

    /**
     * Posts the entries as a form and reads the service's JSON answer, whatever its status.
     */
    private JSONObject register(String url, String[] values) throws Exception {
        // Builds key=value pairs joined by &, each value URL-encoded as UTF-8; a first name of
        // "Ann Lee" goes out as firstname=Ann+Lee.
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < KEYS.length; i++) {
            form.append(i == 0 ? "" : "&").append(KEYS[i]).append('=')
                    .append(URLEncoder.encode(values[i], "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.toString().getBytes(StandardCharsets.UTF_8));
            }
            // A status of 400 or above is read from the error stream, so the service's JSON error
            // body still reaches submit. A null stream leaves the body empty, and the JSONObject
            // constructor then throws.
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream stream = in) {
                    byte[] buffer = new byte[1024];
                    for (int n; (n = stream.read(buffer)) > 0; ) {
                        body.write(buffer, 0, n);
                    }
                }
            }
            return new JSONObject(body.toString("UTF-8"));
        } finally {
            // Runs whether the exchange returned or threw.
            connection.disconnect();
        }
    }

    /**
     * Runs on the UI thread. A null or empty code shows the refusal and re-enables Submit so the
     * user can correct the entries and retry; nothing is stored.
     */
    private void onAnswer(String[] values, String code, String refusal) {
        if (code == null || code.isEmpty()) {
            findViewById(R.id.btnSubmit).setEnabled(true);
            new AlertDialog.Builder(this)
                    .setTitle("Registration")
                    .setMessage(refusal)
                    .setPositiveButton(R.string.ok, null)
                    .show();
            return;
        }
        // Reached only once a code arrived; the indexes follow IDS.
        SaveSharedPreference.setPrefFirstName(this, values[0]);
        SaveSharedPreference.setPrefLastName(this, values[1]);
        SaveSharedPreference.setPrefGender(this, values[2]);
        SaveSharedPreference.setPrefDob(this, values[3]);
        SaveSharedPreference.setPrefMedicalGroup(this, values[4]);
        SaveSharedPreference.setPrefEmail(this, values[5]);
        SaveSharedPreference.setPrefPhone(this, values[6]);
        SaveSharedPreference.setPrefAddress(this, values[7]);
        SaveSharedPreference.setPrefCity(this, values[8]);
        SaveSharedPreference.setPrefState(this, values[9]);
        SaveSharedPreference.setPrefZipCode(this, values[10]);
        // The code is saved with the entries. Then the tour starts and this form finishes, so Back
        // does not return to it.
        SaveSharedPreference.setPrefResgCode(this, code);
        startActivity(new Intent(this, TourActivity.class));
        finish();
    }
}
