/*
 * Runs the Android runtime-permission flow. requestPermission checks whether every permission is
 * granted. If not, it shows either a rationale dialog, whose accept button asks the system through
 * the fragment, or a dialog offering the app settings screen or ending the process.
 * getRequestPermissionsResult handles the system's answer and reopens one of those two dialogs on
 * denial. The static fragShow field starts true and turns false once the user accepts the
 * rationale dialog. isCpDoCheck is cleared whenever showResumeDialog builds its dialog and set
 * when the user chooses settings from it. Dialog text and theme are looked up by resource name
 * through RUtils.
 */
package com.rensara.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;

import com.rensara.sdk.mgr.EGSDKMgr;

/**
 * Android6.0版本权限授权处理类
 *
 */
public class PermissionUtils {
    private static final String TAG = "PermissionUtils";
    /**
     * Request code used by getRequestPermissionsResult and showCpFirstReqPerDilog whatever code
     * the first request used, so a result handler must also accept 200.
     */
    public static final int PERMISSION_MULTIPLE = 200;
    // 是否显示过权限请求framgent
    private static boolean fragShow = true;

    // sd写权限
    public static String[] perForSdStore = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * False after each showResumeDialog call, and true once the user taps that dialog's settings
     * button; it stays true until the next showResumeDialog call.
     */
    public static boolean isCpDoCheck = false;

    /**
     * sdk发起权限请求
     *
     * @param fragment       请求权限申请fragment
     * @param activity       请求界面activity
     * @param permission     请求权限
     * @param permissionCode 请求code码
     * @return 是否已经获取全部权限
     */
    public static boolean requestPermission(Fragment fragment, Activity activity, String[] permission, int permissionCode) {
        // Returns true, with no dialog, only when every permission is already granted; every other
        // path returns false while a dialog is on screen.
        boolean isPermissionGrant = hasSelfPermissions(activity, permission);
        if (!isPermissionGrant) {
            // fragShow keeps the rationale route open before the first accepted request, when the
            // system flag is still false. Afterwards a false system flag means the user chose not
            // to be asked again, so only the settings-or-exit dialog can help.
            if (shouldShowReqRationale(activity, permission) || fragShow) {
                showReqPerDilogFirst(fragment, activity, permission, permissionCode);
                return isPermissionGrant;
            } else {
                showMessageDilog(fragment, activity, permission, permissionCode);
            }
        }
        return isPermissionGrant;
    }

    /**
     * cp发起权限请求回调结果处理
     *
     * @param fragment    请求权限申请fragment
     * @param activity    请求界面activity
     * @param permission  请求权限
     * @param grantResult 用户权限选择结果
     * @return 第一个权限是否已授权
     */
    public static boolean getRequestPermissionsResult(Fragment fragment, Activity activity, String[] permission, int[] grantResult) {

        // Only the first entry decides, so {GRANTED, DENIED} returns true; an empty array is
        // treated as a denial and reopens a dialog.
        if (grantResult.length > 0 && grantResult[0] == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        // After a denial, a false rationale flag means further system prompts will not appear, so
        // the user is sent to the settings-or-exit dialog; otherwise the rationale dialog can ask
        // again.
        if (!shouldShowReqRationale(activity, permission)) {
            showMessageDilog(fragment, activity, permission, PERMISSION_MULTIPLE);
        } else {
            showReqPerDilogFirst(fragment, activity, permission, PERMISSION_MULTIPLE);
        }

        return false;
    }

    public static boolean isGrantResult(int[] grantResult) {

        // An empty result, which the system can deliver when a request is interrupted, counts as
        // not granted.
        if (!(grantResult.length > 0)) return false;

        // All entries must be granted: {0, 0} gives true and {0, -1} gives false.
        for (int i : grantResult) {
            if (i != PackageManager.PERMISSION_GRANTED) return false;
        }

        return true;
    }

    /**
     * 判断是否已获得这些权限
     *
     * @param context    请求界面context
     * @param permission 请求权限 String[]
     * @return 是否已获得这些权限
     */
    public static boolean hasSelfPermissions(Context context, String[] permission) {
        // Returns false at the first missing permission; an empty array yields true.
        for (String per : permission) {
            if (ContextCompat.checkSelfPermission(context, per) != PackageManager.PERMISSION_GRANTED) {
                //没有获得权限
                return false;
            }
        }
        return true;
    }

    /**
     * 判断是否需要关闭的时候要显示请求权限理由
     *
     * @param activity   请求界面activity
     * @param permission 请求权限
     * @return 是否需要显示理由
     */
    public static boolean shouldShowReqRationale(Activity activity, String[] permission) {
        // True as soon as any one permission needs a rationale; an empty array yields false.
        for (String per : permission) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, per)) {
                //shouldShowRequestPermissionRationale函数方法第一次调用返回false
                //当权限申请被拒绝并且用户点击“已阅读不再提示”，
                //"shouldShowRequestPermissionRationale"将返回false，
                // 如果应用在安装后从未请求任何权限，则返回false
                return true;
            }
        }
        return false;
    }

    /**
     * 跳转到应用权限设置
     *
     * @param activity 请求界面activity
     */
    private static void intentSettings(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The "package:" URI makes the settings screen open this app's own details page, where
        // permissions can be switched on.
        intent.setData(Uri.parse("package:" + activity.getPackageName()));
        activity.startActivity(intent);
    }


    /**
     * 显示请求权限提醒dilog
     *
     * @param activity 请求界面activity
     */
    private static void showMessageDilog(final Fragment fragment, final Activity activity, final String[] permission, final int permissionCode) {
        // The positive button ends the process and the negative one opens app settings; no runtime
        // request is made from this dialog.
        new AlertDialog.Builder(activity, (RUtils.getStyleId(activity, "Theme.AppCompat.Light.Dialog.Alert")))
                .setTitle(RUtils.getString(activity, "eg_string_user_permission_tips"))
                .setMessage(RUtils.getString(activity, "eg_string_user_permission_tips_content"))
                .setPositiveButton(RUtils.getString(activity, "eg_string_user_permission_msg_dilog_pro"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //不同意，则结束进程
                        EGSDKMgr.getInstance().killProgress();
                    }
                })
                .setNegativeButton(RUtils.getString(activity, "eg_string_user_permission_dilog_nag"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        intentSettings(activity);
                    }
                })
                .create().show();
    }

    // 权限请求framgent
    private static void showReqPerDilogFirst(final Fragment fragment, final Activity activity, final String[] permission, final int permissionCode) {

        // A null, finishing or destroyed activity cannot host a dialog, so nothing is shown.
        if (UiUtil.isFinish(activity)) return;

        new AlertDialog.Builder(activity, (RUtils.getStyleId(activity, "Theme.AppCompat.Light.Dialog.Alert")))
                .setTitle(RUtils.getString(activity, "eg_string_user_permission_tips"))
                .setMessage(RUtils.getString(activity, "eg_string_user_permission_tips_content"))
                .setPositiveButton(RUtils.getString(activity, "eg_string_user_permission_dilog_pro"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //立即授权，则发起请求权限fragment
                        fragShow = false;

                        // The result is delivered to the fragment's onRequestPermissionsResult
                        // with the given code, not to the activity.
                        fragment.requestPermissions(permission, permissionCode);
                    }
                })
                .setNegativeButton(RUtils.getString(activity, "eg_string_user_permission_dilog_nag_onece"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Declining only closes the dialog; fragShow stays as it was, so the next
                        // requestPermission call can show this dialog again.
                        dialog.dismiss();
                    }
                })
                .create().show();
    }

    /**
     * cp首次执行禁用游戏时候授权不通过 dialog
     */
    public static void showCpFirstReqPerDilog(final Activity activity, final String[] permissions) {

        if (UiUtil.isFinish(activity)) return;

        //SDK自己弹出dialog权限，设置dialog不能被用户手动关掉，不响应手机本身的back按键
        new AlertDialog.Builder(activity, (RUtils.getStyleId(activity, "Theme.AppCompat.Light.Dialog.Alert")))
                .setCancelable(false)
                .setTitle(RUtils.getString(activity, "eg_string_user_permission_tips"))
                .setMessage(RUtils.getString(activity, "eg_string_user_permission_tips_content"))
                .setPositiveButton(RUtils.getString(activity, "eg_string_user_permission_dilog_pro"), new DialogInterface.OnClickListener() {
                    // This request goes through ActivityCompat, so the result reaches the
                    // activity's onRequestPermissionsResult with code 200 rather than a fragment.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //立即授权，则发起请求权限,回调cp
                        ActivityCompat.requestPermissions(activity, permissions, PERMISSION_MULTIPLE);
                    }
                })
                .setNegativeButton(RUtils.getString(activity, "eg_string_user_permission_msg_dilog_pro"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //不同意，则结束进程
                        EGSDKMgr.getInstance().killProgress();
                    }
                })
                .create().show();
    }

    /**
     * 提示用户去设置中授权的dilog，不能被用户手动关掉
     */
    public static AlertDialog showResumeDialog(final Activity activity) {

        // Returns null for an unusable activity, so callers must check before calling show().
        if (UiUtil.isFinish(activity)) return null;

        isCpDoCheck = false;

        // The dialog is built but not shown here; the caller decides when to show and dismiss it.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, (RUtils.getStyleId(activity, "Theme.AppCompat.Light.Dialog.Alert")));

        builder.setCancelable(false)
                .setTitle(RUtils.getString(activity, "eg_string_user_permission_tips"))
                .setMessage(RUtils.getString(activity, "eg_string_user_permission_tips_content"))
                .setPositiveButton(RUtils.getString(activity, "eg_string_user_permission_dilog_nag"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Set before leaving for settings so other code can read, after this tap,
                        // that the settings route was taken.
                        isCpDoCheck = true;

                        intentSettings(activity);
                    }
                })
                .setNegativeButton(RUtils.getString(activity, "eg_string_user_permission_msg_dilog_pro"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        EGSDKMgr.showPerDialog = -1;
                        EGSDKMgr.getInstance().killProgress();
                    }
                });

        return builder.create();
    }
}
