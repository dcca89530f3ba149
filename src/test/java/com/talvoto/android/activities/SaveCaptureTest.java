/*
 * Seeds GlobalModule's static capture state and then opens PreviewScreenActivity or ReviewActivity
 * to save, edit, discard or exit as a user would. A recording is seeded as saved screens plus ECG,
 * HS and MUR sample builders, and a freeze as screens. Saves for a current patient are checked in
 * the database, in the TalvoTo folder on external storage and in the rebuilt report PDF. Without a
 * current patient the screens offer a new or an existing patient instead. setUp resets the shared
 * lists and the database handler before each test, because the activities read and write those
 * statics.
 */
package com.talvoto.android.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.talvoto.android.AppTestSupport;
import com.talvoto.android.R;
import com.talvoto.android.beans.DataBean;
import com.talvoto.android.database.DatabaseHandler;
import com.talvoto.android.helper.GlobalModule;
import com.talvoto.android.helper.SaveSharedPreference;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Previewing a recording and reviewing frozen screens, and saving either to a patient, from the
 * state GraphNewActivity leaves behind.
 */
@RunWith(RobolectricTestRunner.class)
public class SaveCaptureTest {

    /**
     * Root of the saved files, laid out as TalvoTo/<patient id>/<time>.
     */
    private File talvoTo;

    @Before
    public void setUp() {
        AppTestSupport.freshProcess();
        GlobalModule.databaseHandler = new DatabaseHandler(AppTestSupport.app());
        GlobalModule.screens = new ArrayList<>();
        GlobalModule.savedScreens = new ArrayList<>();
        SaveSharedPreference.setPrefRecTime(AppTestSupport.app(), "10");
        talvoTo = new File(AppTestSupport.app().getExternalFilesDir(""), "TalvoTo");
    }

    /** A finished recording: its screenshots and samples, as GraphNewActivity keeps them. */
    private static void recording(int screens) {
        for (int i = 0; i < screens; i++) {
            // Screens carry a null position and posture, so what the preview shows comes from its
            // extras.
            GlobalModule.savedScreens.add(AppTestSupport.capturedScreen(null, null));
        }
        // Three ECG values, four HS and three MUR; the WAV built on save depends on the HS and MUR
        // counts.
        GlobalModule.ecgBuilder = new StringBuilder("2048\n2100\n1990\n");
        GlobalModule.hsBuilder = new StringBuilder("10\n32\n63\n0\n");
        GlobalModule.murBuild = new StringBuilder("20\n5\n7\n");
    }

    /** The patient's report has been rebuilt with the capture saved at that time. */
    private void assertReportShows(String id, String time) throws Exception {
        PdfReader pdf = new PdfReader(new File(talvoTo, id + "/PatientRecordings.pdf").getPath());
        StringBuilder text = new StringBuilder();
        for (int page = 1; page <= pdf.getNumberOfPages(); page++) {
            text.append(PdfTextExtractor.getTextFromPage(pdf, page));
        }
        pdf.close();
        // The report must contain a section titled with the capture's save time.
        assertTrue(text.toString().contains("Recording Of " + time));
    }

    private static PreviewScreenActivity preview() {
        Intent intent = new Intent(AppTestSupport.app(), PreviewScreenActivity.class)
                .putExtra("position", "Aortic").putExtra("poture", "Sitting");
        return Robolectric.buildActivity(PreviewScreenActivity.class, intent).setup().get();
    }

    private static ReviewActivity review() {
        return Robolectric.buildActivity(ReviewActivity.class).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Taps a view as a finger would: a disabled one ignores the tap. */
    private static void tap(Activity activity, int id) {
        View view = activity.findViewById(id);
        // Skipping disabled views lets the tests show that previous and next do nothing at either
        // end.
        if (view.isEnabled()) {
            view.performClick();
        }
        AppTestSupport.idle();
    }

    private static void pickPositionAndPosture(int position, int posture) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // A position of 0 leaves the position choice untapped, so only the posture changes.
        if (position != 0) {
            dialog.findViewById(position).performClick();
        }
        dialog.findViewById(posture).performClick();
        // Confirming applies both choices to the screen being shown.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();
    }

    /**
     * Taps new or existing patient in the save dialog and returns the activity that choice starts.
     */
    private static Intent choosePatient(Activity activity, int choice) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(choice).performClick();
        AppTestSupport.idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void previewingARecordingPagesEditsAndDiscards() {
        recording(3);
        PreviewScreenActivity activity = preview();
        assertEquals("1/3", text(activity, R.id.tvScreenNo));
        assertEquals("Position : Aortic", text(activity, R.id.positionTv));
        assertEquals("Posture : Sitting", text(activity, R.id.postureTv));
        assertTrue(AppTestSupport.showsWord(activity.findViewById(R.id.header), "Back"));

        tap(activity, R.id.nextBtnBackground);
        assertEquals("2/3", text(activity, R.id.tvScreenNo));
        tap(activity, R.id.previousBtnBackground);
        assertEquals("1/3", text(activity, R.id.tvScreenNo));
        // From 1/3, three taps on next reach 3/3, and the last one has no effect at the end; the
        // same holds for next after stepping back.
        tap(activity, R.id.nextBtnBackground);
        tap(activity, R.id.nextBtnBackground);
        tap(activity, R.id.nextBtnBackground);
        assertEquals("3/3", text(activity, R.id.tvScreenNo));
        tap(activity, R.id.previousBtnBackground);
        tap(activity, R.id.nextBtnBackground);
        assertEquals("3/3", text(activity, R.id.tvScreenNo));

        tap(activity, R.id.editBtnBackground);
        // The chosen position is shown by name, here V2, and the posture replaces Sitting.
        pickPositionAndPosture(R.id.tvV2, R.id.rbSupine);
        assertEquals("Position : V2", text(activity, R.id.positionTv));
        assertEquals("Posture : Supine", text(activity, R.id.postureTv));
        // changing only the posture keeps the position
        tap(activity, R.id.editBtnBackground);
        pickPositionAndPosture(0, R.id.rbLeftLateral);
        assertEquals("Position : V2", text(activity, R.id.positionTv));
        assertEquals("Posture : Left Lateral", text(activity, R.id.postureTv));

        // Discard returns straight to GraphNewActivity.
        tap(activity, R.id.discardBtnBackground);
        AppTestSupport.assertOpened(activity, GraphNewActivity.class);
    }

    @Test
    public void savingARecordingForTheCurrentPatientWritesItsFilesAndRecord() throws Exception {
        recording(2);
        AppTestSupport.currentPatient("P1", "Ann", "Lee");
        PreviewScreenActivity activity = preview();
        tap(activity, R.id.editBtnBackground);
        // tvM is stored and shown as Mitral.
        pickPositionAndPosture(R.id.tvM, R.id.rbStanding);

        tap(activity, R.id.saveBtnBackground);

        // Saving for the current patient writes exactly one record row under that id, with its
        // folder named by the save time.
        List<DataBean> records = GlobalModule.databaseHandler.getRecords("P1");
        assertEquals(1, records.size());
        DataBean record = records.get(0);
        assertEquals("Mitral", record.getsPosition());
        assertEquals("Standing", record.getsPosture());
        File folder = new File(talvoTo, "P1/" + record.getsTime());
        assertEquals("2048\n2100\n1990\n", read(new File(folder, "ECG.txt")));
        assertEquals("10\n32\n63\n0\n", read(new File(folder, "HS.txt")));
        assertEquals("20\n5\n7\n", read(new File(folder, "MUR.txt")));
        byte[] wav = Files.readAllBytes(new File(record.getsWavFile()).toPath());
        // The WAV name is first name, last name, a colon, the id, an underscore and the time.
        assertEquals(new File(folder, "Ann_Lee:P1_" + record.getsTime() + ".wav"), new File(record.getsWavFile()));
        assertEquals("RIFF", new String(wav, 0, 4));
        // as many samples as the shorter of HS and MUR, each mixed from both and clipped to 0..255
        assertArrayEquals(new byte[]{0, 22, -100}, Arrays.copyOfRange(wav, 44, wav.length));
        assertTrue(new File(folder, "images/screen_1.jpg").isFile());
        assertTrue(new File(folder, "images/screen_2.jpg").isFile());
        // The second page image's path is stored in the record's second photo column.
        assertEquals(new File(folder, "images/screen_2.jpg").getPath(), record.getsRecPhoto2());
        assertReportShows("P1", record.getsTime());
        // Any dialog shown during the save is closed by the time the screen returns to
        // GraphNewActivity.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        AppTestSupport.assertOpened(activity, GraphNewActivity.class);
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()));
    }

    @Test
    public void aRecordingOfOneScreenWithNoSamplesIsSavedAndReplayed() throws Exception {
        recording(1);
        // An empty ECG builder still yields an ECG file, only an empty one.
        GlobalModule.ecgBuilder = new StringBuilder(); // no ECG samples came in
        AppTestSupport.currentPatient("P1", "Ann", "Lee");
        PreviewScreenActivity activity = preview();
        tap(activity, R.id.saveBtnBackground);
        List<DataBean> records = GlobalModule.databaseHandler.getRecords("P1");
        assertEquals(1, records.size());
        assertEquals("", read(new File(records.get(0).getsECGFile())));
        assertTrue(new File(records.get(0).getsRecPhoto1()).isFile());
        AppTestSupport.assertOpened(activity, GraphNewActivity.class);

        // Any source given to a shadow player now reports 11 s, so replaying the saved WAV lasts
        // that long.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(11000, 0));
        Intent replay = new Intent(AppTestSupport.app(), PreviewScreenActivity.class)
                .putExtra("recordid", records.get(0).getsRecordId());
        activity = Robolectric.buildActivity(PreviewScreenActivity.class, replay).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.replayBtnBackground).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.editBtnBackground).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.discardBtnBackground).getVisibility());
        // After the 11 s of sound the single page is still shown and replay is enabled again.
        AppTestSupport.wait(Duration.ofSeconds(11));
        assertEquals("1/1", text(activity, R.id.tvScreenNo));
        assertTrue(activity.findViewById(R.id.replayBtnBackground).isEnabled());
    }

    @Test
    public void savingWithNoCurrentPatientAsksForANewOrExistingOne() {
        recording(1);
        PreviewScreenActivity preview = preview();
        tap(preview, R.id.saveBtnBackground);
        // With no current patient, save asks new or existing; the intent carries for=save plus the
        // position and poture.
        Intent intent = choosePatient(preview, R.id.llNewPatient);
        assertEquals(AddPatient.class.getName(), intent.getComponent().getClassName());
        assertEquals("save", intent.getStringExtra("for"));
        assertEquals("Aortic", intent.getStringExtra("position"));
        assertEquals("Sitting", intent.getStringExtra("poture"));
        preview = preview();
        tap(preview, R.id.saveBtnBackground);
        intent = choosePatient(preview, R.id.llExisting);
        assertEquals(ListPatient.class.getName(), intent.getComponent().getClassName());
        assertEquals("save", intent.getStringExtra("for"));
        assertEquals("Sitting", intent.getStringExtra("poture"));

        // The review screen asks the same way but marks its intents for=freeze.
        GlobalModule.screens.add(AppTestSupport.capturedScreen("Aortic", "Sitting"));
        ReviewActivity review = review();
        AppTestSupport.tapText(review, "Save");
        intent = choosePatient(review, R.id.llNewPatient);
        assertEquals(AddPatient.class.getName(), intent.getComponent().getClassName());
        assertEquals("freeze", intent.getStringExtra("for"));
        review = review();
        AppTestSupport.tapText(review, "Save");
        intent = choosePatient(review, R.id.llExisting);
        assertEquals(ListPatient.class.getName(), intent.getComponent().getClassName());
        assertEquals("freeze", intent.getStringExtra("for"));
    }

    @Test
    public void reviewingFrozenScreensPagesEditsAndDiscards() {
        GlobalModule.screens.add(AppTestSupport.capturedScreen("Aortic", "Sitting"));
        GlobalModule.screens.add(AppTestSupport.capturedScreen("V1", "Supine"));
        ReviewActivity activity = review();
        assertEquals("1/2", text(activity, R.id.counter));
        assertEquals("Position : Aortic", text(activity, R.id.positionTv));
        tap(activity, R.id.nextButtonBackground);
        assertEquals("2/2", text(activity, R.id.counter));
        assertEquals("Posture : Supine", text(activity, R.id.postureTv));

        AppTestSupport.tapText(activity, "Edit");
        pickPositionAndPosture(R.id.tvP, R.id.rbLeftLateral);
        assertEquals("Position : Pulmonic", text(activity, R.id.positionTv));
        // Paging away and back shows the edit was kept on the screen itself.
        tap(activity, R.id.previousButtonBackground);
        tap(activity, R.id.nextButtonBackground);
        assertEquals("Posture : Left Lateral", text(activity, R.id.postureTv));
        // a choice left untapped keeps its value
        AppTestSupport.tapText(activity, "Edit");
        pickPositionAndPosture(0, R.id.rbSitting);
        assertEquals("Position : Pulmonic", text(activity, R.id.positionTv));
        // Edits write through to the screen objects in GlobalModule.screens.
        assertEquals("Pulmonic", GlobalModule.screens.get(1).getsPosition());

        AppTestSupport.tapText(activity, "Discard");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();
        assertTrue(GlobalModule.screens.isEmpty());
        AppTestSupport.assertOpened(activity, GraphNewActivity.class);
    }

    @Test
    public void savingFrozenScreensForTheCurrentPatientAddsOneRowEach() throws Exception {
        AppTestSupport.currentPatient("P2", "Ann", "Lee");
        GlobalModule.screens.add(AppTestSupport.capturedScreen("Aortic", "Sitting"));
        GlobalModule.screens.add(AppTestSupport.capturedScreen("V1", "Supine"));
        ReviewActivity activity = review();

        AppTestSupport.tapText(activity, "Save");

        // A freeze save makes one folder for its time and one screen row per screen, in order.
        List<DataBean> folders = GlobalModule.databaseHandler.getFolders("P2");
        assertEquals(1, folders.size());
        List<DataBean> rows = GlobalModule.databaseHandler.getScreens("P2", folders.get(0).getsTime());
        assertEquals(2, rows.size());
        assertEquals("V1", rows.get(1).getsPosition());
        // A screen row keeps its image path in the ECG file column.
        assertTrue(rows.get(1).getsECGFile().endsWith("/screen_2.jpg"));
        assertTrue(new File(rows.get(1).getsECGFile()).isFile());
        assertReportShows("P2", folders.get(0).getsTime());
        AppTestSupport.assertOpened(activity, GraphNewActivity.class);
    }

    @Test
    public void frozenScreensThatCannotBeWrittenStayUnsaved() throws Exception {
        AppTestSupport.currentPatient("P6", "Ann", "Lee");
        // A plain file where the patient folder should be makes the image writes fail.
        AppTestSupport.fileInPlaceOfPatientFolder("P6");
        GlobalModule.screens.add(AppTestSupport.capturedScreen("Aortic", "Sitting"));
        ReviewActivity activity = review();

        AppTestSupport.tapText(activity, "Save");

        // A failed save shows a toast, stays on the review screen, keeps the screens and adds no
        // folder.
        assertEquals("Unable to save", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertEquals(1, GlobalModule.screens.size());
        assertTrue(GlobalModule.databaseHandler.getFolders("P6").isEmpty());
    }

    @Test
    public void exitingTheStudyDropsTheCurrentPatient() {
        AppTestSupport.currentPatient("P3", "Ann", "Lee");
        recording(1);
        PreviewScreenActivity preview = preview();
        tap(preview, R.id.studyBtnBackground);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();
        assertEquals("", GlobalModule.sPatientId);
        AppTestSupport.assertOpened(preview, GraphNewActivity.class);

        AppTestSupport.currentPatient("P4", "Ann", "Lee");
        GlobalModule.screens.add(AppTestSupport.capturedScreen("Aortic", "Sitting"));
        ReviewActivity review = review();
        // Exiting from the review also drops the unsaved screens.
        AppTestSupport.tapText(review, "Exit Study");
        assertEquals("", GlobalModule.sPatientId);
        assertTrue(GlobalModule.screens.isEmpty());
        AppTestSupport.assertOpened(review, GraphNewActivity.class);
    }

    @Test
    public void frozenScreensSavedForANewPatientAfterARecordingSaveNoOldRecording() {
        // Recording samples left in the statics must not be saved along with the frozen screens.
        recording(1);
        GlobalModule.screens.add(AppTestSupport.capturedScreen("Aortic", "Sitting"));
        ReviewActivity review = review();
        AppTestSupport.tapText(review, "Save");
        Intent intent = choosePatient(review, R.id.llNewPatient);
        AddPatient form = Robolectric.buildActivity(AddPatient.class, intent).setup().get();
        ((EditText) form.findViewById(R.id.etFirstName)).setText("Bo");
        ((EditText) form.findViewById(R.id.etPatientId)).setText("P5");
        // Saving the new-patient form opened with for=freeze stores the frozen screens under that
        // patient.
        AppTestSupport.tapText(form, "Save");

        List<DataBean> saved = GlobalModule.databaseHandler.getRecords("P5");
        assertEquals(1, saved.size());
        // The one record is a screen set, not a recording, so it has no ECG file and exactly one
        // screen row.
        assertEquals(null, saved.get(0).getsECGFile());
        assertEquals(1, GlobalModule.databaseHandler.getScreens("P5", saved.get(0).getsTime()).size());
    }
}
