/*
 * Shows one patient's recordings PDF. The patient id comes from the "paitentid" extra. The patient
 * is looked up through the shared DatabaseHandler, which is created here if no other screen has
 * made it yet. The PDF is then opened from the patient's folder and rendered in PDFView.
 */
package com.talvoto.android.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.github.barteksc.pdfviewer.PDFView;
import com.talvoto.android.R;
import com.talvoto.android.beans.DataBean;
import com.talvoto.android.database.DatabaseHandler;
import com.talvoto.android.helper.GlobalModule;

import java.io.File;

public class ViewHistory extends AppCompatActivity {
    Context context;
    PDFView pdfView;

    String sPaitentId;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_history);

        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setCustomView(R.layout.action_bar);

        context = this;

        ImageView imgBack = getSupportActionBar().getCustomView().findViewById(R.id.imgBack);
        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // The handler is shared through GlobalModule, so it is created only when no earlier screen
        // has set it.
        if (GlobalModule.databaseHandler == null) {
            GlobalModule.databaseHandler = new DatabaseHandler(context);
        }

        pdfView = findViewById(R.id.pdfView);
        // The key spelling "paitentid" must match the one the starting screen uses.
        sPaitentId = getIntent().getStringExtra("paitentid");

        DataBean patient = GlobalModule.databaseHandler.getPatient(sPaitentId);

        // Resolves to TalvoTo/<patient id>/PatientRecordings.pdf under the app's external files
        // directory. The patient id comes from the stored bean, not from the extra.
        File file = new File(getExternalFilesDir(""), "TalvoTo/" + patient.getsPatientId() + "/" + "PatientRecordings.pdf");

        // Builds the viewer for the file and renders it with default settings.
        pdfView.fromFile(file)
                .load();
    }
}
