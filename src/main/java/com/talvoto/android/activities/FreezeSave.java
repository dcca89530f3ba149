/*
 * Shows a set of captured graph screens one page at a time and lets the user relabel, discard,
 * exit or save them. The screens are either a fresh capture taken from the shared
 * GlobalModule.screens list, or a saved set the database handler returns for the patient id and
 * time in the launching intent. The intent's time extra picks the mode: when it is missing the
 * capture is fresh. onCreate wires the action bar, the buttons and their dialogs, then calls
 * plotGraph; each Next or Previous tap calls plotGraph again to draw the entry at iPage and update
 * the page count and arrows. Save works on a fresh capture only: with no patient chosen it sends
 * the user to pick one, and otherwise it writes each screen as a JPEG under a timestamped folder,
 * adds one database row per screen, and calls deleteScreens for that timestamp if any screen
 * fails.
 */
package com.talvoto.android.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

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

/**
 * All state shared between onCreate's anonymous listeners and plotGraph lives in these fields. The
 * listeners read and write them directly, so screens and iPage must be filled before any button
 * can be tapped, which onCreate ensures by setting them before the views can take input.
 */
public class FreezeSave extends AppCompatActivity
{
    /**
     * Request code sent with the permission request. The answer arrives later through the activity
     * result callbacks; nothing in this class waits for it before loading and showing the screens.
     */
    int                 MY_PERMISSIONS_REQUEST            = 1;
    int                 SCREEN_RECORD_REQUEST_CODE        = 2;
    /**
     * Holds the current page's graph image; plotGraph sets its bitmap either from memory or from a
     * decoded file, depending on the mode.
     */
    ImageView           imgGraph;
    /**
     * Button containers for the page controls. llSave is made visible only for a fresh capture,
     * and plotGraph enables or disables llPrevious and llNext at the first and last page.
     */
    LinearLayout        llEdit,llDiscard,llPrevious,llNext,llARExit,llAfterRecord,llSave;
    /**
     * tvName and tvDate belong to the custom action bar view, not to the activity layout, and are
     * filled only when a saved record is shown; tvPage, tvPosition and tvPosture are redrawn by
     * plotGraph on every page change.
     */
    TextView tvPage,tvPosition,tvPosture,tvDate,tvName;
    /**
     * The pages being shown. For a fresh capture this is the very list object held in
     * GlobalModule.screens, so label edits made here change the shared list; for a saved record it
     * is the list the database handler returned.
     */
    ArrayList<DataBean> screens;
    Context         context;
    /**
     * Both come from the launching intent. A null sTime selects fresh-capture mode in onCreate and
     * in plotGraph. sPatientId is used only to load a saved record; Save reads
     * GlobalModule.sPatientId instead.
     */
    String sPatientId,sTime;
    /**
     * Zero-based index of the page on screen. Next and Previous keep it between 0 and
     * screens.size() - 1, and plotGraph, the edit dialog and its Save button all read the entry at
     * this index.
     */
    int             iPage = 0;
    private Menu mMenu;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The order of setup matters: the database handler must exist before a saved record is
        // queried, the custom action bar must be set before its views are looked up, and every
        // view field and screens must be filled before the first plotGraph call near the end.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_freeze_save);
        context           = this;
        // The handler is a shared static; it is built here only when nothing has built one yet, so
        // an instance created earlier elsewhere is reused rather than replaced.
        if (GlobalModule.databaseHandler == null)
        {
            GlobalModule.databaseHandler = new DatabaseHandler(context);
        }
        // The action bar switches to a custom layout; its views are found through getCustomView,
        // which only returns that layout after setCustomView has run.
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setCustomView(R.layout.home_action_bar);
        tvName = getSupportActionBar().getCustomView().findViewById(R.id.tvName);
        tvDate = getSupportActionBar().getCustomView().findViewById(R.id.tvDate);
        ImageView imgBack = getSupportActionBar().getCustomView().findViewById(R.id.imgBack);
        // The back arrow in the custom action bar calls onBackPressed, so it follows the same
        // route to GraphNewActivity as the system back button.
        imgBack.setOnClickListener(new View.OnClickListener()
                                   {
                                       @Override
                                       public void onClick(View v)
                                       {
                                           onBackPressed();
                                       }
                                   }
                                   );
        // If any one of these six permissions is not granted, the whole GlobalModule.permissions
        // array is requested in a single call; which permissions are asked for is set by that
        // array, not by this check.
        if ((ActivityCompat.checkSelfPermission(context,
                                                Manifest.permission.ACCESS_COARSE_LOCATION
                                               ) != PackageManager.PERMISSION_GRANTED) || ActivityCompat.checkSelfPermission(context,
                                                                                                                              Manifest.permission.ACCESS_FINE_LOCATION
                                                                                                                             ) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(context,
                                                                                                                                                                                                          Manifest.permission.CAMERA
                                                                                                                                                                                                         ) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(context,
                                                                                                                                                                                                                                                                                                                                                                                                                   Manifest.permission.BLUETOOTH
                                                                                                                                                                                                                                                                                                                                                                                                                  ) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(context,
                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                               Manifest.permission.RECORD_AUDIO
                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                              ) != PackageManager.PERMISSION_GRANTED)
        {
            // The request shows its prompt asynchronously and onCreate carries on at once, so the
            // screens load and display whatever the user answers.
            ActivityCompat.requestPermissions((Activity) context,
                                              GlobalModule.permissions,
                                              MY_PERMISSIONS_REQUEST
                                             );
        }
        // Keeps the display awake while this window is visible; the flag belongs to the window and
        // ends with it.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // This empty list is replaced in both branches below, so it only stands until the mode is
        // known.
        screens = new ArrayList <>();
        // getStringExtra returns null when the launching intent put no value under the key, and
        // that null is what selects fresh-capture mode below.
        sTime = getIntent().getStringExtra("time");
        sPatientId = getIntent().getStringExtra("patientid");
        imgGraph = findViewById(R.id.imgGraph);
        llEdit = findViewById(R.id.llEdit);
        llDiscard = findViewById(R.id.llDiscard);
        llPrevious = findViewById(R.id.llPrevious);
        llNext = findViewById(R.id.llNext);
        llSave = findViewById(R.id.llSave);
        llARExit = findViewById(R.id.llARExit);
        tvPage = findViewById(R.id.tvPage);
        tvPosition = findViewById(R.id.tvPosition);
        tvPosture = findViewById(R.id.tvPosture);
        // No time extra means the screens are a fresh capture that has not been saved yet
        if(sTime == null){
            // Plain assignment, so screens and GlobalModule.screens are the same list; a position
            // or posture edit on a page here is visible to any code that later reads the shared
            // list.
            screens = GlobalModule.screens;
            // Save is offered only for a fresh capture; a saved record can be paged, relabelled
            // and discarded but not saved again from here.
            llSave.setVisibility(View.VISIBLE);
        }else{
            // Loads the pages stored under this patient id and time; the cast expects the handler
            // to hand back an ArrayList.
            screens = (ArrayList <DataBean>) GlobalModule.databaseHandler.getScreens(sPatientId,sTime);
            llSave.setVisibility(View.GONE);
            // The patient's first and last names are joined with one space for the action bar.
            // Entry 0's time is shown as the record date, so this branch needs the query to have
            // returned at least one screen.
            DataBean  dbPatient = GlobalModule.databaseHandler.getPatient(sPatientId);
            tvName.setText(dbPatient.getsFirstName()+" "+dbPatient.getsLastName());
            tvDate.setText(screens.get(0).getsTime());
        }
        // Opens a dialog to relabel the current page. The choices are held in local holders until
        // the dialog's Save button is tapped, so Cancel leaves the page exactly as it was.
        llEdit.setOnClickListener(new View.OnClickListener()
                                  {
                                      @Override
                                      public void onClick(View view)
                                      {
                                          // A fresh dialog and view are built on every tap, so
                                          // nothing selected in an earlier opening carries over;
                                          // the highlights and checks start as the layout defines
                                          // them, not from the page's stored labels.
                                          AlertDialog adExp = new AlertDialog.Builder(context).create();
                                          View        vs    = LayoutInflater.from(context).inflate(R.layout.select_position,
                                                                                                      null
                                                                                                     );
                                          // Single-element arrays let the anonymous listeners
                                          // below change these values, since captured locals must
                                          // be effectively final. Both start as the page's own
                                          // labels, so a choice left untapped keeps its value.
                                          final String[] sNewPosition = {screens.get(iPage).getsPosition()};
                                          final String[] sNewPosture = {screens.get(iPage).getsPosture()};
                                          // The ten position labels. Each listener below fills the
                                          // tapped label's background, returns the other nine to
                                          // the plain border, and records that label's position
                                          // string.
                                          final TextView tvA = vs.findViewById(R.id.tvA), tvP = vs.findViewById(R.id.tvP), tvT = vs.findViewById(R.id.tvT), tvV1 = vs.findViewById(R.id.tvV1), tvV2 = vs.findViewById(R.id.tvV2), tvM = vs.findViewById(R.id.tvM), tvV6 = vs.findViewById(R.id.tvV6), tvV3 = vs.findViewById(R.id.tvV3), tvV5 = vs.findViewById(R.id.tvV5), tvV4 = vs.findViewById(R.id.tvV4);
                                          // The five posture buttons. Each listener clears all
                                          // five and then checks the one tapped, so after any tap
                                          // only that button is checked.
                                          final RadioButton        rbSitting     = vs.findViewById(R.id.rbSitting), rbStanding = vs.findViewById(R.id.rbStanding), rbLeftLateral = vs.findViewById(R.id.rbLeftLateral), rbRightLateral = vs.findViewById(R.id.rbRightLateral), rbSupine = vs.findViewById(R.id.rbSupine);
                                          final CheckBox           cbDontShow = vs.findViewById(R.id.cbDontShow);
                                          // The string stored here is what Save writes to the
                                          // page, so its spelling becomes the saved posture;
                                          // tapping this button sets sNewPosture[0] to Supine.
                                          rbSupine.setOnClickListener(new View.OnClickListener()
                                                                      {
                                                                          @Override
                                                                          public void onClick(View v)
                                                                          {
                                                                              rbSitting.setChecked(false);
                                                                              rbStanding.setChecked(false);
                                                                              rbLeftLateral.setChecked(false);
                                                                              rbRightLateral.setChecked(false);
                                                                              // The tapped button is cleared along with the others
                                                                              // and then checked again, so the final state is set
                                                                              // by the last call alone.
                                                                              rbSupine.setChecked(false);
                                                                              rbSupine.setChecked(true);
                                                                              sNewPosture[0] = "Supine";
                                                                          }
                                                                      }
                                                                     );
                                          // Same clear-then-check pattern as Supine; tapping here
                                          // stores Right Lateral, with the space, as the new
                                          // posture.
                                          rbRightLateral.setOnClickListener(new View.OnClickListener()
                                                                            {
                                                                                @Override
                                                                                public void onClick(View v)
                                                                                {
                                                                                    rbSitting.setChecked(false);
                                                                                    rbStanding.setChecked(false);
                                                                                    rbLeftLateral.setChecked(false);
                                                                                    rbRightLateral.setChecked(false);
                                                                                    rbSupine.setChecked(false);
                                                                                    rbRightLateral.setChecked(true);
                                                                                    sNewPosture[0] = "Right Lateral";
                                                                                }
                                                                            }
                                                                           );
                                          // Same pattern; tapping here stores Left Lateral as the
                                          // new posture.
                                          rbLeftLateral.setOnClickListener(new View.OnClickListener()
                                                                           {
                                                                               @Override
                                                                               public void onClick(View v)
                                                                               {
                                                                                   rbSitting.setChecked(false);
                                                                                   rbStanding.setChecked(false);
                                                                                   rbLeftLateral.setChecked(false);
                                                                                   rbRightLateral.setChecked(false);
                                                                                   rbSupine.setChecked(false);
                                                                                   rbLeftLateral.setChecked(true);
                                                                                   sNewPosture[0] = "Left Lateral";
                                                                               }
                                                                           }
                                                                          );
                                          // Same pattern; tapping here stores Standing as the new
                                          // posture.
                                          rbStanding.setOnClickListener(new View.OnClickListener()
                                                                        {
                                                                            @Override
                                                                            public void onClick(View v)
                                                                            {
                                                                                rbSitting.setChecked(false);
                                                                                rbStanding.setChecked(false);
                                                                                rbLeftLateral.setChecked(false);
                                                                                rbRightLateral.setChecked(false);
                                                                                rbSupine.setChecked(false);
                                                                                rbStanding.setChecked(true);
                                                                                sNewPosture[0] = "Standing";
                                                                            }
                                                                        }
                                                                       );
                                          // Same pattern; tapping here stores Sitting as the new
                                          // posture.
                                          rbSitting.setOnClickListener(new View.OnClickListener()
                                                                       {
                                                                           @Override
                                                                           public void onClick(View v)
                                                                           {
                                                                               rbSitting.setChecked(false);
                                                                               rbStanding.setChecked(false);
                                                                               rbLeftLateral.setChecked(false);
                                                                               rbRightLateral.setChecked(false);
                                                                               rbSupine.setChecked(false);
                                                                               rbSitting.setChecked(true);
                                                                               sNewPosture[0] = "Sitting";
                                                                           }
                                                                       }
                                                                      );
                                          // Every position listener follows the same steps: reset
                                          // all ten labels to round_black_border, fill the tapped
                                          // one with round_color_black, and record its string. The
                                          // V labels record their short names, such as V4 here,
                                          // while the valve labels record full words.
                                          tvV4.setOnClickListener(new View.OnClickListener()
                                                                  {
                                                                      @Override
                                                                      public void onClick(View v)
                                                                      {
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
                                                                          // The tapped label was reset with the others just
                                                                          // above; this second setBackground wins, leaving
                                                                          // only tvV4 filled.
                                                                          tvV4.setBackground(getDrawable(R.drawable.round_color_black));
                                                                          sNewPosition[0] = "V4";
                                                                      }
                                                                  }
                                                                 );
                                          // Same reset-then-fill steps; tapping here records V5 as
                                          // the new position.
                                          tvV5.setOnClickListener(new View.OnClickListener()
                                                                  {
                                                                      @Override
                                                                      public void onClick(View v)
                                                                      {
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
                                                                  }
                                                                 );
                                          // Same reset-then-fill steps; tapping here records V3.
                                          tvV3.setOnClickListener(new View.OnClickListener()
                                                                  {
                                                                      @Override
                                                                      public void onClick(View v)
                                                                      {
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
                                                                  }
                                                                 );
                                          // Same reset-then-fill steps; tapping here records V6.
                                          tvV6.setOnClickListener(new View.OnClickListener()
                                                                  {
                                                                      @Override
                                                                      public void onClick(View v)
                                                                      {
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
                                                                  }
                                                                 );
                                          // Same reset-then-fill steps; tvM records the full word
                                          // Mitral rather than its one-letter label.
                                          tvM.setOnClickListener(new View.OnClickListener()
                                                                 {
                                                                     @Override
                                                                     public void onClick(View v)
                                                                     {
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
                                                                 }
                                                                );
                                          // Same reset-then-fill steps; tapping here records V2.
                                          tvV2.setOnClickListener(new View.OnClickListener()
                                                                  {
                                                                      @Override
                                                                      public void onClick(View v)
                                                                      {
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
                                                                  }
                                                                 );
                                          // Same reset-then-fill steps; tapping here records V1.
                                          tvV1.setOnClickListener(new View.OnClickListener()
                                                                  {
                                                                      @Override
                                                                      public void onClick(View v)
                                                                      {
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
                                                                  }
                                                                 );
                                          // Same reset-then-fill steps; tvT records the full word
                                          // Tricuspid.
                                          tvT.setOnClickListener(new View.OnClickListener()
                                                                 {
                                                                     @Override
                                                                     public void onClick(View v)
                                                                     {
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
                                                                 }
                                                                );
                                          // Same reset-then-fill steps; tvP records the full word
                                          // Pulmonic.
                                          tvP.setOnClickListener(new View.OnClickListener()
                                                                 {
                                                                     @Override
                                                                     public void onClick(View v)
                                                                     {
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
                                                                 }
                                                                );
                                          // Same reset-then-fill steps; tvA records the full word
                                          // Aortic.
                                          tvA.setOnClickListener(new View.OnClickListener()
                                                                 {
                                                                     @Override
                                                                     public void onClick(View v)
                                                                     {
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
                                                                 }
                                                                );
                                          // Save copies both holders onto the page. When the user
                                          // taps nothing, the holders still contain the page's old
                                          // labels, so Save writes those same values back.
                                          adExp.setButton(DialogInterface.BUTTON_POSITIVE,
                                                          "Save",
                                                          new DialogInterface.OnClickListener()
                                                          {
                                                              public void onClick(DialogInterface dialog,
                                                                                  int which
                                                                                 )
                                                              {
                                                                  // Writes to the shown list's entry at iPage, which is
                                                                  // GlobalModule.screens in fresh-capture mode. The
                                                                  // labels are set straight away rather than by
                                                                  // calling plotGraph. Paging away and back reads the
                                                                  // values again from the list entry.
                                                                  screens.get(iPage).setsPosition(sNewPosition[0]);
                                                                  screens.get(iPage).setsPosture(sNewPosture[0]);
                                                                  // The text uses the same Position and Posture
                                                                  // prefixes that plotGraph writes, so the labels look
                                                                  // the same after a later page turn redraws them.
                                                                  tvPosition.setText("Position : "+sNewPosition[0]);
                                                                  tvPosture.setText("Posture : "+sNewPosture[0]);
                                                                  adExp.dismiss();
                                                              }
                                                          }
                                                         );
                                          // Cancel drops whatever was chosen in the dialog; the
                                          // page entry and its labels stay as they were.
                                          adExp.setButton(DialogInterface.BUTTON_NEGATIVE,
                                                          "Cancel",
                                                          new DialogInterface.OnClickListener()
                                                          {
                                                              @Override
                                                              public void onClick(DialogInterface dialogInterface,
                                                                                  int i
                                                                                 )
                                                              {
                                                                  adExp.dismiss();
                                                              }
                                                          }
                                                         );
                                          // The inflated layout becomes the dialog body, with Save
                                          // and Cancel as its two buttons.
                                          adExp.setView(vs);
                                          adExp.show();
                                      }
                                  }
                                 );
        // Deleting the record is guarded by a Yes/No prompt; No only closes the prompt and leaves
        // everything in place.
        llDiscard.setOnClickListener(new View.OnClickListener()
                                     {
                                         @Override
                                         public void onClick(View v)
                                         {
                                             AlertDialog adExp = new AlertDialog.Builder(context).create();
                                             adExp.setMessage("Do you want to delete this record?");
                                             adExp.setButton(DialogInterface.BUTTON_POSITIVE,
                                                             "Yes",
                                                             new DialogInterface.OnClickListener()
                                                             {
                                                                 public void onClick(DialogInterface dialog,
                                                                                     int which
                                                                                    )
                                                                 {
                                                                     // The record is addressed by the patient id and time
                                                                     // of entry 0, and the call is made the same way
                                                                     // whether the pages came from the database or from a
                                                                     // fresh capture.
                                                                     GlobalModule.databaseHandler.deleteScreens(screens.get(
                                                                                                                        0).getsPatientId(),
                                                                                                                screens.get(0).getsTime(),
                                                                                                                context
                                                                                                               );
                                                                     // Clears the in-memory capture too, so GraphNewActivity
                                                                     // does not see these screens again after the delete.
                                                                     GlobalModule.screens = new ArrayList <>();
                                                                     // After the delete the flow goes to
                                                                     // GraphNewActivity, and this activity finishes so
                                                                     // back does not return to the discarded pages.
                                                                     Intent intent = new Intent(context, GraphNewActivity.class);
                                                                     startActivity(intent);
                                                                     finish();
                                                                 }
                                                             }
                                                            );
                                             adExp.setButton(DialogInterface.BUTTON_NEGATIVE,
                                                             "No",
                                                             new DialogInterface.OnClickListener()
                                                             {
                                                                 @Override
                                                                 public void onClick(DialogInterface dialogInterface,
                                                                                     int i
                                                                                    )
                                                                 {
                                                                     adExp.dismiss();
                                                                 }
                                                             }
                                                            );
                                             adExp.show();
                                         }
                                     }
                                    );
        // Exit abandons the capture without saving: the shared screens list is swapped for an
        // empty one and the patient id and names are reset. An empty GlobalModule.sPatientId is
        // exactly what the Save button checks, so the next capture's Save asks for a patient
        // again.
        llARExit.setOnClickListener(new View.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(View view)
                                        {
                                            GlobalModule.screens = new ArrayList <>();
                                            GlobalModule.sPatientId = "";
                                            GlobalModule.sFirstName = "";
                                            GlobalModule.sLastName = "";
                                            Intent intent = new Intent(context, GraphNewActivity.class);
                                            startActivity(intent);
                                            finish();
                                        }
                                    }
                                   );
        // Next moves one page forward and stops at the last page. With three pages, iPage goes 0,
        // 1, 2 and then stays at 2, where plotGraph also disables llNext.
        llNext.setOnClickListener(new View.OnClickListener()
                                  {
                                      @Override
                                      public void onClick(View v)
                                      {
                                          if (iPage != screens.size() - 1)
                                          {
                                              iPage++;
                                          }
                                          else
                                          {
                                              // Reassigning the last index keeps iPage from moving
                                              // past the end if this branch is ever reached.
                                              iPage = screens.size() - 1;
                                          }
                                          plotGraph();
                                      }
                                  }
                                 );
        // Previous mirrors Next: one page back, stopping at page 0, where plotGraph disables
        // llPrevious.
        llPrevious.setOnClickListener(new View.OnClickListener()
                                      {
                                          @Override
                                          public void onClick(View v)
                                          {
                                              if (iPage != 0)
                                              {
                                                  iPage--;
                                              }
                                              else
                                              {
                                                  // Holding at 0 keeps iPage from going negative,
                                                  // which would make plotGraph read outside the list.
                                                  iPage = 0;
                                              }
                                              plotGraph();
                                          }
                                      }
                                     );
        // First draw, of page 0. It runs after every view field is found and screens is set; since
        // plotGraph reads the entry at iPage, screens needs at least one entry at this point.
        plotGraph();
        // Save needs a patient attached to the capture. Without one it opens a picker and saves
        // nothing; with one it writes the images and the database rows in one pass.
        llSave.setOnClickListener(new View.OnClickListener()
                                  {
                                      @Override
                                      public void onClick(View v)
                                      {
                                          // An empty GlobalModule.sPatientId means no patient has
                                          // been attached to this capture yet.
                                          if (GlobalModule.sPatientId.equalsIgnoreCase(""))
                                          {
                                              AlertDialog adExp = new AlertDialog.Builder(context).create();
                                              // The picker offers a new patient or an existing
                                              // one. Either choice passes the extra for with the
                                              // value freeze and finishes this activity; the
                                              // unsaved capture stays in GlobalModule.screens,
                                              // since finishing does not clear it.
                                              View        vs    = LayoutInflater.from(context).inflate(R.layout.select_patient,
                                                                                                          null
                                                                                                         );
                                              LinearLayout llNewPatient = vs.findViewById(R.id.llNewPatient);
                                              LinearLayout llExisting = vs.findViewById(R.id.llExisting);
                                              llNewPatient.setOnClickListener(new View.OnClickListener()
                                                                              {
                                                                                  @Override
                                                                                  public void onClick(View view)
                                                                                  {
                                                                                      // Opens the add-patient screen and finishes this
                                                                                      // activity, leaving the captured pages in the shared
                                                                                      // list.
                                                                                      Intent intent = new Intent(context, AddPatient.class);
                                                                                      intent.putExtra("for","freeze");
                                                                                      startActivity(intent);
                                                                                      finish();
                                                                                  }
                                                                              }
                                                                             );
                                              llExisting.setOnClickListener(new View.OnClickListener()
                                                                            {
                                                                                @Override
                                                                                public void onClick(View view)
                                                                                {
                                                                                    // Opens the patient list instead and likewise
                                                                                    // finishes this activity.
                                                                                    Intent intent = new Intent(context, ListPatient.class);
                                                                                    intent.putExtra("for","freeze");
                                                                                    startActivity(intent);
                                                                                    finish();
                                                                                }
                                                                            }
                                                                           );
                                              // Cancel closes the picker and keeps the user on
                                              // this page with nothing saved.
                                              adExp.setButton(DialogInterface.BUTTON_NEGATIVE,
                                                              "Cancel",
                                                              new DialogInterface.OnClickListener()
                                                              {
                                                                  @Override
                                                                  public void onClick(DialogInterface dialogInterface,
                                                                                      int i
                                                                                     )
                                                                  {
                                                                      adExp.dismiss();
                                                                  }
                                                              }
                                                             );
                                              adExp.setView(vs);
                                              adExp.show();
                                          }
                                          else
                                          {
                                              // Second-resolution timestamp used twice: as the
                                              // name of the folder the images go into and as the
                                              // time key of every database row written by this
                                              // save, which is also the key deleteScreens gets if
                                              // the save fails.
                                              String timeStamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(
                                                      new Date());
                                              // Layout on disk is <app external
                                              // files>/TalvoTo/<patient
                                              // id>/<timestamp>/screen_N.jpg. A failed mkdirs is
                                              // not acted on; only success is logged, and the loop
                                              // below then fails per file.
                                              File talvoto = new File(getExternalFilesDir(""), "TalvoTo");
                                              boolean success;
                                              // Each folder level is created only when it is
                                              // missing, so a later save for the same patient
                                              // reuses the TalvoTo and patient folders and adds
                                              // only a new timestamp folder.
                                              if (!talvoto.exists())
                                              {
                                                  success = talvoto.mkdirs();
                                                  if (success)
                                                  {
                                                      Log.i("Folder ", "created");
                                                  }
                                              }
                                              // One folder per patient id, so each patient's saves
                                              // sit together under it.
                                              File patient = new File(talvoto, GlobalModule.sPatientId);
                                              boolean success1;
                                              if (!patient.exists())
                                              {
                                                  success1 = patient.mkdirs();
                                                  if (success1)
                                                  {
                                                      Log.i("Folder ", "created");
                                                  }
                                              }
                                              // One folder per save, named by the timestamp,
                                              // holding that save's images.
                                              File time = new File(patient, timeStamp);
                                              boolean success2;
                                              if (!time.exists())
                                              {
                                                  success2 = time.mkdirs();
                                                  if (success2)
                                                  {
                                                      Log.i("Folder ", "created");
                                                  }
                                              }
                                              // Set by any screen that throws; the loop does not
                                              // stop early, so the screens after a failure are
                                              // still attempted.
                                              boolean failed = false;
                                              // Pages are written in list order and numbered from
                                              // 1: index 0 becomes screen_1.jpg and index 2
                                              // becomes screen_3.jpg.
                                              for (int iInc = 0; iInc < screens.size(); iInc++)
                                              {
                                                  try
                                                  {
                                                      // A fresh capture holds each page's image as an
                                                      // in-memory bitmap; this is what gets written to
                                                      // disk.
                                                      Bitmap  screen = screens.get(iInc).getBmScreenGraph();
                                                      // time is a File, so string concatenation uses its
                                                      // path, and mPath starts with the path of the
                                                      // timestamp folder built above.
                                                      String mPath = time + "/screen_" + (iInc + 1) + ".jpg";
                                                      File imageFile = new File(mPath);
                                                      // Sentry's factory wraps the plain stream so the
                                                      // file writes are recorded by Sentry's file I/O
                                                      // instrumentation; try-with-resources closes the
                                                      // stream even when compress or flush throws.
                                                      try (FileOutputStream fileOutputStream = SentryFileOutputStream.Factory.create(new FileOutputStream(
                                                              imageFile),
                                                                                                                                imageFile
                                                      ))
                                                      {
                                                          // Quality 100 is the top of the 0 to 100 range that
                                                          // Bitmap.compress takes for JPEG.
                                                          screen.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                                                          fileOutputStream.flush();
                                                      }
                                                      // The row is added only after the image has been
                                                      // written and its stream closed, so a screen whose
                                                      // write threw gets no row. It stores the page's
                                                      // position and posture labels together with the
                                                      // image path.
                                                      GlobalModule.databaseHandler.addScreen(GlobalModule.sPatientId,
                                                                                             timeStamp,
                                                                                             screens.get(iInc).getsPosition(),
                                                                                             screens.get(iInc).getsPosture(),
                                                                                             mPath,
                                                                                             context,
                                                                                             ""
                                                      );
                                                  }
                                                  catch (Exception e)
                                                  {
                                                      // The error is printed and the loop goes on to the
                                                      // next screen.
                                                      e.printStackTrace();
                                                      failed = true;
                                                  }
                                              }
                                              // A screen that failed takes back the ones saved with
                                              // it, and the capture stays here to be saved again.
                                              if (failed)
                                              {
                                                  GlobalModule.databaseHandler.deleteScreens(GlobalModule.sPatientId, timeStamp, context);
                                                  // Returning keeps this activity and its pages open.
                                                  // A retry builds a new timestamp, so it writes into
                                                  // a new folder under new row keys.
                                                  Toast.makeText(context, "Unable to save", Toast.LENGTH_SHORT).show();
                                                  return;
                                              }
                                              // On success the flow returns to GraphNewActivity
                                              // and this activity finishes.
                                              Toast.makeText(context, "Saved", Toast.LENGTH_SHORT).show();
                                              Intent intent = new Intent(context, GraphNewActivity.class);
                                              startActivity(intent);
                                              finish();
                                          }
                                      }
                                  }
                                 );
    }

    /**
     * Draws the page at iPage and refreshes the page count and arrows. onCreate calls it once and
     * Next and Previous call it after every tap; the edit dialog sets the labels itself instead of
     * calling it.
     */
    public void plotGraph()
    {
        // For a saved record the image is decoded from the entry's file path on every call, and no
        // bitmap is kept between page turns; a fresh capture already holds the bitmap in its
        // entry.
        if(sTime != null){
            // BitmapFactory.decodeFile returns null when the file cannot be decoded, and the
            // ImageView then shows no image for that page.
            Bitmap bitmap = BitmapFactory.decodeFile(screens.get(iPage).getsECGFile());
            imgGraph.setImageBitmap(bitmap);
        }else{
            imgGraph.setImageBitmap(screens.get(iPage).getBmScreenGraph());
        }
        tvPosition.setText("Position : "+screens.get(iPage).getsPosition());
        tvPosture.setText("Posture : "+screens.get(iPage).getsPosture());
        // Integer addition runs before the string join, so page index 0 of 3 shows 1/3.
        tvPage.setText(iPage + 1 + "/" + screens.size());
        // Disabling the arrow at each end backs up the bounds kept in the Next and Previous
        // listeners; with a single page both arrows are disabled.
        if (iPage == 0)
        {
            llPrevious.setEnabled(false);
        }
        else
        {
            llPrevious.setEnabled(true);
        }
        if (iPage == screens.size() - 1)
        {
            llNext.setEnabled(false);
        }
        else
        {
            llNext.setEnabled(true);
        }
    }
    /**
     * Back always goes to GraphNewActivity, not to whatever screen opened this one. The activity is
     * finished first, so it does not stay on the back stack.
     */
    @Override
    public void onBackPressed(){
        Intent intent   = new Intent(context, GraphNewActivity.class);
        startActivity(intent);
        finish();
        super.onBackPressed();
    }

}
