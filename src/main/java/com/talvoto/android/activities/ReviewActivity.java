/*
 * Shows the screens held in GlobalModule.screens one page at a time and lets the user page through
 * them, relabel a screen's position and posture, discard them, or save them for a patient.
 * onCreate binds the views and takes the shared list, then plotGraph draws the page at index
 * iPage; onPrevious and onNext move that index and redraw. onEdit opens a dialog whose tap
 * listeners stage a new position and posture, and only its Save button writes them into the shared
 * list. onSave either sends the user off to add or pick a patient when GlobalModule.sPatientId is
 * empty, or writes every screen as a JPEG plus a database row, calling deleteScreens for the batch
 * if any screen fails. Discard, exit, back and a successful save all start GraphNewActivity and
 * finish this activity.
 */
package com.talvoto.android.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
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

import com.talvoto.android.R;
import com.talvoto.android.beans.DataBean;
import com.talvoto.android.database.DatabaseHandler;
import com.talvoto.android.helper.GlobalModule;

import io.sentry.instrumentation.file.SentryFileOutputStream;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ReviewActivity extends AppCompatActivity {
    /**
     * Zero-based index of the screen on display. plotGraph shows it as iPage + 1, and onPrevious
     * and onNext keep it within 0 to screens.size() - 1.
     */
    int iPage = 0;
    ImageView imgGraph;
    TextView tvPosition, tvPosture, tvPage;
    /**
     * Replaced in onCreate by GlobalModule.screens itself, so the empty list made on the line
     * before it is dropped and this field and the global name one list object.
     */
    ArrayList<DataBean> screens;
    /**
     * Views whose enabled state plotGraph sets from iPage, off on the first and last page
     * respectively.
     */
    View previousButtonBackground, nextButtonBackground;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_review);
        // The handler is shared through GlobalModule and made here only if none exists yet, so
        // onSave can call it even when this activity is the first to need it.
        if(GlobalModule.databaseHandler == null){
            GlobalModule.databaseHandler = new DatabaseHandler(this);
        }
        screens = new ArrayList<>();
        imgGraph = findViewById(R.id.imgScreenShot);
        tvPosition = findViewById(R.id.positionTv);
        tvPosture = findViewById(R.id.postureTv);
        tvPage = findViewById(R.id.counter);
        previousButtonBackground = findViewById(R.id.previousButtonBackground);
        nextButtonBackground = findViewById(R.id.nextButtonBackground);
        // This is a reference to the shared list, not a copy. If it is empty, the first plotGraph
        // call fails on get(0); if it is null, it fails on the null.
        screens = GlobalModule.screens;
        // First draw, with iPage still 0.
        plotGraph();
    }
    /**
     * Redraws the image, both labels and the counter from screens.get(iPage), then sets the two
     * button states. With 3 screens and iPage 1 the counter reads "2/3" and both are enabled; with
     * iPage 2 it reads "3/3" and next is disabled. With a single screen both are disabled, because
     * 0 is then both the first and the last index.
     */
    public void plotGraph(){
        imgGraph.setImageBitmap(screens.get(iPage).getBmScreenGraph());
        tvPosition.setText("Position : "+ screens.get(iPage).getsPosition());
        tvPosture.setText("Posture : "+ screens.get(iPage).getsPosture());
        tvPage.setText((iPage + 1)+"/"+screens.size());

        // On the first page there is nothing before, so previous is turned off.
        if(iPage == 0){
            previousButtonBackground.setEnabled(false);
        }else{
            previousButtonBackground.setEnabled(true);
        }
        // On the last page there is nothing after, so next is turned off.
        if(iPage == screens.size() - 1){
            nextButtonBackground.setEnabled(false);
        }else{
            nextButtonBackground.setEnabled(true);
        }
    }

    /**
     * Builds a fresh dialog on every call. The listeners below change only the dialog's views and
     * the two staged values; the shared list is written only from the Save button.
     */
    public void onEdit(View view) {
        AlertDialog adExp = new AlertDialog.Builder(this).create();
        View dialogView = LayoutInflater.from(this).inflate(R.layout.select_position, null);
        // One-element arrays let the anonymous listeners below change these values, since a
        // captured local must be effectively final. Both start as the screen's current values,
        // so a choice left untapped keeps its value.
        final String[] sNewPosition = {screens.get(iPage).getsPosition()};
        final String[] sNewPosture = {screens.get(iPage).getsPosture()};


        TextView tvA = dialogView.findViewById(R.id.tvA);
        TextView tvP = dialogView.findViewById(R.id.tvP);
        TextView tvT = dialogView.findViewById(R.id.tvT);

        TextView tvV1 = dialogView.findViewById(R.id.tvV1);
        TextView tvV2 = dialogView.findViewById(R.id.tvV2);
        TextView tvM = dialogView.findViewById(R.id.tvM);

        TextView tvV6 = dialogView.findViewById(R.id.tvV6);
        TextView tvV3 = dialogView.findViewById(R.id.tvV3);
        TextView tvV5 = dialogView.findViewById(R.id.tvV5);
        TextView tvV4 = dialogView.findViewById(R.id.tvV4);

        RadioButton rbSitting = dialogView.findViewById(R.id.rbSitting);
        RadioButton rbStanding = dialogView.findViewById(R.id.rbStanding);
        RadioButton rbLeftLateral = dialogView.findViewById(R.id.rbLeftLateral);
        RadioButton rbRightLateral = dialogView.findViewById(R.id.rbRightLateral);
        RadioButton rbSupine = dialogView.findViewById(R.id.rbSupine);
        CheckBox cbDontShow = dialogView.findViewById(R.id.cbDontShow);

        // Each posture listener unchecks all five buttons and then checks only the tapped one, so
        // after any tap exactly one is checked. It stores the posture text that Save writes and
        // shows.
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

        // Each position listener resets all ten markers to round_black_border and then highlights
        // only the tapped one. V1 to V6 store their short label, so tapping tvV4 stores "V4".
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

                // The V markers get round_color_red, while tvM, tvT, tvP and tvA get
                // round_color_black.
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

                // tvM stores the full word "Mitral", not its short label; tvT, tvP and tvA do the
                // same with "Tricuspid", "Pulmonic" and "Aortic".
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

        // iPage is read when Save is tapped, not when the dialog was built.
        adExp.setButton(DialogInterface.BUTTON_POSITIVE, "Save", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Both fields are written, an untapped one with the value it had.
                // GlobalModule.screens is the same list object as screens, assigned in onCreate, so
                // the shown page sees the change.
                GlobalModule.screens.get(iPage).setsPosition(sNewPosition[0]);
                GlobalModule.screens.get(iPage).setsPosture(sNewPosture[0]);
                // Only the two labels are refreshed here, since the image and the counter do not
                // change with an edit.
                tvPosition.setText("Position : "+ sNewPosition[0]);
                tvPosture.setText("Posture : "+ sNewPosture[0]);

                adExp.dismiss();
            }
        });
        // Cancel drops the staged values. The next onEdit starts again from the values stored on
        // the screen.
        adExp.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                adExp.dismiss();
            }
        });
        adExp.setView(dialogView);
        adExp.show();
    }

    /**
     * Asks for confirmation first; only Yes changes anything.
     */
    public void onDiscard(View view) {
        AlertDialog adExp = new AlertDialog.Builder(this).create();
        adExp.setMessage("Do you want to delete this record?");
        adExp.setButton(DialogInterface.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The global name gets a new empty list rather than having the old one cleared.
                // The screens field still points to the old list, but the activity finishes right
                // after. The patient fields are left as they are, unlike in onExitStudy.
                GlobalModule.screens = new ArrayList<>();
                Intent intent = new Intent(ReviewActivity.this, GraphNewActivity.class);
                startActivity(intent);
                finish();
            }
        });

        adExp.setButton(DialogInterface.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                adExp.dismiss();
            }
        });
        adExp.show();
    }

    /**
     * At index 0 the index stays 0, so the redraw shows the same page.
     */
    public void onPrevious(View view) {
        if(iPage != 0){
            iPage = iPage-1;
        }else{
            iPage = 0;
        }
        plotGraph();
    }

    /**
     * Stays on the last page when already there. With an empty list this would move iPage to 1,
     * but plotGraph would already have failed in onCreate.
     */
    public void onNext(View view) {
        if(iPage != screens.size()-1){
            iPage = iPage+1;
        }else{
            iPage = screens.size()-1;
        }
        plotGraph();
    }

    /**
     * Two paths: with no patient id set, the user is sent off to choose one; otherwise every
     * screen is saved under that id. If sPatientId is null, the equalsIgnoreCase call throws.
     */
    public void onSave(View view) {
        if(GlobalModule.sPatientId.equalsIgnoreCase("")){
            //Add or Select Patient
            AlertDialog adExp = new AlertDialog.Builder(this).create();
            View dialogView = LayoutInflater.from(this).inflate(R.layout.select_patient, null);
            LinearLayout newPatientLayout = dialogView.findViewById(R.id.llNewPatient);
            LinearLayout existingLayout = dialogView.findViewById(R.id.llExisting);
            // Both choices start the next activity with the extra "for" set to "freeze" and finish
            // this one. GlobalModule.screens is not cleared on this path, so the screens stay in
            // the shared list.
            newPatientLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(ReviewActivity.this, AddPatient.class);
                    intent.putExtra("for", "freeze");
                    startActivity(intent);
                    finish();
                }
            });
            existingLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(ReviewActivity.this, ListPatient.class);
                    intent.putExtra("for", "freeze");
                    startActivity(intent);
                    finish();
                }
            });

            // Cancel only closes the dialog and leaves the patient unset.
            adExp.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    adExp.dismiss();
                }
            });
            adExp.setView(dialogView);
            adExp.show();
        }else {
            //Save Screen Shot as image and data in database
            String dateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
            // Images end up at <app external files dir>/TalvoTo/<patient
            // id>/<dateTime>/screen_N.jpg. Each level is created only if it is missing.
            File folder = new File(getExternalFilesDir(""), "TalvoTo");
            // Logs only when the folder is created. If creation fails, the write below throws
            // inside the per-screen try and the save fails.
            if (!folder.exists() && folder.mkdirs()) {
                Log.i("Folder ", "created");
            }
            File patient_folder = new File(folder, GlobalModule.sPatientId);
            if (!patient_folder.exists() && patient_folder.mkdirs()) {
                Log.i("Folder ", "created");
            }

            // The per-save folder, named by the timestamp, so separate saves for one patient land
            // in separate folders.
            File date_time_folder = new File(patient_folder, dateTime);
            if (!date_time_folder.exists() && date_time_folder.mkdirs()) {
                Log.i("Folder ", "created");
            }

            // A failure does not stop the loop: later screens are still tried, and this flag
            // decides the outcome once all have run.
            boolean failed = false;
            for (int i = 0; i < screens.size(); i++) {
                try {
                    Bitmap bmScreenGraph = screens.get(i).getBmScreenGraph();
                    // File numbers start at 1: i = 0 gives screen_1.jpg, matching the page
                    // counter.
                    String sImagePath = date_time_folder + "/screen_" + (i + 1) + ".jpg";
                    File screenFile = new File(sImagePath);
                    // try-with-resources closes the stream even when compress or flush throws. The
                    // Sentry factory wraps the plain stream for that library's file
                    // instrumentation.
                    try (FileOutputStream out = SentryFileOutputStream.Factory.create(new FileOutputStream(screenFile), screenFile)) {
                        bmScreenGraph.compress(Bitmap.CompressFormat.JPEG, 100, out);
                        out.flush();
                    }
                    // The row is added only after the image is written, so a screen whose file
                    // write threw never gets a row of its own.
                    GlobalModule.databaseHandler.addScreen(GlobalModule.sPatientId, dateTime, screens.get(i).getsPosition(), screens.get(i).getsPosture(), sImagePath, this, "");
                } catch (Exception e) {
                    // The exception is only printed; the user sees the single "Unable to save"
                    // toast below.
                    e.printStackTrace();
                    failed = true;
                }
            }

            // A screen that failed takes back the ones saved with it, and the screens stay here to
            // be saved again.
            if (failed) {
                GlobalModule.databaseHandler.deleteScreens(GlobalModule.sPatientId, dateTime, this);
                Toast.makeText(this, "Unable to save", Toast.LENGTH_SHORT).show();
                return;
            }
            // On success GlobalModule.screens and the patient are left as they are, unlike in
            // onDiscard and onExitStudy.
            Toast.makeText(this, "Saved", Toast.LENGTH_SHORT).show();
            startActivity(new Intent(this, GraphNewActivity.class));
            finish();
        }
    }

    /**
     * Resets the shared screens and the patient identity, so the next onSave asks for a patient
     * again.
     */
    public void onExitStudy(View view) {
        GlobalModule.screens = new ArrayList<>();
        GlobalModule.sPatientId = "";
        GlobalModule.sFirstName = "";
        GlobalModule.sLastName = "";
        startActivity(new Intent(this, GraphNewActivity.class));
        finish();
    }

    /**
     * The default back handling runs first and GraphNewActivity is started afterwards. Screens and
     * patient are left unchanged.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        startActivity(new Intent(this, GraphNewActivity.class));
        finish();
    }
}
