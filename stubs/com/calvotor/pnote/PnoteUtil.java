/*
 * Stand-in for the push-notification library, which no registry serves: it logs the intent that
 * it is handed.
 */
package com.calvotor.pnote;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

public class PnoteUtil {
    public static void handleIntent(Activity activity, Intent intent) {
        Log.i("PnoteUtil", "handleIntent: " + intent);
    }
}
