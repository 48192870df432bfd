package com.rensara.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.rensara.enyxtd.BuildConfig;
import com.rensara.sdk.api.EGSDKImpl;
import com.rensara.sdk.bean.EGUserInfo;
import com.rensara.sdk.mgr.EGLoginMgr;
import com.rensara.sdk.third.facebook.FriendsInfo;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;

/**
 * The SDK's small helpers: log, md5 and request sign, input checks, advertising id, device and
 * app facts, and the parameters of the web screens.
 */
public class EGUtil {
    private static final String TAG = "EGUtil";
    /**
     * 4 to 20 letters, digits or underscores: "alice_01" passes, "b!" fails.
     */
    private static final Pattern ACCOUNT_PATTERN = Pattern.compile("^[A-Za-z0-9_]{4,20}$");
    private static final Pattern EMAIL_PATTERN = Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$");
    private static final int PWD_MIN_LENGTH = 6;
    /**
     * Both limits are inclusive, counted in UTF-16 chars.
     */
    private static final int PWD_MAX_LENGTH = 20;
    // set once the advertising id read started by init has ended, whatever its outcome
    private static volatile boolean mAdidDone = false;

    public static void log(String tag, String msg) {
        Log.i(tag, msg);
    }

    /**
     * The md5 of the text's UTF-8 bytes as 32 lowercase hex digits.
     */
    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // & 0xff keeps negative bytes from sign extension: byte -1 gives "ff", byte 10
                // gives "0a".
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The request sign: md5 of "k=v&k=v" over the params sorted by key, null values left out.
     */
    public static String getMd5Sign(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        // TreeMap sorts keys case-sensitively, capitals first, and throws on a null key. Values go
        // in unencoded: {b=2, a=1, c=null} signs md5("a=1&b=2").
        for (Map.Entry<String, String> entry : new TreeMap<String, String>(params).entrySet()) {
            if (entry.getValue() == null) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(entry.getKey()).append('=').append(entry.getValue());
        }
        return md5(sb.toString());
    }

    public static int str2Int(String str, int defValue) {
        if (str == null) {
            return defValue;
        }
        try {
            // trim lets " 12 " parse; an overflowing "3000000000" also falls back to defValue.
            return Integer.parseInt(str.trim());
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    public static int getIntFromString(String str, int defValue) {
        return str2Int(str, defValue);
    }

    /**
     * Input checks: each returns the message to show, or null when the input is fine.
     */
    public static String checkLoginNamePwd(Context context, String account, String pwd) {
        String msg = checkAccount(context, account);
        // The account is checked first, so its message wins when both inputs are bad.
        return msg != null ? msg : checkPwd(context, pwd);
    }

    public static String checkRegisterPwd(Context context, String account, String pwd) {
        return checkLoginNamePwd(context, account, pwd);
    }

    public static String checkPwd(Context context, String pwd) {
        // isEmpty covers both null and "".
        if (TextUtils.isEmpty(pwd)) {
            return RUtils.getString(context, "eg_string_check_pwd_empty");
        }
        if (pwd.length() < PWD_MIN_LENGTH || pwd.length() > PWD_MAX_LENGTH) {
            return RUtils.getString(context, "eg_string_check_pwd_format");
        }
        return null;
    }

    public static String checkEmail(Context context, String email) {
        if (email == null || !EMAIL_PATTERN.matcher(email).matches()) {
            return RUtils.getString(context, "eg_string_check_email_format");
        }
        return null;
    }

    public static String checkFindPwdAccEmail(Context context, String account, String email) {
        String msg = checkAccount(context, account);
        return msg != null ? msg : checkEmail(context, email);
    }

    private static String checkAccount(Context context, String account) {
        if (TextUtils.isEmpty(account)) {
            return RUtils.getString(context, "eg_string_check_account_empty");
        }
        if (!ACCOUNT_PATTERN.matcher(account).matches()) {
            return RUtils.getString(context, "eg_string_check_account_format");
        }
        return null;
    }

    /**
     * Starts reading the Play advertising id in the background; a non-empty id is saved.
     */
    public static void getDeviceAdidByInit(final Activity activity) {
        // The application context keeps the background read from holding the activity.
        final Context context = activity.getApplicationContext();
        EGTurAsyncTask.runAsyncParallel(new Runnable() {
            @Override
            public void run() {
                readAdvertisingId(context);
                // Set whether the read gave an id or failed, so a waiter knows not to wait any
                // longer.
                mAdidDone = true;
            }
        });
    }

    public static boolean isGetAdidDone() {
        return mAdidDone;
    }

    /**
     * The saved advertising id, or null when none is saved.
     */
    public static String getAdvertiseIdBySave(Context context) {
        String adid = EGFileUtils.readString(context, EGFileUtils.EG_SDK_ADID);
        // Turns the "" that readString gives for nothing saved into null.
        return adid.length() > 0 ? adid : null;
    }

    /**
     * Reads the advertising id now (so not on the main thread) and saves it; null on failure.
     */
    public static String getAdvertiseIdByFastLogin(Context context) {
        return readAdvertisingId(context);
    }

    /**
     * The saved advertising id, else one read now, else "". Not on the main thread.
     */
    public static String getAdvertiseIdInThread(Context context) {
        String adid = getAdvertiseIdBySave(context);
        if (adid == null) {
            adid = readAdvertisingId(context);
        }
        return adid != null ? adid : "";
    }

    private static String readAdvertisingId(Context context) {
        try {
            String adid = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
            // An empty id is not saved, so an earlier saved id is kept.
            if (TextUtils.isEmpty(adid)) {
                return null;
            }
            EGFileUtils.saveString(context, EGFileUtils.EG_SDK_ADID, adid);
            return adid;
        } catch (Exception e) {
            log(TAG, "advertising id not read: " + e);
            return null;
        }
    }

    /**
     * The application's boolean meta-data, false when absent.
     */
    public static boolean getMetaDataBool(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // false for a missing bundle, a missing key or a value that is not a boolean.
            return info.metaData != null && info.metaData.getBoolean(key, false);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The phone model, e.g. "Google Pixel 7".
     */
    public static String getLocalInfo() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    /**
     * The language of the configuration, e.g. "en-US" or "zh-CN" ("en" without a country).
     */
    public static String getLanguage(Context context) {
        Configuration config = context.getResources().getConfiguration();
        // From Android N the configuration holds a locale list; its first entry is the user's
        // first choice.
        Locale locale = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? config.getLocales().get(0) : config.locale;
        String country = locale.getCountry();
        return country.length() > 0 ? locale.getLanguage() + "-" + country : locale.getLanguage();
    }

    /**
     * The parameters of the SDK's web pages, signed; the user's ids only when someone is logged
     * in. isCenter is "yes" for the user center, "no" for the recharge page.
     */
    public static HashMap<String, String> getWebUrl(String isCenter, Activity activity) {
        HashMap<String, String> params = new HashMap<String, String>();
        EGLoginMgr loginMgr = EGLoginMgr.getInstance();
        // When logged out, uid, cp_uid and access_token are absent, and so also left out of the
        // sign.
        if (loginMgr.isLogined()) {
            EGUserInfo user = loginMgr.getUserInfo();
            params.put("uid", user.longUid);
            params.put("cp_uid", user.uid);
            params.put("access_token", user.token);
        }
        EGSDKImpl sdkImpl = EGSDKImpl.getInstance();
        String deviceId = getAdvertiseIdBySave(activity);
        params.put("app_id", sdkImpl.getAppId());
        params.put("app_channel", sdkImpl.CHANNEL_ID);
        params.put("lang", getLanguage(activity));
        params.put("device_id", deviceId != null ? deviceId : "");
        params.put("is_center", isCenter);
        params.put("client_plat", "android");
        // Put last, so the sign covers every other param but not itself; any param added after
        // this is unsigned.
        params.put("sign", getMd5Sign(params));
        return params;
    }

    /**
     * The query parameters of the url.
     */
    public static Map<String, String> getKeyByUrl(String url) {
        Map<String, String> params = new HashMap<String, String>();
        Uri uri = Uri.parse(url);
        for (String key : uri.getQueryParameterNames()) {
            // The values come decoded; for a repeated key only its first value is kept.
            params.put(key, uri.getQueryParameter(key));
        }
        return params;
    }

    /**
     * The url without its scheme, so that http and https addresses of a page both match it.
     */
    public static String getsubString(String url) {
        int index = url.indexOf("://");
        return index >= 0 ? url.substring(index + 3) : url;
    }

    /**
     * The app's version as shown to the user, e.g. "1.0.4".
     */
    public static String getVersionCode() {
        return BuildConfig.VERSION_NAME;
    }

    public static boolean isGoogleExist(Context context) {
        return isAppInstalled(context, "com.android.vending");
    }

    public static boolean isFbExist(Context context) {
        return isAppInstalled(context, "com.facebook.katana");
    }

    private static boolean isAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The friends in their order, without later entries whose Facebook id came before.
     */
    public static List<FriendsInfo> removeDuplicate(List<FriendsInfo> list) {
        List<FriendsInfo> result = new ArrayList<FriendsInfo>();
        Set<String> fbIds = new HashSet<String>();
        for (FriendsInfo info : list) {
            // add is false for an id already seen; a null id counts as one id too.
            if (fbIds.add(info.getFbId())) {
                result.add(info);
            }
        }
        return result;
    }
}
