/*
 * Shows saved graph screenshots one page at a time. Whether a record id arrives in the intent
 * decides the mode: the user either edits position and posture and saves a fresh capture, or plays
 * back a stored record. onCreate takes ECG, HS and MUR sample text from GlobalModule builders; the
 * save handler writes it to files, rawToWave mixes HS and MUR into an 8-bit mono WAV, the
 * screenshots become JPEGs, and databaseHandler.addRecord stores the paths. iPage holds the paging
 * state and plotGraph renders it from GlobalModule.savedScreens. uploadToServer sends the paths
 * collected in filePaths to Firebase Storage, and the last file's callback calls updateData, which
 * writes one Firestore document.
 */
package com.talvoto.android.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.androidplot.xy.AdvancedLineAndPointRenderer;
import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.XYGraphWidget;
import com.androidplot.xy.XYPlot;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.talvoto.android.R;
import com.talvoto.android.beans.DataBean;
import com.talvoto.android.helper.ECGModelArray;
import com.talvoto.android.helper.GlobalModule;
import com.talvoto.android.helper.SaveSharedPreference;

import io.sentry.Sentry;
import io.sentry.android.core.SentryLogcatAdapter;
import io.sentry.instrumentation.file.SentryFileInputStream;
import io.sentry.instrumentation.file.SentryFileOutputStream;
import io.sentry.instrumentation.file.SentryFileReader;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * State is shared with the rest of the app through GlobalModule static fields. savedScreens
 * supplies the page bitmaps, sPatientId, sFirstName and sLastName choose the patient for a save,
 * databaseHandler stores and loads records, and mSerialManager is disconnected on some exits. An
 * empty sPatientId means no patient has been chosen yet.
 */
public class SavedGraph extends AppCompatActivity {

    /**
     * The activity itself, kept so inner listeners can pass a Context.
     */
    Context context;
    /**
     * plot carries the ECG series and plot2 carries HS and MUR; plot is bound to the layout view
     * with id plot2 and plot2 to plot1, so field names and view ids are crossed.
     */
    private XYPlot plot, plot2;
    /**
     * Built with TIME_INTERVAL and 200 and later started against a plot renderer; ecgSeries feeds
     * plot, while the other two share plot2.
     */
    ECGModelArray ecgSeries, hsSeries, murSeries;
    /**
     * One formatter per series, each built with TIME_INTERVAL and a colour chosen from
     * preferences, with the legend icon turned off.
     */
    GraphNewActivity.MyFadeFormatter hsFormatter, ecgFormatter, murFormatter;
    HashMap<String, ArrayList<Integer>> ecgHashmap, hsHashmap, murHashmap;
    int graphIndex = 0, murIndex = 0, hsIndex = 0;
    /**
     * Width of the x axis for both plots, which run from 0 to 3200, and the first argument given
     * to every series and formatter.
     */
    int TIME_INTERVAL = 3200;
    int KEY_SIZE = 5;
    boolean isRecording = false;
    boolean isFreeze = false;
    boolean isConnected = false;
    /**
     * Current y-axis range of plot, driven by seekBarECG; both pairs start at -32..32 and become
     * -64..64 only when their seek bar reads -1.
     */
    int ECG_LOWER_BOUND, ECG_UPPER_BOUND;
    int PCG_LOWER_BOUND, PCG_UPPER_BOUND;
    /**
     * Action buttons. In record mode only previous record, next record and replay show; in capture
     * mode edit, discard, page previous, page next and save show instead, so the two sets never
     * appear together.
     */
    LinearLayout llGraph, llEdit, llPrevious, llNext, llSave, llDiscard, llARExit, llNextRecord, llPreviousRecord, llReplay;
    TextView tvPosition, tvPosture, tvName, tvDate, tvPage;
    int MY_PERMISSIONS_REQUEST = 1;
    SeekBar seekBarPCG, seekBarECG;
    int SCREEN_RECORD_REQUEST_CODE = 2;
    ImageView imgECGPlus, imgECGMinus, imgPCGPlus, imgPCGMinus, imgGraph;
    /**
     * One-based page into GlobalModule.savedScreens, kept in 1..size by the Next and Previous
     * handlers and the timer; plotGraph reads element iPage - 1.
     */
    int iPage = 1;
    /**
     * ECG zoom presets. Progress -1 uses ECGLowerZoomMinus..ECGZoomMinus, that is -64..64 and a
     * flatter trace, while 0 and +1 both use -32..32.
     */
    int ECGZoomMinus = 64;
    int ECGZoomPlus = 32;
    int ECGZoom = 32;
    int ECGLowerZoomMinus = -64;
    int ECGLowerZoomPlus = -32;
    int ECGLowerZoom = -32;
    /**
     * sRecordId comes from the "recordid" extra and is null for a fresh capture; sPosition and
     * sPoture come from extras and change through the Edit dialog; sHS, sMUR and sECG hold the
     * sample text written out on save.
     */
    String sRecordId, sPosition, sPoture, sHS, sMUR, sECG;
    /**
     * Playback timer, created only for a stored record and cancelled in onDestroy.
     */
    CountDownTimer countDownTimer;
    /**
     * Record loaded from sRecordId; it stays null for a fresh capture, and the back, exit and
     * discard handlers branch on that.
     */
    DataBean record;
    private Menu mMenu;
    /**
     * Player for the record's WAV file; non-null from startSound until stopSound releases it.
     */
    private MediaPlayer pcgPlayer;
    /**
     * Non-cancellable progress dialog shown while saving; dismissed on success, in the save
     * handler's catch, or when the Firestore write in updateData succeeds.
     */
    private ProgressDialog dataSaveProgress;
    /**
     * db and storage are assigned in the save handler and read by uploadToServer and updateData,
     * so a save has to run before either of those.
     */
    private FirebaseFirestore db;
    private StorageReference storage;
    /**
     * Paths gathered during a save, in order: the patient PDF path, then ECG.txt, HS.txt and
     * MUR.txt when their writes succeed, the WAV, then each JPEG written. uploadToServer walks
     * this list by index.
     */
    private List<String> filePaths;
    /**
     * Download URLs filled by uploadToServer callbacks and read by updateData; images is a
     * comma-joined list, and each other field holds one URL or stays empty if its file never
     * reported one.
     */
    private String images = "";
    private String ecg = "";
    private String wav = "";
    private String pcg = "";
    private String pdf = "";
    private String mur = "";

    /**
     * Builds both plots and their zoom state from preferences, picks capture or playback mode from
     * the intent, wires every button and shows page 1. With an empty savedScreens it shows a toast
     * and returns to GraphNewActivity instead.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_saved_graph);
        context = this;
        // The custom action bar holds the name, date and back views; getSupportActionBar is
        // dereferenced directly, so the theme must provide an action bar.
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setCustomView(R.layout.home_action_bar);
        tvName = getSupportActionBar().getCustomView().findViewById(R.id.tvName);
        tvDate = getSupportActionBar().getCustomView().findViewById(R.id.tvDate);
        ImageView imgBack = getSupportActionBar().getCustomView().findViewById(R.id.imgBack);
        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Goes through onBackPressed so the back arrow gets the same stop-sound and
                // navigation steps as the system back key.
                onBackPressed();
            }
        });
        // Keeps the display on while this window shows, which spans the whole playback period.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Only ecgBuilder is checked. hsBuilder and murBuild are read whenever it holds text. With
        // nothing buffered, all three strings are empty, so the save writes empty sample files.
        if (GlobalModule.ecgBuilder!=null
                && !GlobalModule.ecgBuilder.toString().equalsIgnoreCase("")){
            sECG = GlobalModule.ecgBuilder.toString();
            sHS = GlobalModule.hsBuilder.toString();
            sMUR = GlobalModule.murBuild.toString();
        }else{
            sECG = "";
            sHS = "";
            sMUR = "";
        }
        // Both may be null when opened for a stored record; the labels then come from the record
        // instead.
        sPosition = getIntent().getStringExtra("position");
        sPoture = getIntent().getStringExtra("poture");
        sRecordId = getIntent().getStringExtra("recordid");

        plot = findViewById(R.id.plot2);

        plot2 = findViewById(R.id.plot1);

        // All three series use the same domain width as the plots' x range.
        ecgSeries = new ECGModelArray(TIME_INTERVAL, 200);
        hsSeries = new ECGModelArray(TIME_INTERVAL, 200);
        murSeries = new ECGModelArray(TIME_INTERVAL, 200);

        // Colour preferences give a colour resource id as a decimal string, and empty means the
        // default colour, which is also what a colour this build lacks reads as.
        if (SaveSharedPreference.getPrefPcgColor(context).equalsIgnoreCase("")) {
            // The preference is parsed as an int resource id and passed to getColor; a non-numeric
            // value throws NumberFormatException out of onCreate, and an id that is not a colour
            // resource makes getColor throw.
            murFormatter = new GraphNewActivity.MyFadeFormatter(TIME_INTERVAL, getColor(R.color.color4));
            murFormatter.setLegendIconEnabled(false);
        } else {
            murFormatter = new GraphNewActivity.MyFadeFormatter(TIME_INTERVAL, getColor(Integer.parseInt(SaveSharedPreference.getPrefPcgColor(context))));
            murFormatter.setLegendIconEnabled(false);
        }
        if (SaveSharedPreference.getPrefEcgColor(context).equalsIgnoreCase("")) {
            ecgFormatter = new GraphNewActivity.MyFadeFormatter(TIME_INTERVAL, getColor(R.color.color12));
            ecgFormatter.setLegendIconEnabled(false);

        } else {
            ecgFormatter = new GraphNewActivity.MyFadeFormatter(TIME_INTERVAL, getColor(Integer.parseInt(SaveSharedPreference.getPrefEcgColor(context))));
            ecgFormatter.setLegendIconEnabled(false);
        }
        if (SaveSharedPreference.getPrefHFColor(context).equalsIgnoreCase("")) {
            hsFormatter = new GraphNewActivity.MyFadeFormatter(TIME_INTERVAL, getColor(R.color.color3));
            hsFormatter.setLegendIconEnabled(false);
        } else {
            hsFormatter = new GraphNewActivity.MyFadeFormatter(TIME_INTERVAL, getColor(Integer.parseInt(SaveSharedPreference.getPrefHFColor(context))));
            hsFormatter.setLegendIconEnabled(false);
        }

        // ECG is drawn alone on plot, while HS and MUR are layered on plot2 in that order, so MUR
        // is drawn after HS.
        plot.addSeries(ecgSeries, ecgFormatter);
        plot2.addSeries(hsSeries, hsFormatter);
        plot2.addSeries(murSeries, murFormatter);

        XYGraphWidget graph = plot.getGraph();
        plot.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // Every plot and graph paint is made transparent so the llGraph background set further
        // down, either the graph drawable or plain white, shows through.
        plot.getBorderPaint().setColor(Color.TRANSPARENT);
        plot.getBackgroundPaint().setColor(Color.TRANSPARENT);
        graph.getBackgroundPaint().setColor(Color.TRANSPARENT);
        graph.getGridBackgroundPaint().setColor(Color.TRANSPARENT);

        XYGraphWidget graph2 = plot2.getGraph();
        plot2.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        plot2.getBorderPaint().setColor(Color.TRANSPARENT);
        plot2.getBackgroundPaint().setColor(Color.TRANSPARENT);
        graph2.getBackgroundPaint().setColor(Color.TRANSPARENT);
        graph2.getGridBackgroundPaint().setColor(Color.TRANSPARENT);

        imgGraph = findViewById(R.id.imgGraph);

        tvPage = findViewById(R.id.tvPage);
        tvPosition = findViewById(R.id.tvPosition);
        tvPosture = findViewById(R.id.tvPosture);
        imgPCGMinus = findViewById(R.id.imgPCGMinus);
        imgPCGPlus = findViewById(R.id.imgPCGPlus);
        imgECGMinus = findViewById(R.id.imgECGMinus);
        imgECGPlus = findViewById(R.id.imgECGPlus);
        seekBarPCG = findViewById(R.id.seekBarPCG);
        seekBarECG = findViewById(R.id.seekBarECG);
        PCG_LOWER_BOUND = -32;
        PCG_UPPER_BOUND = 32;
        ECG_LOWER_BOUND = -32;
        ECG_UPPER_BOUND = 32;


        // Three zoom steps, -1, 0 and +1; SeekBar.setMin needs API level 26 or later.
        seekBarECG.setMin(-1);
        seekBarECG.setMax(1);


        // A stored zoom outside -1..1 is clamped by the SeekBar to its range, and a non-numeric
        // one throws NumberFormatException.
        if (SaveSharedPreference.getPrefEcgZoom(context).equalsIgnoreCase("")) {
            seekBarECG.setProgress(0);
        } else {
            seekBarECG.setProgress(Integer.parseInt(SaveSharedPreference.getPrefEcgZoom(context)));
        }

        // The listener is attached after the saved progress was set, so it never sees that initial
        // value; the same mapping is applied once more below for the starting state.
        seekBarECG.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Reads the bar directly instead of the callback argument; both hold the same
                // value here.
                if (seekBarECG.getProgress() < 0) {
                    ECG_LOWER_BOUND = ECGLowerZoomMinus;
                    ECG_UPPER_BOUND = ECGZoomMinus;

                } else if (seekBarECG.getProgress() > 0) {
                    ECG_LOWER_BOUND = ECGLowerZoomPlus;
                    ECG_UPPER_BOUND = ECGZoomPlus;

                } else {
                    ECG_LOWER_BOUND = ECGLowerZoom;
                    ECG_UPPER_BOUND = ECGZoom;
                }
                // Example: dragging to -1 sets -64..64, twice the visible range of 0 or +1.
                plot.setRangeBoundaries(ECG_LOWER_BOUND, ECG_UPPER_BOUND, BoundaryMode.FIXED);
                plot.setDomainBoundaries(0, TIME_INTERVAL, BoundaryMode.FIXED);

                // plotGraph only reloads the page bitmap and button states; the axis change
                // reaches the plots through the two set calls above.
                plotGraph();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });


        imgECGPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        imgECGMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        // Same three steps as the ECG bar, with the -64..64 and -32..32 values written out
        // directly in the listener.
        seekBarPCG.setMin(-1);
        seekBarPCG.setMax(1);

        if (SaveSharedPreference.getPrefPcgZoom(context).equalsIgnoreCase("")) {
            seekBarPCG.setProgress(0);
        } else {
            seekBarPCG.setProgress(Integer.parseInt(SaveSharedPreference.getPrefPcgZoom(context)));
        }

        seekBarPCG.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                if (seekBarPCG.getProgress() < 0) {
                    PCG_LOWER_BOUND = -64;
                    PCG_UPPER_BOUND = 64;
                } else if (seekBarPCG.getProgress() > 0) {
                    PCG_LOWER_BOUND = -32;
                    PCG_UPPER_BOUND = 32;
                } else {
                    PCG_LOWER_BOUND = -32;
                    PCG_UPPER_BOUND = 32;
                }
                plot2.setRangeBoundaries(PCG_LOWER_BOUND, PCG_UPPER_BOUND, BoundaryMode.FIXED);
                // plot2 passes BoundaryMode.AUTO for its x axis, while plot passes FIXED.
                plot2.setDomainBoundaries(0, TIME_INTERVAL, BoundaryMode.AUTO);

                plotGraph();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        imgPCGPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        imgPCGMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });


        // Initial PCG bounds from the restored progress, needed because the listener did not fire
        // for it; this mapping must match the listener's or the first view and later redraws
        // disagree.
        if (seekBarPCG.getProgress() < 0) {
            PCG_LOWER_BOUND = -64;
            PCG_UPPER_BOUND = 64;
        } else if (seekBarPCG.getProgress() > 0) {
            PCG_LOWER_BOUND = -32;
            PCG_UPPER_BOUND = 32;
        } else {
            PCG_LOWER_BOUND = -32;
            PCG_UPPER_BOUND = 32;
        }


        // Same initial step for the ECG bounds.
        if (seekBarECG.getProgress() < 0) {
            ECG_LOWER_BOUND = ECGLowerZoomMinus;
            ECG_UPPER_BOUND = ECGZoomMinus;

        } else if (seekBarECG.getProgress() > 0) {
            ECG_LOWER_BOUND = ECGLowerZoomPlus;
            ECG_UPPER_BOUND = ECGZoomPlus;

        } else {
            ECG_LOWER_BOUND = ECGLowerZoom;
            ECG_UPPER_BOUND = ECGZoom;
        }


        // Applies the starting ranges once, before any seek bar movement.
        plot2.setRangeBoundaries(PCG_LOWER_BOUND, PCG_UPPER_BOUND, BoundaryMode.FIXED);
        plot2.setDomainBoundaries(0, TIME_INTERVAL, BoundaryMode.AUTO);
        plot.setRangeBoundaries(ECG_LOWER_BOUND, ECG_UPPER_BOUND, BoundaryMode.FIXED);
        plot.setDomainBoundaries(0, TIME_INTERVAL, BoundaryMode.FIXED);


        llGraph = findViewById(R.id.llGraph);

        // Grid preference "" or "0" puts the graph drawable behind the plots and anything else a
        // white background. Both branches clear the plots' own grid line paints and use one range
        // line per label, so any grid seen comes from the background.
        if (SaveSharedPreference.getPrefEcgGrid(context).equalsIgnoreCase("") || SaveSharedPreference.getPrefEcgGrid(context).equalsIgnoreCase("0")) {

            plot.setLinesPerRangeLabel(1);

            plot2.setLinesPerRangeLabel(1);
            llGraph.setBackground(getResources().getDrawable(R.drawable.graph));
            plot.getGraph().setDomainGridLinePaint(null);
            plot.getGraph().setRangeGridLinePaint(null);

            plot2.getGraph().setDomainGridLinePaint(null);
            plot2.getGraph().setRangeGridLinePaint(null);

        } else {
            plot.setLinesPerRangeLabel(1);


            plot2.setLinesPerRangeLabel(1);
            llGraph.setBackgroundColor(getResources().getColor(R.color.white));
            plot.getGraph().setDomainGridLinePaint(null);
            plot.getGraph().setRangeGridLinePaint(null);

            plot2.getGraph().setDomainGridLinePaint(null);
            plot2.getGraph().setRangeGridLinePaint(null);

        }

        // Each series gets a WeakReference to its plot's AdvancedLineAndPointRenderer, so the
        // series alone does not keep the renderer reachable; HS and MUR share plot2's renderer.
        ecgSeries.start(new WeakReference<>(plot.getRenderer(AdvancedLineAndPointRenderer.class)));
        hsSeries.start(new WeakReference<>(plot2.getRenderer(AdvancedLineAndPointRenderer.class)));
        murSeries.start(new WeakReference<>(plot2.getRenderer(AdvancedLineAndPointRenderer.class)));


        llEdit = findViewById(R.id.llEdit);
        llDiscard = findViewById(R.id.llDiscard);
        llPrevious = findViewById(R.id.llPrevious);
        llNext = findViewById(R.id.llNext);
        llSave = findViewById(R.id.llSave);
        llARExit = findViewById(R.id.llARExit);
        llNextRecord = findViewById(R.id.llNextRecord);
        llPreviousRecord = findViewById(R.id.llPreviousRecord);
        llReplay = findViewById(R.id.llReplay);


        // A non-null record id means browsing a stored record: previous record, next record and
        // replay show, while page navigation, edit, discard and save are hidden.
        if (sRecordId != null) {
            llPreviousRecord.setVisibility(View.VISIBLE);
            llNextRecord.setVisibility(View.VISIBLE);
            llReplay.setVisibility(View.VISIBLE);

            llEdit.setVisibility(View.GONE);
            llDiscard.setVisibility(View.GONE);
            llPrevious.setVisibility(View.GONE);
            llNext.setVisibility(View.GONE);
            llSave.setVisibility(View.GONE);
        } else {

            llPreviousRecord.setVisibility(View.GONE);
            llNextRecord.setVisibility(View.GONE);
            llReplay.setVisibility(View.GONE);

            llEdit.setVisibility(View.VISIBLE);
            llDiscard.setVisibility(View.VISIBLE);
            llPrevious.setVisibility(View.VISIBLE);
            llNext.setVisibility(View.VISIBLE);
            llSave.setVisibility(View.VISIBLE);
        }

        // Opens the position and posture picker; one-element arrays let the anonymous listeners
        // write the choice, since captured locals must be effectively final.
        llEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog adExp = new AlertDialog.Builder(context).create();
                LayoutInflater inflater = LayoutInflater.from(context);
                View positionView = inflater.inflate(R.layout.select_position, null);
                // Seeded with the current values so Save keeps whatever the user did not change.
                String[] sNewPosition = {sPosition};
                String[] sNewPosture = {sPoture};
                TextView tvA = positionView.findViewById(R.id.tvA);
                TextView tvP = positionView.findViewById(R.id.tvP);
                TextView tvT = positionView.findViewById(R.id.tvT);
                TextView tvV1 = positionView.findViewById(R.id.tvV1);
                TextView tvV2 = positionView.findViewById(R.id.tvV2);
                TextView tvM = positionView.findViewById(R.id.tvM);
                TextView tvV6 = positionView.findViewById(R.id.tvV6);
                TextView tvV3 = positionView.findViewById(R.id.tvV3);
                TextView tvV5 = positionView.findViewById(R.id.tvV5);
                TextView tvV4 = positionView.findViewById(R.id.tvV4);
                RadioButton rbSitting = positionView.findViewById(R.id.rbSitting);
                RadioButton rbStanding = positionView.findViewById(R.id.rbStanding);
                RadioButton rbLeftLateral = positionView.findViewById(R.id.rbLeftLateral);
                RadioButton rbRightLateral = positionView.findViewById(R.id.rbRightLateral);
                RadioButton rbSupine = positionView.findViewById(R.id.rbSupine);
                CheckBox cbDontShow = positionView.findViewById(R.id.cbDontShow);
                // Each posture button clears all five buttons, checks only itself and records its
                // label, so exactly one shows checked after any tap.
                rbSupine.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        rbSitting.setChecked(false);
                        rbStanding.setChecked(false);
                        rbLeftLateral.setChecked(false);
                        rbRightLateral.setChecked(false);
                        rbSupine.setChecked(false);
                        rbSupine.setChecked(true);
                        sNewPosture[0] = "Supine";
                    }
                });
                rbRightLateral.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        rbSitting.setChecked(false);
                        rbStanding.setChecked(false);
                        rbLeftLateral.setChecked(false);
                        rbRightLateral.setChecked(false);
                        rbSupine.setChecked(false);
                        rbRightLateral.setChecked(true);
                        sNewPosture[0] = "Right Lateral";
                    }
                });
                rbLeftLateral.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        rbSitting.setChecked(false);
                        rbStanding.setChecked(false);
                        rbLeftLateral.setChecked(false);
                        rbRightLateral.setChecked(false);
                        rbSupine.setChecked(false);
                        rbLeftLateral.setChecked(true);
                        sNewPosture[0] = "Left Lateral";
                    }
                });
                rbStanding.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        rbSitting.setChecked(false);
                        rbStanding.setChecked(false);
                        rbLeftLateral.setChecked(false);
                        rbRightLateral.setChecked(false);
                        rbSupine.setChecked(false);
                        rbStanding.setChecked(true);
                        sNewPosture[0] = "Standing";
                    }
                });
                rbSitting.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        rbSitting.setChecked(false);
                        rbStanding.setChecked(false);
                        rbLeftLateral.setChecked(false);
                        rbRightLateral.setChecked(false);
                        rbSupine.setChecked(false);
                        rbSitting.setChecked(true);
                        sNewPosture[0] = "Sitting";
                    }
                });
                // Each tile resets all ten tiles to the plain border, then highlights itself and
                // stores its label; no tile is highlighted when the dialog opens, even if a
                // position is already set.
                tvV4.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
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

                        tvV4.setBackground(getDrawable(R.drawable.round_color_black));
                        sNewPosition[0] = "V4";
                    }
                });
                tvV5.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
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

                        tvV5.setBackground(getDrawable(R.drawable.round_color_black));
                        sNewPosition[0] = "V5";
                    }
                });
                tvV3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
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

                        tvV3.setBackground(getDrawable(R.drawable.round_color_black));
                        sNewPosition[0] = "V3";
                    }
                });
                tvV6.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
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

                        tvV6.setBackground(getDrawable(R.drawable.round_color_black));
                        sNewPosition[0] = "V6";
                    }
                });
                // Tiles with short ids store a full label, here "Mitral"; the tricuspid, pulmonic
                // and aortic tiles do the same.
                tvM.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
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
                        sNewPosition[0] = "Mitral";
                    }
                });
                tvV2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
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

                        tvV2.setBackground(getDrawable(R.drawable.round_color_black));
                        sNewPosition[0] = "V2";
                    }
                });
                tvV1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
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

                        tvV1.setBackground(getDrawable(R.drawable.round_color_black));
                        sNewPosition[0] = "V1";
                    }
                });
                tvT.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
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
                        sNewPosition[0] = "Tricuspid";
                    }
                });
                tvP.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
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
                        sNewPosition[0] = "Pulmonic";
                    }
                });
                tvA.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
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
                        sNewPosition[0] = "Aortic";
                    }
                });

                adExp.setButton(AlertDialog.BUTTON_POSITIVE, "Save", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // A position or posture that was not picked keeps its current value.
                        sPosition = sNewPosition[0];
                        sPoture = sNewPosture[0];
                        tvPosition.setText("Position : " + sPosition);
                        tvPosture.setText("Posture : " + sPoture);
                        adExp.dismiss();
                    }
                });
                adExp.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        adExp.dismiss();
                    }
                });
                adExp.setView(positionView);
                adExp.show();
            }
        });

        llPreviousRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        llNextRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        // Replays by restarting this activity with its own intent, which reloads the record, calls
        // startSound again and builds a new timer. stop halts the sound at once, and the release
        // then comes from onStop through stopSound.
        llReplay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pcgPlayer != null) {
                    pcgPlayer.stop();
                }
                startActivity(getIntent());
                finish();
            }
        });

        llDiscard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (record != null) {

                    // Confirmation dialog; Yes deletes by sRecordId and finishes, No only
                    // dismisses.
                    AlertDialog adExp = new AlertDialog.Builder(context).create();
                    adExp.setMessage("Do you want to delete this record?");
                    adExp.setButton(AlertDialog.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Removes the stored record and closes the screen without returning to
                            // GraphNewActivity.
                            GlobalModule.databaseHandler.deleteRecord(sRecordId, context);
                            finish();
                        }
                    });
                    adExp.setButton(AlertDialog.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            adExp.dismiss();
                        }
                    });
                    adExp.show();
                } else {
                    // A fresh capture has no stored record, so discarding deletes nothing and
                    // returns to GraphNewActivity.
                    Intent intent = new Intent(context, GraphNewActivity.class);
                    startActivity(intent);
                    finish();
                }
            }
        });


        // Clearing the patient globals makes the next Save on a fresh capture ask for a patient
        // again, because the save handler tests sPatientId for empty.
        llARExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GlobalModule.sPatientId = "";
                GlobalModule.sFirstName = "";
                GlobalModule.sLastName = "";
                if (record != null) {
                    finish();
                } else {
                    Intent intent = new Intent(context, GraphNewActivity.class);
                    startActivity(intent);
                    finish();
                }
            }
        });

        // Stops at the last page; plotGraph runs either way to refresh the buttons and the image.
        llNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (iPage != GlobalModule.savedScreens.size()) {
                    iPage++;
                }
                plotGraph();
            }
        });

        // Stays at 1 on the first page, where the else branch only reassigns 1.
        llPrevious.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (iPage != 1) {
                    iPage--;
                } else {
                    iPage = 1;
                }
                plotGraph();
            }
        });


        // Playback setup: the labels come from the stored record, Save is hidden, and Replay is
        // greyed out and disabled until the timer finishes.
        if (sRecordId != null) {
            record = GlobalModule.databaseHandler.getRecord(sRecordId);
            llSave.setVisibility(View.GONE);
            tvPosition.setText("Position : " + record.getsPosition());
            tvPosture.setText("Posture : " + record.getsPosture());
            llReplay.setEnabled(false);
            llReplay.setBackground(getResources().getDrawable(R.drawable.greyreplay));
            // Starts looping playback of the stored WAV, which repeats until onFinish, onStop or a
            // back press calls stopSound.
            startSound(record.getsWavFile());
            GlobalModule.databaseHandler.getPatient(record.getsPatientId());
            // The name view shows the record's patient id and the date view its stored time
            // string.
            tvName.setText(record.getsPatientId());
            tvDate.setText(record.getsTime());
            // Runs 11 s in 1 s ticks. Once under 5 s remain, about 6 s in, the view moves from
            // page 1 to page 2, and only once, when there is a second saved screen.
            countDownTimer = new CountDownTimer(11000, 1000) {

                @Override
                public void onTick(long millisUntilFinished) {
                    if (millisUntilFinished < 5000) {
                        if (iPage == 1 && GlobalModule.savedScreens.size() > 1) {
                            iPage++;
                            plotGraph();
                        }
                    }
                }

                @Override
                public void onFinish() {
                    // Ends playback when the 11 s run out and gives Replay back its normal
                    // background and its enabled state.
                    stopSound();
                    llReplay.setBackground(getResources().getDrawable(R.drawable.replay));
                    llReplay.setEnabled(true);
                }
            }.start();
        } else {

            // Fresh capture: labels come from the intent extras and Save is visible.
            tvPosition.setText("Position : " + sPosition);
            tvPosture.setText("Posture : " + sPoture);
            llSave.setVisibility(View.VISIBLE);
        }

        // plotGraph indexes savedScreens by iPage - 1, so an empty list returns to GraphNewActivity
        // instead.
        if (GlobalModule.savedScreens.size() > 0) {
            plotGraph();
        } else {
            Toast.makeText(context, "Unable to record the data", Toast.LENGTH_SHORT).show();
            startActivity(new Intent(context, GraphNewActivity.class));
            finish();
        }

        llSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    // With no patient selected, the dialog hands off to AddPatient or ListPatient
                    // with the position, posture and "for"="save", and this activity finishes;
                    // nothing is written in that branch.
                    if (GlobalModule.sPatientId.equalsIgnoreCase("")) {
                        AlertDialog adExp = new AlertDialog.Builder(context).create();
                        LayoutInflater inflater = LayoutInflater.from(context);
                        View patientView = inflater.inflate(R.layout.select_patient, null);
                        LinearLayout llNewPatient = patientView.findViewById(R.id.llNewPatient);
                        LinearLayout llExisting = patientView.findViewById(R.id.llExisting);
                        llNewPatient.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(context, AddPatient.class);
                                intent.putExtra("position", sPosition);
                                intent.putExtra("poture", sPoture);
                                intent.putExtra("for", "save");
                                startActivity(intent);
                                finish();
                            }
                        });

                        llExisting.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(context, ListPatient.class);
                                intent.putExtra("position", sPosition);
                                intent.putExtra("poture", sPoture);
                                intent.putExtra("for", "save");
                                startActivity(intent);
                                finish();
                            }
                        });

                        adExp.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                adExp.dismiss();
                            }
                        });

                        adExp.setView(patientView);
                        adExp.show();
                    } else {

                        // Everything from here to addRecord runs synchronously inside this click
                        // handler on the main thread.
                        dataSaveProgress = new ProgressDialog(SavedGraph.this);
                        dataSaveProgress.setMessage("Record Saving...");
                        dataSaveProgress.setIndeterminate(false);
                        dataSaveProgress.setCancelable(false);
                        dataSaveProgress.show();

                        // Kept in fields for uploadToServer and updateData; the save itself writes
                        // only local files and the local record.
                        db = FirebaseFirestore.getInstance();

                        storage = FirebaseStorage.getInstance().getReference();
                        filePaths = new ArrayList<>();
                        // A 12-hour time with an AM/PM marker and dots in place of colons names
                        // the record folder and goes to addRecord; updateData parses the same
                        // pattern back, and both use the default locale for the marker.
                        String sTime = new SimpleDateFormat("yyyy-MM-dd hh.mm.ss aa", Locale.getDefault()).format(new Date());
                        // Files land in <app external files>/TalvoTo/<patient id>/<timestamp>/:
                        // ECG.txt, HS.txt, MUR.txt, the .wav and an images subfolder.
                        File dir = new File(getExternalFilesDir(""), "TalvoTo");

                        // mkdirs creates any missing parent folders; a false result only skips the
                        // log line, and the writes below then fail if the folder is absent.
                        if (!dir.exists()) {
                            if (dir.mkdirs())
                                Log.i("Folder ", "created");
                        }
                        File dir1 = new File(dir, GlobalModule.sPatientId);
                        if (!dir1.exists()) {
                            if (dir1.mkdirs())
                                Log.i("Folder ", "created");
                        }
                        // The PDF path points into the patient folder rather than the timestamp
                        // folder and is listed first.
                        filePaths.add(dir1.getAbsolutePath() + "/PatientRecordings.pdf");
                        File dir2 = new File(dir1, sTime);
                        if (!dir2.exists()) {
                            if (dir2.mkdirs())
                                Log.i("Folder ", "created");
                        }
                        String sECGFile = dir2.getAbsolutePath() + "/ECG.txt";
                        File fileECG = new File(sECGFile);

                        // Pre-creating is optional, since FileOutputStream creates the file as
                        // well; an existing file is truncated when opened.
                        if (!fileECG.exists()) {
                            try {
                                fileECG.createNewFile();

                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        try {
                            // The Sentry factory wraps the stream so the file I/O is reported to
                            // Sentry; the writer uses the platform default charset, and closing
                            // osw also closes fout.
                            FileOutputStream fout = SentryFileOutputStream.Factory.create(new FileOutputStream(fileECG), fileECG);
                            OutputStreamWriter osw = new OutputStreamWriter(fout);
                            osw.write(sECG);
                            osw.close();
                            fout.close();
                            // A path enters filePaths only after its write succeeds; on failure
                            // the stack trace is printed and the save goes on with the next file,
                            // the same for HS and MUR below.
                            filePaths.add(sECGFile);

                        } catch (FileNotFoundException e) {

                            e.printStackTrace();
                        } catch (IOException e) {

                            e.printStackTrace();
                        }


                        String sHSFile = dir2.getAbsolutePath() + "/HS.txt";
                        File fileHS = new File(sHSFile);

                        if (!fileHS.exists()) {
                            try {
                                fileHS.createNewFile();

                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                        try {
                            FileOutputStream fout = SentryFileOutputStream.Factory.create(new FileOutputStream(fileHS), fileHS);
                            OutputStreamWriter osw = new OutputStreamWriter(fout);
                            osw.write(sHS);
                            osw.close();
                            fout.close();
                            filePaths.add(sHSFile);

                        } catch (FileNotFoundException e) {

                            e.printStackTrace();
                        } catch (IOException e) {

                            e.printStackTrace();
                        }


                        String sMurFile = dir2.getAbsolutePath() + "/MUR.txt";
                        File fileMur = new File(sMurFile);

                        if (!fileMur.exists()) {
                            try {
                                fileMur.createNewFile();

                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        try {
                            FileOutputStream fout = SentryFileOutputStream.Factory.create(new FileOutputStream(fileMur), fileMur);
                            OutputStreamWriter osw = new OutputStreamWriter(fout);
                            osw.write(sMUR);
                            osw.close();
                            fout.close();
                            filePaths.add(sMurFile);

                        } catch (FileNotFoundException e) {

                            e.printStackTrace();
                        } catch (IOException e) {

                            e.printStackTrace();
                        }
                        // The name joins first name, last name, a colon, the patient id and the
                        // timestamp, in the form first_last:id_time.wav.
                        String sWavFile = dir2.getAbsolutePath() + "/" + GlobalModule.sFirstName + "_" + GlobalModule.sLastName + ":" + GlobalModule.sPatientId + "_" + sTime + ".wav";

                        // Has to follow the HS and MUR writes because rawToWave reads those two
                        // files back; a parse error inside it reaches the catch at the end of this
                        // handler.
                        rawToWave(sHSFile, sMurFile, sWavFile);
                        // Added whether or not rawToWave wrote anything, since it returns no
                        // result.
                        filePaths.add(sWavFile);

                        File dir3 = new File(dir2, "images");
                        if (!dir3.exists()) {
                            if (dir3.mkdirs())
                                Log.i("Folder ", "created");
                        }
                        // Six slots for the six image parameters of addRecord; a slot stays ""
                        // when its screen is absent or its write failed.
                        String sScreenGraph[] = {"", "", "", "", "", ""};
                        for (int i = 0; i < GlobalModule.savedScreens.size(); i++
                        ) {
                            try {
                                Bitmap bm = GlobalModule.savedScreens.get(i).getBmScreenGraph();

                                // Pages are saved as screen_1.jpg, screen_2.jpg and so on,
                                // matching the one-based numbers shown in tvPage.
                                String sPath = dir3 + "/screen_" + (i + 1) + ".jpg";
                                File imageFile = new File(sPath);


                                FileOutputStream outStr = SentryFileOutputStream.Factory.create(new FileOutputStream(imageFile), imageFile);
                                // Quality 100 is the highest JPEG setting; the stream is flushed
                                // and closed before the path is recorded.
                                bm.compress(Bitmap.CompressFormat.JPEG, 100, outStr);
                                outStr.flush();
                                outStr.close();
                                sScreenGraph[i] = sPath;
                                filePaths.add(sPath);
                            } catch (
                                    Exception e) {
                                // A failed image is skipped without stopping the save, leaving its
                                // slot and its filePaths entry unfilled.
                                e.printStackTrace();
                            }
                        }


                        // Stores the file paths, both zoom preferences as strings and the six
                        // image slots in one local record.
                        GlobalModule.databaseHandler.addRecord(GlobalModule.sPatientId, sTime, sPosition, sPoture, sECGFile, sHSFile, sMurFile, sWavFile
                                , SaveSharedPreference.getPrefEcgZoom(context), SaveSharedPreference.getPrefPcgZoom(context), context, "", sScreenGraph[0], sScreenGraph[1], sScreenGraph[2], sScreenGraph[3], sScreenGraph[4], sScreenGraph[5]);
                        dataSaveProgress.dismiss();
                        Toast.makeText(context, "Saved", Toast.LENGTH_SHORT).show();

                        // After a local save the flow goes back to GraphNewActivity.
                        Intent intent = new Intent(context, GraphNewActivity.class);
                        startActivity(intent);
                        finish();


                    }
                } catch (Exception e) {
                    // Any exception on the save path ends here, for example a parse error. It is
                    // reported to Sentry and to the user, the progress dialog is closed, and the
                    // activity neither navigates nor finishes.
                    Sentry.captureMessage("SavedGraph :" + e.getMessage());
                    if (dataSaveProgress != null)
                        dataSaveProgress.dismiss();
                    Toast.makeText(context, "Unable to save the record", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }


    /**
     * For each path in filePaths, uploads the file to Storage under a fixed root folder and a
     * folder named by sTime, with .jpg and .png files in an images subfolder. Once each upload
     * succeeds it asks for the download URL and stores it in the matching field.
     */
    private void uploadToServer(String sTime) {

        SentryLogcatAdapter.e("cloud", "cloud fn started");

        for (int i = 0; i < filePaths.size(); i++) {
            // Two views of the same path: uri is the upload source, and f gives the name used for
            // the remote path and for sorting the URL.
            Uri uri = Uri.fromFile(new File(filePaths.get(i)));
            File f = new File(filePaths.get(i));
            StorageReference fileRef;
            // Matches by substring, so any name containing ".jpg" or ".png" counts as an image.
            if (f.getName().contains(".jpg") || f.getName().contains(".png")) {
                fileRef = storage.child("talvoto").child(sTime + "/" + "images" + "/" + f.getName());
            } else {
                fileRef = storage.child("talvoto").child(sTime + "/" + f.getName());
            }

            // Effectively-final copy of i for the anonymous callbacks.
            int finalI = i;
            fileRef.putFile(uri)
                    .addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                        @Override
                        public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                            SentryLogcatAdapter.e("TalvoTo", "Upload Success file :" + filePaths.get(finalI));
                            fileRef.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                                @Override
                                public void onSuccess(Uri uri) {

                                    // Image URLs are appended comma-separated in callback order,
                                    // which can differ from the order of filePaths.
                                    if (f.getName().contains(".jpg") || f.getName().contains(".png")) {
                                        if (images.equalsIgnoreCase("")) {
                                            images = images + uri.toString();
                                        } else {
                                            images = images + "," + uri.toString();
                                        }
                                    }
                                    // Name tests by substring: ECG.txt sets ecg, HS.txt sets pcg,
                                    // MUR.txt sets mur, the PDF sets pdf and the WAV sets wav.
                                    if (f.getName().contains("ECG")) {
                                        ecg = uri.toString();
                                    }
                                    if (f.getName().contains("HS")) {
                                        pcg = uri.toString();
                                    }
                                    if (f.getName().contains("MUR")) {
                                        mur = uri.toString();
                                    }
                                    if (f.getName().contains(".pdf")) {
                                        pdf = uri.toString();
                                    }
                                    if (f.getName().contains(".wav")) {
                                        wav = uri.toString();
                                    }

                                    SentryLogcatAdapter.e("TalvoTo", uri.toString());

                                    // updateData starts only from the callback for the last index;
                                    // URLs from other files are included only if their callbacks
                                    // ran before this one, and a failed upload at the last index
                                    // means updateData never runs.
                                    if (finalI == filePaths.size() - 1) {
                                        updateData(sTime);

                                    }

                                }
                            });
                        }


                    })


                    .addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
                        @Override
                        public void onProgress(UploadTask.TaskSnapshot snapshot) {

                            SentryLogcatAdapter.e("TalvoTo", "Progress");
                        }
                    })

                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {

                            // Failures are only logged, and that file's URL field keeps its
                            // previous value.
                            SentryLogcatAdapter.e("TalvoTo", "errr" + e.toString());
                        }
                    });


        }


    }

    /**
     * Builds one Firestore document from the collected URLs and the patient globals and writes it
     * to the records collection under a fixed patients document, with sTime as the document id.
     */
    private void updateData(String sTime) {
        try {
            String[] imagesArray = images.split(",");
            SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd hh.mm.ss aa", Locale.getDefault());
            SimpleDateFormat sdf2 = new SimpleDateFormat("dd/MMM/yyyy");
            SimpleDateFormat sdf3 = new SimpleDateFormat("hh:mm aa");
            // Parses sTime with the pattern the save used; a time part 09.30.15 PM becomes
            // recordTime 09:30 PM, and recordDate is day, abbreviated month and year. A parse
            // failure lands in the catch and goes to Sentry.
            Date recordDate = sdf1.parse(sTime);
            String date = sdf2.format(recordDate);
            String time = sdf3.format(recordDate);

            Map<String, Object> userValues = new HashMap<>();
            userValues.put("images", images);
            userValues.put("ecg", ecg);
            userValues.put("hs", pcg);
            userValues.put("mur", mur);
            userValues.put("pdf", pdf);
            userValues.put("wav", wav);
            // Vital-sign fields are written as "-".
            userValues.put("hr", "-");
            userValues.put("bp", "-");
            userValues.put("temp", "-");
            userValues.put("spo2", "-");
            userValues.put("recordDate", date);
            userValues.put("recordTime", time);
            userValues.put("patientId", GlobalModule.sPatientId);
            userValues.put("name", GlobalModule.sFirstName + " " + GlobalModule.sLastName);
            userValues.put("sex", GlobalModule.sx);
            userValues.put("dob", GlobalModule.dob);
            // set replaces any existing document with the same sTime id.
            db.collection("patients").document("talvoto").collection("records")
                    .document(sTime)
                    .set(userValues)
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            // On success the serial link is closed and GraphNewActivity starts as
                            // the root of a new task, clearing the activities below it.
                            if (task.isSuccessful()) {
                                SentryLogcatAdapter.e("TalvoTo", "Data and files are store success");
                                Toast.makeText(getApplicationContext(), "Record Saved", Toast.LENGTH_SHORT).show();
                                dataSaveProgress.dismiss();
                                if (GlobalModule.mSerialManager != null) {
                                    GlobalModule.mSerialManager.disconnect();
                                }
                                Intent intent = new Intent(context, GraphNewActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                                finish();
                            } else {
                                // A failed write is only logged, with no toast and no navigation.
                                SentryLogcatAdapter.e("TalvoTo", "error");
                            }
                        }
                    });
        } catch (Exception e) {
            Sentry.captureException(e);
            SentryLogcatAdapter.e("TalvoTo", e.getMessage());
        }
    }

    /**
     * Sets the page button states and shows the bitmap for iPage. With one saved screen the first
     * branch applies, so Next stays enabled but its handler keeps iPage at 1. Called from
     * onCreate, both seek bars, Next, Previous and the timer.
     */
    public void plotGraph() {
        if (iPage == 1) {
            llPrevious.setEnabled(false);
            llNext.setEnabled(true);
        } else if (iPage == GlobalModule.savedScreens.size()) {
            llPrevious.setEnabled(true);
            llNext.setEnabled(false);
        } else {
            llPrevious.setEnabled(true);
            llNext.setEnabled(true);
        }
        tvPage.setText(iPage + "/" + GlobalModule.savedScreens.size());
        // iPage must lie in 1..size; on an empty list this get throws, which onCreate avoids by
        // checking the size first.
        Bitmap bm = GlobalModule.savedScreens.get(iPage - 1).getBmScreenGraph();
        imgGraph.setImageBitmap(bm);
    }


    /**
     * super.onBackPressed finishes the activity by default, and the sound is stopped after it.
     * Without a stored record, the serial connection is also closed and GraphNewActivity is started.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        stopSound();
        if (record == null) {
            if (GlobalModule.mSerialManager != null) {
                GlobalModule.mSerialManager.disconnect();
            }
            startActivity(new Intent(context, GraphNewActivity.class));
            finish();
        } else {
            finish();
        }
    }

    /**
     * Reads the HS and MUR text files as one signed byte per line, adds them sample by sample,
     * maps each sum into 0..255 and writes an 8-bit mono PCM WAV to sMergeFile.
     */
    private void rawToWave(String hs, String mur, String sMergeFile) {

        File wavFile = new File(sMergeFile);
        DataOutputStream output = null;

        File fileHS = new File(hs);
        List<String> hsList = new ArrayList<String>();
        String line;
        File fileMur = new File(mur);
        List<String> murList = new ArrayList<String>();

        // A file that cannot be opened leaves its list empty, and processing goes on with whatever
        // was read.
        try {
            BufferedReader br = new BufferedReader(new SentryFileReader(fileHS));
            while ((line = br.readLine()) != null) {
                hsList.add(line);
            }
            br.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            BufferedReader br = new BufferedReader(new SentryFileReader(fileMur));
            while ((line = br.readLine()) != null) {
                murList.add(line);
            }
            br.close();
        } catch (IOException e) {
            e.printStackTrace();
        }


        // Lines are copied into arrays, and hsBytes and murBytes are sized to the line counts,
        // which give the lengths used below.
        String[] hsLines = new String[hsList.size()];
        byte[] hsBytes = new byte[hsList.size()];
        for (int i = 0; i < hsList.size(); i++) {
            hsLines[i] = hsList.get(i);

        }


        String[] murTemp = new String[murList.size()];
        byte[] murBytes = new byte[murList.size()];
        for (int i = 0; i < murList.size(); i++) {
            murTemp[i] = murList.get(i);

        }


        byte[] hsSamples = new byte[hsBytes.length];
        byte[] murSamples = new byte[murBytes.length];
        // The mix length is the shorter of the two counts, so extra samples in the longer file are
        // dropped; 8000 HS lines and 7990 MUR lines give 7990.
        byte[] mixed = new byte[hsBytes.length <= murBytes.length ? hsBytes.length : murBytes.length];


        int i = 0;
        int j = 0;
        // Each line must parse as a decimal integer in -128..127; anything else, a blank line
        // included, throws NumberFormatException, which is not caught here and reaches the save
        // handler's catch. readLine yields no null entries, so j advances with i.
        for (i = 0; i < hsBytes.length; i++) {
            if (hsLines[i] != null) {
                hsSamples[j] = Byte.parseByte(hsLines[i]);
                j++;
            }

        }

        j = 0;
        for (i = 0; i < murBytes.length; i++) {
            if (murTemp[i] != null) {
                murSamples[j] = Byte.parseByte(murTemp[i]);
                j++;
            }
        }
        int k;
        // The sum is computed as int and cast to byte, so it wraps: HS 100 and MUR 100 give 200,
        // stored as -56, which maps to 4 * -56 - 127 = -351 and is clipped to 0. k always equals
        // i.
        for (i = 0, k = 0; i < mixed.length; i++) {

            mixed[k] = (byte) (hsSamples[k] + murSamples[k]);
            // Scales by 4, shifts by -127 and clips to 0..255. The header declares 8-bit PCM,
            // which players read as unsigned. Example: HS 10 and MUR 5 sum to 15, and 4 * 15 - 127
            // = -67 is clipped to 0, while HS 40 and MUR 20 give 4 * 60 - 127 = 113.
            mixed[k] = (byte) Math.max(0, Math.min(255, (4) * mixed[k] - 127));
            k++;
        }

        // The sample rate is the mixed sample count divided by the recording time preference, so
        // playback lasts about that many seconds; 8000 samples over "10" give 800 Hz, and integer
        // division drops any remainder.
        long totalAudioLen = mixed.length;
        // The preference must be a positive integer string: empty or non-numeric throws
        // NumberFormatException and "0" throws ArithmeticException, neither caught here.
        long longSampleRate = totalAudioLen / Integer.parseInt(SaveSharedPreference.getPrefRecTime(context));
        int channels = 1;
        // 8 bits times rate times one channel, divided by 8 bits per byte, so byteRate equals the
        // sample rate at one byte per sample.
        int byteRate = 8 * (int) longSampleRate * channels / 8;

        try {

            output = new DataOutputStream(SentryFileOutputStream.Factory.create(new FileOutputStream(wavFile), wavFile));
            // WAVE header
            if (mixed.length > 0) {
                writeString(output, "RIFF"); // chunk id
                // 36 counts the bytes after this field up to the sample data: 4 for WAVE, 8 + 16
                // for the fmt chunk and 8 for the data chunk header; 800 samples give 836.
                writeInt(output, 36 + mixed.length); // chunk size
                writeString(output, "WAVE"); // format
                writeString(output, "fmt "); // subchunk 1 id
                // 16 is the fmt chunk body size for plain PCM.
                writeInt(output, 16); // subchunk 1 size
                writeShort(output, (short) 1); // audio format (1 = PCM)
                writeShort(output, (short) 1); // number of channels
                writeInt(output, (int) longSampleRate); // sample rate
                writeInt(output, byteRate); // byte rate
                // Block align is channels times bytes per sample, here 1 * 1.
                writeShort(output, (short) 1); // block align
                writeShort(output, (short) 8); // bits per sample
                writeString(output, "data"); // subchunk 2 id
                writeInt(output, mixed.length); // subchunk 2 size
                output.write(mixed, 0, mixed.length);
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            // write failures are ignored; the stream is still closed below
        } finally {
            // Flush and close run in finally so the file handle is released even when a write
            // fails.
            if (output != null) {
                try {
                    output.flush();
                    output.close();
                } catch (
                        IOException e) {
                    e.printStackTrace();
                }
            }
        }


    }

    /**
     * WAV fields are little-endian, while DataOutputStream.writeInt writes big-endian, hence the
     * manual order; write(int) keeps only the low 8 bits, so 836 goes out as 0x44, 0x03, 0x00,
     * 0x00.
     */
    private void writeInt(final DataOutputStream output, final int value) throws IOException {
        output.write(value >> 0);
        output.write(value >> 8);
        output.write(value >> 16);
        output.write(value >> 24);
    }

    /**
     * Same little-endian order for 16-bit fields; 8 goes out as 0x08, 0x00.
     */
    private void writeShort(final DataOutputStream output, final short value) throws IOException {
        output.write(value >> 0);
        output.write(value >> 8);
    }

    /**
     * Writes the low byte of each char, which covers the ASCII chunk ids used here.
     */
    private void writeString(final DataOutputStream output, final String value) throws IOException {
        for (int i = 0; i < value.length(); i++) {
            output.write(value.charAt(i));
        }
    }

    /**
     * Creates a player only when none is held, so a second call does nothing. The stream is closed
     * once setDataSource returns. On failure the player stays assigned but not playing until
     * stopSound releases it.
     */
    private void startSound(String path) {

        if (pcgPlayer == null) {
            pcgPlayer = new MediaPlayer();
            FileInputStream stream = null;
            try {
                stream = SentryFileInputStream.Factory.create(new FileInputStream(path), path);
                pcgPlayer.setDataSource(stream.getFD());
                pcgPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                // prepare is synchronous and blocks until the player can start; if it throws, the
                // catch below skips playback.
                pcgPlayer.prepare();
                pcgPlayer.start();
                // Looping is set after start and keeps the clip repeating until stopSound.
                pcgPlayer.setLooping(true);

            } catch (IOException | IllegalStateException e) {
                e.printStackTrace();
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException ex) {
                    }
                }
            }
        }
    }

    /**
     * Stops the player if it is playing, then releases it and clears it, also when it was stopped
     * by Replay or never started.
     */
    private void stopSound() {
        if (pcgPlayer != null) {
            if (pcgPlayer.isPlaying()) {
                pcgPlayer.stop();
            }
            pcgPlayer.release();
            pcgPlayer = null;
        }
    }

    /**
     * Leaving the screen stops and releases the player; the timer keeps ticking until onDestroy,
     * and its onFinish calling stopSound again does nothing once pcgPlayer is null.
     */
    @Override
    protected void onStop() {
        stopSound();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

}
