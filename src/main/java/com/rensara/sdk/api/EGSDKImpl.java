/*
 * Singleton behind EGSDK that holds the session state: the game activity, app id, channel id and
 * the game's login callback. init stores these and increments a saved counter. It starts Facebook,
 * Google and Firebase, requests the Google key and sync config, and builds mLoginCallbackHook.
 * Every login path hands that one internal callback to the managers. On success the hook fetches
 * bind info before telling the game, and notifyCpLoginCallback turns EGUserInfo plus that bind
 * info into EGSDK.UserInfo. init must run before any method that uses mActivity.
 */
package com.rensara.sdk.api;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.rensara.sdk.bean.BindInfo;
import com.rensara.sdk.bean.EGUserInfo;
import com.rensara.sdk.mgr.EGCallback;
import com.rensara.sdk.mgr.EGLoginBindMgr;
import com.rensara.sdk.mgr.EGLoginMgr;
import com.rensara.sdk.mgr.EGPayMgr;
import com.rensara.sdk.mgr.EGSDKMgr;
import com.rensara.sdk.mgr.NetWorkMgr;
import com.rensara.sdk.third.facebook.FbAppEvent;
import com.rensara.utils.EGPreference;
import com.rensara.utils.EGUtil;
import com.rensara.utils.PermissionUtils;
import com.rensara.utils.RUtils;
import com.rensara.utils.StateCodeUtil;
import com.rensara.utils.UiUtil;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

public class EGSDKImpl {

    private static final String TAG = "EGSDKImpl";
    private static EGSDKImpl mInstance;
    /**
     * Static, so it survives destroy clearing mInstance, unlike CHANNEL_ID and mActivity on the
     * fresh instance.
     */
    private static String APPID;
    private EGSDK.LoginCallback mCPLoginCallback;

    public  String CHANNEL_ID;

    private Activity mActivity;

    public static EGSDKImpl getInstance() {
        if (mInstance == null) {
            mInstance = new EGSDKImpl();
        }
        return mInstance;
    }


    public EGUserInfo getUserInfo()
    {
      return    EGLoginMgr.getInstance().getUserInfo();
    }

    public void init(Activity activity, String appkey, String channelId) {

        EGUtil.log(TAG, "init  sdk channelId = " + channelId);
        // Incremented on every init, including the re-init from onPermissionResume.
        int count = EGPreference.getAdCount(activity);
        count = count + 1;
        EGPreference.setAdCount(activity, count);
        APPID = appkey;
        mActivity = activity;
        CHANNEL_ID = channelId;
        EGUtil.getDeviceAdidByInit(mActivity);

        //facebook初始化
        com.rensara.sdk.third.facebook.Fb.getInstance().init(mActivity);
        // Rebuilt on each init; login methods called before init pass a null hook to the managers.
        mLoginCallbackHook = new EGCallback.LoginCallback() {

            @Override
            public void onLoginResult(final int code, final EGUserInfo user) {

                UiUtil.dissmissLoading(mActivity);
                if (code == EGSDK.EG_CODE_SUCCESS) {
                    EGLoginMgr.getInstance().setAutoLogin(true);
                    if (user != null && user.isRegistEvent) {
                        FbAppEvent.logRegEventByType(user);
                    }

                    EGLoginBindMgr.getInstance().chOldDeviceId2AdId(user, mActivity);
                    EGLoginBindMgr.getInstance().countGuestLogin(user, mActivity);
                    // The game is told only after doGetBindInfo answers, and the bind-info code
                    // replaces the login code. So a successful login whose bind-info request fails
                    // reaches the game as that failure code.
                    UiUtil.showLoading(mActivity);
                    NetWorkMgr.getInstance().doGetBindInfo(new EGCallback.BindInfoCallback() {
                        @Override
                        public void onBindInfoResult(int code, BindInfo bindInfo) {
                            EGUtil.log(TAG, ("bind info ..." + code));
                            UiUtil.dissmissLoading(mActivity);
                            if (code == 0) {
                                // Stored only on code 0; after a failed fetch, the previously
                                // stored bind info remains.
                                EGLoginBindMgr.getInstance().mBindInfo = bindInfo;
                            } else {
                                UiUtil.showToast(mActivity, StateCodeUtil.getStringByCode(mActivity, code));
                            }
                            notifyCpLoginCallback(code, user);
                        }
                    });

                } else if (code == EGSDK.EG_CODE_USER_LOGOUT) {
                    EGLoginMgr.getInstance().setAutoLogin(false);
                    notifyCpLoginCallback(code, user);

                } else {
                    EGLoginMgr.getInstance().setAutoLogin(false);
                    // Other codes turn off auto-login and reopen the login flow, then report the
                    // failure to the game.
                    EGSDKImpl.getInstance().login();
                    notifyCpLoginCallback(code,user);
                }
            }
        };
        NetWorkMgr.getInstance().doGetGoogleKey(CHANNEL_ID, APPID, mActivity);
        NetWorkMgr.getInstance().doGetSyncCfg(CHANNEL_ID, APPID, mActivity);

        com.rensara.sdk.third.google.Gp.getInstance().init(mActivity);

        com.rensara.sdk.third.firebase.Firebase.getInstance().initFirebase(mActivity);

        EGSDKMgr.getInstance().isOldGame = EGUtil.getMetaDataBool(mActivity, "isOldGame");

    }

    private EGCallback.LoginCallback mLoginCallbackHook;

    /**
     * Does nothing, including the welcome screen, when the game set no callback. Type "2" takes
     * the nickname from Facebook's last user and "4" from Google's; other types leave
     * thirdNickName untouched.
     */
    private void notifyCpLoginCallback(int code, EGUserInfo user) {
        if (mCPLoginCallback != null) {
            if(user!=null && user.thirdAccountType!= null) {
                if (user.thirdAccountType.contentEquals("2")) {
                    user.thirdNickName = com.rensara.sdk.third.facebook.Fb.getInstance().mLastUser != null ? com.rensara.sdk.third.facebook.Fb.getInstance().mLastUser.Name : null;
                } else if (user.thirdAccountType.contentEquals("4")) {
                    user.thirdNickName = com.rensara.sdk.third.google.Gp.getInstance().mLastUser != null ? com.rensara.sdk.third.google.Gp.getInstance().mLastUser.Name : null;
                }
            }
            // 显示登录成功界面
            EGSDKMgr.getInstance().showWelcome(code, user);
            // Uses whatever bind info EGLoginBindMgr holds now, which on logout or failure paths
            // was not fetched for this call.
            EGSDK.UserInfo cpUserInfo = getCPUserInfo(user, EGLoginBindMgr.getInstance().mBindInfo);
            mCPLoginCallback.onLoginResult(code, cpUserInfo);
        }
    }


    void requestPermission(Activity activity, String[] per) {

        if (!PermissionUtils.hasSelfPermissions(activity, per)) {
            egRequestPermission(activity, per);
        }
    }


    private void egRequestPermission(Activity activity, String[] per) {
        EGSDKMgr.getInstance().requestPermission(activity, per);
    }

    void onRequestPermissionsResult(Activity activity, int requestCode,
                                    @NonNull String[] permissions,
                                    @NonNull int[] grantResults, EGSDK.PermissionResultCallback cb) {
        EGSDKMgr.getInstance().onRequestPermissionsResult(activity, requestCode, permissions, grantResults, cb);
    }

    /**
     * Acts only while showPerDialog is 1. If granted, it dismisses the dialog, resets the flag to
     * -1, reruns init with the stored activity, app id and channel, and reports 0. If not granted,
     * it replaces the dialog with a new resume dialog. Any other flag value does nothing.
     */
    void onPermissionResume(String[] per) {
        boolean isPassPer = PermissionUtils.hasSelfPermissions(mActivity, per);
        if (isPassPer && EGSDKMgr.showPerDialog == 1) {
            if (EGSDKMgr.cpResumeDialog != null)
                EGSDKMgr.cpResumeDialog.dismiss();
            // Resume
            EGSDKMgr.showPerDialog = -1;
            init(mActivity, APPID, CHANNEL_ID);
            if (EGSDKMgr.getInstance().permissionResultCallback != null)
                EGSDKMgr.getInstance().permissionResultCallback.onPermissionResult(0);
        } else if (!isPassPer && EGSDKMgr.showPerDialog == 1) {
            if (EGSDKMgr.cpResumeDialog != null)
                EGSDKMgr.cpResumeDialog.dismiss();
            // 存入静态对象，以便之后dismiss
            EGSDKMgr.cpResumeDialog = PermissionUtils.showResumeDialog(mActivity);
            EGSDKMgr.cpResumeDialog.show();
        }
    }

    void setLoginCallback(EGSDK.LoginCallback loginCallback) {
        mCPLoginCallback = loginCallback;
    }

    /**
     * Called when the dialog's back button is pressed; the game receives EG_CODE_CANCEL with a
     * null user.
     */
    public void setUserCancelCallback() {
        if (mCPLoginCallback != null)
            mCPLoginCallback.onLoginResult(EGSDK.EG_CODE_CANCEL, null);
    }

    public void loginFastDevice() {
        // The fast-login variants share the same hook, so their results take the same success,
        // logout and failure path.
        NetWorkMgr.getInstance().loginFastDeviceInternal(mLoginCallbackHook);
    }

    public void loginFastFb() {
        NetWorkMgr.getInstance().loginFastFbInternal(mLoginCallbackHook);
    }

    public void loginFastGoogle() {
        NetWorkMgr.getInstance().loginFastGoogle(mLoginCallbackHook);
    }

    public void login() {
        EGLoginMgr.getInstance().login(mLoginCallbackHook);
    }

    void switchAccount() {
        EGLoginMgr.getInstance().logOut();
        login();
    }

    void logOut() {
        boolean isLog = EGLoginMgr.getInstance().isLogined();
        if (!isLog) {
            // The message resource is looked up by name in the activity's package at call time.
            UiUtil.showToast(mActivity,
                    mActivity.getResources().getString(mActivity.getResources()
                            .getIdentifier("eg_string_check_no_login", "string",
                                    mActivity.getPackageName())));
            return;
        }
        // Server logout first, then auto-login is disabled so the next start asks for login again.
        EGLoginMgr.getInstance().doLogout();
        EGLoginMgr.getInstance().setAutoLogin(false);
    }


    void bindingUser(String bindType, EGSDK.BindindCallback bindCallback) {
        boolean isLog = EGLoginMgr.getInstance().isLogined();
        if (!isLog) {
            UiUtil.showToast(mActivity, RUtils.getString(mActivity, "eg_string_check_no_login"));
            return;
        }
        EGSDKMgr.getInstance().checkIsBind(bindType, bindCallback);
    }

    public void pay(Map<String, String> paramsMap, EGSDK.PayCallback payCallback) {
        // Zero means proceed; any other code stops payment here.
        int code = EGPayMgr.getInstance().preparePay(paramsMap, payCallback);
        if (code != 0) {
            return;
        }
        EGPayMgr.getInstance().checkWhichPay(paramsMap, payCallback);
    }

    public void setActivity(Activity activity) {
        com.rensara.sdk.third.facebook.Fb.getInstance().setActivity(activity);
        com.rensara.sdk.third.google.Gp.getInstance().setActivity(activity);
    }

    public void onCreate(Bundle savedInstanceState) {
        com.rensara.sdk.third.facebook.Fb.getInstance().onCreate(savedInstanceState);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        com.rensara.sdk.third.facebook.Fb.getInstance().onActivityResult(requestCode, resultCode, data);
        com.rensara.sdk.third.google.Gp.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    void onSaveInstanceState(Bundle outState) {
        com.rensara.sdk.third.facebook.Fb.getInstance().onSaveInstanceState(outState);
    }

    public Activity getContext() {
        // Returns the activity from init; NewMainDialogActivity.onDestroy hands it back to the
        // helpers.
        return mActivity;
    }

    public String getAppId() {
        return APPID;
    }


    void destroy() {
        EGSDKMgr.getInstance().destroy();
        // Clearing mInstance makes the next getInstance build a fresh object whose CHANNEL_ID and
        // mActivity are unset until init runs again.
        mInstance = null;
        com.rensara.sdk.third.facebook.Fb.getInstance().onDestroy();
    }

    public void onStop() {
        com.rensara.sdk.third.google.Gp.getInstance().onStop();
    }

    public void onStart() {
        com.rensara.sdk.third.google.Gp.getInstance().onStart();
    }

    /**
     * A null user leaves uid and token null and both flags false. Bind-info keys map "0" to EG,
     * "2" to FB and "4" to GP, and other keys are skipped. For example, keys {"2","7","4"} give
     * [FB, GP] in the map's key order.
     */
    public EGSDK.UserInfo getCPUserInfo(EGUserInfo user, BindInfo bindInfo) {

        EGSDK.UserInfo u = new EGSDK.UserInfo();
        if (user != null) {
            u.cp_uid = user.uid;
            u.cp_token = user.token;
            u.is_email_bound = user.emailBound;
            u.is_account_bound = user.accountBound;
        }

        if (bindInfo != null) {
            Map<String, String> bmap = bindInfo.getBindInfoMap();
            Set<String> s = bmap.keySet();
            // An empty map keeps the default empty list from UserInfo.
            if (bmap.size() > 0) {
                u.bound_type_list = new ArrayList<>();

                for (String k : s) {
                    if (k.equals("0")) {
                        u.bound_type_list.add("EG");
                        continue;
                    }
                    if (k.equals("2")) {
                        u.bound_type_list.add("FB");
                        continue;
                    }
                    if (k.equals("4")) {
                        u.bound_type_list.add("GP");
                    }
                }
            }
        }
        return u;
    }
}
