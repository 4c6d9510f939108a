/*
 * Wraps the billing service's AIDL calls in a callback API. startSetup binds the service, and the
 * connection callback runs the support check, which alone sets mSetupDone. Every later operation
 * claims the single mAsyncOperation slot in flagStartAsync and frees it in flagEndAsync. Queries
 * and consumes do their remote calls on a new thread and post the listener back through
 * mMainHandler. A purchase holds the slot across two calls, launchPurchaseFlow and
 * handleActivityResult, with the request code and listener kept in fields in between. Failures
 * inside an operation reach listeners as IabResult codes; only calls made in the wrong order
 * throw.
 */
package com.calvotor.sgn.appmodulekit.iap.billing.util;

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
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Talks to Google Play's in-app billing service (version 3). startSetup binds the service; the
 * other operations need a finished setup and run one at a time: starting one while another is in
 * progress, or before setup, throws IllegalStateException. Listeners are called on the main thread.
 */
public class IabHelper {
    /**
     * A reply Bundle or Intent without RESPONSE_CODE is read as this OK value.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    // IabHelper's own response codes.
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    /**
     * Set by consumeAsync for a purchase whose token is empty, without calling the store.
     */
    public static final int IABHELPER_MISSING_TOKEN = -1007;

    /**
     * Passed as the apiVersion argument in every call to the billing service.
     */
    static final int API_VERSION = 3;
    /**
     * Every call in this class uses the one-time product type; subscriptions are never queried.
     */
    static final String ITEM_TYPE_INAPP = "inapp";
    /**
     * Key of the status int in the Bundles and Intents the store returns.
     */
    static final String RESPONSE_CODE = "RESPONSE_CODE";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    private static final String TAG = "IabHelper";

    private final Context mContext;
    /**
     * Bound to the main looper; the worker threads post their listener calls through it, so the
     * listeners run on the main thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private boolean mDebugLog;
    /**
     * Set only by checkBillingSupported after an OK answer and cleared by dispose; while it is
     * false, flagStartAsync refuses every operation.
     */
    private boolean mSetupDone;
    /**
     * Name of the running operation, or null when idle; it is written only inside the two
     * synchronized flag methods.
     */
    private String mAsyncOperation;
    /**
     * Set when the service connects, and set to null on disconnect and by dispose.
     */
    private IInAppBillingService mService;
    /**
     * Kept so that dispose can unbind; null when binding failed or after dispose.
     */
    private ServiceConnection mServiceConn;
    /**
     * Request code of the open purchase screen; handleActivityResult ignores results that carry
     * any other code.
     */
    private int mRequestCode;
    /**
     * Non-null only while a purchase screen is open; handleActivityResult reads null as no
     * purchase pending.
     */
    private OnIabPurchaseFinishedListener mPurchaseListener;

    /**
     * @param publicKey the app's Base64 public key from the store; no signature is checked here,
     *                  receipts go to the game's server through IAPHandler.getTransactionString.
     */
    public IabHelper(Context context, String publicKey) {
        // The application context outlives any one activity, so binding and unbinding through it
        // don't depend on which activity created the helper.
        mContext = context.getApplicationContext();
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    /**
     * Binds the billing service and tells the listener whether it supports in-app billing.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // After a failed support check mSetupDone stays false, so this guard lets setup be tried
        // again; only a successful setup blocks a second call.
        if (mSetupDone) {
            throw new IllegalStateException("IabHelper is already set up.");
        }
        logDebug("Starting in-app billing setup.");
        // The result usually comes later, through onServiceConnected; the listener is called
        // before startSetup returns only when bindService fails.
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // Wraps the binder in the AIDL interface, and the support check then runs on the
                // thread that delivers the connection.
                mService = IInAppBillingService.Stub.asInterface(service);
                listener.onIabSetupFinished(checkBillingSupported());
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Only the service reference is cleared; mSetupDone and mServiceConn keep their
                // values.
                mService = null;
            }
        };
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // The explicit package means only the Play Store app's service can answer this bind
        // action.
        intent.setPackage("com.android.vending");
        // bindService returns false when nothing matches the intent; then no connection is kept,
        // so dispose has nothing to unbind, and the listener gets BILLING_UNAVAILABLE at once.
        if (!mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            mServiceConn = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    /**
     * Asks whether API 3 supports inapp products for this package and marks setup done only on an
     * OK answer. Any other code the store returns is passed on unchanged, and a RemoteException
     * becomes IABHELPER_REMOTE_EXCEPTION.
     */
    private IabResult checkBillingSupported() {
        if (mService == null) {
            return new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device.");
        }
        try {
            int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return new IabResult(response, "In-app billing is not supported.");
            }
        } catch (RemoteException e) {
            return new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
        }
        mSetupDone = true;
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.");
    }

    /**
     * Unbinds the billing service. The helper can't be used after this.
     */
    public void dispose() {
        // Clearing mSetupDone makes every later operation throw in flagStartAsync, and dropping
        // the purchase listener makes handleActivityResult return false from then on.
        logDebug("Disposing.");
        mSetupDone = false;
        // Guards the case where binding failed or dispose already ran.
        if (mServiceConn != null) {
            mContext.unbindService(mServiceConn);
        }
        mServiceConn = null;
        mService = null;
        mPurchaseListener = null;
    }

    /**
     * Passes no extra SKUs, so only the owned purchases are fetched.
     */
    public void queryInventoryAsync(boolean querySkuDetails, QueryInventoryFinishedListener listener) {
        queryInventoryAsync(querySkuDetails, null, listener);
    }

    /**
     * Fetches the owned purchases and, when querySkuDetails is set, the details of moreSkus.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
                                    final QueryInventoryFinishedListener listener) {
        // Claims the slot on the caller's thread, so a conflict throws there and not on the worker
        // thread.
        flagStartAsync("refresh inventory");
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Filled on the worker thread and handed to the listener even when a step fails,
                // in which case it may hold only part of the data.
                final Inventory inventory = new Inventory();
                IabResult result;
                try {
                    result = queryPurchases(inventory);
                    // Details are fetched only after the purchase query succeeded and only when
                    // SKUs were given; with querySkuDetails set but moreSkus null or empty, the
                    // result is the purchase query's alone.
                    if (result.isSuccess() && querySkuDetails && moreSkus != null && !moreSkus.isEmpty()) {
                        result = querySkuDetails(inventory, moreSkus);
                    }
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while refreshing inventory.");
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Bad JSON while refreshing inventory.");
                }
                // The slot is freed before the listener is posted, so the listener can start the
                // next operation.
                flagEndAsync();
                final IabResult result_f = result;
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onQueryInventoryFinished(result_f, inventory);
                    }
                });
            }
        }).start();
    }

    private IabResult queryPurchases(Inventory inventory) throws RemoteException, JSONException {
        // Passes null as the continuation token, which asks for the first page of owned purchases.
        Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
        int response = owned.getInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        if (response != BILLING_RESPONSE_RESULT_OK) {
            return new IabResult(response, "Error querying owned items.");
        }
        // The two lists run in parallel: signature i belongs to purchase data i.
        ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
        ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
        for (int i = 0; i < data.size(); i++) {
            // Purchase data without productId throws JSONException here, which the caller turns
            // into IABHELPER_BAD_RESPONSE.
            inventory.addPurchase(new Purchase(data.get(i), signatures.get(i)));
        }
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
    }

    private IabResult querySkuDetails(Inventory inventory, List<String> skus) throws RemoteException, JSONException {
        Bundle query = new Bundle();
        // putStringArrayList takes an ArrayList, so the given List is copied into one.
        query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus));
        Bundle details = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
        int response = details.getInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        if (response != BILLING_RESPONSE_RESULT_OK) {
            return new IabResult(response, "Error querying product details.");
        }
        // One inventory entry for each JSON returned; a SKU the store leaves out gets no entry,
        // and getSkuDetails gives null for it.
        for (String json : details.getStringArrayList("DETAILS_LIST")) {
            inventory.addSkuDetails(new SkuDetails(json));
        }
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
    }

    /**
     * Starts the store's purchase screen for sku. Its result comes back through the activity's
     * onActivityResult, which must hand it to handleActivityResult.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String developerPayload) {
        // The slot stays claimed while the purchase screen is open; handleActivityResult frees it,
        // or the failure path below does when the screen can't be started.
        flagStartAsync("launchPurchaseFlow");
        IabResult error;
        try {
            Bundle buy = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, developerPayload);
            int response = buy.getInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
            if (response == BILLING_RESPONSE_RESULT_OK) {
                PendingIntent buyIntent = buy.getParcelable("BUY_INTENT");
                // Stored before the screen starts, because its result can arrive in
                // onActivityResult at any time after that.
                mRequestCode = requestCode;
                mPurchaseListener = listener;
                // The empty fill-in Intent and the zero flags leave the buy intent unchanged.
                act.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
            error = new IabResult(response, "Unable to buy item.");
        } catch (IntentSender.SendIntentException e) {
            error = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
        } catch (RemoteException e) {
            error = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow.");
        }
        // Every failure lands here: the slot is freed and the listener is called on this thread
        // with a null purchase before the method returns.
        mPurchaseListener = null;
        flagEndAsync();
        listener.onIabPurchaseFinished(error, null);
    }

    /**
     * Takes the result of the purchase screen.
     *
     * @return false when the result is not the purchase screen's
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Leaves all state untouched when no purchase is pending or the code belongs to another
        // request, and returns false so the caller can hand the result to others.
        if (listener == null || requestCode != mRequestCode) {
            return false;
        }
        mPurchaseListener = null;
        // Freed before the listener runs, so the listener can start another operation.
        flagEndAsync();

        IabResult result;
        Purchase purchase = null;
        // Null data is a bad response. RESULT_OK with an OK code needs both the data and the
        // signature, and the data must parse. RESULT_CANCELED means user-cancelled, whatever code
        // the Intent carries.
        if (data == null) {
            result = new IabResult(IABHELPER_BAD_RESPONSE, "Null data in purchase result.");
        } else {
            // A missing RESPONSE_CODE extra counts as OK.
            int response = data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
                if (purchaseData == null || signature == null) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Purchase data or signature is missing.");
                } else {
                    try {
                        purchase = new Purchase(purchaseData, signature);
                        result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success.");
                    } catch (JSONException e) {
                        result = new IabResult(IABHELPER_BAD_RESPONSE, "Bad purchase data.");
                    }
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                result = new IabResult(IABHELPER_USER_CANCELLED, "User cancelled.");
            } else {
                // Any other outcome: a store error code is kept, for example RESULT_OK with a
                // response of 5 ends here as 5, while an unexpected result code with an OK
                // response becomes IABHELPER_UNKNOWN_PURCHASE_RESPONSE.
                result = new IabResult(response == BILLING_RESPONSE_RESULT_OK ? IABHELPER_UNKNOWN_PURCHASE_RESPONSE : response,
                        "Problem purchasing item.");
            }
        }
        logDebug("Purchase result: " + result);
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    /**
     * Consumes a purchase by its token, so that it can be bought again.
     */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        // Throws while a purchase screen is open, because launchPurchaseFlow holds the slot until
        // handleActivityResult frees it.
        flagStartAsync("consume");
        new Thread(new Runnable() {
            @Override
            public void run() {
                IabResult result;
                try {
                    // Purchase gives an empty token when purchaseToken is missing; such a purchase
                    // fails without a store call, and the listener still receives the purchase.
                    if (purchase.getToken().isEmpty()) {
                        result = new IabResult(IABHELPER_MISSING_TOKEN, "Purchase has no token: " + purchase.getSku());
                    } else {
                        int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
                        // The store's code becomes the result as it stands, so any non-zero code
                        // reaches the listener as a failure.
                        result = new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK ? "Consumed " : "Error consuming ") + purchase.getSku());
                    }
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming " + purchase.getSku());
                }
                flagEndAsync();
                final IabResult result_f = result;
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onConsumeFinished(purchase, result_f);
                    }
                });
            }
        }).start();
    }

    /**
     * Synchronized because worker threads end operations while the main thread may be starting
     * one; the check and the claim must happen together so that two callers can't both take the
     * slot.
     */
    private synchronized void flagStartAsync(String operation) {
        // The setup check comes first, so before setup or after dispose the not-set-up error wins,
        // even while something is running.
        if (!mSetupDone) {
            throw new IllegalStateException("IabHelper is not set up: can't " + operation + ".");
        }
        if (mAsyncOperation != null) {
            throw new IllegalStateException("Can't " + operation + " while " + mAsyncOperation + " is in progress.");
        }
        mAsyncOperation = operation;
        logDebug("Starting " + operation + ".");
    }

    /**
     * Never throws; ending when nothing runs only logs a null name.
     */
    private synchronized void flagEndAsync() {
        logDebug("Ending " + mAsyncOperation + ".");
        mAsyncOperation = null;
    }

    /**
     * Stays quiet until enableDebugLogging(true) is called.
     */
    private void logDebug(String message) {
        if (mDebugLog) {
            Log.d(TAG, message);
        }
    }
}
