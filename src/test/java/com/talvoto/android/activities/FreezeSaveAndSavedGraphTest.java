/*
 * Drives the two screens that save a capture under Robolectric: FreezeSave, for the frozen screens
 * in GlobalModule.screens, and SavedGraph, for a recording in GlobalModule.savedScreens with the
 * ECG, heart-sound and murmur sample builders. Each test fills GlobalModule's static fields and
 * the database the way the graph screen or an earlier save would. It then builds the activity and
 * pages or relabels it by clicking its views. Finally it checks the toast, the activity opened
 * next, and what the database handler and the patient's folder under the external files dir hold.
 * The failure paths covered are an unwritable patient folder, no current patient, and nothing
 * recorded.
 */
package com.talvoto.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.androidplot.xy.AdvancedLineAndPointRenderer;
import com.androidplot.xy.XYPlot;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FreezeSaveAndSavedGraphTest {

    /**
     * Patient id shared by the tests; it names the folder TalvoTo/P17 under the external files dir
     * and keys every database query.
     */
    private static final String PATIENT = "P17";

    /**
     * Runs before each test. The tests write GlobalModule's static fields and the database, so
     * each one begins from freshProcess(), with permissions granted before any activity is built.
     */
    @Before
    public void setUp() {
        AppTestSupport.freshProcess();
        AppTestSupport.grantPermissions();
    }

    /** The screens the graph screen captures, labelled with the positions given. */
    private static ArrayList<DataBean> capture(String... positions) {
        // One DataBean per argument, in argument order and all with posture Sitting; the
        // SavedGraph tests pass empty positions and the record takes its position from the
        // intent's extra instead.
        ArrayList<DataBean> screens = new ArrayList<>();
        for (String position : positions) {
            screens.add(AppTestSupport.capturedScreen(position, "Sitting"));
        }
        return screens;
    }

    private static String text(Activity activity, int id) {
        // Casts without a check, so the id must name a TextView on the activity's layout.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Idles after each click so that the caller's asserts see what the click set off.
        AppTestSupport.idle();
    }

    /** Edits the page's labels, tapping only the given choice. */
    private static void relabel(Activity activity, int choice) {
        click(activity, R.id.llEdit);
        // The edit dialog is taken to be the latest one shown; tapping a single choice must leave
        // the other label as it was.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(choice).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();
    }

    @Test
    public void freezeSavePagesThroughAFreshCaptureAndSavesItForThePatient() {
        // Three fresh screens with no stored time: paging starts at 1/3, with Previous disabled on
        // the first page and Next on the last.
        AppTestSupport.currentPatient(PATIENT, "Ada", "Lovelace");
        GlobalModule.screens = capture("Mitral", "V2", "Aortic");
        FreezeSave activity = Robolectric.buildActivity(FreezeSave.class).setup().get();
        assertEquals("1/3", text(activity, R.id.tvPage));
        assertFalse(activity.findViewById(R.id.llPrevious).isEnabled());

        click(activity, R.id.llNext);
        click(activity, R.id.llNext);
        assertEquals("3/3", text(activity, R.id.tvPage));
        assertEquals("Position : Aortic", text(activity, R.id.tvPosition));
        assertFalse(activity.findViewById(R.id.llNext).isEnabled());
        click(activity, R.id.llPrevious);
        assertEquals("2/3", text(activity, R.id.tvPage));

        // Saving from the middle page must still store all three screens, not only the one shown.
        click(activity, R.id.llSave);

        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        AppTestSupport.assertOpened(activity, GraphNewActivity.class);
        // A save makes one record; its sTime keys both the screens in the database and the folder
        // the images are written to.
        List<DataBean> records = GlobalModule.databaseHandler.getRecords(PATIENT);
        assertEquals(1, records.size());
        List<DataBean> saved = GlobalModule.databaseHandler.getScreens(PATIENT, records.get(0).getsTime());
        assertEquals(3, saved.size());
        File folder = new File(activity.getExternalFilesDir(""), "TalvoTo/" + PATIENT + "/" + records.get(0).getsTime());
        // Screens keep their order: screen i is written as screen_(i+1).jpg, numbered from 1, and
        // each file must be non-empty.
        for (int i = 0; i < 3; i++) {
            assertEquals(GlobalModule.screens.get(i).getsPosition(), saved.get(i).getsPosition());
            assertEquals(new File(folder, "screen_" + (i + 1) + ".jpg").getPath(), saved.get(i).getsECGFile());
            assertTrue(new File(saved.get(i).getsECGFile()).length() > 0);
        }
    }

    @Test
    public void freezeSaveRelabelsAPageOfAStoredScreenSet() {
        // A stored set is opened by its time and patient extras, not from GlobalModule.screens.
        AppTestSupport.currentPatient(PATIENT, "Ada", "Lovelace");
        String time = "2024-05-01 09:00:00";
        GlobalModule.databaseHandler.addScreen(PATIENT, time, "Mitral", "Sitting", "screen_1.jpg", AppTestSupport.app(), "");
        GlobalModule.databaseHandler.addScreen(PATIENT, time, "V2", "Supine", "screen_2.jpg", AppTestSupport.app(), "");
        Intent intent = new Intent(AppTestSupport.app(), FreezeSave.class).putExtra("time", time).putExtra("patientid", PATIENT);
        FreezeSave activity = Robolectric.buildActivity(FreezeSave.class, intent).setup().get();

        // Relabels page 1 to V1, then leaves the page and comes back, so the new label must
        // survive a page change; the posture was not tapped and stays Sitting.
        relabel(activity, R.id.tvV1);
        click(activity, R.id.llNext);
        click(activity, R.id.llPrevious);

        assertEquals("Position : V1", text(activity, R.id.tvPosition));
        assertEquals("Posture : Sitting", text(activity, R.id.tvPosture));
    }

    @Test
    public void freezeSaveKeepsACaptureItCannotWrite() throws Exception {
        AppTestSupport.currentPatient(PATIENT, "Ada", "Lovelace");
        // With a file in the place of the patient's folder, writing fails; the save must then
        // toast, keep the screen open and record no folder.
        AppTestSupport.fileInPlaceOfPatientFolder(PATIENT);
        GlobalModule.screens = capture("Mitral");
        FreezeSave activity = Robolectric.buildActivity(FreezeSave.class).setup().get();

        click(activity, R.id.llSave);

        assertEquals("Unable to save", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertTrue(GlobalModule.databaseHandler.getFolders(PATIENT).isEmpty());
    }

    @Test
    public void savedGraphPagesThroughARecordingAndSavesItForThePatient() throws Exception {
        AppTestSupport.currentPatient(PATIENT, "Ada", "Lovelace");
        // What the graph screen leaves behind after a recording: its screens, the raw samples,
        // and the recording time it sets on its first start.
        SaveSharedPreference.setPrefRecTime(AppTestSupport.app(), "10");
        GlobalModule.savedScreens = capture("", "");
        GlobalModule.ecgBuilder = new StringBuilder();
        GlobalModule.hsBuilder = new StringBuilder();
        GlobalModule.murBuild = new StringBuilder();
        // Forty samples per stream: the ECG counts up in sevens, the heart sound cycles 0 to 7 and
        // the murmur 0 to -4, so both the saved text and the mixed sound can be checked exactly.
        for (int i = 0; i < 40; i++) {
            GlobalModule.ecgBuilder.append(i * 7).append("\n");
            GlobalModule.hsBuilder.append(i % 8).append("\n");
            GlobalModule.murBuild.append(-(i % 5)).append("\n");
        }
        // The posture extra's key is poture, the same key the tests read back from the intents
        // they catch.
        Intent intent = new Intent(AppTestSupport.app(), SavedGraph.class)
                .putExtra("position", "Mitral").putExtra("poture", "Supine");
        SavedGraph activity = Robolectric.buildActivity(SavedGraph.class, intent).setup().get();
        for (int plot : new int[]{R.id.plot1, R.id.plot2}) {
            assertNotNull(((XYPlot) activity.findViewById(plot)).getRenderer(AdvancedLineAndPointRenderer.class));
        }
        assertEquals("1/2", text(activity, R.id.tvPage));
        assertEquals("Position : Mitral", text(activity, R.id.tvPosition));
        click(activity, R.id.llNext);
        assertEquals("2/2", text(activity, R.id.tvPage));
        assertFalse(activity.findViewById(R.id.llNext).isEnabled());
        // changing only the posture keeps the position
        relabel(activity, R.id.rbStanding);

        click(activity, R.id.llSave);

        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        AppTestSupport.assertOpened(activity, GraphNewActivity.class);
        // The whole recording is one record, labelled with the intent's position and the posture
        // chosen in the relabel.
        List<DataBean> records = GlobalModule.databaseHandler.getRecords(PATIENT);
        assertEquals(1, records.size());
        DataBean record = records.get(0);
        assertEquals("Mitral", record.getsPosition());
        assertEquals("Standing", record.getsPosture());
        // in the app's own folder, which the e-mail shares
        assertEquals(new File(activity.getExternalFilesDir(""), "TalvoTo/" + PATIENT + "/" + record.getsTime() + "/ECG.txt"),
                new File(record.getsECGFile()));
        assertEquals(GlobalModule.ecgBuilder.toString(),
                new String(Files.readAllBytes(new File(record.getsECGFile()).toPath()), StandardCharsets.UTF_8));
        // 40 mixed samples after the 44-byte header, at 40 samples / 10 s.
        byte[] wav = Files.readAllBytes(new File(record.getsWavFile()).toPath());
        assertEquals(44 + 40, wav.length);
        // Byte 24 is the low byte of the sample-rate field in the standard 44-byte WAV header.
        // Forty samples over the record time of 10 give 4 per second, and the 40 one-byte samples
        // follow the header.
        assertEquals(4, wav[24]);
        // HS 0 and MUR 0 mix to 4 * 0 - 127, under the 8-bit range, so it is clipped to 0
        assertEquals(0, wav[44]);
        // Photo 2 holds the second screen's image; with only two screens there is no third, so its
        // path is empty.
        assertTrue(new File(record.getsRecPhoto2()).length() > 0);
        assertEquals("", record.getsRecPhoto3());
    }

    @Test
    public void savedGraphSavesARecordingOfOneScreenWithNoSamplesAndReplaysIt() {
        AppTestSupport.currentPatient(PATIENT, "Ada", "Lovelace");
        SaveSharedPreference.setPrefRecTime(AppTestSupport.app(), "10");
        // A single screen with empty sample builders must still produce a saved record.
        GlobalModule.savedScreens = capture("");
        GlobalModule.ecgBuilder = new StringBuilder();
        GlobalModule.hsBuilder = new StringBuilder();
        GlobalModule.murBuild = new StringBuilder();
        Intent intent = new Intent(AppTestSupport.app(), SavedGraph.class)
                .putExtra("position", "Mitral").putExtra("poture", "Supine");
        SavedGraph activity = Robolectric.buildActivity(SavedGraph.class, intent).setup().get();
        click(activity, R.id.llSave);
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        AppTestSupport.assertOpened(activity, GraphNewActivity.class);
        List<DataBean> records = GlobalModule.databaseHandler.getRecords(PATIENT);
        assertEquals(1, records.size());

        // Robolectric's MediaPlayer shadow reports a duration of 11000 ms with no preparation
        // delay for any source, so playback ends within the 11 s waited below, after which Replay
        // must be enabled.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(11000, 0));
        // Reopened by the saved record's id instead of by position and posture extras.
        intent = new Intent(AppTestSupport.app(), SavedGraph.class).putExtra("recordid", records.get(0).getsRecordId());
        activity = Robolectric.buildActivity(SavedGraph.class, intent).setup().get();
        AppTestSupport.wait(Duration.ofSeconds(11));
        assertEquals("1/1", text(activity, R.id.tvPage));
        assertTrue(activity.findViewById(R.id.llReplay).isEnabled());
    }

    @Test
    public void savingWithNoPatientAsksForOneAndHandsTheCaptureOn() {
        // No current patient is set in this test, so Save must ask who the capture belongs to.
        GlobalModule.screens = capture("V1");
        FreezeSave freeze = Robolectric.buildActivity(FreezeSave.class).setup().get();
        click(freeze, R.id.llSave);
        // Choosing an existing patient opens ListPatient with for=freeze and leaves the one
        // captured screen in GlobalModule.screens.
        ShadowDialog.getLatestDialog().findViewById(R.id.llExisting).performClick();
        assertEquals("freeze", shadowOf(freeze).peekNextStartedActivity().getStringExtra("for"));
        AppTestSupport.assertOpened(freeze, ListPatient.class);
        assertEquals(1, GlobalModule.screens.size());

        GlobalModule.savedScreens = capture("");
        Intent intent = new Intent(AppTestSupport.app(), SavedGraph.class)
                .putExtra("position", "V4").putExtra("poture", "Standing");
        SavedGraph saved = Robolectric.buildActivity(SavedGraph.class, intent).setup().get();
        click(saved, R.id.llSave);
        // From SavedGraph, choosing a new patient opens AddPatient, carrying for=save and the
        // intent's position and posture.
        ShadowDialog.getLatestDialog().findViewById(R.id.llNewPatient).performClick();
        Intent next = shadowOf(saved).peekNextStartedActivity();
        assertEquals("save", next.getStringExtra("for"));
        assertEquals("V4", next.getStringExtra("position"));
        assertEquals("Standing", next.getStringExtra("poture"));
        AppTestSupport.assertOpened(saved, AddPatient.class);
    }

    @Test
    public void savedGraphWithNothingRecordedGoesBackToTheGraph() {
        // With no saved screens at all, the screen must toast and return to GraphNewActivity.
        GlobalModule.savedScreens = new ArrayList<>();
        SavedGraph activity = Robolectric.buildActivity(SavedGraph.class, new Intent()).setup().get();
        assertEquals("Unable to record the data", ShadowToast.getTextOfLatestToast());
        AppTestSupport.assertOpened(activity, GraphNewActivity.class);
    }
}
