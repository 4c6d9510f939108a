/*
 * Checks that SgnfwUnityActivity hands its lifecycle callbacks, intents and activity results to
 * the plug-ins named in the app's meta-data, which tests reach through the ActivityPluginHook
 * singleton. addProbe registers ProbePlugin by copying each meta-data entry that names IAPHandler
 * under a new key, so the probe is loaded like the manifest's own plug-ins. Its static events list
 * records what arrives, in order. The remaining tests look up the registered CustomSchemeHandler
 * and PnoteHandler by class name and check which URIs they keep, store or pass on.
 */
package com.calvotor.sgn.sgnfw.common.unityactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import com.calvotor.sgn.HostTestBase;
import com.calvotor.sgn.appmodulekit.iap.IAPHandler;
import com.calvotor.sgn.appmodulekit.pnote.PnoteHandler;
import com.calvotor.sgn.sgnfw.common.CustomSchemeHandler;
import com.calvotor.sgn.sgnfw.common.actplugin.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SgnfwUnityActivityTest extends HostTestBase {

    /** A plug-in that records every callback that reaches it. */
    public static class ProbePlugin extends ActivityPlugin implements CallbackOnCreate, CallbackOnStart,
            CallbackOnRestart, CallbackOnResume, CallbackOnPause, CallbackOnStop, CallbackOnDestroy,
            CallbackOnLowMemory, CallbackOnActivityResult, CallbackHandleIntent {
        /**
         * Static so that every ProbePlugin instance, such as ProbeA and ProbeB, appends to one
         * list the test can read; addProbe clears it, since it would otherwise carry events from
         * earlier tests.
         */
        static final List<String> events = new ArrayList<>();
        /**
         * What every instance returns from onActivityResult; true is expected to stop the result
         * at the first plug-in. addProbe does not reset it, so a test that sets it true must set
         * it back.
         */
        static boolean claim;

        public ProbePlugin(ActivityPluginHook hook) {
            super(hook);
        }

        public void onCreate(Bundle savedInstanceState) { events.add("onCreate"); }
        public void onStart() { events.add("onStart"); }
        public void onRestart() { events.add("onRestart"); }
        public void onResume() { events.add("onResume"); }
        public void onPause() { events.add("onPause"); }
        public void onStop() { events.add("onStop"); }
        public void onDestroy() { events.add("onDestroy"); }
        public void onLowMemory() { events.add("onLowMemory"); }
        public void handleIntent(Intent intent) { events.add("handleIntent " + intent.getDataString()); }
        public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
            events.add("onActivityResult " + requestCode);
            return claim;
        }
    }

    /** Names ProbePlugin in the app's meta-data, under the key prefix that the manifest's plug-ins use. */
    private static void addProbe(String name) {
        Context app = RuntimeEnvironment.getApplication();
        Bundle metaData = shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
        // Iterates over a copy because putString adds keys during the loop. If a key holding
        // IAPHandler's name lacked the text "IAPHandler", replace would leave it unchanged, and
        // the probe would take IAPHandler's place rather than join it.
        for (String key : new ArrayList<>(metaData.keySet())) {
            if (IAPHandler.class.getName().equals(metaData.getString(key))) {
                metaData.putString(key.replace("IAPHandler", name), ProbePlugin.class.getName());
            }
        }
        ProbePlugin.events.clear();
    }

    private static ActivityController<SgnfwUnityActivity> launch(String uri) {
        // Only builds the controller with a VIEW intent carrying uri; each caller chooses how far
        // to drive it.
        return Robolectric.buildActivity(SgnfwUnityActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
    }

    @SuppressWarnings("unchecked")
    private static <T extends ActivityPlugin> T plugin(Class<T> pluginClass) {
        // Gives null, not an exception, when no instance of that class is registered.
        return (T) ActivityPluginHook.Instance().getPluginInstanceForClass(pluginClass.getName());
    }

    @Test
    public void lifecycleReachesThePluginsThatImplementEachCallback() {
        addProbe("Probe");
        ActivityController<SgnfwUnityActivity> controller = launch("sgnfw://launch").setup();
        // The new intent arrives while paused; the expected list shows both intents reaching the
        // plug-in only after the following onResume, not at create or at delivery.
        controller.pause().newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("sgnfw://later")))
                .stop().restart().resume();
        controller.get().onLowMemory();
        shadowOf(controller.get()).callOnActivityResult(7, Activity.RESULT_OK, null);
        controller.pause().stop().destroy();

        assertEquals(List.of("onCreate", "onStart", "onResume", "handleIntent sgnfw://launch",
                "onPause", "onStop", "onRestart", "onStart", "onResume", "handleIntent sgnfw://later",
                "onLowMemory", "onActivityResult 7", "onPause", "onStop", "onDestroy"), ProbePlugin.events);
        // Destroy is expected to clear the hook's singleton, so the next activity builds its
        // plug-ins afresh.
        assertNull(ActivityPluginHook.Instance());
    }

    @Test
    public void activityResultStopsAtTheFirstPluginThatClaimsIt() {
        addProbe("ProbeA");
        addProbe("ProbeB");
        Activity activity = Robolectric.buildActivity(SgnfwUnityActivity.class).setup().get();

        // With two probes, a claimed result reaches only the first (count 1) and an unclaimed one
        // reaches both (count 2).
        ProbePlugin.claim = true;
        shadowOf(activity).callOnActivityResult(1, Activity.RESULT_OK, null);
        ProbePlugin.claim = false;
        shadowOf(activity).callOnActivityResult(2, Activity.RESULT_OK, null);

        assertEquals(1, Collections.frequency(ProbePlugin.events, "onActivityResult 1"));
        assertEquals(2, Collections.frequency(ProbePlugin.events, "onActivityResult 2"));
    }

    @Test
    public void pluginLookupGivesTheRegisteredInstanceOnly() {
        Robolectric.buildActivity(SgnfwUnityActivity.class).setup();
        ActivityPluginHook hook = ActivityPluginHook.Instance();

        assertTrue(hook.getPluginInstanceForClass(IAPHandler.class.getName()) instanceof IAPHandler);
        assertTrue(hook.getPluginInstanceForClass(CustomSchemeHandler.class.getName()) instanceof CustomSchemeHandler);
        assertTrue(hook.getPluginInstanceForClass(PnoteHandler.class.getName()) instanceof PnoteHandler);
        // An unknown name and the ActivityPlugin base class both give null, so lookup answers only
        // for a class that was registered, not for a supertype.
        assertNull(hook.getPluginInstanceForClass("com.calvotor.sgn.NoSuchPlugin"));
        assertNull(hook.getPluginInstanceForClass(ActivityPlugin.class.getName()));
    }

    @Test
    public void customSchemeStoresTheLaunchUri() throws Exception {
        Activity activity = launch("sgnfw://open?item=1").setup().get();
        CustomSchemeHandler scheme = plugin(CustomSchemeHandler.class);

        assertTrue(scheme.analyzeCustomScheme());
        // The URI is expected to be stored after analyzeCustomScheme returns, so the test waits on
        // isReady.
        await(scheme::isReady);

        assertEquals("sgnfw://open?item=1", scheme.getSchemeListString());
        SharedPreferences prefs = activity.getSharedPreferences(
                "com.calvotor.sgn.sgnfw.common.unityactivity.v2.playerprefs", Context.MODE_PRIVATE);
        // The stored value is Uri.encode's form; for the launch URI that is
        // sgnfw%3A%2F%2Fopen%3Fitem%3D1.
        assertEquals(Uri.encode("sgnfw://open?item=1"), prefs.getString("SgnfwCustomScheme", null));
    }

    @Test
    public void customSchemeSkipsOtherActionsAndStoredUris() throws Exception {
        Robolectric.buildActivity(SgnfwUnityActivity.class).setup().pause();
        CustomSchemeHandler scheme = plugin(CustomSchemeHandler.class);
        scheme.setSchemeListString("sgnfw://old");

        // Not ready until analyzeCustomScheme runs, even with a list already set.
        assertFalse(scheme.isReady());
        // A MAIN intent is ignored, a URI already in the list is not added again, and a repeated
        // new URI is added once, so the list ends as the two URIs joined by ';'.
        scheme.handleIntent(new Intent(Intent.ACTION_MAIN, Uri.parse("sgnfw://main")));
        scheme.handleIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("sgnfw://old")));
        scheme.handleIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("sgnfw://new")));
        scheme.handleIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("sgnfw://new")));
        scheme.analyzeCustomScheme();
        await(scheme::isReady);

        assertEquals("sgnfw://old;sgnfw://new", scheme.getSchemeListString());
    }

    @Test
    public void pushNoteGetsTheLaunchIntentThenLaterOnes() {
        // create() alone is expected to have handed the launch intent to PnoteUtil exactly once.
        ActivityController<SgnfwUnityActivity> controller = launch("sgnfw://push").create();
        assertEquals(1, logged("PnoteUtil").size());
        assertTrue(logged("PnoteUtil").get(0).contains("sgnfw://push"));

        controller.start().resume().pause().newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("sgnfw://note"))).resume();
        List<String> handed = logged("PnoteUtil");
        assertTrue(handed.get(handed.size() - 1).contains("sgnfw://note"));
        // The sender ID is compared as a string, so its leading zeros are kept.
        assertEquals("000000000000", plugin(PnoteHandler.class).getSenderID());
    }
}
