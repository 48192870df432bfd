package com.rensara.sdk.pay.gp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The purchases the user owns, keyed by sku, as IabHelper found them in an inventory query.
 */
public class Inventory {
    private final Map<String, Purchase> mPurchaseMap = new LinkedHashMap<String, Purchase>();

    /**
     * Package-private: only IabHelper builds inventories.
     */
    Inventory() {
    }

    /** Skus of the owned purchases of the given item type ("inapp"), in the order the query found them. */
    public List<String> getAllOwnedSkus(String itemType) {
        List<String> skus = new ArrayList<String>();
        for (Purchase p : mPurchaseMap.values()) {
            // Purchases of any other item type are skipped.
            if (p.mItemType.equals(itemType)) {
                skus.add(p.getSku());
            }
        }
        return skus;
    }

    /** The owned purchase of the sku, or null. */
    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    void addPurchase(Purchase p) {
        // A later purchase of the same sku replaces the earlier one and keeps its place in the
        // order.
        mPurchaseMap.put(p.getSku(), p);
    }
}
