package com.calvotor.sgn.sgnfw.common;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

/**
 * Logクラスのラッパクラス
 * Log出力判定処理付加の為作成
 */
public class DebugLog
{
    /**
     * 出力許可Flag(デフォルト：出力しない)
     */
    static boolean smEnableDisp = false;

    /**
     * AccessClass初期化処理
     * AndroidManifest.xmlのmetaDataのデバッグログ出力許可(boolean型)
     * の設定有無をチェックしてデバッグログ出力設定を行なう。
     * <meta-data android:name="jp.co.sega.sgn.common.enable_debug_log" android:value="true|false"/>
     * @param activity
     */
    public static void Setup(Activity activity)
    {
    	// Reads a boolean meta-data flag from the manifest. If the package or its meta-data bundle
    	// can't be read, the flag keeps its current value, which is false unless SetEnable was
    	// called.
    	final PackageManager pm = activity.getPackageManager();

    	try {
    		ApplicationInfo appinfo = pm.getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
    		if (appinfo != null) {
	    		Bundle metaData = appinfo.metaData;

	    		if (metaData != null) {
	    			// The default false applies when the key is absent or holds a non-boolean
	    			// value. So once a meta-data bundle exists, Setup can turn logging off after
	    			// an earlier SetEnable(true).
	    			boolean enableDebugDisp = metaData.getBoolean("jp.co.sega.sgn.common.enable_debug_log", false);
	    			DebugLog.SetEnable(enableDebugDisp);
	    		}
    		}
    	} catch (PackageManager.NameNotFoundException nnfex) {
    	}
    }

    /**
     * ログ出力許可設定
     * @param enableDisp 出力有無
     */
    public static void SetEnable(boolean enableDisp) {
        // The flag is static and process-wide, and this can be called at any time to override what
        // Setup read.
        DebugLog.smEnableDisp = enableDisp;
    }

    /**
     * INFOログを設定して出力。
     * (enableは出力可否をenableでセットするか、Getter、Ciriterialによる分岐など用途に応じて使い分け)
     * @param tag   タグ
     * @param msg   表示内容
     */
    public static void i(String tag, String msg)
    {
        // Every method here is gated by the same flag. Callers still build the message string when
        // logging is off; only the Log call is skipped.
        if(smEnableDisp){ Log.i(tag, msg); }
    }

    /**
     * INFOログを設定して出力。
     * (enableは出力可否をenableでセットするか、Getter、Ciriterialによる分岐など用途に応じて使い分け)
     * @param tag   タグ
     * @param msg   表示内容
     * @param e     例外(スタックトレースをLogに表示)
     */
    public static void i(String tag, String msg,Throwable e)
    {
        if(smEnableDisp){ Log.i(tag, msg,e); }
    }

    /**
     * DEBUGログを設定して出力。
     * (enableは出力可否をenableでセットするか、Getter、Ciriterialによる分岐など用途に応じて使い分け)
     * @param tag   タグ
     * @param msg   表示内容
     */
    public static void d(String tag, String msg)
    {
        if(smEnableDisp){ Log.d(tag, msg); }
    }

    /**
     * DEBUGログを設定して出力。
     * (enableは出力可否をenableでセットするか、Getter、Ciriterialによる分岐など用途に応じて使い分け)
     * @param tag   タグ
     * @param msg   表示内容
     * @param e     例外(スタックトレースをLogに表示)
     */
    public static void d(String tag, String msg,Throwable e)
    {
        if(smEnableDisp){ Log.d(tag, msg,e); }
    }

    /**
     * ERRORログを設定して出力。
     * (enableは出力可否をenableでセットするか、Getter、Ciriterialによる分岐など用途に応じて使い分け)
     * @param tag   タグ
     * @param msg   表示内容
     */
    public static void e(String tag, String msg)
    {
        if(smEnableDisp){ Log.e(tag, msg); }
    }

    /**
     * ERRORログを設定して出力。
     * (enableは出力可否をenableでセットするか、Getter、Ciriterialによる分岐など用途に応じて使い分け)
     * @param tag   タグ
     * @param msg   表示内容
     * @param e     例外(スタックトレースをLogに表示)
     */
    public static void e(String tag, String msg,Throwable e)
    {
        if(smEnableDisp){ Log.e(tag, msg,e); }
    }

    /**
     * VERBOSEログを設定して出力。
     * (enableは出力可否をenableでセットするか、Getter、Ciriterialによる分岐など用途に応じて使い分け)
     * @param tag   タグ
     * @param msg   表示内容
     */
    public static void v(String tag, String msg)
    {
        if(smEnableDisp){ Log.v(tag, msg); }
    }

    /**
     * VERBOSEログを設定して出力。
     * (enableは出力可否をenableでセットするか、Getter、Ciriterialによる分岐など用途に応じて使い分け)
     * @param tag   タグ
     * @param msg   表示内容
     * @param e     例外(スタックトレースをLogに表示)
     */
    public static void v(String tag, String msg,Throwable e)
    {
        if(smEnableDisp){ Log.v(tag, msg,e); }
    }

    /**
     * WARNログを設定して出力。
     * (enableは出力可否をenableでセットするか、Getter、Ciriterialによる分岐など用途に応じて使い分け)
     * @param tag   タグ
     * @param msg   表示内容
     */
    public static void w(String tag, String msg)
    {
        if(smEnableDisp){ Log.w(tag, msg); }
    }

    /**
     * WARNログを設定して出力。
     * (enableは出力可否をenableでセットするか、Getter、Ciriterialによる分岐など用途に応じて使い分け)
     * @param tag   タグ
     * @param msg   表示内容
     * @param e     例外(スタックトレースをLogに表示)
     */
    public static void w(String tag, String msg,Throwable e)
    {
        if(smEnableDisp){ Log.w(tag, msg,e); }
    }
}
