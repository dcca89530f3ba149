/*
 * Shows one stored patient record page by page and lets the user step through all of that
 * patient's records, ending at a summary PDF. A record is either a recording (photo pages, a WAV
 * played back, and a timer that turns the pages) or a set of frozen screens paged by hand.
 * onCreate reads the intent extras, loads data through the shared DatabaseHandler, picks the mode
 * from the type extra and wires every button. Moving past either end of a record relaunches this
 * same activity with the neighbour's extras and finishes the current one. The page counters, the
 * single MediaPlayer (created by startSound, released by stopSound), the timer and the PDF flag
 * are shared by all handlers.
 */
package com.talvoto.android.activities;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.github.barteksc.pdfviewer.PDFView;
import com.talvoto.android.R;
import com.talvoto.android.beans.DataBean;
import com.talvoto.android.database.DatabaseHandler;
import com.talvoto.android.helper.BleService;
import com.talvoto.android.helper.GlobalModule;
import com.talvoto.android.helper.HDSharedInstance;
import com.talvoto.android.helper.PdfDocumentAdapter;
import com.talvoto.android.helper.Utils;
import com.itextpdf.text.DocumentException;

import io.sentry.Sentry;
import io.sentry.instrumentation.file.SentryFileInputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Receives Bluetooth events through HDSharedInstance while it is the registered listener.
 */
public class ViewRecords extends AppCompatActivity implements BleService.BluetoothEvents {
    /**
     * Holds this activity, so the anonymous listeners and dialogs use it as their Context.
     */
    Context context;

    private ImageView bluetoothImage;
    private ImageView settingImage;
    private TextView titleTxt;
    private TextView timeStampTxt;
    private LinearLayout header;
    private ImageView back;
    private ImageView hdLogo;
    TextView tvPCGLabel;
    TextView tvECGLable;
    TextView tvPosition;
    TextView tvPosture;
    TextView tvPage;
    TextView tvDate;
    TextView tvName;
    LinearLayout llPrevious;
    LinearLayout llNext;
    LinearLayout llDiscard;
    LinearLayout llReplay;
    LinearLayout llGraph;
    ImageView imgGraph;
    ImageView imgRecording;
    /**
     * Frozen screens for one patient and time, filled only in freeze mode; null for recordings.
     */
    ArrayList<DataBean> screens;
    String sRecordId;
    String sType;
    String sPaitentId;
    String sTime;
    DataBean recording;
    /**
     * Page counters are 1-based; iPage - 1 indexes screens or recordScreen.
     */
    int iTotalPage = 1;
    int iPage = 1;
    /**
     * One entry per non-empty recording photo, each path stored in sRecPhoto1 so plotRecordGraph
     * reads a single field whatever photo slot it came from.
     */
    ArrayList<DataBean> recordScreen;
    ProgressBar recordProgress;
    CountDownTimer countDownTimer;
    RelativeLayout rlProgressbar;
    SeekBar seekBarECG;
    SeekBar seekBarPCG;
    /**
     * At most one player exists at a time; null means none is playing or allocated.
     */
    private MediaPlayer pcgPlayer;
    LinearLayout llPrint;
    LinearLayout llEmail;
    DataBean paitent;
    /**
     * Summary PDF loaded into pdfView when Next runs past the patient's last record.
     */
    File file;
    PDFView pdfView;
    /**
     * True while the summary PDF is on screen; Previous checks it first to return to the record.
     */
    boolean showPDF;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_records);
        context = this;
        // Registers as the Bluetooth listener; onDestroy clears it only if it still points here.
        HDSharedInstance.getInstance().bluetoothevents = this;
        // Creates the shared handler on demand, since this screen may be the first to need it.
        if (GlobalModule.databaseHandler == null)
            GlobalModule.databaseHandler = new DatabaseHandler(context);
        header = findViewById(R.id.header);
        back = header.findViewById(R.id.imgBack);
        titleTxt = header.findViewById(R.id.tvName);
        timeStampTxt = header.findViewById(R.id.tvDate);
        back.setOnClickListener((v) -> {
            onBackPressed();
        });
        tvECGLable = findViewById(R.id.ecgTextView);
        tvPCGLabel = findViewById(R.id.hsTextView);
        tvPosition = findViewById(R.id.positionTv);
        tvPosture = findViewById(R.id.postureTv);
        tvPage = findViewById(R.id.tvPage);
        llDiscard = findViewById(R.id.llDiscard);
        llReplay = findViewById(R.id.llReplay);
        llPrevious = findViewById(R.id.llPrevious);
        llNext = findViewById(R.id.llNext);
        llPrint = header.findViewById(R.id.llPrint);
        llEmail = header.findViewById(R.id.llEmail);
        llGraph = findViewById(R.id.bothGraphContainer);
        imgGraph = findViewById(R.id.imgGraph);
        imgRecording = findViewById(R.id.imgRecording);
        pdfView = findViewById(R.id.pdfView);
        recordProgress = findViewById(R.id.recordProgress);
        showPDF = false;
        // All four extras come from the launching intent; sType must be non-null because
        // equalsIgnoreCase is called on it straight away.
        sPaitentId = getIntent().getStringExtra("paitentid");
        sRecordId = getIntent().getStringExtra("recordid");
        sType = getIntent().getStringExtra("type");
        sTime = getIntent().getStringExtra("time");
        // The patient must exist, as its id is read at once to build the PDF path and title.
        paitent = GlobalModule.databaseHandler.getPatient(sPaitentId);
        File folder = new File(getExternalFilesDir(""), "TalvoTo");
        // This is the per-patient summary PDF that DatabaseHandler writes under the app's external
        // files folder, shown after the last record.
        file = new File(folder + "/" + paitent.getsPatientId() + "/" + "PatientRecordings.pdf");
        titleTxt.setText(paitent.getsPatientId());
        // Freeze mode: the screens for this patient and time become the pages, with no audio or
        // replay.
        if (sType.equalsIgnoreCase("freeze")) {
            screens = (ArrayList<DataBean>) GlobalModule.databaseHandler.getScreens(sPaitentId, sTime);
            llReplay.setVisibility(View.GONE);
            // Expects at least one screen; its time stamp fills the header.
            timeStampTxt.setText(screens.get(0).getsTime());
            iTotalPage = screens.size();
            iPage = 1;
            plotFreezeGraph();
            llGraph.setVisibility(View.GONE);
        } else {
            // Recording mode: the record is loaded by id, its photos become pages, and playback
            // and the page timer start together.
            llGraph.setVisibility(View.VISIBLE);
            recording = GlobalModule.databaseHandler.getRecord(sRecordId);
            llReplay.setVisibility(View.VISIBLE);
            timeStampTxt.setText(recording.getsTime());
            // Replay stays disabled until the timer finishes, so it cannot restart mid-playback.
            llReplay.setEnabled(false);
            iPage = 1;
            recordScreen = new ArrayList<>();
            // Each of the six photo slots is added only when it holds a non-empty path, so
            // recordScreen keeps slot order but skips gaps, e.g. photos in slots 1 and 3 give two
            // pages.
            if (recording.getsRecPhoto1() != null && !recording.getsRecPhoto1().equalsIgnoreCase("")) {
                DataBean dataBean = new DataBean();
                dataBean.setsRecPhoto1(recording.getsRecPhoto1());
                recordScreen.add(dataBean);
            }
            if (recording.getsRecPhoto2() != null && !recording.getsRecPhoto2().equalsIgnoreCase("")) {
                DataBean dataBean = new DataBean();
                dataBean.setsRecPhoto1(recording.getsRecPhoto2());
                recordScreen.add(dataBean);
            }
            if (recording.getsRecPhoto3() != null && !recording.getsRecPhoto3().equalsIgnoreCase("")) {
                DataBean dataBean = new DataBean();
                dataBean.setsRecPhoto1(recording.getsRecPhoto3());
                recordScreen.add(dataBean);
            }
            if (recording.getsRecPhoto4() != null && !recording.getsRecPhoto4().equalsIgnoreCase("")) {
                DataBean dataBean = new DataBean();
                dataBean.setsRecPhoto1(recording.getsRecPhoto4());
                recordScreen.add(dataBean);
            }
            if (recording.getsRecPhoto5() != null && !recording.getsRecPhoto5().equalsIgnoreCase("")) {
                DataBean dataBean = new DataBean();
                dataBean.setsRecPhoto1(recording.getsRecPhoto5());
                recordScreen.add(dataBean);
            }
            if (recording.getsRecPhoto6() != null && !recording.getsRecPhoto6().equalsIgnoreCase("")) {
                DataBean dataBean = new DataBean();
                dataBean.setsRecPhoto1(recording.getsRecPhoto6());
                recordScreen.add(dataBean);
            }
            iTotalPage = recordScreen.size();
            // Five progress units per page; with three pages the bar's maximum is 15.
            recordProgress.setMax(iTotalPage * 5);
            startSound(recording.getsWavFile());
            // Runs one second beyond the progress steps at one tick per second: three pages give
            // (3 * 5 + 1) * 1000 = 16000 ms.
            countDownTimer = new CountDownTimer((iTotalPage * 5 + 1) * 1000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    recordProgress.setProgress(recordProgress.getProgress() + 1);
                    // Each fifth tick turns the page while one remains. With three pages, progress
                    // 5 shows page 2, progress 10 page 3, and at 15 iPage equals the size so
                    // nothing changes.
                    if (recordProgress.getProgress() > 0 && recordProgress.getProgress() % 5 == 0 && iPage < recordScreen.size()) {
                        iPage = iPage + 1;
                        plotRecordGraph();
                    }
                }

                @Override
                public void onFinish() {
                    // When time runs out the audio is released and replay becomes available.
                    stopSound();
                    llReplay.setEnabled(true);
                }
            }.start();
            // Draws page 1 at once; the timer only draws later pages.
            plotRecordGraph();
        }
        llReplay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Frozen sets have no recording, and a recording without a WAV has nothing to
                // replay.
                if (recording == null) return;
                if (recording.getsWavFile() == null) return;
                llReplay.setEnabled(false);
                iPage = 1;
                // Previous from the report may have started a player again after onFinish, so it
                // is released first and the audio restarts from the beginning.
                stopSound();
                startSound(recording.getsWavFile());
                // The old timer is cancelled before a new one starts, so two timers never advance
                // the same bar.
                countDownTimer.cancel();
                recordProgress.setProgress(0);
                // Same timing and page-turn rule as the timer started in onCreate.
                countDownTimer = new CountDownTimer((iTotalPage * 5 + 1) * 1000, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        recordProgress.setProgress(recordProgress.getProgress() + 1);
                        if (recordProgress.getProgress() > 0 && recordProgress.getProgress() % 5 == 0 && iPage < recordScreen.size()) {
                            iPage = iPage + 1;
                            plotRecordGraph();
                        }
                    }

                    @Override
                    public void onFinish() {
                        stopSound();
                        llReplay.setEnabled(true);
                    }
                }.start();
                plotRecordGraph();
            }
        });
        llDiscard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Deletion happens only after the user confirms with Yes.
                AlertDialog adExp = new AlertDialog.Builder(context).create();
                adExp.setMessage("Do you want to delete this record?");
                adExp.setButton(DialogInterface.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int i1) {
                        // Frozen sets are deleted by patient and time, recordings by record id;
                        // the screen then closes because its data is gone.
                        if (sType.equalsIgnoreCase("freeze"))
                            GlobalModule.databaseHandler.deleteScreens(sPaitentId, sTime, context);
                        else
                            GlobalModule.databaseHandler.deleteRecord(sRecordId, context);
                        finish();
                    }
                });
                adExp.setButton(DialogInterface.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        adExp.dismiss();
                    }
                });
                adExp.show();
            }
        });
        llNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // On the last page Next moves to the patient's following record instead of another
                // page.
                if (iPage >= iTotalPage) {
                    DataBean dataBean = GlobalModule.databaseHandler.getNextRecord(sRecordId, "next", sType, sTime, sPaitentId);
                    // A result with no patient id means there is no later record, so the summary
                    // PDF replaces the page image, the record labels are hidden and audio stops.
                    if (dataBean.getsPatientId() == null) {
                        pdfView.setVisibility(View.VISIBLE);
                        imgGraph.setVisibility(View.GONE);
                        pdfView.fromFile(file).load();
                        llReplay.setVisibility(View.GONE);
                        showPDF = true;
                        tvPosition.setVisibility(View.GONE);
                        tvPosture.setVisibility(View.GONE);
                        tvPCGLabel.setVisibility(View.GONE);
                        tvECGLable.setVisibility(View.GONE);
                        timeStampTxt.setVisibility(View.GONE);
                        stopSound();
                        return;
                    }
                    // A neighbour without an ECG file is a frozen set and is opened by its time;
                    // otherwise it is a recording opened by its id.
                    if (dataBean.getsECGFile() == null) {
                        Intent intent = new Intent(context, ViewRecords.class);
                        intent.putExtra("recordid", "");
                        intent.putExtra("type", "freeze");
                        intent.putExtra("paitentid", sPaitentId);
                        intent.putExtra("time", dataBean.getsTime());
                        startActivity(intent);
                        // Finishing replaces this screen with the neighbour instead of stacking
                        // it.
                        finish();
                    } else {
                        Intent intent = new Intent(context, ViewRecords.class);
                        intent.putExtra("recordid", dataBean.getsRecordId());
                        intent.putExtra("type", "recording");
                        intent.putExtra("paitentid", sPaitentId);
                        intent.putExtra("time", "");
                        startActivity(intent);
                        finish();
                    }

                } else {
                    // Within a record Next only turns the page, redrawn by the mode's plot method.
                    iPage = iPage + 1;
                    if (sType.equalsIgnoreCase("freeze"))
                        plotFreezeGraph();
                    else
                        plotRecordGraph();
                }
            }
        });
        llPrevious.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // From the summary PDF, Previous restores the last record's page instead of moving
                // on.
                if (showPDF) {
                    imgGraph.setVisibility(View.VISIBLE);
                    pdfView.setVisibility(View.GONE);
                    showPDF = false;
                    tvPosition.setVisibility(View.VISIBLE);
                    tvPosture.setVisibility(View.VISIBLE);
                    tvPCGLabel.setVisibility(View.VISIBLE);
                    tvECGLable.setVisibility(View.VISIBLE);
                    timeStampTxt.setVisibility(View.VISIBLE);
                    if (sType.equalsIgnoreCase("recording"))
                        llReplay.setVisibility(View.VISIBLE);
                    // Audio resumes only for recordings; startSound does nothing if a player
                    // already exists.
                    if (recording != null)
                        startSound(recording.getsWavFile());
                } else {
                    // On the first page Previous opens the patient's earlier record, or shows a
                    // toast when there is none.
                    if (iPage == 1) {
                        DataBean dataBean = GlobalModule.databaseHandler.getNextRecord(sRecordId, "previous", sType, sTime, sPaitentId);
                        if (dataBean.getsPatientId() == null) {
                            Toast.makeText(context, "This is First Record", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if (dataBean.getsECGFile() == null) {
                            Intent intent = new Intent(context, ViewRecords.class);
                            intent.putExtra("recordid", "");
                            intent.putExtra("type", "freeze");
                            intent.putExtra("paitentid", sPaitentId);
                            intent.putExtra("time", dataBean.getsTime());
                            startActivity(intent);
                            finish();
                        } else {
                            Intent intent = new Intent(context, ViewRecords.class);
                            intent.putExtra("recordid", dataBean.getsRecordId());
                            intent.putExtra("type", "recording");
                            intent.putExtra("paitentid", sPaitentId);
                            intent.putExtra("time", "");
                            startActivity(intent);
                            finish();
                        }
                    } else {
                        // Otherwise it steps back one page in the current record.
                        iPage = iPage - 1;
                        if (sType.equalsIgnoreCase("freeze"))
                            plotFreezeGraph();
                        else
                            plotRecordGraph();
                    }
                }
            }
        });
        llPrint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ArrayList<DataBean> records = new ArrayList<>();
                // The printout covers only the record on screen, passed as a one-element list.
                records.add(GlobalModule.databaseHandler.getThisRecord(sRecordId, sType, sTime, sPaitentId));
                DataBean dataBean = GlobalModule.databaseHandler.getPatient(sPaitentId);
                ContextWrapper contextWrapper = new ContextWrapper(ViewRecords.this);
                File directory = contextWrapper.getExternalFilesDir("");
                File file = new File(directory, "TalvoTo");
                // The single-record PDF is written under the app's own external files directory,
                // next to the summary.
                String path = file.getAbsolutePath() + "/" + dataBean.getsPatientId() + "/" + "SharingPatientRecordings.pdf";
                try {
                    // The PDF must be written before printing starts, because PdfDocumentAdapter
                    // reads it from the same path.
                    GlobalModule.createSmallPdf(sPaitentId, path, context, records);
                    PrintManager printManager = (PrintManager) context.getSystemService(Context.PRINT_SERVICE);
                    String jobName = "Document";
                    PrintAttributes.Builder builder = new PrintAttributes.Builder();
                    printManager.print(jobName, new PdfDocumentAdapter(ViewRecords.this.context, path), builder.build());
                } catch (DocumentException e) {
                    e.printStackTrace();
                    Sentry.captureMessage("ListRecord :" + e.getMessage());
                } catch (IOException e) {
                    e.printStackTrace();
                    Sentry.captureMessage("ListRecord :" + e.getMessage());
                }
            }
        });
        llEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int i;
                ArrayList<DataBean> records = new ArrayList<>();
                // Sharing bundles this record's PDF, its data files and its images into one zip
                // and hands it to a send intent.
                DataBean thisrecord = GlobalModule.databaseHandler.getThisRecord(sRecordId, sType, sTime, sPaitentId);
                records.add(thisrecord);
                DataBean dataBean = GlobalModule.databaseHandler.getPatient(sPaitentId);
                try {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SEND);
                    ArrayList<Uri> filesToSend = new ArrayList<>();
                    ArrayList<String> filesPath = new ArrayList<>();
                    ContextWrapper contextWrapper = new ContextWrapper(ViewRecords.this);
                    File directory = contextWrapper.getExternalFilesDir("");
                    File file = new File(directory, "TalvoTo");
                    String path = file.getAbsolutePath() + "/" + dataBean.getsPatientId() + "/" + "SharingPatientRecordings.pdf";
                    GlobalModule.createSmallPdf(sPaitentId, path, context, records);
                    filesPath.add(path);
                    // The record's folder is named by its time; earlier zip archives there are
                    // deleted before the new one is written into it.
                    File folder = new File(file.getAbsolutePath() + "/" + dataBean.getsPatientId() + "/" + thisrecord.getsTime());
                    // listFiles returns null when the folder does not exist; the resulting
                    // exception ends sharing in the catch below.
                    File[] listOfFiles = folder.listFiles();
                    for (i = 0; i < listOfFiles.length; i++) {
                        if (listOfFiles[i].getAbsolutePath().contains(".zip"))
                            listOfFiles[i].delete();
                    }
                    // The samples and the WAV exist only for recordings; a screen set has none.
                    if (recording != null) {
                        // The three sample text files and the WAV all sit in the record's time
                        // folder.
                        String ecgPath = file.getAbsolutePath() + "/" + dataBean.getsPatientId() + "/" + thisrecord.getsTime() + "/ECG.txt";
                        filesPath.add(ecgPath);
                        String hsPath = file.getAbsolutePath() + "/" + dataBean.getsPatientId() + "/" + thisrecord.getsTime() + "/HS.txt";
                        filesPath.add(hsPath);
                        String murPath = file.getAbsolutePath() + "/" + dataBean.getsPatientId() + "/" + thisrecord.getsTime() + "/MUR.txt";
                        filesPath.add(murPath);
                        filesPath.add(GlobalModule.databaseHandler.getRecord(sRecordId).getsWavFile());
                    }
                    // Recordings add their page images. Frozen sets add each screen's image, which
                    // getScreens keeps in sECGFile.
                    if (recording != null) {
                        for (i = 0; i < recordScreen.size(); i++) {
                            filesPath.add(recordScreen.get(i).getsRecPhoto1());
                        }
                    } else {
                        for (i = 0; i < screens.size(); i++) {
                            filesPath.add(screens.get(i).getsECGFile());
                        }
                    }
                    // FileProvider throws for a file outside its configured paths, which also ends
                    // sharing in the catch below.
                    for (String path1 : filesPath) {
                        File filename = new File(path1);
                        Uri uri = FileProvider.getUriForFile(context, "com.talvoto.android.fileprovider", filename);
                        filesToSend.add(uri);
                    }
                    // The zip goes into the record's time folder and is named by patient and time,
                    // e.g. patient P1 at time T gives P1/T/P1_T.zip.
                    String zipPath = file.getAbsolutePath() + "/" + dataBean.getsPatientId() + "/";
                    if (recording == null)
                        zipPath += sTime + "/" + dataBean.getsPatientId() + "_" + sTime + ".zip";
                    else
                        zipPath += recording.getsTime() + "/" + dataBean.getsPatientId() + "_" + recording.getsTime() + ".zip";
                    // The zip is built from the raw file paths, not from the content URIs.
                    GlobalModule.zip(filesPath, zipPath);
                    File filename = new File(zipPath);
                    Uri uri = FileProvider.getUriForFile(context, "com.talvoto.android.fileprovider", filename);
                    // Only the zip is attached, with read permission granted to the receiving app
                    // through the content URI.
                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.setType("application/zip");
                    // The patient's email, when set, fills the recipient field.
                    if (dataBean.getsEmail() != null)
                        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{dataBean.getsEmail()});
                    startActivity(intent);
                } catch (Exception e) {
                    Sentry.captureMessage("ViewRecord :" + e.getMessage());
                }
            }
        });
    }

    /**
     * Shows frozen screen iPage: its image, decoded from the path kept in sECGFile, goes into
     * imgRecording, and its position and posture fill the labels. The page text is written twice;
     * onCreate set iTotalPage to screens.size(), so both writes give the same text.
     */
    public void plotFreezeGraph() {
        tvPage.setText(iPage + "/" + iTotalPage);
        Bitmap bitmap = BitmapFactory.decodeFile(screens.get(iPage - 1).getsECGFile());
        imgRecording.setImageBitmap(bitmap);
        tvPosition.setText("Position : " + screens.get(iPage - 1).getsPosition());
        tvPosture.setText("Posture : " + screens.get(iPage - 1).getsPosture());
        tvPage.setText(iPage + "/" + screens.size());
    }

    /**
     * Shows page iPage of a recording in imgGraph; it is called by onCreate, the timer ticks,
     * Replay and the page buttons after they change iPage.
     */
    public void plotRecordGraph() {
        tvPage.setText(iPage + "/" + iTotalPage);
        // Position and posture come from the recording, so they are the same on every page. Only
        // the image changes, and a recording without photos shows none.
        Bitmap bitmap = recordScreen.isEmpty() ? null : BitmapFactory.decodeFile(recordScreen.get(iPage - 1).getsRecPhoto1());
        imgGraph.setImageBitmap(bitmap);
        tvPosition.setText("Position : " + recording.getsPosition());
        tvPosture.setText("Posture : " + recording.getsPosture());
        tvPage.setText(iPage + "/" + recordScreen.size());
    }

    /**
     * Plays the WAV once from the start: the file is opened through Sentry's instrumented stream,
     * its descriptor is handed to the player, and prepare blocks until the player is ready. Errors
     * are sent to Sentry and leave the screen silent.
     */
    private void startSound(String uri) {
        // Does nothing while a player already exists, or for a recording without a WAV. Callers
        // must stopSound first to restart audio from the beginning.
        if (pcgPlayer == null && uri != null) {
            pcgPlayer = new MediaPlayer();
            FileInputStream fileInputStream = null;
            try {
                fileInputStream = SentryFileInputStream.Factory.create(new FileInputStream(uri), uri);
                pcgPlayer.setDataSource(fileInputStream.getFD());
                pcgPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                pcgPlayer.prepare();
                pcgPlayer.start();
                pcgPlayer.setLooping(false);
            } catch (IOException | IllegalStateException e) {
                e.printStackTrace();
                Sentry.captureMessage("ListRecord :" + e.getMessage());
            } finally {
                if (fileInputStream != null) {
                    try {
                        fileInputStream.close();
                    } catch (IOException e) {
                        // Ignore
                    }
                }
            }
        }
    }

    /**
     * Stops and releases the player and clears the field, so the next startSound call can create a
     * new one.
     */
    private void stopSound() {
        if (pcgPlayer != null) {
            pcgPlayer.stop();
            pcgPlayer.release();
            pcgPlayer = null;
        }
    }

    /**
     * Asks whether to exit the current study. The yes label sits on the negative button and opens
     * Settings before finishing this screen; the no label sits on the positive button and only
     * dismisses.
     */
    public void diplayExitStudyAlertDialog(Activity mAct) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mAct);

        builder.setMessage(mAct.getResources().getString(R.string.exit_existing_study)).setCancelable(true)
                .setNegativeButton(mAct.getResources().getString(R.string.yes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                startActivity(new Intent(ViewRecords.this, Settings.class));
                                finish();
                                dialog.dismiss();
                            }
                        }).setPositiveButton(mAct.getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int arg1) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    @Override
    protected void onStop() {
        // Audio stops whenever the screen is hidden, not only when it is destroyed.
        stopSound();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The timer and the Bluetooth listener would otherwise keep this finished screen.
        if (countDownTimer != null)
            countDownTimer.cancel();
        // A newer ViewRecords may already have registered itself, so the listener is cleared only
        // if it still points here.
        if (HDSharedInstance.getInstance().bluetoothevents == this)
            HDSharedInstance.getInstance().bluetoothevents = null;
        super.onDestroy();
    }

    @Override
    public void events(String event) {
        Utils.handleBluetoothEvents(event, this, bluetoothImage);
    }
}
