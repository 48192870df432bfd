/*
 * Keeps the SDK's single login state: the current user, the callback that hears login results, and
 * two flags saved as ints through EGFileUtils (auto-login on/off and the last login type). login()
 * stores the caller's callback. It then either shows the login entry screen or, when auto-login is
 * on, shows a loading view and resumes the saved login type. Old games also need storage
 * permission before auto-login. A saved account login ends in autoLoginCallback, which updates the
 * auto-login flag and then calls notifyLoginDone. notifyLoginDone passes the result to the stored
 * callback, and logout reports EG_CODE_USER_LOGOUT through that same callback.
 */
package com.rensara.sdk.mgr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.rensara.sdk.activity.CSForm;
import com.rensara.sdk.activity.Center;
import com.rensara.sdk.api.EGSDK;
import com.rensara.sdk.api.EGSDKImpl;
import com.rensara.sdk.bean.EGUserInfo;
import com.rensara.utils.EGFileUtils;
import com.rensara.utils.EGUtil;
import com.rensara.utils.PermissionUtils;
import com.rensara.utils.RUtils;
import com.rensara.utils.StateCodeUtil;
import com.rensara.utils.UiUtil;

import java.util.Map;

public class EGLoginMgr {

    private static final String TAG = "EGLoginMgr";
    /**
     * Login type codes are the values saved under EG_SDK_LOGIN_TYPE. setLastLoginType accepts any
     * int from NO_LOGIN_TYPE (-1) to GP_LOGIN_TYPE (4), so 3 also passes its check.
     */
    public static final int NO_LOGIN_TYPE = -1;
    public static final int EG_LOGIN_TYPE = 0;
    public static final int DEVICE_LOGIN_TYPE = 1;
    public static final int FB_LOGIN_TYPE = 2;
    public static final int GP_LOGIN_TYPE = 4;
    public static final String EG_ITEM_TYPE_ACC = "0";
    public static final String EG_ITEM_TYPE_PHONE = "1";
    public static final String EG_ITEM_TYPE_EMAIL = "2";
    private static EGLoginMgr mInstance;
    public Map<String, String> mCSFormInfo;

    /**
     * Creates the shared instance on the first call and returns the same object after that.
     */
    public static EGLoginMgr getInstance() {
        if (mInstance == null) {
            mInstance = new EGLoginMgr();
        }
        return mInstance;
    }

    public EGUserInfo mUserInfo;
    private EGCallback.LoginCallback mLoginCallback;
    public boolean isGameBind = false;
    public boolean isGameBindEG = false;
    private EGCallback.ActCallBack mActCallBack;

    public EGUserInfo getUserInfo() {
        return mUserInfo;
    }

    /**
     * Each call replaces mLoginCallback, so only the latest caller hears later results, including
     * the logout notice from doLogout.
     */
    public void login(EGCallback.LoginCallback callBack) {
        EGUtil.log(TAG, "login");
        this.mLoginCallback = callBack;
        final Activity activity = EGSDKImpl.getInstance().getContext();
        // For old games, auto-login also needs the SD storage permission. Without it the entry
        // view is shown even when the auto-login flag is set.
        if (EGSDKMgr.getInstance().getIsOldGame()) {
            if (PermissionUtils.hasSelfPermissions(activity, PermissionUtils.perForSdStore) && isAutoLogin()) {
                UiUtil.showLoading(activity);
                autoLoginByType(activity);
            } else {
                EGSDKMgr.getInstance().showLoginEntryView();
            }
        } else {
            if (isAutoLogin()) {
                UiUtil.showLoading(activity);
                autoLoginByType(activity);
            } else {
                EGSDKMgr.getInstance().showLoginEntryView();
            }
        }

    }

    /**
     * getLastLoginType defaults to 0, so an unsaved type resumes the account login. The account
     * branch keeps the loading view up while the network login runs. The Facebook and Google
     * branches dismiss it before handing off. Any other value, including NO_LOGIN_TYPE, falls back
     * to the entry view.
     */
    private void autoLoginByType(Activity activity) {
        int loginType = getLastLoginType();
        switch (loginType) {
            case EG_LOGIN_TYPE:
                loginEgAcc(activity);
                break;
            case DEVICE_LOGIN_TYPE:
                EGLoginBindMgr.getInstance().loginGuest();
                break;
            case FB_LOGIN_TYPE:
                UiUtil.dissmissLoading(activity);
                EGSDKImpl.getInstance().loginFastFb();
                break;
            case GP_LOGIN_TYPE:
                UiUtil.dissmissLoading(activity);
                EGSDKImpl.getInstance().loginFastGoogle();
                break;
            default:
                UiUtil.dissmissLoading(activity);
                EGSDKMgr.getInstance().showLoginEntryView();
                break;
        }
    }

    //读取已保存的deviceId，无效时返回null
    String getExistSaveDeviseId(Context context) {
        if (context == null) {
            return null;
        }
        String saveId = EGFileUtils.readString(context, EGFileUtils.EG_SDK_DEVICEID);
        // An empty value and a value carrying the CannotGetDeviceId marker both count as having no
        // saved id.
        if (saveId.equals("") || saveId.contains("CannotGetDeviceId")) {
            return null;
        } else {
            return saveId;
        }
    }

    /**
     * A result of 0 turns auto-login on. Any failure turns it off, so the next login() shows the
     * entry view instead of retrying. PWD_ERROR also deletes the stored default password, so the
     * failing password is not reused.
     */
    private EGCallback.LoginCallback autoLoginCallback = new EGCallback.LoginCallback() {
        @Override
        public void onLoginResult(int stateCode, EGUserInfo userInfo) {
            if (stateCode == 0) {
                setAutoLogin(true);
            } else {
                switch (stateCode) {
                    case StateCodeUtil.PWD_ERROR:
                        setAutoLogin(false);
                        AccountMgr.getInstance().delDefaultPwd();
                        break;
                    default:
                        setAutoLogin(false);
                        break;
                }
            }

            notifyLoginDone(stateCode, userInfo);
        }
    };

    /**
     * With no default account, auto-login is turned off and the user goes to the entry view.
     * Otherwise the stored account and new_pwd are sent to NetWorkMgr, and the result comes back
     * through autoLoginCallback.
     */
    private void loginEgAcc(Activity activity) {
        AccountMgr.Account account = AccountMgr.getInstance().getDefault();
        if (account == null) {
            setAutoLogin(false);
            UiUtil.dissmissLoading(activity);
            EGSDKMgr.getInstance().showLoginEntryView();
            return;
        }
        NetWorkMgr.getInstance().doLogin(account.account, account.new_pwd, autoLoginCallback);
    }

    /**
     * On any nonzero code this first calls EGSDKImpl.login() again. It then forwards the same code
     * and user to the stored callback, if one is set.
     */
    public void notifyLoginDone(int stateCode, EGUserInfo guser) {
        EGUtil.log(TAG, "notifyLoginDone code = " + stateCode);
        if (stateCode != 0) {
            EGSDKImpl.getInstance().login();
        }

        if (mLoginCallback != null) {
            mLoginCallback.onLoginResult(stateCode, guser);
        }
    }

    public boolean isLogined() {
        // A user counts as logged in only when the user object, longUid and uid are all non-null.
        return mUserInfo != null && mUserInfo.longUid != null && mUserInfo.uid != null;
    }

    public boolean isGuest() {
        EGUserInfo user = getUserInfo();
        // isLogined() is checked first, so user is known to be non-null before accountBound is
        // read.
        return isLogined() && !user.accountBound;
    }

    /**
     * Unlike doLogout, this also turns auto-login off, so the next login() shows the entry view
     * instead of resuming the last session.
     */
    public void logOut() {
        doLogout();
        setAutoLogin(false);
    }

    public void doLogout() {
        mUserInfo = null;
        if (mLoginCallback != null) {
            mLoginCallback.onLoginResult(EGSDK.EG_CODE_USER_LOGOUT, null);
        }
    }

    public boolean isAutoLogin() {
        // A stored 1 means on. A missing key reads as 0, which means off.
        int value = EGFileUtils.readInt(EGSDKImpl.getInstance().getContext(), EGFileUtils.EG_LOGIN_DIRECTLY, 0);
        return value == 1;
    }

    public void setAutoLogin(boolean autoLogin) {
        EGUtil.log(TAG, "setAutoLogin " + autoLogin);
        EGFileUtils.saveInt(EGSDKImpl.getInstance().getContext(), EGFileUtils.EG_LOGIN_DIRECTLY, autoLogin ? 1 : 0);
    }

    public int getLastLoginType() {
        return EGFileUtils.readInt(EGSDKImpl.getInstance().getContext(), EGFileUtils.EG_SDK_LOGIN_TYPE, 0);
    }

    public void setLastLoginType(int loginType) {
        // Out-of-range values are dropped without saving. For example, 5 leaves the previously
        // saved type in place.
        if (loginType < NO_LOGIN_TYPE || loginType > GP_LOGIN_TYPE)
            return;

        EGFileUtils.saveInt(EGSDKImpl.getInstance().getContext(), EGFileUtils.EG_SDK_LOGIN_TYPE, loginType);
    }

    public void floatOpenItemUCenter() {
        Activity context = EGSDKImpl.getInstance().getContext();
        // The user center opens only for a logged-in user. Otherwise a toast is shown and nothing
        // starts.
        if (!isLogined()) {
            UiUtil.showToast(context, RUtils.getString(context, "eg_string_check_no_login"));
            return;
        }
        Intent centerIntent = new Intent(context, Center.class);
        context.startActivity(centerIntent);
    }

    public void floatOpenCSForm(Map<String, String> csFormInfo) {
        Activity context = EGSDKImpl.getInstance().getContext();
        // A non-null map is stored even when the user is not logged in, and a later call with null
        // reuses the last stored map.
        if (csFormInfo != null) {
            mCSFormInfo = csFormInfo;
        }
        if (!isLogined()) {
            UiUtil.showToast(context, RUtils.getString(context, "eg_string_check_no_login"));
            return;
        }
        Intent csFormIntent = new Intent(context, CSForm.class);
        context.startActivity(csFormIntent);
    }

}
