/*
 * Drives one end-to-end run under Robolectric. It registers a billing service for the Play Store
 * component and launches SgnfwUnityActivity with a view intent. It then calls the IAP and
 * custom-scheme plug-ins in the order the game's C# code would, and prints the log to stdout.
 * Nothing is asserted; the run fails only when a call throws.
 */
package com.calvotor.sgn;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.android.vending.billing.StandInBillingStore;
import com.calvotor.sgn.appmodulekit.iap.IAPHandler;
import com.calvotor.sgn.sgnfw.common.CustomSchemeHandler;
import com.calvotor.sgn.sgnfw.common.actplugin.ActivityPluginHook;
import com.calvotor.sgn.sgnfw.common.unityactivity.SgnfwUnityActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: Android launches the game's activity from a custom-scheme link, and Unity's C# side
 * then uses the plug-ins. Run it with: mvn -B test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void run() throws Exception {
        // Sends the Android log to stdout, so the plug-ins' messages appear in the test output.
        ShadowLog.stream = System.out;

        // The store's part: a catalogue, and Google Play's billing service bound to it.
        StandInBillingStore store = new StandInBillingStore(RuntimeEnvironment.getApplication());
        // The price is given in micros: 120000000 is the number SkuDetails.getAmount turns into
        // 120.0.
        store.addProduct("gem_100", "100 Gems", "¥120", 120000000L, "JPY");
        // From here on, bindService for the Play Store component hands IabHelper this store object
        // as its binder.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", "InAppBillingService"), store);

        // Android's part: launch the activity from a link.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("sgnfw://invite?code=ABC123"));
        // setup() runs create, start, postCreate, resume and visible, so the plug-ins exist before
        // the hook is asked for them.
        ActivityController<SgnfwUnityActivity> controller =
                Robolectric.buildActivity(SgnfwUnityActivity.class, link).setup();

        // Unity's part.
        ActivityPluginHook hook = ActivityPluginHook.Instance();
        // Plug-ins are looked up by class name and cast back to their type.
        IAPHandler iap = (IAPHandler) hook.getPluginInstanceForClass(IAPHandler.class.getName());
        iap.Initialize("Shop", "OnSetupFinished", "OnSetupFailed", "OnProductList", "OnPurchaseSuccess",
                "OnPurchaseFailure", "OnRestore", "OnDeferred", "OnPurchaseDetected", false);
        // Setting the key after Initialize starts billing setup; idling the main looper then
        // delivers the queued main-thread work.
        iap.SetPublicKey("base64-public-key");
        shadowOf(Looper.getMainLooper()).idle();
        iap.getItemDetails("gem_100,gem_500");
        // The details are fetched off the main thread; canMakePayments turns true once they are
        // back, and each round idles the looper so the posted result is delivered.
        while (!iap.canMakePayments()) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        CustomSchemeHandler scheme =
                (CustomSchemeHandler) hook.getPluginInstanceForClass(CustomSchemeHandler.class.getName());
        scheme.analyzeCustomScheme();
        // Polls every 10 ms until isReady; unlike the loop above it doesn't idle the main looper,
        // and neither loop has a time limit.
        while (!scheme.isReady()) {
            Thread.sleep(10);
        }
        System.out.println("custom schemes: " + scheme.getSchemeListString());

        // Takes the activity through the rest of its lifecycle before the test ends.
        controller.pause().stop().destroy();
    }
}
