/*
 * Matches Activity.onRestart: no arguments and no result to report.
 */
package com.calvotor.sgn.sgnfw.common.actplugin;

/**
 * Activity.onRestart を受け取るプラグインが実装する.
 */
public interface CallbackOnRestart {
    void onRestart();
}
