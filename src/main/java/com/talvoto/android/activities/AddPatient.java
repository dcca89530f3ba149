/*
 * Collects a patient's details and vital signs in a form, prefilled from a stored row when the
 * launching intent carries an "id" and blank otherwise, and saves them through the DatabaseHandler
 * shared in GlobalModule. onCreate sets up the form, the gender and country-code spinners, a date
 * picker that also fills the age field, and two photo slots whose images arrive in
 * onActivityResult. onSave validates the form, writes the photos, inserts or updates the patient,
 * then writes a new timestamped session folder. If the screen was opened with "for" = "save" and
 * recorded ECG text exists, that folder gets ECG, HS and MUR text files, a WAV mixed by rawToWave,
 * screen images and one record row. Otherwise the screens held in GlobalModule.screens are stored
 * as separate rows; either way the screen then opens GraphNewActivity and closes itself.
 */
package com.talvoto.android.activities;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.storage.StorageReference;
import com.talvoto.android.R;
import com.talvoto.android.beans.DataBean;
import com.talvoto.android.database.DatabaseHandler;
import com.talvoto.android.helper.GlobalModule;
import com.talvoto.android.helper.SaveSharedPreference;

import io.sentry.Sentry;
import io.sentry.android.core.SentryLogcatAdapter;
import io.sentry.instrumentation.file.SentryFileOutputStream;
import io.sentry.instrumentation.file.SentryFileReader;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class AddPatient extends AppCompatActivity {
    /**
     * Request codes for startActivityForResult. The 1xx pair fills photo slot one (bitmap,
     * imgPhoto1) and the 2xx pair fills slot two (bitmap1, imgPhoto2), so onActivityResult can
     * tell both which slot to fill and whether the result is a gallery URI or a camera bitmap.
     */
    private static final int CAMERA_CODE_1 = 101, GALLERY_CODE_1 = 102, CAMERA_CODE_2 = 201, GALLERY_CODE_2 = 202;
    /**
     * This activity, kept for building dialogs, toasts, intents and database calls from inside the
     * anonymous listeners.
     */
    Context context;
    ImageView back;
    EditText etFirstName, etLastName, etAddress, etCity, etState, etZipcode, etEmail, etPatientId, etAge, etHeight, etWeight, etTemp, etBloodpressure, etBloodGlucose, etHemoglobin, etComment, etSPO;
    EditText etPhone;
    TextView etDOB;
    Spinner spGender, spCountryCode;

    ImageView imgPhoto1, imgPhoto2;

    /**
     * Image for photo slot one. It is decoded from the stored path in edit mode or taken from
     * onActivityResult, and onSave writes it as photo1.png only when it is non-null; otherwise the
     * saved path is an empty string.
     */
    Bitmap bitmap;
    /**
     * Image for photo slot two, handled the same way as slot one but written as photo2.png.
     */
    Bitmap bitmap1;
    private Uri filePath;

    /**
     * Patient row loaded for the "id" extra. A null value means a new patient, so the form stays
     * blank and the patient ID stays editable.
     */
    DataBean data;
    /**
     * A non-null sId makes onSave call updatePatient instead of addPatient and skip the
     * duplicate-ID check. sECG, sHS and sMUR copy the GlobalModule recording builders only in save
     * mode, and a non-null sECG later decides which session branch onSave takes. sPosition and
     * sPoture come from intent extras and are stored in the record row.
     */
    String sId, sECG, sHS, sMUR, sPosition, sPoture, sFor;

    /**
     * Non-cancelable dialog shown while onSave writes; both the success path and the outer catch
     * dismiss it.
     */
    private ProgressDialog dataSaveProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_patient);
        context = this;
        back = findViewById(R.id.backImageView);
        back.setOnClickListener(v -> onBackPressed());

        // The handler is shared through GlobalModule and created here on first use, so this screen
        // works even if no earlier screen has created it.
        if (GlobalModule.databaseHandler == null) {
            GlobalModule.databaseHandler = new DatabaseHandler(context);
        }

        sId = getIntent().getStringExtra("id");
        sFor = getIntent().getStringExtra("for");
        if (sId != null) {
            data = GlobalModule.databaseHandler.getPatient(sId);
        } else {
            data = null;
        }

        // Recording data is copied only when the caller asked to save and the ECG builder holds
        // text. The HS and MUR builders are then read without their own null check, so they must
        // be non-null whenever ecgBuilder is non-empty.
        if ("save".equalsIgnoreCase(sFor) && GlobalModule.ecgBuilder != null && !GlobalModule.ecgBuilder.toString().equalsIgnoreCase("")) {
            sECG = GlobalModule.ecgBuilder.toString();
            sHS = GlobalModule.hsBuilder.toString();
            sMUR = GlobalModule.murBuild.toString();
        } else {
            // Every other case leaves all three strings null, which sends onSave down the
            // screen-only branch.
            SentryLogcatAdapter.e("TalvoTo", "inside null");
            sECG = null;
            sHS = null;
            sMUR = null;
        }
        sPosition = getIntent().getStringExtra("position");
        sPoture = getIntent().getStringExtra("poture");

        etFirstName = findViewById(R.id.etFirstName);
        etLastName = findViewById(R.id.etLastName);
        etDOB = findViewById(R.id.etDOB);
        etAddress = findViewById(R.id.etAddress);
        etCity = findViewById(R.id.etCity);
        etState = findViewById(R.id.etState);
        etZipcode = findViewById(R.id.etZipcode);
        etEmail = findViewById(R.id.etEmail);
        etPhone = findViewById(R.id.etPhone);
        etPatientId = findViewById(R.id.etPatientId);
        etAge = findViewById(R.id.etAge);
        etHeight = findViewById(R.id.etHeight);
        etWeight = findViewById(R.id.etWeight);
        etTemp = findViewById(R.id.etTemp);
        etBloodpressure = findViewById(R.id.etBloodpressure);
        etBloodGlucose = findViewById(R.id.etBloodGlucose);
        etHemoglobin = findViewById(R.id.etHemoglobin);
        etComment = findViewById(R.id.etComment);
        etSPO = findViewById(R.id.etSPO);
        spGender = findViewById(R.id.spGender);

        imgPhoto1 = findViewById(R.id.imgPhoto1);
        imgPhoto2 = findViewById(R.id.imgPhoto2);

        // The empty first entry is position 0, so an unset gender is saved as an empty string.
        // Positions 1 and 2 are the ones the edit path selects for "male" and "female".
        String[] arraySpinner = new String[]{"", "Male", "Female"};

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, arraySpinner);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spGender.setAdapter(adapter);

        spCountryCode = findViewById(R.id.spCountryCode);

        String[] strings = getResources().getStringArray(R.array.codes);
        ArrayAdapter<String> adapter1 = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, strings);
        adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spCountryCode.setAdapter(adapter1);
        spCountryCode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Android also calls this once after the spinner is first laid out, and again after
            // setSelection in the edit path. The phone field is therefore rewritten from the
            // selected entry even when the user never touches the spinner.
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                // Takes the last space-separated word of the chosen entry and drops its first and
                // last characters, so an entry ending in "(+1)" yields "+1".
                String code = spCountryCode.getSelectedItem().toString();
                String[] codes = code.split(" ");
                code = codes[codes.length - 1].substring(1, codes[codes.length - 1].length() - 1);
                // An empty phone field gets just the code.
                if (etPhone.getText().toString().equalsIgnoreCase("")) {
                    etPhone.setText(code);
                } else if (etPhone.getText().toString().length() > 10) {
                    etPhone.setText(etPhone.getText().toString().substring(etPhone.getText().toString().length() - 10));
                    etPhone.setText(code + etPhone.getText().toString().substring(etPhone.getText().toString().length() - 10));
                } else {
                    etPhone.setText(code);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Holds the last picked date so the picker reopens on it; it starts at the current date.
        final Calendar myCalendar = Calendar.getInstance();

        final DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
                myCalendar.set(Calendar.YEAR, year);
                myCalendar.set(Calendar.MONTH, monthOfYear);
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                // The US locale keeps month/day/year with Western digits whatever the device
                // locale, so the parse below reads back exactly what was written.
                String myFormat = "MM/dd/yyyy";
                SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);
                etDOB.setText(sdf.format(myCalendar.getTime()));

                Date date = null;
                try {
                    // Age comes from reparsing the text just written. The elapsed milliseconds are
                    // read as an instant after the epoch, and its year minus 1970 gives whole
                    // years. For example, a birth date 30 years and 2 months back gives an instant
                    // in 2000 and an age of 30.
                    date = sdf.parse(etDOB.getText().toString());
                    long millis = new Date().getTime() - date.getTime();
                    Calendar cal = Calendar.getInstance();
                    cal.setTimeInMillis(millis);

                    int age = cal.get(Calendar.YEAR) - 1970;

                    etAge.setText("" + age);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

        };


        etDOB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DatePickerDialog datePickerDialog = new DatePickerDialog(context, date, myCalendar
                        .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                        myCalendar.get(Calendar.DAY_OF_MONTH));

                // Dates after today cannot be picked, so the elapsed time used for the age is
                // never negative.
                datePickerDialog.getDatePicker().setMaxDate(new Date().getTime());

                datePickerDialog.show();
            }
        });

        imgPhoto1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The chosen item is matched by its label text, so renaming an item means changing
                // the matching branch as well.
                final CharSequence[] items = {"Capture Photo", "Choose from Gallery", "Cancel"};
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Add Photo!");
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        if (items[item].equals("Capture Photo")) {
                            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            // The camera is launched only when some app can handle the capture
                            // intent; otherwise choosing this item does nothing.
                            if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                                startActivityForResult(takePictureIntent, CAMERA_CODE_1);
                            }
                        } else if (items[item].equals("Choose from Gallery")) {
                            Intent pickPhoto = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            startActivityForResult(pickPhoto, GALLERY_CODE_1);
                        } else if (items[item].equals("Cancel")) {
                            dialog.dismiss();
                        }
                    }
                });
                builder.show();
            }
        });
        // Same dialog as slot one, but the results use the 2xx request codes and so fill slot two.
        imgPhoto2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final CharSequence[] items = {"Capture Photo", "Choose from Gallery", "Cancel"};
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Add Photo!");
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        if (items[item].equals("Capture Photo")) {
                            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                                startActivityForResult(takePictureIntent, CAMERA_CODE_2);
                            }
                        } else if (items[item].equals("Choose from Gallery")) {
                            Intent pickPhoto = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            startActivityForResult(pickPhoto, GALLERY_CODE_2);
                        } else if (items[item].equals("Cancel")) {
                            dialog.dismiss();
                        }
                    }
                });
                builder.show();
            }
        });

        // Edit mode: the form is filled from the stored row before the user can change it.
        if (data != null) {

            etFirstName.setText(data.getsFirstName());
            etLastName.setText(data.getsLastName());
            etDOB.setText(data.getsDOB());

            etAddress.setText(data.getsAddress());
            etCity.setText(data.getsCity());
            etState.setText(data.getsState());
            etZipcode.setText(data.getsZipcode());
            etEmail.setText(data.getsEmail());
            etPhone.setText(data.getsPhone());
            etPatientId.setText(data.getsPatientId());
            etAge.setText(data.getsAge());
            etHeight.setText(data.getsHeight());
            etWeight.setText(data.getsWeight());
            etTemp.setText(data.getsTemp());
            etBloodpressure.setText(data.getsBloodpressure());
            etBloodGlucose.setText(data.getsBloodGlucose());
            etHemoglobin.setText(data.getsHemoglobin());
            etSPO.setText(data.getsSPO());
            // Any other stored gender, including an empty one, leaves the spinner on the blank
            // entry.
            if (data.getsGender().equalsIgnoreCase("male")) {
                spGender.setSelection(1);
            } else if (data.getsGender().equalsIgnoreCase("female")) {
                spGender.setSelection(2);
            }

            // Everything before the last ten characters is taken as the country code. Each spinner
            // entry containing it is selected in turn, so the last matching entry wins.
            if (etPhone.getText().toString().length() > 10) {
                String countryCode = etPhone.getText().toString().substring(0, etPhone.getText().toString().length() - 10);
                for (int i = 0; i < strings.length; i++) {
                    if (strings[i].contains(countryCode)) {
                        spCountryCode.setSelection(i);
                    }
                }
            }

            // The patient ID names the patient's storage folder and is the key used to look the
            // row up, so it cannot be changed while editing.
            etPatientId.setEnabled(false);

            // An empty path means no photo. Otherwise the file is decoded into the slot, so onSave
            // writes it again even if it is not replaced.
            if (!data.getsPhoto1().equalsIgnoreCase("")) {
                bitmap = BitmapFactory.decodeFile(data.getsPhoto1());
                imgPhoto1.setImageBitmap(bitmap);
            }
            if (!data.getsPhoto2().equalsIgnoreCase("")) {
                bitmap1 = BitmapFactory.decodeFile(data.getsPhoto2());
                imgPhoto2.setImageBitmap(bitmap1);
            }

        }
    }

    File outPutFile, outPutFolder;
    byte[] imgageInByte, imgageInByte1;

    /**
     * Click handler for the save button. It checks the first name, then the patient ID, then, for
     * new patients only, that the ID is not taken. Any failed check shows a toast and returns
     * before anything is written.
     */
    public void onSave(View view) {
        if (etFirstName.getText().toString().equalsIgnoreCase("")) {
            Toast.makeText(context, "Enter Valid First Name", Toast.LENGTH_SHORT).show();
            etFirstName.setError("Enter Valid First Name");
        } else if (etPatientId.getText().toString().equalsIgnoreCase("")) {
            Toast.makeText(context, "Enter Valid Patient Id", Toast.LENGTH_SHORT).show();
        } else if (GlobalModule.databaseHandler.getIfPresent("select sPatientId from tbluser where sPatientId = '" + etPatientId.getText().toString().replace("'", "''") + "'") && sId == null) {
            Toast.makeText(context, "Patient ID Already Present", Toast.LENGTH_SHORT).show();
        } else {
            try {
                SentryLogcatAdapter.e("TalvoTo", "inside saving");
                dataSaveProgress = new ProgressDialog(this);
                dataSaveProgress.setMessage("Record Saving...");
                dataSaveProgress.setIndeterminate(false);
                dataSaveProgress.setCancelable(false);
                dataSaveProgress.show();
                // The timestamp names the session folder and keys the record rows. With hh and aa
                // it is 12-hour time with an AM/PM marker in the default locale, and its time
                // parts are separated by dots rather than colons.
                String ts = new SimpleDateFormat("yyyy-MM-dd hh.mm.ss aa").format(new Date());
                File folder;
                SentryLogcatAdapter.e("TalvoTo", "inside new folder");
                ContextWrapper cw = new ContextWrapper(this);
                // App-specific external storage. Files end up under TalvoTo/<patient ID>/ inside
                // it, with one timestamped subfolder per save.
                File directory = cw.getExternalFilesDir("");

                folder = new File(directory, "TalvoTo");
                boolean success = false;
                // The mkdirs result is used only for logging; when the folder already exists,
                // success stays false and nothing else changes.
                if (!folder.exists()) {
                    success = folder.mkdirs();
                }
                if (success) {
                    SentryLogcatAdapter.e("Folder ", "created");
                }

                // The folder takes the raw patient ID text as its name, so the same ID always maps
                // to the same folder.
                File patientFolder = new File(folder, etPatientId.getText().toString());
                boolean success1 = false;
                if (!patientFolder.exists()) {
                    success1 = patientFolder.mkdirs();
                }
                if (success1) {
                    SentryLogcatAdapter.e("Folder ", "created");
                }

                String sImage1 = "";
                String sImage2 = "";

                // PNG is lossless, so the quality argument 90 has no effect. The path is recorded
                // only after compress and close succeed, so a failed write stores an empty path.
                if (bitmap != null) {
                    File pictureFile = new File(patientFolder, "photo1.png");
                    try {
                        FileOutputStream fos = SentryFileOutputStream.Factory.create(new FileOutputStream(pictureFile), pictureFile);
                        bitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
                        fos.flush();
                        fos.close();

                        sImage1 = patientFolder.getAbsolutePath() + "/photo1.png";

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (bitmap1 != null) {
                    File pictureFile = new File(patientFolder, "photo2.png");
                    try {
                        FileOutputStream fos = SentryFileOutputStream.Factory.create(new FileOutputStream(pictureFile), pictureFile);
                        bitmap1.compress(Bitmap.CompressFormat.PNG, 90, fos);
                        fos.flush();
                        fos.close();

                        sImage2 = patientFolder.getAbsolutePath() + "/photo2.png";

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // The insert and update take the same arguments in the same order; only sId
                // decides which one runs.
                if (sId == null) {
                    GlobalModule.databaseHandler.addPatient(etPatientId.getText().toString(), etFirstName.getText().toString(), etLastName.getText().toString(), etDOB.getText().toString(),
                            etAddress.getText().toString(), etCity.getText().toString(), etState.getText().toString(), etZipcode.getText().toString(), etEmail.getText().toString(), etPhone.getText().toString(),
                            etAge.getText().toString(), etHeight.getText().toString(), etWeight.getText().toString(), etTemp.getText().toString(), etBloodpressure.getText().toString(),
                            etBloodGlucose.getText().toString(), etHemoglobin.getText().toString(), etSPO.getText().toString(), spGender.getSelectedItem().toString(), sImage1, sImage2, context);

                } else {
                    GlobalModule.databaseHandler.updatePatient(etPatientId.getText().toString(), etFirstName.getText().toString(), etLastName.getText().toString(), etDOB.getText().toString(),
                            etAddress.getText().toString(), etCity.getText().toString(), etState.getText().toString(), etZipcode.getText().toString(), etEmail.getText().toString(), etPhone.getText().toString(),
                            etAge.getText().toString(), etHeight.getText().toString(), etWeight.getText().toString(), etTemp.getText().toString(), etBloodpressure.getText().toString(),
                            etBloodGlucose.getText().toString(), etHemoglobin.getText().toString(), etSPO.getText().toString(), spGender.getSelectedItem().toString(), sImage1, sImage2, context);
                }

                // Reading the row back makes GlobalModule hold what the database stored. The WAV
                // name and the record rows below depend on these values.
                DataBean dataBean = GlobalModule.databaseHandler.getPatient(etPatientId.getText().toString());

                GlobalModule.sPatientId = dataBean.getsPatientId();
                GlobalModule.sFirstName = dataBean.getsFirstName();
                GlobalModule.sLastName = dataBean.getsLastName();
                GlobalModule.sx = dataBean.getsGender();
                GlobalModule.dob = dataBean.getsDOB();

                // Each save gets its own folder named by the timestamp, so an earlier session for
                // the same patient is not overwritten unless two saves fall in the same second.
                File timeFolder = new File(patientFolder, ts);
                boolean success3 = false;
                if (!timeFolder.exists()) {
                    success3 = timeFolder.mkdirs();
                }
                if (success3) {
                    SentryLogcatAdapter.e("Folder ", "created");
                }

                // Save-mode branch: the three recorded strings are written as text files, mixed
                // into a WAV, and stored as one record row.
                if (sECG != null) {
                    File ecgFile = new File(timeFolder, "ECG.txt");

                    if (!ecgFile.exists()) {
                        try {
                            ecgFile.createNewFile();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    try {
                        // OutputStreamWriter encodes with the platform default charset. Closing
                        // the writer also closes fstream, so the following close does nothing.
                        FileOutputStream fstream = SentryFileOutputStream.Factory.create(new FileOutputStream(ecgFile), ecgFile);

                        OutputStreamWriter out = new OutputStreamWriter(fstream);
                        out.write(sECG);
                        out.close();
                        fstream.close();
                        SentryLogcatAdapter.e("TalvoTo", ecgFile.getPath());
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        SentryLogcatAdapter.e("TalvoTo", "ECG file: " + e.getMessage());
                    } catch (IOException e) {
                        e.printStackTrace();
                        SentryLogcatAdapter.e("TalvoTo", "ECG file: " + e.getMessage());
                    }
                    // Heart-sound values go into HS.txt, which rawToWave later reads line by line.
                    File hsFile = new File(timeFolder, "HS.txt");

                    if (!hsFile.exists()) {
                        try {
                            hsFile.createNewFile();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    try {
                        FileOutputStream fstream = SentryFileOutputStream.Factory.create(new FileOutputStream(hsFile), hsFile);

                        OutputStreamWriter out = new OutputStreamWriter(fstream);
                        out.write(sHS);
                        out.close();
                        fstream.close();
                        SentryLogcatAdapter.e("TalvoTo", ecgFile.getPath());
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        SentryLogcatAdapter.e("TalvoTo", "HS file: " + e.getMessage());
                    } catch (IOException e) {
                        e.printStackTrace();
                        SentryLogcatAdapter.e("TalvoTo", "HS file: " + e.getMessage());
                    }

                    // Murmur values go into MUR.txt, the second input that rawToWave mixes in.
                    File murFile = new File(timeFolder, "MUR.txt");

                    if (!murFile.exists()) {
                        try {
                            murFile.createNewFile();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    try {
                        FileOutputStream fstream = SentryFileOutputStream.Factory.create(new FileOutputStream(murFile), murFile);

                        OutputStreamWriter out = new OutputStreamWriter(fstream);
                        out.write(sMUR);
                        out.close();
                        fstream.close();
                        SentryLogcatAdapter.e("TalvoTo", murFile.getPath());
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        SentryLogcatAdapter.e("TalvoTo", "mur file: " + e.getMessage());
                    } catch (IOException e) {
                        e.printStackTrace();
                        SentryLogcatAdapter.e("TalvoTo", "mur file: " + e.getMessage());
                    }

                    // The WAV name joins first name, last name, a colon, the patient ID and the
                    // timestamp, using the values just read back from the database.
                    File wavFile = new File(timeFolder, GlobalModule.sFirstName + "_" + GlobalModule.sLastName + ":" + GlobalModule.sPatientId + "_" + ts + ".wav");

                    if (!wavFile.exists()) {
                        try {
                            wavFile.createNewFile();
                            SentryLogcatAdapter.e("TalvoTo", wavFile.getPath());
                        } catch (IOException e) {
                            e.printStackTrace();
                            SentryLogcatAdapter.e("TalvoTo", "wave file error: " + e.getMessage());
                        }
                    }

                    // rawToWave reads the HS and MUR files written above, so both writes must come
                    // before this call. It runs on the UI thread while the progress dialog is
                    // shown.
                    rawToWave(hsFile.getAbsolutePath(), murFile.getAbsolutePath(), wavFile.getAbsolutePath());

                    File imagesFolder = new File(timeFolder, "images");
                    boolean success4 = false;
                    if (!imagesFolder.exists()) {
                        success4 = imagesFolder.mkdirs();
                    }
                    if (success4) {
                        SentryLogcatAdapter.e("Folder ", "created");
                    }

                    // The record row has six image columns; any slot without a saved screen is
                    // stored as an empty string.
                    String[] images = new String[]{"", "", "", "", "", ""};
                    // Each saved screen is written as screen_N.jpg, with N starting at 1, at full
                    // JPEG quality. A failed write leaves its slot empty and the loop moves on;
                    // successful paths are also added to filePaths.
                    for (int i = 0; i < GlobalModule.savedScreens.size(); i++) {
                        try {
                            Bitmap bmScreenGraph = GlobalModule.savedScreens.get(i).getBmScreenGraph();
                            String imagePath = imagesFolder + "/screen_" + (i + 1) + ".jpg";
                            File pictureFile = new File(imagePath);
                            FileOutputStream fos = SentryFileOutputStream.Factory.create(new FileOutputStream(pictureFile), pictureFile);
                            bmScreenGraph.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                            fos.flush();
                            fos.close();

                            images[i] = imagePath;
                            filePaths.add(imagePath);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // The ECG and PCG zoom levels are read from preferences at save time and
                    // stored with the record.
                    GlobalModule.databaseHandler.addRecord(GlobalModule.sPatientId, ts, sPosition, sPoture, ecgFile.getAbsolutePath(), hsFile.getAbsolutePath(), murFile.getAbsolutePath(), wavFile.getAbsolutePath(),
                            SaveSharedPreference.getPrefEcgZoom(context), SaveSharedPreference.getPrefPcgZoom(context), context, etComment.getText().toString(),
                            images[0], images[1], images[2], images[3], images[4], images[5]);
                } else {
                    // Screen-only branch: each screen in GlobalModule.screens is written straight
                    // into the session folder and stored as its own row. The rows share the
                    // timestamp and comment, but each carries its own position and posture. A
                    // failing screen is reported to Sentry and skipped.
                    if (GlobalModule.screens != null && GlobalModule.screens.size() > 0) {
                        for (int i = 0; i < GlobalModule.screens.size(); i++) {
                            String imageName = "screen_" + (i + 1) + ".jpg";
                            try {
                                Bitmap bmScreenGraph = GlobalModule.screens.get(i).getBmScreenGraph();

                                File pictureFile = new File(timeFolder, imageName);
                                FileOutputStream fos = SentryFileOutputStream.Factory.create(new FileOutputStream(pictureFile), pictureFile);
                                bmScreenGraph.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                                fos.flush();
                                fos.close();
                                GlobalModule.databaseHandler.addScreen(GlobalModule.sPatientId, ts, GlobalModule.screens.get(i).getsPosition(), GlobalModule.screens.get(i).getsPosture(), pictureFile.getAbsolutePath(), context, etComment.getText().toString());
                            } catch (Exception e) {
                                e.printStackTrace();
                                Sentry.captureMessage("Add Patient :" + e.getMessage());
                            }
                        }
                    }
                }
                // Reached only when nothing above threw out of the try block; the dialog must be
                // dismissed before the activity finishes.
                dataSaveProgress.dismiss();

                Toast.makeText(getApplicationContext(), "Record Saved", Toast.LENGTH_SHORT).show();

                Intent intent = new Intent(context, GraphNewActivity.class);
                // CLEAR_TOP removes any activities above an existing GraphNewActivity in the task,
                // and finish closes this form so Back does not return to it.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            } catch (Exception e) {
                Sentry.captureException(e);
                dataSaveProgress.dismiss();
                Toast.makeText(context, "Unable to save the record", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Paths of the screen images written in the save-mode branch, one entry per successful write.
     */
    private List<String> filePaths = new ArrayList<>();

    private String images = "", ecg = "", wav = "", pcg = "", pdf = "", mur = "";

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A gallery result carries a content URI that is decoded into a full-size bitmap; the null
        // check on data guards getData.
        if (requestCode == GALLERY_CODE_1 && resultCode == RESULT_OK && data != null) {

            filePath = data.getData();
            try {
                bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), filePath);
                imgPhoto1.setImageBitmap(bitmap);
            } catch (IOException e) {
                e.printStackTrace();
            }

        } else if (requestCode == CAMERA_CODE_1 && resultCode == RESULT_OK) {

            // No output URI is passed to the camera, so the camera app returns only a small
            // preview bitmap in the "data" extra, and that is the image saved for the slot.
            bitmap = (Bitmap) data.getExtras().get("data");
            imgPhoto1.setImageBitmap(bitmap);
        } else if (requestCode == GALLERY_CODE_2 && resultCode == RESULT_OK && data != null) {

            filePath = data.getData();
            try {
                bitmap1 = MediaStore.Images.Media.getBitmap(getContentResolver(), filePath);
                imgPhoto2.setImageBitmap(bitmap1);
            } catch (IOException e) {
                e.printStackTrace();
            }

        } else if (requestCode == CAMERA_CODE_2 && resultCode == RESULT_OK) {

            // Same thumbnail handling as slot one, stored in bitmap1 for photo2.png.
            bitmap1 = (Bitmap) data.getExtras().get("data");
            imgPhoto2.setImageBitmap(bitmap1);
        }
    }

    private FirebaseFirestore db;
    private FirebaseAuth mAuth;
    private StorageReference storage;
    private boolean isNew = false;

    /**
     * Only delegates to the default behavior; the back icon in onCreate calls this as well.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Builds an 8-bit mono PCM WAV from two text files holding one signed byte value per line,
     * heart sounds first and murmur second. Only as many samples as the shorter file has lines are
     * written.
     */
    private void rawToWave(String sInputRaw, String sInputRaw2, String sOutputWave) {
        DataOutputStream output = null;
        File outputFile = new File(sOutputWave);
        File hsInputFile = new File(sInputRaw);

        ArrayList<String> hsLines = new ArrayList<>();
        ArrayList<String> murLines = new ArrayList<>();
        try {
            // A read error is printed and leaves the list with whatever lines were read before it.
            BufferedReader buf = new BufferedReader(new SentryFileReader(hsInputFile));

            String readLine = "";

            while ((readLine = buf.readLine()) != null) {
                hsLines.add(readLine);
            }
            buf.close();

        } catch (IOException e) {
            e.printStackTrace();
        }

        File murInputFile = new File(sInputRaw2);

        try {
            BufferedReader buf = new BufferedReader(new SentryFileReader(murInputFile));

            String readLine = "";

            while ((readLine = buf.readLine()) != null) {
                murLines.add(readLine);
            }
            buf.close();

        } catch (IOException e) {
            e.printStackTrace();
        }
        int hsLength = hsLines.size();
        String[] hsLineArray = new String[hsLength];
        for (int i = 0; i < hsLines.size(); i++) {
            hsLineArray[i] = hsLines.get(i);
        }

        byte[] hsBytes = new byte[hsLength];

        int murLength = murLines.size();
        String[] murLineArray = new String[murLength];
        for (int i = 0; i < murLines.size(); i++) {
            murLineArray[i] = murLines.get(i);
        }

        byte[] murBytes = new byte[murLength];

        byte[] pcgArray = new byte[hsLength];
        byte[] murArray = new byte[murLength];

        int sampleCount;

        // Only the overlap of the two files is mixed. With 5000 HS lines and 4800 MUR lines, 4800
        // samples are written and the last 200 HS values are dropped.
        if (hsLength > murLength)
            sampleCount = murLength;
        else
            sampleCount = hsLength;

        byte[] samples = new byte[sampleCount];

        int line = 0;
        // Byte.parseByte accepts only -128 to 127. A line outside that range or not numeric throws
        // NumberFormatException, which is not caught here and ends in onSave's outer catch. The
        // lists never hold null, so every line is parsed and line always equals i1.
        for (int i1 = 0; i1 < hsLength; i1++) {
            if (hsLineArray[i1] != null) {
                hsBytes[i1] = Byte.parseByte(hsLineArray[i1]);
                pcgArray[line] = hsBytes[i1];
                line++;
            }
        }
        line = 0;
        for (int i1 = 0; i1 < murLength; i1++) {
            if (murLineArray[i1] != null) {
                murBytes[i1] = Byte.parseByte(murLineArray[i1]);
                murArray[line] = murBytes[i1];
                line++;
            }
        }

        line = 0;

        // Mix the two 6-bit channels into one unsigned 8-bit sample
        for (int i1 = 0; i1 < sampleCount; i1++) {
            samples[line] = pcgArray[line];
            // Each channel value is scaled from 0..63 toward 0..255 with integer division, so 21
            // becomes 21*255/63 = 85. The scaled values are read back unsigned, and their sum
            // shifted by 127 is clipped to 0..255 rather than wrapped modulo 256.
            samples[line] = (byte) ((samples[line]) * 255 / 63);
            murArray[line] = (byte) (murArray[line] * 255 / 63);
            int mixed = (samples[line] & 0xFF) + (murArray[line] & 0xFF) - 127;
            samples[line] = (byte) Math.max(0, Math.min(255, mixed));
            line++;
        }
        byte[] outputBytes = new byte[sampleCount];

        try {

            // The sample rate is the number of mixed samples divided by the stored recording time
            // in seconds, e.g. 40000 samples over 10 seconds gives 4000 Hz. A zero or non-numeric
            // recording time throws out of rawToWave, and onSave's outer catch then skips the
            // record row and the navigation, closes the progress dialog and tells the user.
            int longSampleRate = sampleCount / Integer.parseInt(SaveSharedPreference.getPrefRecTime(context));
            int channels = 1;

            // With 8 bits per sample and one channel, the byte rate equals the sample rate; 4000
            // samples per second gives 4000 bytes per second.
            long byteRate = 8 * longSampleRate * channels / 8;

            long totalAudioLen = 1 * sampleCount;

            // Opening the stream truncates the empty file that onSave created.
            output = new DataOutputStream(SentryFileOutputStream.Factory.create(new FileOutputStream(outputFile), outputFile));
            // With no samples nothing is written, so the WAV file stays empty and has no header.
            if (sampleCount > 0) {
                writeString(output, "RIFF"); // chunk id
                // The RIFF size is the file length minus the first 8 bytes: 36 remaining header
                // bytes plus the data. For example, 4000 samples gives 4036.
                writeInt(output, sampleCount + (44 - 8)); // chunk size
                writeString(output, "WAVE"); // format
                writeString(output, "fmt "); // subchunk 1 id
                writeInt(output, 16); // subchunk 1 size
                writeShort(output, (short) 1); // audio format (1 = PCM)
                writeShort(output, (short) channels); // number of channels
                writeInt(output, longSampleRate); // sample rate
                writeInt(output, (int) byteRate); // byte rate
                writeShort(output, (short) (1 * channels)); // block align
                writeShort(output, (short) 8); // bits per sample
                writeString(output, "data"); // subchunk 2 id
                writeInt(output, sampleCount); // subchunk 2 size
                output.write(samples, 0, samples.length);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            // write errors are ignored; the stream is still closed below
        } finally {
            if (output != null) {
                try {
                    output.flush();
                    output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * WAV fields are little-endian while DataOutputStream.writeInt is big-endian, so the bytes are
     * written lowest first. write(int) keeps only the low 8 bits of each shifted value, so 16
     * comes out as 10 00 00 00 in hex.
     */
    private void writeInt(final DataOutputStream output, final int value) throws IOException {
        output.write(value >> 0);
        output.write(value >> 8);
        output.write(value >> 16);
        output.write(value >> 24);
    }

    /**
     * Writes the two bytes lowest first in the same way; for example, PCM format 1 comes out as 01
     * 00.
     */
    private void writeShort(final DataOutputStream output, final short value) throws IOException {
        output.write(value >> 0);
        output.write(value >> 8);
    }

    /**
     * Writes only the low byte of each char. That matches ASCII tags such as "RIFF" and "fmt " but
     * loses the high byte of any character above 255.
     */
    private void writeString(final DataOutputStream output, final String value) throws IOException {
        for (int i = 0; i < value.length(); i++) {
            output.write(value.charAt(i));
        }
    }

}
