/*
 * Stand-in for Google Play's store, which is not rebuilt here: an in-memory billing service with a
 * product catalogue that its user fills and the purchases this app owns, none until its user's own
 * call adds one. It answers unpaid: its purchase screen ends "cancelled" unless its user's own call
 * approves that purchase, which then stays owned until it is consumed. It signs nothing.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class StandInBillingStore extends IInAppBillingService.Stub {
    static final int RESULT_OK = 0;
    static final int RESULT_USER_CANCELED = 1;
    static final int RESULT_BILLING_UNAVAILABLE = 3;
    static final int RESULT_ITEM_UNAVAILABLE = 4;
    static final int RESULT_ITEM_ALREADY_OWNED = 7;
    static final int RESULT_ITEM_NOT_OWNED = 8;

    private final Context mContext;
    private final Map<String, JSONObject> mCatalogue = new LinkedHashMap<>();
    private final Map<String, JSONObject> mOwned = new LinkedHashMap<>();
    private String mScreenSku;
    private String mScreenPayload;
    private boolean mApproved;
    private int mOrders;

    public StandInBillingStore(Context context) {
        mContext = context;
    }

    /** Puts a product in the catalogue; price is the text shown, priceAmountMicros its amount. */
    public synchronized void addProduct(String sku, String title, String price, long priceAmountMicros,
            String currencyCode) throws JSONException {
        mCatalogue.put(sku, new JSONObject().put("productId", sku).put("type", "inapp")
                .put("title", title).put("price", price)
                .put("price_amount_micros", priceAmountMicros)
                .put("price_currency_code", currencyCode));
    }

    /** Makes the app own sku, as if it had been bought with developerPayload. */
    public synchronized void addOwnedPurchase(String sku, String developerPayload) throws JSONException {
        own(sku, developerPayload);
    }

    /** Approves the purchase that the purchase screen now shows. */
    public synchronized void approvePurchase() {
        mApproved = mScreenSku != null;
    }

    /**
     * Closes the purchase screen and gives the data that it returns: the purchase when it was
     * approved, else "cancelled".
     */
    public synchronized Intent purchaseScreenResult() throws JSONException {
        Intent result = new Intent();
        if (mApproved) {
            JSONObject purchase = own(mScreenSku, mScreenPayload);
            result.putExtra("RESPONSE_CODE", RESULT_OK)
                    .putExtra("INAPP_PURCHASE_DATA", purchase.toString())
                    .putExtra("INAPP_DATA_SIGNATURE", "");
        } else {
            result.putExtra("RESPONSE_CODE", RESULT_USER_CANCELED);
        }
        mScreenSku = null;
        mApproved = false;
        return result;
    }

    private JSONObject own(String sku, String developerPayload) throws JSONException {
        mOrders++;
        JSONObject purchase = new JSONObject().put("orderId", "order-" + mOrders)
                .put("packageName", mContext.getPackageName()).put("productId", sku)
                .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                .put("developerPayload", developerPayload).put("purchaseToken", "token-" + mOrders);
        mOwned.put(purchase.getString("purchaseToken"), purchase);
        return purchase;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Only "inapp" is answered with OK, and apiVersion is ignored, whereas Google Play checks
        // the version and also supports "subs" where subscriptions are available.
        return "inapp".equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type,
            Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (mCatalogue.containsKey(sku)) {
                details.add(mCatalogue.get(sku).toString());
            }
        }
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", RESULT_OK);
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) {
        Bundle result = new Bundle();
        if (!mCatalogue.containsKey(sku)) {
            result.putInt("RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE);
            return result;
        }
        for (JSONObject purchase : mOwned.values()) {
            if (sku.equals(purchase.optString("productId"))) {
                result.putInt("RESPONSE_CODE", RESULT_ITEM_ALREADY_OWNED);
                return result;
            }
        }
        mScreenSku = sku;
        mScreenPayload = developerPayload;
        mApproved = false;
        Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage(packageName);
        result.putInt("RESPONSE_CODE", RESULT_OK);
        result.putParcelable("BUY_INTENT",
                PendingIntent.getActivity(mContext, 0, screen, PendingIntent.FLAG_IMMUTABLE));
        return result;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type,
            String continuationToken) {
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        // Every owned purchase comes back in one page, whatever type or continuationToken is
        // passed; Google Play filters by type, signs each purchase and pages large lists through
        // INAPP_CONTINUATION_TOKEN.
        for (JSONObject purchase : mOwned.values()) {
            data.add(purchase.toString());
            signatures.add("");
        }
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", RESULT_OK);
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return result;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return mOwned.remove(purchaseToken) != null ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
    }
}
