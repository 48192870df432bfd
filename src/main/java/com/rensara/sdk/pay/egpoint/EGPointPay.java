/*
 * Routes a point-based payment to the right screen. If the user's account is bound, it fetches
 * points and price from the server, turns the price into cents and compares it with the point
 * balance to choose the enough-points or recharge screen; otherwise it shows the binding screen.
 * The flag "yes" selects fragments inside NewMainDialogActivity's dialog, and any other value
 * calls EGSDKMgr. The state shared with the request is EGPayMgr's mPayInfo map and
 * NetWorkMgr.egpoint.
 */
package com.rensara.sdk.pay.egpoint;

import android.app.Activity;

import com.rensara.sdk.activity.NewMainDialogActivity;
import com.rensara.sdk.api.EGSDKImpl;
import com.rensara.sdk.bean.EGUserInfo;
import com.rensara.sdk.mgr.EGPayMgr;
import com.rensara.sdk.mgr.EGSDKMgr;
import com.rensara.sdk.mgr.NetWorkMgr;
import com.rensara.utils.StateCodeUtil;
import com.rensara.utils.UiUtil;

import java.math.BigDecimal;
import java.util.Map;

public class EGPointPay {
    private static final String TAG = "EGPointPay";
    
    public static final int EGPOINT_PAY_ENOUGH = 1;
    private static final int EGPOINT_PAY_RECHAGE = 2;
    private static final int EGPOINT_PAY_BANDING = 3;
    public static final int EGPOINT_PAY_BANDING_SUCCES = 4;
    
    /**
     * False when there is no user info, so a logged-out user goes to the binding screen.
     */
    private static boolean isCanPayEGPoint() {//是否已绑定帐号并可使用e点支付
        EGUserInfo info = EGSDKImpl.getInstance().getUserInfo();
        if (info == null) return false;
        return info.isBindAcc();
    }
    
    public static void payEGPoint(String flag) {
        if (isCanPayEGPoint()) {
            payForEGAcc(flag);
        } else {
            showView(flag, EGPOINT_PAY_BANDING);
        }
    }
    
    private static void payForEGAcc(final String flag) {
        final Activity context = EGSDKImpl.getInstance().getContext();
        UiUtil.showLoading(context);

        // Loading is dismissed before either branch. Code 0 continues to the price comparison; any
        // other code is shown as a toast and no screen opens.
        NetWorkMgr.getInstance().doRequestEGPointAndPrice(new NetWorkMgr.EGNetCallBack() {
            @Override
            public void onResult(int resultCode, NetWorkMgr.NetworkResult response) {
                UiUtil.dissmissLoading(context);
                if (resultCode == 0) {
                    showViewByType(flag);
                } else {
                    UiUtil.showToast(context, StateCodeUtil.getStringByCode(context, resultCode));
                }
            }
        });
    }
    
    private static void showViewByType(String flag) {
        if (compareEGPointPrice()) {
        	showView(flag, EGPOINT_PAY_RECHAGE);
        } else {
        	showView(flag, EGPOINT_PAY_ENOUGH);
        }
    }
    
    /**
     * True means the price exceeds the balance, which selects recharge. Example: server_price
     * "1.50" gives 150 cents; with egpoint "120" the result is true, while an equal balance gives
     * false (enough). It also writes the cents value into mPayInfo under "egpoint".
     */
    public static boolean compareEGPointPrice() {
        Map<String, String> info = EGPayMgr.getInstance().mPayInfo;
        BigDecimal b=new BigDecimal(info.get("server_price"));
        // Exact cents (0.29 gives 29); fractions of a cent are dropped.
        int price=b.multiply(new BigDecimal(100)).intValue(); //根据服务器上转换成单位分
        info.put("egpoint", price+"");
        return price > Integer.valueOf(NetWorkMgr.egpoint);
    }
    
    public static void showView(String flag, int type) {
        // The constant comes first, so a null flag takes the activity path.
        if("yes".equals(flag)) {
        	showViewFragment(type);
        }else {
        	showViewActivity(type);
        }
    }
    
    private static void showViewFragment(int type) {
        NewMainDialogActivity dialog = NewMainDialogActivity.getInstance();
        // A type with no case shows nothing.
        switch (type) {
        case EGPOINT_PAY_ENOUGH:
        	dialog.createFragmentForDialog("EGPointEnoughPay");
            break;
        case EGPOINT_PAY_RECHAGE:
        	dialog.createFragmentForDialog("Recharge");
            break;
        case EGPOINT_PAY_BANDING:
        	dialog.createFragmentForDialog("PayBanding");
            break;
        case EGPOINT_PAY_BANDING_SUCCES:
        	dialog.createFragmentForDialog("BandingSuccess");
            break;
        }
    }
    
    private static void showViewActivity(int type) {
        switch (type) {
        case EGPOINT_PAY_ENOUGH:
        	EGSDKMgr.getInstance().showEGPointEnoughPayway();
            break;
        case EGPOINT_PAY_RECHAGE:
        	EGSDKMgr.getInstance().showRechargePayway();
            break;
        case EGPOINT_PAY_BANDING:
        	EGSDKMgr.getInstance().showBandingPayway();
            break;
        case EGPOINT_PAY_BANDING_SUCCES:
        	// In activity mode a successful binding restarts the payment with "yes", so the next
        	// screen opens as a fragment.
        	payForEGAcc("yes");
            break;
        }
    }
}
