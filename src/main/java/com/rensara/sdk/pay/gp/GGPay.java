/*
 * Singleton wrapper around IabHelper Google Play billing. The required order is: init stores the
 * key, notify URL and listener; setupAndHandlePaid creates the helper and starts setup; the
 * inventory callback calls startbuy on the hosting PayGooglePayActivity and replays owned
 * purchases; then pay launches the purchase flow, and the activity forwards its result through
 * handleActivityResult. Each purchase is checked with the server in handlePaid on a background
 * thread and consumed on the UI thread once accepted. destroy and handlePaid share mIsProcessing
 * and mIsDestroyed, so disposal waits until a server check ends.
 */
package com.rensara.sdk.pay.gp;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.rensara.sdk.mgr.NetWorkMgr;
import com.rensara.utils.RUtils;
import com.rensara.utils.UiUtil;

public class GGPay {
	private static final String TAG = "GGPay";
    private static GGPay mGGPay = null;
    IabHelper mHelper;
    Activity mActivity;
    /**
     * The purchase most recently accepted by the server.
     */
    public Purchase mLastPurchase;
    private GGPayListener mGGPayListener;
    
    /**
     * Request code for the purchase flow; the activity forwards results only for this code.
     */
    public static final int RC_REQUEST = 10086;
    /**
     * Static and read by setupAndHandlePaid, so init must run first.
     */
    private static String base64EncodedPublicKey;
    public static String EG_GGPAY_NOTIFY_URL;
    
    /**
     * Set only after setup succeeds; pay refuses to start without it.
     */
    private boolean mIsSetup = false;
    /**
     * Set by destroy and cleared when a new setup begins; handlePaid reads it to dispose once it
     * finishes.
     */
    private boolean mIsDestroyed = false;
    /**
     * True while handlePaid waits on the server; destroy then leaves disposal to handlePaid.
     */
    private boolean mIsProcessing = false;
    
    public static GGPay getInstance(){
        if (mGGPay == null) {
            mGGPay = new GGPay();
        }
        return mGGPay;
    }
    
    public void init(String base64PublicKey, String notifyUrl, GGPayListener listener) {
        base64EncodedPublicKey = base64PublicKey;
        EG_GGPAY_NOTIFY_URL = notifyUrl;
        mGGPayListener = listener;
    }
    
    public void setupAndHandlePaid(final Activity activity) {
    	mActivity = activity;
    	mIsDestroyed = false;
        mHelper = new IabHelper(mActivity, base64EncodedPublicKey);
        mHelper.enableDebugLogging(true);
        
        // This loading is dismissed on setup failure or in the inventory callback.
        UiUtil.showLoading(mActivity);
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
            	Log.d(TAG, "Setup finished." + result.toString());
                if (!result.isSuccess()) {
                	UiUtil.dissmissLoading(mActivity);
                	Log.d(TAG, "Problem setting up In-app Billing: " + result.toString());
                	UiUtil.showGpConnetFail(mActivity);
                    return;
                }
                mIsSetup = true;
                checkOwnedProducts();
            }
        });
    }
    
    public void checkOwnedProducts() {
    	// The query only runs if setup is done and no other helper operation is running.
    	if(!mHelper.getIsInProgress() && mHelper.isSetupDone()){
			mHelper.queryInventoryAsync(mGotInventoryListener);
        }
    }
    /**
     * cpExtraInfo goes into the purchase flow as its extra data; the activity passes the order id.
     */
    public void pay(String productId, String cpExtraInfo) {
    	if(mHelper.getIsInProgress()) {
    		UiUtil.showToast(mActivity, RUtils.getString(mActivity, "ggpay_in_progress"));
    	}else {
    		if(!mIsSetup) {
    			UiUtil.showToast(mActivity, RUtils.getString(mActivity, "ggpay_no_env"));
    		}else{
    			try {
            	mHelper.launchPurchaseFlow(mActivity, productId, RC_REQUEST, 
                        mPurchaseFinishedListener, cpExtraInfo);
    			} catch (Exception e) {
    			}
    		}
    	}
    }
    
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return mHelper.handleActivityResult(requestCode, resultCode, data);
    }
    
    public void destroy() {
    	// The flag is set before the early return so that handlePaid still disposes the helper
    	// afterwards.
    	mIsDestroyed = true;
	    if (mIsProcessing) {
	    	Log.d(TAG, "skip destroy when processing pay result");
	        return;
	    }
	    if (mHelper != null){
	    	mHelper.dispose();
	        mHelper = null;
	    }
	} 
    
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(final IabResult result,final Purchase purchase) {
        	// A new thread is used because handlePaid calls the server synchronously.
        	new Thread(new Runnable() {
				
				@Override
				public void run() {
					boolean paid = result.isSuccess();
	                // handlePaid runs first even when the result failed; success needs both server
	                // acceptance and a successful billing result. Response code 7 is reported as
	                // GGPAY_OWN, and everything else as GGPAY_FAIL.
	                if (handlePaid(purchase) && paid) {
	                    UiUtil.showToast(mActivity, RUtils.getString(mActivity, "ggpay_buy_ok"));
	                    if (mGGPayListener != null) {
	                    	mGGPayListener.onResult(GGPayListener.GGPAY_SUCCESS, false);
	                    }
	                } else if (result.getResponse() == 7) {
                      UiUtil.showToast(mActivity, RUtils.getString(mActivity, "ggpay_buy_failed_own"));
                      if (mGGPayListener != null) {
	                          mGGPayListener.onResult(GGPayListener.GGPAY_OWN, false);
	                      }
	                } else {
	                    UiUtil.showToast(mActivity, RUtils.getString(mActivity, "ggpay_buy_failed"));
	                    if (mGGPayListener != null) {
	                        mGGPayListener.onResult(GGPayListener.GGPAY_FAIL, false);
	                    }
	                }
				}
			}).start();
        }
    };
    
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null) {
            	return;
            }
            if (result.isFailure()) {
                UiUtil.dissmissLoading(mActivity);
                Log.e(TAG, "Failed to query inventory: " + result);
                UiUtil.showToast(mActivity, RUtils.getString(mActivity, "ggpay_buy_failed"));
                if (mGGPayListener != null) {
                	mGGPayListener.onResult(GGPayListener.GGPAY_FAIL, false);
                }
                return;
            }
            // Assumes mActivity is a PayGooglePayActivity. startbuy runs before owned items are
            // replayed.
            UiUtil.dissmissLoading(mActivity);
            ((PayGooglePayActivity)mActivity).startbuy();
			
            // Check for items we own.
            for (String key : inventory.getAllOwnedSkus(IabHelper.ITEM_TYPE_INAPP)) {
                Purchase p = inventory.getPurchase(key);
                if (p!=null) {
                    handlePaidAsyn(p);
                }
            }
            
        }
    };
    //异步处理未消耗订单
    private void handlePaidAsyn(final Purchase p){
    	new Thread(new Runnable() {
			
			@Override
			public void run() {
				handlePaid(p);
                if (mGGPayListener != null) {
                	mGGPayListener.onResult(GGPayListener.GGPAY_SUCCESS, true);
                }
			}
		}).start();
    }
    
    /**
     * Only logs; the outcome of consuming does not change what the listener was told.
     */
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
        	Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);
            if (result.isSuccess()) {
            	Log.d(TAG, "---->  Consumption success");
            } else {
            	Log.d(TAG, "Consumption fail");
            }
            Log.d(TAG, "End consumption flow.");
        }
    };
    
    /**
     * Returns false without calling the server when the purchase is null or the helper is already
     * disposed. Otherwise it returns the server's verdict.
     */
    private boolean handlePaid(final Purchase p) {
        if (p == null) {
            return false;
        }
        if(mHelper == null) {
        	return false;
        }
        mIsProcessing = true;
        boolean ret = NetWorkMgr.getInstance().handleGGPayByServer(p, mActivity);
        if (ret) {
            mLastPurchase = p;
            // Consumption is posted to the UI thread and skipped if the helper is gone or busy.
            mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    if (mHelper != null && !mHelper.getIsInProgress()) {
                        mHelper.consumeAsync(p, mConsumeFinishedListener);
                    }
                }
            });
        }
        // Finishes a destroy that was deferred while this call was processing.
        if (mIsDestroyed) {
            mHelper.dispose();
            mHelper = null;
            Log.d(TAG, "handlePaid mHelper.dispose as destroyed");
        }
        mIsProcessing = false;
        return ret;
    }
   
    /**
     * restore is true only for purchases replayed from the inventory, not the current flow.
     */
    public interface GGPayListener {
    	int GGPAY_FAIL = -1;
        int GGPAY_SUCCESS = 0;
        int GGPAY_OWN = 1;
    	void onResult(int resultCode, boolean restore);
    }
}
