/*
 * Shows a live stethoscope feed as scrolling traces and turns it into timed recordings or frozen
 * snapshots. Byte buffers arrive through OnReceivedAuscaltationData. Each byte carries a 2-bit
 * type and a 6-bit value: types 1 and 2 go straight into two heart-sound series on plot2, and
 * types 0 and 3 are paired into one smoothed ECG sample for plot. The isConnected, isFreeze and
 * isRecording flags decide whether a buffer is drawn and whether its values are appended to the
 * GlobalModule builders. onRecord and onFreeze store screen bitmaps in GlobalModule lists after a
 * site and posture dialog, and onRecord then starts PreviewScreenActivity.
 */
package com.talvoto.android.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.androidplot.util.Redrawer;
import com.androidplot.xy.AdvancedLineAndPointRenderer;
import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.StepMode;
import com.androidplot.xy.XYGraphWidget;
import com.androidplot.xy.XYPlot;
import com.talvoto.android.R;
import com.talvoto.android.beans.DataBean;
import com.talvoto.android.database.DatabaseHandler;
import com.talvoto.android.helper.BleService;
import com.talvoto.android.helper.ECGModel;
import com.talvoto.android.helper.GlobalModule;
import com.talvoto.android.helper.HDSharedInstance;
import com.talvoto.android.helper.ReceivedAuscaltationData;
import com.talvoto.android.helper.SaveSharedPreference;
import com.talvoto.android.helper.TextProgressBar;
import com.talvoto.android.helper.Utils;
import com.talvoto.android.helper.VerticalSeekBarNew;

import io.sentry.Sentry;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * Receives sample buffers as a ReceivedAuscaltationData and connection events as a
 * BleService.BluetoothEvents. onCreate stores this instance as HDSharedInstance's bluetoothevents,
 * and onStart passes it to bleService.setCallbackInterfaces whenever that service exists. The Yes
 * branch of onBackPressed clears bluetoothevents again.
 */
public class GraphNewActivity extends AppCompatActivity implements ReceivedAuscaltationData, BleService.BluetoothEvents {

    public static final String TAG = "GraphNewActivity";

    private View addStudyButtonBackground, exitStudyButtonBackground;
    private TextView tvAddStudy, tvFreez, tvLegendPCG, tvLegendECG, tvLegendHS;
    private ImageView hdImage, backImage, bluetoothImage, folderImage, settingImage;
    private ImageView recordImage, freezImage, addStudyImage;
    private TextProgressBar btnRecord;
    private TextView titleTxt, timeStampTxt, tvRecord, tvRecrd, ecgColTv, pcgColTv, hsColTV;
    private ConstraintLayout header;
    private LinearLayout llGraph;

    private View recordButtonBackground, freezeButtonBackground, unfreezeButtonBackground, reviewButtonBackground;

    /**
     * Holds the ECG trace, although it is looked up by R.id.plot2. plot2 is looked up by
     * R.id.plot1 and carries both heart-sound traces. setXYPlot gives each plot its own fixed
     * range and domain.
     */
    private XYPlot plot;
    private XYPlot plot2;

    /**
     * Sliding windows of plotted values. OnReceivedAuscaltationData appends to each model's data
     * list and drops index 0 once the matching index counter is full. hsSeries and murSeries both
     * draw on plot2.
     */
    ECGModel ecgSeries;
    ECGModel hsSeries;
    ECGModel murSeries;


    int iECGMPAIndex, iHSold, iMUROld;

    /**
     * ecgHashmap maps a "yyyy-MM-dd HH:mm:ss" string to the smoothed ECG samples stored during
     * that second, and its last five entries feed the 11-term average. A key is added the first
     * time a second sees a completed ECG sample.
     */
    HashMap<String, ArrayList<Integer>> ecgHashmap;
    HashMap<String, ArrayList<Integer>> hsHashmap;
    HashMap<String, ArrayList<Integer>> murHashmap;
    /**
     * Count the points appended to each series. Example for hsIndex with HS_MUR_Size 3282: the
     * first 3281 heart-sound points are appended while the counter climbs to 3281. From then on,
     * each new point removes index 0 before it is added, so the list length stays constant.
     */
    int ecgIndex =0, murIndex = 0, hsIndex = 0;
    /**
     * Window length and x-axis span for both heart-sound series on plot2. ECG_SIZE plays the same
     * part for the ECG series on plot.
     */
    int HS_MUR_Size = 3282;

    int ECG_SIZE = 3159;

    /**
     * The last five combined ECG samples before smoothing, with the oldest in ecgPoints1. They are
     * fields, so the shift in OnReceivedAuscaltationData carries them across buffers and across
     * seconds, while the stored history in ecgHashmap restarts each second.
     */
    int ecgPoints1 = 0, ecgPoints2 = 0, ecgPoints3 = 0, ecgPoints4 = 0, ecgPoints5 = 0;
    int hsPoints1 = 0, hsPoints2 = 0, hsPoints3 = 0, hsPoints4 = 0, hsPoints5 = 0;
    int murPoints1 = 0, murPoints2 = 0, murPoints3 = 0, murPoints4 = 0, murPoints5 = 0;

    int iHSTotalPoints = 640, iMURTotalPoints = 640, iECGTotalPoints = 660;

    LineAndPointFormatter ecgFormatter, hsFormatter, murFormatter;

    /**
     * One per plot. The data callback only changes the series lists, and these repaint the plots
     * on their own schedule. They are finished in onDestroy and in both buttons of the record
     * dialog.
     */
    private Redrawer redrawer, hsredrawer;
    /**
     * isRecording gates the appends to the three GlobalModule builders. isFreeze makes
     * OnReceivedAuscaltationData ignore whole buffers, so the traces stand still and the samples
     * that arrive while frozen are neither drawn nor recorded.
     */
    private boolean isRecording = false, isFreeze = false;

    /**
     * Gates plotting together with isFreeze. It is set only in OnReceivedAuscaltationData, when a
     * non-empty buffer arrives and there is either no loading dialog or one still showing. It is
     * cleared at the end of a recording.
     */
    private boolean isConnected = false;
    /**
     * Exists only when Bluetooth was already connected at onCreate. The user cannot cancel it, so
     * only the first non-empty buffer closes it.
     */
    private ProgressDialog loadScreenDialog;
    /**
     * Gain controls with the range -1 to 1. getHSValue and getECGValue read their progress for
     * every sample, so a change affects only the samples that follow, not points already plotted.
     */
    private VerticalSeekBarNew hsSeekBar, ecgSeekBar;
    private TextView hsGainValue, ecgGainValue, hsPlus, hsMinus, ecgPlus, ecgMinus;


    /**
     * Fixed y-ranges set in setXYPlot: plus or minus 32 for heart sounds and plus or minus 2048
     * for ECG.
     */
    int PCG_LOWER_BOUND, PCG_UPPER_BOUND;
    int ECG_LOWER_BOUND, ECG_UPPER_BOUND;

    int ECGZoomMinus = 8*8, ECGZoomPlus = 8*4, ECGZoom = 8*4;
    int ECGLowerZoomMinus = -64, ECGLowerZoomPlus = -32, ECGLowerZoom = -32;

    /**
     * Builds the live screen. GlobalModule.screens and savedScreens are replaced on every
     * creation, so captures from an earlier visit are dropped. The loading dialog is only created
     * when Bluetooth is already connected, and dismissing it is what enables plotting in
     * OnReceivedAuscaltationData; without it, the first data enables plotting.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_graph_new);

        // onRecord parses this preference with Integer.parseInt, so an empty value would throw
        // there. It is therefore seeded with ten seconds when nothing is stored.
        if (SaveSharedPreference.getPrefRecTime(GraphNewActivity.this).equalsIgnoreCase("")) {
            SaveSharedPreference.setPrefRecTime(GraphNewActivity.this, "10");
        }

        GlobalModule.screens = new ArrayList<>();
        GlobalModule.savedScreens = new ArrayList<>();

        if (Utils.isBlueToothConnected) {
            loadScreenProgressDialog();
        }

        // Routes connection events from the shared instance to this activity's events method,
        // which hands them to Utils together with bluetoothImage.
        HDSharedInstance.getInstance().bluetoothevents = GraphNewActivity.this;

        header = findViewById(R.id.header);
        hdImage = header.findViewById(R.id.hdLogoImageView);
        backImage = header.findViewById(R.id.backImageView);
        bluetoothImage = header.findViewById(R.id.bluetoothImageView);
        folderImage = header.findViewById(R.id.btnHistory);
        settingImage = header.findViewById(R.id.settingsImageView);
        titleTxt = header.findViewById(R.id.titleTextView);
        timeStampTxt = header.findViewById(R.id.timeStampTextView);

        btnRecord = findViewById(R.id.btnRecord);
        recordButtonBackground = findViewById(R.id.recordButtonBackground);
        freezeButtonBackground = findViewById(R.id.freezeButtonBackground);
        unfreezeButtonBackground = findViewById(R.id.unfreezeButtonBackground);
        addStudyButtonBackground = findViewById(R.id.addStudyButtonBackground);
        exitStudyButtonBackground = findViewById(R.id.exitStudyButtonBackground);
        reviewButtonBackground = findViewById(R.id.reviewButtonBackground);

        recordImage = findViewById(R.id.recordImageView);
        tvRecord = findViewById(R.id.tvRecord);
        freezImage = findViewById(R.id.freezeImageView);
        tvFreez = findViewById(R.id.tvFreeze);
        addStudyImage = findViewById(R.id.addStudyImageView);
        tvAddStudy = findViewById(R.id.tvAddStudy);
        tvRecrd = findViewById(R.id.recordingText);
        pcgColTv = findViewById(R.id.pcgColTV);
        tvLegendPCG = findViewById(R.id.tvLegendPCG);
        ecgColTv = findViewById(R.id.ecgColTV);
        tvLegendECG = findViewById(R.id.tvLegendECG);
        hsColTV = findViewById(R.id.hsColTV);
        tvLegendHS = findViewById(R.id.tvLegendHS);

        hsSeekBar=findViewById(R.id.hsSeekBar);
        hsGainValue=findViewById(R.id.pcgGainValue);

        ecgSeekBar=findViewById(R.id.ecgSeekBar);
        ecgGainValue=findViewById(R.id.ecgGainValue);

        // The header swaps the back arrow for the history button and its label.
        backImage.setVisibility(View.GONE);
        folderImage.setVisibility(View.VISIBLE);
        header.findViewById(R.id.historyTextView).setVisibility(View.VISIBLE);

        // The database handler is shared through GlobalModule and is created here only if it is
        // still null.
        if (GlobalModule.databaseHandler == null) {
            GlobalModule.databaseHandler = new DatabaseHandler(GraphNewActivity.this);
        }
        // Without a selected patient, the title and timestamp are hidden. With one, the title
        // shows the first and last name, and the timestamp comes from that patient's last stored
        // record.
        if (GlobalModule.sPatientId == null || GlobalModule.sPatientId.equalsIgnoreCase("")) {
            titleTxt.setVisibility(View.GONE);
            timeStampTxt.setVisibility(View.GONE);
        } else {
            titleTxt.setText(GlobalModule.sFirstName + " " + GlobalModule.sLastName);
            DataBean dataBean = GlobalModule.databaseHandler.getLastRecord(GlobalModule.sPatientId);
            timeStampTxt.setText(dataBean.getsTime());
        }

        llGraph = findViewById(R.id.llGraph);
        plot = findViewById(R.id.plot2);
        plot2 = findViewById(R.id.plot1);

        // Both plots get grid lines every 25 pixels in both directions, in the grid colour. Their
        // backgrounds are made transparent, so the layout behind shows through.
        plot.setDomainStep(StepMode.INCREMENT_BY_PIXELS, 25);
        plot.setRangeStep(StepMode.INCREMENT_BY_PIXELS, 25);
        plot.getGraph().getDomainGridLinePaint().setColor(getResources().getColor(R.color.grid_color));
        plot.getGraph().getRangeGridLinePaint().setColor(getResources().getColor(R.color.grid_color));

        plot2.setDomainStep(StepMode.INCREMENT_BY_PIXELS, 25);
        plot2.setRangeStep(StepMode.INCREMENT_BY_PIXELS, 25);
        plot2.getGraph().getDomainGridLinePaint().setColor(getResources().getColor(R.color.grid_color));
        plot2.getGraph().getRangeGridLinePaint().setColor(getResources().getColor(R.color.grid_color));

        XYGraphWidget graph = plot.getGraph();
        plot.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        plot.getBorderPaint().setColor(Color.TRANSPARENT);
        plot.getBackgroundPaint().setColor(Color.TRANSPARENT);
        graph.getBackgroundPaint().setColor(Color.TRANSPARENT);
        graph.getGridBackgroundPaint().setColor(Color.TRANSPARENT);

        XYGraphWidget graphHs = plot2.getGraph();

        // plot2 gets a border colour parsed from an #AARRGGBB string, while plot keeps a
        // transparent border.
        int color2 = Color.parseColor("#fff8e3e0");
        plot2.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        plot2.getBorderPaint().setColor(color2);
        plot2.getBackgroundPaint().setColor(Color.TRANSPARENT);
        graphHs.getBackgroundPaint().setColor(Color.TRANSPARENT);
        graphHs.getGridBackgroundPaint().setColor(Color.TRANSPARENT);

        // handleSeekBarChange runs before setXYPlot, so the saved gains are already on the seek
        // bars when the series and redrawers are created.
        handleSeekBarChange();
        setXYPlot();

        settingImage.setOnClickListener(v -> {
            Intent settings = new Intent(GraphNewActivity.this, Settings.class);
            startActivity(settings);
        });

        // Utils.toggleBluetooth runs first, and the button states follow the flag it leaves
        // behind. When connected, record, freeze and add study become active. Otherwise they are
        // greyed out, and the add-study icon picks its grey variant by whether the label currently
        // reads the add_study string.
        bluetoothImage.setOnClickListener(v -> {

            Utils.toggleBluetooth(bluetoothImage, GraphNewActivity.this);
            if (Utils.isBlueToothConnected) {
                tvRecord.setTextColor(getResources().getColor(R.color.black));
                recordImage.setImageResource(R.drawable.oval);
                recordButtonBackground.setEnabled(true);
                tvFreez.setTextColor(getResources().getColor(R.color.black));
                freezImage.setImageResource(R.drawable.ic_pause);
                freezeButtonBackground.setEnabled(true);
                tvAddStudy.setTextColor(getResources().getColor(R.color.black));
                addStudyButtonBackground.setEnabled(true);
            } else {

                tvRecord.setTextColor(getResources().getColor(R.color.btn_disabled));
                recordImage.setImageResource(R.drawable.oval_disabled);
                btnRecord.setEnabled(false);
                freezeButtonBackground.setEnabled(false);
                recordButtonBackground.setEnabled(false);
                tvFreez.setTextColor(getResources().getColor(R.color.btn_disabled));
                freezImage.setImageResource(R.drawable.ic_pause_disable);

                if (tvAddStudy.getText().toString().equals(getResources().getString(R.string.add_study))) {
                    addStudyImage.setImageResource(R.drawable.add_study_dis);
                } else {
                    addStudyImage.setImageResource(R.drawable.exit_study_grey);
                }
                tvAddStudy.setTextColor(getResources().getColor(R.color.btn_disabled));
            }
        });

        // A selected patient shows exit study in place of add study, and onExitStudy switches them
        // back.
        if (GlobalModule.sPatientId.equalsIgnoreCase("")) {
            addStudyButtonBackground.setVisibility(View.VISIBLE);
            exitStudyButtonBackground.setVisibility(View.GONE);
        } else {
            exitStudyButtonBackground.setVisibility(View.VISIBLE);
            addStudyButtonBackground.setVisibility(View.GONE);
        }

        // The colour preferences give a colour resource id as a string, not a colour value. The
        // string is parsed with Integer.parseInt and resolved through getColor. An empty value
        // falls back to the default resource. addSeries reads the same preferences, so each legend
        // swatch matches its trace.
        if (SaveSharedPreference.getPrefPcgColor(this).equalsIgnoreCase("")) {
            pcgColTv.setBackgroundColor(getColor(R.color.hs_color));
        } else {
            pcgColTv.setBackgroundColor(getColor(Integer.parseInt(SaveSharedPreference.getPrefPcgColor(GraphNewActivity.this))));
        }
        if (SaveSharedPreference.getPrefEcgColor(this).equalsIgnoreCase("")) {
            ecgColTv.setBackgroundColor(getColor(R.color.ecgColor));
        } else {
            ecgColTv.setBackgroundColor(getColor(Integer.parseInt(SaveSharedPreference.getPrefEcgColor(GraphNewActivity.this))));
        }
        if (SaveSharedPreference.getPrefHFColor(this).equalsIgnoreCase("")) {
            hsColTV.setBackgroundColor(getColor(R.color.orange));
        } else {
            hsColTV.setBackgroundColor(getColor(Integer.parseInt(SaveSharedPreference.getPrefHFColor(GraphNewActivity.this))));
        }
    }

    /**
     * Starts a timed recording that lasts the number of seconds stored in the record-time
     * preference, which onCreate defaults to "10". The preference must parse as an int. The three
     * recording builders are replaced here, and data is only appended to them while isRecording is
     * true. The legend and action buttons are hidden and the header buttons disabled for the whole
     * recording, and the progress bar takes their place.
     */
    public void onRecord(View view) {

        pcgColTv.setVisibility(View.GONE);
        tvLegendPCG.setVisibility(View.GONE);
        ecgColTv.setVisibility(View.GONE);
        tvLegendECG.setVisibility(View.GONE);
        hsColTV.setVisibility(View.GONE);
        tvLegendHS.setVisibility(View.GONE);

        settingImage.setEnabled(false);
        bluetoothImage.setEnabled(false);
        addStudyButtonBackground.setVisibility(View.GONE);
        freezeButtonBackground.setVisibility(View.GONE);
        recordButtonBackground.setVisibility(View.GONE);
        exitStudyButtonBackground.setVisibility(View.GONE);
        btnRecord.setVisibility(View.VISIBLE);
        tvRecrd.setVisibility(View.VISIBLE);

        // Example: the preference "10" gives the progress bar a maximum of 10 steps of one second
        // each.
        final int iRecordTime = Integer.parseInt(SaveSharedPreference.getPrefRecTime(GraphNewActivity.this));
        btnRecord.setMax(iRecordTime);
        isRecording = true;
        GlobalModule.ecgBuilder = new StringBuilder();
        GlobalModule.hsBuilder = new StringBuilder();
        GlobalModule.murBuild = new StringBuilder();
        // A one-element array lets the anonymous Runnable count ticks, since a captured local must
        // stay effectively final.
        final int[] iCompletedSecs = {0};

        // Handler() binds to the calling thread's looper, so every tick and the closing dialog run
        // on the UI thread that handled the click.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {


                // Trace with iRecordTime 10: ticks 1 to 10 advance the bar to 10. A screenshot is
                // taken at progress 5, but not at 10, because 10 is not below the limit. Tick 11
                // takes the else branch and its closing screenshot. With 30 seconds, screenshots
                // fall at 5, 10, 15, 20 and 25, plus the closing one, which reaches the cap of six
                // when savedScreens started empty.
                if (++iCompletedSecs[0] <= iRecordTime) {
                    btnRecord.setProgress(btnRecord.getProgress() + 1);

                    if (btnRecord.getProgress() > 0 && btnRecord.getProgress() % 5 == 0) {
                        if (btnRecord.getProgress() < iRecordTime && GlobalModule.savedScreens.size() < 6) {
                            takeRecordingScreenshot();
                        }
                    }
                    // Reposts itself one second later. The chain ends only when the else branch
                    // runs and stops reposting.
                    handler.postDelayed(this, 1000);
                } else {
                    if (GlobalModule.savedScreens.size() < 6) {
                        takeRecordingScreenshot();
                    }
                    // Clearing isRecording stops the builders. Clearing isConnected pauses the
                    // plots only if loadScreenDialog exists; if not, the next buffer sets it again.
                    isRecording = false;
                    isConnected = false;
                    // Asks for the listening site and the patient's posture before the recording
                    // is handed on.
                    final AlertDialog adExp = new AlertDialog.Builder(GraphNewActivity.this).create();

                    LayoutInflater inflater = LayoutInflater.from(GraphNewActivity.this);
                    final View dialogView = inflater.inflate(R.layout.select_position, null);


                    // One-element arrays let the click listeners store the choices. If the user
                    // picks nothing, both stay "" and are still sent as extras.
                    final String[] sPosition = {""};

                    final String[] sPosture = {""};

                    final TextView tvA = dialogView.findViewById(R.id.tvA);
                    final TextView tvP = dialogView.findViewById(R.id.tvP);
                    final TextView tvT = dialogView.findViewById(R.id.tvT);
                    final TextView tvV1 = dialogView.findViewById(R.id.tvV1);
                    final TextView tvV2 = dialogView.findViewById(R.id.tvV2);
                    final TextView tvM = dialogView.findViewById(R.id.tvM);
                    final TextView tvV6 = dialogView.findViewById(R.id.tvV6);
                    final TextView tvV3 = dialogView.findViewById(R.id.tvV3);
                    final TextView tvV5 = dialogView.findViewById(R.id.tvV5);
                    final TextView tvV4 = dialogView.findViewById(R.id.tvV4);

                    final RadioButton rbSitting = dialogView.findViewById(R.id.rbSitting);
                    final RadioButton rbStanding = dialogView.findViewById(R.id.rbStanding);
                    final RadioButton rbLeftLateral = dialogView.findViewById(R.id.rbLeftLateral);
                    final RadioButton rbRightLateral = dialogView.findViewById(R.id.rbRightLateral);
                    final RadioButton rbSupine = dialogView.findViewById(R.id.rbSupine);

                    CheckBox cbDontShow = dialogView.findViewById(R.id.cbDontShow);

                    // Each posture button clears all five and then re-checks itself, so the five
                    // act as one exclusive group whatever the layout defines. sPosture holds the
                    // label of the last one clicked.
                    rbSupine.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            rbSitting.setChecked(false);
                            rbStanding.setChecked(false);
                            rbLeftLateral.setChecked(false);
                            rbRightLateral.setChecked(false);
                            rbSupine.setChecked(false);

                            rbSupine.setChecked(true);
                            sPosture[0] = "Supine";
                        }
                    });

                    rbRightLateral.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            rbSitting.setChecked(false);
                            rbStanding.setChecked(false);
                            rbLeftLateral.setChecked(false);
                            rbRightLateral.setChecked(false);
                            rbSupine.setChecked(false);

                            rbRightLateral.setChecked(true);
                            sPosture[0] = "Right Lateral";
                        }
                    });

                    rbLeftLateral.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            rbSitting.setChecked(false);
                            rbStanding.setChecked(false);
                            rbLeftLateral.setChecked(false);
                            rbRightLateral.setChecked(false);
                            rbSupine.setChecked(false);

                            rbLeftLateral.setChecked(true);
                            sPosture[0] = "Left Lateral";
                        }
                    });

                    rbStanding.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            rbSitting.setChecked(false);
                            rbStanding.setChecked(false);
                            rbLeftLateral.setChecked(false);
                            rbRightLateral.setChecked(false);
                            rbSupine.setChecked(false);

                            rbStanding.setChecked(true);
                            sPosture[0] = "Standing";
                        }
                    });

                    rbSitting.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            rbSitting.setChecked(false);
                            rbStanding.setChecked(false);
                            rbLeftLateral.setChecked(false);
                            rbRightLateral.setChecked(false);
                            rbSupine.setChecked(false);

                            rbSitting.setChecked(true);
                            sPosture[0] = "Sitting";
                        }
                    });

                    // Each site label resets all ten labels to the plain border and then
                    // highlights itself. V1 to V6 use the red drawable, and Mitral, Tricuspid,
                    // Pulmonic and Aortic use the black one. sPosition keeps the name of the last
                    // label clicked.
                    tvV4.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            tvA.setBackground(getDrawable(R.drawable.round_black_border));
                            tvP.setBackground(getDrawable(R.drawable.round_black_border));
                            tvT.setBackground(getDrawable(R.drawable.round_black_border));
                            tvV1.setBackground(getDrawable(R.drawable.round_black_border));
                            tvV2.setBackground(getDrawable(R.drawable.round_black_border));
                            tvM.setBackground(getDrawable(R.drawable.round_black_border));
                            tvV6.setBackground(getDrawable(R.drawable.round_black_border));
                            tvV3.setBackground(getDrawable(R.drawable.round_black_border));
                            tvV5.setBackground(getDrawable(R.drawable.round_black_border));
                            tvV4.setBackground(getDrawable(R.drawable.round_black_border));

                            tvV4.setBackground(getDrawable(R.drawable.round_color_red));
                            sPosition[0] = "V4";
                        }
                    });

                    tvV5.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            tvA.setBackground(getDrawable(R.drawable.round_black_border));
                            tvP.setBackground(getDrawable(R.drawable.round_black_border));
                            tvT.setBackground(getDrawable(R.drawable.round_black_border));
                            tvV1.setBackground(getDrawable(R.drawable.round_black_border));
                            tvV2.setBackground(getDrawable(R.drawable.round_black_border));
                            tvM.setBackground(getDrawable(R.drawable.round_black_border));
                            tvV6.setBackground(getDrawable(R.drawable.round_black_border));
                            tvV3.setBackground(getDrawable(R.drawable.round_black_border));
                            tvV5.setBackground(getDrawable(R.drawable.round_black_border));
                            tvV4.setBackground(getDrawable(R.drawable.round_black_border));

                            tvV5.setBackground(getDrawable(R.drawable.round_color_red));
                            sPosition[0] = "V5";
                        }
                    });

                    tvV3.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            tvA.setBackground(getDrawable(R.drawable.round_black_border));
                            tvP.setBackground(getDrawable(R.drawable.round_black_border));
                            tvT.setBackground(getDrawable(R.drawable.round_black_border));
                            tvV1.setBackground(getDrawable(R.drawable.round_black_border));
                            tvV2.setBackground(getDrawable(R.drawable.round_black_border));
                            tvM.setBackground(getDrawable(R.drawable.round_black_border));
                            tvV6.setBackground(getDrawable(R.drawable.round_black_border));
                            tvV3.setBackground(getDrawable(R.drawable.round_black_border));
                            tvV5.setBackground(getDrawable(R.drawable.round_black_border));
                            tvV4.setBackground(getDrawable(R.drawable.round_black_border));

                            tvV3.setBackground(getDrawable(R.drawable.round_color_red));
                            sPosition[0] = "V3";
                        }
                    });

                    tvV6.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            tvA.setBackground(getDrawable(R.drawable.round_black_border));
                            tvP.setBackground(getDrawable(R.drawable.round_black_border));
                            tvT.setBackground(getDrawable(R.drawable.round_black_border));
                            tvV1.setBackground(getDrawable(R.drawable.round_black_border));
                            tvV2.setBackground(getDrawable(R.drawable.round_black_border));
                            tvM.setBackground(getDrawable(R.drawable.round_black_border));
                            tvV6.setBackground(getDrawable(R.drawable.round_black_border));
                            tvV3.setBackground(getDrawable(R.drawable.round_black_border));
                            tvV5.setBackground(getDrawable(R.drawable.round_black_border));
                            tvV4.setBackground(getDrawable(R.drawable.round_black_border));

                            tvV6.setBackground(getDrawable(R.drawable.round_color_red));
                            sPosition[0] = "V6";
                        }
                    });

                    tvM.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            tvA.setBackground(getDrawable(R.drawable.round_black_border));
                            tvP.setBackground(getDrawable(R.drawable.round_black_border));
                            tvT.setBackground(getDrawable(R.drawable.round_black_border));
                            tvV1.setBackground(getDrawable(R.drawable.round_black_border));
                            tvV2.setBackground(getDrawable(R.drawable.round_black_border));
                            tvM.setBackground(getDrawable(R.drawable.round_black_border));
                            tvV6.setBackground(getDrawable(R.drawable.round_black_border));
                            tvV3.setBackground(getDrawable(R.drawable.round_black_border));
                            tvV5.setBackground(getDrawable(R.drawable.round_black_border));
                            tvV4.setBackground(getDrawable(R.drawable.round_black_border));

                            tvM.setBackground(getDrawable(R.drawable.round_color_black));
                            sPosition[0] = "Mitral";
                        }
                    });

                    tvV2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            tvA.setBackground(getDrawable(R.drawable.round_black_border));
                            tvP.setBackground(getDrawable(R.drawable.round_black_border));
                            tvT.setBackground(getDrawable(R.drawable.round_black_border));
                            tvV1.setBackground(getDrawable(R.drawable.round_black_border));
                            tvV2.setBackground(getDrawable(R.drawable.round_black_border));
                            tvM.setBackground(getDrawable(R.drawable.round_black_border));
                            tvV6.setBackground(getDrawable(R.drawable.round_black_border));
                            tvV3.setBackground(getDrawable(R.drawable.round_black_border));
                            tvV5.setBackground(getDrawable(R.drawable.round_black_border));
                            tvV4.setBackground(getDrawable(R.drawable.round_black_border));

                            tvV2.setBackground(getDrawable(R.drawable.round_color_red));
                            sPosition[0] = "V2";
                        }
                    });

                    tvV1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            tvA.setBackground(getDrawable(R.drawable.round_black_border));
                            tvP.setBackground(getDrawable(R.drawable.round_black_border));
                            tvT.setBackground(getDrawable(R.drawable.round_black_border));
                            tvV1.setBackground(getDrawable(R.drawable.round_black_border));
                            tvV2.setBackground(getDrawable(R.drawable.round_black_border));
                            tvM.setBackground(getDrawable(R.drawable.round_black_border));
                            tvV6.setBackground(getDrawable(R.drawable.round_black_border));
                            tvV3.setBackground(getDrawable(R.drawable.round_black_border));
                            tvV5.setBackground(getDrawable(R.drawable.round_black_border));
                            tvV4.setBackground(getDrawable(R.drawable.round_black_border));

                            tvV1.setBackground(getDrawable(R.drawable.round_color_red));
                            sPosition[0] = "V1";
                        }
                    });

                    tvT.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            tvA.setBackground(getDrawable(R.drawable.round_black_border));
                            tvP.setBackground(getDrawable(R.drawable.round_black_border));
                            tvT.setBackground(getDrawable(R.drawable.round_black_border));
                            tvV1.setBackground(getDrawable(R.drawable.round_black_border));
                            tvV2.setBackground(getDrawable(R.drawable.round_black_border));
                            tvM.setBackground(getDrawable(R.drawable.round_black_border));
                            tvV6.setBackground(getDrawable(R.drawable.round_black_border));
                            tvV3.setBackground(getDrawable(R.drawable.round_black_border));
                            tvV5.setBackground(getDrawable(R.drawable.round_black_border));
                            tvV4.setBackground(getDrawable(R.drawable.round_black_border));

                            tvT.setBackground(getDrawable(R.drawable.round_color_black));
                            sPosition[0] = "Tricuspid";
                        }
                    });

                    tvP.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            tvA.setBackground(getDrawable(R.drawable.round_black_border));
                            tvP.setBackground(getDrawable(R.drawable.round_black_border));
                            tvT.setBackground(getDrawable(R.drawable.round_black_border));
                            tvV1.setBackground(getDrawable(R.drawable.round_black_border));
                            tvV2.setBackground(getDrawable(R.drawable.round_black_border));
                            tvM.setBackground(getDrawable(R.drawable.round_black_border));
                            tvV6.setBackground(getDrawable(R.drawable.round_black_border));
                            tvV3.setBackground(getDrawable(R.drawable.round_black_border));
                            tvV5.setBackground(getDrawable(R.drawable.round_black_border));
                            tvV4.setBackground(getDrawable(R.drawable.round_black_border));

                            tvP.setBackground(getDrawable(R.drawable.round_color_black));
                            sPosition[0] = "Pulmonic";
                        }
                    });

                    tvA.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            tvA.setBackground(getDrawable(R.drawable.round_black_border));
                            tvP.setBackground(getDrawable(R.drawable.round_black_border));
                            tvT.setBackground(getDrawable(R.drawable.round_black_border));
                            tvV1.setBackground(getDrawable(R.drawable.round_black_border));
                            tvV2.setBackground(getDrawable(R.drawable.round_black_border));
                            tvM.setBackground(getDrawable(R.drawable.round_black_border));
                            tvV6.setBackground(getDrawable(R.drawable.round_black_border));
                            tvV3.setBackground(getDrawable(R.drawable.round_black_border));
                            tvV5.setBackground(getDrawable(R.drawable.round_black_border));
                            tvV4.setBackground(getDrawable(R.drawable.round_black_border));

                            tvA.setBackground(getDrawable(R.drawable.round_color_black));
                            sPosition[0] = "Aortic";
                        }
                    });

                    // Save stops both redrawers, keeps plotting off and opens the preview with the
                    // site under "position" and the posture under "poture". The receiving screen
                    // must read those exact keys. The builders and savedScreens are left in
                    // GlobalModule, and this activity finishes.
                    adExp.setButton(AlertDialog.BUTTON_POSITIVE, "Save", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            adExp.dismiss();

                            // redrawer and hsredrawer are created together in setXYPlot, so
                            // checking one stands for both.
                            if (GraphNewActivity.this.redrawer != null) {
                                GraphNewActivity.this.redrawer.finish();
                                hsredrawer.finish();
                            }

                            isConnected = false;

                            Intent i = new Intent(GraphNewActivity.this, PreviewScreenActivity.class);
                            i.putExtra("position", sPosition[0]);
                            i.putExtra("poture", sPosture[0]);
                            startActivity(i);
                            finish();
                        }
                    });

                    // Cancel discards the take by restarting this same activity with its own
                    // intent and finishing the current one. The new onCreate empties screens and
                    // savedScreens, and the next onRecord replaces the builders.
                    adExp.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            adExp.dismiss();

                            if (GraphNewActivity.this.redrawer != null) {
                                GraphNewActivity.this.redrawer.finish();
                                hsredrawer.finish();
                            }


                            Intent i = getIntent();
                            startActivity(i);
                            finish();
                        }
                    });
                    adExp.setView(dialogView);
                    // Neither back nor a touch outside closes this dialog, so one of the two
                    // buttons always decides what happens to the recording.
                    adExp.setCanceledOnTouchOutside(false);
                    adExp.setCancelable(false);
                    // The tick chain keeps running regardless of the activity's lifecycle. Showing
                    // a dialog on an activity that is already finishing can fail, so the dialog is
                    // skipped in that case.
                    if(!isFinishing()) {
                        adExp.show();
                    }
                }
            }
        }, 1000);
    }

    /**
     * With no patient selected, the history button opens the patient list directly. With a
     * patient, it first asks to leave the current study.
     */
    public void onHistory(View view) {

        if (GlobalModule.sPatientId.equalsIgnoreCase("")) {
            Intent iPatient = new Intent(GraphNewActivity.this, ListPatient.class);
            startActivity(iPatient);
        } else {
            diplayExitStudyAlertDialog(GraphNewActivity.this, false);
        }
    }

    /**
     * When confirmed, clears the current patient's id and names from GlobalModule, then opens
     * Settings if isSettings is set and the patient list otherwise. The confirming action sits on
     * the negative button, which has the yes label. The positive button, with the no label, only
     * closes the dialog. Within this class it is called only with isSettings false.
     */
    public void diplayExitStudyAlertDialog(Activity activity, final boolean isSettings) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(activity.getResources().getString(R.string.exit_existing_study))
                .setCancelable(false)
                .setNegativeButton(activity.getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        GlobalModule.sPatientId = "";
                        GlobalModule.sFirstName = "";
                        GlobalModule.sLastName = "";
                        if (isSettings) {
                            startActivity(new Intent(GraphNewActivity.this, Settings.class));
                        } else {
                            startActivity(new Intent(GraphNewActivity.this, ListPatient.class));
                        }

                        dialog.dismiss();
                    }
                })
                .setPositiveButton(activity.getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();

    }

    /**
     * Screenshot for recording
     */
    private void takeRecordingScreenshot() {
        try {
            // Lays the graph container out at its measured size and renders it through the view
            // drawing cache. The bitmap is stored in savedScreens without any position or posture.
            llGraph.setDrawingCacheEnabled(true);
            llGraph.layout(0, 0, llGraph.getMeasuredWidth(), llGraph.getMeasuredHeight());
            llGraph.buildDrawingCache(true);
            Bitmap b = Bitmap.createBitmap(llGraph.getDrawingCache());
            llGraph.setDrawingCacheEnabled(false); // clear drawing cache

            DataBean dataBean = new DataBean();
            dataBean.setBmScreenGraph(b);
            // onRecord counts savedScreens against its limit of six.
            GlobalModule.savedScreens.add(dataBean);

        } catch (Throwable e) {
            e.printStackTrace();
            Sentry.captureMessage("Graph Activity :" + e.getMessage());
        }
    }

    /**
     * Load screen progress dialog
     */
    private void loadScreenProgressDialog() {
        // It cannot be cancelled, so it stays up until OnReceivedAuscaltationData dismisses it on
        // the first non-empty buffer. If no data arrives, it remains on screen.
        loadScreenDialog = new ProgressDialog(GraphNewActivity.this);
        loadScreenDialog.setIndeterminate(false);
        loadScreenDialog.setCancelable(false);
        loadScreenDialog.setMessage(getResources().getString(R.string.graph_loading_text));
        loadScreenDialog.show();
    }


    /**
     * Runs on every return to this screen, so the callback registration and the button states are
     * refreshed after other screens have changed the connection.
     */
    @Override
    protected void onStart() {
        super.onStart();

        Utils.setBlueToothIcon(bluetoothImage);

        // The BLE service may not exist yet. In that case registration waits for a later onStart.
        if (HDSharedInstance.getInstance().bleService != null) {
            HDSharedInstance.getInstance().bleService.setCallbackInterfaces(this);
        }
        // The button states mirror the Bluetooth click handler in onCreate: active when connected,
        // and greyed and disabled otherwise.
        if (Utils.isBlueToothConnected) {
            Utils.isDataReceievePause = true;
            tvRecord.setTextColor(getResources().getColor(R.color.black));
            recordImage.setImageResource(R.drawable.oval);
            recordButtonBackground.setEnabled(true);

            tvFreez.setTextColor(getResources().getColor(R.color.black));
            freezImage.setImageResource(R.drawable.ic_pause);
            freezeButtonBackground.setEnabled(true);

        } else {
            tvRecord.setTextColor(getResources().getColor(R.color.btn_disabled));
            btnRecord.setEnabled(false);
            freezeButtonBackground.setEnabled(false);
            recordButtonBackground.setEnabled(false);

            tvFreez.setTextColor(getResources().getColor(R.color.btn_disabled));
            freezImage.setImageResource(R.drawable.ic_pause_disable);
            freezeButtonBackground.setEnabled(false);
            if (tvAddStudy.getText().toString().equals(getResources().getString(R.string.add_study))) {
                addStudyImage.setImageResource(R.drawable.add_study_dis);
            } else {
                addStudyImage.setImageResource(R.drawable.exit_study_grey);
            }
            tvAddStudy.setTextColor(getResources().getColor(R.color.btn_disabled));
            addStudyButtonBackground.setEnabled(false);
        }


    }

    /**
     * Back, review and add study leave without the record dialog, so the redrawers stop here;
     * one left running outlives its plot.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        redrawer.finish();
        hsredrawer.finish();
    }

    /**
     * Steps the heart-sound gain up by one and holds at the maximum of 1, so 0 goes to 1 and 1
     * stays 1. The label and the saved preference follow. The seek bar's own listener also fires
     * when the value really changes and saves the same value.
     */
    public void hsPlusClick(View view) {

        if (hsSeekBar.getProgress()==1) {
            hsSeekBar.setProgress(1);
        } else {
            hsSeekBar.setProgress(hsSeekBar.getProgress() + 1);
        }
        hsGainValue.setText(""+hsSeekBar.getProgress());

        SaveSharedPreference.setPrefPcgZoom(GraphNewActivity.this, ""+hsSeekBar.getProgress());
    }

    /**
     * Steps the heart-sound gain down and holds at -1, so 1 goes to 0 and 0 goes to -1.
     */
    public void hsMinusClick(View view) {

        if (hsSeekBar.getProgress()==-1) {
            hsSeekBar.setProgress(-1);
        } else {
            hsSeekBar.setProgress(hsSeekBar.getProgress() - 1);
        }
        hsGainValue.setText(""+hsSeekBar.getProgress());

        SaveSharedPreference.setPrefPcgZoom(GraphNewActivity.this, ""+hsSeekBar.getProgress());
    }

    /**
     * Same stepping, clamping and saving as hsPlusClick, applied to the ECG gain.
     */
    public void ecgPlusClick(View view) {

        if (ecgSeekBar.getProgress()==1) {
            ecgSeekBar.setProgress(1);
        } else {
            ecgSeekBar.setProgress(ecgSeekBar.getProgress() + 1);
        }
        ecgGainValue.setText(""+ecgSeekBar.getProgress());

        SaveSharedPreference.setPrefEcgZoom(GraphNewActivity.this, ""+ecgSeekBar.getProgress());
    }

    /**
     * Counterpart of ecgPlusClick, holding at -1.
     */
    public void ecgMinusClick(View view) {

        if (ecgSeekBar.getProgress()==-1) {
            ecgSeekBar.setProgress(-1);
        } else {
            ecgSeekBar.setProgress(ecgSeekBar.getProgress() - 1);
        }
        ecgGainValue.setText(""+ecgSeekBar.getProgress());

        SaveSharedPreference.setPrefEcgZoom(GraphNewActivity.this, ""+ecgSeekBar.getProgress());

    }


    /**
     * Seek bar change listeners
     */
    private void handleSeekBarChange() {
        // SeekBar.setMin needs API level 26. Together with setMax, it limits both bars to -1, 0
        // and 1.
        hsSeekBar.setMin(-1);
        hsSeekBar.setMax(1);

        ecgSeekBar.setMin(-1);
        ecgSeekBar.setMax(1);

        // A saved gain is restored with Integer.parseInt, and an empty preference means the
        // neutral gain of 0.
        if (SaveSharedPreference.getPrefEcgZoom(GraphNewActivity.this).equalsIgnoreCase("")) {
            ecgSeekBar.setProgress(0);
        }
        else{
            ecgSeekBar.setProgress(Integer.parseInt(SaveSharedPreference.getPrefEcgZoom(GraphNewActivity.this)));
        }
        if (SaveSharedPreference.getPrefPcgZoom(GraphNewActivity.this).equalsIgnoreCase("")) {
            hsSeekBar.setProgress(0);
        } else {
            hsSeekBar.setProgress(Integer.parseInt(SaveSharedPreference.getPrefPcgZoom(GraphNewActivity.this)));
        }
        // The labels are filled once here. After that, the listeners and the plus and minus
        // handlers keep them in step.
        hsGainValue.setText(""+hsSeekBar.getProgress());
        ecgGainValue.setText(""+ecgSeekBar.getProgress());

        hsSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

                // Snaps the progress to exactly -1, 0 or 1 and saves it. getHSValue
                // compares against these exact values.
                if (hsSeekBar.getProgress()<0) {
                    // Within the range -1 to 1, the value is already one of these three, so
                    // setProgress writes an unchanged value and the listener is not called again.
                    hsSeekBar.setProgress(-1);
                }
                else if (hsSeekBar.getProgress()>0) {
                    hsSeekBar.setProgress(1);
                }
                else {
                    hsSeekBar.setProgress(0);
                }
                hsGainValue.setText(""+hsSeekBar.getProgress());
                SaveSharedPreference.setPrefPcgZoom(GraphNewActivity.this, ""+hsSeekBar.getProgress());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        ecgSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

                // Same snapping as the heart-sound bar. getECGValue checks only the sign, so 0
                // stays the middle step of 1.4.
                if (ecgSeekBar.getProgress()<0) {
                    ecgSeekBar.setProgress(-1);
                }
                else if (ecgSeekBar.getProgress()>0) {
                    ecgSeekBar.setProgress(1);
                }
                else {
                    ecgSeekBar.setProgress(0);
                }
                ecgGainValue.setText(""+ecgSeekBar.getProgress());
                SaveSharedPreference.setPrefEcgZoom(GraphNewActivity.this, ""+ecgSeekBar.getProgress());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

    }

    /**
     * Set and add series of graph
     */
    private void setXYPlot() {

        // Each model is sized to its window: ECG_SIZE for ECG and HS_MUR_Size for both heart-sound
        // series.
        ecgSeries = new ECGModel(ECG_SIZE, 200);
        hsSeries = new ECGModel(HS_MUR_Size, 200);
        murSeries = new ECGModel(HS_MUR_Size, 200);

        ecgHashmap = new HashMap<>();
        hsHashmap = new HashMap<>();
        murHashmap = new HashMap<>();

        // The heart-sound range matches getHSValue at neutral gain, where a 6-bit value of 0 to 63
        // becomes -32 to 31. The ECG range matches getECGValue at a negative gain, where a
        // combined sample of 0 to 4095 becomes -2048 to 2047. Higher gains can push values past
        // these fixed bounds; for example, value 63 at gain 1 gives 31 times 1.4, or 43.4.
        PCG_LOWER_BOUND = -32;
        PCG_UPPER_BOUND = 32;
        ECG_LOWER_BOUND = -256*8;
        ECG_UPPER_BOUND = 256*8;

        // FIXED boundaries keep the axes still while the data scrolls. The domain spans exactly
        // the window length, so a full window fills the width.
        plot.setRangeBoundaries(ECG_LOWER_BOUND, ECG_UPPER_BOUND, BoundaryMode.FIXED);
        plot.setDomainBoundaries(0, ECG_SIZE, BoundaryMode.FIXED);

        plot2.setRangeBoundaries(PCG_LOWER_BOUND, PCG_UPPER_BOUND, BoundaryMode.FIXED);
        plot2.setDomainBoundaries(0, HS_MUR_Size, BoundaryMode.FIXED);



        // Attach the series models to their renderers
        ecgSeries.start(new WeakReference<>(plot.getRenderer(AdvancedLineAndPointRenderer.class)));
        // Both heart-sound models attach to the same renderer of plot2.
        hsSeries.start(new WeakReference<>(plot2.getRenderer(AdvancedLineAndPointRenderer.class)));
        murSeries.start(new WeakReference<>(plot2.getRenderer(AdvancedLineAndPointRenderer.class)));

        // The value 5 caps each plot at five redraws per second, however fast data arrives, and
        // true starts redrawing immediately.
        redrawer = new Redrawer(plot, 5, true);
        hsredrawer = new Redrawer(plot2, 5, true);

        addSeries();
    }

    /**
     * Add series
     */
    private void addSeries() {

        if (SaveSharedPreference.getPrefEcgColor(this).equalsIgnoreCase("")) {

            ecgFormatter = new LineAndPointFormatter(getColor(R.color.ecgColor), null,
                    null,null);
        }
        else {
            ecgFormatter = new LineAndPointFormatter(getColor(Integer.parseInt(SaveSharedPreference.getPrefEcgColor(GraphNewActivity.this))), null,
                    null,null);
        }
        // The lines are widened to 1.5, and the null vertex, fill and label arguments mean the
        // traces draw as bare lines.
        Paint paint = ecgFormatter.getLinePaint();
        paint.setStrokeWidth(1.5f);
        ecgFormatter.setLinePaint(paint);

        if (SaveSharedPreference.getPrefPcgColor(this).equalsIgnoreCase("")) {
            hsFormatter = new LineAndPointFormatter(getColor(R.color.hs_color), null,
                    null,null);
        }
        else {
            hsFormatter = new LineAndPointFormatter(getColor(Integer.parseInt(SaveSharedPreference.getPrefPcgColor(GraphNewActivity.this))), null,
                    null,null);
        }
        Paint paintHs = hsFormatter.getLinePaint();
        paintHs.setStrokeWidth(1.5f);
        hsFormatter.setLinePaint(paintHs);

        if (SaveSharedPreference.getPrefHFColor(this).equalsIgnoreCase("")) {
            murFormatter = new LineAndPointFormatter(getColor(R.color.orange), null,
                    null,null);
        }
        else {
            murFormatter = new LineAndPointFormatter(getColor(Integer.parseInt(SaveSharedPreference.getPrefHFColor(GraphNewActivity.this))), null,
                    null,null);
        }
        Paint paintMur = murFormatter.getLinePaint();
        paintMur.setStrokeWidth(1.5f);
        murFormatter.setLinePaint(paintMur);

        // The ECG series goes to plot, and both heart-sound series go to plot2, each with its own
        // formatter.
        plot.addSeries(ecgSeries, ecgFormatter);
        plot2.addSeries(hsSeries, hsFormatter);
        plot2.addSeries(murSeries, murFormatter);
    }

    /**
     * Decodes one buffer byte by byte. Each sample is gain-scaled into its model's sliding window
     * and, while recording, its unscaled value is appended to the matching GlobalModule builder,
     * one value per line. Nothing is plotted while frozen or before isConnected is set.
     */
    @Override
    public void OnReceivedAuscaltationData(final byte[] bytes) {

        try {
            // A screen opened before the stethoscope was connected has no loading dialog; its
            // first data starts the plots as the dialog's closing would.
            if (bytes.length != 0) {
                if (loadScreenDialog == null || loadScreenDialog.isShowing()) {

                    isConnected = true;
                    if (loadScreenDialog != null) {
                        loadScreenDialog.dismiss();
                    }
                }
            }

            // Buffers skipped here are not kept. After an unfreeze, the traces continue with the
            // next buffer.
            if (!isFreeze && isConnected) {

                // One timestamp per buffer, at whole-second resolution, serves as the ecgHashmap
                // key for every ECG sample in the buffer.
                Date date = new Date() ;
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String sTime = dateFormat.format(date);

                // checkSamp and the two ECG halves are locals, so an ECG pair split across two
                // buffers is not joined. A type-3 byte at the start of a buffer combines with a
                // low part of 0.
                int type[] = new int[1];
                boolean checkSamp = false;
                int mpaPoints1 = 0, mpaPoints2 = 0;

                for (byte b : bytes) {

                    // Low two bits give the sample type, the upper six bits the value
                    type[0]=b & 0b00000011;
                    // b is widened with its sign before the shift, and the mask keeps six bits, so
                    // the sign makes no difference. Example: the byte 0b11111101 (-3) has type 1;
                    // -3 >> 2 is -1, the cast keeps -1, and -1 & 63 gives 63.
                    int val = (byte) (b >> 2);
                    val = val & 63;


                    if (type[0] == 0x00)
                    {
                        // Holds the low part of the next ECG sample. A second type-0 byte that
                        // arrives before the type-3 byte replaces it.
                        mpaPoints1 = val;
                    } else if (type[0] == 0x01) {

                        // The plotted value is gain-scaled, while the builder below receives the
                        // raw value of 0 to 63.
                        double dPoints = getHSValue(val);

                        if (hsIndex < (HS_MUR_Size - 1)) {
                            hsIndex++;
                            hsSeries.data.add(dPoints);
                        } else {
                            hsSeries.data.remove(0);
                            hsSeries.data.add(dPoints);
                        }

                        if (isRecording) {
                            GlobalModule.hsBuilder.append(val).append("\n");
                        }
                    } else if (type[0] == 0x02) {

                        double dPoints = getHSValue(val);

                        // Same window rule as the heart-sound series, using its own counter.
                        if (murIndex < (HS_MUR_Size - 1)) {
                            murIndex++;
                            murSeries.data.add(dPoints);
                        } else {
                            murSeries.data.remove(0);
                            murSeries.data.add(dPoints);
                        }
                        if (isRecording) {
                            GlobalModule.murBuild.append(val).append("\n");
                        }
                    } else if (type[0] == 0x03) {
                        // The type-3 byte completes the ECG sample and triggers the block below in
                        // this same iteration.
                        checkSamp = true;
                        mpaPoints2 = val;
                    }
                    if (checkSamp) {

                        Set<String> keys = ecgHashmap.keySet();
                        List<String> list = new ArrayList<>(keys);
                        Collections.sort(list);

                        // Combine the two parts into one ECG sample
                        mpaPoints1 |= (0x03 & mpaPoints2) << 6;
                        // Example: a low part of 5 and a type-3 value of 46. The low two bits of
                        // 46, which are 2, go above the six low bits, giving 5 | 128 = 133. Then
                        // 46 >> 2 = 11 becomes the high byte, 11 << 8 = 2816, and the result is
                        // 2816 | 133 = 2949. Any pair yields a value from 0 to 4095.
                        mpaPoints2 >>= 2;
                        mpaPoints2 = (0x00FF & mpaPoints2) << 8;
                        mpaPoints2 = 0x00FF & mpaPoints1 | mpaPoints2;

                        // sTime is taken once per buffer at whole-second resolution, so every
                        // sample of one buffer lands in the same list. A new second starts a new,
                        // empty list, and the smoothing below then restarts.
                        if (!ecgHashmap.containsKey(sTime)) {
                            ecgHashmap.put(sTime, new ArrayList<Integer>());
                        }

                        // Shifts the raw-sample window before smoothing, so ecgPoints5 is this
                        // sample before averaging.
                        ecgPoints1 = ecgPoints2;
                        ecgPoints2 = ecgPoints3;
                        ecgPoints3 = ecgPoints4;
                        ecgPoints4 = ecgPoints5;
                        ecgPoints5 = mpaPoints2;

                        // A sample is averaged only once the current second's list holds more than
                        // five values, so the first six samples of each second pass through raw.
                        // The sum has 11 terms: the five raw samples, the last five stored
                        // results, and mpaPoints2, which still holds this raw sample, so that
                        // sample counts twice. Example: raw 2000, 2000, 2000, 2000 and 2200, five
                        // stored values of 2000, and the current 2200 give 22400 / 11, which
                        // truncates to 2036.
                        if (ecgHashmap.get(sTime).size() > 5) {
                            mpaPoints2 = Integer.parseInt((ecgPoints1 + ecgPoints2 + ecgPoints3 + ecgPoints4 + ecgPoints5 +
                                    ecgHashmap.get(sTime).get(ecgHashmap.get(sTime).size() - 5) +
                                    ecgHashmap.get(sTime).get(ecgHashmap.get(sTime).size() - 4) +
                                    ecgHashmap.get(sTime).get(ecgHashmap.get(sTime).size() - 3) +
                                    ecgHashmap.get(sTime).get(ecgHashmap.get(sTime).size() - 2) +
                                    ecgHashmap.get(sTime).get(ecgHashmap.get(sTime).size() - 1) + mpaPoints2) / 11 + "");
                        }
                        // The stored value is the smoothed one, so later averages build on earlier
                        // results.
                        ecgHashmap.get(sTime).add(mpaPoints2);

                        // Scaled by the ECG gain for display, while the builder below keeps the
                        // unscaled value of 0 to 4095.
                        double dPoints1 = getECGValue(mpaPoints2);

                        if (ecgIndex < (ECG_SIZE - 1)) {
                            ecgIndex++;
                            ecgSeries.data.add(dPoints1);
                        } else {
                            ecgSeries.data.remove(0);
                            ecgSeries.data.add(dPoints1);
                        }
                        if (isRecording) {
                            GlobalModule.ecgBuilder.append(mpaPoints2).append("\n");
                        }

                        // Cleared so the block runs again only on the next type-3 byte.
                        checkSamp = false;
                    }
                } //End of for loop
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            Sentry.captureMessage("Graph Activity :" + e.getMessage());
        }
    }

    /**
     * Centres a 6-bit value on 32 and applies the heart-sound gain: divided by 1.4 at -1,
     * multiplied by 1.4 at 1, and unchanged at 0 or any other value. Example, value 50: 12.86 at
     * -1, 18 at 0 and 25.2 at 1.
     */
    private double getHSValue(int val) {

        double dVal1 = 0;

        if (hsSeekBar.getProgress()==-1) {
            dVal1 = (val - 32)/1.4;
        }
        else if (hsSeekBar.getProgress()==1) {
            dVal1 = (val - 32) * 1.4;
        }
        else {
            dVal1 = (val - 32);
        }
        return dVal1;
    }

    /**
     * Centres a combined ECG sample on 2048 and scales it by the sign of the ECG gain: times 1
     * when negative, times 1.4 at 0, and times 2.4 when positive. Example, 2949: 901, 1261.4 or
     * 2162.4, the last beyond the fixed upper bound of 2048.
     */
    private double getECGValue(int val) {

        double dVal1 = 0;
        if (ecgSeekBar.getProgress()<0) {
            dVal1 = (val - 256*8);
        }
        else if (ecgSeekBar.getProgress()>0) {
            dVal1 = (val - 256*8)*2.4;
        }
        else {
            dVal1 = (val - 256*8)*1.4;
        }

        return dVal1;
    }

    /**
     * Click listener for freeze button
     */
    public void onFreeze(View view) {
        isFreeze = true;
        recordButtonBackground.setVisibility(View.GONE);
        freezeButtonBackground.setVisibility(View.GONE);
        reviewButtonBackground.setVisibility(View.VISIBLE);
        unfreezeButtonBackground.setVisibility(View.VISIBLE);

        // Uses the same layout and the same selection behaviour as the dialog at the end of
        // onRecord.
        final AlertDialog adExp = new AlertDialog.Builder(this).create();

        LayoutInflater inflater = LayoutInflater.from(this);
        final View dialogView = inflater.inflate(R.layout.select_position, null);

        final String[] sPosition = {""};

        final String[] sPosture = {""};

        final TextView tvA = dialogView.findViewById(R.id.tvA);
        final TextView tvP = dialogView.findViewById(R.id.tvP);
        final TextView tvT = dialogView.findViewById(R.id.tvT);
        final TextView tvV1 = dialogView.findViewById(R.id.tvV1);
        final TextView tvV2 = dialogView.findViewById(R.id.tvV2);
        final TextView tvM = dialogView.findViewById(R.id.tvM);
        final TextView tvV6 = dialogView.findViewById(R.id.tvV6);
        final TextView tvV3 = dialogView.findViewById(R.id.tvV3);
        final TextView tvV5 = dialogView.findViewById(R.id.tvV5);
        final TextView tvV4 = dialogView.findViewById(R.id.tvV4);

        final RadioButton rbSitting = dialogView.findViewById(R.id.rbSitting);
        final RadioButton rbStanding = dialogView.findViewById(R.id.rbStanding);
        final RadioButton rbLeftLateral = dialogView.findViewById(R.id.rbLeftLateral);
        final RadioButton rbRightLateral = dialogView.findViewById(R.id.rbRightLateral);
        final RadioButton rbSupine = dialogView.findViewById(R.id.rbSupine);
        CheckBox cbDontShow = dialogView.findViewById(R.id.cbDontShow);

        rbSupine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rbSitting.setChecked(false);
                rbStanding.setChecked(false);
                rbLeftLateral.setChecked(false);
                rbRightLateral.setChecked(false);
                rbSupine.setChecked(false);

                rbSupine.setChecked(true);
                sPosture[0] = "Supine";
            }
        });
        rbRightLateral.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rbSitting.setChecked(false);
                rbStanding.setChecked(false);
                rbLeftLateral.setChecked(false);
                rbRightLateral.setChecked(false);
                rbSupine.setChecked(false);

                rbRightLateral.setChecked(true);
                sPosture[0] = "Right Lateral";
            }
        });
        rbLeftLateral.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rbSitting.setChecked(false);
                rbStanding.setChecked(false);
                rbLeftLateral.setChecked(false);
                rbRightLateral.setChecked(false);
                rbSupine.setChecked(false);

                rbLeftLateral.setChecked(true);
                sPosture[0] = "Left Lateral";
            }
        });
        rbStanding.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rbSitting.setChecked(false);
                rbStanding.setChecked(false);
                rbLeftLateral.setChecked(false);
                rbRightLateral.setChecked(false);
                rbSupine.setChecked(false);

                rbStanding.setChecked(true);
                sPosture[0] = "Standing";
            }
        });
        rbSitting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rbSitting.setChecked(false);
                rbStanding.setChecked(false);
                rbLeftLateral.setChecked(false);
                rbRightLateral.setChecked(false);
                rbSupine.setChecked(false);

                rbSitting.setChecked(true);
                sPosture[0] = "Sitting";
            }
        });

        tvV4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tvA.setBackground(getDrawable(R.drawable.round_black_border));
                tvP.setBackground(getDrawable(R.drawable.round_black_border));
                tvT.setBackground(getDrawable(R.drawable.round_black_border));
                tvV1.setBackground(getDrawable(R.drawable.round_black_border));
                tvV2.setBackground(getDrawable(R.drawable.round_black_border));
                tvM.setBackground(getDrawable(R.drawable.round_black_border));
                tvV6.setBackground(getDrawable(R.drawable.round_black_border));
                tvV3.setBackground(getDrawable(R.drawable.round_black_border));
                tvV5.setBackground(getDrawable(R.drawable.round_black_border));
                tvV4.setBackground(getDrawable(R.drawable.round_black_border));

                tvV4.setBackground(getDrawable(R.drawable.round_color_red));
                sPosition[0] = "V4";
            }
        });

        tvV5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tvA.setBackground(getDrawable(R.drawable.round_black_border));
                tvP.setBackground(getDrawable(R.drawable.round_black_border));
                tvT.setBackground(getDrawable(R.drawable.round_black_border));
                tvV1.setBackground(getDrawable(R.drawable.round_black_border));
                tvV2.setBackground(getDrawable(R.drawable.round_black_border));
                tvM.setBackground(getDrawable(R.drawable.round_black_border));
                tvV6.setBackground(getDrawable(R.drawable.round_black_border));
                tvV3.setBackground(getDrawable(R.drawable.round_black_border));
                tvV5.setBackground(getDrawable(R.drawable.round_black_border));
                tvV4.setBackground(getDrawable(R.drawable.round_black_border));

                tvV5.setBackground(getDrawable(R.drawable.round_color_red));
                sPosition[0] = "V5";
            }
        });

        tvV3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tvA.setBackground(getDrawable(R.drawable.round_black_border));
                tvP.setBackground(getDrawable(R.drawable.round_black_border));
                tvT.setBackground(getDrawable(R.drawable.round_black_border));
                tvV1.setBackground(getDrawable(R.drawable.round_black_border));
                tvV2.setBackground(getDrawable(R.drawable.round_black_border));
                tvM.setBackground(getDrawable(R.drawable.round_black_border));
                tvV6.setBackground(getDrawable(R.drawable.round_black_border));
                tvV3.setBackground(getDrawable(R.drawable.round_black_border));
                tvV5.setBackground(getDrawable(R.drawable.round_black_border));
                tvV4.setBackground(getDrawable(R.drawable.round_black_border));

                tvV3.setBackground(getDrawable(R.drawable.round_color_red));
                sPosition[0] = "V3";
            }
        });

        tvV6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tvA.setBackground(getDrawable(R.drawable.round_black_border));
                tvP.setBackground(getDrawable(R.drawable.round_black_border));
                tvT.setBackground(getDrawable(R.drawable.round_black_border));
                tvV1.setBackground(getDrawable(R.drawable.round_black_border));
                tvV2.setBackground(getDrawable(R.drawable.round_black_border));
                tvM.setBackground(getDrawable(R.drawable.round_black_border));
                tvV6.setBackground(getDrawable(R.drawable.round_black_border));
                tvV3.setBackground(getDrawable(R.drawable.round_black_border));
                tvV5.setBackground(getDrawable(R.drawable.round_black_border));
                tvV4.setBackground(getDrawable(R.drawable.round_black_border));

                tvV6.setBackground(getDrawable(R.drawable.round_color_red));
                sPosition[0] = "V6";
            }
        });

        tvM.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tvA.setBackground(getDrawable(R.drawable.round_black_border));
                tvP.setBackground(getDrawable(R.drawable.round_black_border));
                tvT.setBackground(getDrawable(R.drawable.round_black_border));
                tvV1.setBackground(getDrawable(R.drawable.round_black_border));
                tvV2.setBackground(getDrawable(R.drawable.round_black_border));
                tvM.setBackground(getDrawable(R.drawable.round_black_border));
                tvV6.setBackground(getDrawable(R.drawable.round_black_border));
                tvV3.setBackground(getDrawable(R.drawable.round_black_border));
                tvV5.setBackground(getDrawable(R.drawable.round_black_border));
                tvV4.setBackground(getDrawable(R.drawable.round_black_border));

                tvM.setBackground(getDrawable(R.drawable.round_color_black));
                sPosition[0] = "Mitral";
            }
        });

        tvV2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tvA.setBackground(getDrawable(R.drawable.round_black_border));
                tvP.setBackground(getDrawable(R.drawable.round_black_border));
                tvT.setBackground(getDrawable(R.drawable.round_black_border));
                tvV1.setBackground(getDrawable(R.drawable.round_black_border));
                tvV2.setBackground(getDrawable(R.drawable.round_black_border));
                tvM.setBackground(getDrawable(R.drawable.round_black_border));
                tvV6.setBackground(getDrawable(R.drawable.round_black_border));
                tvV3.setBackground(getDrawable(R.drawable.round_black_border));
                tvV5.setBackground(getDrawable(R.drawable.round_black_border));
                tvV4.setBackground(getDrawable(R.drawable.round_black_border));

                tvV2.setBackground(getDrawable(R.drawable.round_color_red));
                sPosition[0] = "V2";
            }
        });

        tvV1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tvA.setBackground(getDrawable(R.drawable.round_black_border));
                tvP.setBackground(getDrawable(R.drawable.round_black_border));
                tvT.setBackground(getDrawable(R.drawable.round_black_border));
                tvV1.setBackground(getDrawable(R.drawable.round_black_border));
                tvV2.setBackground(getDrawable(R.drawable.round_black_border));
                tvM.setBackground(getDrawable(R.drawable.round_black_border));
                tvV6.setBackground(getDrawable(R.drawable.round_black_border));
                tvV3.setBackground(getDrawable(R.drawable.round_black_border));
                tvV5.setBackground(getDrawable(R.drawable.round_black_border));
                tvV4.setBackground(getDrawable(R.drawable.round_black_border));

                tvV1.setBackground(getDrawable(R.drawable.round_color_red));
                sPosition[0] = "V1";
            }
        });

        tvT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tvA.setBackground(getDrawable(R.drawable.round_black_border));
                tvP.setBackground(getDrawable(R.drawable.round_black_border));
                tvT.setBackground(getDrawable(R.drawable.round_black_border));
                tvV1.setBackground(getDrawable(R.drawable.round_black_border));
                tvV2.setBackground(getDrawable(R.drawable.round_black_border));
                tvM.setBackground(getDrawable(R.drawable.round_black_border));
                tvV6.setBackground(getDrawable(R.drawable.round_black_border));
                tvV3.setBackground(getDrawable(R.drawable.round_black_border));
                tvV5.setBackground(getDrawable(R.drawable.round_black_border));
                tvV4.setBackground(getDrawable(R.drawable.round_black_border));

                tvT.setBackground(getDrawable(R.drawable.round_color_black));
                sPosition[0] = "Tricuspid";
            }
        });

        tvP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tvA.setBackground(getDrawable(R.drawable.round_black_border));
                tvP.setBackground(getDrawable(R.drawable.round_black_border));
                tvT.setBackground(getDrawable(R.drawable.round_black_border));
                tvV1.setBackground(getDrawable(R.drawable.round_black_border));
                tvV2.setBackground(getDrawable(R.drawable.round_black_border));
                tvM.setBackground(getDrawable(R.drawable.round_black_border));
                tvV6.setBackground(getDrawable(R.drawable.round_black_border));
                tvV3.setBackground(getDrawable(R.drawable.round_black_border));
                tvV5.setBackground(getDrawable(R.drawable.round_black_border));
                tvV4.setBackground(getDrawable(R.drawable.round_black_border));

                tvP.setBackground(getDrawable(R.drawable.round_color_black));
                sPosition[0] = "Pulmonic";
            }
        });

        tvA.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tvA.setBackground(getDrawable(R.drawable.round_black_border));
                tvP.setBackground(getDrawable(R.drawable.round_black_border));
                tvT.setBackground(getDrawable(R.drawable.round_black_border));
                tvV1.setBackground(getDrawable(R.drawable.round_black_border));
                tvV2.setBackground(getDrawable(R.drawable.round_black_border));
                tvM.setBackground(getDrawable(R.drawable.round_black_border));
                tvV6.setBackground(getDrawable(R.drawable.round_black_border));
                tvV3.setBackground(getDrawable(R.drawable.round_black_border));
                tvV5.setBackground(getDrawable(R.drawable.round_black_border));
                tvV4.setBackground(getDrawable(R.drawable.round_black_border));

                tvA.setBackground(getDrawable(R.drawable.round_color_black));
                sPosition[0] = "Aortic";
            }
        });

        // The snapshot is taken from the frozen graph through Utils.loadBitmapFromView and stored
        // with the chosen posture and site, either of which may still be "". In this class,
        // screens is reset only in onCreate, so repeated freezes add more entries.
        adExp.setButton(AlertDialog.BUTTON_POSITIVE, "Save", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                Bitmap bitmap = Utils.loadBitmapFromView(llGraph);
                DataBean dataBean = new DataBean();
                dataBean.setBmScreenGraph(bitmap);
                dataBean.setsPosture(sPosture[0]);
                dataBean.setsPosition(sPosition[0]);
                GlobalModule.screens.add(dataBean);
                adExp.dismiss();
            }
        });

        // Cancel restores live plotting and the normal buttons, just as unFreeze does.
        adExp.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                isFreeze = false;
                reviewButtonBackground.setVisibility(View.GONE);
                recordButtonBackground.setVisibility(View.VISIBLE);
                freezeButtonBackground.setVisibility(View.VISIBLE);
                unfreezeButtonBackground.setVisibility(View.GONE);

                adExp.dismiss();
            }
        });
        adExp.setView(dialogView);
        adExp.show();

    }

    /**
     * Click listener to unfreeze the screen
     */
    public void unFreeze(View view) {
        isFreeze = false;
        reviewButtonBackground.setVisibility(View.GONE);
        recordButtonBackground.setVisibility(View.VISIBLE);
        freezeButtonBackground.setVisibility(View.VISIBLE);
        unfreezeButtonBackground.setVisibility(View.GONE);
    }

    /**
     * Review button click listener
     */
    public void onReview(View view) {
        Intent i = new Intent(GraphNewActivity.this, ReviewActivity.class);
        startActivity(i);
        finish();
    }

    /**
     * Offers a new or an existing patient, and both choices finish this activity. The
     * existing-patient list learns its purpose from the "for" extra set to "study". Cancel only
     * closes the dialog.
     */
    public void onAddStudy(View view) {

        final AlertDialog adExp = new AlertDialog.Builder(GraphNewActivity.this).create();
        LayoutInflater inflater = LayoutInflater.from(GraphNewActivity.this);
        final View dialogView = inflater.inflate(R.layout.select_patient, null);

        LinearLayout llNew = dialogView.findViewById(R.id.llNewPatient);
        LinearLayout llExisting = dialogView.findViewById(R.id.llExisting);

        llNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent i = new Intent(GraphNewActivity.this, AddPatient.class);
                startActivity(i);
                finish();
            }
        });

        llExisting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent i = new Intent(GraphNewActivity.this, ListPatient.class);
                i.putExtra("for", "study");
                startActivity(i);
                finish();
            }
        });

        adExp.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                adExp.dismiss();
            }
        });
        adExp.setView(dialogView);
        adExp.show();
    }

    /**
     * On Yes, the patient globals and savedScreens are emptied and the add-study button returns,
     * while GlobalModule.screens keeps its snapshots. The activity stays open. AlertDialog closes
     * itself after a button click, so the dismiss under No has the same effect as doing nothing.
     */
    public void onExitStudy(View view) {

        final AlertDialog adExp = new AlertDialog.Builder(GraphNewActivity.this).create();
        adExp.setMessage("Do you want to exit current patient?");
        adExp.setButton(AlertDialog.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                GlobalModule.sPatientId = "";
                GlobalModule.sFirstName = "";
                GlobalModule.sLastName = "";
                GlobalModule.savedScreens = new ArrayList<>();

                addStudyButtonBackground.setVisibility(View.VISIBLE);
                exitStudyButtonBackground.setVisibility(View.GONE);
                
                if (titleTxt != null) {
                    titleTxt.setText("");
                    timeStampTxt.setText("");
                }
            }
        });

        adExp.setButton(AlertDialog.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                adExp.dismiss();
            }
        });

        adExp.show();
    }

    @Override
    public void onBackPressed() {
        final AlertDialog adExp = new AlertDialog.Builder(GraphNewActivity.this).create();
        adExp.setMessage("Are you sure you want to close the App?");
        adExp.setButton(AlertDialog.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                HDSharedInstance.getInstance().bluetoothevents = null;
                if (HDSharedInstance.getInstance().bleService.getSerialManager() != null) {
                    HDSharedInstance.getInstance().bleService.getSerialManager().disconnect();
                    HDSharedInstance.getInstance().bleService.setSerialManager(null);
                }
                finish();
            }
        });

        adExp.setButton(AlertDialog.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                adExp.dismiss();
            }
        });

        adExp.show();
    }


    /**
     * Bluetooth event callback
     */
    @Override
    public void events(String event) {
        Utils.handleBluetoothEvents(event, GraphNewActivity.this, bluetoothImage);
    }


    /**
     * Draws a trace in one colour, fading the line out over the trailSize points behind the
     * latest one.
     */
    public static class MyFadeFormatter extends AdvancedLineAndPointRenderer.Formatter {

        /**
         * Number of points over which the trace fades to invisible.
         */
        private final int trailSize;

        public MyFadeFormatter(int trailSize, int color) {
            this.trailSize = trailSize;
            getLinePaint().setColor(color);
        }

        /**
         * Computes how many points thisIndex lies behind latestIndex, wrapping around the end of
         * the series, and lowers the alpha in proportion. Example with trailSize 100, seriesSize
         * 1000 and latestIndex 10: index 5 is 5 behind, giving alpha 242, and index 990 wraps to
         * 20 behind, giving 204. Points 100 or more behind get alpha 0, and a trailSize of 0 gives
         * alpha 0 everywhere. The same Paint object is changed and returned on every call.
         */
        @Override
        public Paint getLinePaint(int thisIndex, int latestIndex, int seriesSize) {
            int offset = thisIndex > latestIndex ? latestIndex + (seriesSize - thisIndex) : latestIndex - thisIndex;
            int alpha = (int) (255 - offset * 255f / trailSize);
            getLinePaint().setAlpha(Math.max(alpha, 0));
            return getLinePaint();
        }
    }
}
