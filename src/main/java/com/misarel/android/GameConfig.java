/*
 * Holds game settings from config.json as a process-wide singleton. init always builds a fresh
 * instance. It reads the copy in the files directory when one exists, otherwise the copy packaged
 * in the APK, and initConfig fills the fields from it. getInstance returns null until init has
 * run. If reading or parsing fails, the instance remains with null fields and development set to
 * false.
 */
package com.misarel.android;

import android.content.Context;
import android.util.Log;

import com.misarel.android.utils.FileUtils;

import java.io.File;

import org.json.JSONObject;

public class GameConfig {
	final static String TAG = GameConfig.class.getName();

	final static String GAME_CONFIG_FILENAME = "config.json";

	JSONObject config = null;




	String channelName;
	String subChannelName;
	String staticURL;
	String server;
	String dcUniqueKey;
	boolean development;

	String ciURL;

	private static GameConfig instance;

	public static GameConfig getInstance() {
		return instance;
	}

	public static void init(Context context) {
		instance = new GameConfig();
		try {
			File config = new File(context.getFilesDir(), GAME_CONFIG_FILENAME);
			// A copy in the files directory takes priority over the packaged asset.
			if (config.exists()) {
				String json = FileUtils.readFileToString(config);
				if (json != null)
					instance.initConfig(new JSONObject(json));
				else
					Log.e(TAG, GAME_CONFIG_FILENAME + " file in sdcard broken");
			} else {
				String json = ApplicationHelper.getAssetFileContent(context, GAME_CONFIG_FILENAME);
				if (json != null)
					instance.initConfig(new JSONObject(json));
				else
					Log.e(TAG, GAME_CONFIG_FILENAME + " file in apk broken");
			}
		} catch (Exception e) {
			Log.e(TAG, "unable to read game config", e);
		}
	}

	private void initConfig(JSONObject config) {
		this.config = config;
		if (config != null) {
			// optString yields "" for a missing key and optBoolean yields false, so a parsed
			// config never leaves these fields null.
			channelName = config.optString("channel");
			subChannelName = config.optString("sub_channel");
			staticURL = config.optString("static_url");
			server = config.optString("server");
			dcUniqueKey = config.optString("dc_unique_key");
			development = config.optBoolean("development");

			ciURL = config.optString("ci_url");
		}
	}

	public String getChannelName() {
		return channelName;
	}

	public String getSubChannelName() {
		return subChannelName;
	}

	public String getStaticURL() {
		return staticURL;
	}

	public String getServer() {
		return server;
	}

	public String getDcUniqueKey() {
		return dcUniqueKey;
	}

	public String getCiURL() {
		return ciURL;
	}

	public JSONObject getConfig() {
		return config;
	}

	/**
	 *
	 * @return development or not
	 */
	public boolean isDevelopment()
	{
		return development;
	}
}
