package com.rensara.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;

/**
 * The SDK's saved values (accounts, login type, auto-login flag, advertising and device ids) in
 * one private preferences file. The device id is also kept in a file on external storage, which
 * outlives a reinstall; that is why old games ask for WRITE_EXTERNAL_STORAGE.
 */
public class EGFileUtils {
    private static final String TAG = "EGFileUtils";
    private static final String EG_PREF_FILE = "eg_sdk_file";
    private static final String EG_EXTERNAL_DIR = "/.egsdk/";

    // number of saved accounts
    public static final String EG_ACC_CURSOR = "eg_acc_cursor";
    // prefixes: AccountMgr appends the account's index
    public static final String EG_ACC_LOGIN_TYPE = "eg_acc_login_type";
    public static final String EG_SDK_LOGIN_NAME = "eg_sdk_login_name";
    public static final String EG_SDK_LOGIN_NEWPWD = "eg_sdk_login_newpwd";
    public static final String EG_SDK_LOGIN_OLDPWD = "eg_sdk_login_oldpwd";
    // 1 when the last login is replayed without the entry screen
    public static final String EG_LOGIN_DIRECTLY = "eg_login_directly";
    public static final String EG_SDK_LOGIN_TYPE = "eg_sdk_login_type";
    public static final String EG_SDK_ADID = "eg_sdk_adid";
    public static final String EG_SDK_DEVICEID = "eg_sdk_deviceid";

    /**
     * Every value goes through this one private file, so clearPrefs wipes all the SDK's saved
     * values at once.
     */
    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(EG_PREF_FILE, Context.MODE_PRIVATE);
    }

    public static void saveInt(Context context, String key, int value) {
        // commit writes synchronously, so the value is stored before this returns; it also blocks
        // the calling thread while it writes.
        getPrefs(context).edit().putInt(key, value).commit();
    }

    public static int readInt(Context context, String key, int defValue) {
        return getPrefs(context).getInt(key, defValue);
    }

    public static void saveString(Context context, String key, String value) {
        getPrefs(context).edit().putString(key, value).commit();
    }

    /**
     * Never null: "" when nothing is saved. An empty device id is looked up in the external file.
     */
    public static String readString(Context context, String key) {
        String value = getPrefs(context).getString(key, "");
        // Only the device id falls back to the external file; any other missing key stays "".
        if (value.length() == 0 && EG_SDK_DEVICEID.equals(key)) {
            value = readFileByKey(key);
        }
        return value;
    }

    public static void clearPrefs(Context context) {
        // The external device id file is left alone, so readString still finds the device id after
        // this.
        getPrefs(context).edit().clear().commit();
    }

    /**
     * Writes the value to the external file of the key, when external storage can be written.
     */
    public static void updateFileByKey(String key, String value) {
        // A null value writes nothing and leaves any earlier file as it was.
        if (value == null || !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return;
        }
        File file = getExternalFile(key);
        // The mkdirs result is not checked; if the folder cannot be made, opening the stream fails
        // and the IOException is only logged.
        file.getParentFile().mkdirs();
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                out.write(value.getBytes("UTF-8"));
            } finally {
                out.close();
            }
        } catch (IOException e) {
            EGUtil.log(TAG, "updateFileByKey " + key + " failed: " + e);
        }
    }

    /**
     * The external file's text, or "" when it is missing or unreadable.
     */
    private static String readFileByKey(String key) {
        File file = getExternalFile(key);
        if (!file.isFile()) {
            return "";
        }
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
            try {
                String line = reader.readLine();
                // Only the first line counts, trimmed; an empty file reads as "".
                return line == null ? "" : line.trim();
            } finally {
                reader.close();
            }
        } catch (IOException e) {
            EGUtil.log(TAG, "readFileByKey " + key + " failed: " + e);
            return "";
        }
    }

    private static File getExternalFile(String key) {
        return new File(Environment.getExternalStorageDirectory() + EG_EXTERNAL_DIR + key);
    }
}
