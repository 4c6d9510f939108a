/*
 * Drives Google Play in-app billing through IabHelper as an activity plugin and reports results to
 * Unity via IAPCallbackUnity. Setup needs two inputs, in either order: the Unity receiver names
 * (Initialize or SetRecieverClass) and a public key (SetPublicKey). Each of these calls
 * setupIabWhenReady, which creates the helper on the UI thread once both exist. Product queries,
 * purchases and inventory refreshes fill mPurchase, an insertion-ordered map keyed by transaction
 * key that the index and lookup getters read. Consumes are queued in m_purchase_list and drained
 * one per second by a background thread started at setup; the consume callback then removes the
 * map entry.
 */
package com.calvotor.sgn.appmodulekit.iap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.calvotor.sgn.appmodulekit.iap.billing.util.Base64;
import com.calvotor.sgn.appmodulekit.iap.billing.util.IabHelper;
import com.calvotor.sgn.appmodulekit.iap.billing.util.IabResult;
import com.calvotor.sgn.appmodulekit.iap.billing.util.Inventory;
import com.calvotor.sgn.appmodulekit.iap.billing.util.Purchase;
import com.calvotor.sgn.appmodulekit.iap.billing.util.SkuDetails;
import com.calvotor.sgn.sgnfw.common.DebugLog;
import com.calvotor.sgn.sgnfw.common.actplugin.ActivityPlugin;
import com.calvotor.sgn.sgnfw.common.actplugin.ActivityPluginHook;
import com.calvotor.sgn.sgnfw.common.actplugin.CallbackOnActivityResult;
import com.calvotor.sgn.sgnfw.common.actplugin.CallbackOnCreate;
import com.calvotor.sgn.sgnfw.common.actplugin.CallbackOnResume;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class IAPHandler  extends ActivityPlugin implements CallbackOnCreate, CallbackOnResume, CallbackOnActivityResult {

    private static String TAG = "IAPPlugin";

    private Activity mActivity;
    private Context mContext;
    private IAPConfig mConfig;
    private IAPCallbackUnity mCallback;
    private String mUnityObserver;


    /**
     * Holds owned or just-bought purchases, keyed by getPurchaseKey or by the payload given to
     * StartPurchase. The LinkedHashMap keeps the order that getPurchaseID indexes. It is created
     * in IabHelperSetup, so it is null until setup begins.
     */
    private Map<String, Purchase> mPurchase;

    /**
     * Product ids from the last getItemDetails call; used both for the query and to order the
     * reported details.
     */
    private List<String > mPid_list = new ArrayList<>();
    private IabHelper mHelper;
    /**
     * Becomes true only after a product-details query has been encoded and sent to Unity; it gates
     * the resume-time inventory refresh.
     */
    private boolean canPayment;

    // (arbitrary) request code for the purchase flow
    static final int RC_REQUEST = 10001;

    /**
     * Set by Initialize and reset to false in onCreate.
     */
    private boolean mQueryPurchaseOnResume;

    // 商品詳細情報を取得 Listener
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener
            = new IabHelper.QueryInventoryFinishedListener() {
        // Handles getItemDetails results. A failure is reported through the setup-failed callback.
        // On success, owned purchases are merged into mPurchase. Unity then receives a URL-encoded
        // {"detail":[...]} with one entry per requested id that has details, in request order; ids
        // without details are logged and skipped.
        @Override
        public void onQueryInventoryFinished(IabResult result,
                                             Inventory inventory) {
            DebugLog.d(TAG, "Query inventory finished.");

            // Is it a failure?
            if (result.isFailure()) {
                complain("Failed to query inventory: " + result);
                mCallback.onSetupFailed(result.getResponse(), result.getMessage());
                return;
            }

            DebugLog.d(TAG, "Query inventory was successful.");

            updatePurchaseMap(inventory);

            JSONObject json_root = new JSONObject();
            JSONArray jarray = new JSONArray ();

            try
            {
                json_root.put("detail", jarray);

                for (String sku : mPid_list) {
                    SkuDetails detail = inventory.getSkuDetails(sku);
                    if (detail != null) {
                        DebugLog.d(TAG, detail.getSku() + ":" + detail.getTitle() + ":" + detail.getPrice());

                        JSONObject jo = new JSONObject();

                        jo.put("product_id", detail.getSku());
                        jo.put("name", detail.getTitle());
                        jo.put("price", detail.getPrice());
                        jo.put("amount", detail.getAmount());
                        jo.put("currency_code", detail.getCurrencyCode());

                        jarray.put(jo);
                    } else {
                        DebugLog.d(TAG, sku + " not found.");
                    }
                }
                // URL encoding makes the JSON form-encoded text: for example, braces become %7B
                // and %7D and spaces become '+'.
                String json_enc_str = URLEncoder.encode(json_root.toString(), "UTF-8");
                DebugLog.d(TAG, "itemlist: " + json_enc_str);

                mCallback.onUpdatedProductList(json_enc_str);
                // Reached only when encoding and sending succeeded; any exception in this block
                // leaves canPayment unchanged.
                canPayment = true;
            }
            catch (Exception e) {
            }

        }
    };

    // 購入済みの商品情報を取得　Listener
    IabHelper.QueryInventoryFinishedListener mQueryInventoryListener
            = new IabHelper.QueryInventoryFinishedListener() {
        // Handles queryInventory results. Every entry in mPurchase, including entries present
        // before this query, is reported to Unity as detected. Failures are only logged.
        @Override
        public void onQueryInventoryFinished(IabResult result,
                                             Inventory inventory) {

            DebugLog.d(TAG, "Query inventory finished.");

            // Is it a failure?
            if (result.isFailure()) {
                complain("Failed to query inventory: " + result);
            }
            else {
                DebugLog.d(TAG, "Query inventory was successful.");

                updatePurchaseMap(inventory);

                for (Map.Entry<String, Purchase> entry : mPurchase.entrySet()) {
                    Purchase purchase = entry.getValue();
                    DebugLog.d(TAG, "Purchase detected.");
                    DebugLog.d(TAG, "Json: " + purchase.getOriginalJson());
                    try {
                        mCallback.onPurchaseDetected(purchase.getSku(), getPurchaseKey(purchase));
                    }
                    catch (Exception e) {
                    }
                }
            }
        }
    };

    // 商品購入時に起動する Listener
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener
            = new IabHelper.OnIabPurchaseFinishedListener() {
        // The ids reported to Unity are the mSku and mPayloadContents fields last set by
        // StartPurchase, not values read from the purchase.
        @Override
        public void onIabPurchaseFinished(IabResult result,
                                          Purchase purchase) {
            DebugLog.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

            // Is it a failure?
            if (result.isFailure()) {
                mCallback.onPurchaseFailure(mSku, mPayloadContents);
                return;
            }

            DebugLog.d(TAG, "Purchase successful.");
            DebugLog.d(TAG, "Json: " + purchase.getOriginalJson());

            try{
                mCallback.onPurchaseSuccess(mSku, mPayloadContents);
                // Stored only after Unity has been told of success, keyed by the payload string
                // given to StartPurchase.
                mPurchase.put(mPayloadContents, purchase);

            }
            catch (Exception e) {
            }
        }
    };

    // 消費(consume)完了時に起動する Listener
    IabHelper.OnConsumeFinishedListener mOnConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener(){

        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {

            // Removes the entry by recomputing its key, whatever the consume result was, so the
            // key must match the one used when it was stored.
            mPurchase.remove(getPurchaseKey(purchase));
        }
    };

    // ASyncOperation用パラメータ
    private boolean m_consume_sync_terminate = false;
    private Boolean m_consume_sync_started = false;

    // ASyncOperation用の待ち時間(msec)
    private int purchase_polling_period = 1000;

    // consumeの実処理部
    private void StartConsumeASyncOperation() {
        // Only the first call starts the polling thread; later calls while it runs do nothing.
        synchronized (m_consume_sync_started) {
            if(m_consume_sync_started == false ) {
                m_consume_sync_started = true;

                Thread th = new Thread(new Runnable(){

                    @Override
                    public void run() {
                        // 一定間隔でJob配列を監視する
                        do {
                            // Shares this lock with consumePurchase, which appends to the same
                            // list.
                            synchronized (m_purchase_list) {
                                try {
                                    if( m_purchase_list.size() > 0) {
                                        // Takes the oldest queued purchase, at most one per pass,
                                        // so three queued purchases take about three seconds to
                                        // hand off.
                                        Purchase _purchase = m_purchase_list.get(0);

                                        // The entry is dequeued only after consumeAsync returns.
                                        // If consumeAsync throws IllegalStateException, the
                                        // removal is skipped and the same purchase is tried again
                                        // on the next pass.
                                        mHelper.consumeAsync(_purchase, mOnConsumeFinishedListener);
                                        m_purchase_list.remove(0);
                                        DebugLog.d(TAG, "Consume: " + _purchase.getDeveloperPayload() + " key:" + getPurchaseKey(_purchase));
                                    }
                                } catch (IllegalStateException e) {
                                }

                            }
                            try {
                                // The sleep runs outside the lock, so consumePurchase is not
                                // blocked during the wait.
                                Thread.sleep(purchase_polling_period);
                            }catch(InterruptedException e) {
                                // nop
                            }
                        }while(!m_consume_sync_terminate);
                        m_consume_sync_started = false;
                    }

                });
                th.start();
            }
        }
    }

    /** This member is used to consume purchase item. */
    private List<Purchase> m_purchase_list;

    // IabHelper setup
    private void IabHelperSetup(String Publickey) {
        // Runs only when no helper exists, so repeated setup requests are ignored until dispose
        // clears the helper.
        if (mHelper == null) {
            // 課金ライブラリ設定
            DebugLog.d(TAG, "IabHelper Setup: key=" + Publickey);
            mHelper = new IabHelper(mContext, Publickey);
            mHelper.enableDebugLogging(true);

            // Setup finishes asynchronously. On failure, Unity is told and the helper is disposed,
            // which lets a later setupIabWhenReady call try again.
            mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                    if (!result.isSuccess()) {
                        // Oh noes, there was a problem.
                        complain("Problem setting up in-app billing: " + result);
                        mCallback.onSetupFailed(result.getResponse(), result.getMessage());
                        dispose();
                        return;
                    }
                    mCallback.onSetupFinished();
                }
            });
            // Created before the consume thread starts, because that thread locks and reads
            // m_purchase_list.
            mPurchase = new LinkedHashMap<String, Purchase>();
            m_purchase_list = new ArrayList<Purchase>();
            m_purchase_list.clear();
            StartConsumeASyncOperation();
        }
    }

    /** Disposes the billing helper. */
    private void dispose() {
        DebugLog.d(TAG, "Destroying helper.");
        if (mHelper != null) {
            mHelper.dispose();
        }
        // Clearing the field lets IabHelperSetup and setupIabWhenReady build a new helper.
        mHelper = null;
	}

    public void Initialize(String observer_class
            , String cbSetupFinished, String cbSetupFailed, String cbUpdateProductList
            , String cbPurchaseSuccess, String cbPurchaseFailure
            , String cbPurchaseRestore, String cbPurchaseDeferred
            , String cbPurchaseDetected, boolean queryPurchaseOnResume) {
        // Resets billing first, so a repeated call rebuilds the helper for the new receiver names.
        // The resume flag is stored after setup has already been requested.
        dispose();
        SetRecieverClass(observer_class, cbSetupFinished, cbSetupFailed, cbUpdateProductList
                         , cbPurchaseSuccess, cbPurchaseFailure
                         , cbPurchaseRestore, cbPurchaseDeferred, cbPurchaseDetected);
        mQueryPurchaseOnResume = queryPurchaseOnResume;
    }

    public void SetRecieverClass(String observer_class
            , String cbSetupFinished, String cbSetupFailed, String cbUpdateProductList
            , String cbPurchaseSuccess, String cbPurchaseFailure
            , String cbPurchaseRestore, String cbPurchaseDeferred
            , String cbPurchaseDetected) {
        mCallback.setRecieverClass(observer_class, cbSetupFinished, cbSetupFailed, cbUpdateProductList, cbPurchaseSuccess, cbPurchaseFailure, cbPurchaseRestore, cbPurchaseDeferred, cbPurchaseDetected);
        setupIabWhenReady();
    }

    /**
     * Stores the key in IAPConfig. Billing starts here if the receiver names were already given;
     * otherwise it starts later from SetRecieverClass.
     */
    public void SetPublicKey(String publicKey) {
        mConfig.setBase64encodedPublicKey(publicKey);
        DebugLog.d(TAG, "PublicKey=" + publicKey);
        setupIabWhenReady();
    }

    public IAPHandler(ActivityPluginHook pluginHook) {
        super(pluginHook);

        // The application context goes to IabHelper and IAPConfig; the Activity itself is kept for
        // UI-thread posting and the purchase flow.
        mActivity = pluginHook.getActivity();
        mContext = mActivity.getApplicationContext();
        mConfig = new IAPConfig(mContext);
        mCallback = new IAPCallbackUnity();
    }

    public void onCreate(Bundle savedInstanceState) {

        DebugLog.d(TAG, "@onCreate");

        canPayment = false;
        mQueryPurchaseOnResume = false;

    }

    public void onResume () {
        DebugLog.d(TAG, "@onResume");

        getUserData();

        // Refreshes owned purchases on return to the app only if Initialize asked for it and
        // product details have loaded.
        if (mQueryPurchaseOnResume && canPayment) {
            queryInventory();
        }
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        DebugLog.d(TAG, "@handleActivityResult");

        boolean handled = false;
        try
        {
            // Passes purchase-flow results to the helper. If the helper is null or throws, the
            // result is reported as unhandled.
            handled = mHelper.handleActivityResult(requestCode, resultCode, data);
        }
        catch (Exception e) {
        }

        return handled;
    }

    public void setupIabWhenReady() {
        // Requires both a ready callback and a non-empty key. The key is checked again on the UI
        // thread because it may change before the posted task runs.
        if (mCallback.isReady()) {
            if (!mConfig.getBase64encodedPublicKey().isEmpty()) {
                mActivity.runOnUiThread(
                        new Runnable() {
                            @Override
                            public void run() {
                                if (mHelper == null) {
                                    String pubkey = mConfig.getBase64encodedPublicKey();
                                    if (pubkey.length() > 0) {
                                        IabHelperSetup(pubkey);
                                    }
                                    else {
                                        DebugLog.i(TAG, "@IabSetup: public key empty");
                                    }
                                }
                            }
                        }
                );
            }
        }
    }

    public static void getUserData() {
    }

    /**
     * This function only stores the reciever class name; it has no other effect.
     * @param  observer_class specify reciever class name.
     */
    public void setRecieverClass(String observer_class) {
        mUnityObserver = observer_class;
        DebugLog.d(TAG, "Observer name = " + mUnityObserver);
    }

    public boolean canMakePayments() {
        return canPayment;
    }

    public void getItemDetails(String pid_lists) {
        DebugLog.d(TAG, "pid_lists: " + pid_lists);
        // 商品詳細情報取得
        mPid_list.clear();

        // Splits on commas with no trimming: "a,b" gives [a, b], while "a, b" gives [a, " b"].
        String[] pid_array = pid_lists.split(",");
        for (String pid : pid_array) {
            mPid_list.add(pid);
        }

        try {
            // Before setup the helper is null; the resulting exception is caught and no query is
            // made.
            mHelper.queryInventoryAsync(true, mPid_list, mGotInventoryListener);
        }
        catch (Exception e) {

        }
    }

    private String mSku;
    private String mPayloadContents;

    public boolean StartPurchase (String sku, String payloadContents)
    {
        // Saves the ids for mPurchaseFinishedListener, then starts the Play purchase UI. Returns
        // false if the launch throws (for example before setup), and true once the flow is
        // launched, before the purchase finishes.
        mSku = sku;		// production_id
        mPayloadContents = payloadContents;		// trasaction_id
        DebugLog.d(TAG, "StartPurchase: " + mSku + " " + mPayloadContents);

        try {
            // 商品購入
            mHelper.launchPurchaseFlow(mActivity, mSku, RC_REQUEST, mPurchaseFinishedListener, payloadContents);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public int getPurchaseNum() {
        // Throws if called before setup, because mPurchase is created in IabHelperSetup.
        return mPurchase.size();
    }

    public String getPurchaseID(int index) {
        // Copies the keys in insertion order. An out-of-range index, such as 3 with two entries,
        // yields an empty string.
        List<String> purchaseKeys = new ArrayList<>(mPurchase.keySet());
        return (index >= 0 && index < purchaseKeys.size()) ? purchaseKeys.get(index) : "";
    }

    /**
     * Returns URL-encoded JSON holding the purchase's original JSON and signature, each
     * Base64-encoded, plus the product id. Returns null if the key is unknown or encoding fails.
     */
    public String getTransactionString (String tid) {
        String res_str = null;

        Purchase purchase = mPurchase.get(tid);

        if (purchase != null) {
            JSONObject json_root = new JSONObject();
            try
            {

                String enc_data = Base64.encode(purchase.getOriginalJson().getBytes());
                String enc_sign = Base64.encode(purchase.getSignature().getBytes());

                json_root.put("data", enc_data);
                json_root.put("signature", enc_sign);
                json_root.put("product_id", purchase.getSku());

                res_str = URLEncoder.encode(json_root.toString(), "UTF-8");
            }
            catch (Exception e) {
            }
        }

        return res_str;
    }

    /**
     * Only queues the purchase for the background thread, so true means queued, not consumed. The
     * map entry stays until the consume callback removes it.
     */
    public boolean consumePurchase (String tid) {
        if (mHelper != null && mActivity != null) {
            Purchase purchase = mPurchase.get(tid);

            if (purchase != null){
                // ASyncConsume system
                synchronized (m_purchase_list) {
                    DebugLog.d(TAG, "Add: " + purchase.getDeveloperPayload() + " key:" + getPurchaseKey(purchase));
                    m_purchase_list.add(purchase);
                }
                return true;
            }
        }

        return false;
    }

    public void consumePurchaseAll () {
        // Consumes each stored purchase directly, bypassing the queue. The first exception stops
        // the loop, leaving the remaining purchases unconsumed.
        for (Map.Entry<String, Purchase> entry : mPurchase.entrySet()) {
            Purchase purchase = entry.getValue();
            try {
                mHelper.consumeAsync(purchase, mOnConsumeFinishedListener);
            }
            catch (Exception e) {
                break;
            }
        }
    }

    // 購入済み商品の情報を取得する
    public void queryInventory () {
        DebugLog.d(TAG, "queryInventory only");
        try {
            // The false argument skips product details, so only owned purchases are refreshed
            // before mQueryInventoryListener reports them.
            mHelper.queryInventoryAsync(false, mQueryInventoryListener);
        }
        catch (Exception e) {
            DebugLog.d(TAG, e.getMessage());
        }
    }

    public String getPurchaseKey(Purchase purchase) {
        // Prefers the developer payload. If the payload is empty, the key becomes the SKU and
        // purchase time, e.g. "gem_100-12345".
        String key = purchase.getDeveloperPayload();
        if (key.isEmpty()) {
            key = String.format("%s-%d", purchase.getSku(), purchase.getPurchaseTime());
        }
        return key;
    }

    /**
     * Adds or overwrites entries by key but never removes any; purchases leave the map only
     * through the consume callback.
     */
    private void updatePurchaseMap(Inventory inventory) {
        List<Purchase> purchase_list = inventory.getAllPurchases();

        if (purchase_list != null) {
            for (Purchase p : purchase_list) {
                DebugLog.d(TAG, p.getSku() + " owned. tid:" + p.getDeveloperPayload() + " key:" + getPurchaseKey(p));

                String pKey = getPurchaseKey(p);
                mPurchase.put(pKey, p);
            }
        }
    }

    private void alert(String message) {
        DebugLog.w(TAG, message);
    }

    private void complain(String message) {
        alert("Error: " + message);
    }

}
