/*
 * Takes nothing and returns nothing; a plug-in opts in by implementing it.
 */
package com.calvotor.sgn.sgnfw.common.actplugin;

/**
 * Activity.onLowMemory を受け取るプラグインが実装する.
 */
public interface CallbackOnLowMemory {
    void onLowMemory();
}
