/*
 * Exercises the live graph screen with a Stethoscope object that advertises, accepts a connection
 * and sends ECG, heart-sound and murmur samples. openGraph reaches the graph the way the app does,
 * through ScanningActivity and the intent that screen starts. closeTheScreen pauses, stops and
 * destroys whatever graph a test leaves alive. The tests then send samples, click the header and
 * bottom buttons or touch the seek bars. They check the plotted series, the stored gain
 * preferences, GlobalModule's recorded samples and screens, the dialogs shown and the next started
 * activity. The landscape 800x480 dp qualifier gives the views a real laid-out size for touches
 * and bitmaps.
 */
package com.talvoto.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;
import com.talvoto.android.AppTestSupport;
import com.talvoto.android.R;
import com.talvoto.android.device.Stethoscope;
import com.talvoto.android.helper.GlobalModule;
import com.talvoto.android.helper.HDSharedInstance;
import com.talvoto.android.helper.SaveSharedPreference;
import com.talvoto.android.helper.Utils;
import com.talvoto.android.helper.VerticalSeekBarNew;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowView;

import java.time.Duration;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The live graph, joined to the stethoscope stand-in the way the app joins it: the scanning
 * screen finds the device, connects it and opens the graph.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class LiveGraphTest {

    /**
     * Built anew for each test. advertise() makes it findable by the scan, and send() delivers one
     * notification of ECG, heart-sound and murmur samples.
     */
    private Stethoscope stethoscope;
    /**
     * Set by openGraph and replaced when a test reopens the graph; closeTheScreen destroys
     * whichever one is current.
     */
    private ActivityController<GraphNewActivity> screen;
    private GraphNewActivity graph;

    @Before
    public void setUp() {
        // Connection state and GlobalModule fields are static, so each test starts from a fresh
        // process and then sets the phone up for Bluetooth.
        AppTestSupport.freshProcess();
        AppTestSupport.bluetoothPhone();
        stethoscope = new Stethoscope("TalvoTo", "00:11:22:33:44:55");
    }

    @After
    public void closeTheScreen() {
        // Skips graphs already destroyed by the test itself, as in the back test, so none is
        // destroyed twice.
        if (screen != null && !screen.get().isDestroyed()) {
            screen.pause().stop().destroy();
        }
    }

    /**
     * The user opens the scanning screen; when the stethoscope is found it is connected, the user
     * keeps it as the default device, and the graph opens.
     */
    private void openGraph(boolean deviceInRange) {
        if (deviceInRange) {
            stethoscope.advertise();
        }
        ScanningActivity scanning = Robolectric.buildActivity(ScanningActivity.class).setup().get();
        // Waiting one scan period plus 100 ms lets the scan end on the app's clock, so its result
        // dialog is in place, or absent, when checked.
        AppTestSupport.wait(Duration.ofMillis(GlobalModule.SCAN_PERIOD + 100));
        if (deviceInRange) {
            // Positive keeps the found stethoscope as the default device; its notifications must
            // then be on.
            ShadowView.clickOn(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
            AppTestSupport.idle();
            assertTrue(stethoscope.isNotifying());
        }
        // The graph is built from the intent the scanning screen started, so it gets the extras
        // the app would pass.
        screen = Robolectric.buildActivity(GraphNewActivity.class, shadowOf(scanning).getNextStartedActivity()).setup();
        graph = screen.get();
        AppTestSupport.idle();
    }

    /** The graph, past its loading dialog. */
    private void openConnectedGraph() {
        openGraph(true);
        // One sample at the centre values closes the loading dialog and adds a zero point to each
        // series; later asserts count it as the first point.
        stethoscope.send(new int[]{2048}, new int[]{32}, new int[]{32});
    }

    private void click(int id) {
        ShadowView.clickOn(graph.findViewById(id));
        AppTestSupport.idle();
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void press(int button) {
        ShadowView.clickOn(dialog().getButton(button));
        AppTestSupport.idle();
    }

    private static void choose(int positionId, int postureId) {
        ShadowView.clickOn(dialog().findViewById(positionId));
        ShadowView.clickOn(dialog().findViewById(postureId));
    }

    private Intent next() {
        return shadowOf(graph).getNextStartedActivity();
    }

    private String text(int id) {
        return ((TextView) graph.findViewById(id)).getText().toString();
    }

    /** The ECG is plot2's series; heart sound and murmur are plot1's first and second. */
    private XYSeries series(int plotId, int index) {
        return ((XYPlot) graph.findViewById(plotId)).getRegistry().getSeriesList().get(index);
    }

    /** The points as the plot reads them: x is the index. */
    private static void assertPoints(XYSeries series, double... expected) {
        assertEquals(expected.length, series.size());
        for (int i = 0; i < expected.length; i++) {
            // x must equal the index, so a series that drops or reorders points fails here, not
            // only on its length.
            assertEquals(i, series.getX(i).intValue());
            assertEquals(expected[i], series.getY(i).doubleValue(), 1e-9);
        }
    }

    /** An ECG sample as plotted at gain 0: centred on 2048 and scaled by 1.4. */
    private static double ecg(int sample) {
        // For example, 2000 plots at -67.2 and 2098 at 70.
        return (sample - 2048) * 1.4;
    }

    /** Touches a vertical seek bar at the given fraction of its height from the top. */
    private void touch(int id, float fromTop) {
        View bar = graph.findViewById(id);
        // Down and up share one timestamp and point; the bar must set its progress from the height
        // of that touch.
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f,
                bar.getHeight() * fromTop, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, bar.getWidth() / 2f,
                bar.getHeight() * fromTop, 0));
    }

    @Test
    public void eachHeaderButtonHasItsOwnPictureAndAWordShownWithIt() {
        openGraph(false);
        int[] buttons = {R.id.backImageView, R.id.btnHistory, R.id.settingsImageView, R.id.bluetoothImageView};
        String[] words = {"Back", "History", "Settings", "Bluetooth"};
        // The set starts with the launcher icon, so add() fails both for a button still showing
        // that icon and for two buttons sharing one picture.
        Set<Integer> pictures = new HashSet<>(Collections.singleton(R.mipmap.hd_launcher));
        for (int i = 0; i < buttons.length; i++) {
            ImageView button = graph.findViewById(buttons[i]);
            assertTrue(words[i], pictures.add(shadowOf(button.getDrawable()).getCreatedFromResId()));
            // Each word must be shown in the header exactly when its button is shown; with no
            // patient, Back is hidden and History is shown.
            assertEquals(words[i], button.isShown(), AppTestSupport.showsWord(graph.findViewById(R.id.header), words[i]));
        }
        assertFalse(graph.findViewById(R.id.backImageView).isShown());
        assertTrue(graph.findViewById(R.id.btnHistory).isShown());
    }

    @Test
    public void theStethoscopesSamplesArePlottedOnceTheLoadingDialogCloses() {
        openGraph(true);
        // The loading dialog stays up until real data arrives.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        stethoscope.send(new int[0], new int[0], new int[0]);
        assertTrue("an empty notification is no data", ShadowDialog.getLatestDialog().isShowing());

        stethoscope.send(new int[]{2000, 2010, 2020, 2030, 2040, 2050, 2060, 2070}, new int[]{40, 20}, new int[]{10, 63});
        AppTestSupport.idle();

        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The first six samples of a second are plotted as sent; from the seventh on each is the
        // 11-term average of the code: 2037, then 2045.
        assertPoints(series(R.id.plot2, 0), ecg(2000), ecg(2010), ecg(2020), ecg(2030), ecg(2040), ecg(2050),
                ecg(2037), ecg(2045));
        // At gain 0, heart sound and murmur are centred on 32: heart sound 40 and 20 plot as 8 and
        // -12, murmur 10 and 63 as -22 and 31. Each stream keeps its own count of points.
        assertPoints(series(R.id.plot1, 0), 8, -12);
        assertPoints(series(R.id.plot1, 1), -22, 31);
    }

    @Test
    public void theGainControlsMoveBetweenMinusOneAndOneAndAreStored() {
        openConnectedGraph();

        // From the default gain of 0 the gain is clamped to -1..1: two pluses stop at 1, and three
        // minuses from there stop at -1, not -2.
        click(R.id.hsPlus);
        click(R.id.hsPlus);
        assertEquals("1", text(R.id.pcgGainValue));
        click(R.id.hsMinus);
        click(R.id.hsMinus);
        click(R.id.hsMinus);
        assertEquals("-1", text(R.id.pcgGainValue));
        assertEquals("-1", SaveSharedPreference.getPrefPcgZoom(graph));
        click(R.id.ecgMinus);
        click(R.id.ecgMinus);
        assertEquals("-1", text(R.id.ecgGainValue));
        assertEquals("-1", SaveSharedPreference.getPrefEcgZoom(graph));

        // The bars are vertical with +1 at the top: a touch near the top gives 1, the middle 0 and
        // near the bottom -1. Each touch updates both the label and the stored preference.
        touch(R.id.ecgSeekBar, 0.05f);
        assertEquals(1, ((VerticalSeekBarNew) graph.findViewById(R.id.ecgSeekBar)).getProgress());
        assertEquals("1", text(R.id.ecgGainValue));
        assertEquals("1", SaveSharedPreference.getPrefEcgZoom(graph));
        touch(R.id.hsSeekBar, 0.5f);
        assertEquals("0", text(R.id.pcgGainValue));
        assertEquals("0", SaveSharedPreference.getPrefPcgZoom(graph));
        touch(R.id.hsSeekBar, 0.95f);
        assertEquals("-1", SaveSharedPreference.getPrefPcgZoom(graph));

        // New points take the gain: heart sound divided by 1.4 at -1, ECG times 2.4 at +1.
        stethoscope.send(new int[]{2098}, new int[]{46}, new int[]{18});
        // Worked through: heart sound (46 - 32) / 1.4 = 10, murmur (18 - 32) / 1.4 = -10, ECG
        // (2098 - 2048) * 2.4 = 120. The leading 0 on each series is openConnectedGraph's centred
        // sample.
        assertPoints(series(R.id.plot1, 0), 0, 10);
        assertPoints(series(R.id.plot1, 1), 0, -10);
        assertPoints(series(R.id.plot2, 0), 0, 120);

        // The next screen starts at the stored gains.
        closeTheScreen();
        // Rebuilt without the scanning intent, the screen must read both gains back from the
        // preferences.
        screen = Robolectric.buildActivity(GraphNewActivity.class).setup();
        graph = screen.get();
        assertEquals("-1", text(R.id.pcgGainValue));
        assertEquals(1, ((VerticalSeekBarNew) graph.findViewById(R.id.ecgSeekBar)).getProgress());
    }

    @Test
    public void recordingCollectsTheSamplesAndScreensThenSaveOpensThePreview() {
        openConnectedGraph();

        View progress = graph.findViewById(R.id.btnRecord);
        assertFalse(progress.isShown());
        // Recording swaps Freeze for the progress bar. The test reads the bar's text by drawing it
        // onto a Canvas, whose text events the legacy graphics mode records; createBitmap needs
        // the non-zero size the layout qualifier gives.
        click(R.id.recordButtonBackground);
        assertTrue(progress.isShown());
        assertFalse(graph.findViewById(R.id.freezeButtonBackground).isShown());
        Canvas canvas = new Canvas(Bitmap.createBitmap(progress.getWidth(), progress.getHeight(), Bitmap.Config.ARGB_8888));
        progress.draw(canvas);
        assertEquals("Recording in progress..Please remain still", shadowOf(canvas).getDrawnTextEvent(0).text);

        // One sample per second over ten seconds of the app's clock. The recording keeps one
        // screen at 5 s and another when its length is reached, so the count is 1 here and 2 a
        // second later.
        for (int second = 0; second < 10; second++) {
            stethoscope.send(new int[]{2000 + second}, new int[]{40}, new int[]{second});
            AppTestSupport.wait(Duration.ofSeconds(1));
        }
        assertEquals("a screen at 5 s", 1, GlobalModule.savedScreens.size());
        AppTestSupport.wait(Duration.ofSeconds(1));

        assertEquals("and one at the end", 2, GlobalModule.savedScreens.size());
        // The end screen is a picture of the whole llGraph area at its laid-out width.
        assertEquals(graph.findViewById(R.id.llGraph).getWidth(), GlobalModule.savedScreens.get(1).getBmScreenGraph().getWidth());
        assertEquals("40\n40\n40\n40\n40\n40\n40\n40\n40\n40\n", GlobalModule.hsBuilder.toString());
        assertEquals("0\n1\n2\n3\n4\n5\n6\n7\n8\n9\n", GlobalModule.murBuild.toString());
        assertEquals(10, GlobalModule.ecgBuilder.toString().split("\n").length);
        assertTrue(GlobalModule.ecgBuilder.toString().startsWith("2000\n2001\n2002\n2003\n2004\n"));
        stethoscope.send(new int[]{2000}, new int[]{40}, new int[]{0});
        assertEquals("nothing after the end", 10, GlobalModule.murBuild.toString().split("\n").length);

        // The end of the recording shows the position and posture dialog; V3 and Sitting must
        // reach PreviewScreenActivity as the position and poture extras.
        choose(R.id.tvV3, R.id.rbSitting);
        press(DialogInterface.BUTTON_POSITIVE);

        Intent preview = next();
        assertEquals(PreviewScreenActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals("V3", preview.getStringExtra("position"));
        assertEquals("Sitting", preview.getStringExtra("poture"));
        assertTrue(graph.isFinishing());
    }

    @Test
    public void theRecordTimePreferenceSetsTheLengthAndCancelStartsTheScreenAfresh() {
        openConnectedGraph();
        // With the record time set to 5, the only screen is the one taken at the end, reached
        // after six seconds of the clock.
        SaveSharedPreference.setPrefRecTime(graph, "5");

        click(R.id.recordButtonBackground);
        AppTestSupport.wait(Duration.ofSeconds(5));
        assertEquals("no screen before the end", 0, GlobalModule.savedScreens.size());
        AppTestSupport.wait(Duration.ofSeconds(1));
        assertEquals(1, GlobalModule.savedScreens.size());
        // Cancel in the end dialog restarts the graph: it starts an intent equal to its own under
        // filterEquals and finishes.
        press(DialogInterface.BUTTON_NEGATIVE);

        assertTrue(graph.getIntent().filterEquals(next()));
        assertTrue(graph.isFinishing());
    }

    @Test
    public void freezeStopsThePlotAndKeepsTheScreenWithItsPositionUntilUnfreeze() {
        openConnectedGraph();
        assertFalse(graph.findViewById(R.id.reviewButtonBackground).isShown());

        // While frozen, a sample must not be plotted, so the heart-sound series keeps its one
        // point. The frozen screen is kept with the chosen labels, M stored as Mitral.
        click(R.id.freezeButtonBackground);
        stethoscope.send(new int[]{2048}, new int[]{32}, new int[]{32});
        assertEquals(1, series(R.id.plot1, 0).size());
        choose(R.id.tvM, R.id.rbLeftLateral);
        press(DialogInterface.BUTTON_POSITIVE);

        assertEquals(1, GlobalModule.screens.size());
        assertEquals("Mitral", GlobalModule.screens.get(0).getsPosition());
        assertEquals("Left Lateral", GlobalModule.screens.get(0).getsPosture());
        assertNotNull(GlobalModule.screens.get(0).getBmScreenGraph());

        // Unfreeze lets the next sample through, giving the series a second point.
        click(R.id.unfreezeButtonBackground);
        stethoscope.send(new int[]{2048}, new int[]{32}, new int[]{32});
        assertEquals(2, series(R.id.plot1, 0).size());

        click(R.id.freezeButtonBackground);
        // Cancelling the label dialog unfreezes without keeping a screen and leaves Review hidden.
        // A second, confirmed freeze adds the second screen, and Review then opens ReviewActivity.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertFalse("Cancel unfreezes", graph.findViewById(R.id.reviewButtonBackground).isShown());
        click(R.id.freezeButtonBackground);
        press(DialogInterface.BUTTON_POSITIVE);
        click(R.id.reviewButtonBackground);

        assertEquals(2, GlobalModule.screens.size());
        assertEquals(ReviewActivity.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void addStudyOpensANewOrAnExistingPatient() {
        openConnectedGraph();

        // Add Study offers both paths: an existing patient opens ListPatient with for=study, and a
        // new one opens AddPatient.
        click(R.id.addStudyButtonBackground);
        ShadowView.clickOn(dialog().findViewById(R.id.llExisting));
        Intent existing = next();
        assertEquals(ListPatient.class.getName(), existing.getComponent().getClassName());
        assertEquals("study", existing.getStringExtra("for"));

        click(R.id.addStudyButtonBackground);
        ShadowView.clickOn(dialog().findViewById(R.id.llNewPatient));
        assertEquals(AddPatient.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void exitStudyClearsThePatientOnceConfirmed() {
        // A patient set before the graph opens shows in the title and hides Add Study.
        GlobalModule.sPatientId = "7";
        GlobalModule.sFirstName = "Ann";
        GlobalModule.sLastName = "Lee";
        openConnectedGraph();
        assertEquals("Ann Lee", text(R.id.titleTextView));
        assertFalse(graph.findViewById(R.id.addStudyButtonBackground).isShown());

        click(R.id.exitStudyButtonBackground);
        // Negative keeps the study; only Positive clears the patient and swaps Exit Study for Add
        // Study.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("7", GlobalModule.sPatientId);

        click(R.id.exitStudyButtonBackground);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("", GlobalModule.sPatientId);
        assertEquals("", GlobalModule.sFirstName);
        assertTrue(graph.findViewById(R.id.addStudyButtonBackground).isShown());
        assertFalse(graph.findViewById(R.id.exitStudyButtonBackground).isShown());
    }

    @Test
    public void theHistoryAndSettingsIconsOpenThePatientListAndSettings() {
        openConnectedGraph();

        click(R.id.btnHistory);
        assertEquals(ListPatient.class.getName(), next().getComponent().getClassName());
        click(R.id.settingsImageView);
        assertEquals(Settings.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void historyDuringAStudyAsksToExitItFirst() {
        // During a study, History starts nothing at first. The dialog's negative button is
        // labelled yes, and pressing it clears the patient and opens ListPatient.
        GlobalModule.sPatientId = "7";
        openConnectedGraph();

        click(R.id.btnHistory);
        assertNull(next());
        assertEquals(graph.getString(R.string.yes), dialog().getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        press(DialogInterface.BUTTON_NEGATIVE);

        assertEquals("", GlobalModule.sPatientId);
        assertEquals(ListPatient.class.getName(), next().getComponent().getClassName());
    }

    private static Set<Thread> redrawers() {
        Set<Thread> threads = new HashSet<>();
        // Matched by the name Androidplot gives its redraw threads; getAllStackTraces lists only
        // live threads.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("Androidplot Redrawer")) {
                threads.add(thread);
            }
        }
        return threads;
    }

    @Test
    public void backAsksThenDisconnectsTheStethoscopeAndCloses() throws InterruptedException {
        // Threads that were alive before this graph opened are removed, so only this graph's two
        // redrawers, one per plot, are counted.
        Set<Thread> before = redrawers();
        openConnectedGraph();
        Set<Thread> ours = redrawers();
        ours.removeAll(before);
        assertEquals(2, ours.size());

        // Negative on the back dialog keeps the stethoscope connected and the screen open;
        // Positive disconnects it and finishes the screen.
        graph.onBackPressed();
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(stethoscope.isConnected());
        assertFalse(graph.isFinishing());

        graph.onBackPressed();
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(stethoscope.isConnected());
        assertTrue(graph.isFinishing());

        // After destroy, each redrawer gets up to 2 s to stop before it is checked.
        screen.pause().stop().destroy();
        for (Thread redrawer : ours) {
            redrawer.join(2000);
            assertFalse("a redrawer outliving its plot", redrawer.isAlive());
        }
    }

    @Test
    public void aStethoscopeConnectedAfterTheGraphOpenedIsPlotted() {
        openGraph(false);
        // Connects through the shared BLE service after the graph is already open, instead of
        // through the scanning screen.
        HDSharedInstance.getInstance().bleService.setUpSerialManager(graph, stethoscope.getDevice(), false);
        AppTestSupport.idle();

        stethoscope.send(new int[]{2048}, new int[]{40}, new int[]{10});
        assertPoints(series(R.id.plot1, 0), 8);
        assertPoints(series(R.id.plot1, 1), -22);
    }

    @Test
    public void withoutAStethoscopeRecordAndFreezeAreDisabled() {
        openGraph(false);

        // Without a scan result the connected flag stays false; the graph then shows no loading
        // dialog and disables Record and Freeze.
        assertFalse(Utils.isBlueToothConnected);
        assertFalse("no loading dialog", ShadowDialog.getLatestDialog().isShowing());
        assertFalse(graph.findViewById(R.id.recordButtonBackground).isEnabled());
        assertFalse(graph.findViewById(R.id.freezeButtonBackground).isEnabled());
    }
}
