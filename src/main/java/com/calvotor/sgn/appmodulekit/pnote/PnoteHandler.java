/*
 * Hooks push-notification intent handling into an activity's lifecycle as an ActivityPlugin. The
 * intent that launched the activity is passed on at creation, and each later intent is passed on
 * as it arrives; both go to PnoteUtil.handleIntent along with the host activity. It also reads a
 * sender ID string resource from the app's package by name.
 */
package com.calvotor.sgn.appmodulekit.pnote;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;

import com.calvotor.pnote.PnoteUtil;
import com.calvotor.sgn.sgnfw.common.DebugLog;
import com.calvotor.sgn.sgnfw.common.actplugin.ActivityPlugin;
import com.calvotor.sgn.sgnfw.common.actplugin.ActivityPluginHook;
import com.calvotor.sgn.sgnfw.common.actplugin.CallbackHandleIntent;
import com.calvotor.sgn.sgnfw.common.actplugin.CallbackOnCreate;

public class PnoteHandler extends ActivityPlugin implements CallbackOnCreate, CallbackHandleIntent {

    private static String TAG = "PnoteHandler";
    private Activity mActivity;
	private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    public PnoteHandler(ActivityPluginHook activityPluginHook) {
        super(activityPluginHook);
        mActivity = activityPluginHook.getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        DebugLog.i(TAG, "PnoteHandler.onCreate");
        
        // The launch intent is read from the activity here, while intents delivered afterwards
        // come through handleIntent instead.
        PnoteUtil.handleIntent(mActivity, mActivity.getIntent());
    }

    @Override
    public void handleIntent(Intent intent) {
        DebugLog.i(TAG, "PnoteHandler.handleIntent");
        PnoteUtil.handleIntent(mActivity, intent);
    }
    
    public String getSenderID()
    {
    	Resources appRes = mActivity.getResources();
		// The resource is looked up by name at run time. If no such string exists, getIdentifier
		// returns 0 and getString throws Resources.NotFoundException.
		int resId = appRes.getIdentifier("gcm_defaultSenderId", "string", mActivity.getPackageName());
		return appRes.getString(resId);
    }


	public class RegisterContext {
		public int _PLAY_SERVICES_RESOLUTION_REQUEST;
		
		public RegisterContext(int _play_services_resoultion_request) {
			_PLAY_SERVICES_RESOLUTION_REQUEST = _play_services_resoultion_request;
		}
	}
}
