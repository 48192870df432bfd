/*
 * Holds the current payment request and its callback, and routes the request to a payment path.
 * preparePay checks that five required keys are non-empty and reports a failure straight away.
 * checkWhichPay stores the same map and callback, then picks a path from the cached third-pay
 * config and a role-level threshold. The choices are the payment chooser screen, EG point payment,
 * or the Google Play billing activity. Results go back through notifyPayFinalResult to whichever
 * callback was stored last.
 */
package com.rensara.sdk.mgr;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.rensara.sdk.api.EGSDK;
import com.rensara.sdk.api.EGSDKImpl;
import com.rensara.sdk.pay.egpoint.EGPointPay;
import com.rensara.sdk.pay.gp.PayGooglePayActivity;
import com.rensara.utils.EGPreference;
import com.rensara.utils.EGUtil;
import com.rensara.utils.RUtils;
import com.rensara.utils.UiUtil;

import java.util.Map;

public class EGPayMgr {

    private static final String TAG = "EGPayMgr";
    /**
     * Compared against EGPreference.getCfgThirdPay. Any value other than "yes" or "only",
     * including "no", goes to Google pay.
     */
    public static final String THIRDPAY_GP_NO = "no";
    public static final String THIRDPAY_ALL_YES = "yes";
    public static final String THIRDPAY_EG_ONLY = "only";
    public static final String PAY_GOOGLE_TYPE = "1";
    public static final String PAY_EGPOINT_TYPE = "110";
    public static final String PAY_ONESTORE_TYPE = "4";
    private static EGPayMgr mInstance;
    public Purchase mPurchase;
    public Map<String, String> mPayInfo;
    public EGSDK.PayCallback mPayCallback;

    public static EGPayMgr getInstance() {
        if (mInstance == null) {
            mInstance = new EGPayMgr();
        }
        return mInstance;
    }

    /**
     * On failure the same code is both returned and sent to the callback. On success nothing is
     * sent here, and the caller goes on with the returned 0.
     */
    public int preparePay(Map<String, String> payInfo, EGSDK.PayCallback callBack) {
        this.mPayInfo = payInfo;
        this.mPayCallback = callBack;
        int result = checkAndEnsurePayInfo(payInfo);
        if (result != 0) {
            notifyPayFinalResult(result);
        }
        return result;
    }

    private int checkAndEnsurePayInfo(Map<String, String> payInfo) {
        final String EGGoodsId = payInfo.get("goods_id");
        final String pName = payInfo.get("goods_name");
        final String roleId = payInfo.get("role_id");
        final String serverId = payInfo.get("server_id");

        //desc,sid,roleId,pName,EGGoodsId
        String pDesc = payInfo.get("pay_description");
        // If any of the five fields is null or empty, the result is EG_CODE_FAIL. role_level is
        // not checked here; checkPayGpOrEGPoint handles it.
        if (TextUtils.isEmpty(pDesc) || TextUtils.isEmpty(serverId) || TextUtils.isEmpty(roleId) || TextUtils.isEmpty(pName)
                || TextUtils.isEmpty(EGGoodsId)) {
            return EGSDK.EG_CODE_FAIL;
        } else {
            return EGSDK.EG_CODE_SUCCESS;
        }
    }

    public void notifyPayFinalResult(int result) {
        EGUtil.log(TAG, "notifyPayFinalResult:" + result);

        if (mPayCallback != null) {
            mPayCallback.onPayResult(result);
        }
    }

    public void checkWhichPay(Map<String, String> payInfo, EGSDK.PayCallback callBack) {
        this.mPayInfo = payInfo;
        this.mPayCallback = callBack;
        checkPayGpOrEGPoint();
    }

    private void checkPayGpOrEGPoint() {
        final Activity activity = EGSDKImpl.getInstance().getContext();
        String thirdPay = EGPreference.getCfgThirdPay(activity);
        // The threshold comes from the "rolelevel" config entry and defaults to "0".
        int limitLevel = Integer.valueOf(EGPreference.getCfgParams(activity, "rolelevel", "0"));
        int currentLevel;
        // A missing or non-numeric role_level makes Integer.valueOf throw NumberFormatException,
        // which fails the payment through the callback.
        try {
            currentLevel = Integer.valueOf(mPayInfo.get("role_level"));
        } catch (NumberFormatException e) {
            notifyPayFinalResult(EGSDK.EG_CODE_FAIL);
            return;
        }
        // The comparison is strict. With rolelevel 10, a level-10 role goes straight to Google pay
        // and a level-11 role sees the chooser.
        boolean isRoleLevelEnough = currentLevel > limitLevel;
        switch (thirdPay) {
            case THIRDPAY_ALL_YES: {
                if (isRoleLevelEnough) {
                    EGSDKMgr.getInstance().showChoosePayway();
                } else {
                    payGoogle();
                }
                break;
            }
            case THIRDPAY_EG_ONLY: {
                payEGPoint(THIRDPAY_EG_ONLY);
                break;
            }
            default: {
                payGoogle();
                break;
            }
        }
    }

    private void payEGPoint(String thirdPayType) {
        EGPointPay.payEGPoint(thirdPayType);
    }

    /**
     * PayGooglePayActivity starts only when EGUtil.isGoogleExist returns true. Otherwise a toast
     * asks the user to install Google, and no pay callback fires.
     */
    public void payGoogle() {
        Activity context = EGSDKImpl.getInstance().getContext();
        if (EGUtil.isGoogleExist(context)) {
            Intent intent = new Intent(context, PayGooglePayActivity.class);
            context.startActivity(intent);
        } else {
            UiUtil.showToast(context, RUtils.getString(context, "eg_string_install_gg_tip"));
        }
    }


    /**
     * Holds one purchase's ids and result code. The code starts at EG_CODE_FAIL until a success is
     * written into it.
     */
    public static class Purchase {
        public String mPID;
        public String mPName;
        public String mOrderId;
        public String mEGGoodsId;
        public int code = EGSDK.EG_CODE_FAIL;

        /**
         * Resets the code to EG_CODE_FAIL and clears the order, product id and name. mEGGoodsId is
         * left as it is.
         */
        public void clear() {
            mOrderId = null;
            mPID = null;
            mPName = null;
            code = EGSDK.EG_CODE_FAIL;
        }
    }

    public interface PurchaseCallback {
        public void onPurchaseResult(int code, Purchase purchase);
    }
}
