/*
 * Forwards in-app billing events to a Unity game object by name, using
 * UnityPlayer.UnitySendMessage with a target object and a per-event method name. setRecieverClass
 * must run first: it stores the object name and each callback method name, and it sets the ready
 * flag that IAPHandler checks before starting billing setup. Purchase events carry a JSON string
 * of product id and transaction id built by toJson. Setup and product-list events pass their
 * string through as given.
 */
package com.calvotor.sgn.appmodulekit.iap;

import com.calvotor.sgn.sgnfw.common.DebugLog;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

public class IAPCallbackUnity {
    private static String TAG = "Unity:IAP";
    /**
     * Set only by setRecieverClass; until then every target and callback name is null.
     */
    private boolean mReady = false;

    /**
     * Name of the Unity GameObject that receives every message sent from this class.
     */
    private String mUnityObserver;
    private String mCbSetupFinished;
    private String mCbSetupFailed;
    private String mCbUpdateProductList;
    private String mCbPurchaseSuccess;
    private String mCbPurchaseFailure;
    private String mCbPurchaseRestore;
    private String mCbPurchaseDeferred;
    private String mCbPurchaseDetected;

    /**
     * Stores names only and can be called again to retarget messages; each call logs the observer
     * and marks the bridge ready.
     */
    public void setRecieverClass(String observer_class, String cbSetupFinished, String cbSetupFailed, String cbUpdateProductList, String cbPurchaseSuccess, String cbPurchaseFailure, String cbPurchaseRestore, String cbPurchaseDeferred, String cbPurchaseDetected) {
        mUnityObserver = observer_class;
        mCbSetupFinished = cbSetupFinished;
        mCbSetupFailed = cbSetupFailed;
        mCbUpdateProductList = cbUpdateProductList;
        mCbPurchaseSuccess = cbPurchaseSuccess;
        mCbPurchaseFailure = cbPurchaseFailure;
        mCbPurchaseRestore = cbPurchaseRestore;
        mCbPurchaseDeferred = cbPurchaseDeferred;
        mCbPurchaseDetected = cbPurchaseDetected;
        DebugLog.d(TAG, "Observer name = " + mUnityObserver);
        mReady = true;
    }

    public boolean isReady () {
        return mReady;
    }

    public void onSetupFinished () {
        UnityPlayer.UnitySendMessage(mUnityObserver, mCbSetupFinished, "");
    }

    /**
     * Unity receives only the message string.
     */
    public void onSetupFailed(int code, String message) {
        UnityPlayer.UnitySendMessage(mUnityObserver, mCbSetupFailed, message);
    }

    public void onUpdatedProductList(String itemlist) {
        // Product detail
        UnityPlayer.UnitySendMessage(mUnityObserver, mCbUpdateProductList, itemlist);
    }

    public void onPurchaseSuccess(String sku, String payloadContents) {
        UnityPlayer.UnitySendMessage(mUnityObserver, mCbPurchaseSuccess, toJson(sku, payloadContents));
    }

    public void onPurchaseFailure(String sku, String payloadContents) {
        UnityPlayer.UnitySendMessage(mUnityObserver, mCbPurchaseFailure, toJson(sku, payloadContents));
    }

    public void onPurchaseDetected(String sku, String payloadContents) {
        UnityPlayer.UnitySendMessage(mUnityObserver, mCbPurchaseDetected, toJson(sku, payloadContents));
    }

    /**
     * Builds JSON such as {"product_id":"gem_100","transaction_id":"t1"}. If put throws, the
     * partly filled object is still serialized. A null argument removes that key, so the field is
     * absent from the output.
     */
    String toJson(String sku, String payloadContents) {
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("product_id", sku);
            jsonObj.put("transaction_id", payloadContents);
        }catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObj.toString();
    }
}
