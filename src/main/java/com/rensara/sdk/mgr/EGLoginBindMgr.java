/*
 * Handles guest (device) login and the prompts that ask a guest to bind an account. loginGuest
 * runs the device login, stores the returned thirdUid as the device id in both EGFileUtils stores,
 * then branches: a visitor gets bind tips once their guest login count passes the server
 * threshold, or else logs in again through loginFastDevice; other users are flagged with
 * isGameGuestLogin and shown a dialog whose text depends on bind info fetched from the server.
 * countGuestLogin feeds the counter isShowBindTips reads, and removeBindAcc unbinds a third-party
 * account.
 */
package com.rensara.sdk.mgr;

import android.app.Activity;

import com.rensara.sdk.api.EGSDKImpl;
import com.rensara.sdk.bean.BindInfo;
import com.rensara.sdk.bean.EGUserInfo;
import com.rensara.utils.EGFileUtils;
import com.rensara.utils.EGPreference;
import com.rensara.utils.EGUtil;
import com.rensara.utils.RUtils;
import com.rensara.utils.StateCodeUtil;
import com.rensara.utils.UiUtil;

import java.util.Map;

public class EGLoginBindMgr {
    private static EGLoginBindMgr mInstance;
    private static final String TAG = "EGLoginBindMgr";

    /**
     * Set when a non-visitor guest reaches the bind dialog; cleared when the server answers that
     * only one third-party binding is left.
     */
    public boolean isGameGuestLogin = false;
    public BindInfo mBindInfo;

    public static EGLoginBindMgr getInstance() {
        if (mInstance == null) {
            mInstance = new EGLoginBindMgr();
        }
        return mInstance;
    }

    private void showTipsOrLoginAuto(Activity activity) {
        boolean isShowBindTips = isShowBindTips(activity);
        if (isShowBindTips) {
            EGSDKMgr.getInstance().showBindTips();
        } else {
            EGSDKImpl.getInstance().loginFastDevice();
        }
    }

    public boolean isShowBindTips(Activity activity) {
        int guestLoginCount = EGPreference.getGuestLoginCount(activity);// 客人登录次数
        int guestServerTimes = Integer.valueOf(EGPreference.getGuestServerTimes(activity));// 服务器次数
        // Strictly greater: with server times "3", a count of 3 gives false and 4 gives true.
        boolean isShowGuestBoundDialog = guestLoginCount > guestServerTimes;
        return isShowGuestBoundDialog;
    }

    public void countGuestLogin(EGUserInfo userInfo, Activity activity) {
        // Only users whose thirdAccountType is "1" increase the count; other types leave it
        // unchanged.
        if (isGuestLogin(userInfo)) {
            int guestLoginCount = EGPreference.getGuestLoginCount(activity);
            EGPreference.setGuestLoginCount(activity, ++guestLoginCount);
        }
    }

    public void chOldDeviceId2AdId(EGUserInfo userInfo, Activity activity) {
        if (!isGuestLogin(userInfo)) {
            return;
        }
        // Writes the same device id to both stores as loginGuest does, so the two stay in step;
        // non-guests are left untouched.
        String oldDeviceId = userInfo.thirdUid;
        EGFileUtils.saveString(activity, EGFileUtils.EG_SDK_DEVICEID, oldDeviceId);
        EGFileUtils.updateFileByKey(EGFileUtils.EG_SDK_DEVICEID, oldDeviceId);
    }

    private boolean isGuestLogin(EGUserInfo userInfo) {
        // Null-safe check; "1" marks a guest account.
        return userInfo.thirdAccountType != null && userInfo.thirdAccountType.equals("1");
    }

    public void showGuestBoundDialog(final Activity context) {
        EGUtil.log(TAG, "guest is bound....");
        NetWorkMgr.getInstance().doGetBindInfo(new EGCallback.BindInfoCallback() {

            @Override
            public void onBindInfoResult(int resultCode, BindInfo result) {
                EGUtil.log(TAG, "bind info ..." + resultCode);
                UiUtil.dissmissLoading(context);
                if (resultCode == 0) {
                    Map<String, String> bindInfoMap = result.getBindInfoMap();
                    showTipsDialogByType(bindInfoMap, context);
                } else {
                    UiUtil.showToast(context, StateCodeUtil.getStringByCode(context, resultCode));
                }
            }
        });
    }

    /**
     * Priority is "0", then "2", then "4". Example: {"2": x, "4": y} uses the second text. The
     * value under "0" is formatted into the first text; a map with none of these keys shows that
     * text unformatted; a null map skips the dialog and logs in via loginFastDevice.
     */
    private void showTipsDialogByType(Map<String, String> map, Activity context) {
        String guestBoundDialogContent = RUtils.getString(context, "eg_string_login_guest_bound_dialog_content_eg");// 默认显示门户绑定提示信息
        if (map != null) {
            if (map.containsKey("0")) {
                guestBoundDialogContent = String.format(RUtils.getString(context, "eg_string_login_guest_bound_dialog_content_eg"), map.get("0"));
            } else if (!map.containsKey("0") && map.containsKey("2")) {
                guestBoundDialogContent = RUtils.getString(context, "eg_string_login_guest_bound_dialog_content_fb");
            } else if (!map.containsKey("0") && !map.containsKey("2") && map.containsKey("4")) {
                guestBoundDialogContent = RUtils.getString(context, "eg_string_login_guest_bound_dialog_content_gp");
            }
            UiUtil.showTipsGuestBound(context, guestBoundDialogContent);
        } else {
            EGSDKImpl.getInstance().loginFastDevice();
        }

    }

    private void fastDevicesLoginByAuto(EGUserInfo userInfo) {
        Activity context = EGSDKImpl.getInstance().getContext();
        // Visitors go through the count check; other users always get the bind dialog after a
        // server round trip.
        if (userInfo.isVisitor()) {
            showTipsOrLoginAuto(context);
        } else {
            isGameGuestLogin = true;
            showGuestBoundDialog(context);
        }
    }

    public void loginGuest() {
        Activity context = EGSDKImpl.getInstance().getContext();
        NetWorkMgr.getInstance().loginFastDeviceInternal(new EGCallback.LoginCallback() {
            @Override
            public void onLoginResult(int resultCode, EGUserInfo userInfo) {
                UiUtil.dissmissLoading(context);
                // Result 2 has its own toast and changes nothing else; any other failure turns off
                // auto-login, opens the regular login, then shows the error toast.
                if (resultCode == 0) {
                    String deviceid = userInfo.thirdUid;
                    EGFileUtils.saveString(context, EGFileUtils.EG_SDK_DEVICEID, deviceid);
                    EGFileUtils.updateFileByKey(EGFileUtils.EG_SDK_DEVICEID, deviceid);
                    fastDevicesLoginByAuto(userInfo);
                } else if (resultCode == 2) {
                    UiUtil.showToast(context, RUtils.getString(context, "eg_new_error_get_fb_login_tips"));
                } else {
                    EGLoginMgr.getInstance().setAutoLogin(false);
                    EGSDKImpl.getInstance().login();
                    UiUtil.showToast(context, StateCodeUtil.getStringByCode(context, resultCode));
                }
            }
        });
    }

    public void removeBindAcc(final Activity context, int bind_type) {
        UiUtil.showLoading(context);
        // The bind type is sent as its decimal string, for example 2 becomes "2".
        NetWorkMgr.getInstance().doRemoveThirdBind(bind_type + "", new NetWorkMgr.EGNetCallBack() {
            @Override
            public void onResult(int resultCode, NetWorkMgr.NetworkResult result) {
                UiUtil.dissmissLoading(context);
                if (resultCode == 0) {
                    UiUtil.showToast(context, RUtils.getString(context, "eg_new_string_remove_bind_third"));
                } else if (resultCode == StateCodeUtil.JUST_ONE_THIRD_LEFT) {
                    isGameGuestLogin = false;
                    UiUtil.showToast(context, RUtils.getString(context, "eg_new_string_remove_bind_dialog_tips"));
                } else {
                    UiUtil.showToast(context, StateCodeUtil.getStringByCode(context, resultCode));
                }
            }
        });
    }


}
