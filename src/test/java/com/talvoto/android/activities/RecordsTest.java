/*
 * Builds one patient in the database and on disk with an older two-screen set and a newer
 * recording, then drives ListRecords and ViewRecords through Robolectric as a user would. Setup
 * stores the database handler and the current patient id in GlobalModule's statics, where the
 * activities under test read them. It also sets up Robolectric's media player shadow so that the
 * WAV, opened by file descriptor, is known to last 11 s, and it keeps every player created in
 * order. Tests step through pages, replay, the report PDF, discard, print and e-mail. They read
 * PDFs back with iText and read zips through the content resolver.
 */
package com.talvoto.android.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.github.barteksc.pdfviewer.PDFView;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;
import com.talvoto.android.AppTestSupport;
import com.talvoto.android.R;
import com.talvoto.android.database.DatabaseHandler;
import com.talvoto.android.device.Printer;
import com.talvoto.android.helper.GlobalModule;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * A patient with an older screen set (two screens, as FreezeSave saves them) and a newer
 * recording (samples, a WAV and two page images, as PreviewScreenActivity saves them), opened
 * from ListRecords as a user would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Printer.class)
public class RecordsTest {

    /**
     * Patient id and the two folder names; SET and REC are also the times the list, the intents
     * and the report text show.
     */
    static final String ID = "P1";
    static final String SET = "2024-05-01 09:00:00";
    static final String REC = "2024-05-02 10.15.30 AM";

    Application app;
    DatabaseHandler db;
    File patient;
    File recording;
    File wav;
    /**
     * Every MediaPlayer the code under test creates, in creation order, so players.get(n) is the
     * nth playback started in a test.
     */
    final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void patientWithAScreenSetAndARecording() throws Exception {
        AppTestSupport.freshProcess();
        app = AppTestSupport.app();
        // The activities look the handler up in GlobalModule, so the test and the app share this
        // one instance.
        db = GlobalModule.databaseHandler = new DatabaseHandler(app);
        GlobalModule.sPatientId = ID;
        db.addPatient(ID, "Asha", "Rao", "1980-01-01", "1 Main St", "Pune", "MH", "411001", "asha@example.com",
                "5550100", "44", "160", "60", "37", "120/80", "90", "13", "98", "Female", "", "", app);
        // Patient files live under the app's external files dir at TalvoTo/<id>, the folder
        // report() also reads from.
        patient = new File(app.getExternalFilesDir(""), "TalvoTo/" + ID);
        File set = new File(patient, SET);
        set.mkdirs();
        // Widths 40 and 60 let the tests tell the first page image from the second by bitmap width
        // alone.
        db.addScreen(ID, SET, "Aortic", "Supine", jpeg(new File(set, "screen_1.jpg"), 40), app, "");
        db.addScreen(ID, SET, "Pulmonic", "Standing", jpeg(new File(set, "screen_2.jpg"), 60), app, "");

        recording = new File(patient, REC);
        new File(recording, "images").mkdirs();
        String[] samples = {"ECG.txt", "HS.txt", "MUR.txt"};
        for (int i = 0; i < samples.length; i++) {
            // Files.write returns the path it wrote, so each slot turns from a bare name into the
            // full path passed to addRecord.
            samples[i] = Files.write(new File(recording, samples[i]).toPath(), "512\n530\n610\n".getBytes()).toString();
        }
        // The WAV name joins first name, last name, a colon, the id and the recording time, the
        // same name the e-mail zip is checked for.
        wav = new File(recording, "Asha_Rao:" + ID + "_" + REC + ".wav");
        // 8000 samples at 8000 Hz is one second of audio; the 11 s the tests rely on comes from
        // the shadow's media info, not from these bytes.
        Files.write(wav.toPath(), wav(8000));
        db.addRecord(ID, REC, "Mitral", "Sitting", samples[0], samples[1], samples[2], wav.getPath(), "1", "1", app, "",
                jpeg(new File(recording, "images/screen_1.jpg"), 40),
                jpeg(new File(recording, "images/screen_2.jpg"), 60), "", "", "", "");

        // The media framework's side: a player given the WAV's file descriptor knows it as 11 s of sound.
        Field fd = FileDescriptor.class.getDeclaredField("fd");
        fd.setAccessible(true);
        // Maps a FileDescriptor to the path it points at by reading the /proc/self/fd link for its
        // private int, so a player given a descriptor gets the same DataSource as one given the
        // path.
        DataSource.setFileDescriptorTransform((descriptor, offset) -> {
            try {
                return Files.readSymbolicLink(Paths.get("/proc/self/fd/" + fd.getInt(descriptor))).toString();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // Keyed by the canonical path because the /proc link resolves to the real file, so a
        // symlinked prefix would not match otherwise.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(wav.getCanonicalPath()),
                new ShadowMediaPlayer.MediaInfo(11000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    /**
     * Writes a solid JPEG 20 pixels high at the given width and returns its path, the form
     * addScreen and addRecord take.
     */
    static String jpeg(File file, int width) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, 20, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF1565C0);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        return file.getPath();
    }

    /**
     * Builds a standard 44-byte RIFF header for mono 16-bit PCM at 8000 Hz (byte rate 16000, block
     * align 2) and then a sine wave; for 8000 samples the data chunk is 16000 bytes and the RIFF
     * size is 36 + 16000.
     */
    static byte[] wav(int samples) {
        ByteBuffer b = ByteBuffer.allocate(44 + 2 * samples).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + 2 * samples).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(2 * samples);
        for (int i = 0; i < samples; i++) {
            b.putShort((short) (3000 * Math.sin(i / 4.0)));
        }
        return b.array();
    }

    ListRecords list() {
        Intent intent = new Intent(app, ListRecords.class).putExtra("id", ID);
        // Opens ListRecords for the patient through the "id" extra, run through create, start and
        // resume.
        return Robolectric.buildActivity(ListRecords.class, intent).setup().get();
    }

    /** Taps the list's row at position, newest first, and opens the screen it starts. */
    ViewRecords open(int position) {
        ListRecords list = list();
        shadowOf((ListView) list.findViewById(R.id.lvRecords)).performItemClick(position);
        // The tapped row starts ViewRecords by intent, and that intent is replayed here to build
        // the screen.
        return Robolectric.buildActivity(ViewRecords.class, shadowOf(list).getNextStartedActivity()).setup().get();
    }

    static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Reads the shown bitmap's width, which setup made 40 for page one and 60 for page two.
     */
    static int imageWidth(View screen, int id) {
        return ((BitmapDrawable) ((ImageView) screen.findViewById(id)).getDrawable()).getBitmap().getWidth();
    }

    static void click(ViewRecords screen, int id) {
        screen.findViewById(id).performClick();
        // Idling runs the work a click posts, so the asserts that follow see its effect.
        AppTestSupport.idle();
    }

    File report() {
        // The patient's report PDF, which the code under test rebuilds after saves and discards.
        return new File(patient, "PatientRecordings.pdf");
    }

    static String textOf(File pdf) throws IOException {
        PdfReader reader = new PdfReader(pdf.getPath());
        StringBuilder text = new StringBuilder();
        // iText numbers pages from 1, so the loop runs up to and including getNumberOfPages.
        for (int page = 1; page <= reader.getNumberOfPages(); page++) {
            text.append(PdfTextExtractor.getTextFromPage(reader, page));
        }
        reader.close();
        return text.toString();
    }

    static int pages(File pdf) throws IOException {
        PdfReader reader = new PdfReader(pdf.getPath());
        int pages = reader.getNumberOfPages();
        reader.close();
        return pages;
    }

    @Test
    public void viewingARecordingPlaysItsWavThroughItsPagesThenStepsToTheReportAndTheOlderRecord() throws Exception {
        // Row 0 is the newer recording, since the list is newest first.
        assertEquals("Recording " + REC, list().<ListView>findViewById(R.id.lvRecords).getAdapter().getItem(0));
        ViewRecords view = open(0);
        View screen = view.getWindow().getDecorView();
        assertEquals("1/2", text(screen, R.id.tvPage));
        assertEquals(40, imageWidth(screen, R.id.imgGraph));
        assertEquals("Position : Mitral", text(screen, R.id.positionTv));
        assertEquals("Posture : Sitting", text(screen, R.id.postureTv));
        // The first player was given the WAV, matched through the descriptor transform, and
        // started on open; replay stays disabled while it plays.
        assertEquals(DataSource.toDataSource(wav.getCanonicalPath()), shadowOf(players.get(0)).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(0)).getState());
        assertFalse(screen.findViewById(R.id.llReplay).isEnabled());

        // After 5 s of the 11 s sound the second page shows; 7 s more pass the end, so the player
        // ends and replay is enabled.
        AppTestSupport.wait(Duration.ofSeconds(5));
        assertEquals("2/2", text(screen, R.id.tvPage));
        assertEquals(60, imageWidth(screen, R.id.imgGraph));
        AppTestSupport.wait(Duration.ofSeconds(7));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        assertTrue(screen.findViewById(R.id.llReplay).isEnabled());

        // Replay returns to page one with a second player.
        click(view, R.id.llReplay);
        assertEquals("1/2", text(screen, R.id.tvPage));
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(1)).getState());

        click(view, R.id.llNext);
        assertEquals("2/2", text(screen, R.id.tvPage));
        // Past the newest record: the patient's report, and the sound stops.
        click(view, R.id.llNext);
        PDFView pdf = view.findViewById(R.id.pdfView);
        assertEquals(View.VISIBLE, pdf.getVisibility());
        // The report shown has as many pages as the file on disk.
        assertEquals(pages(report()), pdf.getPageCount());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(1)).getState());

        // Going back from the report starts a third player, since each entry into the recording
        // creates a new one.
        click(view, R.id.llPrevious);
        assertEquals(View.GONE, pdf.getVisibility());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(2)).getState());
        click(view, R.id.llPrevious);
        assertEquals("1/2", text(screen, R.id.tvPage));
        // Before the recording's first page comes the older screen set, started with type freeze
        // and its time while this screen finishes.
        click(view, R.id.llPrevious);
        Intent older = shadowOf(view).getNextStartedActivity();
        assertEquals("freeze", older.getStringExtra("type"));
        assertEquals(SET, older.getStringExtra("time"));
        assertTrue(view.isFinishing());
    }

    @Test
    public void viewingAScreenSetGoesPageByPageAndOnToTheNewerRecording() {
        // Row 1 is the older screen set: it shows its pages in imgRecording rather than imgGraph,
        // hides replay and creates no player.
        ViewRecords view = open(1);
        View screen = view.getWindow().getDecorView();
        assertEquals("1/2", text(screen, R.id.tvPage));
        assertEquals(40, imageWidth(screen, R.id.imgRecording));
        assertEquals("Position : Aortic", text(screen, R.id.positionTv));
        assertEquals(View.GONE, screen.findViewById(R.id.llReplay).getVisibility());
        assertTrue(players.isEmpty());

        // The oldest record has nothing before it.
        click(view, R.id.llPrevious);
        assertEquals("This is First Record", ShadowToast.getTextOfLatestToast());

        click(view, R.id.llNext);
        assertEquals("2/2", text(screen, R.id.tvPage));
        assertEquals(60, imageWidth(screen, R.id.imgRecording));
        assertEquals("Posture : Standing", text(screen, R.id.postureTv));
        // Past the screen set's last page, the newer recording is opened by its record id.
        click(view, R.id.llNext);
        Intent newer = shadowOf(view).getNextStartedActivity();
        assertEquals("recording", newer.getStringExtra("type"));
        assertEquals(db.getRecords(ID).get(0).getsRecordId(), newer.getStringExtra("recordid"));
    }

    /**
     * Taps discard, confirms with the dialog's positive button and expects the screen to close.
     */
    void discard(ViewRecords view) {
        click(view, R.id.llDiscard);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();
        assertTrue(view.isFinishing());
    }

    @Test
    public void discardingARecordingThenTheScreenSetRemovesFilesRowsAndTheirReportPages() throws Exception {
        assertTrue(textOf(report()).contains("Recording Of " + REC));
        // Discarding the recording deletes its sample files and its row and rebuilds the report
        // without its section.
        discard(open(0));
        for (String sample : new String[]{"ECG.txt", "HS.txt", "MUR.txt"}) {
            assertFalse(new File(recording, sample).exists());
        }
        assertEquals(1, db.getRecords(ID).size());
        assertFalse(textOf(report()).contains("Recording Of " + REC));
        assertTrue(textOf(report()).contains("Recording Of " + SET));

        // With the recording gone, row 0 is now the screen set; discarding it removes its images,
        // its rows and its report section.
        discard(open(0));
        assertFalse(new File(patient, SET + "/screen_1.jpg").exists());
        assertFalse(new File(patient, SET + "/screen_2.jpg").exists());
        assertTrue(db.getRecords(ID).isEmpty());
        assertFalse(textOf(report()).contains("Recording Of " + SET));
    }

    @Test
    public void printingHandsTheRecordsPdfToThePrintFramework() throws Exception {
        // Printing writes SharingPatientRecordings.pdf and hands it to the Printer shadow, which
        // keeps each job's name and bytes.
        click(open(0), R.id.llPrint);
        File sharing = new File(patient, "SharingPatientRecordings.pdf");
        assertTrue(textOf(sharing).contains("Recording Of " + REC));
        assertEquals(Arrays.asList("Document"), Printer.jobs());
        assertArrayEquals(Files.readAllBytes(sharing.toPath()), Printer.printed().get(0));
    }

    /** Taps Email on the row at position and reads the zip the e-mail carries, through the FileProvider. */
    Set<String> emailed(int position, String time) throws IOException {
        ViewRecords view = open(position);
        click(view, R.id.llEmail);
        Intent send = shadowOf(view).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertArrayEquals(new String[]{"asha@example.com"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
        Uri zip = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.talvoto.android.fileprovider", zip.getAuthority());
        // The zip sits in the record's own folder and is named <id>_<time>.zip.
        assertTrue(zip.getPath().endsWith("/" + ID + "/" + time + "/" + ID + "_" + time + ".zip"));
        Set<String> entries = new HashSet<>();
        // Reading through the content resolver checks that the FileProvider URI resolves to the
        // written zip.
        try (ZipInputStream in = new ZipInputStream(app.getContentResolver().openInputStream(zip))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                entries.add(entry.getName());
            }
        }
        return entries;
    }

    @Test
    public void emailingZipsTheRecordsFilesForThePatientsAddress() throws Exception {
        // A recording's zip holds the sharing PDF, the three sample files, the WAV and both page
        // images.
        assertEquals(new HashSet<>(Arrays.asList("SharingPatientRecordings.pdf", "ECG.txt", "HS.txt", "MUR.txt",
                wav.getName(), "screen_1.jpg", "screen_2.jpg")), emailed(0, REC));
        // A screen set has no samples and no WAV: its PDF and its screens.
        assertEquals(new HashSet<>(Arrays.asList("SharingPatientRecordings.pdf", "screen_1.jpg", "screen_2.jpg")),
                emailed(1, SET));
        // Nor has one that the review screen saves.
        GlobalModule.screens = new ArrayList<>(Arrays.asList(AppTestSupport.capturedScreen("Aortic", "Sitting"),
                AppTestSupport.capturedScreen("V1", "Supine")));
        // With the patient current, saving from the review screen stores a new screen set at once;
        // being the newest, it becomes row 0.
        ReviewActivity review = Robolectric.buildActivity(ReviewActivity.class).setup().get();
        AppTestSupport.tapText(review, "Save");
        AppTestSupport.assertOpened(review, GraphNewActivity.class);
        assertEquals(new HashSet<>(Arrays.asList("SharingPatientRecordings.pdf", "screen_1.jpg", "screen_2.jpg")),
                emailed(0, db.getRecords(ID).get(0).getsTime()));
    }

    @Test
    public void theReportGivesAScreenSetTheEmptyCommentsOfARecording() throws Exception {
        assertTrue(textOf(report()).contains("Recording Of " + SET));
        // The screen set's report section must not print a null comment.
        assertFalse(textOf(report()).contains("comments null"));
    }

    @Test
    public void theReportOpensThePatientsPdf() throws Exception {
        ListRecords list = list();
        // The Report link starts ViewHistory, which must show the same PDF with the same page
        // count.
        list.findViewById(R.id.tvReport).performClick();
        Intent intent = shadowOf(list).getNextStartedActivity();
        ViewHistory history = Robolectric.buildActivity(ViewHistory.class, intent).setup().get();
        PDFView pdf = history.findViewById(R.id.pdfView);
        assertEquals(pages(report()), pdf.getPageCount());
    }
}
