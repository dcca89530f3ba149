/*
 * Shows the screen captures of a heart recording one page at a time, and either stores a fresh
 * capture or replays a stored one. With a "recordid" extra, onCreate loads that record from
 * GlobalModule.databaseHandler, plays its WAV in a loop under an 11-second CountDownTimer and
 * hides the edit, discard and save buttons. Without it, position and posture come from the
 * "position" and "poture" extras and can be changed in onEdit before onSave. Both modes page
 * through the bitmaps in GlobalModule.savedScreens with plotGraph. onSave writes the ECG,
 * heart-sound and murmur text that onCreate copied from the GlobalModule builders to files, mixes
 * two of them into an 8-bit WAV through rawToWave and its little-endian write helpers, stores the
 * screens as JPEGs and adds a database row.
 */
package com.talvoto.android.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.talvoto.android.R;
import com.talvoto.android.beans.DataBean;
import com.talvoto.android.helper.BleService;
import com.talvoto.android.helper.GlobalModule;
import com.talvoto.android.helper.HDSharedInstance;
import com.talvoto.android.helper.SaveSharedPreference;
import com.talvoto.android.helper.Utils;

import io.sentry.Sentry;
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
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Implements BleService.BluetoothEvents so that events() receives Bluetooth state changes once
 * onCreate has registered this instance on HDSharedInstance.
 */
public class PreviewScreenActivity extends AppCompatActivity implements BleService.BluetoothEvents {
    /**
     * Shows the bitmap of the current page, which plotGraph replaces on every page change.
     */
    ImageView imgGraph;
    private ConstraintLayout header;
    private ImageView hdLogo;
    private ImageView back, bluetoothImage, settingImage;
    private TextView titleTxt, timeStampTxt;
    private TextView txtScreenNo, positionTv, postureTv;
    /**
     * One-based page number, kept between 1 and GlobalModule.savedScreens.size() by the Next and
     * Previous handlers and by the timer's single step forward.
     */
    int iPage = 1;
    /**
     * Created only when an existing record is shown. onDestroy cancels it so that no tick or
     * finish runs against a destroyed screen.
     */
    CountDownTimer countDownTimer;
    LinearLayout edtBackground, dicardBackground, replayBackground, prevBackground, nxtBackground, saveBackground, studyBackground;
    /**
     * sPosition and sPoture start from the intent extras and change only through onEdit's Save
     * button. sECG, sHS and sMUR are snapshots taken in onCreate, so samples captured later are
     * not part of the saved record.
     */
    String sRecordId, sPosition, sPoture, sECG, sHS, sMUR;
    /**
     * Stays null for a fresh capture. It is set only when a "recordid" extra names a stored
     * record, and onDiscard uses it to choose between deleting and simply leaving.
     */
    DataBean record;
    /**
     * Set by startSound only when it is null, and cleared again by stopSound. A null value means
     * no player is allocated.
     */
    private MediaPlayer pcgPlayer;
    /**
     * Created at the start of the storing branch of onSave. It is dismissed after the database row
     * is added, or in onSave's catch block when a step throws.
     */
    private ProgressDialog dataSaveProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview_screen);
        // This is a plain field assignment on the shared instance, so it replaces whatever
        // listener was registered there before this screen opened.
        HDSharedInstance.getInstance().bluetoothevents = this;
        header = findViewById(R.id.header);
        hdLogo = header.findViewById(R.id.hdLogoImageView);
        back = header.findViewById(R.id.backImageView);
        bluetoothImage = header.findViewById(R.id.bluetoothImageView);
        settingImage = header.findViewById(R.id.settingsImageView);
        titleTxt = header.findViewById(R.id.titleTextView);
        timeStampTxt = header.findViewById(R.id.timeStampTextView);
        txtScreenNo = findViewById(R.id.tvScreenNo);
        positionTv = findViewById(R.id.positionTv);
        postureTv = findViewById(R.id.postureTv);
        edtBackground = findViewById(R.id.editBtnBackground);
        dicardBackground = findViewById(R.id.discardBtnBackground);
        replayBackground = findViewById(R.id.replayBtnBackground);
        prevBackground = findViewById(R.id.previousBtnBackground);
        nxtBackground = findViewById(R.id.nextBtnBackground);
        saveBackground = findViewById(R.id.saveBtnBackground);
        studyBackground = findViewById(R.id.studyBtnBackground);
        imgGraph = findViewById(R.id.imgGraph);
        // In this screen the header shows a back arrow and a back label instead of the logo.
        hdLogo.setVisibility(View.GONE);
        back.setVisibility(View.VISIBLE);
        header.findViewById(R.id.backTextView).setVisibility(View.VISIBLE);
        // This runs before sRecordId is read further down, so the "recordid" extra is read here
        // directly.
        if (getIntent().getStringExtra("recordid") != null) {
            replayBackground.setVisibility(View.VISIBLE);
            edtBackground.setVisibility(View.GONE);
            dicardBackground.setVisibility(View.GONE);
            saveBackground.setVisibility(View.GONE);
        } else {
            replayBackground.setVisibility(View.GONE);
            edtBackground.setVisibility(View.VISIBLE);
            dicardBackground.setVisibility(View.VISIBLE);
            saveBackground.setVisibility(View.VISIBLE);
        }
        // Routing through onBackPressed means the header arrow also stops playback and returns to
        // GraphNewActivity.
        back.setOnClickListener(view -> onBackPressed());
        // Opening Settings finishes this activity, so a preview that was not saved is left behind
        // rather than kept on the back stack.
        settingImage.setOnClickListener(view -> {
            startActivity(new Intent(PreviewScreenActivity.this, Settings.class));
            finish();
        });
        bluetoothImage.setOnClickListener(view -> Utils.toggleBluetooth(bluetoothImage, PreviewScreenActivity.this));
        // At the last page the empty branch leaves iPage unchanged. For example, with 3 screens a
        // press on page 3 keeps page 3, and plotGraph still runs and redraws it.
        nxtBackground.setOnClickListener(view -> {
            if (iPage == GlobalModule.savedScreens.size())
                ;
            else
                iPage++;
            plotGraph();
        });
        // Previous is clamped at page 1 the same way. With 3 screens, a press on page 2 goes to
        // page 1, and a further press stays there.
        prevBackground.setOnClickListener(view -> {
            if (iPage == 1)
                iPage = 1;
            else
                iPage--;
            plotGraph();
        });
        // Only the ECG builder is checked. The heart-sound and murmur builders are read whenever
        // the ECG text is non-empty.
        if (GlobalModule.ecgBuilder != null && !GlobalModule.ecgBuilder.toString().equalsIgnoreCase("")) {
            sECG = GlobalModule.ecgBuilder.toString();
            sHS = GlobalModule.hsBuilder.toString();
            sMUR = GlobalModule.murBuild.toString();
        } else {
            // No samples were captured for this preview, so onSave writes empty sample files.
            sECG = "";
            sHS = "";
            sMUR = "";
        }
        // The extra keys are spelled exactly as the save branch forwards them to AddPatient and
        // ListPatient, so a preview and a later save agree on "position" and "poture".
        sPosition = getIntent().getStringExtra("position");
        sPoture = getIntent().getStringExtra("poture");
        sRecordId = getIntent().getStringExtra("recordid");
        if (sRecordId != null) {
            // The stored record supplies the labels, the WAV path, the patient id and the time
            // shown below, replacing the extras used for a fresh capture.
            record = GlobalModule.databaseHandler.getRecord(sRecordId);
            saveBackground.setVisibility(View.GONE);
            positionTv.setText("Position : " + record.getsPosition());
            postureTv.setText("Posture : " + record.getsPosture());
            // Replay stays disabled while the looping sound plays, and the timer's onFinish
            // enables it again.
            replayBackground.setEnabled(false);
            // Playback starts at once and loops, so the timer below decides when it stops.
            startSound(record.getsWavFile());
            GlobalModule.databaseHandler.getPatient(record.getsPatientId());
            // For a stored record the header title shows the patient id and the subtitle shows the
            // stored time.
            titleTxt.setText(record.getsPatientId());
            timeStampTxt.setText(record.getsTime());
            // Runs for 11 seconds with 1-second ticks. The first tick below 5000 ms left (about 6
            // seconds in) moves from page 1 to page 2 once, when there is a second saved screen.
            // The looping playback runs until onFinish.
            countDownTimer = new CountDownTimer(11000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // The check on iPage == 1 is made on every tick below 5000 ms. After the step
                    // iPage is 2 and further ticks do nothing, but a user who returns to page 1
                    // before the timer ends is moved forward again on the next tick.
                    if (millisUntilFinished < 5000 && iPage == 1 && GlobalModule.savedScreens.size() > 1) {
                        iPage++;
                        plotGraph();
                    }
                }

                @Override
                public void onFinish() {
                    // stopSound releases the player and sets it to null, so the replay button
                    // enabled here no longer finds a player to stop.
                    stopSound();
                    replayBackground.setEnabled(true);
                }
            }.start();
        } else {
            // A fresh capture labels the screen with the values passed in, and these are the
            // values onEdit starts from.
            positionTv.setText("Position : " + sPosition);
            postureTv.setText("Posture : " + sPoture);
            saveBackground.setVisibility(View.VISIBLE);
            replayBackground.setVisibility(View.GONE);
        }
        // plotGraph reads index iPage - 1, which needs at least one saved screen. With none, the
        // user gets a toast and is sent back through onBackPressed.
        if (GlobalModule.savedScreens.size() > 0)
            plotGraph();
        else {
            Toast.makeText(PreviewScreenActivity.this, "Unable to record the data", Toast.LENGTH_SHORT).show();
            onBackPressed();
        }
    }

    /**
     * iPage is 1-based, and the bitmap shown is at index iPage - 1. Previous is disabled on the
     * first page, Next on the last, and both are enabled in between. With a single page the first
     * branch wins, and Next stays enabled but cannot move past it.
     */
    public void plotGraph() {
        // Button states follow the page: with 3 screens, page 1 disables Previous, page 3 disables
        // Next, and page 2 enables both.
        if (iPage == 1) {
            prevBackground.setEnabled(false);
            nxtBackground.setEnabled(true);
        } else if (iPage == GlobalModule.savedScreens.size()) {
            prevBackground.setEnabled(true);
            nxtBackground.setEnabled(false);
        } else {
            prevBackground.setEnabled(true);
            nxtBackground.setEnabled(true);
        }
        // The counter reads current over total, for example "2/3" on the second of three screens.
        txtScreenNo.setText(iPage + "/" + GlobalModule.savedScreens.size());
        imgGraph.setImageBitmap(GlobalModule.savedScreens.get(iPage - 1).getBmScreenGraph());
    }

    /**
     * Builds the position and posture picker from the select_position layout. The one-element
     * arrays hold the pending choice, because the anonymous listeners can only capture effectively
     * final locals, but may still change an array element. Both start from the current sPosition
     * and sPoture, so nothing changes unless the user taps an item and then presses Save.
     */
    public void onEdit(View view) {
        final AlertDialog adExp = new AlertDialog.Builder(this).create();
        View alertView = LayoutInflater.from(this).inflate(R.layout.select_position, null);
        final String[] sNewPosition = {sPosition};
        final String[] sNewPosture = {sPoture};
        // Ten tappable position markers. Each one's listener first resets all ten to the bordered
        // background and then highlights itself, so at most one marker is highlighted at a time.
        TextView tvA = alertView.findViewById(R.id.tvA);
        TextView tvP = alertView.findViewById(R.id.tvP);
        TextView tvT = alertView.findViewById(R.id.tvT);
        TextView tvV1 = alertView.findViewById(R.id.tvV1);
        TextView tvV2 = alertView.findViewById(R.id.tvV2);
        TextView tvM = alertView.findViewById(R.id.tvM);
        TextView tvV6 = alertView.findViewById(R.id.tvV6);
        TextView tvV3 = alertView.findViewById(R.id.tvV3);
        TextView tvV5 = alertView.findViewById(R.id.tvV5);
        TextView tvV4 = alertView.findViewById(R.id.tvV4);

        // The five posture buttons are kept exclusive by hand. Each listener unchecks all five and
        // then checks its own button, so exactly one stays checked after any click.
        final RadioButton rbSitting = alertView.findViewById(R.id.rbSitting);
        final RadioButton rbStanding = alertView.findViewById(R.id.rbStanding);
        final RadioButton rbLeftLateral = alertView.findViewById(R.id.rbLeftLateral);
        final RadioButton rbRightLateral = alertView.findViewById(R.id.rbRightLateral);
        final RadioButton rbSupine = alertView.findViewById(R.id.rbSupine);
        CheckBox cbDontShow = alertView.findViewById(R.id.cbDontShow);


        // Choosing Supine, for example, unchecks the other four, re-checks Supine and records
        // "Supine" as the pending posture.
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
        // The V1 to V6 markers record their short label, such as "V4", as the pending position and
        // are highlighted with the red drawable.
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
                tvV4.setBackground(getDrawable(R.drawable.round_color_red));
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
                tvV5.setBackground(getDrawable(R.drawable.round_color_red));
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
                tvV3.setBackground(getDrawable(R.drawable.round_color_red));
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
                tvV6.setBackground(getDrawable(R.drawable.round_color_red));
                sNewPosition[0] = "V6";
            }
        });
        // The Mitral, Tricuspid, Pulmonic and Aortic markers record the full name rather than the
        // letter on the marker, and are highlighted with the black drawable instead of red.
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
                tvV2.setBackground(getDrawable(R.drawable.round_color_red));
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
                tvV1.setBackground(getDrawable(R.drawable.round_color_red));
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
        // Save copies the pending values into the fields that onSave stores and forwards, and
        // updates both labels on the screen.
        adExp.setButton(AlertDialog.BUTTON_POSITIVE, "Save", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Whatever was chosen replaces its value. A position or posture that was not
                // tapped keeps its current value.
                sPosition = sNewPosition[0];
                sPoture = sNewPosture[0];
                positionTv.setText("Position : " + sPosition);
                postureTv.setText("Posture : " + sPoture);
                adExp.dismiss();
            }
        });
        // Cancel drops the pending choices. They lived only in the local arrays, so sPosition and
        // sPoture keep their earlier values.
        adExp.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                adExp.dismiss();
            }
        });
        // The dialog is built fresh on each call, so every opening starts from the current field
        // values, with no marker highlighted and no posture checked.
        adExp.setView(alertView);
        adExp.show();
    }

    /**
     * A stored record is removed only after the user confirms. A fresh capture has no database row
     * yet, so discarding it just leaves for GraphNewActivity without a prompt. The data in
     * GlobalModule is not cleared here.
     */
    public void onDiscard(View view) {
        if (record != null) {
            final AlertDialog adExp = new AlertDialog.Builder(this).create();
            adExp.setMessage("Do you want to delete this record?");
            adExp.setButton(AlertDialog.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The record is deleted by the id taken from the intent, and the user is then
                    // sent to GraphNewActivity instead of back to a screen showing the deleted
                    // record.
                    GlobalModule.databaseHandler.deleteRecord(sRecordId, PreviewScreenActivity.this);
                    Intent intent = new Intent(PreviewScreenActivity.this, GraphNewActivity.class);
                    startActivity(intent);
                    finish();
                }
            });
            adExp.setButton(AlertDialog.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    adExp.dismiss();
                }
            });
            adExp.show();
        } else {
            startActivity(new Intent(PreviewScreenActivity.this, GraphNewActivity.class));
            finish();
        }
    }

    /**
     * Only stops a player that exists. The player stays allocated until stopSound releases it.
     */
    public void onReplay(View view) {
        if (pcgPlayer != null)
            pcgPlayer.stop();
    }

    /**
     * With no current patient, the user picks a new or existing patient and the position and
     * posture are forwarded under the same "position" and "poture" keys this activity reads.
     * Otherwise the capture is written under TalvoTo/<patientId>/<timestamp>/ in the app's
     * external files directory and then added to the database.
     */
    public void onSave(View view) {
        try {
            // No patient is selected yet, so the user is asked to pick one and this activity
            // finishes. The other screens receive the position and posture as extras, and sECG,
            // sHS and sMUR are not written on this path.
            if (GlobalModule.sPatientId.equalsIgnoreCase("")) {
                final AlertDialog adExp = new AlertDialog.Builder(this).create();
                View alertView = LayoutInflater.from(this).inflate(R.layout.select_patient, null);
                LinearLayout llNewPatient = alertView.findViewById(R.id.llNewPatient);
                LinearLayout llExisting = alertView.findViewById(R.id.llExisting);
                // New patient opens AddPatient with "for" set to "save", next to the position and
                // posture.
                llNewPatient.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view1) {
                        adExp.dismiss();
                        Intent intent = new Intent(PreviewScreenActivity.this, AddPatient.class);
                        intent.putExtra("position", sPosition);
                        intent.putExtra("poture", sPoture);
                        intent.putExtra("for", "save");
                        startActivity(intent);
                        finish();
                    }
                });
                // Existing patient opens ListPatient with the same three extras as the new-patient
                // path.
                llExisting.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view1) {
                        adExp.dismiss();
                        Intent intent = new Intent(PreviewScreenActivity.this, ListPatient.class);
                        intent.putExtra("position", sPosition);
                        intent.putExtra("poture", sPoture);
                        intent.putExtra("for", "save");
                        startActivity(intent);
                        finish();
                    }
                });
                adExp.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        adExp.dismiss();
                    }
                });
                adExp.setView(alertView);
                adExp.show();
            } else {
                // All the saving below runs in this click handler on the main thread. The dialog
                // cannot be cancelled by the user and is dismissed in code.
                dataSaveProgress = new ProgressDialog(this);
                dataSaveProgress.setMessage("Record Saving...");
                dataSaveProgress.setIndeterminate(false);
                dataSaveProgress.setCancelable(false);
                dataSaveProgress.show();

                // The timestamp uses a 12-hour clock with an AM/PM marker and dots in place of
                // colons, and in the default locale. It names the record folder and is stored as
                // the record time. Two saves in the same second for one patient share a folder,
                // and the files inside are rewritten.
                String sDate = new SimpleDateFormat("yyyy-MM-dd hh.mm.ss aa", Locale.getDefault()).format(new Date());
                ContextWrapper cw = new ContextWrapper(PreviewScreenActivity.this);
                // Files go under the app's own external files directory, in the folder chain
                // TalvoTo, then the patient id, then the timestamp.
                File mainDir = cw.getExternalFilesDir("");
                File talvoToFolder = new File(mainDir, "TalvoTo");
                // The result of mkdirs is only logged. If a folder is missing, the failure shows
                // up later when a file in it cannot be opened.
                if (!talvoToFolder.exists())
                    if (talvoToFolder.mkdirs())
                        Log.i("Folder ", "created");
                File patientFolder = new File(talvoToFolder, GlobalModule.sPatientId);
                if (!patientFolder.exists())
                    if (patientFolder.mkdirs())
                        Log.i("Folder ", "created");
                File recordFolder = new File(patientFolder, sDate);
                if (!recordFolder.exists())
                    if (recordFolder.mkdirs())
                        Log.i("Folder ", "created");
                // Each of the three sample files is handled the same way: created if absent,
                // opened through Sentry's instrumented output stream, written whole with the
                // default charset and closed. An I/O error is only printed, and the save goes on
                // to the next file.
                String sECGFile = recordFolder.getAbsolutePath() + "/ECG.txt";
                File ecgFile = new File(sECGFile);
                if (!ecgFile.exists()) {
                    try {
                        ecgFile.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    FileOutputStream fOut = SentryFileOutputStream.Factory.create(new FileOutputStream(ecgFile), ecgFile);
                    OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
                    myOutWriter.write(sECG);
                    myOutWriter.close();
                    fOut.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // The heart-sound file is written before rawToWave runs, because rawToWave reads
                // it back from disk line by line.
                String sHSFile = recordFolder.getAbsolutePath() + "/HS.txt";
                File hSFile = new File(sHSFile);
                if (!hSFile.exists()) {
                    try {
                        hSFile.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    FileOutputStream fOut = SentryFileOutputStream.Factory.create(new FileOutputStream(hSFile), hSFile);
                    OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
                    myOutWriter.write(sHS);
                    myOutWriter.close();
                    fOut.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // The murmur file is the second input of the WAV mix, and it too must be fully
                // written and closed before rawToWave runs.
                String sMURFile = recordFolder.getAbsolutePath() + "/MUR.txt";
                File murFile = new File(sMURFile);
                if (!murFile.exists()) {
                    try {
                        murFile.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    FileOutputStream fOut = SentryFileOutputStream.Factory.create(new FileOutputStream(murFile), murFile);
                    OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
                    myOutWriter.write(sMUR);
                    myOutWriter.close();
                    fOut.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // The WAV sits in the record folder and is named from the current patient's first
                // and last name, the patient id and the same timestamp.
                String savePCGPath = recordFolder.getAbsolutePath() + "/" + GlobalModule.sFirstName + "_" + GlobalModule.sLastName + ":" + GlobalModule.sPatientId + "_" + sDate + ".wav";
                // If a line in either file does not parse as a byte, rawToWave throws out to this
                // method's catch block. The save then stops before any images are written or a
                // database row is added.
                rawToWave(sHSFile, sMURFile, savePCGPath);
                File imagesFolder = new File(recordFolder, "images");
                if (!imagesFolder.exists())
                    if (imagesFolder.mkdirs())
                        Log.i("Folder ", "created");
                // addRecord takes exactly six image paths, and any slot not filled below stays an
                // empty string. A seventh screen's JPEG would still be written, but storing its
                // path is out of bounds. That exception is caught by the per-screen catch, so only
                // six paths reach the database.
                String imgPath[] = {"", "", "", "", "", ""};
                for (int i = 0; i < GlobalModule.savedScreens.size(); i++) {
                    try {
                        Bitmap bmGraphs = GlobalModule.savedScreens.get(i).getBmScreenGraph();
                        // Files are numbered from 1, for example screen_1.jpg, so file numbers
                        // match the page numbers shown by plotGraph.
                        String fileName = imagesFolder + "/screen_" + (i + 1) + ".jpg";
                        File mFile = new File(fileName);
                        FileOutputStream fOut = SentryFileOutputStream.Factory.create(new FileOutputStream(mFile), mFile);
                        // Each screen is compressed at quality 100, the top of the JPEG quality
                        // range.
                        bmGraphs.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                        fOut.flush();
                        fOut.close();
                        imgPath[i] = fileName;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // The row points to the three text files and the WAV by absolute path, and stores
                // the current ECG and PCG zoom preferences with the record.
                GlobalModule.databaseHandler.addRecord(GlobalModule.sPatientId, sDate, sPosition, sPoture, sECGFile, sHSFile, sMURFile, savePCGPath, SaveSharedPreference.getPrefEcgZoom(this), SaveSharedPreference.getPrefPcgZoom(this), PreviewScreenActivity.this, "", imgPath[0], imgPath[1], imgPath[2], imgPath[3], imgPath[4], imgPath[5]);
                dataSaveProgress.dismiss();
                Toast.makeText(this, "Saved", Toast.LENGTH_SHORT).show();
                // After a successful save the user returns to GraphNewActivity, and this activity
                // finishes.
                startActivity(new Intent(PreviewScreenActivity.this, GraphNewActivity.class));
                finish();
            }
        } catch (Exception e) {
            // Any other failure is reported to Sentry and to the user, the progress dialog is
            // closed, and the activity stays on this screen.
            Sentry.captureMessage("SavedGraph :" + e.getMessage());
            if (dataSaveProgress != null)
                dataSaveProgress.dismiss();
            Toast.makeText(this, "Unable to save the record", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Asks before leaving the current patient's study. Confirming clears the global patient id and
     * names, so the next onSave from a preview asks for a patient again.
     */
    public void onStudy(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.exit_current_patient_dialog_text));
        builder.setCancelable(true);
        builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                // Cancel keeps the current patient and stays on this screen.
                dialog.cancel();
            }
        });
        builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                GlobalModule.sPatientId = "";
                GlobalModule.sFirstName = "";
                GlobalModule.sLastName = "";
                Intent intent = new Intent(PreviewScreenActivity.this, GraphNewActivity.class);
                startActivity(intent);
                finish();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The Bluetooth icon is refreshed each time the screen becomes visible, because the
        // adapter may have changed while another screen was in front.
        Utils.setBlueToothIcon(bluetoothImage);
    }

    /**
     * Does nothing when a player already exists. prepare() is synchronous, so playback starts at
     * once, and looping is turned on right after start(). If opening or preparing fails, the error
     * is printed and the unprepared player stays in the field until stopSound releases it. The
     * input stream is closed in the finally block whether or not setup succeeded.
     */
    private void startSound(String path) {
        if (pcgPlayer == null) {
            pcgPlayer = new MediaPlayer();
            FileInputStream fis = null;
            try {
                fis = SentryFileInputStream.Factory.create(new FileInputStream(path), path);
                pcgPlayer.setDataSource(fis.getFD());
                pcgPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                pcgPlayer.prepare();
                pcgPlayer.start();
                pcgPlayer.setLooping(true);
            } catch (IOException | IllegalStateException e) {
                e.printStackTrace();
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
    }

    /**
     * Stops the player if it is playing, then releases and clears it, also when it was stopped by
     * Replay or failed to prepare.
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

    @Override
    protected void onStop() {
        super.onStop();
        // Playback ends whenever the screen leaves the foreground. The timer keeps running until
        // onDestroy, and its onFinish can call stopSound again because stopSound checks for null.
        stopSound();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops later onTick or onFinish calls from paging or from touching the player
        // after the activity is gone.
        if (countDownTimer != null)
            countDownTimer.cancel();
    }

    /**
     * The negative button carries the "yes" text and opens Settings, finishing this activity. The
     * positive button carries the "no" text and only closes the dialog.
     */
    public void diplayExitStudyAlertDialog(Activity activity) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(activity.getResources().getString(R.string.exit_existing_study))
                .setCancelable(true)
                .setNegativeButton(activity.getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        startActivity(new Intent(PreviewScreenActivity.this, Settings.class));
                        finish();
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(activity.getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed finishes this activity. The code after it still runs: it releases
        // the player and opens GraphNewActivity, so Back always lands there rather than on
        // whatever screen came before.
        super.onBackPressed();
        stopSound();
        startActivity(new Intent(PreviewScreenActivity.this, GraphNewActivity.class));
        finish();
    }

    /**
     * Builds an 8-bit mono PCM WAV from two text files with one signed byte value per line.
     * hsPath is the heart-sound file, murPath is the murmur file and wavPath is the
     * WAV to write. A line that is not a number from -128 to 127 throws NumberFormatException,
     * which none of these catches handle, so it reaches the caller.
     */
    private void rawToWave(String hsPath, String murPath, String wavPath) {
        // Declared outside the try so the finally block can flush and close it on every path,
        // including when parsing throws.
        DataOutputStream output = null;
        try {
            File wavFile = new File(wavPath);
            File hsFile = new File(hsPath);
            List<String> hsLines = new ArrayList<>();
            List<String> murLines = new ArrayList<>();
            BufferedReader hsReader = null;
            try {
                // Lines are read through Sentry's instrumented file reader. If the file cannot be
                // read, the error is printed and the list stays empty, which gives zero samples.
                hsReader = new BufferedReader(new SentryFileReader(hsFile));
                String tmpStr = null;
                while ((tmpStr = hsReader.readLine()) != null) {
                    hsLines.add(tmpStr);
                }
                hsReader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            File murFile = new File(murPath);
            BufferedReader murReader = null;
            try {
                murReader = new BufferedReader(new SentryFileReader(murFile));
                String tmpStr = null;
                while ((tmpStr = murReader.readLine()) != null) {
                    murLines.add(tmpStr);
                }
                murReader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Both line lists are copied into arrays whose length sets the size of the matching
            // sample array.
            String[] hsValues = new String[hsLines.size()];
            for (int i = 0; i < hsLines.size(); i++) {
                hsValues[i] = hsLines.get(i);
            }
            byte[] hsSamples = new byte[hsValues.length];
            String[] murValues = new String[murLines.size()];
            for (int i = 0; i < murLines.size(); i++) {
                murValues[i] = murLines.get(i);
            }
            byte[] murSamples = new byte[murValues.length];

            int i = 0;
            // The mix is as long as the shorter input. For example, 4000 heart-sound lines and
            // 3990 murmur lines give 3990 mixed samples, and the last 10 heart-sound samples are
            // dropped.
            byte[] mixedSamples = new byte[hsSamples.length <= murSamples.length ? hsSamples.length : murSamples.length];
            for (int j = 0; j < hsValues.length; j++) {
                if (hsValues[j] == null) {
                } else {
                    // Byte.parseByte accepts only -128 to 127. With no null lines, the write index
                    // i advances in step with j.
                    hsSamples[i++] = Byte.parseByte(hsValues[j]);
                }
            }
            i = 0;
            for (int j = 0; j < murValues.length; j++) {
                if (murValues[j] == null) {
                } else {
                    murSamples[i++] = Byte.parseByte(murValues[j]);
                }
            }

            i = 0;

            // mix heart sound and murmur samples into 8-bit PCM
            for (int j = 0; j < mixedSamples.length; j++) {
                // Each sample is scaled by 255/63 in int arithmetic, summed with the scaled murmur
                // sample, shifted down by 127 and clipped to 0..255, which the 8-bit WAV reader
                // sees as unsigned. For example, HS 10 and MUR 20 give 40 + 80 - 127 = -7, clipped
                // to 0, and HS 63 and MUR 7 give 255 + 28 - 127 = 156.
                mixedSamples[i] = (byte) Math.max(0, Math.min(255, hsSamples[i] * 255 / 63 + murSamples[i] * 255 / 63 - 127));
                // The input arrays are read at the same index i that is written in the mix, so
                // each output sample comes from the same position in both inputs.
                i++;
            }
            // The ByteBuffer pass copies mixedSamples unchanged into finalBuffer.
            byte[] finalBuffer = new byte[mixedSamples.length];
            ByteBuffer buffer = ByteBuffer.allocate(mixedSamples.length);
            buffer.put(mixedSamples);
            buffer.rewind();
            int j = 0;
            while (buffer.remaining() > 0) {
                finalBuffer[j] = buffer.get();
                j++;
            }
            // The rate comes from the recording time preference read as whole seconds. For
            // example, 3990 samples over a preference of "5" give 798 samples per second, since
            // integer division drops the remainder. A value that is not an integer throws
            // NumberFormatException out of this method.
            int sampleRate = mixedSamples.length / Integer.parseInt(SaveSharedPreference.getPrefRecTime(this));
            output = new DataOutputStream(SentryFileOutputStream.Factory.create(new FileOutputStream(wavFile), wavFile));
            int channel = 1;
            // With one byte per sample the data size equals the number of samples, for example
            // 3990 bytes.
            long totalAudioLen = finalBuffer.length;
            int subChunkSize = 16;    // 16 for PCM
            short numChannels = 1;
            short audioFormat = 1;
            short bitsPerSample = 8;
            // With no samples, the WAV file is still created but left empty, because the stream
            // was opened before this check.
            if (finalBuffer.length > 0) {
                writeString(output, "RIFF"); // chunk id
                // 36 is the header size after this field: 4 bytes for "WAVE", 24 for the fmt chunk
                // and 8 for the data chunk header. For 3990 samples the RIFF size is 4026.
                writeInt(output, (int) (totalAudioLen + 36)); // chunk size
                writeString(output, "WAVE"); // format
                writeString(output, "fmt "); // subchunk 1 id
                writeInt(output, subChunkSize); // subchunk 1 size
                writeShort(output, audioFormat); // audio format (1 = PCM)
                writeShort(output, numChannels);// number of channels
                writeInt(output, sampleRate); // sample rate
                // Mono 8-bit audio uses one byte per sample, so the byte rate equals the sample
                // rate, 798 in the example above.
                writeInt(output, sampleRate * channel * (8 / 8)); // byte rate
                writeShort(output, (short) (channel * (8 / 8))); // block align
                writeShort(output, bitsPerSample); // bits per sample
                writeString(output, "data"); // subchunk 2 id
                writeInt(output, (int) totalAudioLen); // subchunk 2 size
                // The sample bytes follow the 44-byte header directly.
                output.write(finalBuffer, 0, finalBuffer.length);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (output != null) {
                    output.flush();
                    output.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes the value in little-endian order, as WAV headers require. DataOutputStream.write(int)
     * keeps only the low 8 bits of each shifted value. For example, 4026 (0x0FBA) is written as BA
     * 0F 00 00.
     */
    private void writeInt(final DataOutputStream output, final int value) throws IOException {
        output.write(value >> 0);
        output.write(value >> 8);
        output.write(value >> 16);
        output.write(value >> 24);
    }

    /**
     * Writes the two low bytes of the value, low byte first. For example, 16 bits per sample would
     * be written as 10 00.
     */
    private void writeShort(final DataOutputStream output, final short value) throws IOException {
        output.write(value >> 0);
        output.write(value >> 8);
    }

    /**
     * Writes one byte per character, the low 8 bits of each char. This fits the four-letter ASCII
     * chunk tags such as "RIFF" and "fmt ".
     */
    private void writeString(final DataOutputStream output, final String value) throws IOException {
        for (int i = 0; i < value.length(); i++) {
            output.write(value.charAt(i));
        }
    }

    @Override
    public void events(String event) {
        // Reached through the listener that onCreate registered on HDSharedInstance. The event
        // string is passed on to Utils to update the header's Bluetooth icon.
        Utils.handleBluetoothEvents(event, this, bluetoothImage);
    }
}
