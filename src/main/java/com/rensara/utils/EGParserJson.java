/*
 * Turns server response bodies into result objects and builds JSON array or object strings for
 * requests. Most parsers map the body "Disconnet" to a network-error code and a missing or
 * unparsable body to a server error. They then read a string "code" field and look inside "result"
 * only when that code parses to 0. Some parsers also write shared state as they go:
 * NetWorkMgr.egpoint, EGPayMgr's pay info map, the config preference file through
 * EGPreference.saveCfg, and Fb's fb_ids list. The builders emit map keys, so their element order
 * follows the map's own key order.
 */
package com.rensara.utils;

import android.app.Activity;
import android.text.TextUtils;

import com.rensara.sdk.bean.ActInfo;
import com.rensara.sdk.bean.AdvInfo;
import com.rensara.sdk.bean.BindInfo;
import com.rensara.sdk.bean.EGUserInfo;
import com.rensara.sdk.mgr.EGPayMgr;
import com.rensara.sdk.mgr.NetWorkMgr;
import com.rensara.sdk.third.facebook.Fb;
import com.rensara.sdk.third.facebook.FriendsInfo;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EGParserJson {
    /**
     * Used only as the log tag for EGUtil.log calls in this class.
     */
    private static String TAG = "EGParserJson";

    /**
     * The success fields are checked in the order egPoint, price, times, and each one found
     * overwrites result.result, so the last one present wins; e.g. a result holding egPoint "10"
     * and times "2" returns "2" while NetWorkMgr.egpoint still gets "10".
     */
    public static NetWorkMgr.NetworkResult parserGetResult(String body) {
        NetWorkMgr.NetworkResult result = new NetWorkMgr.NetworkResult();

        // Both early exits return before any JSON parsing is tried.
        if (body == null) {
            result.serverErr();
            return result;
        } else {
            if ("Disconnet".equals(body)) {
                result.networkErr();
                return result;
            }
        }

        try {
            JSONObject jObject = new JSONObject(body);

            // A missing "code" makes getString throw, and the catch below turns the whole result
            // into a server error.
            result.code = EGUtil.str2Int(jObject.getString("code"), -1);

            // The "result" object is optional on success; without it result.result keeps whatever
            // the new NetworkResult started with.
            if (result.code == 0) {
                if (jObject.has("result")) {
                    JSONObject resultJson = jObject.getJSONObject("result");
                    if (resultJson.has("egPoint")) {
                        result.result = resultJson.getString("egPoint");
                        // Side effect: publishes the point value in the static NetWorkMgr.egpoint
                        // for other code to read.
                        NetWorkMgr.egpoint = result.result;
                    }
                    if (resultJson.has("price")) {
                        result.result = resultJson.getString("price");
                        // Side effect: the server's price is stored in the pay manager's mPayInfo
                        // under "server_price".
                        EGPayMgr.getInstance().mPayInfo.put("server_price", result.result);
                    }
                    if (resultJson.has("times")) {
                        result.result = resultJson.getString("times");
                    }
                }

            } else {
                // For a non-zero code the server's reason text travels in result.result; if
                // "reason" is absent the catch below replaces this with a server error.
                result.result = jObject.getString("reason");
            }


        } catch (Exception e) {
            result.serverErr();
            return result;
        }

        return result;
    }

    /**
     * Same flow as parserGetResult, but for orderId, review and android_id; when several are
     * present the later key in that order overwrites result.result.
     */
    public static NetWorkMgr.NetworkResult parserPostJson(String body) {
        NetWorkMgr.NetworkResult result = new NetWorkMgr.NetworkResult();
        if (body == null) {
            result.serverErr();
            return result;
        } else {
            if ("Disconnet".equals(body)) {
                result.networkErr();
                return result;
            }
        }
        try {
            JSONObject jObject = new JSONObject(body);

            result.code = EGUtil.str2Int(jObject.getString("code"), -1);

            if (result.code == 0) {
                if (jObject.has("result")) {
                    JSONObject resultJson = jObject.getJSONObject("result");
                    if (resultJson.has("orderId")) {
                        result.result = resultJson.getString("orderId");
                    }
                    if (resultJson.has("review")) {
                        result.result = resultJson.getString("review");
                    }
                    if (resultJson.has("android_id")) {
                        result.result = resultJson.getString("android_id");
                    }
                }

            } else {
                result.result = jObject.getString("reason");
            }
        } catch (Exception e) {
            result.serverErr();
            return result;
        }
        return result;
    }


    /**
     * Integer.valueOf throws on a non-numeric code; that case, a missing field and a malformed
     * body all land in the catch and are only logged.
     */
    public static void parserGoogleKeyJson(String body, Activity activity) {
        try {
            JSONObject json = new JSONObject(body);
            int code = Integer.valueOf(json.getString("code"));

            if (code == 0) {
                JSONObject result = json.getJSONObject("result");
                String key = result.getString("key");

                // An empty key is not saved, so any previously stored googleKey stays in place.
                if (!TextUtils.isEmpty(key)) {
                    EGPreference.saveCfg(activity, "googleKey", key);
                }
            } else {
                EGUtil.log(TAG, "google key get fail");
            }

        } catch (Exception e) {
            e.printStackTrace();
            EGUtil.log(TAG, "google key get fail");
        }
    }


    /**
     * Stores every server-sent config pair in the config preference file; failures are logged or
     * swallowed and nothing is returned, so callers cannot tell whether the sync happened.
     */
    public static void parserSyncCfg(String body, Activity activity) {
        try {
            JSONObject json = new JSONObject(body);
            // Unlike the other parsers this uses getInt, which also accepts a numeric string such
            // as "0".
            int code = json.getInt("code");

            if (code != 0) {
                EGUtil.log(TAG, "parseCfg code " + code);
                return;
            }

            JSONObject result = json.getJSONObject("result");
            JSONArray pairs = result.getJSONArray("paramInfoList");
            // An empty parameter list is logged and leaves all existing config untouched.
            if (pairs == null || pairs.length() <= 0) {
                EGUtil.log(TAG, "parseCfg pairs null");
                return;
            }

            int len = pairs.length();
            for (int i = 0; i < len; i++) {
                // A pair that cannot be read is skipped, like an empty one, and the rest are saved.
                try {
                    JSONObject item = pairs.getJSONObject(i);

                    String key = item.getString("paramKey");
                    String value = item.getString("paramValue");
                    // Values arrive URL-encoded and are decoded as UTF-8 before saving; e.g.
                    // "a%20b" or "a+b" becomes "a b".
                    value = URLDecoder.decode(value, "UTF-8");

                    // Empty keys or values are skipped so an existing saved entry is not
                    // overwritten with a blank.
                    if (key == null || value == null || key.length() <= 0 || value.length() <= 0) {
                        continue;
                    }
                    EGPreference.saveCfg(activity, key, value);
                } catch (Exception e) {
                    EGUtil.log(TAG, "parseCfg pair " + i + " " + e);
                }
            }

        } catch (Exception e) {
        }
    }

    /**
     * The info object is cleared first, so every early return carries only a code and no user
     * fields.
     */
    public static EGUserInfo parserLoginJson(String body) {
        EGUserInfo info = new EGUserInfo();
        info.clear();

        // A null body is not checked here; it fails in the JSONObject constructor and ends as
        // SERVER_ERROR in the catch.
        if ("Disconnet".equals(body)) {
            info.code = StateCodeUtil.NO_NETWORK;
            return info;
        }

        try {
            JSONObject json = new JSONObject(body);

            info.code = EGUtil.str2Int(json.getString("code"), -1);
            // A non-zero server code is handed back as is, with no user fields filled in.
            if (info.code != 0)
                return info;

            JSONObject result = json.getJSONObject("result");
            JSONObject userinfo = result.getJSONObject("userinfo");

            // All userinfo fields except username are required; a missing one throws and the whole
            // login becomes a server error.
            String isBindEmail = userinfo.getString("isBindEmail");
            String isBindEgAccount = userinfo.getString("isBindEgAccount");
            String isRegistEvent = userinfo.getString("isRegistEvent");
            String isVisitor = userinfo.getString("isVisitor");
            String shortUid = userinfo.getString("shortUid");
            String longUid = userinfo.getString("uid");
            String account = null;
            if (userinfo.has("username")) {
                account = userinfo.getString("username");
            }
            String token = userinfo.getString("accessToken");

            // An empty shortUid returns code 0 with no user fields, so code 0 alone does not prove
            // a user was filled in.
            if (shortUid == null || shortUid.length() <= 0) {
                return info;
            }

            // An empty username is turned into null, so a caller has only one "no account" state
            // to test.
            if (TextUtils.isEmpty(account)) {
                account = null;
            }


            info.account = account;
            info.longUid = longUid;
            info.uid = shortUid;
            info.token = token;

            // Each flag is true only for the exact string "1"; "0", "true" or any other value
            // gives false.
            info.emailBound = (isBindEmail != null && isBindEmail.contentEquals("1"));
            info.accountBound = (isBindEgAccount != null && isBindEgAccount.contentEquals("1"));
            info.isRegistEvent = (isRegistEvent != null && isRegistEvent.contentEquals("1"));
            info.isVisitor = (isVisitor != null && isVisitor.contentEquals("1"));

        } catch (Exception e) {
            // Clearing drops any fields already set before the failure, so a half-filled user is
            // never returned.
            info.clear();
            info.code = StateCodeUtil.SERVER_ERROR;
        }

        return info;
    }


    /**
     * Same flow as parserLoginJson for a purchase: all three oneStoreGood fields are required, and
     * any missing one makes the purchase a SERVER_ERROR with cleared fields.
     */
    public static EGPayMgr.Purchase parserPurchaseJson(String body) {
        EGPayMgr.Purchase pro = new EGPayMgr.Purchase();
        pro.clear();

        if ("Disconnet".equals(body)) {
            pro.code = StateCodeUtil.NO_NETWORK;
            return pro;
        }

        try {
            JSONObject json = new JSONObject(body);
            pro.code = EGUtil.str2Int(json.getString("code"), -1);

            if (pro.code != 0)
                return pro;

            JSONObject result = json.getJSONObject("result");
            JSONObject goodInfo = result.getJSONObject("oneStoreGood");

            String egGoodsId = goodInfo.getString("egGoodsId");
            String pid = goodInfo.getString("oneStoreGoodsId");
            String pname = goodInfo.getString("oneStoreGoodsTitle");

            pro.mEGGoodsId = egGoodsId;
            pro.mPID = pid;
            pro.mPName = pname;

        } catch (Exception e) {
            pro.clear();
            pro.code = StateCodeUtil.SERVER_ERROR;
        }

        return pro;
    }

    /**
     * Returns true only when the body parses and its code is 0. A non-zero code shows a toast with
     * the message StateCodeUtil gives for that code. An empty body or a JSON error returns false
     * with no toast.
     */
    public static boolean parserGGJson(String body, Activity activity) {
        boolean isRet = false;
        int code = -1;
        if (!TextUtils.isEmpty(body) && !body.equals("")) {
            try {
                JSONObject json = new JSONObject(body);
                String codeStr = json.getString("code");
                code = EGUtil.str2Int(codeStr, -1);
            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            }
            if (code == 0) {
                isRet = true;
            } else {
                UiUtil.showToast(activity, StateCodeUtil.getStringByCode(activity, code));
            }


        }
        return isRet;
    }

    /**
     * The code is stored, but "result" and "ads" are read whatever the code is, so a non-zero
     * reply without them hits the catch and its code is replaced by SERVER_ERROR.
     */
    public static AdvInfo parseAdvJson(String body) {

        AdvInfo advInfo = new AdvInfo();
        List<String> idList = new ArrayList<>();
        advInfo.clrea();

        if (body == null) {
            advInfo.setCode(StateCodeUtil.SERVER_ERROR);
            return advInfo;
        } else {

            if ("Disconnet".equals(body)) {
                advInfo.setCode(StateCodeUtil.NO_NETWORK);
                return advInfo;
            }
        }

        try {
            JSONObject jsonObj = new JSONObject(body);
            int code = EGUtil.str2Int(jsonObj.getString("code"), -1);
            advInfo.setCode(code);

            JSONObject result = jsonObj.getJSONObject("result");
            JSONArray jsonArray = result.getJSONArray("ads");

            // The raw ads array is kept so jsonForm can send it back unchanged.
            advInfo.setJsonArray(jsonArray);

            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    // Every ad entry needs an "id"; ids are collected in array order, and one
                    // missing id fails the whole parse.
                    JSONObject obj = jsonArray.getJSONObject(i);
                    String id = obj.getString("id");
                    idList.add(id);
                }
                advInfo.setIdList(idList);
            }


        } catch (JSONException e) {
            e.printStackTrace();
            advInfo.clrea();
            advInfo.setCode(StateCodeUtil.SERVER_ERROR);
        }
        return advInfo;


    }

    /**
     * Builds a two-element outer array of the stored ads array and the advIdMap keys, ignoring the
     * map's values; e.g. ads [{"id":"7"}] with map {"a":"x"} gives [[{"id":"7"}],["a"]].
     */
    public static String jsonForm(AdvInfo advInfo, Map<String, String> advIdMap) {

        JSONArray jsonArray = new JSONArray();
        jsonArray.put(advInfo.getJsonArray());
        EGUtil.log(TAG, "advInfo.getJsonArray()..." + advInfo.getJsonArray());

        JSONArray advIdJsonArray = new JSONArray();
        for (String key : advIdMap.keySet()) {
            advIdJsonArray.put(key);
        }

        jsonArray.put(advIdJsonArray);

        EGUtil.log(TAG, "jsonForm..." + jsonArray.toString());

        return jsonArray.toString();
    }

    /**
     * Fills the map obtained from info.getBindInfoMap with every bind_info entry and sets it back
     * on info. Unlike most parsers, an empty body also counts as a server error here.
     */
    public static BindInfo parseBindInfoJson(String body) {

        BindInfo info = new BindInfo();
        Map<String, String> bindInfoMap = info.getBindInfoMap();

        if (body == null || "".equals(body)) {
            info.setCode(StateCodeUtil.SERVER_ERROR);
            return info;

        } else {
            if ("Disconnet".equals(body)) {
                info.setCode(StateCodeUtil.NO_NETWORK);
                return info;
            }
        }

        try {
            JSONObject jsonObject = new JSONObject(body);
            int code = EGUtil.str2Int(jsonObject.getString("code"), -1);
            info.setCode(code);

            // A non-zero code returns with the map untouched; so does code 0 when "result" is
            // absent.
            if (code != 0)
                return info;

            if (jsonObject.has("result")) {
                JSONObject result = jsonObject.getJSONObject("result");
                JSONObject bindInfo = result.getJSONObject("bind_info");

                if (bindInfo != null) {

                    Iterator<String> keys = bindInfo.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        String val = bindInfo.getString(key);
                        bindInfoMap.put(key, val);
                    }
                    info.setBindInfoMap(bindInfoMap);
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
            info.setCode(StateCodeUtil.SERVER_ERROR);
            return info;
        }


        return info;
    }

    /**
     * Serialises only the map's keys into a JSON array, dropping the values; e.g. {"o1":"cp1"}
     * gives ["o1"].
     */
    public static String jsonFromOrderId(Map<String, String> orderIdCpMap) {

        JSONArray jsonArray = new JSONArray();

        for (String key : orderIdCpMap.keySet()) {
            jsonArray.put(key);
        }

        EGUtil.log(TAG, "jsonFromOrderId..." + jsonArray.toString());

        return jsonArray.toString();
    }

    /**
     * Maps each order id to true when its status string is exactly "50" and to false for any other
     * status. The "Disconnet" body, an empty body, a non-zero code or a parse error all yield an
     * empty map. An error partway through keeps the entries already added.
     */
    public static Map<String, Boolean> parseCheckOrderJson(String body) {

        Map<String, Boolean> orderStatMap = new HashMap<>();

        if (!"Disconnet".equals(body)) {

            if (body == null || "".equals(body) || TextUtils.isEmpty(body))
                return orderStatMap;

            try {
                JSONObject jsonObject = new JSONObject(body);
                int code = EGUtil.str2Int(jsonObject.getString("code"), -1);

                if (code != 0)
                    return orderStatMap;

                JSONObject result = jsonObject.getJSONObject("result");
                JSONObject orderStat = result.getJSONObject("order_status");

                if (orderStat != null) {

                    Iterator<String> keys = orderStat.keys();
                    while (keys.hasNext()) {
                        String orderId = keys.next();
                        String stat = orderStat.getString(orderId);
                        boolean isFailure = (stat != null && "50".equals(stat)) ? true : false;

                        orderStatMap.put(orderId, isFailure);
                    }
                }


            } catch (JSONException e) {
                e.printStackTrace();

            }
        }

        return orderStatMap;
    }

    /**
     * Returns total_count from the "summary" object, or -1 for a null body, a reply without
     * summary, or a parse error.
     */
    public static int parseFbFriendsCount(String body) {
        int count = -1;
        if (body == null)
            return count;

        try {
            JSONObject object = new JSONObject(body);
            if (object.has("summary")) {
                JSONObject summary = object.getJSONObject("summary");
                count = summary.getInt("total_count");
            }

        } catch (JSONException e) {
            e.printStackTrace();
            count = -1;
        }

        return count;
    }

    /**
     * Failure is signalled in-band by a FriendsInfo whose fbId is "-1" at index 0. Friends may sit
     * under "invitable_friends" or at the top level. If the third friend lacks a picture, the list
     * becomes [marker, friend1, friend2], and fb_ids may already hold the first two ids.
     */
    public static List<FriendsInfo> parseFbInvitableFriend(String body, boolean isInstallApp) {

        List<FriendsInfo> fbIdList = new ArrayList<>();
        FriendsInfo info = new FriendsInfo();

        if (body == null) {
            info.setFbId("-1");
            fbIdList.add(0, info);

            return fbIdList;
        }

        try {

            JSONObject object = new JSONObject(body);

            if (object.has("invitable_friends")) {
                JSONObject friendsJson = object.getJSONObject("invitable_friends");
                parseFriInstall(isInstallApp, fbIdList, info, friendsJson);
            } else {
                parseFriInstall(isInstallApp, fbIdList, info, object);
            }


        } catch (JSONException e) {
            e.printStackTrace();

            info.setFbId("-1");
            fbIdList.add(0, info);

            return fbIdList;
        }

        return fbIdList;
    }

    /**
     * A missing "data" array adds the "-1" marker, while a present but empty array leaves the list
     * empty with no marker.
     */
    private static void parseFriInstall(boolean isInstallApp, List<FriendsInfo> fbIdList, FriendsInfo info, JSONObject friendsJson) throws JSONException {
        if (friendsJson.has("data")) {

            JSONArray data = friendsJson.getJSONArray("data");

            if (data != null) {
                parseFriendsData(fbIdList, data, isInstallApp);
            }

        } else {
            info.setFbId("-1");
            fbIdList.add(0, info);
        }
    }

    /**
     * Each friend needs id, name and picture.data.url; one missing field throws out of the loop,
     * and the caller handles it after earlier friends were already added.
     */
    private static void parseFriendsData(List<FriendsInfo> fbIdList, JSONArray data, boolean isInstallApp) throws JSONException {
        int length = data.length();
        if (length > 0) {
            for (int i = 0; i < length; i++) {
                FriendsInfo friendsInfo = new FriendsInfo();
                JSONObject friendJson = data.getJSONObject(i);
                String fbId = friendJson.getString("id");
                String nickName = friendJson.getString("name");
                JSONObject picture = friendJson.getJSONObject("picture");
                JSONObject picData = picture.getJSONObject("data");
                String url = picData.getString("url");
                friendsInfo.setFbId(fbId);
                friendsInfo.setFbNickName(nickName);
                friendsInfo.setPictureUrl(url);
                friendsInfo.setInstallApp(isInstallApp);
                fbIdList.add(friendsInfo);

                if (isInstallApp) {
                    // Installed-app friend ids are appended to the shared Fb.getInstance().fb_ids
                    // list; this method does not clear it first.
                    Fb.getInstance().fb_ids.add(fbId);
                }
            }
        }
    }

    /**
     * Keeps the list order; e.g. ["1","2"] is emitted as ["1","2"].
     */
    public static String jsonFromFbId(List<String> fbIdList) {

        JSONArray jsonArray = new JSONArray();

        for (String fbId : fbIdList) {
            jsonArray.put(fbId);
        }

        EGUtil.log(TAG, "jsonFromFbId..." + jsonArray.toString());

        return jsonArray.toString();
    }

    /**
     * Builds a map from each fbIdMapCpUid key to its value; the "Disconnet" body, an empty body, a
     * non-zero code or a parse error give an empty map, and a mid-loop error keeps entries already
     * added.
     */
    public static Map<String,String> parseGetFbCpUid(String body) {

        Map<String,String> fbCpUIdMap = new HashMap<>();

        if ("Disconnet".equals(body)
                || body == null || "".equals(body) || TextUtils.isEmpty(body)) {

            return fbCpUIdMap;
        }

        try {
            JSONObject jsonObject = new JSONObject(body);

            int code = EGUtil.str2Int(jsonObject.getString("code"), -1);

            if (code != 0)
                return fbCpUIdMap;

            JSONObject result = jsonObject.getJSONObject("result");
            JSONObject fbCpUid = result.getJSONObject("fbIdMapCpUid");

            if (fbCpUid != null) {
                Iterator<String> keys = fbCpUid.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    String val = fbCpUid.getString(key);
                    fbCpUIdMap.put(key,val);
                }
            }

        }catch (JSONException e) {
            e.printStackTrace();

        }
        return fbCpUIdMap;
    }

    /**
     * The code is copied from the server. A code-0 reply takes finalUrl when present and otherwise
     * leaves the url unset. A code-0 reply without "result" becomes SERVER_ERROR.
     */
    public static ActInfo parseActPage(String body) {
        ActInfo actInfo = new ActInfo();

        if ("Disconnet".equals(body)) {
            actInfo.setCode(StateCodeUtil.NO_NETWORK);
            return actInfo;
        }

        if (body == null) {
            actInfo.setCode(StateCodeUtil.SERVER_ERROR);
            return actInfo;
        }

        try {
            JSONObject jsonObject = new JSONObject(body);

            int code = EGUtil.str2Int(jsonObject.getString("code"), -1);

            actInfo.setCode(code);

            if (code != 0){
                return actInfo;
            }

            JSONObject result = jsonObject.getJSONObject("result");

            if (result.has("finalUrl")) {
                actInfo.setUrl(result.getString("finalUrl"));
            }

        } catch (JSONException e) {
            e.printStackTrace();

            actInfo.setCode(StateCodeUtil.SERVER_ERROR);
        }

        return actInfo;
    }

    /**
     * Copies each map entry into a JSON object; a put that throws, for example for a non-finite
     * Double, is logged and only that key is skipped.
     */
    public static String parseMapJSON(Map<String,Object> map) {
        JSONObject obj = new JSONObject();
        for (String key : map.keySet()) {
            try {
                obj.put(key,map.get(key));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return obj.toString();
    }
}
