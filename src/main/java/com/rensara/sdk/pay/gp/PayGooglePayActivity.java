/*
 * Activity that runs one Google Play purchase. On create it asks the server for an order id and
 * stores it in mPayInfo, then configures GGPay with the stored key and starts billing setup. GGPay
 * calls startbuy after the inventory query, and startbuy launches the purchase with goods_id and
 * the order id. The listener maps GGPay codes to EGSDK codes through notifyPayFinalResult and
 * closes the activity. onDestroy tells GGPay to release billing, and onActivityResult forwards
 * purchase results.
 */
package com.rensara.sdk.pay.gp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.rensara.sdk.activity.BaseActivity;
import com.rensara.sdk.api.EGSDK;
import com.rensara.sdk.api.EGSDKImpl;
import com.rensara.sdk.mgr.EGPayMgr;
import com.rensara.sdk.mgr.NetWorkMgr;
import com.rensara.utils.EGPreference;
import com.rensara.utils.EGUtil;
import com.rensara.utils.StateCodeUtil;
import com.rensara.utils.UiUtil;

import java.util.Map;

public class PayGooglePayActivity extends BaseActivity {
	
	private static final String TAG = "PayGooglePayActivity";
	private Activity mActivity = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = this;
		UiUtil.showLoading(mActivity);
		// The callback either continues to billing or reports failure and finishes.
		NetWorkMgr.getInstance().doGetPurchaseOrderId(EGPayMgr.PAY_GOOGLE_TYPE, callback);
	}
	
	private void googlePay() {
		String googleKey = EGPreference.getCfgGoogleKey(EGSDKImpl.getInstance().getContext());
		// Without a configured key billing cannot start; the toast says so and the activity stays
		// open.
		if(googleKey == null) {
			UiUtil.showToast(mActivity, StateCodeUtil.getStringByCode(mActivity, StateCodeUtil.NO_GOOGLE_KEY));
			return;
		}
		// Must precede setupAndHandlePaid, which reads the key stored here.
		GGPay.getInstance().init(googleKey, "https://safeapi.example/gamepaysdk/pay/sdk/google_pay", mGGPayListener);
		GGPay.getInstance().setupAndHandlePaid(mActivity);
	}
	
	private NetWorkMgr.EGNetCallBack callback = new NetWorkMgr.EGNetCallBack() {
		@Override
		public void onResult(int resultcode, NetWorkMgr.NetworkResult response) {
			UiUtil.dissmissLoading(mActivity);
			if(resultcode == 0) {
				// startbuy later reads this order id from the same map.
				EGPayMgr.getInstance().mPayInfo.put("order_id", response.result);
				// googlePay is posted to the UI thread because it creates the billing helper and
				// shows loading.
				mActivity.runOnUiThread(new Runnable() {
                    public void run() {
                    	googlePay();
                    }
                });
			}else {
				UiUtil.showToast(mActivity, StateCodeUtil.getStringByCode(mActivity, resultcode));
				// A failed order request counts as a failed payment and closes the activity.
				EGPayMgr.getInstance().notifyPayFinalResult(EGSDK.EG_CODE_FAIL);
				mActivity.finish();
			}
		}
	};
	
	private GGPay.GGPayListener mGGPayListener = new GGPay.GGPayListener() {
        public void onResult(int errCode, boolean restored) {
            if (errCode == GGPay.GGPayListener.GGPAY_SUCCESS) {
                // A purchase restored from an earlier session is not the current order, whose
                // purchase flow may still be running on this activity.
                if (restored) {
                    return;
                }
                EGPayMgr.getInstance().notifyPayFinalResult(EGSDK.EG_CODE_SUCCESS);
            } else if (errCode == GGPay.GGPayListener.GGPAY_FAIL){
                EGPayMgr.getInstance().notifyPayFinalResult(EGSDK.EG_CODE_FAIL);
            }else if (errCode == GGPay.GGPayListener.GGPAY_OWN){
                EGPayMgr.getInstance().notifyPayFinalResult(EGSDK.EG_CODE_CANCEL);
            }
            mActivity.finish();
        }
    };
    
    /**
     * Called by GGPay once the inventory is queried; it returns silently if goods_id or order_id
     * is missing.
     */
    public void startbuy(){
    	Map<String, String> info = EGPayMgr.getInstance().mPayInfo;
		 final String productId = info.get("goods_id");
		 final String orderId = info.get("order_id");
		 if (orderId == null || productId == null) {
			 return;
		 }
    	mActivity.runOnUiThread(new Runnable() {
            public void run() {
            	EGUtil.log(TAG, "orderId..." + orderId);
            	GGPay.getInstance().pay(productId, orderId);
            }
        });
    }
    
    @Override
    public void onDestroy() {
	    // GGPay may defer disposal while it is processing a payment result.
	    GGPay.getInstance().destroy();
	    super.onDestroy();
	}
    
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	// Only results for GGPay's request code are forwarded, and GGPay's return value is
    	// ignored.
    	if (GGPay.RC_REQUEST == requestCode) {
    		GGPay.getInstance().handleActivityResult(requestCode, resultCode, data);
    	}
    }
}
