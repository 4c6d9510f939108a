/*
 * Exercises the common helpers against a Robolectric-built SgnfwUnityActivity, checking each by
 * its visible effect: log lines, the clipboard's clip, locale strings, memory figures, messages
 * sent to Unity and files written. Tests start the activity before they use helpers that take no
 * activity argument. They idle the main looper after calls whose work may be posted to it.
 * HostActivityManager supplies fixed per-process memory figures, and the memory test expects their
 * sum back.
 */
package com.calvotor.sgn.sgnfw.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Debug;
import android.os.Environment;
import android.os.Looper;

import com.calvotor.sgn.HostTestBase;
import com.calvotor.sgn.sgnfw.common.unityactivity.SgnfwUnityActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class CommonHelpersTest extends HostTestBase {

    /** The host's answer for this process's memory, which Robolectric doesn't give. */
    @Implements(ActivityManager.class)
    public static class HostActivityManager extends ShadowActivityManager {
        @Implementation
        protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
            // Ignores pids and returns one entry, so whichever process is asked about gets these
            // figures; 3000 + 2000 + 1000 = 6000, the value the memory test expects.
            Debug.MemoryInfo info = new Debug.MemoryInfo();
            info.dalvikPss = 3000;
            info.nativePss = 2000;
            info.otherPss = 1000;
            return new Debug.MemoryInfo[] {info};
        }
    }

    private static Activity startActivity() {
        // setup() drives create, start and resume, so the first test relies on this to have
        // DebugLog read the manifest's flag without an explicit Setup call.
        return Robolectric.buildActivity(SgnfwUnityActivity.class).setup().get();
    }

    @Test
    public void debugLogFollowsTheManifestFlagAndSetEnable() {
        // Runs before any activity exists; the final assertion expects it not to be logged.
        DebugLog.i("Probe", "before setup");
        Activity activity = startActivity();
        DebugLog.d("Probe", "manifest on");
        // Switching off overrides the manifest flag, so "switched off" must be missing, and
        // switching back on restores logging.
        DebugLog.SetEnable(false);
        DebugLog.e("Probe", "switched off");
        DebugLog.SetEnable(true);
        DebugLog.w("Probe", "switched on");

        Bundle metaData = shadowOf(activity.getPackageManager())
                .getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData;
        // Iterates over a copy of the keys because removing from the Bundle while walking its own
        // key set would disturb the loop; matching by suffix finds the flag whatever prefix its
        // key has.
        for (String key : new ArrayList<>(metaData.keySet())) {
            if (key.endsWith("enable_debug_log")) {
                metaData.remove(key);
            }
        }
        // A fresh Setup with no flag is expected to turn logging off again, overriding the earlier
        // SetEnable(true).
        DebugLog.Setup(activity);
        DebugLog.v("Probe", "no flag in the manifest");

        assertEquals(List.of("manifest on", "switched on"), logged("Probe"));
    }

    @Test
    public void clipboardGetsPlainText() {
        Activity activity = startActivity();
        ClipboardInterface.setTextToClipBoard("coupon-123");
        shadowOf(Looper.getMainLooper()).idle();

        ClipData clip = ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
        assertEquals("coupon-123", clip.getItemAt(0).getText());
        assertEquals(ClipDescription.MIMETYPE_TEXT_PLAIN, clip.getDescription().getMimeType(0));
    }

    @Test
    public void deviceInfoFollowsTheDefaultLocale() {
        // The default locale is JVM-wide, so it is restored in finally to keep later tests from
        // running under Japanese.
        Locale before = Locale.getDefault();
        try {
            Locale.setDefault(Locale.JAPAN);
            DeviceInfo info = new DeviceInfo();
            assertEquals("ja_JP", info.GetDeviceLocale());
            assertEquals("JP", info.GetDeviceCountryCode());
            assertEquals("日本", info.GetDeviceRegion());
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    @Config(shadows = HostActivityManager.class)
    public void memoryCheckerReadsTheHostsAnswer() {
        Activity activity = startActivity();
        ActivityManager.MemoryInfo free = new ActivityManager.MemoryInfo();
        // 3L makes the product a long: 3 * 1024^3 = 3,221,225,472, which would overflow an int.
        free.availMem = 3L * 1024 * 1024 * 1024;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(free);

        MemoryChecker checker = MemoryChecker.instance(activity);
        // 6000 is the sum of HostActivityManager's three PSS figures; free memory is expected back
        // unchanged from availMem.
        assertEquals(6000, checker._getProcessMemory());
        assertEquals(3L * 1024 * 1024 * 1024, checker._getFreeMemory());
    }

    @Test
    public void reviewDialogReportsWhichButtonClosedIt() {
        Activity activity = startActivity();
        Review.init("ReviewReceiver", "OnReviewClosed");
        // Positive is expected to report 1 and negative 0, in click order, as OnReviewClosed on
        // the object named in init; each round shows a fresh dialog and idles so the click's work
        // has run.
        for (int which : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
            Review.createDialog("Rate us", "Enjoying it?", "Review", "Cancel", "https://example.com/app");
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Enjoying it?", shadowOf(dialog).getMessage());
            dialog.getButton(which).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(List.of("ReviewReceiver.OnReviewClosed(1)", "ReviewReceiver.OnReviewClosed(0)"), logged("Unity"));
        // One of the clicks is expected to have opened the review URL as a VIEW intent.
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://example.com/app", link.getDataString());
    }

    @Test
    public void loggerWritesLinesAndSavesLogcat() throws Exception {
        File file = File.createTempFile("sgnfw", ".log");
        Logger logger = new Logger();
        // Written before LogFile names a file, so it is expected to go nowhere; each later Log
        // becomes one line.
        logger.Log("before the file is open");
        logger.LogFile(file.getPath());
        logger.Log("first");
        logger.Log("second");
        assertEquals(List.of("first", "second"), Files.readAllLines(file.toPath()));

        File dir = Environment.getExternalStorageDirectory();
        logger.SaveLogs();
        // SaveLogs may write after it returns, so the test polls until exactly one file matching
        // the pattern exists and is not empty.
        await(() -> {
            File[] saved = dir.listFiles((d, name) -> name.matches("\\d{8}_\\d{6}_sgn_default\\.log"));
            return saved != null && saved.length == 1 && saved[0].length() > 0;
        });
    }
}
