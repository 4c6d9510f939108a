/*
 * Mirrors Activity.onStart, with no arguments and no return value.
 */
package com.calvotor.sgn.sgnfw.common.actplugin;

/**
 * Activity.onStart を受け取るプラグインが実装する.
 */
public interface CallbackOnStart {
    void onStart();
}
