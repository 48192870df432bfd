/*
 * Bridge object for JavaScript running in a web page hosted by an Activity: the page calls the
 * @JavascriptInterface methods to report a recharge, log out, close, copy text, record "no more
 * show" for an ad and open banner links. A successful recharge either re-requests point balance
 * and price and then shows the payment-way chooser or the points view, or, when the payment type
 * is "center", rewinds and reloads the Center web view. The ad calls share state with AdvMgr:
 * noMoreShow writes the id-to-timestamp map AdvMgr reads, and close either reports to AdvMgr's
 * callback or asks it to fetch ads again.
 */
package com.rensara.sdk.mgr;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.rensara.sdk.activity.Center;
import com.rensara.sdk.activity.HrefWebActivity;
import com.rensara.sdk.pay.egpoint.EGPointPay;
import com.rensara.utils.DateTimeUtils;
import com.rensara.utils.EGHttpUtil;
import com.rensara.utils.EGPreference;
import com.rensara.utils.EGUtil;
import com.rensara.utils.RUtils;
import com.rensara.utils.UiUtil;

import java.util.HashMap;
import java.util.Map;

public class EGCenterPlugin {

    private static String TAG = "EGCenterPlugin";
    /**
     * Host activity; several bridge calls finish it, and the history rewind applies only when it
     * is a Center.
     */
    private Activity mActivity;

    public EGCenterPlugin(Activity c) {
        mActivity = c;
    }

    /**
     * True only when EGSDKMgr's payment type is exactly "center".
     */
    public boolean isWhere() {
        String where = EGSDKMgr.getInstance().getPaymentType();
        if ("center".equals(where)) {
            return true;
        }
        return false;
    }

    public interface RechargeCallBack {
        public void onRechargeResult(int resultCode);
    }

    public void setPaySDKProviderId(String paySDKProviderId) {
        // Creates the shared EGPayMgr map on first use so the provider id can always be stored.
        if (EGPayMgr.getInstance().mPayInfo == null) {
            EGPayMgr.getInstance().mPayInfo = new HashMap<>();
        }
        EGPayMgr.getInstance().mPayInfo.put("PaySDK-ProviderId", paySDKProviderId);
    }

    private void resultRecharge(int resultCode) {
        // Only 0 counts as success; any other code shows the order-failure toast and changes
        // nothing.
        if (resultCode == 0) {
            UiUtil.showToast(mActivity, RUtils.getString(mActivity, "eg_new_pay_center_plugin"));
            if (!isWhere()) {
                UiUtil.showLoading(mActivity);
                NetWorkMgr.getInstance().doRequestEGPointAndPrice(new NetWorkMgr.EGNetCallBack() {
                    @Override
                    public void onResult(int resultCode, NetWorkMgr.NetworkResult result) {
                        EGUtil.log(TAG, result.result);
                        UiUtil.dissmissLoading(mActivity);
                        // The activity is finished before the result is checked, so the chooser or
                        // points view that follows opens without it.
                        mActivity.finish();
                        if (resultCode == 0) {
                            // True shows the payment-way chooser; false opens the points view with
                            // the EGPOINT_PAY_ENOUGH flag.
                            if (EGPointPay.compareEGPointPrice()) {
                                EGSDKMgr.getInstance().showChoosePayway();
                            } else {
                                EGPointPay.showView("only", EGPointPay.EGPOINT_PAY_ENOUGH);
                            }
                        } else {
                            UiUtil.showToast(mActivity, resultCode + RUtils.getString(mActivity, "eg_string_pay_err_eg_get_fail"));
                        }
                    }
                });
            } else {
                if (mActivity instanceof Center) {
                    // 回退到网页历史的起点后重新加载
                    while (((Center) mActivity).canGoBack()) {
                        ((Center) mActivity).webViewGoBack();
                    }
                    ((Center) mActivity).webViewReload();
                }
            }
        } else {
            UiUtil.showToast(mActivity, RUtils.getString(mActivity, "eg_string_pay_err_eg_fortume_order"));
        }
    }

    @JavascriptInterface
    public void SuccessRecharge(int resultCode) {
        resultRecharge(resultCode);
    }

    @JavascriptInterface
    public void logout() {
        mActivity.finish();
        EGLoginMgr.getInstance().logOut();
    }

    @JavascriptInterface
    public void cancel() {
        mActivity.finish();
    }

    @JavascriptInterface
    public String getToken() {
        String token = EGLoginMgr.getInstance().mUserInfo.token;
        return token;
    }

    @JavascriptInterface
    public void toCopy(String copyTxt) {
        ClipboardManager cm = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard gets the trimmed text, while the toast shows the text as received.
        cm.setText(copyTxt.trim());
        UiUtil.showToast(mActivity, copyTxt + " " + RUtils.getString(mActivity, "eg_ucenter_tocope_success"));
    }

    @JavascriptInterface
    public void close(String type) {
        Log.i(TAG, "type = " + type);
        // "adv" closes the page and reports 1 to AdvMgr's callback; any other type, null included,
        // fetches ad data again, which may open another ad page.
        if ("adv".equals(type)) {
            mActivity.finish();
            AdvMgr.getInstance().notifyLoadWebFinalResult(1);
        } else {
            AdvMgr.getInstance().getAdvertiseData(mActivity);
        }
    }

    @JavascriptInterface
    public void noMoreShow(String advId, boolean isChecked) {
        // A checked box stores the current time under the ad id, which AdvMgr treats as suppressed
        // until its day check finds the time before today's start; unchecking deletes the entry.
        if (isChecked) {
            long now = DateTimeUtils.getCurrentUnixTimestamp();
            EGPreference.setAdvId(mActivity, advId, String.valueOf(now));
        } else {
            EGPreference.removeAdvKey(mActivity, advId);
        }
    }

    @JavascriptInterface
    public void clickBanner(String target, String url) {
        url = getSkipUrl(url);
        // "self" opens the link inside the app; any other target offers an external app through a
        // chooser.
        if (target.equals("self")) {
            skipSelfWeb(url);
        } else {
            skipBrowse(url);
        }
    }

    private void skipBrowse(String url) {
        Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");
        Uri content_url = Uri.parse(url);
        intent.setData(content_url);
        mActivity.startActivity(Intent.createChooser(intent, RUtils.getString(mActivity, "eg_new_choose_browse")));
    }

    private void skipSelfWeb(String url) {
        Intent intentNew = new Intent(mActivity, HrefWebActivity.class);
        intentNew.putExtra("href_url", url);
        mActivity.startActivity(intentNew);
    }

    /**
     * Keeps only the query parameter names present in the incoming URL, with values taken from
     * EGUtil.getWebUrl, and drops the rest. Example: path?uid=1&foo=2 keeps uid with the SDK's
     * value, drops foo (unless getWebUrl has it), and is rebuilt on path.
     */
    private String getSkipUrl(String url) {
        Map<String, String> parmasMap = EGUtil.getKeyByUrl(url);
        HashMap<String, String> params = EGUtil.getWebUrl("yes", mActivity);
        HashMap<String, String> newMap = new HashMap<String, String>();
        for (String key : parmasMap.keySet()) {
            if (params.containsKey(key)) {
                newMap.put(key, params.get(key));
            }
        }
        url = url.split("[?]")[0];
        return EGHttpUtil.pingGetUrl(url, newMap);
    }
}
