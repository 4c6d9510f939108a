/*
 * One-method interface that a plug-in class implements to receive this call.
 */
package com.calvotor.sgn.sgnfw.common.actplugin;

import android.content.Intent;

/**
 * onResume で渡されるインテント を受け取るプラグインが実装する.
 */
public interface CallbackHandleIntent {
    void handleIntent(Intent intent);
}
