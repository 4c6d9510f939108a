/*
 * Checks IAPHandler's billing end to end against a store object bound as the Play Store's billing
 * service: setup, product details, purchase success and failure, detection of owned purchases, and
 * consumption. Each test builds the activity through shop or setUp, and setUp also waits for
 * OnSetupFinished. Unity's messages are read back from the log under tag Unity as
 * Shop.Method(argument) lines. Transaction records are compared as JSON strings of product_id and
 * transaction_id, and receipts are URL-decoded before they are parsed.
 */
package com.calvotor.sgn.appmodulekit.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.StandInBillingStore;
import com.calvotor.sgn.HostTestBase;
import com.calvotor.sgn.sgnfw.common.actplugin.ActivityPluginHook;
import com.calvotor.sgn.sgnfw.common.unityactivity.SgnfwUnityActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.URLDecoder;

@RunWith(RobolectricTestRunner.class)
public class IAPHandlerTest extends HostTestBase {
    /**
     * JUnit makes a new instance for each test method, so catalogues and owned purchases never
     * carry over from one test to the next.
     */
    private final StandInBillingStore store = new StandInBillingStore(RuntimeEnvironment.getApplication());
    private ActivityController<SgnfwUnityActivity> controller;

    /** Starts the activity, with the stand-in store bound when storeThere, and gets its IAPHandler. */
    private IAPHandler shop(boolean storeThere) throws Exception {
        // With storeThere false nothing is bound, so bindService fails, which
        // setupFailsWithoutAStore relies on.
        if (storeThere) {
            store.addProduct("gem_100", "100 Gems", "¥120", 120000000L, "JPY");
            store.addProduct("gem_500", "500 Gems", "¥480", 480000000L, "JPY");
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                    new ComponentName("com.android.vending", "InAppBillingService"), store);
        }
        controller = Robolectric.buildActivity(SgnfwUnityActivity.class).setup();
        // The plug-in exists once setup() has returned; the static hook is reset after each test
        // by HostTestBase.
        return (IAPHandler) ActivityPluginHook.Instance().getPluginInstanceForClass(IAPHandler.class.getName());
    }

    private static void initialize(IAPHandler handler, boolean queryPurchaseOnResume) {
        handler.Initialize("Shop", "OnSetupFinished", "OnSetupFailed", "OnProductList", "OnPurchaseSuccess",
                "OnPurchaseFailure", "OnRestore", "OnDeferred", "OnPurchaseDetected", queryPurchaseOnResume);
    }

    /** Waits for Unity's next message to Shop.method and gives its argument. */
    private static String unityGot(String method) throws Exception {
        String prefix = "Shop." + method + "(";
        await(() -> logged("Unity").stream().anyMatch(m -> m.startsWith(prefix)));
        // reduce keeps the last match, so a message sent several times yields its newest argument.
        String message = logged("Unity").stream().filter(m -> m.startsWith(prefix)).reduce((a, b) -> b).get();
        // Cuts off the prefix and the closing parenthesis: the line Shop.OnSetupFinished() gives
        // the empty string.
        return message.substring(prefix.length(), message.length() - 1);
    }

    private static String transaction(String sku, String tid) throws Exception {
        // Compared as a string, so the keys must come in the same order as in IAPHandler's
        // messages.
        return new JSONObject().put("product_id", sku).put("transaction_id", tid).toString();
    }

    private IAPHandler setUp(boolean queryPurchaseOnResume) throws Exception {
        IAPHandler handler = shop(true);
        initialize(handler, queryPurchaseOnResume);
        handler.SetPublicKey("base64-public-key");
        assertEquals("", unityGot("OnSetupFinished"));
        return handler;
    }

    @Test
    public void setupFinishesWithTheKeySetFirst() throws Exception {
        IAPHandler handler = shop(true);
        handler.SetPublicKey("base64-public-key");
        // With the key set before Initialize, nothing is sent to Unity yet; setup finishes only
        // after Initialize.
        assertTrue(logged("Unity").isEmpty());
        initialize(handler, false);
        assertEquals("", unityGot("OnSetupFinished"));
    }

    @Test
    public void setupFailsWithoutAStore() throws Exception {
        IAPHandler handler = shop(false);
        initialize(handler, false);
        handler.SetPublicKey("base64-public-key");
        // The message IabHelper.startSetup gives when bindService returns false.
        assertEquals("Billing service unavailable on device.", unityGot("OnSetupFailed"));
    }

    @Test
    public void productDetailsListTheKnownProducts() throws Exception {
        IAPHandler handler = setUp(false);
        // No details have been fetched yet, so payments can't be made.
        assertFalse(handler.canMakePayments());
        // A comma-separated SKU list; the unknown SKU is left out of the product list.
        handler.getItemDetails("gem_100,no_such_item");

        // The argument is URL-encoded JSON holding a detail array.
        JSONArray detail = new JSONObject(URLDecoder.decode(unityGot("OnProductList"), "UTF-8")).getJSONArray("detail");
        assertEquals(1, detail.length());
        JSONObject gem = detail.getJSONObject(0);
        assertEquals("gem_100", gem.getString("product_id"));
        assertEquals("100 Gems", gem.getString("name"));
        assertEquals("¥120", gem.getString("price"));
        // 120000000 micros / 1000000.0 = 120.0, computed by SkuDetails.getAmount.
        assertEquals(120.0, gem.getDouble("amount"), 0);
        assertEquals("JPY", gem.getString("currency_code"));
        assertTrue(handler.canMakePayments());
    }

    @Test
    public void purchaseSucceedsOnlyWhenTheStoreApprovesIt() throws Exception {
        IAPHandler handler = setUp(false);
        Activity activity = controller.get();

        assertTrue(handler.StartPurchase("gem_100", "tid-1"));
        // Robolectric records the purchase screen instead of running it; the test takes it and
        // feeds back a result.
        Intent screen = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Cancelling gives OnPurchaseFailure with the same transaction record and leaves no
        // purchase behind.
        shadowOf(activity).receiveResult(screen, Activity.RESULT_CANCELED, store.purchaseScreenResult());
        assertEquals(transaction("gem_100", "tid-1"), unityGot("OnPurchaseFailure"));
        assertEquals(0, handler.getPurchaseNum());

        assertTrue(handler.StartPurchase("gem_100", "tid-2"));
        screen = shadowOf(activity).getNextStartedActivityForResult().intent;
        store.approvePurchase();
        // Only after approvePurchase does a RESULT_OK screen result give OnPurchaseSuccess and a
        // stored purchase with id tid-2.
        shadowOf(activity).receiveResult(screen, Activity.RESULT_OK, store.purchaseScreenResult());
        assertEquals(transaction("gem_100", "tid-2"), unityGot("OnPurchaseSuccess"));
        assertEquals("tid-2", handler.getPurchaseID(0));
    }

    @Test
    public void purchaseErrorsGiveFailure() throws Exception {
        IAPHandler handler = setUp(false);
        Activity activity = controller.get();

        // StartPurchase returns true even for an unknown SKU; the failure arrives afterwards as
        // OnPurchaseFailure.
        assertTrue(handler.StartPurchase("no_such_item", "tid-1"));
        assertEquals(transaction("no_such_item", "tid-1"), unityGot("OnPurchaseFailure"));

        assertTrue(handler.StartPurchase("gem_100", "tid-2"));
        int before = logged("Unity").size();
        // A foreign request code is ignored and Unity gets no message, which matches
        // handleActivityResult returning false.
        shadowOf(activity).callOnActivityResult(IAPHandler.RC_REQUEST + 1, Activity.RESULT_OK, null);
        assertEquals(before, logged("Unity").size());
        // The right code with null data fails through IabHelper's null-data branch.
        shadowOf(activity).callOnActivityResult(IAPHandler.RC_REQUEST, Activity.RESULT_OK, null);
        assertEquals(transaction("gem_100", "tid-2"), unityGot("OnPurchaseFailure"));
    }

    @Test
    public void ownedPurchasesAreDetected() throws Exception {
        // queryPurchaseOnResume is true here, for the pause and resume at the end of the test.
        IAPHandler handler = setUp(true);
        store.addOwnedPurchase("gem_100", "tid-9");
        handler.queryInventory();
        assertEquals(transaction("gem_100", "tid-9"), unityGot("OnPurchaseDetected"));

        assertEquals(1, handler.getPurchaseNum());
        assertEquals("tid-9", handler.getPurchaseID(0));
        // An index past the end gives an empty string instead of throwing.
        assertEquals("", handler.getPurchaseID(1));
        // The receipt is URL-encoded JSON whose data field holds the purchase JSON in Base64, and
        // its developerPayload carries the transaction id.
        JSONObject receipt = new JSONObject(URLDecoder.decode(handler.getTransactionString("tid-9"), "UTF-8"));
        assertEquals("gem_100", receipt.getString("product_id"));
        JSONObject data = new JSONObject(new String(Base64.decode(receipt.getString("data"), Base64.DEFAULT)));
        assertEquals("tid-9", data.getString("developerPayload"));

        handler.getItemDetails("gem_100");
        unityGot("OnProductList");
        // Counts the messages so far, so that the one caused by the resume can be found by its
        // index.
        int detected = logged("Unity").size();
        // With queryPurchaseOnResume set, pause and resume report the owned purchase to Unity
        // again.
        controller.pause().resume();
        await(() -> logged("Unity").size() > detected);
        assertEquals("Shop.OnPurchaseDetected(" + transaction("gem_100", "tid-9") + ")", logged("Unity").get(detected));
    }

    @Test
    public void consumeRemovesThePurchase() throws Exception {
        IAPHandler handler = setUp(false);
        store.addOwnedPurchase("gem_100", "tid-9");
        handler.queryInventory();
        unityGot("OnPurchaseDetected");

        // An unknown transaction id is refused at once with false.
        assertFalse(handler.consumePurchase("tid-unknown"));
        // Opens a purchase screen, so IabHelper's busy slot is held while the consume is
        // requested.
        handler.StartPurchase("gem_500", "tid-10");
        assertTrue(handler.consumePurchase("tid-9"));
        // After 1.5 s the purchase is still counted while the screen is open; only after the
        // cancel below does the count drop to 0.
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, handler.getPurchaseNum());
        shadowOf(controller.get()).receiveResult(shadowOf(controller.get()).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, store.purchaseScreenResult());
        await(() -> handler.getPurchaseNum() == 0);

        // A purchase with an empty transaction id is still counted, and consumePurchaseAll
        // consumes it too.
        store.addOwnedPurchase("gem_100", "");
        handler.queryInventory();
        await(() -> handler.getPurchaseNum() == 1);
        handler.consumePurchaseAll();
        await(() -> handler.getPurchaseNum() == 0);
        // Asks the store directly for API 3 inapp purchases: nothing is left owned.
        assertTrue(store.getPurchases(3, "", "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST").isEmpty());
    }
}
