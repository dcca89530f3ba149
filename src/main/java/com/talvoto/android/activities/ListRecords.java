/*
 * Shows one labelled row per record of the patient and starts ViewRecords with extras that tell a
 * recording from a screen set. The patient id from the intent is kept in sPatientId at creation
 * and reused by the report link and by each list rebuild in onResume. Rows and records share
 * positions, so a tap at position p opens records.get(p).
 */
package com.talvoto.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.talvoto.android.R;
import com.talvoto.android.beans.DataBean;
import com.talvoto.android.database.DatabaseHandler;
import com.talvoto.android.helper.GlobalModule;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the recordings and screen sets of the patient in the "id" extra, as getRecords orders
 * them, and opens one in ViewRecords, or the patient's report in ViewHistory.
 */
public class ListRecords extends AppCompatActivity {

    private String sPatientId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_records);

        // Created here when no earlier screen has set up the shared handler, because onResume
        // reads it.
        if (GlobalModule.databaseHandler == null) {
            GlobalModule.databaseHandler = new DatabaseHandler(this);
        }
        sPatientId = getIntent().getStringExtra("id");

        TextView tvReport = findViewById(R.id.tvReport);
        tvReport.setOnClickListener(v -> {
            Intent intent = new Intent(this, ViewHistory.class);
            // The key is spelled "paitentid", the same key this class also sends to ViewRecords.
            intent.putExtra("paitentid", sPatientId);
            startActivity(intent);
        });
    }

    /**
     * Reloaded on every return, since a record may have been discarded in ViewRecords.
     */
    @Override
    protected void onResume() {
        super.onResume();
        List<DataBean> records = GlobalModule.databaseHandler.getRecords(sPatientId);
        List<String> labels = new ArrayList<>();
        for (DataBean record : records) {
            // A null ECG file marks a screen set, so a row reads "Screens " or "Recording "
            // followed by the stored time.
            labels.add((record.getsECGFile() == null ? "Screens " : "Recording ") + record.getsTime());
        }

        ListView lvRecords = findViewById(R.id.lvRecords);
        lvRecords.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, labels));
        lvRecords.setOnItemClickListener((parent, view, position, id) -> {
            DataBean record = records.get(position);
            boolean screens = record.getsECGFile() == null;
            Intent intent = new Intent(this, ViewRecords.class);
            intent.putExtra("paitentid", sPatientId);
            // A screen set is identified by its time and a recording by its record id. The unused
            // one is sent as "", and type names which one applies.
            intent.putExtra("recordid", screens ? "" : record.getsRecordId());
            intent.putExtra("type", screens ? "freeze" : "recording");
            intent.putExtra("time", screens ? record.getsTime() : "");
            startActivity(intent);
        });
    }
}
