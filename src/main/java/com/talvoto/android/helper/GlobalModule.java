/*
 * Builds patient auscultation reports as PDF files and packs recordings into zip archives, and
 * also holds app-wide static state such as patient fields, Bluetooth UUIDs and a shared database
 * handler. createPdf and createSmallPdf open an iText Document on a Sentry-instrumented file
 * stream and draw a heading and a page frame. They then hand the patient-details table to
 * createTable1 or createTable2 and lay out each recording's screen images two per page before
 * closing the document. The zip helpers form two chains: zipComplete fills the static fileList
 * through getFileList, while zipFolder calls zipFolderFile, which recurses through zipSubDir and
 * copies bytes with zipEntryFile.
 */
package com.talvoto.android.helper;

import android.Manifest;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.talvoto.android.R;
import com.talvoto.android.beans.DataBean;
import com.talvoto.android.bluetooth.ble.vsp.SerialManager;
import com.talvoto.android.database.DatabaseHandler;
import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import io.sentry.android.core.SentryLogcatAdapter;
import io.sentry.instrumentation.file.SentryFileInputStream;
import io.sentry.instrumentation.file.SentryFileOutputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class GlobalModule {

    public static String[] permissions = new String[]{
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.BLUETOOTH,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION
    };
    /**
     * Scratch list for zipComplete: that method assigns a fresh ArrayList before each walk and
     * getFileList appends absolute paths to it, so getFileList must only run after that
     * assignment, or it adds to a stale list or hits null.
     */
    private static List<String> fileList;
    public static ArrayList<DataBean> screens;
    public static ArrayList<DataBean> savedScreens;
    /**
     * Chunk size in bytes for the read loop in zipEntryFile.
     */
    private static final int BUFFER_SIZE = 2048;
    public static BluetoothDevice connectedDevice;

    /**
     * Parsed into SERVICE_UUID during class initialization; UUID.fromString throws
     * IllegalArgumentException on a malformed string, which would make loading this class fail, so
     * any edit must keep the 8-4-4-4-12 hex form.
     */
    public static String SERVICE_STRING = "7D2EA28A-F7BD-485A-BD9D-92AD6ECFE93E";
    public static UUID SERVICE_UUID = UUID.fromString(SERVICE_STRING);
    /**
     * Same rule as SERVICE_STRING: it is parsed once at class load into CHARACTERISTIC_ECHO_UUID,
     * and assigning a new string to this public field later does not update the UUID.
     */
    public static String CHARACTERISTIC_ECHO_STRING = "7D2EBAAD-F7BD-485A-BD9D-92AD6ECFE93E";
    public static UUID CHARACTERISTIC_ECHO_UUID = UUID.fromString(CHARACTERISTIC_ECHO_STRING);
    public static SerialManager mSerialManager;

    /**
     * These patient fields start as empty strings rather than null, so string methods and
     * concatenation on them work before anything assigns them; they are public, static and
     * mutable, so every caller shares the same values.
     */
    public static String sPatientId = "";
    public static String sFirstName = "";
    public static String sLastName = "";
    public static String sx = "";
    public static String dob = "";
    /**
     * Created lazily by createPdf and createSmallPdf from the Context they receive when it is
     * still null; once set, later calls reuse it whatever Context they pass.
     */
    public static DatabaseHandler databaseHandler;
    public static SQLiteDatabase db;
    /**
     * The three builders have no initializer and stay null until code elsewhere assigns them, so
     * appending to one before that throws NullPointerException.
     */
    public static StringBuilder murBuild ;
    public static StringBuilder ecgBuilder ;
    public static StringBuilder hsBuilder ;

    public static final long SCAN_PERIOD = 5000;

    // Expands a 16-bit Bluetooth SIG short UUID onto the Bluetooth base UUID.
    public static UUID convertFromInteger(int i) {
        final long MSB = 0x0000000000001000L;
        final long LSB = 0x800000805f9b34fbL;
        long value = i & 0xFFFFFFFF;
        // The short value is shifted into the top 32 bits of the high word and OR'd with the base
        // pattern: for i = 0x1234, value << 32 is 0x0000123400000000, the OR gives
        // 0x0000123400001000, and the result reads 00001234-0000-1000-8000-00805f9b34fb.
        return new UUID(MSB | (value << 32), LSB);
    }

    /**
     * Builds a spinner-style dialog with the given message and shows it before returning, so the
     * caller receives a dialog already on screen; nothing here dismisses it, so the returned
     * reference is the caller's handle for closing it.
     */
    public static ProgressDialog createProgressDialog(Context context, String message) {
        ProgressDialog pleaseWaitDialog = new ProgressDialog(context);
        pleaseWaitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pleaseWaitDialog.setMessage(message);
        pleaseWaitDialog.show();
        return pleaseWaitDialog;
    }

    /**
     * Writes one full-width, two-column table for the long report: a photo cell on the left and,
     * on the right, a nested three-column table of labelled patient fields read from dataBean. The
     * Context is used only to load the fallback drawable when the photo file is absent.
     */
    private static void createTable1(Document document, DataBean dataBean, Context context) throws DocumentException {

        PdfPTable patient_details_table = new PdfPTable(2);
        // Relative widths: the photo column gets 50 / (50 + 200) = 20% of the table width and the
        // details column the other 80%.
        patient_details_table.setWidths(new int[]{50, 200});

        try {
            // File.exists() chooses between the stored photo and the bundled fallback; a null
            // photo path makes the File constructor throw NullPointerException, which the
            // IOException handler below does not catch.
            File file = new File(dataBean.getsPhoto1());
            if (file.exists()) {
                Image myImage = Image.getInstance(dataBean.getsPhoto1());
                PdfPCell cell = new PdfPCell();
                cell.setPadding(5);
                cell.addElement(myImage);
                patient_details_table.addCell(cell);
            } else {
                // The fallback drawable is re-encoded to PNG bytes because Image.getInstance takes
                // a byte array but not an Android Bitmap; PNG is lossless, so the quality argument
                // of 100 does not change the output.
                Bitmap bm = BitmapFactory.decodeResource(context.getResources(), R.drawable.selectold);
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                bm.compress(Bitmap.CompressFormat.PNG, 100, stream);
                Image myImage = Image.getInstance(stream.toByteArray());
                PdfPCell cell = new PdfPCell();
                cell.setPadding(5);
                cell.addElement(myImage);
                patient_details_table.addCell(cell);
            }
        } catch (IOException e) {
            // If loading the image throws, an empty photo cell keeps the details in the wide
            // column.
            patient_details_table.addCell(new PdfPCell());
            e.printStackTrace();
        }

        PdfPTable patient_details_table2 = new PdfPTable(3); // 3 columns.
        // Values are joined by string concatenation, so a getter returning null prints as the text
        // null, for example Age : null Years when no age is stored.
        PdfPCell cell = new PdfPCell(new Phrase("Patient name : " + dataBean.getsFirstName() + " " + dataBean.getsLastName()));
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setBorder(Rectangle.NO_BORDER);

        patient_details_table2.addCell(cell);
        PdfPCell cell2 = new PdfPCell(new Phrase("Age : " + dataBean.getsAge() + " Years"));
        cell2.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell2.setBorder(Rectangle.NO_BORDER);

        patient_details_table2.addCell(cell2);
        PdfPCell cell3 = new PdfPCell(new Phrase("Recorded On : " + dataBean.getsTime()));
        cell3.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell3.setBorder(Rectangle.NO_BORDER);

        patient_details_table2.addCell(cell3);
        PdfPCell cell7 = new PdfPCell(new Phrase("Patient Id : " + dataBean.getsPatientId()));
        cell7.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell7.setBorder(Rectangle.NO_BORDER);

        patient_details_table2.addCell(cell7);
        PdfPCell cell8 = new PdfPCell(new Phrase("Gender : " + dataBean.getsGender()));
        cell8.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell8.setBorder(Rectangle.NO_BORDER);

        patient_details_table2.addCell(cell8);
        PdfPCell cell9 = new PdfPCell(new Phrase("Height : " + dataBean.getsHeight() + " cms"));
        cell9.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell9.setBorder(Rectangle.NO_BORDER);

        patient_details_table2.addCell(cell9);
        PdfPCell cell10 = new PdfPCell(new Phrase("Hemoglobin : " + dataBean.getsHemoglobin() + " Hb"));
        cell10.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell10.setBorder(Rectangle.NO_BORDER);

        patient_details_table2.addCell(cell10);
        PdfPCell cell11 = new PdfPCell(new Phrase("Temperature : " + dataBean.getsTemp() + " C"));
        cell11.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell11.setBorder(Rectangle.NO_BORDER);

        patient_details_table2.addCell(cell11);
        PdfPCell cell12 = new PdfPCell(new Phrase("Weight : " + dataBean.getsWeight() + " Kgs"));
        cell12.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell12.setBorder(Rectangle.NO_BORDER);

        patient_details_table2.addCell(cell12);
        PdfPCell cell13 = new PdfPCell(new Phrase("Blood Pressure : " + dataBean.getsBloodpressure() + " mmHg"));
        cell13.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell13.setBorder(Rectangle.NO_BORDER);

        patient_details_table2.addCell(cell13);
        PdfPCell cell14 = new PdfPCell(new Phrase("Blood Glucose : " + dataBean.getsBloodGlucose() + " mg/dl"));
        cell14.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell14.setBorder(Rectangle.NO_BORDER);

        patient_details_table2.addCell(cell14);
        PdfPCell cell20 = new PdfPCell(new Phrase("SPO2 : " + dataBean.getsSPO() + " %"));
        cell20.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell20.setBorder(Rectangle.NO_BORDER);

        patient_details_table2.addCell(cell20);
        // Address starts a fresh row because the twelve cells before it fill exactly four rows of
        // three; colspan 3 then lets it take the whole row.
        PdfPCell cell16 = new PdfPCell(new Phrase("Address : " + dataBean.getsAddress()));
        cell16.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell16.setColspan(3);
        cell16.setBorder(Rectangle.NO_BORDER);

        patient_details_table2.addCell(cell16);
        PdfPCell cell17 = new PdfPCell(new Phrase("City : " + dataBean.getsCity()));
        cell17.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell17.setBorder(Rectangle.NO_BORDER);

        patient_details_table2.addCell(cell17);
        PdfPCell cell18 = new PdfPCell(new Phrase("State : " + dataBean.getsState()));
        cell18.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell18.setBorder(Rectangle.NO_BORDER);

        patient_details_table2.addCell(cell18);
        PdfPCell cell19 = new PdfPCell(new Phrase("Zip Code : " + dataBean.getsZipcode()));
        cell19.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell19.setBorder(Rectangle.NO_BORDER);

        patient_details_table2.addCell(cell19);
        PdfPCell cell21 = new PdfPCell(new Phrase("Phone : " + dataBean.getsPhone()));
        cell21.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell21.setBorder(Rectangle.NO_BORDER);

        patient_details_table2.addCell(cell21);
        PdfPCell cell22 = new PdfPCell(new Phrase("Email : " + dataBean.getsEmail()));
        cell22.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell22.setBorder(Rectangle.NO_BORDER);

        patient_details_table2.addCell(cell22);
        // After Address, the City, State and Zip Code cells fill one row and Phone and Email leave
        // the last row one cell short; this blank cell completes it, because iText's PdfPTable
        // does not render an incomplete final row, which would drop Phone and Email from the page.
        PdfPCell cell15 = new PdfPCell(new Phrase(""));
        cell15.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell15.setBorder(Rectangle.NO_BORDER);

        patient_details_table2.addCell(cell15);

        // The nested table becomes the content of a single cell; because the photo cell was added
        // first, this one lands in the 200-width column.
        PdfPCell cell1 = new PdfPCell(patient_details_table2);
        cell1.setPadding(5);
        patient_details_table.addCell(cell1);


        // 100% makes the table span the full width between the document margins instead of iText's
        // default 80%.
        patient_details_table.setWidthPercentage(100f);
        document.add(patient_details_table);


    }

    /**
     * Short-report variant of createTable1: the same photo column and nested field table, with
     * Patient Id first and no Recorded On cell. It is followed by a separate one-column table that
     * lists the time of every recording in record.
     */
    private static void createTable2(Document document, DataBean dataBean, Context context, ArrayList<DataBean> record) throws DocumentException {

        PdfPTable patient_details_table = new PdfPTable(2);
        patient_details_table.setWidths(new int[]{50, 200});

        // Photo selection and the fallback drawable behave as in createTable1, including the empty
        // cell when image loading throws IOException.
        try {
            File file = new File(dataBean.getsPhoto1());
            if (file.exists()) {
                Image myImage = Image.getInstance(dataBean.getsPhoto1());
                PdfPCell cell = new PdfPCell();
                cell.setPadding(5);
                cell.addElement(myImage);
                patient_details_table.addCell(cell);
            } else {
                Bitmap bm = BitmapFactory.decodeResource(context.getResources(), R.drawable.selectold);
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                bm.compress(Bitmap.CompressFormat.PNG, 100, stream);
                Image myImage = Image.getInstance(stream.toByteArray());
                PdfPCell cell = new PdfPCell();
                cell.setPadding(5);
                cell.addElement(myImage);
                patient_details_table.addCell(cell);
            }
        } catch (IOException e) {
            patient_details_table.addCell(new PdfPCell());
            e.printStackTrace();
        }

        PdfPTable patient_details_table2 = new PdfPTable(3); // 3 columns.
        PdfPCell cell = new PdfPCell(new Phrase("Patient Id : " + dataBean.getsPatientId()));
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setBorder(Rectangle.NO_BORDER);

        patient_details_table2.addCell(cell);
        PdfPCell cell2 = new PdfPCell(new Phrase("Patient name : " + dataBean.getsFirstName() + " " + dataBean.getsLastName()));
        cell2.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell2.setBorder(Rectangle.NO_BORDER);

        patient_details_table2.addCell(cell2);
        PdfPCell cell3 = new PdfPCell(new Phrase("Age : " + dataBean.getsAge() + " Years"));
        cell3.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell3.setBorder(Rectangle.NO_BORDER);

        patient_details_table2.addCell(cell3);

        PdfPCell cell7 = new PdfPCell(new Phrase("Gender : " + dataBean.getsGender()));
        cell7.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell7.setBorder(Rectangle.NO_BORDER);

        patient_details_table2.addCell(cell7);
        PdfPCell cell8 = new PdfPCell(new Phrase("Height : " + dataBean.getsHeight() + " cms"));
        cell8.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell8.setBorder(Rectangle.NO_BORDER);

        patient_details_table2.addCell(cell8);
        PdfPCell cell9 = new PdfPCell(new Phrase("Hemoglobin : " + dataBean.getsHemoglobin() + " Hb"));
        cell9.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell9.setBorder(Rectangle.NO_BORDER);

        patient_details_table2.addCell(cell9);
        PdfPCell cell10 = new PdfPCell(new Phrase("Temperature : " + dataBean.getsTemp() + " C"));
        cell10.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell10.setBorder(Rectangle.NO_BORDER);

        patient_details_table2.addCell(cell10);
        PdfPCell cell11 = new PdfPCell(new Phrase("Weight : " + dataBean.getsWeight() + " Kgs"));
        cell11.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell11.setBorder(Rectangle.NO_BORDER);

        patient_details_table2.addCell(cell11);
        PdfPCell cell12 = new PdfPCell(new Phrase("Blood Pressure : " + dataBean.getsBloodpressure() + " mmHg"));
        cell12.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell12.setBorder(Rectangle.NO_BORDER);

        patient_details_table2.addCell(cell12);
        PdfPCell cell13 = new PdfPCell(new Phrase("Blood Glucose : " + dataBean.getsBloodGlucose() + " mg/dl"));
        cell13.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell13.setBorder(Rectangle.NO_BORDER);

        patient_details_table2.addCell(cell13);
        PdfPCell cell19 = new PdfPCell(new Phrase("SPO2 : " + dataBean.getsSPO() + " %"));
        cell19.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell19.setBorder(Rectangle.NO_BORDER);

        patient_details_table2.addCell(cell19);
        PdfPCell cell15 = new PdfPCell(new Phrase("Address : " + dataBean.getsAddress()));
        cell15.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell15.setColspan(3);
        cell15.setBorder(Rectangle.NO_BORDER);

        patient_details_table2.addCell(cell15);
        PdfPCell cell16 = new PdfPCell(new Phrase("City : " + dataBean.getsCity()));
        cell16.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell16.setBorder(Rectangle.NO_BORDER);

        patient_details_table2.addCell(cell16);
        PdfPCell cell17 = new PdfPCell(new Phrase("State : " + dataBean.getsState()));
        cell17.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell17.setBorder(Rectangle.NO_BORDER);

        patient_details_table2.addCell(cell17);
        PdfPCell cell18 = new PdfPCell(new Phrase("Zip Code : " + dataBean.getsZipcode()));
        cell18.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell18.setBorder(Rectangle.NO_BORDER);

        patient_details_table2.addCell(cell18);
        PdfPCell cell20 = new PdfPCell(new Phrase("Phone : " + dataBean.getsPhone()));
        cell20.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell20.setBorder(Rectangle.NO_BORDER);

        patient_details_table2.addCell(cell20);
        PdfPCell cell21 = new PdfPCell(new Phrase("Email : " + dataBean.getsEmail()));
        cell21.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell21.setBorder(Rectangle.NO_BORDER);

        patient_details_table2.addCell(cell21);
        PdfPCell cell14 = new PdfPCell(new Phrase(""));
        cell14.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell14.setBorder(Rectangle.NO_BORDER);

        patient_details_table2.addCell(cell14);

        PdfPCell cell1 = new PdfPCell(patient_details_table2);
        cell1.setPadding(5);
        patient_details_table.addCell(cell1);


        patient_details_table.setWidthPercentage(100f);

        // recIds2 holds one row per recording; wrapping it as a padded cell inside recIds gives
        // the list the same default box border and 5-point inset that the details table has.
        PdfPTable recIds = new PdfPTable(1);
        PdfPTable recIds2 = new PdfPTable(1);

        for (int i = 0; i < record.size(); i++) {
            // Numbering is 1-based in list order: record.get(0) prints as Recording 1 : followed
            // by its time, record.get(1) as Recording 2, and so on.
            PdfPCell cell22 = new PdfPCell(new Phrase("Recording " + (i + 1) + " :" + record.get(i).getsTime()));
            cell22.setHorizontalAlignment(Element.ALIGN_LEFT);
            cell22.setBorder(Rectangle.NO_BORDER);

            recIds2.addCell(cell22);
        }


        PdfPCell cell23 = new PdfPCell(recIds2);
        cell23.setPadding(5);
        recIds.addCell(cell23);

        recIds.setWidthPercentage(100f);


        // The details table is added before the recording list, so the list appears directly under
        // the photo and field block.
        document.add(patient_details_table);
        document.add(recIds);


    }

    /**
     * Builds the long report for patient pid at filePath. The first page holds the heading, the
     * frame and createTable1; after it come page groups for every recording the database returns
     * for pid, each with a comment line and its screen images two per page. DocumentException and
     * IOException from iText or file access propagate to the caller.
     */
    public static void createPdf(String pid, String filePath, Context context) throws DocumentException, IOException {
        if (databaseHandler == null) {
            databaseHandler = new DatabaseHandler(context);
        }
        // An existing report at filePath is removed before anything is written for the new one.
        if (new File(filePath).exists()) {
            new File(filePath).delete();
        }

        // new Document() uses iText's default A4 page of 595 × 842 points, and the frame
        // coordinates below lie inside it.
        Document document = new Document();
        FileOutputStream outputStream;

        Font bold = new Font(Font.FontFamily.TIMES_ROMAN, 16, Font.BOLD);
        // The patient row is read before the output file is opened; its photo and fields feed
        // createTable1, and its patient id later keys getScreens for each recording.
        DataBean dataBean = databaseHandler.getPatient(pid);

        // The Sentry factory wraps the FileOutputStream so writes are reported through Sentry's
        // file-I/O instrumentation; the stream creates filePath or truncates it to zero length.
        outputStream = SentryFileOutputStream.Factory.create(new FileOutputStream(new File(filePath)), new File(filePath));
        // The writer has to be attached before document.open(), and open() has to come before any
        // add, so these three steps must keep this order.
        PdfWriter.getInstance(document, outputStream);
        document.open();

        document.add(new Paragraph("AUSCULTATION REPORT", bold));
        document.add(new Paragraph("\n\n\n"));

        // Frame corners at x 18 and 577 and y 15 and 825 points: on the 595 × 842 A4 page that
        // leaves 18 points at the left and right, 15 at the bottom and 17 at the top, about a
        // quarter inch each.
        Rectangle rec = new Rectangle(577, 825, 18, 15);// 72 = 1 inch.
        // 1, 2, 4 and 8 are iText's TOP, BOTTOM, LEFT and RIGHT border bits, and BOX is their sum,
        // 15, so setBorder(BOX) enables the same four sides in one call.
        rec.enableBorderSide(1);
        rec.enableBorderSide(2);
        rec.enableBorderSide(4);
        rec.enableBorderSide(8);
        rec.setBorder(Rectangle.BOX);
        rec.setBorderWidth(1);
        rec.setBorderColor(BaseColor.BLACK);

        // Adding a Rectangle draws it at fixed coordinates on the page that is current at that
        // moment instead of placing it in the text flow, so the frame is added again after every
        // newPage to appear on that page too.
        document.add(rec);
         /* --- Add Table to Document ---*/

        createTable1(document, dataBean, context);
        // Recording content starts on a new page, so the details table stands alone on page one.
        document.newPage();

        document.add(rec);


        // The cast requires getRecords to return an ArrayList; any other List implementation
        // throws ClassCastException here.
        ArrayList<DataBean> recordList = (ArrayList<DataBean>) databaseHandler.getRecords(pid);
        for (int j = 0; j < recordList.size(); j++) {
            final DataBean bean = recordList.get(j);
            // The first recording shares the page opened after the details table; each later one
            // starts a new framed page.
            if (j > 0) {
                document.newPage();
                document.add(rec);

            }
            document.add(new Paragraph("Recording Of " + bean.getsTime()));

            // A null comment prints as nothing after the word comments, not as the text null.
            document.add(new Paragraph("comments " + (bean.getsComment() == null ? "" : bean.getsComment())));
            document.add(new Paragraph("\n\n"));

            // When a recording's ECG file path is null, its images come from separate screen rows,
            // fetched by patient id and recording time. Otherwise the bean carries up to six photo
            // paths of its own, which the else branch handles.
            if (bean.getsECGFile() == null) {
                ArrayList<DataBean> screens = (ArrayList<DataBean>) databaseHandler.getScreens(dataBean.getsPatientId(), bean.getsTime());
                // Screens are laid out in pairs: with 5 screens, i takes 0, 2 and 4, giving pages
                // (1, 2), (3, 4) and (5), and a new framed page starts before i = 2 and i = 4.
                for (int i = 0; i < screens.size(); i = i + 2) {
                    if (i > 0) {
                        document.newPage();
                        document.add(rec);

                    }
                    // A missing file skips only that screen; page labels still come from list
                    // positions, so if screen 1 is absent its partner is still labelled Page 2/5.
                    File capture = new File(screens.get(i).getsECGFile());
                    if (capture.exists()) {

                        PdfPTable table = new PdfPTable(1);
                        table.setWidthPercentage(100);

                        PdfPTable sub_detais_table = new PdfPTable(1);
                        PdfPCell celll = new PdfPCell(new Paragraph("Page " + (i + 1) + "/" + screens.size()));
                        celll.setHorizontalAlignment(Element.ALIGN_CENTER);
                        celll.setBorder(Rectangle.NO_BORDER);
                        sub_detais_table.addCell(celll);

                        PdfPCell cell11 = new PdfPCell(new Paragraph("  Position : " + screens.get(i).getsPosition() + "       Posture : " + screens.get(i).getsPosture()));
                        cell11.setHorizontalAlignment(Element.ALIGN_LEFT);
                        cell11.setBorder(Rectangle.NO_BORDER);
                        sub_detais_table.addCell(cell11);

                        PdfPCell cell = new PdfPCell(new Paragraph("PCG"));
                        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
                        cell.setBorder(Rectangle.NO_BORDER);
                        sub_detais_table.addCell(cell);

                        Image myImage = Image.getInstance(screens.get(i).getsECGFile());
                        // scaleAbsolute forces the PCG image to 500 × 150 points whatever its own
                        // aspect ratio.
                        myImage.scaleAbsolute(500f, 150f);
                        cell.setPadding(5);
                        cell.addElement(myImage);
                        cell.setBorder(Rectangle.NO_BORDER);
                        sub_detais_table.addCell(cell);

                        PdfPCell cell111 = new PdfPCell(new Paragraph("ECG"));
                        cell111.setHorizontalAlignment(Element.ALIGN_LEFT);
                        cell111.setBorder(Rectangle.NO_BORDER);
                        sub_detais_table.addCell(cell111);

                        sub_detais_table.setHorizontalAlignment(Element.ALIGN_LEFT);
                        sub_detais_table.setWidthPercentage(100f);

                        PdfPCell cell10 = new PdfPCell(sub_detais_table);
                        cell10.setHorizontalAlignment(Element.ALIGN_LEFT);
                        cell10.setPadding(5);
                        table.addCell(cell10);

                        document.add(table);
                    }
                    // This test is true exactly when a second screen exists for the current pair,
                    // the same as i + 1 < screens.size().
                    if (i + 1 <= screens.size() - 1) {
                        File capture2 = new File(screens.get(i + 1).getsECGFile());
                        if (capture2.exists()) {
                            document.add(new Paragraph("\n\n"));
                            PdfPTable table = new PdfPTable(1);
                            table.setWidthPercentage(100);

                            PdfPTable sub_detais_table = new PdfPTable(1);
                            // The label number is i + 2, the 1-based position of the second screen
                            // of the pair; at i = 2 of 5 screens it reads Page 4/5.
                            PdfPCell celll = new PdfPCell(new Paragraph("Page " + ((i + 1) + 1) + "/" + screens.size()));
                            celll.setHorizontalAlignment(Element.ALIGN_CENTER);
                            celll.setBorder(Rectangle.NO_BORDER);
                            sub_detais_table.addCell(celll);

                            PdfPCell cell11 = new PdfPCell(new Paragraph("  Position : " + screens.get(i + 1).getsPosition() + "       Posture : " + screens.get(i + 1).getsPosture()));
                            cell11.setHorizontalAlignment(Element.ALIGN_LEFT);
                            cell11.setBorder(Rectangle.NO_BORDER);
                            sub_detais_table.addCell(cell11);

                            PdfPCell cell = new PdfPCell(new Paragraph("PCG"));
                            cell.setHorizontalAlignment(Element.ALIGN_LEFT);
                            cell.setBorder(Rectangle.NO_BORDER);
                            sub_detais_table.addCell(cell);

                            Image myImage = Image.getInstance(screens.get(i + 1).getsECGFile());
                            myImage.scaleAbsolute(500f, 150f);
                            cell.setPadding(5);
                            cell.addElement(myImage);
                            cell.setBorder(Rectangle.NO_BORDER);
                            sub_detais_table.addCell(cell);

                            PdfPCell cell111 = new PdfPCell(new Paragraph("ECG"));
                            cell111.setHorizontalAlignment(Element.ALIGN_LEFT);
                            cell111.setBorder(Rectangle.NO_BORDER);
                            sub_detais_table.addCell(cell111);

                            sub_detais_table.setHorizontalAlignment(Element.ALIGN_LEFT);
                            sub_detais_table.setWidthPercentage(100f);

                            PdfPCell cell10 = new PdfPCell(sub_detais_table);
                            cell10.setHorizontalAlignment(Element.ALIGN_LEFT);
                            cell10.setPadding(5);
                            table.addCell(cell10);

                            document.add(table);
                        }
                    }
                }

                // Only the first screen's comment is printed, and none when there is no screen.
                if (!screens.isEmpty() && !screens.get(0).getsComment().equalsIgnoreCase("")) {
                    document.add(new Paragraph("\n\n"));
                    PdfPTable table = new PdfPTable(1);
                    table.setWidthPercentage(100);

                    PdfPTable sub_detais_table = new PdfPTable(1);

                    PdfPCell cell11 = new PdfPCell(new Paragraph("Comment : " + screens.get(0).getsComment()));
                    cell11.setHorizontalAlignment(Element.ALIGN_LEFT);
                    cell11.setBorder(Rectangle.NO_BORDER);
                    sub_detais_table.addCell(cell11);

                    sub_detais_table.setWidthPercentage(100f);

                    PdfPCell cell10 = new PdfPCell(sub_detais_table);
                    cell10.setHorizontalAlignment(Element.ALIGN_LEFT);
                    cell10.setPadding(5);
                    table.addCell(cell10);

                    document.add(table);
                }
            } else {
                // Collects photo paths in slot order 1 to 6 and skips empty slots, so a bean with
                // slots 1, 2 and 5 filled yields a three-item list and page labels 1/3 to 3/3; a
                // null slot value throws NullPointerException from equalsIgnoreCase.
                ArrayList<String> screens = new ArrayList<>();
                if (!bean.getsRecPhoto1().equalsIgnoreCase("")) {
                    screens.add(bean.getsRecPhoto1());
                }
                if (!bean.getsRecPhoto2().equalsIgnoreCase("")) {
                    screens.add(bean.getsRecPhoto2());
                }
                if (!bean.getsRecPhoto3().equalsIgnoreCase("")) {
                    screens.add(bean.getsRecPhoto3());
                }
                if (!bean.getsRecPhoto4().equalsIgnoreCase("")) {
                    screens.add(bean.getsRecPhoto4());
                }
                if (!bean.getsRecPhoto5().equalsIgnoreCase("")) {
                    screens.add(bean.getsRecPhoto5());
                }if (!bean.getsRecPhoto6().equalsIgnoreCase("")) {
                    screens.add(bean.getsRecPhoto6());
                }
                // Same pairing as the screen-row path; because these entries are bare paths,
                // Position and Posture come from the recording bean and are identical on all of
                // its pages.
                for (int i = 0; i < screens.size(); i = i + 2) {
                    if (i > 0) {
                        document.newPage();
                        document.add(rec);

                    }
                    File capture = new File(screens.get(i));
                    if (capture.exists()) {

                        PdfPTable table = new PdfPTable(1);
                        table.setWidthPercentage(100);

                        PdfPTable sub_detais_table = new PdfPTable(1);
                        PdfPCell celll = new PdfPCell(new Paragraph("Page " + (i + 1) + "/" + screens.size()));
                        celll.setHorizontalAlignment(Element.ALIGN_CENTER);
                        celll.setBorder(Rectangle.NO_BORDER);
                        sub_detais_table.addCell(celll);

                        PdfPCell cell11 = new PdfPCell(new Paragraph("  Position : " + bean.getsPosition() + "       Posture : " + bean.getsPosture()));
                        cell11.setHorizontalAlignment(Element.ALIGN_LEFT);
                        cell11.setBorder(Rectangle.NO_BORDER);
                        sub_detais_table.addCell(cell11);

                        PdfPCell cell = new PdfPCell(new Paragraph("PCG"));
                        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
                        cell.setBorder(Rectangle.NO_BORDER);
                        sub_detais_table.addCell(cell);

                        Image myImage = Image.getInstance(screens.get(i));
                        myImage.scaleAbsolute(500f, 150f);
                        cell.setPadding(5);
                        cell.addElement(myImage);
                        cell.setBorder(Rectangle.NO_BORDER);
                        sub_detais_table.addCell(cell);

                        PdfPCell cell111 = new PdfPCell(new Paragraph("ECG"));
                        cell111.setHorizontalAlignment(Element.ALIGN_LEFT);
                        cell111.setBorder(Rectangle.NO_BORDER);
                        sub_detais_table.addCell(cell111);

                        sub_detais_table.setHorizontalAlignment(Element.ALIGN_LEFT);
                        sub_detais_table.setWidthPercentage(100f);

                        PdfPCell cell10 = new PdfPCell(sub_detais_table);
                        cell10.setHorizontalAlignment(Element.ALIGN_LEFT);
                        cell10.setPadding(5);
                        table.addCell(cell10);

                        document.add(table);
                    }
                    if (i + 1 <= screens.size() - 1) {
                        File capture2 = new File(screens.get(i + 1));
                        if (capture2.exists()) {
                            document.add(new Paragraph("\n\n"));
                            PdfPTable table = new PdfPTable(1);
                            table.setWidthPercentage(100);

                            PdfPTable sub_detais_table = new PdfPTable(1);
                            PdfPCell celll = new PdfPCell(new Paragraph("Page " + ((i + 1) + 1) + "/" + screens.size()));
                            celll.setHorizontalAlignment(Element.ALIGN_CENTER);
                            celll.setBorder(Rectangle.NO_BORDER);
                            sub_detais_table.addCell(celll);

                            PdfPCell cell11 = new PdfPCell(new Paragraph("  Position : " + bean.getsPosition() + "       Posture : " + bean.getsPosture()));
                            cell11.setHorizontalAlignment(Element.ALIGN_LEFT);
                            cell11.setBorder(Rectangle.NO_BORDER);
                            sub_detais_table.addCell(cell11);

                            PdfPCell cell = new PdfPCell(new Paragraph("PCG"));
                            cell.setHorizontalAlignment(Element.ALIGN_LEFT);
                            cell.setBorder(Rectangle.NO_BORDER);
                            sub_detais_table.addCell(cell);

                            Image myImage = Image.getInstance(screens.get(i + 1));
                            myImage.scaleAbsolute(500f, 150f);
                            cell.setPadding(5);
                            cell.addElement(myImage);
                            cell.setBorder(Rectangle.NO_BORDER);
                            sub_detais_table.addCell(cell);

                            PdfPCell cell111 = new PdfPCell(new Paragraph("ECG"));
                            cell111.setHorizontalAlignment(Element.ALIGN_LEFT);
                            cell111.setBorder(Rectangle.NO_BORDER);
                            sub_detais_table.addCell(cell111);

                            sub_detais_table.setHorizontalAlignment(Element.ALIGN_LEFT);
                            sub_detais_table.setWidthPercentage(100f);

                            PdfPCell cell10 = new PdfPCell(sub_detais_table);
                            cell10.setHorizontalAlignment(Element.ALIGN_LEFT);
                            cell10.setPadding(5);
                            table.addCell(cell10);

                            document.add(table);
                        }
                    }
                }

                // Here the comment comes from the recording bean itself rather than from a screen
                // row, and it is added after all of the recording's images.
                if (!bean.getsComment().equalsIgnoreCase("")) {
                    document.add(new Paragraph("\n\n"));
                    PdfPTable table = new PdfPTable(1);
                    table.setWidthPercentage(100);

                    PdfPTable sub_detais_table = new PdfPTable(1);

                    PdfPCell cell11 = new PdfPCell(new Paragraph("Comment : " + bean.getsComment()));
                    cell11.setHorizontalAlignment(Element.ALIGN_LEFT);
                    cell11.setBorder(Rectangle.NO_BORDER);
                    sub_detais_table.addCell(cell11);

                    sub_detais_table.setWidthPercentage(100f);

                    PdfPCell cell10 = new PdfPCell(sub_detais_table);
                    cell10.setHorizontalAlignment(Element.ALIGN_LEFT);
                    cell10.setPadding(5);
                    table.addCell(cell10);

                    document.add(table);
                }
            }
        }
        // close() flushes the last page and writes the PDF cross-reference and trailer; until it
        // runs, the file at filePath is not a readable PDF.
        document.close();
        outputStream.close();
    }

    /**
     * Short report for a caller-chosen list of recordings. createTable2 replaces createTable1 and
     * adds the list of recording times. The per-recording pages follow createPdf with three
     * differences: no comments line under each heading, no forced size for PCG images from screen
     * rows, and no trailing comment block for a photo-based recording.
     */
    public static void createSmallPdf(String pid, String filePath, Context context, ArrayList<DataBean> record) throws DocumentException, IOException {
        if (databaseHandler == null) {
            databaseHandler = new DatabaseHandler(context);
        }
        if (new File(filePath).exists()) {
            new File(filePath).delete();
        }

        Document document = new Document();
        FileOutputStream outputStream;

        Font bold = new Font(Font.FontFamily.TIMES_ROMAN, 16, Font.BOLD);
        DataBean dataBean = databaseHandler.getPatient(pid);

        outputStream = SentryFileOutputStream.Factory.create(new FileOutputStream(new File(filePath)), new File(filePath));
        PdfWriter.getInstance(document, outputStream);
        document.open();

        document.add(new Paragraph("AUSCULTATION REPORT", bold));
        document.add(new Paragraph("\n\n\n"));

        Rectangle rec = new Rectangle(577, 825, 18, 15);// 72 = 1 inch.
        rec.enableBorderSide(1);
        rec.enableBorderSide(2);
        rec.enableBorderSide(4);
        rec.enableBorderSide(8);
        rec.setBorder(Rectangle.BOX);
        rec.setBorderWidth(1);
        rec.setBorderColor(BaseColor.BLACK);

        document.add(rec);
         /* --- Add Table to Document ---*/

        createTable2(document, dataBean, context, record);
        document.newPage();

        document.add(rec);


        // Recordings come from the record argument in its given order rather than from the
        // database, but screen rows are still looked up with the patient id read from the database
        // and each bean's time.
        for (int j = 0; j < record.size(); j++) {
            final DataBean bean = record.get(j);
            if (j > 0) {
                document.newPage();
                document.add(rec);

            }
            document.add(new Paragraph("Recording Of " + bean.getsTime()));

            document.add(new Paragraph("\n\n"));

            if (bean.getsECGFile() == null) {
                ArrayList<DataBean> screens = (ArrayList<DataBean>) databaseHandler.getScreens(dataBean.getsPatientId(), bean.getsTime());
                for (int i = 0; i < screens.size(); i = i + 2) {
                    if (i > 0) {
                        document.newPage();
                        document.add(rec);

                    }
                    File capture = new File(screens.get(i).getsECGFile());
                    if (capture.exists()) {

                        PdfPTable table = new PdfPTable(1);
                        table.setWidthPercentage(100);

                        PdfPTable sub_detais_table = new PdfPTable(1);
                        PdfPCell celll = new PdfPCell(new Paragraph("Page " + (i + 1) + "/" + screens.size()));
                        celll.setHorizontalAlignment(Element.ALIGN_CENTER);
                        celll.setBorder(Rectangle.NO_BORDER);
                        sub_detais_table.addCell(celll);

                        PdfPCell cell11 = new PdfPCell(new Paragraph("Position : " + screens.get(i).getsPosition() + "       Posture : " + screens.get(i).getsPosture()));
                        cell11.setHorizontalAlignment(Element.ALIGN_LEFT);
                        cell11.setBorder(Rectangle.NO_BORDER);
                        sub_detais_table.addCell(cell11);

                        PdfPCell cell = new PdfPCell(new Paragraph("PCG"));
                        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
                        cell.setBorder(Rectangle.NO_BORDER);
                        sub_detais_table.addCell(cell);

                        // Unlike createPdf, there is no scaleAbsolute here, so screen-row images
                        // are not forced to 500 × 150; the photo-path branch below still scales
                        // its images to that size.
                        Image myImage = Image.getInstance(screens.get(i).getsECGFile());
                        cell.setPadding(5);
                        cell.addElement(myImage);
                        cell.setBorder(Rectangle.NO_BORDER);
                        sub_detais_table.addCell(cell);

                        PdfPCell cell111 = new PdfPCell(new Paragraph("ECG"));
                        cell111.setHorizontalAlignment(Element.ALIGN_LEFT);
                        cell111.setBorder(Rectangle.NO_BORDER);
                        sub_detais_table.addCell(cell111);

                        sub_detais_table.setHorizontalAlignment(Element.ALIGN_LEFT);
                        sub_detais_table.setWidthPercentage(100f);

                        PdfPCell cell10 = new PdfPCell(sub_detais_table);
                        cell10.setHorizontalAlignment(Element.ALIGN_LEFT);
                        cell10.setPadding(5);
                        table.addCell(cell10);

                        document.add(table);
                    }
                    if (i + 1 <= screens.size() - 1) {
                        File capture2 = new File(screens.get(i + 1).getsECGFile());
                        if (capture2.exists()) {
                            document.add(new Paragraph("\n\n"));
                            PdfPTable table = new PdfPTable(1);
                            table.setWidthPercentage(100);

                            PdfPTable sub_detais_table = new PdfPTable(1);
                            PdfPCell celll = new PdfPCell(new Paragraph("Page " + ((i + 1) + 1) + "/" + screens.size()));
                            celll.setHorizontalAlignment(Element.ALIGN_CENTER);
                            celll.setBorder(Rectangle.NO_BORDER);
                            sub_detais_table.addCell(celll);

                            PdfPCell cell11 = new PdfPCell(new Paragraph("  Position : " + screens.get(i + 1).getsPosition() + "       Posture : " + screens.get(i + 1).getsPosture()));
                            cell11.setHorizontalAlignment(Element.ALIGN_LEFT);
                            cell11.setBorder(Rectangle.NO_BORDER);
                            sub_detais_table.addCell(cell11);

                            PdfPCell cell = new PdfPCell(new Paragraph("PCG"));
                            cell.setHorizontalAlignment(Element.ALIGN_LEFT);
                            cell.setBorder(Rectangle.NO_BORDER);
                            sub_detais_table.addCell(cell);

                            Image myImage = Image.getInstance(screens.get(i + 1).getsECGFile());
                            cell.setPadding(5);
                            cell.addElement(myImage);
                            cell.setBorder(Rectangle.NO_BORDER);
                            sub_detais_table.addCell(cell);

                            PdfPCell cell111 = new PdfPCell(new Paragraph("ECG"));
                            cell111.setHorizontalAlignment(Element.ALIGN_LEFT);
                            cell111.setBorder(Rectangle.NO_BORDER);
                            sub_detais_table.addCell(cell111);

                            sub_detais_table.setHorizontalAlignment(Element.ALIGN_LEFT);
                            sub_detais_table.setWidthPercentage(100f);

                            PdfPCell cell10 = new PdfPCell(sub_detais_table);
                            cell10.setHorizontalAlignment(Element.ALIGN_LEFT);
                            cell10.setPadding(5);
                            table.addCell(cell10);

                            document.add(table);
                        }
                    }
                }

                // As in createPdf, no comment when there is no screen.
                if (!screens.isEmpty() && !screens.get(0).getsComment().equalsIgnoreCase("")) {
                    document.add(new Paragraph("\n\n"));
                    PdfPTable table = new PdfPTable(1);
                    table.setWidthPercentage(100);

                    PdfPTable sub_detais_table = new PdfPTable(1);

                    PdfPCell cell11 = new PdfPCell(new Paragraph("Comment : " + screens.get(0).getsComment()));
                    cell11.setHorizontalAlignment(Element.ALIGN_LEFT);
                    cell11.setBorder(Rectangle.NO_BORDER);
                    sub_detais_table.addCell(cell11);

                    sub_detais_table.setWidthPercentage(100f);

                    PdfPCell cell10 = new PdfPCell(sub_detais_table);
                    cell10.setHorizontalAlignment(Element.ALIGN_LEFT);
                    cell10.setPadding(5);
                    table.addCell(cell10);

                    document.add(table);
                }
            } else {
                ArrayList<String> screens = new ArrayList<>();
                if (!bean.getsRecPhoto1().equalsIgnoreCase("")) {
                    screens.add(bean.getsRecPhoto1());
                }
                if (!bean.getsRecPhoto2().equalsIgnoreCase("")) {
                    screens.add(bean.getsRecPhoto2());
                }
                if (!bean.getsRecPhoto3().equalsIgnoreCase("")) {
                    screens.add(bean.getsRecPhoto3());
                }
                if (!bean.getsRecPhoto4().equalsIgnoreCase("")) {
                    screens.add(bean.getsRecPhoto4());
                }
                if (!bean.getsRecPhoto5().equalsIgnoreCase("")) {
                    screens.add(bean.getsRecPhoto5());
                }if (!bean.getsRecPhoto6().equalsIgnoreCase("")) {
                    screens.add(bean.getsRecPhoto6());
                }
                for (int i = 0; i < screens.size(); i = i + 2) {
                    if (i > 0) {
                        document.newPage();
                        document.add(rec);

                    }
                    File capture = new File(screens.get(i));
                    if (capture.exists()) {

                        PdfPTable table = new PdfPTable(1);
                        table.setWidthPercentage(100);

                        PdfPTable sub_detais_table = new PdfPTable(1);
                        PdfPCell celll = new PdfPCell(new Paragraph("Page " + (i + 1) + "/" + screens.size()));
                        celll.setHorizontalAlignment(Element.ALIGN_CENTER);
                        celll.setBorder(Rectangle.NO_BORDER);
                        sub_detais_table.addCell(celll);

                        PdfPCell cell11 = new PdfPCell(new Paragraph("  Position : " + bean.getsPosition() + "       Posture : " + bean.getsPosture()));
                        cell11.setHorizontalAlignment(Element.ALIGN_LEFT);
                        cell11.setBorder(Rectangle.NO_BORDER);
                        sub_detais_table.addCell(cell11);

                        PdfPCell cell = new PdfPCell(new Paragraph("PCG"));
                        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
                        cell.setBorder(Rectangle.NO_BORDER);
                        sub_detais_table.addCell(cell);

                        Image myImage = Image.getInstance(screens.get(i));
                        myImage.scaleAbsolute(500f, 150f);
                        cell.setPadding(5);
                        cell.addElement(myImage);
                        cell.setBorder(Rectangle.NO_BORDER);
                        sub_detais_table.addCell(cell);

                        PdfPCell cell111 = new PdfPCell(new Paragraph("ECG"));
                        cell111.setHorizontalAlignment(Element.ALIGN_LEFT);
                        cell111.setBorder(Rectangle.NO_BORDER);
                        sub_detais_table.addCell(cell111);

                        sub_detais_table.setHorizontalAlignment(Element.ALIGN_LEFT);
                        sub_detais_table.setWidthPercentage(100f);

                        PdfPCell cell10 = new PdfPCell(sub_detais_table);
                        cell10.setHorizontalAlignment(Element.ALIGN_LEFT);
                        cell10.setPadding(5);
                        table.addCell(cell10);

                        document.add(table);
                    }
                    if (i + 1 <= screens.size() - 1) {
                        File capture2 = new File(screens.get(i + 1));
                        if (capture2.exists()) {
                            document.add(new Paragraph("\n\n"));
                            PdfPTable table = new PdfPTable(1);
                            table.setWidthPercentage(100);

                            PdfPTable sub_detais_table = new PdfPTable(1);
                            PdfPCell celll = new PdfPCell(new Paragraph("Page " + ((i + 1) + 1) + "/" + screens.size()));
                            celll.setHorizontalAlignment(Element.ALIGN_CENTER);
                            celll.setBorder(Rectangle.NO_BORDER);
                            sub_detais_table.addCell(celll);

                            PdfPCell cell11 = new PdfPCell(new Paragraph("  Position : " + bean.getsPosition() + "       Posture : " + bean.getsPosture()));
                            cell11.setHorizontalAlignment(Element.ALIGN_LEFT);
                            cell11.setBorder(Rectangle.NO_BORDER);
                            sub_detais_table.addCell(cell11);

                            PdfPCell cell = new PdfPCell(new Paragraph("PCG"));
                            cell.setHorizontalAlignment(Element.ALIGN_LEFT);
                            cell.setBorder(Rectangle.NO_BORDER);
                            sub_detais_table.addCell(cell);

                            Image myImage = Image.getInstance(screens.get(i + 1));
                            myImage.scaleAbsolute(500f, 150f);
                            cell.setPadding(5);
                            cell.addElement(myImage);
                            cell.setBorder(Rectangle.NO_BORDER);
                            sub_detais_table.addCell(cell);

                            PdfPCell cell111 = new PdfPCell(new Paragraph("ECG"));
                            cell111.setHorizontalAlignment(Element.ALIGN_LEFT);
                            cell111.setBorder(Rectangle.NO_BORDER);
                            sub_detais_table.addCell(cell111);

                            sub_detais_table.setHorizontalAlignment(Element.ALIGN_LEFT);
                            sub_detais_table.setWidthPercentage(100f);

                            PdfPCell cell10 = new PdfPCell(sub_detais_table);
                            cell10.setHorizontalAlignment(Element.ALIGN_LEFT);
                            cell10.setPadding(5);
                            table.addCell(cell10);

                            document.add(table);
                        }
                    }
                }
            }
        }
        document.close();
        outputStream.close();
    }
    /**
     * Zips every regular file under folderPath, recursing into subfolders, into one archive at
     * zipPath. Exceptions are caught inside this method and do not reach the caller, so a missing
     * or partial archive is the only visible sign of failure.
     */
    public static void zipComplete(String zipPath, String folderPath)
    {
        try {
            File new_file = new File(folderPath);

            // fileList is replaced before the walk, so paths from an earlier call do not end up in
            // this archive.
            fileList = new ArrayList<>();
            getFileList(new_file);


            // try-with-resources closes zipOut before fos; closing the ZipOutputStream writes the
            // archive's central directory, so the zip is complete only once this block exits.
            try (FileOutputStream fos = SentryFileOutputStream.Factory.create(new FileOutputStream(zipPath), zipPath);
                 ZipOutputStream zipOut = new ZipOutputStream(fos)) {

                for (String filePath : fileList) {
                    // Each path is logged at error level under the TALVOTO tag through Sentry's
                    // Logcat adapter before its bytes are copied.
                    SentryLogcatAdapter.e("TALVOTO", "Compressing: " + filePath);
                    // Entry names are relative to the zipped folder
                    String name = filePath.substring(new_file.getAbsolutePath().length() + 1,filePath.length());
                    // For folder /data/rec and file /data/rec/a/b.wav, the substring starts just
                    // past /data/rec and its separator, so the entry is named a/b.wav.
                    ZipEntry zipEntry = new ZipEntry(name);
                    zipOut.putNextEntry(zipEntry);

                    // A file that fails to open or read is printed and the loop moves on to the
                    // next path.
                    try (FileInputStream fis = SentryFileInputStream.Factory.create(new FileInputStream(filePath), filePath)) {
                        byte[] buffer = new byte[1024];
                        int len;
                        while ((len = fis.read(buffer)) > 0) {
                            zipOut.write(buffer, 0, len);
                        }
                        zipOut.closeEntry();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            } catch (IOException e) {
                e.printStackTrace();
            }


        } catch (Exception e) {
        }
    }

    /**
     * Depth-first walk that appends the absolute path of each regular file to fileList and
     * recurses into every other entry. listFiles returns null for a non-directory or on an I/O
     * error, which ends that branch without output. File order follows listFiles, which promises
     * no particular order.
     */
    private static void getFileList(File dir)  {
        File[] files = dir.listFiles();

        if (files!=null && files.length > 0) {

            for (File file : files) {
                if (file.isFile()) {
                    fileList.add(file.getAbsolutePath());
                } else {
                    getFileList(file);
                }
            }
        }
    }

    /**
     * Flattens the given files into one archive at zipFileName, naming each entry after the text
     * following the last slash, so /a/b/rec.wav becomes rec.wav. Two inputs with the same file
     * name make putNextEntry throw ZipException for a duplicate entry, and the catch below then
     * ends the whole run, so later files are not added.
     */
    public static void zip(ArrayList<String> _files, String zipFileName) {
        try {
            BufferedInputStream origin = null;
            FileOutputStream dest = SentryFileOutputStream.Factory.create(new FileOutputStream(zipFileName),zipFileName);
            ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(
                    dest));
            // Reads use an 80000-byte array, the same size as the BufferedInputStream buffer, so
            // each read moves up to 80000 bytes into the current entry.
            byte data[] = new byte[80000];

            for (int i = 0; i < _files.size(); i++) {
                SentryLogcatAdapter.e("Compress", "Adding: " + _files.get(i));
                FileInputStream fi = SentryFileInputStream.Factory.create(new FileInputStream(_files.get(i)),_files.get(i));
                origin = new BufferedInputStream(fi, 80000);

                ZipEntry entry = new ZipEntry(_files.get(i).substring(_files.get(i).lastIndexOf("/") + 1));
                // putNextEntry closes the previous entry itself, so no closeEntry call is needed
                // between files.
                out.putNextEntry(entry);
                int count;

                while ((count = origin.read(data, 0, 80000)) != -1) {
                    out.write(data, 0, count);
                }
                origin.close();
            }

            // out.close() closes the last entry, writes the central directory and closes the
            // underlying file stream.
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Zips each non-null folder path into its own archive, named from the time of the
     * listDataHeader entry at the same index. The lists are matched by index, so listDataHeader
     * needs at least as many entries as folderPath. Null entries are skipped, so the returned list
     * can be shorter and then no longer lines up by index.
     */
    public static ArrayList<String> zipFolder(ArrayList<String> folderPath, String outputPath, ArrayList<DataBean> listDataHeader) throws IOException {
        ArrayList<String> zipPaths=new ArrayList<String>();
        for (int i=0;i<folderPath.size();i++) {
            if (folderPath.get(i) != null) {
                // outputPath is joined by plain concatenation, so it must end with a separator:
                // /out/ with time t1 gives /out/t1.zip, while /out would give /outt1.zip.
                File new_zip_file = new File(outputPath + listDataHeader.get(i).getsTime() + ".zip");
                // An existing archive with that name is deleted before the new one is written.
                if (new_zip_file.exists())
                    new_zip_file.delete();
                zipPaths.add(zipFolderFile(new File(folderPath.get(i)),  new_zip_file).getAbsolutePath());
            }
        }
        return zipPaths;
    }

    /**
     * Writes srcDir, either a single file or a directory tree, into zipFile and returns zipFile.
     * Each entry name is the source path with its first fileAbsPathlen characters removed, that
     * count being the length of zipFile's parent path plus the slash. For zip /out/t1.zip the
     * count is 5, so /out/rec/a.wav becomes rec/a.wav.
     */
    public static File zipFolderFile(File srcDir, File zipFile) throws IOException {
        int fileAbsPathlen = zipFile.getAbsolutePath().lastIndexOf("/") + 1;
        // A null srcDir writes nothing and returns zipFile as given; zipFile is dereferenced on
        // the line above, so it must be non-null.
        if (null != srcDir && null != zipFile) {
            // Closing zos at the end of this block writes the archive's central directory; any
            // IOException propagates to the caller after the stream is closed.
            try (ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(SentryFileOutputStream.Factory.create(new FileOutputStream(zipFile), zipFile)))) {

                if (srcDir.isDirectory()) {
                    zipSubDir(zos, srcDir, fileAbsPathlen);
                } else {
                    try (BufferedInputStream bis = new BufferedInputStream(SentryFileInputStream.Factory.create(new FileInputStream(srcDir), srcDir))) {
                        zipEntryFile(bis, zos, srcDir, fileAbsPathlen);
                    }
                }
            }
        }
        return zipFile;
    }

    /**
     * Recurses through the tree, passing the same fileAbsPathlen down so names stay relative to
     * the zip's folder; only regular files become entries, so an empty subdirectory leaves nothing
     * in the archive.
     */
    private static void zipSubDir(ZipOutputStream zos, File srcDir, int fileAbsPathlen) throws IOException {
        File[] files = srcDir.listFiles();
        if (null != files) {
            for (File file : files) {
                if (file.isDirectory()) {
                    zipSubDir(zos, file, fileAbsPathlen);
                } else {
                    // Each input stream is closed by its own try block as soon as zipEntryFile
                    // returns.
                    try (BufferedInputStream bis = new BufferedInputStream(SentryFileInputStream.Factory.create(new FileInputStream(file), file))) {
                        zipEntryFile(bis, zos, file, fileAbsPathlen);
                    }
                }
            }
        }
    }

    /**
     * Starts one entry, stamps it with the file's modification time and copies bis into it. The
     * entry is left open: the next putNextEntry or the close of zos ends it. The caller owns bis
     * and closes it.
     */
    public static void zipEntryFile(BufferedInputStream bis, ZipOutputStream zos, File srcDir, int fileAbsPathlen) throws IOException {
        String tempPath = srcDir.getAbsolutePath().substring(fileAbsPathlen);
        ZipEntry zipEntry = new ZipEntry(tempPath);
        zipEntry.setTime(srcDir.lastModified());
        zos.putNextEntry(zipEntry);
        int count = 0;
        byte data[] = new byte[BUFFER_SIZE];
        // A 5000-byte file is copied in reads of 2048, 2048 and 904 bytes; read returns -1 at end
        // of stream, which ends the loop.
        while ((count = bis.read(data, 0, BUFFER_SIZE)) != -1) {
            zos.write(data, 0, count);
        }
    }
}
