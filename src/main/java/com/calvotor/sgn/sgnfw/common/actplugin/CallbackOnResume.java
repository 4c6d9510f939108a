/*
 * No arguments; a plug-in opts into this call by implementing it.
 */
package com.calvotor.sgn.sgnfw.common.actplugin;

/**
 * Activity.onResume を受け取るプラグインが実装する.
 */
public interface CallbackOnResume {
    void onResume();
}
