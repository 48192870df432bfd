/*
 * Wraps Play's billing service for one app and moves each operation through a fixed order:
 * startSetup binds the service, and its connection callback checks support and sets mSetupDone,
 * which every public operation then requires. A purchase runs in two halves: launchPurchaseFlow
 * starts Play's buy screen, and handleActivityResult matches the returned request code and builds
 * the Purchase. Inventory queries and consumes run their blocking service calls on a new thread
 * through queryPurchases and consume, then hand the result to deliver. Threads share mService and
 * the volatile flags, and only the synchronized flagStartAsync and flagEndAsync change the
 * in-progress state; dispose ends everything.
 */
package com.rensara.sdk.pay.gp;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

/**
 * Play in-app billing v3 ("inapp" items only) through the IInAppBillingService that Play Store
 * binds to. One billing operation runs at a time: getIsInProgress stays set from queryInventoryAsync
 * or consumeAsync until their listener is called, and from launchPurchaseFlow until
 * handleActivityResult gets the purchase result. Async results are delivered on the main thread,
 * with the in-progress flag already cleared, and not at all once the helper is disposed.
 * Purchase signatures are checked locally against the base64 public key; a purchase whose check
 * fails is still handed to the purchase listener (with IABHELPER_VERIFICATION_FAILED), while an
 * owned purchase whose check fails is left out of the inventory.
 */
public class IabHelper {
    private static final String TAG = "IabHelper";

    /**
     * Every service call passes this version, and setup succeeds only if the service accepts it
     * for "inapp" items.
     */
    static final int API_VERSION = 3;
    static final String ITEM_TYPE_INAPP = "inapp";

    // Play billing response codes
    static final int BILLING_RESPONSE_RESULT_OK = 0;
    /**
     * Besides being a service answer, this code is also used locally when the service cannot be
     * bound or gives a null binder.
     */
    static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    // The helper's own result codes
    static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    static final int IABHELPER_BAD_RESPONSE = -1002;
    static final int IABHELPER_VERIFICATION_FAILED = -1003;
    static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    static final int IABHELPER_USER_CANCELLED = -1005;
    static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    static final int IABHELPER_MISSING_TOKEN = -1007;
    /**
     * Used when a RESULT_OK purchase result has a zero response code but lacks the purchase data
     * or its signature.
     */
    static final int IABHELPER_UNKNOWN_ERROR = -1008;

    // Keys of the service's bundles and of the purchase result intent
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String BUY_INTENT = "BUY_INTENT";
    private static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
    private static final String INAPP_PURCHASE_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
    private static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    private static final String INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

    /**
     * Together with PLAY_STORE_PACKAGE, this action selects Play Store's billing service for
     * bindService.
     */
    private static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    private static final String PLAY_STORE_PACKAGE = "com.android.vending";

    /**
     * The application context is kept where there is one, so the binding does not hold an
     * activity; dispose sets it to null and unbindService checks for that.
     */
    private Context mContext;
    private final String mPackageName;
    private final String mSignatureBase64;
    /**
     * Every async result is posted through this handler, so listeners run on the main thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private boolean mDebugLog = false;
    /**
     * These flags are volatile because the binder callback, worker threads and the main thread
     * read and write them.
     */
    private volatile boolean mSetupDone = false;
    private volatile boolean mDisposed = false;
    private volatile boolean mAsyncInProgress = false;
    /**
     * Only names the running operation in exception messages and logs; the synchronized flag
     * methods guard it.
     */
    private String mAsyncOperation = "";

    /**
     * Written by the connection callbacks and read by worker threads through service(), hence
     * volatile.
     */
    private volatile IInAppBillingService mService;
    private ServiceConnection mServiceConn;

    // The purchase flow waiting for its activity result
    private int mRequestCode = -1;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context ctx, String base64PublicKey) {
        // Falls back to the given context when it returns no application context.
        Context app = ctx.getApplicationContext();
        mContext = app != null ? app : ctx;
        // Every service call sends this package name, so Play answers for this app's purchases.
        mPackageName = ctx.getPackageName();
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    public boolean isSetupDone() {
        return mSetupDone;
    }

    public boolean getIsInProgress() {
        return mAsyncInProgress;
    }

    /**
     * Binds to Play's billing service; the listener hears once the service answered whether v3
     * "inapp" billing is supported, or at once if the service cannot be bound.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        checkNotDisposed();
        // mServiceConn is set while a bind is pending, so a second startSetup also throws before
        // the first connection arrives.
        if (mSetupDone || mServiceConn != null) {
            throw new IllegalStateException("IAB helper is already set up.");
        }
        logDebug("Starting in-app billing setup.");
        mServiceConn = new ServiceConnection() {
            // a reconnection after the service restarted only replaces the service
            private boolean mReported = false;

            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // A connection that arrives after dispose is dropped, and the setup listener is
                // never called.
                if (mDisposed) {
                    return;
                }
                logDebug("Billing service connected.");
                IInAppBillingService service = IInAppBillingService.Stub.asInterface(binder);
                // After the first report, a reconnection does not call the listener again and
                // leaves mSetupDone as the first connection set it.
                if (mReported) {
                    mService = service;
                    return;
                }
                mReported = true;
                IabResult result;
                // Stub.asInterface returns null for a null binder, and that case is reported as
                // billing unavailable.
                if (service == null) {
                    result = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                            "Billing service gave no usable binder.");
                } else {
                    // The service is kept even if the support check then fails, but mSetupDone
                    // stays false, so checkSetupDone blocks every other operation.
                    mService = service;
                    try {
                        int response = service.isBillingSupported(API_VERSION, mPackageName, ITEM_TYPE_INAPP);
                        if (response == BILLING_RESPONSE_RESULT_OK) {
                            // Only a zero answer sets mSetupDone; any other code is passed to the
                            // listener as the result.
                            mSetupDone = true;
                            result = new IabResult(response, "Setup successful.");
                        } else {
                            result = new IabResult(response, "Billing v3 for in-app items is not supported.");
                        }
                    } catch (RemoteException e) {
                        result = new IabResult(IABHELPER_REMOTE_EXCEPTION,
                                "RemoteException while checking billing support: " + e);
                    }
                }
                logDebug("Setup result: " + result);
                // Android delivers connection callbacks on the main thread, so the listener runs
                // there in this path.
                if (listener != null) {
                    listener.onIabSetupFinished(result);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                logDebug("Billing service disconnected.");
                // mSetupDone stays true, but service() throws RemoteException for every operation
                // until the service reconnects.
                mService = null;
            }
        };

        Intent serviceIntent = new Intent(BIND_ACTION);
        // An explicit package is needed because bindService rejects implicit service intents on
        // Android 5.0 and later.
        serviceIntent.setPackage(PLAY_STORE_PACKAGE);
        boolean bound;
        try {
            // bindService returns false when no matching service exists, and a refused permission
            // throws SecurityException, which is treated the same way.
            bound = mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            Log.e(TAG, "Not allowed to bind the billing service", e);
            bound = false;
        }
        if (!bound) {
            // Clearing mServiceConn here lets startSetup be called again after a failed bind,
            // since its guard checks that field.
            unbindService();
            IabResult result = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device.");
            logDebug("Setup result: " + result);
            if (listener != null) {
                // In this path the listener runs synchronously inside startSetup, on the caller's
                // thread.
                listener.onIabSetupFinished(result);
            }
        }
    }

    /** Unbinds from the service and drops all state; the helper cannot be used afterwards. */
    public void dispose() {
        logDebug("Disposing.");
        mSetupDone = false;
        // Unbinding must come before mContext is set to null, because unbindService needs the
        // context.
        unbindService();
        // From here on, pending deliver posts and late connections drop their results, so their
        // listeners are never called.
        mDisposed = true;
        mService = null;
        mPurchaseListener = null;
        mRequestCode = -1;
        // A worker thread still running finishes its service call, but deliver then discards its
        // result.
        mAsyncInProgress = false;
        mContext = null;
    }

    /**
     * Asks the service for a buy intent and starts it for the result, which comes back through
     * handleActivityResult. If no buy intent is given, the listener hears the failure at once,
     * with a null purchase.
     *
     * @throws IllegalStateException when not set up or another operation is in progress
     */
    @SuppressWarnings("deprecation")
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) {
        checkSetupDone("launchPurchaseFlow");
        // Throws before any service call if another operation holds the flag, so nothing is
        // started twice.
        flagStartAsync("launchPurchaseFlow");
        logDebug("Buying " + sku + " (payload " + extraData + ")");
        IabResult failure;
        try {
            // extraData goes to Play as the developer payload and comes back in the purchase JSON.
            Bundle buyIntentBundle = service().getBuyIntent(API_VERSION, mPackageName, sku, ITEM_TYPE_INAPP, extraData);
            int response = getResponseCode(buyIntentBundle);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                failure = new IabResult(response, "Unable to buy " + sku + ".");
            } else {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable(BUY_INTENT);
                if (pendingIntent == null) {
                    failure = new IabResult(IABHELPER_BAD_RESPONSE, "No buy intent for " + sku + ".");
                } else {
                    // The request code and listener are stored only once a buy intent exists, and
                    // handleActivityResult matches on them.
                    mRequestCode = requestCode;
                    mPurchaseListener = listener;
                    act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode,
                            new Intent(), 0, 0, 0);
                    // Returning here leaves the operation in progress until handleActivityResult
                    // receives this request code.
                    return;
                }
            }
        } catch (IntentSender.SendIntentException e) {
            failure = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send the buy intent: " + e);
        } catch (RemoteException e) {
            failure = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while asking to buy: " + e);
        }
        // Each failure path clears the pending flow and ends the operation before calling the
        // listener, so the listener may start another operation at once.
        mRequestCode = -1;
        mPurchaseListener = null;
        flagEndAsync();
        Log.e(TAG, "Purchase flow failed: " + failure);
        if (listener != null) {
            listener.onIabPurchaseFinished(failure, null);
        }
    }

    /**
     * Takes the result of the purchase flow's activity. Returns false if the request code is not
     * the purchase flow's; otherwise ends the flow, tells its listener and returns true.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // For example, after a flow started with code 10001, a result for 10001 is handled, while
        // a result for 5, or any result when the field is -1, returns false and changes no state.
        if (requestCode != mRequestCode) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mRequestCode = -1;
        mPurchaseListener = null;
        // The flag is cleared before the listener runs, so the listener can call consumeAsync for
        // the new purchase.
        flagEndAsync();

        IabResult result;
        Purchase purchase = null;
        // A null intent is a bad response even when the user cancelled, because data is checked
        // before resultCode.
        if (data == null) {
            result = new IabResult(IABHELPER_BAD_RESPONSE, "No data in the purchase result.");
        } else if (resultCode == Activity.RESULT_OK) {
            // If the extras carry no response code, getResponseCode treats it as success.
            int response = getResponseCode(data.getExtras());
            String purchaseData = data.getStringExtra(INAPP_PURCHASE_DATA);
            String dataSignature = data.getStringExtra(INAPP_DATA_SIGNATURE);
            logDebug("Purchase result " + response + ", data " + purchaseData + ", signature " + dataSignature);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                result = new IabResult(response, "Purchase failed.");
            } else if (purchaseData == null || dataSignature == null) {
                result = new IabResult(IABHELPER_UNKNOWN_ERROR, "Purchase data or signature missing.");
            } else {
                try {
                    // The Purchase is built before the signature check, so a failed check still
                    // hands the purchase to the listener.
                    purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData, dataSignature);
                    if (verifyPurchase(mSignatureBase64, purchaseData, dataSignature)) {
                        result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Purchase successful.");
                    } else {
                        result = new IabResult(IABHELPER_VERIFICATION_FAILED,
                                "Signature verification failed for " + purchase.getSku() + ".");
                    }
                } catch (JSONException e) {
                    // Here the purchase stays null, so the listener gets a failure with no
                    // purchase.
                    Log.e(TAG, "Unreadable purchase data: " + purchaseData, e);
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Unreadable purchase data.");
                }
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(IABHELPER_USER_CANCELLED, "User cancelled the purchase.");
        } else {
            result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE,
                    "Unknown purchase activity result " + resultCode + ".");
        }
        logDebug("Purchase finished: " + result + ", " + purchase);
        if (listener != null) {
            listener.onIabPurchaseFinished(result, purchase);
        }
        return true;
    }

    /**
     * Lists the owned "inapp" purchases on a background thread.
     *
     * @throws IllegalStateException when not set up or another operation is in progress
     */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        checkSetupDone("queryInventory");
        flagStartAsync("queryInventory");
        // The service calls are synchronous binder calls, so they run on this thread and not on
        // the caller's.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Inventory inventory = null;
                IabResult result;
                try {
                    inventory = queryPurchases();
                    result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refreshed.");
                } catch (IabException e) {
                    result = e.getResult();
                }
                final IabResult fResult = result;
                final Inventory fInventory = inventory;
                // The in-progress flag stays set until deliver runs on the main thread, just
                // before the listener.
                deliver(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onQueryInventoryFinished(fResult, fInventory);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Consumes the purchase on a background thread, so its sku can be bought again.
     *
     * @throws IllegalStateException when not set up or another operation is in progress
     */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        checkSetupDone("consume");
        flagStartAsync("consume");
        new Thread(new Runnable() {
            @Override
            public void run() {
                IabResult result;
                try {
                    // consume throws IabException for a missing token, a nonzero answer or a
                    // RemoteException, and that exception's result becomes the listener's result.
                    consume(purchase);
                    result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Consumed " + purchase.getSku() + ".");
                } catch (IabException e) {
                    result = e.getResult();
                }
                final IabResult fResult = result;
                deliver(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onConsumeFinished(purchase, fResult);
                        }
                    }
                });
            }
        }).start();
    }

    private Inventory queryPurchases() throws IabException {
        Inventory inventory = new Inventory();
        // The first page is asked for with a null token, and the loop continues while the service
        // returns a non-empty continuation token.
        String continuationToken = null;
        try {
            do {
                Bundle owned = service().getPurchases(API_VERSION, mPackageName, ITEM_TYPE_INAPP, continuationToken);
                int response = getResponseCode(owned);
                if (response != BILLING_RESPONSE_RESULT_OK) {
                    throw new IabException(response, "Error listing owned items.");
                }
                ArrayList<String> skus = owned.getStringArrayList(INAPP_PURCHASE_ITEM_LIST);
                ArrayList<String> purchases = owned.getStringArrayList(INAPP_PURCHASE_DATA_LIST);
                ArrayList<String> signatures = owned.getStringArrayList(INAPP_DATA_SIGNATURE_LIST);
                // The sku list is only checked for presence; purchases and signatures are paired
                // by index, so their sizes must match.
                if (skus == null || purchases == null || signatures == null
                        || purchases.size() != signatures.size()) {
                    throw new IabException(IABHELPER_BAD_RESPONSE, "Owned item lists missing or uneven.");
                }
                for (int i = 0; i < purchases.size(); i++) {
                    String purchaseData = purchases.get(i);
                    String signature = signatures.get(i);
                    // A purchase that fails verification is skipped, so the inventory can lack
                    // items the user owns.
                    if (!verifyPurchase(mSignatureBase64, purchaseData, signature)) {
                        Log.w(TAG, "Owned purchase left out, its signature does not verify: " + purchaseData);
                        continue;
                    }
                    // Unreadable JSON in a verified purchase ends the whole query as
                    // IABHELPER_BAD_RESPONSE through the catch below.
                    Purchase p = new Purchase(ITEM_TYPE_INAPP, purchaseData, signature);
                    // Purchases are keyed by sku, so a later entry with the same sku replaces the
                    // earlier one.
                    inventory.addPurchase(p);
                    logDebug("Owned: " + p.getSku());
                }
                continuationToken = owned.getString(INAPP_CONTINUATION_TOKEN);
            } while (!TextUtils.isEmpty(continuationToken));
        } catch (RemoteException e) {
            throw new IabException(IABHELPER_REMOTE_EXCEPTION, "RemoteException while listing owned items.", e);
        } catch (JSONException e) {
            throw new IabException(IABHELPER_BAD_RESPONSE, "Unreadable owned purchase data.", e);
        }
        return inventory;
    }

    private void consume(Purchase purchase) throws IabException {
        String token = purchase.getToken();
        // Purchase uses optString, so a missing purchaseToken arrives as an empty string, which
        // this check also rejects.
        if (TextUtils.isEmpty(token)) {
            throw new IabException(IABHELPER_MISSING_TOKEN, "No token to consume " + purchase.getSku() + ".");
        }
        try {
            int response = service().consumePurchase(API_VERSION, mPackageName, token);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                throw new IabException(response, "Error consuming " + purchase.getSku() + ".");
            }
            logDebug("Consumed " + purchase.getSku());
        } catch (RemoteException e) {
            throw new IabException(IABHELPER_REMOTE_EXCEPTION, "RemoteException while consuming.", e);
        }
    }

    /** Runs the listener call on the main thread, after ending the async operation. */
    private void deliver(final Runnable call) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                // After dispose, neither the flag is ended nor the listener called; dispose has
                // already cleared the flag.
                if (mDisposed) {
                    return;
                }
                flagEndAsync();
                call.run();
            }
        });
    }

    private IInAppBillingService service() throws RemoteException {
        // Reads the volatile field once, so a disconnect between the null check and the return
        // cannot give back null.
        IInAppBillingService service = mService;
        if (service == null) {
            throw new RemoteException("Billing service not connected.");
        }
        return service;
    }

    private void unbindService() {
        if (mServiceConn != null && mContext != null) {
            try {
                // Unbinding a connection that is not registered throws IllegalArgumentException,
                // which is ignored.
                mContext.unbindService(mServiceConn);
            } catch (IllegalArgumentException e) {
                // never bound, or already unbound
            }
        }
        // Cleared even when nothing was unbound, which resets startSetup's guard.
        mServiceConn = null;
    }

    /** The response code in a service bundle or a result intent's extras; a missing one means OK. */
    @SuppressWarnings("deprecation")
    private int getResponseCode(Bundle b) {
        // For example, Integer 7 gives 7, Long 7L gives 7, a missing key gives 0, and a String
        // value gives IABHELPER_BAD_RESPONSE.
        Object o = b != null ? b.get(RESPONSE_CODE) : null;
        if (o == null) {
            return BILLING_RESPONSE_RESULT_OK;
        } else if (o instanceof Integer) {
            return ((Integer) o).intValue();
        } else if (o instanceof Long) {
            return (int) ((Long) o).longValue();
        }
        Log.e(TAG, "Unexpected type of the response code: " + o.getClass().getName());
        return IABHELPER_BAD_RESPONSE;
    }

    /** Checks the Play signature of the purchase data with the app's RSA public key (SHA1withRSA). */
    private static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        // Any empty input returns false before anything is decoded.
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            Log.e(TAG, "Purchase verification needs the key, the data and the signature.");
            return false;
        }
        try {
            // Bad base64, a bad key spec or a bad signature all throw, and the catch turns each
            // into false.
            byte[] keyBytes = Base64.decode(base64PublicKey, Base64.DEFAULT);
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            // The JSON string is verified exactly as received, so it must not be rebuilt or
            // reformatted before this check.
            verifier.update(signedData.getBytes("UTF-8"));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            // bad key or signature encoding, or the platform lacks RSA
            Log.e(TAG, "Purchase verification failed: " + e);
            return false;
        }
    }

    private void checkNotDisposed() {
        if (mDisposed) {
            throw new IllegalStateException("IAB helper was disposed of.");
        }
    }

    private void checkSetupDone(String operation) {
        checkNotDisposed();
        if (!mSetupDone) {
            throw new IllegalStateException("IAB helper is not set up; cannot " + operation + ".");
        }
    }

    /**
     * Synchronized so that checking and setting the flag cannot interleave between threads.
     */
    private synchronized void flagStartAsync(String operation) {
        if (mAsyncInProgress) {
            throw new IllegalStateException("Cannot " + operation + " while " + mAsyncOperation + " is in progress.");
        }
        mAsyncOperation = operation;
        mAsyncInProgress = true;
        logDebug("Started " + operation + ".");
    }

    /**
     * Called both from main-thread code (deliver, handleActivityResult) and from the caller's
     * thread on purchase failure, hence synchronized.
     */
    private synchronized void flagEndAsync() {
        logDebug("Ended " + mAsyncOperation + ".");
        mAsyncOperation = "";
        mAsyncInProgress = false;
    }

    private void logDebug(String msg) {
        if (mDebugLog) {
            Log.d(TAG, msg);
        }
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }
}
