/*
 * Base class for Robolectric tests. After each test it clears the singletons and flags that would
 * otherwise carry into the next test. It also offers helpers that read logged messages and wait
 * for work that other threads post back to the main looper.
 */
package com.calvotor.sgn;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.calvotor.sgn.sgnfw.common.DebugLog;
import com.calvotor.sgn.sgnfw.common.MemoryChecker;
import com.calvotor.sgn.sgnfw.common.actplugin.ActivityPluginHook;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Resets the statics that live on between tests, and reads what the stand-ins logged. */
public abstract class HostTestBase {

    @After
    public void resetStatics() throws Exception {
        // The hook is a static singleton, so without this the next test would get the previous
        // activity's plug-ins.
        ActivityPluginHook.Destroy();
        UnityPlayer.currentActivity = null;
        DebugLog.SetEnable(false);
        // m_instance is private, so reflection is the only way to set it back to null.
        java.lang.reflect.Field memoryChecker = MemoryChecker.class.getDeclaredField("m_instance");
        memoryChecker.setAccessible(true);
        memoryChecker.set(null, null);
    }

    /** The messages logged under tag, oldest first. */
    protected static List<String> logged(String tag) {
        List<String> messages = new ArrayList<>();
        // ShadowLog records every Log call, so messages from all earlier steps of the same test
        // are included.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    /** Runs the main looper until done holds, for work that other threads hand back to it. */
    protected static void await(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of 10 ms, about five seconds; each round idles the main looper so
        // that posted listener calls run before the condition is checked again.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checked once more after the loop, so a condition that turns true in the last round still
        // passes.
        if (!done.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }
}
