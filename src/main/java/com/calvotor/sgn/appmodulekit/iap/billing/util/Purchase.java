/*
 * Parses the purchase JSON once in the constructor and keeps the raw JSON and the signature
 * exactly as received, so they can be passed on unchanged. productId is required, and without it
 * the constructor throws JSONException; the other fields fall back to 0 or an empty string.
 */
package com.calvotor.sgn.appmodulekit.iap.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the store reports it: its JSON and the store's signature of that JSON.
 */
public class Purchase {
    private final String mOriginalJson;
    private final String mSignature;
    private final String mSku;
    private final long mPurchaseTime;
    private final String mDeveloperPayload;
    private final String mToken;

    public Purchase(String originalJson, String signature) throws JSONException {
        JSONObject json = new JSONObject(originalJson);
        mOriginalJson = originalJson;
        mSignature = signature;
        mSku = json.getString("productId");
        // optLong gives 0 when purchaseTime is missing or not a number.
        mPurchaseTime = json.optLong("purchaseTime");
        mDeveloperPayload = json.optString("developerPayload");
        // Empty when purchaseToken is missing; IabHelper.consumeAsync then fails the consume with
        // IABHELPER_MISSING_TOKEN.
        mToken = json.optString("purchaseToken");
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }

    public String getSku() {
        return mSku;
    }

    public long getPurchaseTime() {
        return mPurchaseTime;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    public String getToken() {
        return mToken;
    }
}
