/*
 * Collects intents delivered to the activity and records, on request, the data URIs of VIEW
 * intents that carry a scheme, storing them in shared preferences as one delimiter-joined string.
 * handleIntent queues intents, and analyzeCustomScheme hands the queued batch to a background
 * thread and empties the queue. That thread merges new URIs into the stored list. isReady turns
 * false on onPause and true again once a later analyzeCustomScheme call has no work left running.
 */
package com.calvotor.sgn.sgnfw.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.calvotor.sgn.sgnfw.common.actplugin.ActivityPlugin;
import com.calvotor.sgn.sgnfw.common.actplugin.ActivityPluginHook;
import com.calvotor.sgn.sgnfw.common.actplugin.CallbackHandleIntent;
import com.calvotor.sgn.sgnfw.common.actplugin.CallbackOnPause;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CustomSchemeHandler extends ActivityPlugin implements CallbackOnPause, CallbackHandleIntent{

	private static String TAG = "CustomSchemeHandler";
    private List<Intent> mIntentList;
    private Set<String> mProcessedSchemeSet;
	private Activity mActivity;
	private Context  mContext;
	/**
	 * isReady reads this without locking, hence volatile; every write happens under this object's
	 * lock.
	 */
	private volatile boolean mReady;
	// Workers still saving, and whether onPause came after the last analyzeCustomScheme call.
	private int mWorkers;
	private boolean mPausedSinceAnalyze;

	public final String DEFAULT_PREFS_KEY = "SgnfwCustomScheme";
	public final String DEFAULT_DELIMITER = ";";

	public CustomSchemeHandler(ActivityPluginHook activityPluginHook) {
        super(activityPluginHook);
        mActivity = activityPluginHook.getActivity();
        mContext = mActivity.getApplicationContext();
        mIntentList = new ArrayList<Intent>();
        mProcessedSchemeSet = new HashSet<String>();
        mReady = false;
	}

	public boolean isReady()
	{
		return mReady;
	}


	@Override
	public synchronized void onPause() {
		mReady = false;
		mPausedSinceAnalyze = true;
	}

	@Override
	public void handleIntent(Intent intent) {
		// cloneFilter keeps the action and data that the worker inspects and drops the extras.
		mIntentList.add(intent.cloneFilter());
	}


	/**
	 * Always returns true. Holding this object's lock keeps the snapshot, the clear and the worker
	 * count consistent with onPause and with finishing workers.
	 */
	public synchronized boolean analyzeCustomScheme() {
		mPausedSinceAnalyze = false;
    	if(mIntentList.size() > 0) {
    		// Thread内で参照するため
    		final Intent[] intentList_f = new Intent[mIntentList.size()];
    		for(int i = 0; i < mIntentList.size(); ++i) {
    			intentList_f[i] = mIntentList.get(i);
    		}


			// 処理をスレッドに逃がす
			Thread th = new Thread(new Runnable() {
				@Override
				public void run() {
					for(Intent intent_f: intentList_f) {
						DebugLog.i(TAG, "action=" + intent_f.getAction());

						if(intent_f.getAction() == null
								|| !intent_f.getAction().equals(Intent.ACTION_VIEW)) {
						    continue;
						}

						DebugLog.i(TAG, "scheme=" + intent_f.getScheme());
						if(intent_f.getScheme() != null) {
                            DebugLog.i(TAG, "scheme match; processing");
							String customScheme = intent_f.getDataString();
							// mProcessedSchemeSet skips URIs already saved during this object's
							// lifetime. The stored list is checked as well because it persists
							// across launches.
							if (!mProcessedSchemeSet.contains(customScheme)) {
								String schemeListStr = getSchemeListString();

								boolean add = true;
								String[] schemeLists = schemeListStr.split(DEFAULT_DELIMITER);
								for(String stored : schemeLists) {
									if(stored.equals(customScheme)) {
										DebugLog.i(TAG, "scheme already exists.");
										add = false;
										break;
									}
								}
								if(add) {
									if (!schemeListStr.isEmpty()) schemeListStr += DEFAULT_DELIMITER;
									schemeListStr += customScheme;
									setSchemeListString(schemeListStr);
									mProcessedSchemeSet.add(customScheme);
								}
							} else {
								DebugLog.i(TAG, "scheme already processed.");
							}
						}
					} // for(Intent intent
					// Readiness is set once the last running worker is done, unless onPause came
					// after the last call. With an empty queue it is set below if no worker runs.
					synchronized (CustomSchemeHandler.this) {
						if (--mWorkers == 0 && !mPausedSinceAnalyze) mReady = true;
					}
				}
			});
			// The worker is counted before its thread starts and while the lock is held, so its
			// decrement always follows this increment.
			mWorkers++;
			th.start();
			mIntentList.clear();
    	} else if (mWorkers == 0) {
			mReady = true;
    	}
		return true;
	}


	public String getSchemeListString() {
		SharedPreferences pref = mContext.getSharedPreferences(getPreferencesKey(), Context.MODE_PRIVATE);
		String result = "";

		try {
			// Key and value are URI-encoded on write, so the key is encoded for the lookup and the
			// value is decoded after reading.
			result = pref.getString(Uri.encode(DEFAULT_PREFS_KEY),
					Uri.encode(result));
			result = Uri.decode(result);
		} catch (ClassCastException e) {
			result = "";
		}

		return result;
	}

	public void setSchemeListString(String value) {
		SharedPreferences pref = mContext.getSharedPreferences(getPreferencesKey(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();

		// getString時にDecodeされる前提でEncodeする
		editor.putString(Uri.encode(DEFAULT_PREFS_KEY), Uri.encode(value));
		DebugLog.i(TAG, "put{\"" + DEFAULT_PREFS_KEY + "\":\"" + value + "\"}");

		// commit writes synchronously, so a worker's save is finished before that worker can mark
		// the handler ready.
		editor.commit();
	}

	public String getPreferencesKey() {
		// 保存先はパッケージ名 + .v2.playerprefs
		return mActivity.getPackageName() + ".v2.playerprefs";
	}
}
