package com.talvoto.android.activities;

import android.os.Bundle;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.talvoto.android.R;
import com.talvoto.android.adapter.PatientListAdapter;
import com.talvoto.android.beans.DataBean;
import com.talvoto.android.database.DatabaseHandler;
import com.talvoto.android.helper.GlobalModule;

import java.util.ArrayList;

/**
 * Lists the stored patients. The "for" extra (study, save, freeze, or none) tells
 * PatientListAdapter what a tap does; for save, the waiting recording's samples and its
 * "position" and "poture" extras go with it.
 */
public class ListPatient extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_patient);

        if (GlobalModule.databaseHandler == null) {
            GlobalModule.databaseHandler = new DatabaseHandler(this);
        }

        String sFor = getIntent().getStringExtra("for");
        boolean save = "save".equalsIgnoreCase(sFor);
        ArrayList<DataBean> patients = (ArrayList<DataBean>) GlobalModule.databaseHandler.getPatients();

        ListView lvPatients = findViewById(R.id.lvPatients);
        lvPatients.setAdapter(new PatientListAdapter(this, R.layout.row_patient, patients, sFor,
                save ? GlobalModule.ecgBuilder.toString() : null,
                save ? GlobalModule.hsBuilder.toString() : null,
                save ? GlobalModule.murBuild.toString() : null,
                getIntent().getStringExtra("position"), getIntent().getStringExtra("poture")));
    }
}
