/*
 * Parses a product's JSON once in the constructor. productId is required and throws JSONException
 * when missing; every other field falls back to an empty string or 0.
 */
package com.calvotor.sgn.appmodulekit.iap.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details as the store reports them.
 */
public class SkuDetails {
    private final String mSku;
    private final String mTitle;
    private final String mPrice;
    private final long mPriceAmountMicros;
    private final String mCurrencyCode;

    public SkuDetails(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        mSku = o.getString("productId");
        mTitle = o.optString("title");
        mPrice = o.optString("price");
        // The price in millionths of the currency unit; getAmount scales it down.
        mPriceAmountMicros = o.optLong("price_amount_micros");
        mCurrencyCode = o.optString("price_currency_code");
    }

    public String getSku() {
        return mSku;
    }

    public String getTitle() {
        return mTitle;
    }

    /** The price as the store shows it, for example "¥120". */
    public String getPrice() {
        return mPrice;
    }

    /** The price as a number in its currency, for example 120 or 0.99. */
    public double getAmount() {
        // For example 120000000 micros gives 120000000 / 1000000.0 = 120.0; a missing field gives
        // 0.0.
        return mPriceAmountMicros / 1000000.0;
    }

    public String getCurrencyCode() {
        return mCurrencyCode;
    }
}
