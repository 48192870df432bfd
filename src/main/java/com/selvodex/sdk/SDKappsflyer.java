/*
 * Connects the game to the AppsFlyer SDK. init stores the activity and its application context in
 * static fields, registers the dev key with a conversion listener, and starts tracking. The static
 * requestGuideLog and requestPayLog then send in-app events with the stored context, so init must
 * run before either one.
 */
package com.selvodex.sdk;

import android.app.Activity;
import android.content.Context;

import com.appsflyer.AFInAppEventType;
import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class SDKappsflyer {
    private static String AF_DEV_KEY = "YOUR_AF_DEV_KEY";
    private static SDKappsflyer _sInstance;
    /**
     * These are static even though they are set through the instance's init. The static event
     * methods read them from here.
     */
    private static Activity mActivity;
    private static Context context;

    /**
     * Creates the single instance lazily on first call.
     */
    public static SDKappsflyer getInstance() {
        if (_sInstance == null) {
            _sInstance = new SDKappsflyer();
        }
        return _sInstance;
    }

    public void init(Activity activity) {
        mActivity = activity;
        context = mActivity.getApplication().getApplicationContext();
        AppsFlyerConversionListener conversionListener = new AppsFlyerConversionListener() {

            @Override
            public void onInstallConversionDataLoaded(Map<String, String> conversionData) {
                for (String attrName : conversionData.keySet()) {
                }
            }

            @Override
            public void onInstallConversionFailure(String s) {
            }

            @Override
            public void onAppOpenAttribution(Map<String, String> map) {
            }

            @Override
            public void onAttributionFailure(String s) {
            }
        };
        // init registers the key and listener with the SDK before startTracking begins tracking
        // the application.
        AppsFlyerLib.getInstance().init(AF_DEV_KEY, conversionListener, context);

        AppsFlyerLib.getInstance().startTracking(mActivity.getApplication(), AF_DEV_KEY);
    }

    /**
     * eventValue must be a JSON object string. Each top-level key becomes one event parameter, and
     * nested objects or arrays are passed in as the JSONObject or JSONArray values themselves.
     */
    public static void requestGuideLog(final String eventName, final String eventValue) {
        try {
            Map<String, Object> eventValuemaps = new HashMap<String, Object>();
            JSONObject object = new JSONObject(eventValue);
            Iterator<String> it = object.keys();
            while (it.hasNext()) {
                String key = it.next();
                Object value = object.get(key);
                eventValuemaps.put(key, value);
            }
            // Any exception, such as malformed JSON, lands in the empty catch, and then no event
            // is sent.
            AppsFlyerLib.getInstance().trackEvent(context, eventName, eventValuemaps);
        } catch (Exception e) {
        }
    }

    public static void requestPayLog(final String cGoodsID, final String cName, final String money) {
        Map<String, Object> eventValue = new HashMap<String, Object>();
        eventValue.put("af_content_id", cGoodsID);
        eventValue.put("af_param_1", cName);
        // money is sent as the string it arrives as, once as price and once as revenue, and the
        // currency is always USD.
        eventValue.put("af_price", money);
        eventValue.put("af_revenue", money);
        eventValue.put("af_currency", "USD");
        AppsFlyerLib.getInstance().trackEvent(context, AFInAppEventType.PURCHASE, eventValue);
    }

}
