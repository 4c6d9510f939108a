/*
 * Reports the device's default locale as strings, logging each query and its result through
 * DebugLog.
 */
package com.calvotor.sgn.sgnfw.common;

import java.util.Locale;

public class DeviceInfo {

	private static String TAG = "DeviceInfo";

	public String GetDeviceLocale() {
		DebugLog.d(TAG, "GetDeviceLocale()");
		// Language and country are joined with an underscore; for example, "en" and "US" give
		// "en_US".
		String ret = Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry();
		DebugLog.d(TAG, "GetDeviceLocale() => " + ret);
		return ret;
	}

	public String GetDeviceCountryCode() {
		DebugLog.d(TAG, "GetDeviceCountryCode()");
		String ret = Locale.getDefault().getCountry();
		DebugLog.d(TAG, "GetDeviceCountryCode() => " + ret);
		return ret;
	}

	public String GetDeviceRegion() {
		DebugLog.d(TAG, "GetDeviceRegion()");
		String ret = Locale.getDefault().getDisplayCountry();
		DebugLog.d(TAG, "GetDeviceRegion() => " + ret);
		return ret;
	}

}
