/*
 * Its arguments mirror Activity.onActivityResult; data may be null, which IAPHandlerTest passes.
 */
package com.calvotor.sgn.sgnfw.common.actplugin;

import android.content.Intent;

/**
 * Activity.onActivityResult (true を返すと処理済) を受け取るプラグインが実装する.
 */
public interface CallbackOnActivityResult {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);
}
