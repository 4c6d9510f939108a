/*
 * Hosts the Unity player and passes its lifecycle events on to the ActivityPluginHook singleton.
 * onCreate builds the hook, and every later method calls Instance() without a null check, so the
 * hook has to exist from onCreate until onDestroy destroys it. Most methods call super before
 * notifying plugins. onDestroy notifies plugins before super, and onActivityResult reaches super
 * only when no plugin returns true.
 */
package com.calvotor.sgn.sgnfw.common.unityactivity;

import android.content.Intent;
import android.os.Bundle;

import com.calvotor.sgn.sgnfw.common.DebugLog;
import com.calvotor.sgn.sgnfw.common.actplugin.ActivityPluginHook;
import com.unity3d.player.UnityPlayerNativeActivity;

public class SgnfwUnityActivity extends UnityPlayerNativeActivity {
	private static String TAG = "UnityActivity";

    /**
     * onCreate
     * @param savedInstanceState 保存されたインスタンス
     */
    @Override protected void onCreate (Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);

    	// DebugLog is set up before the first log call that uses it.
    	DebugLog.Setup(this);

    	DebugLog.d(TAG, "onCreate");

        // Has to run before any Instance() call; if a hook still exists from an earlier activity,
        // that hook is returned and kept.
        ActivityPluginHook.Create( this );

        ActivityPluginHook.Instance().onCreate(savedInstanceState);
    }

    /**
     * onStart
     */
    @Override protected void onStart() {
    	DebugLog.d(TAG, "onStart");
    	super.onStart();

        ActivityPluginHook.Instance().onStart();
    }

    /**
     * onRestart
     */
    @Override protected void onRestart() {
    	DebugLog.d(TAG, "onRestart");
    	super.onRestart();

        ActivityPluginHook.Instance().onRestart();
    }

    /**
     * onResume
     */
    @Override protected void onResume() {
    	DebugLog.d(TAG, "onResume");
        super.onResume();

        ActivityPluginHook.Instance().onResume();

        // getIntent returns the intent stored by onNewIntent, so plugins see the latest one;
        // because this runs on every resume, the same intent is handed to plugins again after each
        // pause and resume.
        Intent intent = getIntent();
        if (intent != null) {
            DebugLog.d(TAG, "onResume() : intent.Action=" + intent.getAction());
            ActivityPluginHook.Instance().handleIntent(intent);
        } else {
            DebugLog.d(TAG, "onResume() : intent=NULL");
        }
    }

    /**
     * onPause
     */
    @Override protected void onPause() {
    	DebugLog.d(TAG, "onPause");
    	super.onPause();

        ActivityPluginHook.Instance().onPause();
    }

    /**
     * onStop
     */
    @Override protected void onStop() {
    	DebugLog.d(TAG, "onStop");
        super.onStop();

        ActivityPluginHook.Instance().onStop();
    }

    /**
     * onDestroy
     */
    @Override protected void onDestroy() {
    	DebugLog.d(TAG, "onDestroy");

        // Plugins get onDestroy while the hook still exists; Destroy then clears it, so a
        // recreated activity builds a new hook.
        ActivityPluginHook.Instance().onDestroy();
        ActivityPluginHook.Destroy();

        super.onDestroy();
    }

    /**
     * onNewIntent
     */
    @Override protected void onNewIntent(Intent intent) {
    	DebugLog.d(TAG, "onNewIntent");
        super.onNewIntent(intent);
        // Stores the new intent so the following onResume passes it to handleIntent instead of the
        // launching intent.
        setIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	DebugLog.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);

        // super handles the result only when no plugin returns true.
        boolean ret = ActivityPluginHook.Instance().onActivityResult(requestCode, resultCode, data);
        if (!ret) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * onLowMemory
     */
    @Override
    public void onLowMemory() {
    	DebugLog.d(TAG, "onLowMemory");
        super.onLowMemory();

        ActivityPluginHook.Instance().onLowMemory();
    }
}
