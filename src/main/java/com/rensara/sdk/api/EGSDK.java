/*
 * Public entry point the game calls; most methods forward directly to the EGSDKImpl, EGLoginMgr,
 * EGSDKMgr or AdvMgr singletons. Its only state is its own lazily created instance. init passes
 * the activity, app key and channel to EGSDKImpl and then runs onCreate, so it must come before
 * login, pay or binding. The class also implements the lifecycle interface, so the game's
 * onActivityResult, onStart, onStop and onSaveInstanceState reach the Facebook and Google helpers,
 * while onPause and onResume do nothing. The nested interfaces and UserInfo define what the game's
 * callbacks receive.
 */
package com.rensara.sdk.api;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.rensara.sdk.mgr.AdvMgr;
import com.rensara.sdk.mgr.EGLoginMgr;
import com.rensara.sdk.mgr.EGSDKLifeCycle;
import com.rensara.sdk.mgr.EGSDKMgr;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class EGSDK implements EGSDKLifeCycle {

    private static EGSDK mEGSDK = null;
    /**
     * Result codes passed to callbacks.
     */
    public static final int EG_CODE_SUCCESS = 0;
    public static final int EG_CODE_CANCEL = 1;
    public static final int EG_CODE_FAIL = 2;
    public static final int EG_CODE_USER_LOGOUT = 3;

    public static final int EG_BIND_EMAIL_SUCESS = 4;


    public static EGSDK getInstance() {
        // Created on the first call and reused afterwards.
        if (null == mEGSDK) {
            mEGSDK = new EGSDK();
        }
        return mEGSDK;
    }

    public void init(Activity activity, String appkey, String appsecret, String channelId, Bundle savedInstanceState) {
        EGSDKImpl.getInstance().init(activity, appkey, channelId);
        // Goes through the singleton's onCreate, which hands savedInstanceState to the Facebook
        // helper.
        EGSDK.getInstance().onCreate(savedInstanceState);
    }

    public void requestPermission(Activity activity, String[] permissions) {
        // EGSDKImpl asks only when PermissionUtils reports the permissions are not all held
        // already.
        EGSDKImpl.getInstance().requestPermission(activity, permissions);
    }

    public void onRequestPermissionsResult(Activity activity, int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults, PermissionResultCallback cb) {
        EGSDKImpl.getInstance().onRequestPermissionsResult(activity, requestCode, permissions, grantResults, cb);
    }

    public void onPermissionResume(String[] permissions) {
        EGSDKImpl.getInstance().onPermissionResume(permissions);
    }

    public void login() {
        // Results are delivered only to the callback set through setLoginCallback; without one, no
        // result or welcome screen reaches the game.
        EGSDKImpl.getInstance().login();
    }

    public void setLoginCallback(LoginCallback mCPLoginCallback) {
        EGSDKImpl.getInstance().setLoginCallback(mCPLoginCallback);
    }

    public void switchAccount() {
        // Logs the current user out and immediately starts a new login with the same result path.
        EGSDKImpl.getInstance().switchAccount();
    }


    public void egLogout() {
        // If no one is logged in, only a toast is shown.
        EGSDKImpl.getInstance().logOut();
    }

    public void bindingUser(String bindType, BindindCallback bindindCallback) {
        // Requires a logged-in user; otherwise a toast is shown and bindindCallback is not called
        // here.
        EGSDKImpl.getInstance().bindingUser(bindType, bindindCallback);
    }

    public void openUCenter() {
        EGLoginMgr.getInstance().floatOpenItemUCenter();
    }

    public void openCSForm(Map<String, String> paramsMap) {
        EGLoginMgr.getInstance().floatOpenCSForm(paramsMap);
    }

    public void pay(Map<String, String> paramsMap, PayCallback payCallback) {
        // Stops early when EGPayMgr.preparePay returns a non-zero code.
        EGSDKImpl.getInstance().pay(paramsMap, payCallback);
    }


    public void setActivity(Activity activity) {
        // Rebinds the Facebook and Google helpers to the given activity.
        EGSDKImpl.getInstance().setActivity(activity);
    }

    public void addActivity(Activity activity) {
        EGSDKMgr.getInstance().addActivity(activity);
    }

    public void openActivityPage(Map<String, Object> paramsMap) {
        AdvMgr.getInstance().openActivityPage(paramsMap);
    }

    public void openAdvertise(Activity activity, LoadWebCallback loadWebCallback) {
        AdvMgr.getInstance().openAdvertise(activity, loadWebCallback);
    }

    /**
     * Built by EGSDKImpl.getCPUserInfo. bound_type_list holds "EG", "FB" or "GP" entries and stays
     * empty when no bind info exists.
     */
    public static class UserInfo {
        public String cp_uid;
        public String cp_token;
        public boolean is_email_bound = false;
        public boolean is_account_bound = false;
        public List<String> bound_type_list = new ArrayList<>();
    }

    public interface LoadWebCallback {
        public void onLoadWebResult(int code);
    }

    public interface LoginCallback {
        /**
         * code is one of the EG_CODE_ constants; on user cancel, user is null.
         */
        public void onLoginResult(int code, UserInfo user);
    }

    public interface PermissionResultCallback {
        public void onPermissionResult(int code);
    }

    public interface PayCallback {
        public void onPayResult(int code);
    }


    public interface BindindCallback {
        public void onBindResult(int code, UserInfo user);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        EGSDKImpl.getInstance().onCreate(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards to both helpers so their sign-in screens can finish.
        EGSDKImpl.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        EGSDKImpl.getInstance().onSaveInstanceState(outState);
    }

    public void destroy() {
        EGSDKImpl.getInstance().destroy();
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onStop() {
        // Only the Google helper tracks start and stop.
        EGSDKImpl.getInstance().onStop();
    }

    @Override
    public void onStart() {
        EGSDKImpl.getInstance().onStart();
    }
}
