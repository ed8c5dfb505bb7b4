/*
 * Polls a build server for newer APK versions and offers to install them. A single instance is
 * created by init; later init calls return it and ignore their arguments. startService starts a
 * daemon thread that runs run(). run() sends device info once, then checks for a new version every
 * two minutes until isStop is set. A new version is reported through a dialog posted on the
 * Handler. Yes starts DownloadApkTask, which saves the APK and opens the installer on success; No
 * stops polling.
 */
package com.misarel.android;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import com.misarel.android.utils.HttpUtil;
import com.misarel.android.utils.StringUtil;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.UUID;

public class CIServiceHelper implements Runnable {
	static final String TAG = CIServiceHelper.class.getName();
	static final int SLEEP_INTERVAL = 120000; // check new version each two mins
	/**
	 * Stays null until init is called.
	 */
	private static CIServiceHelper instance = null;
	private Context context;
	private String baseUrl;
	private Handler uiThreadHandler;
	/**
	 * Milliseconds of polling so far. getLatestVersion reports it in seconds: after three sleeps,
	 * 360000 ms gives time=360.
	 */
	private int runningTime;
	/**
	 * Volatile because the dialog's No button sets it on the UI thread while the polling thread
	 * reads it.
	 */
	private volatile boolean isStop;
	private String session;
	/**
	 * The last version already offered, so each new version triggers one dialog per run and not
	 * one every poll.
	 */
	private String currentLatest;

	public static CIServiceHelper getInstance() {
		return instance;
	}

	@SuppressLint("DefaultLocale")
	private CIServiceHelper(Context ctx, String baseUrl) {
		this.context = ctx;
		this.runningTime = 0;
		this.baseUrl = baseUrl;
		this.session = UUID.randomUUID().toString().toUpperCase(Locale.getDefault());
		// Binds to the looper of the thread running init; ApplicationHelper.startCiService calls
		// init on the UI thread.
		this.uiThreadHandler = new Handler();
		this.isStop = true;
	}

	public static CIServiceHelper init(Context ctx, String baseUrl) throws Exception {
		if (instance == null)
			instance = new CIServiceHelper(ctx, baseUrl);
		return instance;
	}

	public boolean isServiceStop() {
		return isStop;
	}

	public void startService() {
		if (baseUrl == null || baseUrl.length() <= 0) {
			Log.d(TAG, "Bundle Helper can't be started because no url setting in config");
		} else {
			Log.d(TAG, "Starting Bundle Helper, baseUrl=" + baseUrl);
			this.isStop = false;
			Thread thread = new Thread(this);
			thread.setDaemon(true);
			thread.start();
		}
	}

	public void stopService() {
		this.isStop = true;
	}

	private void processApkVersionUpdate() {
		String latest = getLatestVersion();
		if (StringUtil.isEmpty(latest))
			return;
		// Stays silent when the server reports the installed version or the one already offered.
		if (!latest.equals(MetaInfo.getApkVersion()) && !latest.equals(currentLatest)) {
			currentLatest = latest;
			Log.d(TAG, "New version coming:" + latest);
			showDownloadDialogInBackground(latest);
			Log.d(TAG, "after pop new version dialog:" + latest);
		}
	}

	@Override
	public void run() {
		sendLoginInfo();
		currentLatest = null;
		// After stopService the loop ends only once the current sleep finishes.
		while (!this.isStop) {
			processApkVersionUpdate();
			try {
				Thread.sleep(SLEEP_INTERVAL);
			} catch (Exception e) {
				// ignore
			}
			runningTime += SLEEP_INTERVAL;
		}
	}

	private void showDownloadDialogInBackground(final String version) {
		uiThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(context)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle("New version arrival")
						.setMessage("New version '" + version + "' has been built, do you want to download it?")
						.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								openIntentToDownload(version);
							}
						})
						.setNegativeButton("No", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								stopService();
							}
						}).show();
			}
		});
	}

	static String urlEncode(String string) {
		try {
			return URLEncoder.encode(string, "utf-8");
		} catch (Exception e) {
			// An encoding failure sends an empty value instead of aborting the request.
			return "";
		}
	}

	public void sendLoginInfo() {
		String url = baseUrl + "/create_udid.php?" +
				"project=" + MetaInfo.getPackageName() +
				"&version=" + MetaInfo.getApkVersion() +
				"&os.language=" + MetaInfo.getLanguage() +
				"&hw.machine=" + urlEncode(MetaInfo.getMachineType()) +
				"&user.deviceName=" + urlEncode(MetaInfo.getDeviceName()) +
				"&os.version=" + MetaInfo.getOsVersion() +
				"&os.isJailbreak=" + (MetaInfo.isJailbreak() ? 1 : 0) +
				"&hw.model=" + urlEncode(MetaInfo.getDeviceModel()) +
				"&os.countrycode=" + MetaInfo.getCountry();
		try {
			HttpUtil.get(url);
		} catch (IOException e) {
			Log.e(TAG, "Unable to sendLoginInfo to " + url, e);
		}
	}

	public String getLatestVersion() {
		String url = baseUrl + "/latestversion_session.php?" +
				"project=" + MetaInfo.getPackageName() +
				"&session=" + session +
				"&version=" + MetaInfo.getApkVersion() +
				"&time=" + runningTime / 1000;
		try {
			return HttpUtil.get(url);
		} catch (Exception e) {
			Log.e(TAG, "Unable to download latest version from " + url, e);
			return null;
		}
	}

	public static String getSDCardRoot() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
			return Environment.getExternalStorageDirectory().getAbsolutePath();
		else
			return null;
	}

	/**
	 * Uses external storage when it is mounted, otherwise MetaInfo's files directory, with
	 * "/tmp/poseidon" appended in both cases.
	 */
	private String getSDCardPath() {
		String root = getSDCardRoot();
		if (root == null || root.length() == 0)
			root = MetaInfo.getFilesDir();

		return root + "/tmp/poseidon";
	}

	private static void showDialog(Context ctx, String title, String message) {
		new AlertDialog.Builder(ctx)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				})
				.show();
	}

	private void openIntentToDownload(String version) {
		File tmpDir = new File(getSDCardPath());
		if (!tmpDir.exists() && !tmpDir.mkdirs()) {
			showDialog(context, "New version download failure", "Unable to mkdir temp folders for downloading");
			return;
		}

		// The APK is saved as <package>.apk, and the URL is baseUrl +
		// "/projects/<package>/<version>/<package>.apk".
		String path = getSDCardPath() + "/" + MetaInfo.getPackageName() + ".apk";
		String url = baseUrl + "/projects/" + MetaInfo.getPackageName() + "/" + version + "/"
				+ MetaInfo.getPackageName() + ".apk";

		try {
			new DownloadApkTask(context, url, path).execute();
		} catch (Exception e) {
			Log.e(TAG, "Unable to download version apk file from " + url, e);
		}
	}

	/**
	 * Every input comes from the constructor; execute() passes no params. onPostExecute runs on
	 * the UI thread, so it can start the installer intent or show the failure dialog.
	 */
	static class DownloadApkTask extends AsyncTask<String, Integer, Boolean> {
		private Context context;
		private String url;
		private String file;

		public DownloadApkTask(Context ctx, String url, String file) {
			this.context = ctx;
			this.url = url;
			this.file = file;
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				HttpUtil.download(url, file);
				return true;
			} catch (Exception e) {
				Log.e(TAG, "Unable to download latest version apk", e);
				return false;
			}
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
		}

		@Override
		protected void onPostExecute(Boolean succeed) {
			if (succeed) {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				Uri uri = Uri.fromFile(new File(file));
				intent.setDataAndType(uri, "application/vnd.android.package-archive");
				context.startActivity(intent);
			} else {
				showDialog(context, "New version download failure", "Unable to download apk from " + url);
			}
		}
	}
}
