/*
 * Robolectric tests for adding, editing, choosing and deleting patients: AddPatient is filled in
 * through its views and saved by tapping its "Save" text, and the results are read back from
 * GlobalModule.databaseHandler and from files under the app's external "TalvoTo/<id>" folder. Work
 * waiting to be saved is staged by writing GlobalModule's static sample builders and screen lists
 * directly, as the graph and review screens would leave them. The "for" extra ("save", "freeze",
 * "study" or none) decides what AddPatient or ListPatient does with that staged work. Because this
 * state is static, each test stages what it needs after setUp has run.
 */
package com.talvoto.android.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.talvoto.android.AppTestSupport;
import com.talvoto.android.R;
import com.talvoto.android.beans.DataBean;
import com.talvoto.android.helper.GlobalModule;
import com.talvoto.android.helper.SaveSharedPreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * The patient jobs: adding and editing a patient in AddPatient, and choosing, browsing and
 * deleting patients in ListPatient, with a recording or frozen screens waiting to be saved.
 */
@RunWith(RobolectricTestRunner.class)
public class PatientsTest {

    @Before
    public void setUp() {
        AppTestSupport.freshProcess();
        // Permissions are granted up front, so the screens can write photos, recordings and
        // reports without asking.
        AppTestSupport.grantPermissions();
    }

    private static File patientDir(String id) {
        // Patient files go under the app's external files folder, e.g. "TalvoTo/P1" for patient
        // P1; the checks below look for photos, the PDF report and recording files there.
        return new File(AppTestSupport.app().getExternalFilesDir(""), "TalvoTo/" + id);
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static AddPatient addPatient(Intent intent) {
        return Robolectric.buildActivity(AddPatient.class, intent).setup().get();
    }

    private static void save(AddPatient form) {
        // The form is saved by tapping the view that shows the text "Save", as a user would.
        AppTestSupport.tapText(form, "Save");
    }

    private static void addStored(String id, String first) {
        // A first name and an ID are the least the form accepts; the refusal test shows a save
        // without either is turned down.
        AddPatient form = addPatient(new Intent(AppTestSupport.app(), AddPatient.class));
        type(form, R.id.etFirstName, first);
        type(form, R.id.etPatientId, id);
        save(form);
    }

    private static Bitmap bitmap(int width, int height) {
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    /** Picks the item of the "Add Photo!" list that the ImageView opens. */
    private static void choosePhoto(AddPatient form, int imageId, int item) {
        // Clicking a photo view opens the "Add Photo!" list as the latest dialog; position 0
        // starts the camera and position 1 starts the gallery picker.
        form.findViewById(imageId).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, item, item);
        AppTestSupport.idle();
    }

    /** What GraphNewActivity leaves behind after a recording and a saved screen. */
    private static void waitingRecording() {
        // A recording time of "10", four samples in each of the ECG, heart-sound and murmur
        // builders, no frozen screens and one saved Aortic/Sitting screen stand for a finished
        // recording.
        SaveSharedPreference.setPrefRecTime(AppTestSupport.app(), "10");
        GlobalModule.ecgBuilder = new StringBuilder("1\n2\n3\n4\n");
        GlobalModule.hsBuilder = new StringBuilder("10\n20\n30\n40\n");
        GlobalModule.murBuild = new StringBuilder("5\n6\n7\n8\n");
        GlobalModule.screens = new ArrayList<>();
        GlobalModule.savedScreens = new ArrayList<>();
        GlobalModule.savedScreens.add(AppTestSupport.capturedScreen("Aortic", "Sitting"));
    }

    /** What ReviewActivity leaves behind when frozen screens wait to be saved. */
    private static void waitingScreens() {
        // Two captured screens in screens, with savedScreens empty, stand for frozen screens from
        // review with no recording.
        GlobalModule.savedScreens = new ArrayList<>();
        GlobalModule.screens = new ArrayList<>();
        GlobalModule.screens.add(AppTestSupport.capturedScreen("Mitral", "Supine"));
        GlobalModule.screens.add(AppTestSupport.capturedScreen("Tricuspid", "Supine"));
    }

    private static boolean isPdf(File file) throws Exception {
        byte[] bytes = Files.readAllBytes(file.toPath());
        return bytes.length > 0 && new String(bytes, 0, 5).equals("%PDF-");
    }

    @Test
    public void addingAPatientSavesTheRowPhotosAndReport() throws Exception {
        // A camera activity with an ACTION_IMAGE_CAPTURE filter in the default category is
        // registered, so a capture intent resolves in Robolectric's package manager.
        ComponentName camera = new ComponentName("com.android.camera", "com.android.camera.Camera");
        IntentFilter takesPictures = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        takesPictures.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(AppTestSupport.app().getPackageManager()).addActivityIfNotPresent(camera);
        shadowOf(AppTestSupport.app().getPackageManager()).addIntentFilterForActivity(camera, takesPictures);
        AddPatient form = addPatient(new Intent(AppTestSupport.app(), AddPatient.class));
        ShadowActivity shadow = shadowOf(form);
        type(form, R.id.etFirstName, "Asha");
        type(form, R.id.etLastName, "Rao");
        type(form, R.id.etPatientId, "P1");
        ((Spinner) form.findViewById(R.id.spGender)).setSelection(2);

        Calendar born = Calendar.getInstance();
        // Going back six months as well as thirty years keeps the birthday far from today, so
        // setting the day to 15 can't change the age shown from 30 to 29 or 31.
        born.add(Calendar.YEAR, -30);
        born.add(Calendar.MONTH, -6);
        form.findViewById(R.id.etDOB).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(born.get(Calendar.YEAR), born.get(Calendar.MONTH), 15);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();
        // Calendar months count from 0, hence the +1; the expected text is month/15/year, e.g.
        // month index 2 gives "03/15/…".
        String dob = String.format("%02d/15/%d", born.get(Calendar.MONTH) + 1, born.get(Calendar.YEAR));
        assertEquals(dob, ((TextView) form.findViewById(R.id.etDOB)).getText().toString());
        assertEquals("30", ((EditText) form.findViewById(R.id.etAge)).getText().toString());

        choosePhoto(form, R.id.imgPhoto1, 0);
        Intent capture = shadow.getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The camera result carries its picture as a 40 by 30 bitmap in the "data" extra; the
        // stored photo1 is later decoded to check that its width is still 40.
        shadow.receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("data", bitmap(40, 30)));

        choosePhoto(form, R.id.imgPhoto2, 1);
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The gallery result is a content Uri whose stream is registered to return a 50 by 25 PNG,
        // so the form can read the picked image through its content resolver.
        Uri picked = Uri.parse("content://media/external/images/media/7");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap(50, 25).compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(form.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png.toByteArray()));
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));

        save(form);

        // A save writes the database row, both photos as PNG files in the patient folder with
        // their paths in the row, and a PDF report, then opens the graph.
        DataBean saved = GlobalModule.databaseHandler.getPatient("P1");
        assertEquals("Asha", saved.getsFirstName());
        assertEquals("Female", saved.getsGender());
        assertEquals(dob, saved.getsDOB());
        File photo1 = new File(patientDir("P1"), "photo1.png");
        File photo2 = new File(patientDir("P1"), "photo2.png");
        assertEquals(photo1.getAbsolutePath(), saved.getsPhoto1());
        assertEquals(photo2.getAbsolutePath(), saved.getsPhoto2());
        assertEquals(40, BitmapFactory.decodeFile(photo1.getPath()).getWidth());
        assertTrue(photo2.isFile());
        assertTrue(isPdf(new File(patientDir("P1"), "PatientRecordings.pdf")));
        assertEquals("Record Saved", ShadowToast.getTextOfLatestToast());
        AppTestSupport.assertOpened(form, GraphNewActivity.class);
    }

    @Test
    public void theFormRefusesAMissingNameOrIdAndATakenId() {
        addStored("P1", "Asha");
        AddPatient form = addPatient(new Intent(AppTestSupport.app(), AddPatient.class));

        type(form, R.id.etPatientId, "P2");
        // Each refused save only shows a toast: first the missing first name, then the empty ID,
        // then an ID that is already stored.
        save(form);
        assertEquals("Enter Valid First Name", ShadowToast.getTextOfLatestToast());

        type(form, R.id.etFirstName, "Ravi");
        type(form, R.id.etPatientId, "");
        save(form);
        assertEquals("Enter Valid Patient Id", ShadowToast.getTextOfLatestToast());

        type(form, R.id.etPatientId, "P1");
        save(form);
        assertEquals("Patient ID Already Present", ShadowToast.getTextOfLatestToast());

        // After all three refusals the first patient is still the only row and unchanged, and the
        // form stays open.
        assertEquals(1, GlobalModule.databaseHandler.getPatients().size());
        assertEquals("Asha", GlobalModule.databaseHandler.getPatient("P1").getsFirstName());
        assertFalse(form.isFinishing());
    }

    @Test
    public void editingAPatientUpdatesItsRow() {
        addStored("P1", "Asha");
        // Passing an "id" extra opens the form for editing: the stored values fill it and the ID
        // field can't be changed.
        AddPatient form = addPatient(new Intent(AppTestSupport.app(), AddPatient.class).putExtra("id", "P1"));
        EditText id = form.findViewById(R.id.etPatientId);
        assertEquals("P1", id.getText().toString());
        assertFalse(id.isEnabled());
        assertEquals("Asha", ((EditText) form.findViewById(R.id.etFirstName)).getText().toString());

        type(form, R.id.etCity, "Pune");
        save(form);

        // Saving an edit updates the one existing row in place: the city changes while the first
        // name is kept.
        List<DataBean> patients = GlobalModule.databaseHandler.getPatients();
        assertEquals(1, patients.size());
        assertEquals("Pune", patients.get(0).getsCity());
        assertEquals("Asha", patients.get(0).getsFirstName());
        AppTestSupport.assertOpened(form, GraphNewActivity.class);
    }

    @Test
    public void aNewPatientGetsTheWaitingRecording() throws Exception {
        waitingRecording();
        AddPatient form = addPatient(new Intent(AppTestSupport.app(), AddPatient.class)
                .putExtra("for", "save").putExtra("position", "Aortic").putExtra("poture", "Sitting"));
        type(form, R.id.etFirstName, "Asha");
        type(form, R.id.etPatientId, "P1");
        save(form);

        List<DataBean> records = GlobalModule.databaseHandler.getRecords("P1");
        assertEquals(1, records.size());
        DataBean record = records.get(0);
        assertEquals("Aortic", record.getsPosition());
        assertEquals("Sitting", record.getsPosture());
        // The ECG file holds the staged samples exactly as they were built.
        assertEquals("1\n2\n3\n4\n", new String(Files.readAllBytes(new File(record.getsECGFile()).toPath())));
        // A standard WAV header is 44 bytes, so a longer file has sample data after it.
        assertTrue(new File(record.getsWavFile()).length() > 44);
        // HS 10 and MUR 5 mix to 40 + 20 - 127, under the 8-bit range, so it is clipped to 0
        assertEquals(0, Files.readAllBytes(new File(record.getsWavFile()).toPath())[44]);
        // The screen saved during the recording is stored as a photo of the record.
        assertTrue(new File(record.getsRecPhoto1()).isFile());
        assertTrue(isPdf(new File(patientDir("P1"), "PatientRecordings.pdf")));
        AppTestSupport.assertOpened(form, GraphNewActivity.class);
    }

    @Test
    public void aNewPatientGetsTheWaitingScreens() {
        waitingScreens();
        AddPatient form = addPatient(new Intent(AppTestSupport.app(), AddPatient.class).putExtra("for", "freeze"));
        type(form, R.id.etFirstName, "Asha");
        type(form, R.id.etPatientId, "P1");
        type(form, R.id.etComment, "murmur");
        // With "for" set to "freeze", the frozen screens are saved with the comment typed into the
        // form.
        save(form);

        assertScreensSaved("P1", "murmur");
        AppTestSupport.assertOpened(form, GraphNewActivity.class);
    }

    private static void assertScreensSaved(String id, String comment) {
        // Frozen screens are saved as one record with no ECG file of its own, and the two screens
        // are found under that record's time, each with an existing ECG file and the given
        // comment.
        List<DataBean> groups = GlobalModule.databaseHandler.getRecords(id);
        assertEquals(1, groups.size());
        assertNull(groups.get(0).getsECGFile());
        List<DataBean> screens = GlobalModule.databaseHandler.getScreens(id, groups.get(0).getsTime());
        assertEquals(2, screens.size());
        for (DataBean screen : screens) {
            assertTrue(screen.getsECGFile(), new File(screen.getsECGFile()).isFile());
            assertEquals(comment, screen.getsComment());
        }
    }

    private static ListPatient listPatient(String sFor) {
        Intent intent = new Intent(AppTestSupport.app(), ListPatient.class);
        // Without a mode, no extras are set and the list is opened just for browsing.
        if (sFor != null) {
            intent.putExtra("for", sFor).putExtra("position", "Aortic").putExtra("poture", "Sitting");
        }
        ListPatient list = Robolectric.buildActivity(ListPatient.class, intent).setup().get();
        AppTestSupport.idle();
        return list;
    }

    /** Taps the name of the first row and answers the dialog that it opens, if any. */
    private static void tapFirstPatient(ListPatient list, int button) {
        // The first row is taken from the list's child views, so it is the first row on screen.
        View row = ((ListView) list.findViewById(R.id.lvPatients)).getChildAt(0);
        row.findViewById(R.id.tvName).performClick();
        AppTestSupport.idle();
        // Passing 0 means the tap is expected to open no dialog that needs an answer.
        if (button != 0) {
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
            AppTestSupport.idle();
        }
    }

    @Test
    public void choosingAPatientForAStudyMakesItCurrent() {
        addStored("P1", "Asha");
        // Clearing the current patient first shows that the tap is what set it.
        GlobalModule.sPatientId = "";
        ListPatient list = listPatient("study");
        // In study mode the rows offer no Delete.
        assertFalse(AppTestSupport.showsWord(((ListView) list.findViewById(R.id.lvPatients)).getChildAt(0), "Delete"));
        tapFirstPatient(list, 0);
        assertEquals("P1", GlobalModule.sPatientId);
        assertEquals("Asha", GlobalModule.sFirstName);
        AppTestSupport.assertOpened(list, GraphNewActivity.class);
    }

    @Test
    public void choosingAPatientWithARecordingAsksToUpdateOrSaves() throws Exception {
        addStored("P1", "Asha");
        waitingRecording();
        ListPatient list = listPatient("save");
        // The positive answer hands the staged recording to AddPatient for updating: the intent
        // carries the patient ID, the "save" mode and the posture.
        tapFirstPatient(list, DialogInterface.BUTTON_POSITIVE);
        Intent update = shadowOf(list).getNextStartedActivity();
        assertEquals(AddPatient.class.getName(), update.getComponent().getClassName());
        assertEquals("P1", update.getStringExtra("id"));
        assertEquals("save", update.getStringExtra("for"));
        assertEquals("Sitting", update.getStringExtra("poture"));

        GlobalModule.murBuild = new StringBuilder("5\n6\n7\n60\n"); // ends on a loud murmur
        // A new list is opened, since the first one has already handed over to AddPatient.
        list = listPatient("save");
        // The negative answer saves the recording straight onto the existing patient, without the
        // form.
        tapFirstPatient(list, DialogInterface.BUTTON_NEGATIVE);
        List<DataBean> records = GlobalModule.databaseHandler.getRecords("P1");
        assertEquals(1, records.size());
        assertEquals("Aortic", records.get(0).getsPosition());
        // The heart-sound file holds the staged samples as built.
        assertEquals("10\n20\n30\n40\n", new String(Files.readAllBytes(new File(records.get(0).getsHSFile()).toPath())));
        // Each sample, scaled to 0..255, mixed and shifted down by 127, stays inside 0..255:
        // 40+20, 80+24, 121+28 and 161+242, less 127.
        byte[] wav = Files.readAllBytes(new File(records.get(0).getsWavFile()).toPath());
        assertArrayEquals(new byte[]{0, 0, 22, (byte) 255}, Arrays.copyOfRange(wav, 44, wav.length));
        AppTestSupport.assertOpened(list, GraphNewActivity.class);
    }

    @Test
    public void choosingAPatientWithFrozenScreensAsksToUpdateOrSaves() {
        addStored("P1", "Asha");
        waitingScreens();
        ListPatient list = listPatient("freeze");
        // Frozen screens follow the same route: the positive answer opens AddPatient in "freeze"
        // mode for P1.
        tapFirstPatient(list, DialogInterface.BUTTON_POSITIVE);
        Intent update = shadowOf(list).getNextStartedActivity();
        assertEquals(AddPatient.class.getName(), update.getComponent().getClassName());
        assertEquals("P1", update.getStringExtra("id"));
        assertEquals("freeze", update.getStringExtra("for"));

        list = listPatient("freeze");
        tapFirstPatient(list, DialogInterface.BUTTON_NEGATIVE);
        // Saved straight from the list, the screens get an empty comment, since none was typed.
        assertScreensSaved("P1", "");
        AppTestSupport.assertOpened(list, GraphNewActivity.class);
    }

    @Test
    public void browsingOpensRecordsAndTheMoreMenuDeletesThePatientWithTheirScreenSets() {
        waitingScreens();
        AddPatient form = addPatient(new Intent(AppTestSupport.app(), AddPatient.class).putExtra("for", "freeze"));
        type(form, R.id.etFirstName, "Asha");
        type(form, R.id.etPatientId, "P1");
        save(form);
        GlobalModule.screens = new ArrayList<>(); // as the graph screen it opens does
        addStored("P2", "Mira");
        // The screen records are read before the delete, so their file paths can still be checked
        // afterwards.
        List<DataBean> screens = GlobalModule.databaseHandler.getScreens("P1",
                GlobalModule.databaseHandler.getRecords("P1").get(0).getsTime());
        ListPatient list = listPatient(null);
        // With no mode, tapping a name opens ListRecords for that patient.
        tapFirstPatient(list, 0);
        Intent records = shadowOf(list).getNextStartedActivity();
        assertEquals(ListRecords.class.getName(), records.getComponent().getClassName());
        assertEquals("P1", records.getStringExtra("id"));

        View row = ((ListView) list.findViewById(R.id.lvPatients)).getChildAt(0);
        assertTrue(AppTestSupport.showsWord(row, "Delete"));
        // The more button's dialog confirms with its positive button, which deletes the patient
        // row along with the files of their screen set.
        row.findViewById(R.id.imgMore).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();
        assertNull(GlobalModule.databaseHandler.getPatient("P1"));
        for (DataBean screen : screens) {
            assertFalse(new File(screen.getsECGFile()).exists());
        }
        // The list keeps only the other patient, whose row shows.
        ListView patients = list.findViewById(R.id.lvPatients);
        assertEquals(1, patients.getAdapter().getCount());
        // After the delete, the list's adapter holds one patient and its remaining row is visible
        // and shows "Mira".
        assertEquals(View.VISIBLE, patients.getChildAt(0).getVisibility());
        assertTrue(AppTestSupport.showsWord(patients.getChildAt(0), "Mira"));
        // A new patient given the freed ID starts with none of them.
        addStored("P1", "Ravi");
        // A patient stored again under P1 has no records, so the deleted patient's records went
        // with the row.
        assertTrue(GlobalModule.databaseHandler.getRecords("P1").isEmpty());
    }
}
