// Stand-in for the TalkingData game analytics SDK (not served by the registry): it records and
// logs what it is given instead of sending it.
package com.tendcloud.tenddata;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class TalkingDataGA {
    public static final List<String> records = Collections.synchronizedList(new ArrayList<String>());

    static void record(String call) {
        Log.i("TalkingDataGA", call);
        records.add(call);
    }

    public static void init(Context context, String appId, String channelId) {
        record("init " + appId + " " + channelId);
    }

    public static void onEvent(String eventId, Map<String, Object> params) {
        record("onEvent " + eventId + " " + params);
    }

    public static void onKill() {
        record("onKill");
    }
}
