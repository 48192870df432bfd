/*
 * Parses one purchase JSON, which IabHelper builds from either a purchase result or an owned-items
 * list. Inventory keys each instance by its sku, and consume sends its token to Play. The fields
 * are read with opt methods, so a missing field becomes an empty string or 0 and does not throw.
 */
package com.rensara.sdk.pay.gp;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One Play purchase: the signed JSON Play returned (kept as is, since the server checks it with
 * the signature) and the fields read from it.
 */
public class Purchase {
    String mItemType;
    String mOrderId;
    String mPackageName;
    String mSku;
    long mPurchaseTime;
    int mPurchaseState;
    String mDeveloperPayload;
    String mToken;
    /**
     * Kept verbatim because the signature covers exactly these characters, and any reformatted
     * copy would not verify.
     */
    String mOriginalJson;
    String mSignature;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        mItemType = itemType;
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        // Throws JSONException when the text is not a JSON object, so callers must handle a
        // purchase that cannot be read.
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        mOrderId = o.optString("orderId");
        mPackageName = o.optString("packageName");
        // productId becomes the sku that Inventory uses as its key and that appears in IabHelper's
        // messages.
        mSku = o.optString("productId");
        mPurchaseTime = o.optLong("purchaseTime");
        mPurchaseState = o.optInt("purchaseState");
        mDeveloperPayload = o.optString("developerPayload");
        // An empty token makes IabHelper's consume fail with IABHELPER_MISSING_TOKEN before it
        // calls the service.
        mToken = o.optString("purchaseToken");
    }

    public String getSku() { return mSku; }
    public String getToken() { return mToken; }
    public String getOriginalJson() { return mOriginalJson; }
    public String getSignature() { return mSignature; }

    @Override
    public String toString() {
        return "Purchase(" + mItemType + " " + mSku + ", order " + mOrderId + ", state " + mPurchaseState
                + ", payload " + mDeveloperPayload + "): " + mOriginalJson;
    }
}
