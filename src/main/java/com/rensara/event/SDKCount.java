/*
 * Persists SDK bookkeeping in three stores: per-key integer counters in one preferences file,
 * string-set events in a second file, and a single id through the file utility. Counters are kept
 * as text, so saveSdkCount reads the current value with a default of 0 and writes the value plus
 * one, and getAllSdkCount parses every stored value back to an int. The event sets are written and
 * read directly through SharedPreferences in private mode.
 */
package com.rensara.event;

import android.app.Activity;
import android.content.Context;

import com.rensara.utils.EGFileUtils;
import com.rensara.utils.EGPreference;
import com.rensara.utils.EGUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SDKCount {
    private static final String EG_SDK_COUNT_FILE = "eg_sdk_event_count";
    private static final String EG_SDK_REUP_FILE = "eg_event_reup";
    private static final String EVENT_GENE_ID = "android_gene_id";
    private static final boolean isSaveSdk = true;

    private static void saveIntByPref(Activity activity, String key, int value) {
        EGPreference.saveByPref(activity, key, String.valueOf(value), EG_SDK_COUNT_FILE);
    }

    /**
     * A missing key reads as 0, so the first call for a key stores "1", the second "2", and so on.
     */
    public static void saveSdkCount(Activity activity, String key) {
        int count = getSdkCount(activity, key);
        saveIntByPref(activity, key, count + 1);
    }

    private static int getSdkCount(Activity activity, String key) {
        return EGPreference.getIntByPref(activity, key, 0, EG_SDK_COUNT_FILE);
    }

    public static Map<String, Integer> getAllSdkCount(Context context) {
        Map<String, Integer> counts = new HashMap<>();
        for (Map.Entry<String, ?> e : EGPreference.getMapByPref(context, EG_SDK_COUNT_FILE).entrySet()) {
            // Each stored value is turned to text first and then parsed with a fallback of 0.
            counts.put(e.getKey(), EGUtil.getIntFromString(String.valueOf(e.getValue()), 0));
        }
        return counts;
    }

    public static void clearCount(Context context) {
        EGPreference.clearFileByPref(context, EG_SDK_COUNT_FILE);
    }

    static void clearEvents(Context context) {
        EGPreference.clearFileByPref(context, EG_SDK_REUP_FILE);
    }

    static void saveReupEvent(Context context, String key, Set<String> events) {
        // commit() writes synchronously, so the set is on disk by the time this returns.
        context.getSharedPreferences(EG_SDK_REUP_FILE, 0).edit().putStringSet(key, events).commit();
    }

    static Set<String> getReupEvent(Context context, String key) {
        // An absent key yields a new empty set rather than null.
        return context.getSharedPreferences(EG_SDK_REUP_FILE, 0).getStringSet(key, new HashSet<>());
    }

    static Map<String, Set<String>> getAllReupEvent(Context context) {
        return (Map<String, Set<String>>)EGPreference.getMapByPref(context, EG_SDK_REUP_FILE);
    }

    /**
     * Stored through the file utility rather than the preferences files, so clearCount and
     * clearEvents leave it in place.
     */
    static void saveGeneId(Context context, String geneId) {
        EGFileUtils.saveString(context, EVENT_GENE_ID, geneId);
    }

    public static String getGeneId(Context context) {
        return EGFileUtils.readString(context, EVENT_GENE_ID);
    }
}
