/*
 * One no-argument method that matches the Activity lifecycle call of that name.
 */
package com.calvotor.sgn.sgnfw.common.actplugin;

/**
 * Activity.onPause を受け取るプラグインが実装する.
 */
public interface CallbackOnPause {
    void onPause();
}
