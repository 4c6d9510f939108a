/*
 * Shows a non-cancelable review prompt on the Unity activity's UI thread and reports the user's
 * choice back to Unity. init must run first to set the receiving game object and method.
 * createDialog then builds the dialog, and when the dialog is dismissed it sends "1" if the review
 * button was pressed, otherwise "0". The review button also opens linkUrl with a VIEW intent.
 */
package com.calvotor.sgn.sgnfw.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;
import android.view.KeyEvent;

import com.unity3d.player.UnityPlayer;

public class Review {
	private static String s_gameObjectName;
	private static String s_callBackFunctionName;
	/**
	 * Shared by the button listeners and the dismiss listener, and reset to false each time a
	 * dialog is built.
	 */
	private static Boolean s_clickResult = false;

	public static void init(String receiverName, String callbackFunctionName) {
		s_gameObjectName = receiverName;
		s_callBackFunctionName = callbackFunctionName;
	}

	public static void createDialog(final String title, final String infoText,	 final String reviewText, final String cancelText, final String linkUrl) {
		final Activity act = UnityPlayer.currentActivity;
		act.runOnUiThread(new Runnable() {
			public void run() {
				createDialogRun(act, title, infoText, reviewText, cancelText, linkUrl);
			};
		});
	}

	private static void createDialogRun(final Activity context, final String title, String infoText, String reviewText, String cancelText, final String linkUrl)
	{
  		PackageManager pm = context.getPackageManager();
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		Drawable icon = null;
		String appName = null;

		/* アプリ名/アイコン取得 */
		try{
			// The package name doubles as the fallback title. It is assigned before the icon
			// lookup, so it survives a NameNotFoundException.
			appName = context.getPackageName();
			icon = pm.getApplicationIcon(appName);
		} catch (PackageManager.NameNotFoundException e) {
			Log.v("Review", "NameNotFoundException :" + appName);
		}

		/* タイトル */
		String dialogTitle = title;
		// A null title falls back to the package name.
		if (dialogTitle == null && appName != null) {
			dialogTitle = appName;
		}
		builder.setTitle(dialogTitle);

		/* アイコン */
		if (icon != null) {
			builder.setIcon( -1 );
			builder.setIcon(icon);
		}
		s_clickResult = false;

		/* インフォメーション表示 */
		builder.setMessage(infoText);

		/* ボタン操作で閉じない */
		builder.setCancelable(false);

		/* サーチボタン無効化 */
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
		  public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			  // Returning true consumes the search key so it has no effect on the dialog; all
			  // other keys pass through.
			  return keyCode == KeyEvent.KEYCODE_SEARCH;
		  }
		});

		/* ---ボタン--- */
		/* レビューボタンの登録 */
		builder.setPositiveButton(reviewText, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				/* ダイアログの結果をセット */
				s_clickResult = true;

				context.runOnUiThread(new Runnable() {
					public void run() {
						try {
							/* リンクURLの起動 */
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(linkUrl));
							// If no app can handle the URL, the failure is only logged and the
							// dialog still reports "1" when dismissed.
							context.startActivity(intent);
						} catch (ActivityNotFoundException e) {
							Log.v("Review", "failed to start activity of link url");
						}
					}
				});
			}
		});

		/* キャンセルボタンの登録 */
		builder.setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				s_clickResult = false;
			}
		});

		/* ---ダイアログの表示--- */
		Dialog reviewDialog = builder.create();

		// Both buttons close the dialog, so this listener is the one place where the result goes
		// back to Unity.
		reviewDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				context.runOnUiThread(new Runnable() {
					public void run() {
						Log.d("Review", "Review dialog is dissmissed.");

						/* ダイアログの結果をUnityに返却 */
						String sendMsg = "0";
						if (s_clickResult == true) {
							sendMsg = "1";
						}
						// Uses the receiver names set by init, and the message is the string "1"
						// or "0" rather than a boolean.
						UnityPlayer.UnitySendMessage(s_gameObjectName, s_callBackFunctionName, sendMsg);
					}
				});
			}
		});

		reviewDialog.show();
	}
}
