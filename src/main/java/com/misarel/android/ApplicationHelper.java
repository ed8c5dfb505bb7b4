/*
 * Supports app startup housekeeping: it detects a new APK build, copies assets into internal
 * storage, empties the cache folder, and reads a text tag stored in the APK's ZIP comment.
 * isVersionChanged compares the packaged bundle_version asset with the copy in the files
 * directory. When they differ, the caller runs cleanCaches and then writeBundleVersion, which
 * copies the asset over through extractAsset, so the next launch with the same APK sees no change.
 * getApkSource caches its result in a static field.
 */
package com.misarel.android;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.misarel.android.utils.FileUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

import org.apache.commons.io.IOUtils;

public class ApplicationHelper {
	static final String TAG = ApplicationHelper.class.getName();

	public static final String CACHE_FOLDER = "Caches";
	public static final String BUNDLE_VERSION_FILENAME = "bundle_version";

	/**
	 * Reports a change when there is no stored copy, when the asset text is null, or when the two
	 * texts differ.
	 */
	public static boolean isVersionChanged(Context context) {
		File bv = new File(context.getFilesDir(), BUNDLE_VERSION_FILENAME);
		try {
			String apkVersion = getAssetFileContent(context, BUNDLE_VERSION_FILENAME);
			// in case read version fail, can't compare version
			return !bv.exists() || apkVersion == null || !apkVersion.equals(FileUtils.readFileToString(bv));
		} catch (Exception e) {
			Log.e(TAG, "unable to read bundle version from apk", e);
			// A missing or unreadable asset also counts as a change, so caches get cleared rather
			// than kept with an unknown version.
			return true;
		}
	}

	public static void writeBundleVersion(Context context) {
		// The boolean from extractAsset is dropped; if the copy fails, the stored file stays
		// absent or stale and the next launch reports a change again.
		extractAsset(context, BUNDLE_VERSION_FILENAME);
	}

	public static void clearBundleVersion(Context context) {
		File bv = new File(context.getFilesDir(), BUNDLE_VERSION_FILENAME);
		if (bv.exists())
			bv.delete();
	}

	public static String getAssetFileContent(Context context, String assetFileName) throws IOException {
		InputStream assets = context.getAssets().open(assetFileName);
		try {
			return IOUtils.toString(assets);
		} finally {
			IOUtils.closeQuietly(assets);
		}
	}

	/**
	 * Writes the asset to the same relative path under the files directory, creating parent
	 * folders first and overwriting any existing file. Returns false only on an IOException.
	 */
	public static boolean extractAsset(Context context, String assetName) {
		InputStream assets = null;
		OutputStream file = null;
		try {
			Log.i(TAG, "extracting " + assetName);
			assets = context.getAssets().open(assetName);
			File target = new File(context.getFilesDir(), assetName);
			FileUtils.ensureFolder(target.getParentFile());
			file = new BufferedOutputStream(new FileOutputStream(target));
			IOUtils.copy(assets, file);
			return true;
		} catch (IOException e) {
			Log.e(TAG, "extracting " + assetName + " error", e);
			return false;
		} finally {
			if (assets != null)
				IOUtils.closeQuietly(assets);
			IOUtils.closeQuietly(file);
		}
	}

	public static boolean cleanCaches(Context ctx) {
		// The folder is a sibling of the files directory under the app's data directory: its
		// parent plus "/Caches".
		String path = ctx.getFilesDir().getParentFile().getAbsolutePath() + File.separator + CACHE_FOLDER;
		File dirFile = new File(path);

		File[] files = dirFile.listFiles();
		if (files == null || files.length <= 0)
			return true;

		// Only the folder's children are removed; the Caches folder itself stays. A missing or
		// empty folder still returns true.
		for (int i = 0; i < files.length; i++) {
			deleteFile(files[i], true);
		}
		return true;
	}

	/**
	 * deleteDir only decides whether a non-empty top directory is removed after its children.
	 * Children are always deleted with true, and an empty directory is deleted whatever the flag
	 * says.
	 */
	public static void deleteFile(File file, boolean deleteDir) {
		if (file == null || !file.exists())
			return;

		if (file.isFile()) {
			file.delete();
		} else if (file.isDirectory()) {
			File[] files = file.listFiles();
			if (files == null || files.length == 0) {
				file.delete();
				return;
			}
			for (int i = 0; i < files.length; i++) {
				deleteFile(files[i], true);
			}
			if (deleteDir)
				file.delete();
		}
	}

	public static void startCiService(final String url) {
		try {
			// The helper is built on the UI thread because its constructor creates a Handler on
			// the calling thread's looper, and the update dialogs are later posted through that
			// Handler. A null activity throws here and is logged by the outer catch.
			HeContext.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						CIServiceHelper.init(HeContext.getActivity(), url).startService();
					} catch (Exception e) {
						Log.e(TAG, "Unable to initialize ci service", e);
					}
				}
			});
		} catch (Exception e) {
			Log.e(TAG, "Unable to initialize ci service", e);
		}
	}

	private static String apkSource = null;

	// reads the apk source from the comment of the zip archive's
	// end of central directory record
	public static String getApkSource(Context context) {

		// A result is cached only when an EOCD record is found; otherwise later calls rescan the
		// file.
		if (apkSource == null) {
			try

			{
				String sourceDir = context.getApplicationInfo().sourceDir;
				RandomAccessFile randomAccessFile = new RandomAccessFile(sourceDir, "r");

				// 65557 is the max length of comment (65535) plus record (22)
				long maxFileLen = 65557;

				long tailFileLen = randomAccessFile.length();

				if (tailFileLen > maxFileLen) {
					tailFileLen = maxFileLen;
				}
				// Example: a 100000-byte APK is cut down to a 65557-byte tail starting at offset
				// 34443.
				long offset = randomAccessFile.length() - tailFileLen;

				// search record in the tail of file
				randomAccessFile.seek(offset);
				byte[] buffer = new byte[(int) tailFileLen];
				int count = randomAccessFile.read(buffer);
				randomAccessFile.close();

				// the minimum length of record EOCD (End Of Central Directory)
				// is its header of 4 bytes plus 2+2+2+2+4+4 bytes plus
				// the comment length of 2 bytes = 22
				boolean eocdFound = false;
				int commentLength = 0;
				int pos = 0;
				// Scanning runs backwards from the last spot where a full 22-byte record fits,
				// using the ZIP EOCD signature bytes.
				for (pos = count - 22; pos >= 0; --pos) {
					if (buffer[pos] == 0x50 && buffer[pos + 1] == 0x4b && buffer[pos + 2] == 0x05 && buffer[pos + 3] == 0x06) {

						// comment length, 2 bytes little-endian
						commentLength = (buffer[pos + 20] & 0xff) | (buffer[pos + 21] << 8 & 0xff00);

						// 'tailFileLen' is the length of reading part,
						// the comment has to reach exactly the end of file
						if (commentLength == tailFileLen - pos - 22) {
							eocdFound = true;
							break;
						}
					}
				}

				// find record, string begin from 'pos+22', it's just length is
				// commentLength
				if (eocdFound) {
					apkSource = new String(buffer, pos + 22, commentLength, "UTF-8");
				}
			} catch (Exception e) {
				Log.e(TAG, "getApkSource error ...", e);
			}
		}

		// An empty comment is cached as "" but reported as null.
		if (TextUtils.isEmpty(apkSource))
			return null;
		else
			return apkSource;
	}

}
