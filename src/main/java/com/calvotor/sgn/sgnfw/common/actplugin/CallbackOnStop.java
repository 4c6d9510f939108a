/*
 * Mirrors Activity.onStop, with no arguments and no return value.
 */
package com.calvotor.sgn.sgnfw.common.actplugin;

/**
 * Activity.onStop を受け取るプラグインが実装する.
 */
public interface CallbackOnStop {
    void onStop();
}
