/*
 * Stand-in for the Unity engine's activity, which is not rebuilt here: a plain Activity whose
 * onCreate sets UnityPlayer.currentActivity.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerNativeActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No UnityPlayer view is created or shown here, unlike Unity's activity, which builds one
        // as its content.
        UnityPlayer.currentActivity = this;
    }
}
