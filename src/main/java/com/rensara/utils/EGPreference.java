/*
 * Keeps SDK state in several named SharedPreferences files: server config, order id, first-open
 * flag, counters, ad ids, order-id pairs and bind timestamps. Every write goes through putString,
 * so ints and longs are stored as strings and parsed back on read. Writes, clears and removals use
 * commit(), which finishes before the call returns. String reads fall back to EGSDKImpl's context
 * when given a null one.
 */
package com.rensara.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.rensara.sdk.api.EGSDKImpl;

import java.util.Map;

public class EGPreference {
    private static final String TAG = "EGSDK.Save";
    /**
     * Each constant below names a separate preferences file, so the same key in two files does not
     * collide.
     */
    private static String EG_PREF_CFG = "eg_ol_cfg";
    private static String EG_PREF_ORDER_ID = "eg_order_id";
    private static String EG_PREF_ISFIRST = "eg_isfirst";
    private static String EG_PREF_SDK_COUNT = "eg_sdk_count";
    private static String EG_PREF_ADV_ID = "eg_adv_id";
    private static String EG_PREF_OS_ORDERID = "eg_ones_oderid";
    private static String EG_PREF_BIND_TIME = "eg_bind_time";

    static void logDbg(String msg) {
        EGUtil.log(TAG, msg);
    }

    /**
     * commit() writes synchronously and its success result is ignored; the key and value are
     * logged on every save.
     */
    public static void saveByPref(Context context, String key, String val,String prefStr) {

        SharedPreferences prefs = context.getSharedPreferences(prefStr, Context.MODE_PRIVATE);

        prefs.edit().putString(key, val).commit();

        logDbg("savePref: " + key + ":" + val);
    }

    /**
     * A null context is replaced by the SDK's own; if that is null too, the default is returned
     * without touching storage.
     */
    static String getStrByPref(Context context, String key, String defStr,String prefStr) {
        if (context == null) {
            context = EGSDKImpl.getInstance().getContext();
        }

        if (context == null) {
            return defStr;
        }

        SharedPreferences prefs = context.getSharedPreferences(prefStr, Context.MODE_PRIVATE);
        // The value is read once for the log and again for the return.
        logDbg("getPref: " + key + ":" + prefs.getString(key, defStr));

        return prefs.getString(key, defStr);
    }

    public static int getIntByPref(Activity activity, String key, int defVal,String prefStr) {
        // The default is passed in as text, e.g. 0 becomes "0"; an empty stored string also falls
        // back to defVal.
        String str = getStrByPref(activity, key, defVal + "",prefStr);

        if (str != null && str.length() > 0) {
            return EGUtil.getIntFromString(str, defVal);
        }

        return defVal;
    }

    /**
     * Returns every entry of the named file; unlike getStrByPref this has no null-context
     * fallback.
     */
    public static Map<String, ?> getMapByPref(Context context, String prefStr) {
        SharedPreferences prefs = context.getSharedPreferences(prefStr, Context.MODE_PRIVATE);
        return prefs.getAll();
    }

    public static void clearFileByPref(Context context, String prefStr) {
        SharedPreferences prefs = context.getSharedPreferences(prefStr, Context.MODE_PRIVATE);
        logDbg("clearPrefs sharedpref");
        prefs.edit().clear().commit();
    }

    private static void removeKeyByPref(Context context, String prefStr, String key) {
        SharedPreferences prefs = context.getSharedPreferences(prefStr, Context.MODE_PRIVATE);
        logDbg("removePrefs sharedpref");
        prefs.edit().remove(key).commit();
    }


    public static void saveCfg(Activity activity, String key, String val) {
        saveByPref(activity, key, val, EG_PREF_CFG);
    }


    public static String getCfgParams(Activity activity, String key, String defStr) {
        return getStrByPref(activity, key, defStr, EG_PREF_CFG);
    }

    public static String getCfgGoogleKey(Activity activity) {
        return getCfgParams(activity,"googleKey",null);
    }

    public static String getCfgThirdPay(Activity activity) {
        return getCfgParams(activity,"thirdpay","no");
    }

    public static void saveOrderId(Activity activity, String orderId) {
        saveByPref(activity, "order_id", orderId, EG_PREF_ORDER_ID);
    }

    public static String getOrderid(Activity activity) {
        return getStrByPref(activity, "order_id", "" ,EG_PREF_ORDER_ID);
    }

    /**
     * The ad id is the key and localId the value, so there is one entry per ad id, removed again
     * through removeAdvKey.
     */
    public static void setAdvId(Activity act, String advId, String localId) {
        saveByPref(act, advId, localId, EG_PREF_ADV_ID);
    }

    public static void removeAdvKey(Context context, String key) {
        removeKeyByPref(context, EG_PREF_ADV_ID, key);
    }

    public static Map<String, String> getAdvAllKey(Activity act) {
        // The unchecked cast holds because every write in this class stores strings.
        Map<String, String> map = (Map<String, String>) getMapByPref(act, EG_PREF_ADV_ID);
        return map;
    }

    public static void setAdCount(Activity act, int count) {
        saveByPref(act, "sdk_ad_count", String.valueOf(count), EG_PREF_SDK_COUNT);
    }

    public static int getAdCount(Activity act) {
        return getIntByPref(act, "sdk_ad_count", 0, EG_PREF_SDK_COUNT);
    }

    public static String getAdServerTimes(Activity activity){
        // Server-driven limits default to the string "3" and are parsed by the caller.
        return getCfgParams(activity,"ad_times","3");
    }

    public static String getAdisInReview(Activity activity){
        return getCfgParams(activity,"in_review","no");
    }

    public static void saveStrFirst(Context context, String str) {
        saveByPref(context, "no_first_opend", str, EG_PREF_ISFIRST);
    }

    public static String readStrFirst(Context context) {
        // Returns "nofirst" until saveStrFirst has stored a value.
        return getStrByPref(context, "no_first_opend", "nofirst", EG_PREF_ISFIRST);
    }

    //setGuestLoginCount
    public static void setGuestLoginCount(Activity act, int count) {
        saveByPref(act, "sdk_guest_login_count", String.valueOf(count), EG_PREF_SDK_COUNT);
    }

    //getGuestLoginCount
    public static int getGuestLoginCount(Activity act) {
        return getIntByPref(act, "sdk_guest_login_count", 0, EG_PREF_SDK_COUNT);
    }

    public static String getGuestServerTimes(Activity activity){
        return getCfgParams(activity,"bind_times","3");
    }

    //save osOrderId
    public static void SaveOsOderId(Activity activity, String osOrderId, String orderid) {
        // osOrderId is the key and orderid the value, so getOsOrderidAllKey returns every pending
        // pair.
        saveByPref(activity, osOrderId, orderid, EG_PREF_OS_ORDERID);
    }

    public static void removeOsOrderidKey(Context context, String key) {
        removeKeyByPref(context, EG_PREF_OS_ORDERID, key);
    }

    public static Map<String, String> getOsOrderidAllKey(Activity activity) {
        Map<String, String> map = (Map<String, String>) getMapByPref(activity, EG_PREF_OS_ORDERID);
        return map;
    }

    public static void saveBindTimes(Activity activity,int bindType) {
        long currentTime = DateTimeUtils.getCurrentUnixTimestamp();

        // The key combines the bind type with a suffix; e.g. type 2 is stored under "2bind_time".
        saveByPref(activity, bindType+"bind_time",String.valueOf(currentTime),EG_PREF_BIND_TIME);
    }

    public static long getBindTime(Activity activity, int bindType) {
        // Returns 0 when nothing is stored; a non-numeric stored value makes Long.valueOf throw
        // NumberFormatException.
        return Long.valueOf(getStrByPref(activity,bindType+"bind_time","0",EG_PREF_BIND_TIME));
    }
}
