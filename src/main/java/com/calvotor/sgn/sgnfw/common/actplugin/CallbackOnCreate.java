/*
 * Mirrors Activity.onCreate, whose savedInstanceState is null on a fresh start.
 */
package com.calvotor.sgn.sgnfw.common.actplugin;

import android.os.Bundle;

/**
 * Activity.onCreate を受け取るプラグインが実装する.
 */
public interface CallbackOnCreate {
    void onCreate(Bundle savedInstanceState);
}
