/*
 * Static helpers that report device and app identity: OS release, package name and version name,
 * model, country and locale string.
 */
package com.teltetix.androidaiurjsproxy.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.util.Locale;

public class AppUtils {
	private static final String TAG = "AppUtils";

	public static String getBuildVersion() {
		return Build.VERSION.RELEASE;
	}

	public static String getAppOs() {
		return "android";
	}

	public static String getAppVersion(Context context) {
		String version = null;
		try {
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0 ).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			Log.e(TAG, "Failed to get app version");
		}

		// Null when the package manager cannot find this package; the error is logged first.
		return version;
	}

	public static String getAppId(Context context) {
		return context.getPackageName();
	}

	public static String getDeviceToken() {
		Log.e(TAG, "getDeviceToken Not implemented yet!");
		return null;
	}
	
	public static String getAppModel() {
		// Falls back to an empty string, so callers never get null for the model.
		return (Build.MODEL != null ? Build.MODEL : "");
	}
	
	public static String getLocale() {
		// Uses the default locale's country code, and "US" when the locale has no country; en_GB
		// gives GB, while a language-only locale such as en gives US.
		return (!Locale.getDefault().getCountry().isEmpty() ? Locale.getDefault().getCountry() : "US");
	}
	
	public static String getLanguage() {
		// Returns the full locale form, such as en_US, not only the language code.
		return Locale.getDefault().toString();
	}
}
