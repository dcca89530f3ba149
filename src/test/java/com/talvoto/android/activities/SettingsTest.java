/*
 * Drives the Settings screen under Robolectric the way a user would: it clicks the switch,
 * checkbox, zoom buttons, seek bars and colour swatches, then checks what SaveSharedPreference
 * returns. It also opens GraphNewActivity through graph() to show the graph screen reads the same
 * stored values back. Reopening an activity with open() after a change proves the value was saved,
 * not just held by the view. The helpers pick and marked drive the colour dialog: pick opens it
 * from a swatch and can tap a tile and a button, and marked reports which of the twelve check
 * marks is shown.
 */
package com.talvoto.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Switch;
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
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Context used to read and write the preferences the screens share.
     */
    private final Context app = AppTestSupport.app();

    @Before
    public void setUp() {
        // Runs before every test; the checks of starting state (unchecked switch, empty HF colour)
        // assume no settings remain from another test.
        AppTestSupport.freshProcess();
    }

    private static Settings open() {
        // setup() takes the activity through create, start and resume, and idle() follows so the
        // tests read the views only after the screen has settled.
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        AppTestSupport.idle();
        return settings;
    }

    private static GraphNewActivity graph() {
        GraphNewActivity graph = Robolectric.buildActivity(GraphNewActivity.class).setup().get();
        AppTestSupport.idle();
        return graph;
    }

    private static int colorOf(View view) {
        // A background that is not a ColorDrawable throws ClassCastException here, which fails the
        // test.
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    /** Taps a swatch's tile, then the tile of the grid at index pick (0 for none), then the button. */
    private static AlertDialog pick(Settings settings, int tile, int pick, int button) {
        settings.findViewById(tile).performClick();
        AppTestSupport.idle();
        // Takes the newest dialog, so this only finds the dialog that the tile click just opened.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // A pick of 0 leaves the selection alone, which lets a caller read the mark the dialog
        // opens with.
        if (pick != 0) {
            dialog.findViewById(pick).performClick();
        }
        // A button of 0 leaves the dialog open so the caller can tap tiles and check marks before
        // closing it.
        if (button != 0) {
            dialog.getButton(button).performClick();
            AppTestSupport.idle();
        }
        return dialog;
    }

    private static int marked(Dialog dialog) {
        int[] marks = {R.id.imgColor1, R.id.imgColor2, R.id.imgColor3, R.id.imgColor4, R.id.imgColor5,
                R.id.imgColor6, R.id.imgColor7, R.id.imgColor8, R.id.imgColor9, R.id.imgColor10,
                R.id.imgColor11, R.id.imgColor12};
        int found = 0;
        for (int i = 0; i < marks.length; i++) {
            if (dialog.findViewById(marks[i]).getVisibility() == View.VISIBLE) {
                // found must still be 0 when a visible mark is met, so a second visible mark fails
                // the test; with only imgColor7 visible, i is 6 and 7 is returned.
                assertEquals("one mark only", 0, found);
                found = i + 1;
            }
        }
        return found;
    }

    @Test
    public void theSwitchDisablesAutoPairKeepingTheDefaultStethoscopeAndTheBoxHidesTheEcgGrid() {
        // Stores an address first so the test can show that disabling and re-enabling auto pair
        // keeps it.
        SaveSharedPreference.setPrefAutoPair(app, "00:11:22:33:44:02");
        Settings settings = open();
        Switch auto = settings.findViewById(R.id.swtAuto);
        CheckBox grid = settings.findViewById(R.id.cbECG);
        assertFalse(auto.isChecked());
        assertTrue(grid.isChecked());

        // One click on each flips both, so the stored grid value "1" goes with an unchecked box
        // and "0" with a checked one.
        auto.performClick();
        grid.performClick();
        assertTrue(SaveSharedPreference.getIsDisableAutoPair(app));
        assertEquals("1", SaveSharedPreference.getPrefEcgGrid(app));

        // A fresh activity must show the saved states, so the views are filled from preferences.
        settings = open();
        auto = settings.findViewById(R.id.swtAuto);
        grid = settings.findViewById(R.id.cbECG);
        assertTrue(auto.isChecked());
        assertFalse(grid.isChecked());
        auto.performClick();
        grid.performClick();
        assertFalse(SaveSharedPreference.getIsDisableAutoPair(app));
        assertEquals("00:11:22:33:44:02", SaveSharedPreference.getPrefAutoPair(app));
        assertEquals("0", SaveSharedPreference.getPrefEcgGrid(app));
    }

    @Test
    public void zoomStepsByPlusAndMinusAndSeekBarAndTheGraphReadsItBack() {
        Settings settings = open();
        SeekBar ecg = settings.findViewById(R.id.seekbarECG);
        SeekBar pcg = settings.findViewById(R.id.seekbarPCG);
        assertEquals(0, ecg.getProgress());

        settings.findViewById(R.id.imgECGPlus).performClick();
        // Two plus clicks from 0 still give 1, so the ECG zoom stops at 1; the two PCG minus
        // clicks below likewise stop at -1.
        settings.findViewById(R.id.imgECGPlus).performClick();
        assertEquals(1, ecg.getProgress());
        assertEquals("1", SaveSharedPreference.getPrefEcgZoom(app));
        settings.findViewById(R.id.imgPCGMinus).performClick();
        settings.findViewById(R.id.imgPCGMinus).performClick();
        assertEquals("-1", SaveSharedPreference.getPrefPcgZoom(app));
        settings.findViewById(R.id.imgPCGPlus).performClick();
        assertEquals("0", SaveSharedPreference.getPrefPcgZoom(app));
        settings.findViewById(R.id.imgECGMinus).performClick();
        assertEquals("0", SaveSharedPreference.getPrefEcgZoom(app));
        // Setting progress in code also stores it, so the bar's listener saves every change and
        // not just user drags; -1 being kept shows the bar's minimum is below zero.
        pcg.setProgress(1);
        ecg.setProgress(-1);
        assertEquals("1", SaveSharedPreference.getPrefPcgZoom(app));
        assertEquals("-1", SaveSharedPreference.getPrefEcgZoom(app));

        assertEquals(-1, ((SeekBar) open().findViewById(R.id.seekbarECG)).getProgress());
        GraphNewActivity graph = graph();
        // The graph's bars take the same stored zooms: ECG -1 and PCG (hsSeekBar) 1, and the PCG
        // gain label shows "1".
        assertEquals(-1, ((SeekBar) graph.findViewById(R.id.ecgSeekBar)).getProgress());
        assertEquals(1, ((SeekBar) graph.findViewById(R.id.hsSeekBar)).getProgress());
        assertEquals("1", ((TextView) graph.findViewById(R.id.pcgGainValue)).getText().toString());
    }

    @Test
    public void setStoresTheChosenColourCancelKeepsTheOldAndTheGraphDrawsWithIt() {
        Settings settings = open();
        assertEquals(app.getColor(R.color.hs_color), colorOf(settings.findViewById(R.id.tvColorPCG)));

        AlertDialog dialog = pick(settings, R.id.tvColorPCG, 0, 0);
        // With no stored colour, the PCG dialog marks the fourth tile.
        assertEquals(4, marked(dialog));
        dialog.findViewById(R.id.flColor7).performClick();
        // Tapping a tile moves the mark at once, before any button is pressed.
        assertEquals(7, marked(dialog));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();
        int seven = app.getColor(R.color.color7);
        // The resource id is stored as a decimal string, not the colour value, while both PCG
        // views show the resolved colour.
        assertEquals(String.valueOf(R.color.color7), SaveSharedPreference.getPrefPcgColor(app));
        assertEquals(seven, colorOf(settings.findViewById(R.id.tvColorPCG)));
        assertEquals(seven, colorOf(settings.findViewById(R.id.tvSelectedPCGColor)));
        // Reopening marks tile 7 from the stored id, and Negative closes it with no change.
        assertEquals(7, marked(pick(settings, R.id.tvColorPCG, 0, DialogInterface.BUTTON_NEGATIVE)));

        pick(settings, R.id.tvColorECG, R.id.flColor1, DialogInterface.BUTTON_POSITIVE);
        pick(settings, R.id.tvColorHF, R.id.flColor2, DialogInterface.BUTTON_NEGATIVE);
        // Negative after tapping tile 2 stores nothing, and the HF swatch keeps its orange
        // default.
        assertEquals("", SaveSharedPreference.getPrefHFColor(app));
        assertEquals(app.getColor(R.color.orange), colorOf(settings.findViewById(R.id.tvColorHF)));
        dialog = pick(settings, R.id.tvColorHF, 0, 0);
        // With no stored HF colour, the dialog marks the third tile.
        assertEquals(3, marked(dialog));
        dialog.findViewById(R.id.flColor11).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();
        int one = app.getColor(R.color.color1), eleven = app.getColor(R.color.color11);
        assertEquals(one, colorOf(settings.findViewById(R.id.tvSelectedECGColor)));
        assertEquals(eleven, colorOf(settings.findViewById(R.id.tvColorHF)));

        GraphNewActivity graph = graph();
        assertEquals(seven, colorOf(graph.findViewById(R.id.pcgColTV)));
        assertEquals(one, colorOf(graph.findViewById(R.id.ecgColTV)));
        assertEquals(eleven, colorOf(graph.findViewById(R.id.hsColTV)));
        // The line paints follow the same mapping: hsFormatter draws PCG, ecgFormatter ECG, and
        // murFormatter the HF colour.
        assertEquals(seven, graph.hsFormatter.getLinePaint().getColor());
        assertEquals(one, graph.ecgFormatter.getLinePaint().getColor());
        assertEquals(eleven, graph.murFormatter.getLinePaint().getColor());
    }

    @Test
    public void aColourIdStoredByAnEarlierBuildShowsTheDefaultColour() {
        // Writes the raw "pcgcolor" key in default shared preferences, a value other than
        // R.color.color7 itself; both screens are expected to fall back to hs_color for it.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("pcgcolor", String.valueOf(R.color.color7 | 0xffff)).commit();

        assertEquals(app.getColor(R.color.hs_color), colorOf(open().findViewById(R.id.tvColorPCG)));
        assertEquals(app.getColor(R.color.hs_color), graph().hsFormatter.getLinePaint().getColor());
    }

    @Test
    public void backOpensTheGraphScreen() {
        Settings settings = open();
        // Back starts GraphNewActivity and finishes Settings instead of just closing.
        settings.onBackPressed();

        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(GraphNewActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(settings.isFinishing());
    }
}
