/*
 * Sets up the process. attachBaseContext installs MultiDex and initializes MetaInfo. onCreate
 * clears caches when the APK's bundle version changed, then loads GameConfig and creates the GSP
 * environment. It also keeps a list of live activities in creation order through lifecycle
 * callbacks; isActivityOnTop and exitApp rely on that list.
 */
package com.misarel.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.misarel.gsp.android.BasicEnvironment;
import com.misarel.gsp.android.dc.model.DcServerNode;
import com.misarel.gsp.android.exception.GspException;

import java.util.ArrayList;

public class MainApplication extends Application {

	private static final String TAG = MainApplication.class.getName();

	@Override
	protected void attachBaseContext(Context base) {
		Log.i(TAG, "MainApplication attachBaseContext");
		super.attachBaseContext(base);
		// MultiDex must be installed before MetaInfo.init so that classes from secondary dex files
		// can load.
		MultiDex.install(this);
		MetaInfo.init(this);
	}

	@Override
	public void onCreate() {
		// The cleanup runs before super.onCreate. Caches are cleared before the new version is
		// written, so a crash in between repeats the cleanup on the next launch.
		if (ApplicationHelper.isVersionChanged(this)) {
			ApplicationHelper.cleanCaches(this);

			ApplicationHelper.writeBundleVersion(this);
		}

		super.onCreate();
		initActivityStack();

		GameConfig.init(this);
		GameConfig config = GameConfig.getInstance();
		try {
			// A development config selects the Test node, otherwise CN.
			BasicEnvironment.create(this, config.isDevelopment() ? DcServerNode.Test : DcServerNode.CN,
					config.getDcUniqueKey(), config.getChannelName(), config.getSubChannelName());
		} catch (GspException e) {
			Log.e(TAG, "unable to create the gsp environment", e);
		}
	}

	public void exitApp() {
		// Finishes every tracked activity, then kills the process.
		for (Activity activity : _activityArrayList) {
			activity.finish();
		}

		_activityArrayList.clear();

		//kill process
		android.os.Process.killProcess(android.os.Process.myPid());
		System.exit(0);
	}

	/**
	 * Stays null on API levels below ICE_CREAM_SANDWICH, where no callbacks are registered.
	 */
	private ArrayList<Activity> _activityArrayList = null;

	public boolean isActivityOnTop(Activity activity) {
		if (_activityArrayList == null || _activityArrayList.isEmpty())
			return false;

		// True when the given activity is the most recently created one still alive.
		return _activityArrayList.get(_activityArrayList.size() - 1) == activity;
	}

	private void initActivityStack() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			return;

		_activityArrayList = new ArrayList<Activity>();
		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			@Override
			public void onActivityStopped(@NonNull Activity activity) {
			}

			@Override
			public void onActivityStarted(@NonNull Activity activity) {
			}

			@Override
			public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
			}

			@Override
			public void onActivityResumed(@NonNull Activity activity) {
			}

			@Override
			public void onActivityPaused(@NonNull Activity activity) {
			}

			@Override
			public void onActivityDestroyed(@NonNull Activity activity) {
				// Removes the last occurrence, matching the newest entry if the same activity was
				// added twice.
				int index = _activityArrayList.lastIndexOf(activity);
				if (index == -1) {
					Log.w(TAG, "can not find " + activity);
					return;
				}
				try {
					_activityArrayList.remove(index);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
				_activityArrayList.add(activity);
			}
		});
	}
}
