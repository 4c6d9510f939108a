/*
 * Queries memory figures for the current process and for the whole device through ActivityManager,
 * reusing its query buffers between calls. instance keeps one shared object built from the first
 * activity passed in, and any later activity is ignored.
 */
package com.calvotor.sgn.sgnfw.common;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;

public class MemoryChecker {

	private static MemoryChecker m_instance = null;
	private ActivityManager mAm;
	private Activity mActivity;
	/**
	 * Holds only this process's ID, fixed at construction.
	 */
	private int[] pids = new int[1];
	private Debug.MemoryInfo[] dmi = new Debug.MemoryInfo[1];
	private ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();

	public MemoryChecker(Activity currentActivity) {
		mActivity = currentActivity;
		mAm = (ActivityManager) mActivity
				.getSystemService(Context.ACTIVITY_SERVICE);
		pids[0] = android.os.Process.myPid();
	}

	public static MemoryChecker instance(Activity currentActivity) {
		if (m_instance == null) {
			m_instance = new MemoryChecker(currentActivity);
		}
		return m_instance;
	}

	public int _getProcessMemory() {
		dmi = mAm.getProcessMemoryInfo(pids);
		// Returns the total proportional set size of this process, in kilobytes as
		// Debug.MemoryInfo reports it.
		return dmi[0].getTotalPss();
	}

	public long _getFreeMemory() {
		mAm.getMemoryInfo(mi);
		// availMem is in bytes, and a long holds more than 2 GiB of it.
		return mi.availMem;
	}
}
