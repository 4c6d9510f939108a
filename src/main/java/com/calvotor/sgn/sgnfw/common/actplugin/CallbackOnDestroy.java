/*
 * No arguments and no result, like the Activity callback it mirrors.
 */
package com.calvotor.sgn.sgnfw.common.actplugin;

/**
 * Activity.onDestroy を受け取るプラグインが実装する.
 */
public interface CallbackOnDestroy {
    void onDestroy();
}
