/*
 * Copies text to the system clipboard of the current Unity activity, picking the clipboard API by
 * Android version. Below Honeycomb it uses the legacy text clipboard, and from Honeycomb on it
 * uses a plain-text ClipData. Both paths post the work to the activity's UI thread, so the call
 * returns before the clipboard is set.
 */
package com.calvotor.sgn.sgnfw.common;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;

import com.unity3d.player.UnityPlayer;

public class ClipboardInterface {

	public static void setTextToClipBoard(String str) {
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			pasteStringImpl1(str);
		} else {
			pasteStringImpl11(str);
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private static void pasteStringImpl11(final String str) {
    	final Activity activity = UnityPlayer.currentActivity;
    	activity.runOnUiThread(new Runnable() {
			public void run() {
				ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
				ClipData.Item item = new ClipData.Item(str);
				String[] mimeTypes = { ClipDescription.MIMETYPE_TEXT_PLAIN };
				// The clip is labelled "data" and declares only the text/plain MIME type.
				ClipData cd = new ClipData("data", mimeTypes, item);
				clipboard.setPrimaryClip(cd);
			}
		});
    }

	private static void pasteStringImpl1(final String str) {
    	final Activity activity = UnityPlayer.currentActivity;
    	activity.runOnUiThread(new Runnable() {
    		public void run() {
				android.text.ClipboardManager clipboard = (android.text.ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
				clipboard.setText(str);
    		}
		});
	}
}
