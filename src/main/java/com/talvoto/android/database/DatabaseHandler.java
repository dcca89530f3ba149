/*
 * Stores patients, recordings and grouped screen captures in SQLite, and after each write calls
 * GlobalModule.createPdf so the patient's report matches the new table state. Reads build DataBean
 * objects from cursor columns by fixed position, so they depend on the column order declared in
 * onCreate. getRecords, getLastRecord, getNextRecord and getThisRecord merge two kinds of entry
 * into one list per patient: each recording row, plus one placeholder for each distinct screen
 * sTime. A null sECGFile marks a placeholder. The list is then sorted by sTime, newest first.
 * Navigation methods find the current entry in that merged list by id or by time, then step to its
 * neighbour.
 */
package com.talvoto.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.talvoto.android.beans.DataBean;
import com.talvoto.android.helper.GlobalModule;
import com.itextpdf.text.DocumentException;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Holds the app's three tables: tbluser for patients, tblrecords for recordings and tblscreens for
 * screen captures. They are linked only by the text column sPatientId, with no foreign key and no
 * uniqueness. Every write also rebuilds TalvoTo/<patient id>/PatientRecordings.pdf under the app's
 * external files directory through GlobalModule.createPdf. Most methods print and swallow
 * exceptions, so callers get an empty, null or default result instead of an error.
 */
public class DatabaseHandler extends SQLiteOpenHelper {

    // All Static variables
    // Database Version
    private static final int DATABASE_VERSION = 1;

    // Database Name
    private static final String DATABASE_NAME = "dbhdsteth.db";

    // table name
    private static final String TABLE_USER = "tbluser";
    /**
     * Each row holds file paths and settings for one recording. The ECG, HS and MUR files on disk
     * are removed by deleteRecord and deletePatient, not by SQLite.
     */
    private static final String TABLE_RECORDS = "tblrecords";
    /**
     * Each capture is its own row. Captures that share an sTime form one group, and the merged
     * readers list a group as a single entry.
     */
    private static final String TABLE_SCREENS = "tblscreens";

    /**
     * SQLiteOpenHelper opens or creates dbhdsteth.db on the first getReadableDatabase or
     * getWritableDatabase call, not here. onCreate runs only when the file does not exist yet.
     */
    public DatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Runs once for a new database file. All three tables start empty, and the AUTOINCREMENT ids
     * start at 1.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        // Readers use column positions. Index 0 (iUserId) is skipped, 1 sPatientId through 21
        // sPhoto2 map to the same-named fields, and 22 sCreatedTimestamp is read into sTime.
        // Adding a column anywhere but the end shifts every later index in getPatients and
        // getPatient.
        String CREATE_TABLE_USER = "CREATE TABLE " + TABLE_USER + "("
                + "iUserId INTEGER PRIMARY KEY AUTOINCREMENT," +
                "sPatientId TEXT," +
                "sFirstName TEXT," +
                "sLastName TEXT," +
                "sDOB TEXT," +
                "sAddress TEXT," +
                "sCity TEXT," +
                "sState TEXT," +
                "sZipcode TEXT," +
                "sEmail TEXT," +
                "sPhone TEXT," +
                "sAge TEXT," +
                "sHeight TEXT," +
                "sWeight TEXT," +
                "sTemp TEXT," +
                "sBloodpressure TEXT," +
                "sBloodGlucose TEXT," +
                "sHemoglobin TEXT," +
                "sSPO TEXT," +
                "sGender TEXT," +
                "sPhoto1 TEXT," +
                "sPhoto2 TEXT," +
                "sCreatedTimestamp TEXT" + ")";

        db.execSQL(CREATE_TABLE_USER);


        // Readers map index 0 iRecordId to sRecordId, 1 through 11 to the same-named fields, and
        // 12 through 17 to sRecPhoto1 to sRecPhoto6. Index 18 sCreatedTimestamp is written on
        // insert but never read back.
        String CREATE_TABLE_RECORDS = "CREATE TABLE " + TABLE_RECORDS + "("
                + "iRecordId INTEGER PRIMARY KEY AUTOINCREMENT," +
                "sPatientId TEXT," +
                "sTime TEXT," +
                "sPosition TEXT," +
                "sPosture TEXT," +
                "sECGFile TEXT," +
                "sHSFile TEXT," +
                "sMURFile TEXT," +
                "sWavFile TEXT," +
                "sECGZoom TEXT," +
                "sPCGZoom TEXT," +
                "sComment TEXT," +
                "sPhoto1 TEXT," +
                "sPhoto2 TEXT," +
                "sPhoto3 TEXT," +
                "sPhoto4 TEXT," +
                "sPhoto5 TEXT," +
                "sPhoto6 TEXT," +
                "sCreatedTimestamp TEXT" + ")";

        db.execSQL(CREATE_TABLE_RECORDS);

        // getScreens reads only indices 0 to 6 of this table, so sCreatedTimestamp at index 7 is
        // stored but not returned.
        String CREATE_TABLE_SCREENS = "CREATE TABLE " + TABLE_SCREENS + "("
                + "iScreenId INTEGER PRIMARY KEY AUTOINCREMENT," +
                "sPatientId TEXT," +
                "sTime TEXT," +
                "sPosition TEXT," +
                "sPosture TEXT," +
                "sImage TEXT," +
                "sComment TEXT," +
                "sCreatedTimestamp TEXT" + ")";

        db.execSQL(CREATE_TABLE_SCREENS);
    }

    // Upgrading database
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * All CRUD(Create, Read, Update, Delete) Operations
     */
    public void deleteData() {
        // Empties all three tables in order but leaves the recording files, images and PDFs on
        // disk, and rebuilds no report. AUTOINCREMENT keeps its counters in sqlite_sequence, so
        // ids after this continue from the old maximum instead of restarting at 1.
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.execSQL("delete from " + TABLE_USER);
            db.execSQL("delete from " + TABLE_RECORDS);
            db.execSQL("delete from " + TABLE_SCREENS);

            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the caller's SQL text as given, with no bound arguments, and returns true when it
     * yields at least one row. An SQL error is printed and returns false, which callers cannot
     * tell apart from "no match".
     */
    public boolean getIfPresent(String sQuery) {

        try {
            SQLiteDatabase db = this.getWritableDatabase();

            Cursor c = db.rawQuery(sQuery, null);
            if (c.moveToFirst()) {
                c.close();
                return true;
            }
            c.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Inserts one capture stamped with the current local time, then rebuilds the report. sTime is
     * stored as passed and is the key that groups captures for getFolders, getScreens and
     * deleteScreens. The return value of insert is not checked, so the rebuild runs even if no row
     * was added.
     */
    public void addScreen(String sPatientId, String sTime, String sPosition, String sPosture, String sImage, Context context, String sComment) {

        try {
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date date = new Date();
            String sCreatedTimestamp = dateFormat.format(date);

            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("sPatientId", sPatientId);
            values.put("sTime", sTime);
            values.put("sPosition", sPosition);
            values.put("sPosture", sPosture);
            values.put("sImage", sImage);
            values.put("sComment", sComment);
            values.put("sCreatedTimestamp", sCreatedTimestamp);

            // Inserting Row
            db.insert(TABLE_SCREENS, null, values);
            db.close(); // Closing database connection


            try {
                // getPatient returns null when no tbluser row has this id. The getsPatientId call
                // below then throws NullPointerException, which the inner catches do not handle,
                // so the outer catch ends the method with the capture row already saved.
                DataBean selectedPatient = getPatient(sPatientId);

                ContextWrapper cw = new ContextWrapper(context);
                // getExternalFilesDir("") is the app-specific external files root; TalvoTo and
                // each patient folder are placed beneath it.
                File caseFile = cw.getExternalFilesDir("");
                File path = new File(caseFile, "TalvoTo");


                // Only TalvoTo is created on this path. The TalvoTo/<id> subfolder and the empty
                // report file are created by addPatient, updatePatient and addRecord, not here.
                if (!path.exists()) {
                    if (path.mkdirs()) {
                        Log.i("Folder ", "created");
                    }
                }

                String filePath = path.getAbsolutePath() + "/" + selectedPatient.getsPatientId() + "/" + "PatientRecordings.pdf";
                GlobalModule.createPdf(sPatientId, filePath, context);
            } catch (DocumentException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Inserts one recording row with its file paths, zoom values, comment and up to six photo
     * paths, then rebuilds the report. Null photo paths are stored as SQL NULL.
     */
    public void addRecord(String sPatientId, String sTime, String sPosition, String sPosture, String sECGFile, String sHSFile, String sMURFile, String sWavFile, String sECGZoom, String sPCGZoom, Context context, String sComment, String sPhoto1, String sPhoto2, String sPhoto3, String sPhoto4, String sPhoto5, String sPhoto6) {

        try {
            // An empty zoom string is stored as "0": sECGZoom "" becomes "0", while "2" stays "2".
            // A null zoom throws on equalsIgnoreCase, and the outer catch skips the insert
            // entirely.
            if (sECGZoom.equalsIgnoreCase("")) {
                sECGZoom = "0";
            }
            if (sPCGZoom.equalsIgnoreCase("")) {
                sPCGZoom = "0";
            }

            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date date = new Date();
            String sCreatedTimestamp = dateFormat.format(date);

            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("sPatientId", sPatientId);
            values.put("sTime", sTime);
            values.put("sPosition", sPosition);
            values.put("sPosture", sPosture);
            values.put("sECGFile", sECGFile);
            values.put("sHSFile", sHSFile);
            values.put("sMURFile", sMURFile);
            values.put("sWavFile", sWavFile);
            values.put("sECGZoom", sECGZoom);
            values.put("sPCGZoom", sPCGZoom);
            values.put("sComment", sComment);
            values.put("sPhoto1", sPhoto1);
            values.put("sPhoto2", sPhoto2);
            values.put("sPhoto3", sPhoto3);
            values.put("sPhoto4", sPhoto4);
            values.put("sPhoto5", sPhoto5);
            values.put("sPhoto6", sPhoto6);
            values.put("sCreatedTimestamp", sCreatedTimestamp);

            // Inserting Row
            db.insert(TABLE_RECORDS, null, values);
            db.close(); // Closing database connection



            try {
                DataBean selectedPatient = getPatient(sPatientId);

                ContextWrapper cw = new ContextWrapper(context);
                File caseFile = cw.getExternalFilesDir("");
                File path = new File(caseFile, "TalvoTo");


                if (!path.exists()) {
                    if (path.mkdirs()) {
                        Log.i("Folder ", "created");
                    }
                }


                // The folder name comes from the static GlobalModule.sPatientId, while createPdf
                // receives the sPatientId argument. The file passed to createPdf is in this
                // folder, so the two must hold the same value for the report to land under this
                // patient's folder.
                File newPath = new File(path, GlobalModule.sPatientId);
                if (!newPath.exists()) {
                    if (newPath.mkdirs()) {
                        Log.i("Folder ", "created");
                    }
                }
                File newFile = new File(newPath, "PatientRecordings.pdf");

                // createNewFile makes an empty placeholder only when no report exists yet. An
                // existing report is left as is before createPdf runs with its path.
                if (!newFile.exists()) {
                    if (newFile.createNewFile()) {
                        Log.i("Folder ", "created");
                    }
                }

                String filePath = newFile.getAbsolutePath();
                GlobalModule.createPdf(sPatientId, filePath, context);
            } catch (DocumentException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Always inserts a new tbluser row, because sPatientId has no UNIQUE constraint. Adding the
     * same id twice gives two rows that update, delete and the list readers all see.
     */
    public void addPatient(String sPatientId, String sFirstName, String sLastName, String sDOB, String sAddress, String sCity, String sState, String sZipcode, String sEmail, String sPhone, String sAge, String sHeight, String sWeight, String sTemp, String sBloodpressure, String sBloodGlucose, String sHemoglobin, String sSPO, String sGender, String sPhoto1, String sPhoto2, Context context) {

        try {
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date date = new Date();
            String sCreatedTimestamp = dateFormat.format(date);

            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("sPatientId", sPatientId);
            values.put("sFirstName", sFirstName);
            values.put("sLastName", sLastName);
            values.put("sDOB", sDOB);
            values.put("sAddress", sAddress);
            values.put("sCity", sCity);
            values.put("sState", sState);
            values.put("sZipcode", sZipcode);
            values.put("sEmail", sEmail);
            values.put("sPhone", sPhone);
            values.put("sAge", sAge);
            values.put("sHeight", sHeight);
            values.put("sWeight", sWeight);
            values.put("sTemp", sTemp);
            values.put("sBloodpressure", sBloodpressure);
            values.put("sBloodGlucose", sBloodGlucose);
            values.put("sHemoglobin", sHemoglobin);
            values.put("sSPO", sSPO);
            values.put("sGender", sGender);
            values.put("sPhoto1", sPhoto1);
            values.put("sPhoto2", sPhoto2);
            values.put("sCreatedTimestamp", sCreatedTimestamp);

            // Inserting Row
            db.insert(TABLE_USER, null, values);
            db.close(); // Closing database connection


            try {
                ContextWrapper cw = new ContextWrapper(context);
                File caseFile = cw.getExternalFilesDir("");
                File path = new File(caseFile, "TalvoTo");


                if (!path.exists()) {
                    if (path.mkdirs()) {
                        Log.i("Folder ", "created");
                    }
                }

                // Creates TalvoTo/<sPatientId> and an empty PatientRecordings.pdf before createPdf
                // runs, so the report file exists for a patient who has no recordings yet.
                File newPath = new File(path, sPatientId);
                if (!newPath.exists()) {
                    if (newPath.mkdirs()) {
                        Log.i("Folder ", "created");
                    }
                }

                File newFile = new File(newPath, "PatientRecordings.pdf");

                if (!newFile.exists()) {
                    if (newFile.createNewFile()) {
                        Log.i("Folder ", "created");
                    }
                }

                String filePath = newFile.getAbsolutePath();
                GlobalModule.createPdf(sPatientId, filePath, context);
            } catch (DocumentException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Overwrites every tbluser row whose sPatientId matches. Because sPatientId is both the filter
     * and a written value, this cannot rename a patient. sCreatedTimestamp is not put into values,
     * so the original creation stamp is kept.
     */
    public void updatePatient(String sPatientId, String sFirstName, String sLastName, String sDOB, String sAddress, String sCity, String sState, String sZipcode, String sEmail, String sPhone, String sAge, String sHeight, String sWeight, String sTemp, String sBloodpressure, String sBloodGlucose, String sHemoglobin, String sSPO, String sGender, String sPhoto1, String sPhoto2, Context context) {

        try {
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date date = new Date();
            String sCreatedTimestamp = dateFormat.format(date);

            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("sPatientId", sPatientId);
            values.put("sFirstName", sFirstName);
            values.put("sLastName", sLastName);
            values.put("sDOB", sDOB);
            values.put("sAddress", sAddress);
            values.put("sCity", sCity);
            values.put("sState", sState);
            values.put("sZipcode", sZipcode);
            values.put("sEmail", sEmail);
            values.put("sPhone", sPhone);
            values.put("sAge", sAge);
            values.put("sHeight", sHeight);
            values.put("sWeight", sWeight);
            values.put("sTemp", sTemp);
            values.put("sBloodpressure", sBloodpressure);
            values.put("sBloodGlucose", sBloodGlucose);
            values.put("sHemoglobin", sHemoglobin);
            values.put("sSPO", sSPO);
            values.put("sGender", sGender);
            values.put("sPhoto1", sPhoto1);
            values.put("sPhoto2", sPhoto2);

            // updating Row
            db.update(TABLE_USER, values, "sPatientId = ?", new String[]{sPatientId});
            // The update count is not checked. An id with no row changes nothing, but the report
            // folder and createPdf call below still run.
            db.close(); // Closing database connection


            try {
                ContextWrapper cw = new ContextWrapper(context);
                File caseFile = cw.getExternalFilesDir("");
                File path = new File(caseFile, "TalvoTo");


                if (!path.exists()) {
                    if (path.mkdirs()) {
                        Log.i("Folder ", "created");
                    }
                }
                File newPath = new File(path, sPatientId);
                if (!newPath.exists()) {
                    if (newPath.mkdirs()) {
                        Log.i("Folder ", "created");
                    }
                }
                File newFile = new File(newPath, "PatientRecordings.pdf");

                if (!newFile.exists()) {
                    if (newFile.createNewFile()) {
                        Log.i("Folder ", "created");
                    }
                }
                String filePath = newFile.getAbsolutePath();
                GlobalModule.createPdf(sPatientId, filePath, context);
            } catch (DocumentException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns every patient row in table order, including duplicate ids. If the read fails, it
     * returns the beans gathered so far, or an empty list, rather than throwing.
     */
    public List<DataBean> getPatients() {

        List<DataBean> patients = new ArrayList<DataBean>();

        SQLiteDatabase db = this.getReadableDatabase();

        try {

            // Select All Query
            String selectQuery = "SELECT * FROM " + TABLE_USER;

            Cursor cursor = db.rawQuery(selectQuery, null);

            // looping through all rows and adding to list
            if (cursor.moveToFirst()) {
                do {
                    DataBean patient = new DataBean();
                    patient.setsPatientId(cursor.getString(1));
                    patient.setsFirstName(cursor.getString(2));
                    patient.setsLastName(cursor.getString(3));
                    patient.setsDOB(cursor.getString(4));
                    patient.setsAddress(cursor.getString(5));
                    patient.setsCity(cursor.getString(6));
                    patient.setsState(cursor.getString(7));
                    patient.setsZipcode(cursor.getString(8));
                    patient.setsEmail(cursor.getString(9));
                    patient.setsPhone(cursor.getString(10));
                    patient.setsAge(cursor.getString(11));
                    patient.setsHeight(cursor.getString(12));
                    patient.setsWeight(cursor.getString(13));
                    patient.setsTemp(cursor.getString(14));
                    patient.setsBloodpressure(cursor.getString(15));
                    patient.setsBloodGlucose(cursor.getString(16));
                    patient.setsHemoglobin(cursor.getString(17));
                    patient.setsSPO(cursor.getString(18));
                    patient.setsGender(cursor.getString(19));
                    patient.setsPhoto1(cursor.getString(20));
                    patient.setsPhoto2(cursor.getString(21));
                    // For patients, sTime carries the row's creation timestamp, not a recording
                    // time.
                    patient.setsTime(cursor.getString(22));


                    // Adding patient to list
                    patients.add(patient);
                } while (cursor.moveToNext());
            }

            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // return patient list
        return patients;
    }


    /**
     * Returns only the first row with this id, or null when there is none or the query fails.
     * addScreen, deleteRecord and deleteScreens take the report folder name from this result.
     */
    public DataBean getPatient(String sPatientId) {

        SQLiteDatabase db = this.getReadableDatabase();
        try {

            String selectQuery = "SELECT * FROM " + TABLE_USER + " where sPatientId = ?";

            Cursor cursor = db.rawQuery(selectQuery, new String[]{sPatientId});

            // only the first matching row is used
            if (cursor.moveToFirst()) {
                DataBean patient = new DataBean();
                patient.setsPatientId(cursor.getString(1));
                patient.setsFirstName(cursor.getString(2));
                patient.setsLastName(cursor.getString(3));
                patient.setsDOB(cursor.getString(4));
                patient.setsAddress(cursor.getString(5));
                patient.setsCity(cursor.getString(6));
                patient.setsState(cursor.getString(7));
                patient.setsZipcode(cursor.getString(8));
                patient.setsEmail(cursor.getString(9));
                patient.setsPhone(cursor.getString(10));
                patient.setsAge(cursor.getString(11));
                patient.setsHeight(cursor.getString(12));
                patient.setsWeight(cursor.getString(13));
                patient.setsTemp(cursor.getString(14));
                patient.setsBloodpressure(cursor.getString(15));
                patient.setsBloodGlucose(cursor.getString(16));
                patient.setsHemoglobin(cursor.getString(17));
                patient.setsSPO(cursor.getString(18));
                patient.setsGender(cursor.getString(19));
                patient.setsPhoto1(cursor.getString(20));
                patient.setsPhoto2(cursor.getString(21));
                patient.setsTime(cursor.getString(22));
                cursor.close();
                return patient;
            }

            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Lists each distinct capture time for one patient once. Each bean holds only sTime: captures
     * at times A, A and B give two beans, A and B. There is no ORDER BY, so SQLite decides their
     * order.
     */
    public List<DataBean> getFolders(String sPatientId) {

        List<DataBean> screens = new ArrayList<DataBean>();

        SQLiteDatabase db = this.getReadableDatabase();

        try {

            String selectQuery = "SELECT distinct(sTime) FROM " + TABLE_SCREENS + " where sPatientId = ?";

            Cursor cursor = db.rawQuery(selectQuery, new String[]{sPatientId});

            // looping through all rows and adding to list
            if (cursor.moveToFirst()) {
                do {
                    DataBean screen = new DataBean();

                    screen.setsTime(cursor.getString(0));

                    // Adding screen to list
                    screens.add(screen);
                } while (cursor.moveToNext());
            }

            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // return screen list
        return screens;
    }

    /**
     * Returns every capture in one group, matched exactly on both patient id and sTime. An unknown
     * pair gives an empty list, not null.
     */
    public List<DataBean> getScreens(String sPatientId, String sTime) {

        List<DataBean> screens = new ArrayList<DataBean>();

        SQLiteDatabase db = this.getReadableDatabase();

        try {

            String selectQuery = "SELECT * FROM " + TABLE_SCREENS + " where sPatientId = ? and sTime = ?";

            Cursor cursor = db.rawQuery(selectQuery, new String[]{sPatientId, sTime});

            // looping through all rows and adding to list
            if (cursor.moveToFirst()) {
                do {
                    DataBean screen = new DataBean();

                    // Screen rows reuse record fields: iScreenId goes into sRecordId, and sImage
                    // goes into sECGFile. deleteScreens and deletePatient read getsECGFile to find
                    // the image file, and they use sRecordId to delete the row.
                    screen.setsRecordId(cursor.getString(0));
                    screen.setsPatientId(cursor.getString(1));
                    screen.setsTime(cursor.getString(2));
                    screen.setsPosition(cursor.getString(3));
                    screen.setsPosture(cursor.getString(4));
                    screen.setsECGFile(cursor.getString(5));
                    screen.setsComment(cursor.getString(6));

                    // Adding screen to list
                    screens.add(screen);
                } while (cursor.moveToNext());
            }

            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // return screen list
        return screens;
    }


    /**
     * Returns the patient's full timeline. It contains every recording, plus one placeholder per
     * distinct screen sTime that carries only sPatientId and sTime. The SQL order by iRecordId
     * does not survive, because the sort below reorders everything by sTime.
     */
    public List<DataBean> getRecords(String sPatientId) {

        List<DataBean> records = new ArrayList<DataBean>();

        SQLiteDatabase db = this.getReadableDatabase();

        try {

            String selectQuery = "SELECT * FROM " + TABLE_RECORDS + " where sPatientId = ? order by iRecordId desc";

            Cursor cursor = db.rawQuery(selectQuery, new String[]{sPatientId});

            // looping through all rows and adding to list
            if (cursor.moveToFirst()) {
                do {
                    DataBean record = new DataBean();

                    record.setsRecordId(cursor.getString(0));
                    record.setsPatientId(cursor.getString(1));
                    record.setsTime(cursor.getString(2));
                    record.setsPosition(cursor.getString(3));
                    record.setsPosture(cursor.getString(4));
                    record.setsECGFile(cursor.getString(5));
                    record.setsHSFile(cursor.getString(6));
                    record.setsMURFile(cursor.getString(7));
                    record.setsWavFile(cursor.getString(8));
                    record.setsECGZoom(cursor.getString(9));
                    record.setsPCGZoom(cursor.getString(10));
                    record.setsComment(cursor.getString(11));
                    record.setsRecPhoto1(cursor.getString(12));
                    record.setsRecPhoto2(cursor.getString(13));
                    record.setsRecPhoto3(cursor.getString(14));
                    record.setsRecPhoto4(cursor.getString(15));
                    record.setsRecPhoto5(cursor.getString(16));
                    record.setsRecPhoto6(cursor.getString(17));


                    // Adding record to list
                    records.add(record);
                } while (cursor.moveToNext());
            }

            cursor.close();

            String selectQueryScreen = "SELECT distinct(sTime) FROM " + TABLE_SCREENS + " where sPatientId = ?";

            Cursor cursorScreen = db.rawQuery(selectQueryScreen, new String[]{sPatientId});

            // looping through all rows and adding to list
            if (cursorScreen.moveToFirst()) {
                do {
                    DataBean screen = new DataBean();
                    screen.setsPatientId(sPatientId);
                    screen.setsTime(cursorScreen.getString(0));

                    // Adding screen to list
                    records.add(screen);
                } while (cursorScreen.moveToNext());
            }

            cursorScreen.close();

            // Compares sTime as plain strings in descending order. This matches time order only
            // when the strings sort lexically: "10:05" comes before "09:59", but "9:59" would come
            // before "10:05". A null sTime makes compareTo throw, and the catch then returns the
            // merged list unsorted.
            Collections.sort(records, new Comparator<DataBean>() {
                @Override
                public int compare(DataBean ac1, DataBean ac2) {
                    return ac2.getsTime().compareTo(ac1.getsTime());
                }
            });


        } catch (Exception e) {
            e.printStackTrace();
        }


        return records;
    }

    /**
     * Looks up one recording by primary key. The id is bound as text, and SQLite's integer
     * affinity on iRecordId lets "42" match 42. A null id fails at bind time inside the try, so
     * the method returns null, as it does for an id with no row.
     */
    public DataBean getRecord(String sRecordId) {

        List<DataBean> records = new ArrayList<DataBean>();

        SQLiteDatabase db = this.getReadableDatabase();
        try {

            String selectQuery = "SELECT * FROM " + TABLE_RECORDS + " where iRecordId = ?";

            Cursor cursor = db.rawQuery(selectQuery, new String[]{sRecordId});

            // only the first matching row is used
            if (cursor.moveToFirst()) {
                DataBean record = new DataBean();
                record.setsRecordId(cursor.getString(0));
                record.setsPatientId(cursor.getString(1));
                record.setsTime(cursor.getString(2));
                record.setsPosition(cursor.getString(3));
                record.setsPosture(cursor.getString(4));
                record.setsECGFile(cursor.getString(5));
                record.setsHSFile(cursor.getString(6));
                record.setsMURFile(cursor.getString(7));
                record.setsWavFile(cursor.getString(8));
                record.setsECGZoom(cursor.getString(9));
                record.setsPCGZoom(cursor.getString(10));
                record.setsComment(cursor.getString(11));
                record.setsRecPhoto1(cursor.getString(12));
                record.setsRecPhoto2(cursor.getString(13));
                record.setsRecPhoto3(cursor.getString(14));
                record.setsRecPhoto4(cursor.getString(15));
                record.setsRecPhoto5(cursor.getString(16));
                record.setsRecPhoto6(cursor.getString(17));
                cursor.close();
                return record;
            }

            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }


    /**
     * Takes only the newest recording by iRecordId, plus all screen groups, sorts them by sTime,
     * and returns the first. With neither present, records.get(0) throws and the catch returns an
     * empty DataBean, so "nothing recorded" comes back as a bean with null fields, not null.
     */
    public DataBean getLastRecord(String sPatientId) {

        List<DataBean> records = new ArrayList<DataBean>();

        SQLiteDatabase db = this.getReadableDatabase();

        try {

            String selectQuery = "SELECT * FROM " + TABLE_RECORDS + " where sPatientId = ? order by iRecordId desc limit 1";

            Cursor cursor = db.rawQuery(selectQuery, new String[]{sPatientId});

            // looping through all rows and adding to list
            if (cursor.moveToFirst()) {
                do {
                    DataBean record = new DataBean();

                    record.setsRecordId(cursor.getString(0));
                    record.setsPatientId(cursor.getString(1));
                    record.setsTime(cursor.getString(2));
                    record.setsPosition(cursor.getString(3));
                    record.setsPosture(cursor.getString(4));
                    record.setsECGFile(cursor.getString(5));
                    record.setsHSFile(cursor.getString(6));
                    record.setsMURFile(cursor.getString(7));
                    record.setsWavFile(cursor.getString(8));
                    record.setsECGZoom(cursor.getString(9));
                    record.setsPCGZoom(cursor.getString(10));
                    record.setsComment(cursor.getString(11));
                    record.setsRecPhoto1(cursor.getString(12));
                    record.setsRecPhoto2(cursor.getString(13));
                    record.setsRecPhoto3(cursor.getString(14));
                    record.setsRecPhoto4(cursor.getString(15));
                    record.setsRecPhoto5(cursor.getString(16));
                    record.setsRecPhoto6(cursor.getString(17));

                    // Adding record to list
                    records.add(record);
                } while (cursor.moveToNext());
            }

            cursor.close();

            String selectQueryScreen = "SELECT distinct(sTime) FROM " + TABLE_SCREENS + " where sPatientId = ?";

            Cursor cursorScreen = db.rawQuery(selectQueryScreen, new String[]{sPatientId});

            // looping through all rows and adding to list
            if (cursorScreen.moveToFirst()) {
                do {
                    DataBean screen = new DataBean();
                    screen.setsPatientId(sPatientId);
                    screen.setsTime(cursorScreen.getString(0));

                    // Adding screen to list
                    records.add(screen);
                } while (cursorScreen.moveToNext());
            }

            cursorScreen.close();

            Collections.sort(records, new Comparator<DataBean>() {
                @Override
                public int compare(DataBean ac1, DataBean ac2) {
                    return ac2.getsTime().compareTo(ac1.getsTime());
                }
            });

            return records.get(0);
        } catch (Exception e) {
            e.printStackTrace();
            return new DataBean();
        }
    }


    /**
     * Finds the current item in the patient's merged timeline and returns its neighbour. sType
     * "previous" moves toward older entries, and "next" toward newer ones. Any other sType leaves
     * adjacentRecord empty. sFrom "freeze" means the current item is a screen group identified by
     * sCreated. Any other sFrom means a recording identified by sRecordId.
     */
    public DataBean getNextRecord(String sRecordId, String sType, String sFrom, String sCreated, String sPatientId) {

        DataBean dThisRecord;
        if (sFrom.equalsIgnoreCase("freeze")) {
            // This get(0) is outside the try, so an empty screen group throws
            // IndexOutOfBoundsException to the caller. A missing recording instead makes getRecord
            // return null, which fails inside the try below and returns an empty DataBean.
            dThisRecord = getScreens(sPatientId, sCreated).get(0);
        } else {
            dThisRecord = getRecord(sRecordId);
        }


        List<DataBean> records = new ArrayList<DataBean>();
        DataBean adjacentRecord = new DataBean();
        SQLiteDatabase db = this.getReadableDatabase();

        try {

            String selectQuery = "SELECT * FROM " + TABLE_RECORDS + " where sPatientId = ? order by iRecordId desc";

            // The patient id comes from the located entry, not from the sPatientId argument. That
            // argument is used only to look up the screen group above.
            Cursor cursor = db.rawQuery(selectQuery, new String[]{dThisRecord.getsPatientId()});

            // looping through all rows and adding to list
            if (cursor.moveToFirst()) {
                do {
                    DataBean record = new DataBean();

                    record.setsRecordId(cursor.getString(0));
                    record.setsPatientId(cursor.getString(1));
                    record.setsTime(cursor.getString(2));
                    record.setsPosition(cursor.getString(3));
                    record.setsPosture(cursor.getString(4));
                    record.setsECGFile(cursor.getString(5));
                    record.setsHSFile(cursor.getString(6));
                    record.setsMURFile(cursor.getString(7));
                    record.setsWavFile(cursor.getString(8));
                    record.setsECGZoom(cursor.getString(9));
                    record.setsPCGZoom(cursor.getString(10));
                    record.setsComment(cursor.getString(11));
                    record.setsRecPhoto1(cursor.getString(12));
                    record.setsRecPhoto2(cursor.getString(13));
                    record.setsRecPhoto3(cursor.getString(14));
                    record.setsRecPhoto4(cursor.getString(15));
                    record.setsRecPhoto5(cursor.getString(16));
                    record.setsRecPhoto6(cursor.getString(17));
                    // Adding record to list
                    records.add(record);
                } while (cursor.moveToNext());
            }

            cursor.close();

            String selectQueryScreen = "SELECT distinct(sTime) FROM " + TABLE_SCREENS + " where sPatientId = ?";

            Cursor cursorScreen = db.rawQuery(selectQueryScreen, new String[]{dThisRecord.getsPatientId()});

            // looping through all rows and adding to list
            if (cursorScreen.moveToFirst()) {
                do {
                    DataBean screen = new DataBean();
                    screen.setsPatientId(dThisRecord.getsPatientId());
                    screen.setsTime(cursorScreen.getString(0));

                    // Adding screen to list
                    records.add(screen);
                } while (cursorScreen.moveToNext());
            }

            cursorScreen.close();

            Collections.sort(records, new Comparator<DataBean>() {
                @Override
                public int compare(DataBean ac1, DataBean ac2) {
                    return ac2.getsTime().compareTo(ac1.getsTime());
                }
            });

            // Entries are newest first, so "previous" steps to index i + 1 (older) and "next"
            // steps to i - 1 (newer). An entry with a null sECGFile is a screen group and is
            // matched by sTime against sCreated. Any other entry is a recording and is matched by
            // sRecordId. If nothing matches, the empty adjacentRecord made above is returned.
            int k = 0;
            // Example with a sorted list of R7, S(T), R3. Calling "previous" from R7 returns the
            // group S. Calling "next" from R3 also returns S. Calling "previous" from R3 makes k
            // equal the list size. Calling "next" from R7 makes k equal -1. In both of those last
            // cases records.get throws, and the catch returns an empty DataBean.
            if (sType.equalsIgnoreCase("previous")) {
                for (int i = 0; i < records.size(); i++) {

                    // The placeholders built above are the entries with a null sECGFile. A
                    // recording saved with a null sECGFile would therefore be treated as a screen
                    // group and matched by time, not by id.
                    if (records.get(i).getsECGFile() == null) {
                        if (records.get(i).getsTime().equalsIgnoreCase(sCreated)) {
                            k = i + 1;
                            if (i <= records.size() - 1) {
                                adjacentRecord = records.get(k);
                                break;
                            }

                        }
                    } else {
                        // Recording entries always have sRecordId set, because it comes from the
                        // iRecordId primary key, so this comparison does not meet a null.
                        if (records.get(i).getsRecordId().equalsIgnoreCase(sRecordId)) {
                            k = i + 1;
                            if (i <= records.size() - 1) {
                                adjacentRecord = records.get(k);
                                break;
                            }

                        }
                    }

                }
            } else if (sType.equalsIgnoreCase("next")) {

                for (int i = 0; i < records.size(); i++) {

                    if (records.get(i).getsECGFile() == null) {
                        if (records.get(i).getsTime().equalsIgnoreCase(sCreated)) {
                            k = i - 1;
                            if (i >= 0) {
                                adjacentRecord = records.get(k);
                                break;
                            }
                        }
                    } else {
                        if (records.get(i).getsRecordId().equalsIgnoreCase(sRecordId)) {
                            k = i - 1;
                            if (i >= 0) {
                                adjacentRecord = records.get(k);
                                break;
                            }
                        }

                    }
                }

            }


        } catch (Exception e) {
            e.printStackTrace();
            return new DataBean();
        }


        return adjacentRecord;
    }


    /**
     * Returns the merged-timeline entry for the current item without moving. The list is not
     * sorted, because only a match is needed. A group matches only when sFrom is "freeze", and a
     * recording only when sFrom is "recording". Any other sFrom, or no match, returns an empty
     * DataBean. As in getNextRecord, an empty group at the get(0) below throws to the caller.
     */
    public DataBean getThisRecord(String sRecordId, String sFrom, String sCreated, String sPatientId) {

        DataBean dThisRecord;
        if (sFrom.equalsIgnoreCase("freeze")) {
            dThisRecord = getScreens(sPatientId, sCreated).get(0);
        } else {
            dThisRecord = getRecord(sRecordId);
        }

        List<DataBean> records = new ArrayList<DataBean>();
        SQLiteDatabase db = this.getReadableDatabase();

        try {

            String selectQuery = "SELECT * FROM " + TABLE_RECORDS + " where sPatientId = ? order by iRecordId desc";

            Cursor cursor = db.rawQuery(selectQuery, new String[]{dThisRecord.getsPatientId()});

            // looping through all rows and adding to list
            if (cursor.moveToFirst()) {
                do {
                    DataBean record = new DataBean();

                    record.setsRecordId(cursor.getString(0));
                    record.setsPatientId(cursor.getString(1));
                    record.setsTime(cursor.getString(2));
                    record.setsPosition(cursor.getString(3));
                    record.setsPosture(cursor.getString(4));
                    record.setsECGFile(cursor.getString(5));
                    record.setsHSFile(cursor.getString(6));
                    record.setsMURFile(cursor.getString(7));
                    record.setsWavFile(cursor.getString(8));
                    record.setsECGZoom(cursor.getString(9));
                    record.setsPCGZoom(cursor.getString(10));
                    record.setsComment(cursor.getString(11));
                    record.setsRecPhoto1(cursor.getString(12));
                    record.setsRecPhoto2(cursor.getString(13));
                    record.setsRecPhoto3(cursor.getString(14));
                    record.setsRecPhoto4(cursor.getString(15));
                    record.setsRecPhoto5(cursor.getString(16));
                    record.setsRecPhoto6(cursor.getString(17));


                    // Adding record to list
                    records.add(record);
                } while (cursor.moveToNext());
            }

            cursor.close();

            String selectQueryScreen = "SELECT distinct(sTime) FROM " + TABLE_SCREENS + " where sPatientId = ?";

            Cursor cursorScreen = db.rawQuery(selectQueryScreen, new String[]{dThisRecord.getsPatientId()});

            // looping through all rows and adding to list
            if (cursorScreen.moveToFirst()) {
                do {
                    DataBean screen = new DataBean();
                    screen.setsPatientId(dThisRecord.getsPatientId());
                    screen.setsTime(cursorScreen.getString(0));

                    // Adding screen to list
                    records.add(screen);
                } while (cursorScreen.moveToNext());
            }

            cursorScreen.close();

            // Returns on the first match. Duplicate placeholders cannot occur, because the screen
            // query used distinct(sTime).
            for (int i = 0; i < records.size(); i++) {
                if (records.get(i).getsECGFile() == null) {
                    if (records.get(i).getsTime().equalsIgnoreCase(sCreated)) {
                        if (sFrom.equalsIgnoreCase("freeze")) {
                            return records.get(i);
                        }
                    }
                } else {
                    if (records.get(i).getsRecordId().equalsIgnoreCase(sRecordId)) {
                        if (sFrom.equalsIgnoreCase("recording")) {
                            return records.get(i);
                        }
                    }
                }

            }


        } catch (Exception e) {
            e.printStackTrace();
            return new DataBean();
        }

        return new DataBean();
    }

    /**
     * Deletes one recording's ECG, HS and MUR files, then its row, then rebuilds the patient's
     * report. Other file paths stored on the row, such as the WAV file and photos, are not touched
     * here.
     */
    public void deleteRecord(String sRecordId, Context context) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            // The row must be read before the delete, because its file paths and sPatientId are
            // gone once it is removed. If no row has this id, the result is null, the next line
            // throws, and the outer catch ends the method with nothing deleted.
            DataBean selectedRecord = getRecord(sRecordId);

            if (selectedRecord.getsECGFile() != null) {
                File ecg = new File(selectedRecord.getsECGFile());
                ecg.delete();
            }

            if (selectedRecord.getsHSFile() != null) {
                File phono = new File(selectedRecord.getsHSFile());
                phono.delete();
            }

            if (selectedRecord.getsMURFile() != null) {
                File mur = new File(selectedRecord.getsMURFile());
                mur.delete();
            }

            // Runs only after the file deletes. File.delete returns false instead of throwing for
            // a missing file, so absent files do not stop the row removal.
            db.execSQL("delete from " + TABLE_RECORDS + " where iRecordId = ?", new Object[]{sRecordId});

            //Regenerate pdf
            try {
                DataBean selectedPatient = getPatient(selectedRecord.getsPatientId());


                ContextWrapper cw = new ContextWrapper(context);
                File caseFile = cw.getExternalFilesDir("");
                File path = new File(caseFile, "TalvoTo");

                // If the recording's patient has no tbluser row, selectedPatient is null and this
                // line throws. The outer catch skips the rebuild, but the recording is already
                // deleted.
                String filePath = path + "/" + selectedPatient.getsPatientId() + "/" + "PatientRecordings.pdf";
                GlobalModule.createPdf(selectedRecord.getsPatientId(), filePath, context);
            } catch (DocumentException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes every capture in the group for this patient and sTime, removing each image file and
     * then its row. The report is rebuilt after each capture, so a group of three triggers three
     * createPdf calls.
     */
    public void deleteScreens(String sPatientId, String sTime, Context context) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            List<DataBean> screens = getScreens(sPatientId, sTime);
            for (int i = 0; i < screens.size(); i++) {
                DataBean selectedRecord = screens.get(i);

                // For a screen row, getsECGFile holds the sImage path. A null sImage makes new
                // File throw, and the outer catch stops the loop, leaving any later captures in
                // the group in place.
                File image = new File(selectedRecord.getsECGFile());
                image.delete();

                // Deletes by iScreenId, carried in sRecordId, so each pass removes exactly one
                // capture row.
                db.execSQL("delete from " + TABLE_SCREENS + " where iScreenId = ?", new Object[]{screens.get(i).getsRecordId()});

                //Regenerate pdf
                try {
                    DataBean selectedPatient = getPatient(sPatientId);

                    ContextWrapper cw = new ContextWrapper(context);
                    File caseFile = cw.getExternalFilesDir("");
                    File path = new File(caseFile, "TalvoTo");

                    String filePath = path + "/" + selectedPatient.getsPatientId() + "/" + "PatientRecordings.pdf";
                    GlobalModule.createPdf(sPatientId, filePath, context);
                } catch (DocumentException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes a patient's recording files and rows, screen image files and rows, and finally the
     * patient row. No report is rebuilt, and the TalvoTo/<id> folder and its PDF are not deleted.
     */
    public void deletePatient(String sPatientId) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            // getRecords also returns screen-group entries, which have no sRecordId. getRecord
            // returns null for them, so their screens' images are deleted instead.
            List<DataBean> records = getRecords(sPatientId);
            for (int i = 0; i < records.size(); i++) {
                DataBean selectedRecord = getRecord(records.get(i).getsRecordId());
                if (selectedRecord != null) {

                    if (selectedRecord.getsECGFile() != null) {
                        File ecg = new File(selectedRecord.getsECGFile());
                        ecg.delete();
                    }

                    if (selectedRecord.getsHSFile() != null) {
                        File phono = new File(selectedRecord.getsHSFile());
                        phono.delete();
                    }

                    if (selectedRecord.getsMURFile() != null) {
                        File mur = new File(selectedRecord.getsMURFile());
                        mur.delete();
                    }

                    // Only recordings found by getRecord reach this delete. Screen rows are
                    // removed in bulk after the loop.
                    db.execSQL("delete from " + TABLE_RECORDS + " where iRecordId = ?", new Object[]{records.get(i).getsRecordId()});
                } else {
                    // For a screen placeholder, its whole group is fetched and each image file is
                    // deleted. The rows are left for the bulk delete below, which removes every
                    // capture for the patient at once.
                    List<DataBean> screens = getScreens(sPatientId, records.get(i).getsTime());
                    for (int j = 0; j < screens.size(); j++) {
                        File image = new File(screens.get(j).getsECGFile());
                        image.delete();
                    }
                }
            }
            // Runs only after every file in the loop has been handled. Both statements match on
            // sPatientId, so all duplicate patient rows with this id are removed too.
            db.execSQL("delete from " + TABLE_SCREENS + " where sPatientId = ?", new Object[]{sPatientId});
            String query = "delete from " + TABLE_USER + " where sPatientId = ?";
            db.execSQL(query, new Object[]{sPatientId});
        } catch (Exception e) {
            // Whatever fails above, the patient row is still removed. Recordings or screens the
            // loop had not reached yet can stay in their tables with no matching tbluser row.
            SQLiteDatabase db = this.getWritableDatabase();

            String query = "delete from " + TABLE_USER + " where sPatientId = ?";
            db.execSQL(query, new Object[]{sPatientId});

            e.printStackTrace();
        }
    }
}
