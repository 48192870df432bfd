// Stand-in for Google Play's billing service (the IInAppBillingService the billing helper binds
// to): it answers unpaid. Billing is supported, nothing is owned, and no purchase can be made
// (getBuyIntent answers ITEM_UNAVAILABLE) until a test itself calls offerPurchase; consuming
// always succeeds.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.os.Bundle;

import java.util.ArrayList;

public class BillingServiceStandIn extends IInAppBillingService.Stub {
    private static final int BILLING_RESPONSE_RESULT_OK = 0;
    private static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;

    private volatile PendingIntent mBuyIntent;

    /**
     * Only for tests: from now on getBuyIntent answers OK with this buy intent, so the test can
     * hand a purchase result back to the activity that started it. Null withdraws the offer.
     */
    public void offerPurchase(PendingIntent buyIntent) {
        mBuyIntent = buyIntent;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return BILLING_RESPONSE_RESULT_OK;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) {
        Bundle b = new Bundle();
        PendingIntent buyIntent = mBuyIntent;
        if (buyIntent == null) {
            b.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE);
        } else {
            b.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
            b.putParcelable("BUY_INTENT", buyIntent);
        }
        return b;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
        b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
        b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
        return b;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return BILLING_RESPONSE_RESULT_OK;
    }
}
