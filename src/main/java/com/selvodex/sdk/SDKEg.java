/*
 * Connects a Cocos2d-x Lua game to the EGSDK account, payment, binding and advertising SDK and to
 * Facebook sharing and event logging, through one lazily created instance. Lua calls the static
 * entry points with a Lua function handle, and the matching start method stores that handle in a
 * per-operation field before calling the SDK. The SDK callback turns its result code into a short
 * string such as suc, cancel or fail and passes it to the matching result method. That method
 * calls the Lua function, releases it and resets the field to -1. init must run first because it
 * stores the Activity and registers the login callback.
 */
package com.selvodex.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.rensara.enyxtd.R;
import com.rensara.sdk.api.EGSDK;
import com.rensara.sdk.third.facebook.Fb;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONArray;
import org.json.JSONObject;

public class SDKEg {
    private Activity mActivity = null;
    private static SDKEg _sEgSdkInstance = null;
    private static int reqQuitGameCallbackId;

    /**
     * Each field holds the Lua function handle of one pending operation, or -1 when none is
     * pending; init resets every one of them to -1.
     */
    private int loginCallbackId,logoutCallbackId,bindCallbackId,payCallbackId,shareCallbackId,advCallbackId;
    public String roleid,serverId,serverName,rolename,roleLevel,vipLevel;
    /**
     * Written by the background task in readGoogleAAId and read from other threads, so it is
     * volatile. It stays null until the lookup finishes, and also if the lookup fails.
     */
    private volatile String mAdverID = null;
    /**
     * Set by a successful login; getUserInfo returns error while it is still null.
     */
    public EGSDK.UserInfo egUserInfo;

    /**
     * Created on first use with no locking, so first use is expected on a single thread.
     */
    public static SDKEg getInstance() {
        if (_sEgSdkInstance == null) {
            _sEgSdkInstance = new SDKEg();
        }
        return _sEgSdkInstance;
    }

    /**
     * Stores the user info for getUserInfo and builds the string the Lua login callback receives
     * as uid;token;uid, so cp_uid 42 with token abc gives 42;abc;42.
     */
    public String UserInfoTostring(EGSDK.UserInfo userInfo) {
        String suid = userInfo.cp_uid;
        String token = userInfo.cp_token;
        egUserInfo=userInfo;
        return suid + ";" + token + ";" + suid;
    }

    public void init(Activity activity, Bundle savedInstanceState) {
        mActivity = activity;
        loginCallbackId = -1;
        logoutCallbackId = -1;
        bindCallbackId = -1;
        payCallbackId = -1;
        shareCallbackId = -1;
        shareCallbackId = -1;
        advCallbackId = -1;
        reqQuitGameCallbackId = -1;

        // The ids come from string resources of the activity held by Cocos2dxHelper, not from the
        // activity parameter.
        String appid = Cocos2dxHelper.getActivity().getResources().getString(R.string.eg_appid);
        String appkey = Cocos2dxHelper.getActivity().getResources().getString(R.string.eg_appkey);
        String channelid = Cocos2dxHelper.getActivity().getResources().getString(R.string.eg_channelid);
        EGSDK.getInstance().init(mActivity, appid, appkey,channelid, savedInstanceState);

        // One callback serves login, account switch and logout, because EGSDK reports all of them
        // through it.
        EGSDK.getInstance().setLoginCallback(new EGSDK.LoginCallback() {
            @Override
            public void onLoginResult(int code, EGSDK.UserInfo userInfo) {
                // 0 = success, 1 = cancel, 3 = logout
                if (code == EGSDK.EG_CODE_SUCCESS) {
                    String userInfoStr = UserInfoTostring(userInfo);
                    loginSDKResult(userInfoStr);
                } else {
                    // A logout reported here follows the logout path; if no logout handle is
                    // pending, logoutSDKResult asks Lua to quit the user.
                    if(code == EGSDK.EG_CODE_USER_LOGOUT){
                        logoutSDKResult("suc");
                    } else {
                        String codeStr = "fail";
                        if (EGSDK.EG_CODE_CANCEL==code) {
                            codeStr = "cancel";
                        }

                        // A failure or cancel goes to the pending login request first and
                        // otherwise to the pending logout request; if neither handle is positive,
                        // nothing is reported.
                        if(loginCallbackId != -1 && loginCallbackId > 0){
                            loginSDKResult(codeStr);
                        } else if(logoutCallbackId != -1 && logoutCallbackId > 0){
                            logoutSDKResult(codeStr);
                        }
                    }
                }
            }
        });
        
        // Starts the advertising-id lookup in the background, so getGoogleAAId may still return
        // null just after init.
        readGoogleAAId();
    }
    
    protected void getSelfAdverID2(){
    	try {
			// getAdvertisingIdInfo blocks and must not run on the main thread; readGoogleAAId does
			// the same lookup on a worker thread.
			AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(mActivity);
			mAdverID = info.getId();
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    protected void readGoogleAAId(){
        // The activity is captured now, so the task still uses this activity if mActivity changes
        // before the task runs.
        final Activity _tmpActivity = mActivity;
        ExecutorService singleThreadExecutor = Executors.newSingleThreadExecutor();
        // The blocking id lookup runs on its own single worker thread, off the calling thread.
        singleThreadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(_tmpActivity);
                    mAdverID = info.getId();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
       
    }
    
    public String getGoogleAAId(){
    	return mAdverID;
    }

    /**
     * Style "1" starts a fresh login and "2" switches accounts. Any other value stores the handle
     * but starts nothing, so that handle stays pending.
     */
    public void startLogin(int callbackId,String loginStyle){
        loginCallbackId = callbackId;
        if("1".equals(loginStyle)){
            EGSDK.getInstance().login();
        } else if("2".equals(loginStyle)) {
            EGSDK.getInstance().switchAccount();
        }
    }

    public void startLogout(int callbackId){
        logoutCallbackId = callbackId;
        EGSDK.getInstance().egLogout();
    }

    public void startBind(int callbackId,String bindType){
        bindCallbackId = callbackId;
        EGSDK.getInstance().bindingUser(bindType, new EGSDK.BindindCallback() {
            @Override
            public void onBindResult(int code, EGSDK.UserInfo userInfo) {
                // 0 = success, 4 = e-mail bound, 1 = cancel
                if(code == EGSDK.EG_CODE_SUCCESS || code == EGSDK.EG_BIND_EMAIL_SUCESS) {
                    // Plain success and a completed e-mail binding both report suc to Lua.
                    bindSDKResult("suc");
                } else if(code == EGSDK.EG_CODE_CANCEL) {
                    bindSDKResult("cancel");
                } else {
                    bindSDKResult("fail");
                }
            }
        });
    }

    public void startOpenEgCenter(){
        EGSDK.getInstance().openUCenter();
    }

    public void startPay(int callbackId,String payInfo){
        payCallbackId = callbackId;
        try {
            JSONObject json = new JSONObject(payInfo);
            // This map compares keys by reference, so each distinct literal below is a separate
            // entry.
            Map<String, String> parms = new IdentityHashMap<String, String>();
            // Game JSON fields are renamed to SDK keys; for example, orderId is sent as
            // pay_description. If any field is missing, getString throws and the catch reports
            // error.
            parms.put("goods_id", json.getString("productId"));
            parms.put("goods_name", json.getString("productName"));
            parms.put("role_id", json.getString("roleId"));
            parms.put("server_id", json.getString("serverId"));
            parms.put("role_level", json.getString("rolelevel"));
            parms.put("pay_description", json.getString("orderId"));
            parms.put("notify_cp_url", json.getString("notifyUrl"));
            EGSDK.getInstance().pay(parms, new EGSDK.PayCallback() {
                @Override
                public void onPayResult(int code) {
                    // Codes other than these three send nothing, which leaves the pay handle
                    // pending.
                    if(code == EGSDK.EG_CODE_SUCCESS) {
                        paySDKResult("suc");
                    } else if(code == EGSDK.EG_CODE_CANCEL){
                        paySDKResult("cancel");
                    } else if(code == EGSDK.EG_CODE_FAIL) {
                        paySDKResult("fail");
                    }
                }
            });
        } catch (Exception e) {
            // Covers invalid JSON, a missing field, or an exception thrown synchronously by pay.
            paySDKResult("error");
        }
    }

    public void realCallShare(int callbackId,String shareinfo){
        shareCallbackId = callbackId;
        // Only this exact literal selects a screenshot share; any other string is shared as a URL
        // through feed.
        if ("sceenShare".equals(shareinfo)){
            Fb.getInstance().screenShotToShare(mEGFBFeedCallback);
        } else {
            Map<String,String> map = new IdentityHashMap<String,String>();
            map.put("Url",shareinfo);
            Fb.getInstance().feed(map,mEGFBFeedCallback);
        }
    }

    public void startCallShare(int callbackId,String shareinfo){
        realCallShare(callbackId,shareinfo);
    }

    public void startLogFbEvent(String eventtype,String value){
        if ("purchase".equals(eventtype)){
            try {
                JSONObject json = new JSONObject(value);
                double price = json.getDouble("price");
                String currency = json.getString("currencyType");
                // getString never yields null, so in practice only an empty currency falls back to
                // USD.
                if (currency == null || "".equals(currency)){
                    currency = "USD";
                }
                Fb.getInstance().logPurchase(price,currency);
            }catch(Exception e){

            }
        } else if ("level".equals(eventtype)) {
            // This branch has no try, so a non-numeric level propagates to the caller instead of
            // being ignored as in the purchase branch.
            int level = Integer.parseInt(value);
            Fb.getInstance().loggerLevel(level);
        } else if ("guide".equals(eventtype)) {
            Fb.getInstance().loggerTutorial();
        } else {
            // Any other event type is logged as a plain event named by value, and eventtype is
            // dropped.
            Fb.getInstance().logEvent(value);
        }
    }

    /**
     * Only code 1 (no advertisement) is reported back; any other code leaves the advertise handle
     * pending.
     */
    public void startOpenAdvertise(int callbackId){
        advCallbackId = callbackId;
        EGSDK.getInstance().openAdvertise(mActivity, new EGSDK.LoadWebCallback() {
            @Override
            public void onLoadWebResult(int code) {
                // 1 = no advertisement available
                if(code == 1) {
                    openAdvResult("nilAdv");
                }
            }
        });
    }

    /**
     * Feed codes map as 0 to suc, -1 to fail, and -2, -3 and -4 to cancel. Any other code reports
     * nothing and the share handle stays pending.
     */
    Fb.FeedCallback mEGFBFeedCallback = new Fb.FeedCallback() {
        @Override
        public void onFeedResult(int errorCode) {
            if(errorCode == 0) {
                shareSDKResult("suc");
            } else if(errorCode == -1) {
                shareSDKResult("fail");
            } else if(errorCode == -2) {
                shareSDKResult("cancel");
            } else if(errorCode == -3) {
                shareSDKResult("cancel");
            } else if(errorCode == -4) {
                shareSDKResult("cancel");
            }
        }
    };

    private void setSDKServerId(String serverId,String serverName) {
        // Logs at error level, so the server id shows up under default log filters.
        Log.e("SDKefun",String.format("serverId:%s",serverId));
        this.serverId = serverId;
        this.serverName = serverName;
    }

    protected void doSdkGetUserInfoByCP(String uid,String sign,String timestamp,String roleId, String roleName, String roleLevel, String roleVipLevel, String serverId,String serverName,String isCreate) {
        this.roleLevel = roleLevel;
        this.rolename = roleName;
        this.roleid = roleId;
        this.vipLevel = roleVipLevel;
        // roleLevel must be a decimal integer string; for example, "12" becomes 12, while "" or
        // "abc" throws NumberFormatException back to submitRoleData.
        loginRoleFeedBack(roleId,Integer.valueOf(this.roleLevel));
    }

    public void loginRoleFeedBack(String roleId,Integer level){
    }

    public void logoutFromSDK() {
        // Calls the global Lua function quitUser with an empty string; the Lua side decides how to
        // quit.
        org.cocos2dx.lib.Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("quitUser", "");
    }

    private void loginSDKResult(String msg){
        // Delivers only when a handle of 0 or more is pending, and a null message becomes an empty
        // string. Releasing the handle and resetting it to -1 means a second result for the same
        // request is dropped.
        if(loginCallbackId != -1 && loginCallbackId >= 0) {
            if(msg == null){
                msg = "";
            }

            org.cocos2dx.lib.Cocos2dxLuaJavaBridge.callLuaFunctionWithString(loginCallbackId, msg);
            org.cocos2dx.lib.Cocos2dxLuaJavaBridge.releaseLuaFunction(loginCallbackId);
            loginCallbackId = -1;
        } else {
            loginCallbackId = -1;
        }
    }

    private void logoutSDKResult(String msg){
        if(logoutCallbackId != -1 && logoutCallbackId >= 0) {
            if(msg == null){
                msg = "";
            }
            org.cocos2dx.lib.Cocos2dxLuaJavaBridge.callLuaFunctionWithString(logoutCallbackId, msg);
            org.cocos2dx.lib.Cocos2dxLuaJavaBridge.releaseLuaFunction(logoutCallbackId);
            logoutCallbackId = -1;
        } else {
            // With no pending logout request, the logout came from the SDK itself, so Lua is told
            // to quit the user.
            logoutCallbackId = -1;
            logoutFromSDK();
        }
    }

    private void bindSDKResult(String msg){
        if(bindCallbackId != -1 && bindCallbackId >= 0) {
            if(msg == null){
                msg = "";
            }

            org.cocos2dx.lib.Cocos2dxLuaJavaBridge.callLuaFunctionWithString(bindCallbackId, msg);
            org.cocos2dx.lib.Cocos2dxLuaJavaBridge.releaseLuaFunction(bindCallbackId);
            bindCallbackId = -1;
        } else {
            bindCallbackId = -1;
        }
    }

    private void paySDKResult(String msg){
        if(payCallbackId != -1 && payCallbackId >= 0) {
            if(msg == null){
                msg = "";
            }

            org.cocos2dx.lib.Cocos2dxLuaJavaBridge.callLuaFunctionWithString(payCallbackId, msg);
            org.cocos2dx.lib.Cocos2dxLuaJavaBridge.releaseLuaFunction(payCallbackId);
            payCallbackId = -1;
        } else {
            payCallbackId = -1;
        }
    }

    private void shareSDKResult(String msg){
        if(shareCallbackId != -1 && shareCallbackId >= 0) {
            if(msg == null){
                msg = "";
            }

            org.cocos2dx.lib.Cocos2dxLuaJavaBridge.callLuaFunctionWithString(shareCallbackId, msg);
            org.cocos2dx.lib.Cocos2dxLuaJavaBridge.releaseLuaFunction(shareCallbackId);
            shareCallbackId = -1;
        } else {
            shareCallbackId = -1;
        }
    }

    private void openAdvResult(String msg){
        if(advCallbackId != -1 && advCallbackId >= 0) {
            if(msg == null){
                msg = "";
            }

            org.cocos2dx.lib.Cocos2dxLuaJavaBridge.callLuaFunctionWithString(advCallbackId, msg);
            org.cocos2dx.lib.Cocos2dxLuaJavaBridge.releaseLuaFunction(advCallbackId);
            advCallbackId = -1;
        } else {
            advCallbackId = -1;
        }
    }

    //外部函数
    public static void login(int callbackId) {
        // Lua calls these static entry points. Each one goes through the singleton, so it relies
        // on the state that init set up.
        SDKEg.getInstance().startLogin(callbackId,"1");
    }

    public static void switchEg(int callbackId) {
        SDKEg.getInstance().startLogin(callbackId,"2");
    }

    public static void logout(int callbackId) {
        SDKEg.getInstance().startLogout(callbackId);
    }

    public static void bindEg(int callbackId,String bindType) {
        SDKEg.getInstance().startBind(callbackId,bindType);
    }

    public static void openEgCenter() {
        SDKEg.getInstance().startOpenEgCenter();
    }

    public static void pay(int callbackId, String payInfo) {
        SDKEg.getInstance().startPay(callbackId,payInfo);
    }

    //分享
    public static void callShare(int callbackId,String content){
        // Shares the real share path with realCallShare; content is either the screenshot keyword
        // or a URL.
        SDKEg.getInstance().startCallShare(callbackId,content);
    }

    public static void logFbEvent(String eventtype,String value){
        SDKEg.getInstance().startLogFbEvent(eventtype,value);
    }

    public static void exit() {
    }

    //打开广告
    public static void openAdvertise(int callbackId) {
        SDKEg.getInstance().startOpenAdvertise(callbackId);
    }

    // 设置区服
    public static void setServerId(String serverid, String serverName) {
        SDKEg.getInstance().setSDKServerId(serverid, serverName);
    }

    // 提交角色信息
    public static void submitRoleData(
            String userID,
            String userName,
            String roleID,
            String roleName,
            String roleLevel,
            String zoneID,
            String zoneName,
            String dataType,
            String ext,
            String vipLevel
    ) {
        // Arguments go to the callee's parameters of the same meaning (it has no sign or timestamp
        // from here), so the level read there comes from this method's roleLevel.
        SDKEg.getInstance().doSdkGetUserInfoByCP(userID, "", "", roleID, roleName, roleLevel, vipLevel, zoneID, zoneName, dataType);
    }

    public void onActivityResult(int arg0, int arg1, Intent arg2) {
        // Forwards the result so EGSDK can finish flows such as login or payment that returned
        // through another activity.
        EGSDK.getInstance().onActivityResult(arg0, arg1, arg2);
    }

    public void onSaveInstanceState(Bundle arg0) {
        EGSDK.getInstance().onSaveInstanceState(arg0);
    }

    public void onStart() {
        EGSDK.getInstance().onStart();
    }

    public void onResume() {
        // Passing null makes TalkingData replay the last account JSON stored by setAccountData, so
        // the account is set again on every resume; nothing happens if none was stored.
        SDKTalkingdata.getInstance();
        SDKTalkingdata.setAccountData(null);

        EGSDK.getInstance().onResume();
    }

    public void onDestroy() {
        EGSDK.getInstance().destroy();
    }

    public void onPause() {
        EGSDK.getInstance().onPause();
    }

    public void onStop() {
        EGSDK.getInstance().onStop();
    }

    public static String getUserInfo() {
        // Returns a JSON string with suid, stoken and the two binding flags, plus bindTypeList
        // when that list exists. It returns error before any login or if building the JSON fails.
        EGSDK.UserInfo info = SDKEg.getInstance().egUserInfo;
        if (info == null) {
            return "error";
        }
        try{
            JSONObject json = new JSONObject();

            json.put("suid", info.cp_uid);
            json.put("stoken", info.cp_token);
            json.put("isBindEg", info.is_account_bound);
            json.put("isBindEmail", info.is_email_bound);
            if (info.bound_type_list != null) {
                json.put("bindTypeList", new JSONArray(info.bound_type_list));
            }
            return json.toString();
        }catch(Exception e) {
            return "error";
        }
    }
}
