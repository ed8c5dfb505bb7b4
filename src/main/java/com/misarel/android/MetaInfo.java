/*
 * Gathers app and device facts for other code to read. init copies the package name, files
 * directory and APK version name from a Context into static fields, so those three getters return
 * null until init has run. The other getters read Locale.getDefault() and android.os.Build on
 * every call, so they need no init and follow locale changes.
 */
package com.misarel.android;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.util.Locale;

public class MetaInfo {
	static final String TAG = MetaInfo.class.getName();

	private static String packageName;
	private static String apkVersion;
	private static String filesDir;

	public static void init(Context context) {
		packageName = context.getPackageName();
		filesDir = context.getFilesDir().getAbsolutePath();
		try {
			// If the package cannot be found, the error is logged and apkVersion keeps its earlier
			// value, which is null on a first call.
			apkVersion = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "unable to read apk version", e);
		}
	}

	public static String getPackageName() {
		return packageName;
	}

	public static String getApkVersion() {
		return apkVersion;
	}

	public static String getLanguage() {
		return Locale.getDefault().getLanguage();
	}

	public static String getCountry() {
		return Locale.getDefault().getCountry();
	}

	public static String getMachineType() {
		return Build.HARDWARE;
	}

	public static String getDeviceName() {
		return Build.DEVICE;
	}

	public static String getOsVersion() {
		return Build.VERSION.RELEASE;
	}

	/**
	 * True when an su binary exists at either of the two system paths checked; su installed
	 * anywhere else is not seen.
	 */
	public static boolean isJailbreak() {
		return new File("/system/bin/su").exists() || new File("/system/xbin/su").exists();
	}

	public static String getDeviceModel() {
		return Build.MODEL;
	}

	public static String getFilesDir() {
		return filesDir;
	}
}
