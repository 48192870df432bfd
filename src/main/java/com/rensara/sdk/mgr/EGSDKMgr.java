/*
 * Acts as the SDK's UI and flow hub. Every dialog screen is opened by starting
 * NewMainDialogActivity with an "Action" extra. Started activities are tracked so killProgress can
 * finish them together. It also sets up web views with a JavaScript bridge and runs the
 * bind-account and bind-email checks. Bind results return through the callback stored by
 * checkIsBind. onRequestPermissionsResult re-initialises the SDK once the requested permissions
 * are granted; otherwise it shows a resume dialog or asks again.
 */
package com.rensara.sdk.mgr;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.rensara.sdk.activity.BaseActivity;
import com.rensara.sdk.activity.NewMainDialogActivity;
import com.rensara.sdk.api.EGSDK;
import com.rensara.sdk.api.EGSDKImpl;
import com.rensara.sdk.bean.BindInfo;
import com.rensara.sdk.bean.EGUserInfo;
import com.rensara.utils.EGPreference;
import com.rensara.utils.EGUtil;
import com.rensara.utils.PermissionUtils;
import com.rensara.utils.RUtils;
import com.rensara.utils.StateCodeUtil;
import com.rensara.utils.UiUtil;
import com.facebook.FacebookSdk;

import java.util.ArrayList;
import java.util.List;

public class EGSDKMgr {
    private static String TAG = "EGSDKMgr";
    List<String> mSaveAdvList;
    private static EGSDKMgr mInstance;
    public boolean isOldGame = false;//默认新游戏
    public static AlertDialog cpResumeDialog;
    /**
     * Starts at -1 and becomes 1 once the permission resume dialog has been shown.
     */
    public static int showPerDialog = -1;
    public EGSDK.PermissionResultCallback permissionResultCallback;
    EGUserInfo mUserInfo;
    private String paymentType = "";

    public static EGSDKMgr getInstance() {
        if (mInstance == null) {
            mInstance = new EGSDKMgr();
        }
        return mInstance;
    }

    private EGSDK.BindindCallback mBindCallback;
    private List<Activity> activityList = new ArrayList<>();

    /**
     * Adding the same activity twice is ignored, so killProgress calls finish() once per activity.
     */
    public void addActivity(Activity activity) {
        if (!activityList.contains(activity)) {
            activityList.add(activity);
        }
    }

    public void killProgress() {
        // Finishes every tracked non-null activity, then empties the list so finished activities
        // are not held or finished again.
        for (Activity activity : activityList) {
            if (activity != null) {
                activity.finish();
            }
        }
        activityList.clear();
    }

    /**
     * Every show* method goes through here. NewMainDialogActivity reads the action name to decide
     * which screen to build.
     */
    private void showUIByAction(String actionName) {
        Activity context = EGSDKImpl.getInstance().getContext();
        Intent intent = new Intent(context, NewMainDialogActivity.class);
        intent.putExtra("Action", actionName);
        context.startActivity(intent);
    }


    public void showLoginEntryView() {
        showUIByAction("Loginentry");

    }


    void showChoosePayway() {
        showUIByAction("GooglePay");
    }


    public void showEGPointEnoughPayway() {
        showUIByAction("EGPointEnoughPay");
    }

    public void showBandingPayway() {
        showUIByAction("PayBanding");
    }

    public void showRechargePayway() {
        showUIByAction("Recharge");
    }

    private void showBindEGAccount() {
        showUIByAction("BindAll");
    }

    private void showBindEGAccFormEmail() {
        showUIByAction("BindAccount");
    }

    private void showBindEmail() {
        showUIByAction("BindEmail");
    }


    void showBindTips() {
        showUIByAction("BindTips");
    }

    /**
     * When third pay is "yes", going back swaps the current dialog to the "GooglePay" chooser
     * fragment. Otherwise the activity is simply closed.
     */
    public void showPayviewByBack(Activity context) {
        String thirdPay = EGPreference.getCfgThirdPay(context);
        if (EGPayMgr.THIRDPAY_ALL_YES.equals(thirdPay)) {
            NewMainDialogActivity.getInstance().createFragmentForDialog("GooglePay");
        } else {
            context.finish();
        }
    }

    public void webViewSettings(WebView webView, BaseActivity baseActivity) {
        // Enables JavaScript, DOM storage, zoom, file access and the app cache. Mixed content is
        // set to compatibility mode on Lollipop and later.
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            WebSettings webSettings = webView.getSettings();
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        settings.setBuiltInZoomControls(true);
        settings.setDomStorageEnabled(true);
        // The cache path comes from the application context held by FacebookSdk.
        String appCachePath = FacebookSdk.getApplicationContext().getCacheDir().getAbsolutePath();
        webView.getSettings().setAppCachePath(appCachePath);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAppCacheEnabled(true);

        // Exposes a new EGCenterPlugin bound to this activity to page script under the name
        // "eg_user".
        EGCenterPlugin mEGCenterPlugin = new EGCenterPlugin(baseActivity);
        webView.addJavascriptInterface(mEGCenterPlugin, "eg_user");
    }

    public void destroy() {
        mUserInfo = null;
    }


    public void showWelcome(int stateCode, EGUserInfo guser) {
        // A toast is shown only for code 0, and guser must then be non-null. The name shown is the
        // account if present, else the third-party nickname, else the localised guest label,
        // joined to the welcome text by a comma.
        if (stateCode == 0) {
            Activity context = EGSDKImpl.getInstance().getContext();
            String name = null;
            if (guser.account != null) {
                name = guser.account;
            } else if (guser.thirdNickName != null) {
                name = guser.thirdNickName;
            } else {
                name = RUtils.getString(context, "eg_string_user_guest");
            }
            String loginTip = name + "," + RUtils.getString(context, "eg_string_welcome_back");
            UiUtil.showToast(context, loginTip);
        }
    }

    public void setPaymentType(String paymentType) {
        this.paymentType = paymentType;
    }

    String getPaymentType() {
        return paymentType;
    }


    /**
     * The stored callback receives the later result from notifyBindFinalResult.
     */
    public void checkIsBind(String type, EGSDK.BindindCallback callback) {
        this.mBindCallback = callback;
        EGSDKImpl sdkImpl = EGSDKImpl.getInstance();
        EGUserInfo userInfo = sdkImpl.getUserInfo();
        final Activity context = EGSDKImpl.getInstance().getContext();

        // endsWith is called on the literal, so any type that is a suffix of "bindAccount"
        // matches. Both "bindAccount" and "Account" take the account branch; other values go to
        // the email check.
        if ("bindAccount".endsWith(type)) {
            isBindAccount();
        } else {
            checkIsBandEmail(userInfo, context);
        }
    }

    private void checkIsBandEmail(EGUserInfo userInfo, final Activity context) {

        // With no user, nothing is shown and the bind callback is never called.
        if (userInfo != null) {
            if (userInfo.isBindAcc()) {
                isBindEmail(userInfo, context);
            } else {
                UiUtil.showToast(context, RUtils.getString(context, "eg_new_account_binding_email_no_acc"));

                // Both EGLoginMgr bind flags are set before the account-binding form opens.
                EGLoginMgr.getInstance().isGameBindEG = true;
                EGLoginMgr.getInstance().isGameBind = true;
                showBindEGAccFormEmail();
            }
        }
    }

    private void isBindEmail(final EGUserInfo mInfo, final Activity context) {

        // Code 0 marks the email as bound and reports EG_BIND_EMAIL_SUCESS. NOT_BIND_EMAIL opens
        // the email-binding screen. Any other code only shows that code's message, with no
        // callback.
        NetWorkMgr.getInstance().doGetBindEmail(new NetWorkMgr.EGNetCallBack() {
            @Override
            public void onResult(int stateCode, NetWorkMgr.NetworkResult data) {
                switch (stateCode) {
                    case 0:
                        mInfo.emailBound = true;
                        notifyBindFinalResult(EGSDK.EG_BIND_EMAIL_SUCESS, mInfo);
                        break;
                    case StateCodeUtil.NOT_BIND_EMAIL:
                        showBindEmail();
                        break;
                    default:
                        UiUtil.showToast(context, StateCodeUtil.getStringByCode(context, stateCode));
                        break;
                }
            }
        });
    }

    private void isBindAccount() {

        EGLoginMgr.getInstance().isGameBind = true;
        showBindEGAccount();
    }

    public void notifyBindFinalResult(int result, EGUserInfo guser) {
        EGUtil.log(TAG, "notifyBindFinalResult:" + result);
        BindInfo mBindInfo = EGLoginBindMgr.getInstance().mBindInfo;
        EGSDK.UserInfo userInfo = null;
        // The CP user info is built from guser and EGLoginBindMgr's mBindInfo only when guser is
        // non-null. Otherwise the callback gets null user info.
        if (guser != null) {
            EGSDKImpl sdkImpl = EGSDKImpl.getInstance();
            userInfo = sdkImpl.getCPUserInfo(guser, mBindInfo);
        }
        if (mBindCallback != null) {
            mBindCallback.onBindResult(result, userInfo);
        }
    }

    public void requestPermission(Activity context, String[] permission) {
        PermissionUtils.showCpFirstReqPerDilog(context, permission);

    }

    public void onRequestPermissionsResult(Activity context, int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults, EGSDK.PermissionResultCallback resultCallback) {
        this.permissionResultCallback = resultCallback;
        EGSDKImpl sdkImpl = EGSDKImpl.getInstance();
        // Only PERMISSION_MULTIPLE is handled; other request codes are ignored.
        switch (requestCode) {
            case PermissionUtils.PERMISSION_MULTIPLE:
                if (PermissionUtils.isGrantResult(grantResults)) {
                    // On grant, the SDK is re-initialised with the stored app id and channel, and
                    // 0 is reported.
                    EGSDKImpl.getInstance().init(context, sdkImpl.getAppId(), sdkImpl.CHANNEL_ID);

                    if (resultCallback != null) {
                        resultCallback.onPermissionResult(0);
                    }

                } else {
                    // On denial, the callback is not called. When shouldShowReqRationale is false,
                    // a resume dialog is shown and showPerDialog is set to 1. When it is true, the
                    // same permissions are requested again.
                    if (!PermissionUtils.shouldShowReqRationale(context, permissions)) {

                        cpResumeDialog = PermissionUtils.showResumeDialog(context);
                        if (cpResumeDialog != null) {
                            cpResumeDialog.show();
                        }
                        showPerDialog = 1;
                    } else {
                        requestPermission(context, permissions);
                    }
                }
                break;

        }
    }


    /**
     * Defaults to false. EGLoginMgr.login checks this to decide whether auto-login also needs
     * storage permission.
     */
    public boolean getIsOldGame() {
        return isOldGame;
    }
}
