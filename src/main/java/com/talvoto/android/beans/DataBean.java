/*
 * Plain holder of one row's values, read and written only through its getters and setters, with no
 * checks or conversions: a setter stores exactly what it is given, null included, and a getter
 * returns it unchanged. Values are kept as strings whatever they measure, so any parsing of age,
 * weight or the vitals is up to the caller. The same class serves patients, recordings and
 * screens, so a bean fills only the fields its kind uses and leaves the rest null. bmScreenGraph
 * is the only field that is not a String.
 */
package com.talvoto.android.beans;

import android.graphics.Bitmap;

/**
 * One patient, recording or screen row, or one in-memory capture. Every String starts null;
 * a null sECGFile marks a screen set rather than a recording.
 */
public class DataBean {

    /**
     * Captured graph image of a screen. The setter stores the reference itself, so changes to the
     * Bitmap made elsewhere show through this bean.
     */
    private Bitmap bmScreenGraph;
    /**
     * Patient identifier kept as text, the same form ListRecords receives as its "id" extra.
     */
    private String sPatientId;
    /**
     * Personal details from here through sGender are stored as whatever text the writer supplied;
     * empty strings and nulls pass through unchanged.
     */
    private String sFirstName;
    private String sLastName;
    private String sDOB;
    private String sAddress;
    private String sCity;
    private String sState;
    private String sZipcode;
    private String sEmail;
    private String sPhone;
    /**
     * Age and the vitals after it are strings too, so their units and format are whatever the
     * writer put in; nothing here validates them.
     */
    private String sAge;
    private String sHeight;
    private String sWeight;
    private String sTemp;
    private String sBloodpressure;
    private String sBloodGlucose;
    private String sHemoglobin;
    private String sSPO;
    private String sGender;
    /**
     * Photos of the patient, kept apart from the six per-record photo slots further down.
     */
    private String sPhoto1;
    private String sPhoto2;
    /**
     * Record time; ListRecords shows it in each row label and sends it to identify a screen set.
     */
    private String sTime;
    /**
     * Record identifier; ListRecords sends it for recordings and an empty string for screen sets.
     */
    private String sRecordId;
    /**
     * Position and posture of a capture, stored as the given text.
     */
    private String sPosition;
    private String sPosture;
    /**
     * Null for a screen set. ListRecords uses this field alone to tell the two kinds apart, so a
     * recording row with it null would be listed as screens.
     */
    private String sECGFile;
    /**
     * The other captured file names; unlike sECGFile, they play no part in telling the kinds
     * apart.
     */
    private String sHSFile;
    private String sMURFile;
    private String sWavFile;
    /**
     * Zoom settings of the two traces, kept as text.
     */
    private String sECGZoom;
    private String sPCGZoom;
    /**
     * Free-text note attached to a record.
     */
    private String sComment;
    /**
     * Six independent per-record photo slots; an unused slot stays null.
     */
    private String sRecPhoto1;
    private String sRecPhoto2;
    private String sRecPhoto3;
    private String sRecPhoto4;
    private String sRecPhoto5;
    private String sRecPhoto6;

    /**
     * May return null when no graph was captured for this bean.
     */
    public Bitmap getBmScreenGraph() {
        return bmScreenGraph;
    }

    public void setBmScreenGraph(Bitmap bmScreenGraph) {
        this.bmScreenGraph = bmScreenGraph;
    }

    public String getsPatientId() {
        return sPatientId;
    }

    public void setsPatientId(String sPatientId) {
        this.sPatientId = sPatientId;
    }

    public String getsFirstName() {
        return sFirstName;
    }

    public void setsFirstName(String sFirstName) {
        this.sFirstName = sFirstName;
    }

    public String getsLastName() {
        return sLastName;
    }

    public void setsLastName(String sLastName) {
        this.sLastName = sLastName;
    }

    public String getsDOB() {
        return sDOB;
    }

    public void setsDOB(String sDOB) {
        this.sDOB = sDOB;
    }

    public String getsAddress() {
        return sAddress;
    }

    public void setsAddress(String sAddress) {
        this.sAddress = sAddress;
    }

    public String getsCity() {
        return sCity;
    }

    public void setsCity(String sCity) {
        this.sCity = sCity;
    }

    public String getsState() {
        return sState;
    }

    public void setsState(String sState) {
        this.sState = sState;
    }

    public String getsZipcode() {
        return sZipcode;
    }

    public void setsZipcode(String sZipcode) {
        this.sZipcode = sZipcode;
    }

    public String getsEmail() {
        return sEmail;
    }

    public void setsEmail(String sEmail) {
        this.sEmail = sEmail;
    }

    public String getsPhone() {
        return sPhone;
    }

    public void setsPhone(String sPhone) {
        this.sPhone = sPhone;
    }

    public String getsAge() {
        return sAge;
    }

    public void setsAge(String sAge) {
        this.sAge = sAge;
    }

    public String getsHeight() {
        return sHeight;
    }

    public void setsHeight(String sHeight) {
        this.sHeight = sHeight;
    }

    public String getsWeight() {
        return sWeight;
    }

    public void setsWeight(String sWeight) {
        this.sWeight = sWeight;
    }

    public String getsTemp() {
        return sTemp;
    }

    public void setsTemp(String sTemp) {
        this.sTemp = sTemp;
    }

    public String getsBloodpressure() {
        return sBloodpressure;
    }

    public void setsBloodpressure(String sBloodpressure) {
        this.sBloodpressure = sBloodpressure;
    }

    public String getsBloodGlucose() {
        return sBloodGlucose;
    }

    public void setsBloodGlucose(String sBloodGlucose) {
        this.sBloodGlucose = sBloodGlucose;
    }

    public String getsHemoglobin() {
        return sHemoglobin;
    }

    public void setsHemoglobin(String sHemoglobin) {
        this.sHemoglobin = sHemoglobin;
    }

    public String getsSPO() {
        return sSPO;
    }

    public void setsSPO(String sSPO) {
        this.sSPO = sSPO;
    }

    public String getsGender() {
        return sGender;
    }

    public void setsGender(String sGender) {
        this.sGender = sGender;
    }

    public String getsPhoto1() {
        return sPhoto1;
    }

    public void setsPhoto1(String sPhoto1) {
        this.sPhoto1 = sPhoto1;
    }

    public String getsPhoto2() {
        return sPhoto2;
    }

    public void setsPhoto2(String sPhoto2) {
        this.sPhoto2 = sPhoto2;
    }

    public String getsTime() {
        return sTime;
    }

    public void setsTime(String sTime) {
        this.sTime = sTime;
    }

    public String getsRecordId() {
        return sRecordId;
    }

    public void setsRecordId(String sRecordId) {
        this.sRecordId = sRecordId;
    }

    public String getsPosition() {
        return sPosition;
    }

    public void setsPosition(String sPosition) {
        this.sPosition = sPosition;
    }

    public String getsPosture() {
        return sPosture;
    }

    public void setsPosture(String sPosture) {
        this.sPosture = sPosture;
    }

    /**
     * ListRecords calls this for every row; a null result makes the row a screen set.
     */
    public String getsECGFile() {
        return sECGFile;
    }

    public void setsECGFile(String sECGFile) {
        this.sECGFile = sECGFile;
    }

    public String getsHSFile() {
        return sHSFile;
    }

    public void setsHSFile(String sHSFile) {
        this.sHSFile = sHSFile;
    }

    public String getsMURFile() {
        return sMURFile;
    }

    public void setsMURFile(String sMURFile) {
        this.sMURFile = sMURFile;
    }

    public String getsWavFile() {
        return sWavFile;
    }

    public void setsWavFile(String sWavFile) {
        this.sWavFile = sWavFile;
    }

    public String getsECGZoom() {
        return sECGZoom;
    }

    public void setsECGZoom(String sECGZoom) {
        this.sECGZoom = sECGZoom;
    }

    public String getsPCGZoom() {
        return sPCGZoom;
    }

    public void setsPCGZoom(String sPCGZoom) {
        this.sPCGZoom = sPCGZoom;
    }

    public String getsComment() {
        return sComment;
    }

    public void setsComment(String sComment) {
        this.sComment = sComment;
    }

    public String getsRecPhoto1() {
        return sRecPhoto1;
    }

    public void setsRecPhoto1(String sRecPhoto1) {
        this.sRecPhoto1 = sRecPhoto1;
    }

    public String getsRecPhoto2() {
        return sRecPhoto2;
    }

    public void setsRecPhoto2(String sRecPhoto2) {
        this.sRecPhoto2 = sRecPhoto2;
    }

    public String getsRecPhoto3() {
        return sRecPhoto3;
    }

    public void setsRecPhoto3(String sRecPhoto3) {
        this.sRecPhoto3 = sRecPhoto3;
    }

    public String getsRecPhoto4() {
        return sRecPhoto4;
    }

    public void setsRecPhoto4(String sRecPhoto4) {
        this.sRecPhoto4 = sRecPhoto4;
    }

    public String getsRecPhoto5() {
        return sRecPhoto5;
    }

    public void setsRecPhoto5(String sRecPhoto5) {
        this.sRecPhoto5 = sRecPhoto5;
    }

    public String getsRecPhoto6() {
        return sRecPhoto6;
    }

    public void setsRecPhoto6(String sRecPhoto6) {
        this.sRecPhoto6 = sRecPhoto6;
    }
}
