/*
 * Decides whether to show an advertisement page and reports the outcome through a LoadWebCallback,
 * and also opens activity pages from the server. openAdvertise stores the callback; in review mode
 * or below the server's show threshold it reports 1 at once, otherwise it fetches ad data from
 * NetWorkMgr. If any returned ad id is not suppressed for today, it builds a JSON payload and
 * starts AdvertiseActivity, leaving the result to be reported later from the page, as
 * EGCenterPlugin.close does. Suppression lives in an EGPreference map of ad id to timestamp,
 * written by the page's "no more show" call, and matching ids are collected in EGSDKMgr's shared
 * mSaveAdvList.
 */
package com.rensara.sdk.mgr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.rensara.sdk.activity.AdvertiseActivity;
import com.rensara.sdk.activity.PageActivity;
import com.rensara.sdk.api.EGSDK;
import com.rensara.sdk.api.EGSDKImpl;
import com.rensara.sdk.bean.AdvInfo;
import com.rensara.sdk.bean.EGUserInfo;
import com.rensara.utils.DateTimeUtils;
import com.rensara.utils.EGParserJson;
import com.rensara.utils.EGPreference;
import com.rensara.utils.EGUtil;
import com.rensara.utils.RUtils;
import com.rensara.utils.StateCodeUtil;
import com.rensara.utils.UiUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AdvMgr {
    private static AdvMgr mInstance = null;
    private static final String TAG = "AdvMgr";

    /**
     * Replaced by each openAdvertise call, so results always go to the callback set last.
     */
    public EGSDK.LoadWebCallback mLoadWebCallback;

    public static AdvMgr getInstance() {
        if (mInstance == null) {
            mInstance = new AdvMgr();
        }
        return mInstance;
    }

    public void openAdvertise(final Activity activity, EGSDK.LoadWebCallback webLoadResult) {
        mLoadWebCallback = webLoadResult;
        final String isAudit = EGPreference.getAdisInReview(activity);
        EGUtil.log(TAG, "isAudit = " + isAudit);
        // Review mode skips the ad entirely and reports 1 without a network call.
        if ("yes".equals(isAudit)) {
            notifyLoadWebFinalResult(1);// 审核模式状态
        } else {
            isShowAdv(activity);
        }
    }

    private void isShowAdv(final Activity activity) {
        String adServerTimes = EGPreference.getAdServerTimes(activity);
        int adLocalCount = EGPreference.getAdCount(activity);
        // The server value is stored as a string and parsed here. Example: local count 3 with "3"
        // fetches ads; count 2 reports 1 at once. This class never changes the local count.
        if (adLocalCount >= Integer.valueOf(adServerTimes)) {
            getAdvertiseData(activity);
        } else {
            notifyLoadWebFinalResult(1);
        }
    }

    public void getAdvertiseData(final Activity activity) {
        // The loading indicator is dismissed first thing in the callback, on both success and
        // failure.
        UiUtil.showLoading(activity);
        NetWorkMgr.getInstance().getAdvertiseData(new EGCallback.AdvCallback() {
            @Override
            public void onAdvResult(int resultCode, AdvInfo result) {
                UiUtil.dissmissLoading(activity);
                if (resultCode == 0) {
                    boolean hasAdv = isHasAdv(activity, result);
                    // When the page opens, nothing is reported here; the page reports later
                    // through the bridge.
                    if (hasAdv) {
                        String advPageUrlJson = sentAdvData2Web(activity, result);
                        Intent intent = new Intent(activity, AdvertiseActivity.class);
                        intent.putExtra("ad_data", advPageUrlJson);
                        activity.startActivity(intent);
                    } else {
                        Log.i(TAG, "hasAdv==" + hasAdv);
                        notifyLoadWebFinalResult(1);
                    }
                } else {
                    UiUtil.showToast(activity, StateCodeUtil.getStringByCode(activity, resultCode));
                    notifyLoadWebFinalResult(1);
                }
            }
        });
    }

    /**
     * True unless every returned id is suppressed for today. Example: ids [a, b] where only a has
     * a stamp from today gives a kept list of size 1, not 2, so true. An empty stored map also
     * gives true.
     */
    public boolean isHasAdv(Activity activity, AdvInfo mAdvInfo) {
        if (mAdvInfo == null || mAdvInfo.getIdList() == null || mAdvInfo.getIdList().size() == 0) {
            return false;
        }
        List<String> idList = mAdvInfo.getIdList();
        Map<String, String> mapAdvs = EGPreference.getAdvAllKey(activity);// 图标广告id列表
        if (mapAdvs != null && mapAdvs.size() > 0) {
            if (idList.size() > 0) {
                List<String> saveAdvList = isSaveAdv(activity, idList, mapAdvs);
                if (idList.size() == saveAdvList.size()) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * An id found in the map whose stored time is before the value from getCurrentYMDUnixTimestamp
     * has its entry deleted and counts as showable; otherwise it is kept. Returns EGSDKMgr's
     * shared list itself, not a copy.
     */
    private List<String> isSaveAdv(Activity activity, List<String> idList, Map<String, String> mAdvAllKey) {
        Set<String> keys = mAdvAllKey.keySet();
        if (EGSDKMgr.getInstance().mSaveAdvList == null) {
            EGSDKMgr.getInstance().mSaveAdvList = new ArrayList<String>();
        }
        // Holds the ids of this answer only, not those of an earlier one.
        EGSDKMgr.getInstance().mSaveAdvList.clear();
        for (int i = 0; i < idList.size(); i++) {
            if (keys.contains(idList.get(i))) {// 过期的id移除，未过期的保留
                long time = Long.valueOf(mAdvAllKey.get(idList.get(i)));
                long todayStart = DateTimeUtils.getCurrentYMDUnixTimestamp();
                if (time < todayStart) {
                    EGPreference.removeAdvKey(activity, idList.get(i));
                } else {
                    EGSDKMgr.getInstance().mSaveAdvList.add(idList.get(i));
                }
            }
        }
        return EGSDKMgr.getInstance().mSaveAdvList;

    }

    /**
     * Same test through checkKeyIsInToday, but the shared list is appended to without clearing, so
     * ids from earlier calls stay in it.
     */
    private List<String> getSaveAdv(Activity activity, List<String> idList, Map<String, String> mAdvAllKey) {
        if (EGSDKMgr.getInstance().mSaveAdvList == null) {
            EGSDKMgr.getInstance().mSaveAdvList = new ArrayList<String>();

        }
        for (int i = 0; i < idList.size(); i++) {
            boolean isSave = checkKeyIsInToday(activity, mAdvAllKey, idList.get(i));
            if (isSave) {
                EGSDKMgr.getInstance().mSaveAdvList.add(idList.get(i));
            }
        }
        return EGSDKMgr.getInstance().mSaveAdvList;
    }

    /**
     * False when the map is null or lacks the key; an outdated entry is also deleted from
     * preferences as a side effect.
     */
    private boolean checkKeyIsInToday(Context context, Map<String, String> savedAdvInfos, String key) {
        if (savedAdvInfos == null || !savedAdvInfos.containsKey(key)) {
            return false;
        }
        long time = Long.valueOf(savedAdvInfos.get(key));
        long todayStart = DateTimeUtils.getCurrentYMDUnixTimestamp();
        if (time < todayStart) {
            EGPreference.removeAdvKey(context, key);
            return false;
        } else {
            return true;
        }
    }

    public String sentAdvData2Web(Activity activity, AdvInfo mAdvInfo) {
        // The JSON is built from both the ad info and the stored suppression map, and becomes the
        // "ad_data" extra of AdvertiseActivity.
        Map<String, String> mAdvSelectKeys = EGPreference.getAdvAllKey(activity);
        String jsonForm = EGParserJson.jsonForm(mAdvInfo, mAdvSelectKeys);
        return jsonForm;
    }

    /**
     * Each call in this class passes 1; with no callback set, the result is only logged.
     */
    public void notifyLoadWebFinalResult(int result) {
        EGUtil.log(TAG, "notifyLoadwebResult:" + result);
        if (mLoadWebCallback != null) {
            mLoadWebCallback.onLoadWebResult(result);
        }
    }

    public void openActivityPage(Map<String, Object> params) {
        final Activity activity = EGSDKImpl.getInstance().getContext();
        // Without a login, only a toast is shown and no request is made.
        boolean isLogin = EGLoginMgr.getInstance().isLogined();
        if (!isLogin) {
            UiUtil.showToast(activity, RUtils.getString(activity, "eg_string_check_no_login"));
            return;
        }
        String info = getInfo(params);
        if (info == null) {
            return;
        }
        UiUtil.showLoading(activity);
        NetWorkMgr.getInstance().doGetPage(info, new EGCallback.ActCallBack() {
            @Override
            public void getActUrl(int resultCode, String url) {
                UiUtil.dissmissLoading(activity);
                if (resultCode == 0 && url != null) {
                    Intent intent = new Intent(activity, PageActivity.class);
                    intent.putExtra("url", url);
                    activity.startActivity(intent);
                } else {
                    UiUtil.showToast(activity, StateCodeUtil.getStringByCode(activity, resultCode));
                }
            }
        });
    }

    /**
     * Writes into the caller's map, overwriting keys of the same name; uid is added only when user
     * info exists.
     */
    private String getInfo(Map<String, Object> params) {
        Activity mContext = EGSDKImpl.getInstance().getContext();
        EGUserInfo userInfo = EGSDKImpl.getInstance().getUserInfo();
        EGSDKImpl mSDK = EGSDKImpl.getInstance();
        if (userInfo != null) {
            params.put("uid", userInfo.longUid);
        }
        params.put("app_id", mSDK.getAppId());
        params.put("client_plat", "android");
        params.put("phone_model", EGUtil.getLocalInfo());
        params.put("device_id", EGUtil.getAdvertiseIdBySave(mContext));
        params.put("app_channel", mSDK.CHANNEL_ID);
        return EGParserJson.parseMapJSON(params);
    }

}
