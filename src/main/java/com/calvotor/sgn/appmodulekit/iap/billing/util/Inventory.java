/*
 * Filled by IabHelper's worker thread through the package-private add methods, then read by
 * listeners. Details are keyed by product id, so a second entry for the same id replaces the
 * first, while purchases keep their arrival order, duplicates included.
 */
package com.calvotor.sgn.appmodulekit.iap.billing.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What a query found in the store: the details of the products asked for and the owned purchases.
 */
public class Inventory {
    private final Map<String, SkuDetails> mSkuMap = new LinkedHashMap<>();
    private final List<Purchase> mPurchases = new ArrayList<>();

    /** @return the product's details, or null when the store doesn't know it */
    public SkuDetails getSkuDetails(String sku) {
        return mSkuMap.get(sku);
    }

    public List<Purchase> getAllPurchases() {
        // Returns a new list, so callers can't change the inventory's own list.
        return new ArrayList<>(mPurchases);
    }

    void addSkuDetails(SkuDetails details) {
        mSkuMap.put(details.getSku(), details);
    }

    void addPurchase(Purchase purchase) {
        mPurchases.add(purchase);
    }
}
