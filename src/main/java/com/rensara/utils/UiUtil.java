/*
 * Shared UI helpers: toasts, one shared loading dialog, alert dialogs, immersive full-screen mode
 * and an SSL-error prompt. The loading dialog lives in a static field that is replaced and cleared
 * only inside runnables run through runOnUiThread, so shows and dismisses happen in the order they
 * were called. isFinish is package-private and is also used by PermissionUtils to avoid showing
 * dialogs on a finishing or destroyed activity. Dialog themes, layouts and text are resolved by
 * name.
 */
package com.rensara.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.widget.TextView;
import android.widget.Toast;

import com.rensara.sdk.mgr.EGLoginBindMgr;
import com.rensara.sdk.mgr.EGSDKMgr;

public class UiUtil {
    /**
     * Holds at most one loading dialog; a new showLoading replaces it and dissmissLoading clears
     * it to null.
     */
    private static Dialog mDialog;

    private static final String TAG = "UiUtil";

    public static void showToast(final Activity context, final int resId) {

        if(context == null) return;
        // The resource ID is turned into text on the calling thread before the UI-thread hop in
        // the String overload.
        UiUtil.showToast(context ,context.getResources().getString(resId));
    }
    public static void showToast(final Activity context, final String info) {

        if(context == null) return;

        // Creating a Toast needs a Looper thread; runOnUiThread runs the code at once on the UI
        // thread or posts it there from any other thread.
        context.runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(context, info, Toast.LENGTH_SHORT).show();
            }
        });

    }


    static public void showLoading(final Activity mActivity, final String dialogString, final boolean cancelable) {
        if(UiUtil.isFinish(mActivity)) return;

        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                int styleTheme = mActivity.getResources().getIdentifier("EGThemeDialog", "style", mActivity.getPackageName());
                // Dismissing any earlier dialog first keeps loading dialogs from stacking and from
                // being lost, unreachable, when the field is overwritten.
                if (mDialog != null && mDialog.isShowing()) {
                    mDialog.dismiss();
                }
                mDialog = new Dialog(mActivity, styleTheme);
                int id = mActivity.getResources().getIdentifier("eg_progress_dialog", "layout", mActivity.getPackageName());
                mDialog.setContentView(id);
                // The eg_progress_dialog layout must contain a TextView named eg_progress_text, or
                // findViewById returns null and setText fails.
                TextView textView = (TextView) mDialog.findViewById(mActivity.getResources().getIdentifier("eg_progress_text", "id", mActivity.getPackageName()));
                textView.setText(dialogString);
                textView.setTextColor(Color.WHITE);
                mDialog.setCancelable(cancelable);
                mDialog.show();
            }
        });

    }

    @SuppressLint("NewApi")
    static boolean isFinish(Activity mActivity) {
        // Null is checked first so the other calls cannot be made on null; isDestroyed exists only
        // from API 17, which the lint suppression covers.
        return mActivity == null || mActivity.isFinishing() || mActivity.isDestroyed();
    }

    /**
     * 显示加载条
     */
    static public void showLoading(Activity mActivity,String dialogString)
    {
        if(UiUtil.isFinish(mActivity)) return;

        // Loading dialogs from this overload can always be closed with back or an outside touch.
        showLoading(mActivity,dialogString,true);
    }

    /**
     * 显示加载条
     */
    static public void showLoading(Activity mActivity)
    {
        if(UiUtil.isFinish(mActivity)) return;

        // Uses the login-loading text as the default message.
        showLoading(mActivity, RUtils.getString(mActivity,"eg_string_user_login_loading"));
    }


    @SuppressLint("NewApi")
    static public void dissmissLoading(Activity mActivity)
    {
        // Only null or destroyed activities are skipped, so a dialog can still be closed while the
        // activity is finishing.
        if(mActivity == null || mActivity.isDestroyed()) return;

        // Checked on the UI thread, after a show posted just before has run.
        mActivity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                if (mDialog != null)
                    mDialog.dismiss();
                // Clearing the field lets the next showLoading skip the dismiss and lets repeated
                // dismiss calls do nothing.
                mDialog = null;
            }
        });
    }

    private static void showAlertDialog(final Activity activity, String message, final boolean isFinishActivity){

        if(UiUtil.isFinish(activity)) return;

        new AlertDialog.Builder(activity, (RUtils.getStyleId(activity, "Theme.AppCompat.Light.Dialog.Alert")))
                .setMessage(message)
                .setPositiveButton(RUtils.getString(activity, "eg_string_alter_tips_confirm"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Passing true closes the activity once the user confirms; false only
                        // closes the dialog.
                        if(isFinishActivity){
                            EGUtil.log(TAG,"know the google play acc not availe...");
                            activity.finish();
                        }else{
                            EGUtil.log(TAG,"know the remove bound tips...");
                        }
                    }
                })
                .create().show();
    }

    public static void hideBottomUiMenu(Activity activity) {
        //隐藏虚拟按键，并且全屏
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) { // lower api
            View v = activity.getWindow().getDecorView();
            v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            //for new api versions.
            View decorView = activity.getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            decorView.setSystemUiVisibility(uiOptions);
        }
    }

    public static void showGpConnetFail(Activity activity) {
        showAlertDialog(activity,RUtils.getString(activity, "eg_string_gp_no_account_tip_message"),true);
    }

    public static void showRmBindTips(Activity activity){
        showAlertDialog(activity,RUtils.getString(activity,"eg_new_string_remove_bind_dialog_tips"),false);
    }

    public static void showTipsGuestBound(final Activity activity, final String tips){
        if(UiUtil.isFinish(activity)){
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int themeId = RUtils.getStyleId(activity, "Theme.AppCompat.Light.Dialog.Alert");
                new AlertDialog.Builder(activity,themeId)
                        .setMessage(tips)
                        .setPositiveButton(RUtils.getString(activity, "eg_string_alter_tips_confirm"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // A game-guest login opens the login entry view without dismissing
                                // this dialog; any other login just closes it.
                                if(EGLoginBindMgr.getInstance().isGameGuestLogin) {
                                    EGSDKMgr.getInstance().showLoginEntryView();
                                }else{
                                    dialog.dismiss();
                                }
                            }
                        })
                        .create().show();

            }
        });
    }

    public static void showSslErroDialog(Activity activity,final SslErrorHandler mHandler){
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, RUtils.getStyleId(activity, "Theme.AppCompat.Light.Dialog.Alert"));
        builder.setMessage(RUtils.getString(activity,"eg_new_ssl_erro_tips"));
        builder.setPositiveButton(RUtils.getString(activity, "eg_new_ssl_erro_contunie_btn"), new
                DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both buttons and the back key call cancel(), so a page with an SSL error
                        // never continues loading from this dialog.
                        mHandler.cancel();
                    }
                });
        builder.setNegativeButton(RUtils.getString(activity, "eg_string_user_permission_dilog_nag_onece"), new
                DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        mHandler.cancel();
                    }
                });
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Acting only on key-up handles each back press once; returning true consumes it,
                // while other keys and key-down return false for default handling.
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    mHandler.cancel();
                    dialog.dismiss();
                    return true;
                }
                return false;
            }
        });
        builder.create().show();
    }
}
