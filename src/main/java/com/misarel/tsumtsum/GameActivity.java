/*
 * Ties the launcher activity's lifecycle to the game's modules. onCreate sets up HeContext,
 * notifications and PlatformWrapper, then starts the CI service from GameConfig. Later callbacks
 * pass results, permissions, resume/pause, touches and new intents on to those modules.
 */
package com.misarel.tsumtsum;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;

import com.misarel.android.ApplicationHelper;
import com.misarel.android.GameConfig;
import com.misarel.android.HeContext;
import com.misarel.android.notification.NotifyManager;
import com.misarel.heengine.AndroidInput;
import com.misarel.tsumtsum.sdks.PlatformWrapper;

/**
 * The launcher activity: starts the engine bridge, the platforms and the update checker, and hands
 * activity events on to them.
 */
public class GameActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// HeContext.initialize runs before initNativeAndroidContext and before anything else that
		// is set up here.
		HeContext.initialize(this);
		HeContext.initNativeAndroidContext();
		NotifyManager.setContext(this);
		PlatformWrapper.initPlatform(this);
		PlatformWrapper.initSharePlatforms();
		ApplicationHelper.startCiService(GameConfig.getInstance().getCiURL());
		// The launch intent's scheme is handled last, after every module above is set up. Intents
		// delivered to the running activity arrive through onNewIntent instead.
		HeContext.handleScheme(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		HeContext.handleScheme(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		PlatformWrapper.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onResume() {
		super.onResume();
		PlatformWrapper.onActivityResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		PlatformWrapper.onActivityPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		PlatformWrapper.onRequestPermissionResult(requestCode, permissions, grantResults);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Every touch goes to the engine input first; the return value still comes from normal
		// view dispatch.
		AndroidInput.onTouchEvent(event);
		return super.dispatchTouchEvent(event);
	}

	@Override
	protected void onDestroy() {
		// Platforms and HeContext are torn down before super.onDestroy, while the activity is
		// still valid.
		PlatformWrapper.onDestroy();
		HeContext.onDestroy();
		super.onDestroy();
	}
}
