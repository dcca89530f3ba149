/*
 * Reads and writes the app's user, display and device settings in the default SharedPreferences,
 * with one static setter and one static getter per key. Setters use commit, so each write reaches
 * storage before the call returns. Getters return an empty string when a key was never saved, or
 * false for the disable-auto-pair flag. The three colour settings pass through colorName and
 * colorId so that stored values do not depend on resource numbering.
 */
package com.talvoto.android.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SaveSharedPreference {
    /**
     * Keys used by each setter and getter pair; changing one of these strings leaves values
     * already saved under the old key unreadable.
     */
    static final String PREF_REC_TIME = "rectime";
    static final String PREF_10_MPA = "10mpa";
    static final String PREF_EMAIL = "email";
    static final String PREF_PHONE = "phone";
    static final String PREF_ZIP_CODE = "zipcode";
    static final String PREF_STATE = "state";
    static final String PREF_CITY = "city";
    static final String PREF_ADDRESS = "address";
    static final String PREF_GENDER = "gender";
    /**
     * Stored data depends on this exact key text, so it must stay as written for existing values
     * to be found.
     */
    static final String PREF_DOB = "dop";
    static final String PREF_MEDICAL_GROUP = "medicalgroup";
    static final String PREF_LAST_NAME = "lastname";
    static final String PREF_FIRST_NAME = "firstname";
    static final String PREF_RESG_CODE = "regscode";
    static final String PREF_AUTO_PAIR = "autopair";
    /**
     * Key for the only boolean setting; every other key here holds a string.
     */
    static final String isDisableAutoPair = "disableAutoPair";
    static final String PREF_SCREEN_TIME = "screentime";
    static final String PREF_PCG_ZOOM = "pcgzoom";
    static final String PREF_ECG_ZOOM = "ecgzoom";
    static final String PREF_ECG_GRID = "ecggrid";
    static final String PREF_ECG_COLOR = "ecgcolor";
    static final String PREF_PCG_COLOR = "pcgcolor";
    static final String PREF_HF_COLOR = "hfcolor";
    static final String PREF_DEVICE_NAME = "devicename";
    static final String PREF_DEVICE_MAC = "devicemac";

    /**
     * Each setter opens an editor, puts one value and calls commit. commit writes synchronously on
     * the calling thread and returns a success flag, which these setters do not pass on.
     */
    public static void setPrefRecTime(Context ctx, String recTime) {
        SharedPreferences.Editor editor = getSharedPreferences(ctx).edit();
        editor.putString(PREF_REC_TIME, recTime);
        editor.commit();
    }
    /**
     * Each string getter falls back to the empty string, so a caller cannot tell a missing value
     * from one saved as empty.
     */
    public static String getPrefRecTime(Context ctx) {
        return getSharedPreferences(ctx).getString(PREF_REC_TIME, "");
    }
    public static void setPref10Mpa(Context ctx, String reading) {
        SharedPreferences.Editor editor = getSharedPreferences(ctx).edit();
        editor.putString(PREF_10_MPA, reading);
        editor.commit();
    }
    public static String getPref10Mpa(Context ctx) {
        return getSharedPreferences(ctx).getString(PREF_10_MPA, "");
    }
    public static void setPrefEmail(Context ctx, String email) {
        SharedPreferences.Editor editor = getSharedPreferences(ctx).edit();
        editor.putString(PREF_EMAIL, email);
        editor.commit();
    }
    public static String getPrefEmail(Context ctx) {
        return getSharedPreferences(ctx).getString(PREF_EMAIL, "");
    }
    public static void setPrefPhone(Context ctx, String phone) {
        SharedPreferences.Editor editor = getSharedPreferences(ctx).edit();
        editor.putString(PREF_PHONE, phone);
        editor.commit();
    }
    public static String getPrefPhone(Context ctx) {
        return getSharedPreferences(ctx).getString(PREF_PHONE, "");
    }
    public static void setPrefZipCode(Context ctx, String zipCode) {
        SharedPreferences.Editor editor = getSharedPreferences(ctx).edit();
        editor.putString(PREF_ZIP_CODE, zipCode);
        editor.commit();
    }
    public static String getPrefZipCode(Context ctx) {
        return getSharedPreferences(ctx).getString(PREF_ZIP_CODE, "");
    }
    public static void setPrefState(Context ctx, String state) {
        SharedPreferences.Editor editor = getSharedPreferences(ctx).edit();
        editor.putString(PREF_STATE, state);
        editor.commit();
    }
    public static String getPrefState(Context ctx) {
        return getSharedPreferences(ctx).getString(PREF_STATE, "");
    }
    public static void setPrefCity(Context ctx, String city) {
        SharedPreferences.Editor editor = getSharedPreferences(ctx).edit();
        editor.putString(PREF_CITY, city);
        editor.commit();
    }
    public static String getPrefCity(Context ctx) {
        return getSharedPreferences(ctx).getString(PREF_CITY, "");
    }
    public static void setPrefAddress(Context ctx, String address) {
        SharedPreferences.Editor editor = getSharedPreferences(ctx).edit();
        editor.putString(PREF_ADDRESS, address);
        editor.commit();
    }
    public static String getPrefAddress(Context ctx) {
        return getSharedPreferences(ctx).getString(PREF_ADDRESS, "");
    }
    public static void setPrefGender(Context ctx, String gender) {
        SharedPreferences.Editor editor = getSharedPreferences(ctx).edit();
        editor.putString(PREF_GENDER, gender);
        editor.commit();
    }
    public static String getPrefGender(Context ctx) {
        return getSharedPreferences(ctx).getString(PREF_GENDER, "");
    }
    public static void setPrefDob(Context ctx, String Dob) {
        SharedPreferences.Editor editor = getSharedPreferences(ctx).edit();
        editor.putString(PREF_DOB, Dob);
        editor.commit();
    }
    public static String getPrefDob(Context ctx) {
        return getSharedPreferences(ctx).getString(PREF_DOB, "");
    }

    /**
     * Like the other profile fields, the value is stored exactly as given, with no trimming or
     * validation.
     */
    public static void setPrefMedicalGroup(Context ctx, String medicalgroup) {
        SharedPreferences.Editor editor = getSharedPreferences(ctx).edit();
        editor.putString(PREF_MEDICAL_GROUP, medicalgroup);
        editor.commit();
    }
    public static String getPrefMedicalGroup(Context ctx) {
        return getSharedPreferences(ctx).getString(PREF_MEDICAL_GROUP, "");
    }
    public static void setPrefLastName(Context ctx, String lastName) {
        SharedPreferences.Editor editor = getSharedPreferences(ctx).edit();
        editor.putString(PREF_LAST_NAME, lastName);
        editor.commit();
    }
    public static String getPrefLastName(Context ctx) {
        return getSharedPreferences(ctx).getString(PREF_LAST_NAME, "");
    }

    public static void setPrefFirstName(Context ctx, String firstName) {
        SharedPreferences.Editor editor = getSharedPreferences(ctx).edit();
        editor.putString(PREF_FIRST_NAME, firstName);
        editor.commit();
    }
    public static String getPrefFirstName(Context ctx) {
        return getSharedPreferences(ctx).getString(PREF_FIRST_NAME, "");
    }

    public static void setPrefResgCode(Context ctx, String regsCode) {
        SharedPreferences.Editor editor = getSharedPreferences(ctx).edit();
        editor.putString(PREF_RESG_CODE, regsCode);
        editor.commit();
    }
    public static String getPrefResgCode(Context ctx) {
        return getSharedPreferences(ctx).getString(PREF_RESG_CODE, "");
    }


    /**
     * Every accessor goes through the context's default preferences file, so all of these keys
     * share one file with any other code that uses the default preferences.
     */
    static SharedPreferences getSharedPreferences(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx);
    }

    /**
     * This string setting is independent of the boolean disable flag below; neither method reads
     * or changes the other key.
     */
    public static void setPrefAutoPair(Context ctx, String autoPair) {
        SharedPreferences.Editor editor = getSharedPreferences(ctx).edit();
        editor.putString(PREF_AUTO_PAIR, autoPair);
        editor.commit();
    }
    public static String getPrefAutoPair(Context ctx) {
        return getSharedPreferences(ctx).getString(PREF_AUTO_PAIR, "");
    }

    public static void setIsDisableAutoPair(Context ctx, boolean isDisableAutoPair) {
        SharedPreferences.Editor editor = getSharedPreferences(ctx).edit();
        // Qualified with the class name because the boolean parameter of the same name shadows the
        // key constant; without the qualifier, putBoolean would be handed a boolean as its key and
        // the code would not compile.
        editor.putBoolean(SaveSharedPreference.isDisableAutoPair, isDisableAutoPair);
        editor.commit();
    }
    public static boolean getIsDisableAutoPair(Context ctx) {
        // Returns false when the flag was never saved.
        return getSharedPreferences(ctx).getBoolean(SaveSharedPreference.isDisableAutoPair, false);
    }

    public static void setPrefScreenTime(Context ctx, String time) {
        SharedPreferences.Editor editor = getSharedPreferences(ctx).edit();
        editor.putString(PREF_SCREEN_TIME, time);
        editor.commit();
    }
    public static String getPrefScreenTime(Context ctx) {
        return getSharedPreferences(ctx).getString(PREF_SCREEN_TIME, "");
    }

    /**
     * Zoom, grid and screen-time values are stored as whatever text the caller passes; callers
     * that parse them must also handle the empty default.
     */
    public static void setPrefPcgZoom(Context ctx, String zoom) {
        SharedPreferences.Editor editor = getSharedPreferences(ctx).edit();
        editor.putString(PREF_PCG_ZOOM, zoom);
        editor.commit();
    }
    public static String getPrefPcgZoom(Context ctx) {
        return getSharedPreferences(ctx).getString(PREF_PCG_ZOOM, "");
    }
    public static void setPrefEcgZoom(Context ctx, String zoom) {
        SharedPreferences.Editor editor = getSharedPreferences(ctx).edit();
        editor.putString(PREF_ECG_ZOOM, zoom);
        editor.commit();
    }
    public static String getPrefEcgZoom(Context ctx) {
        return getSharedPreferences(ctx).getString(PREF_ECG_ZOOM, "");
    }
    public static void setPrefEcgGrid(Context ctx, String grid) {
        SharedPreferences.Editor editor = getSharedPreferences(ctx).edit();
        editor.putString(PREF_ECG_GRID, grid);
        editor.commit();
    }
    public static String getPrefEcgGrid(Context ctx) {
        return getSharedPreferences(ctx).getString(PREF_ECG_GRID, "");
    }
    /**
     * Expects a colour resource id written in decimal. Non-numeric text makes parseInt throw
     * NumberFormatException, and an id with no resource makes getResourceEntryName throw
     * Resources.NotFoundException; either way the exception comes before the put, so nothing is
     * written.
     */
    public static void setPrefEcgColor(Context ctx, String color) {
        SharedPreferences.Editor editor = getSharedPreferences(ctx).edit();
        editor.putString(PREF_ECG_COLOR, colorName(ctx, color));
        editor.commit();
    }
    public static String getPrefEcgColor(Context ctx) {
        // A never-saved key gives the empty name, which colorId turns back into the empty string.
        return colorId(ctx, getSharedPreferences(ctx).getString(PREF_ECG_COLOR, ""));
    }
    public static void setPrefPcgColor(Context ctx, String color) {
        SharedPreferences.Editor editor = getSharedPreferences(ctx).edit();
        editor.putString(PREF_PCG_COLOR, colorName(ctx, color));
        editor.commit();
    }
    public static String getPrefPcgColor(Context ctx) {
        return colorId(ctx, getSharedPreferences(ctx).getString(PREF_PCG_COLOR, ""));
    }
    public static void setPrefHFColor(Context ctx, String color) {
        SharedPreferences.Editor editor = getSharedPreferences(ctx).edit();
        editor.putString(PREF_HF_COLOR, colorName(ctx, color));
        editor.commit();
    }
    public static String getPrefHFColor(Context ctx) {
        return colorId(ctx, getSharedPreferences(ctx).getString(PREF_HF_COLOR, ""));
    }
    /**
     * The colours are given and returned as R.color ids in decimal but stored by resource name,
     * which stays the same from one build of the app to the next while the id may not. A name this
     * build lacks, or an id stored by an earlier build, reads as never saved.
     */
    private static String colorName(Context ctx, String colorId) {
        // Turns the parsed id into its entry name alone, without package or type; for a colour
        // entry named red, only red is stored.
        return ctx.getResources().getResourceEntryName(Integer.parseInt(colorId));
    }
    private static String colorId(Context ctx, String colorName) {
        // The fully qualified package:color/name string carries the type and package itself, so
        // the last two arguments can be null. getIdentifier returns 0 when no such colour exists
        // in this build, and the next line maps that 0 to the empty string.
        int id = ctx.getResources().getIdentifier(ctx.getPackageName() + ":color/" + colorName, null, null);
        return id == 0 ? "" : String.valueOf(id);
    }
    /**
     * Name and MAC of the saved device are kept as plain strings with no format check; an empty
     * result means no device has been saved.
     */
    public static void setPrefDeviceName(Context ctx, String deviceName) {
        SharedPreferences.Editor editor = getSharedPreferences(ctx).edit();
        editor.putString(PREF_DEVICE_NAME, deviceName);
        editor.commit();
    }
    public static String getPrefDeviceName(Context ctx) {
        return getSharedPreferences(ctx).getString(PREF_DEVICE_NAME, "");
    }
    /**
     * The MAC is stored in whatever textual form the caller passes, and a later read returns that
     * same text.
     */
    public static void setPrefDeviceMac(Context ctx, String deviceMac) {
        SharedPreferences.Editor editor = getSharedPreferences(ctx).edit();
        editor.putString(PREF_DEVICE_MAC, deviceMac);
        editor.commit();
    }
    public static String getPrefDeviceMac(Context ctx) {
        return getSharedPreferences(ctx).getString(PREF_DEVICE_MAC, "");
    }
}
