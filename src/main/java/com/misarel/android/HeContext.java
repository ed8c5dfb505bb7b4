/*
 * Keeps process-wide state in one static instance: the current Activity, the Unity thread's
 * Looper, launch time, user id, and the last deep-link data. initialize must run before the
 * methods that use the activity. onDestroy clears the activity and the looper, after which
 * runOnGLThread drops tasks and the scheme accessors return null or do nothing. handleScheme turns
 * an incoming URI into JSON, stores it, and forwards it to Unity; getSchemeInfoJson and
 * clearSchemeInfo read and reset it.
 */
package com.misarel.android;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.misarel.android.utils.StringUtil;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.List;

import org.json.JSONObject;

import walnut.JniNativeHelper;

public class HeContext {
	private static final String TAG = HeContext.class.getName();

	private Activity activity;
	private Looper unityLooper;

	private long launchTime;
	private String userId;

	private static HeContext instance;

	private String schemeJson = null;

	static {
		instance = new HeContext();
	}

	public static void initialize(Activity act) {
		Log.i(TAG, "initialize...");
		instance.activity = act;
	}

	public static Activity getActivity() {
		return instance.activity;
	}

	public static void runOnGLThread(Runnable task) {
		Looper looper = instance.unityLooper;
		// With no looper registered the task is silently dropped.
		if (looper != null)
			new Handler(looper).post(task);
	}

	/**
	 * Unlike the methods below, this has no null check on the activity.
	 */
	public static void runOnUiThread(Runnable task) {
		instance.activity.runOnUiThread(task);
	}

	public static String getUserId() {
		return instance.userId;
	}

	public static void setUserId(String userId) {
		instance.userId = userId;
	}

	public static long getLaunchTime() {
		return instance.launchTime;
	}

	public static void setLaunchTime(long launchTime) {
		instance.launchTime = launchTime;
	}

	public static void onDestroy() {
		instance.activity = null;
		instance.unityLooper = null;
	}

	public static void setUnityLooper(Looper unityLooper) {
		instance.unityLooper = unityLooper;
	}

	public static void initNativeAndroidContext() {
        JniNativeHelper.nativeSetContext(instance.activity, instance.activity.getAssets());
    }

	public static String getWritablePath() {
		// The parent of the files directory, i.e. the app's data directory.
		return instance.activity.getFilesDir().getParentFile().getAbsolutePath();
	}

	public static String getStoragePath(String type) {
		String path = "";
		try {
			// Uses the app's external files directory for the type when storage is mounted,
			// otherwise <filesDir>/<type>; the folder is created if missing.
			if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
				path = instance.activity.getExternalFilesDir(type).getAbsolutePath();
			} else {
				path = instance.activity.getFilesDir() + File.separator + type;
			}

			File file = new File(path);
			if (!file.exists()) {
				file.mkdirs();
			}

		} catch (Exception e) {
			// Any exception leaves the path as it was computed so far, so the caller may get "".
			Log.d(TAG, Log.getStackTraceString(e));
		}

		return path;
	}

	public static boolean isPackageInstalled(String packageName) {
		if (instance.activity != null) {
			PackageManager pm = instance.activity.getPackageManager();
			try {
				PackageInfo packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_GIDS);
				return packageInfo != null;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	public static boolean isSchemeValid(String content) {
		if (instance.activity != null) {
			PackageManager pm = instance.activity.getPackageManager();
			Intent pageIntent = new Intent(Intent.ACTION_VIEW);
			pageIntent.setData(Uri.parse(content));
			List<ResolveInfo> resolves = pm.queryIntentActivities(pageIntent, PackageManager.GET_RESOLVED_FILTER);
			// True when at least one activity can handle ACTION_VIEW for the URI.
			return resolves != null && resolves.size() > 0;
		}
		return false;
	}

	public static void handleScheme(Intent intent) {
		if (instance.activity != null && intent.getData() != null) {
			Uri uri = intent.getData();
			// Stays true unless at least one of scheme, host, path or query is non-empty; only
			// then is the JSON stored and sent.
			boolean isErr = true;
			try {
				JSONObject obj = new JSONObject();

				String scheme = uri.getScheme();
				if (!StringUtil.isEmpty(scheme)) {
					obj.put("scheme", scheme);
					isErr = false;
				}
				String host = uri.getHost();
				if (!StringUtil.isEmpty(host)) {
					obj.put("host", host);
					isErr = false;
				}
				String path = uri.getPath();
				if (!StringUtil.isEmpty(path)) {
					obj.put("path", path);
					isErr = false;
				}
				String query = uri.getQuery();
				if (!StringUtil.isEmpty(query)) {
					obj.put("query", query);
					isErr = false;
				}

				if (!isErr) {

					instance.schemeJson = obj.toString();
					Log.d(TAG, "handleScheme: " + instance.schemeJson);
					// Delivers the JSON to the Unity object "game_main" through its "OnSdkPullUp"
					// method; the same string stays available from getSchemeInfoJson.
					UnityPlayer.UnitySendMessage("game_main", "OnSdkPullUp", instance.schemeJson);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static String getSchemeInfoJson() {
		if (instance.activity != null) {
			return instance.schemeJson;
		}
		return null;
	}

	public static void clearSchemeInfo() {

		if (instance.activity != null) {

			instance.schemeJson = null;
		}
	}
}
