/*
 * Gathers device, app and install metadata for an Android app and exposes it through getters;
 * getInstance reaches the shared copy through BasicEnvironment. The constructor does nearly all
 * the work once, using the Application context: package info, locale, screen size, root and
 * emulator marker files, a persisted install key, and a channel string split into commentFields.
 * Hardware addresses stay at a zero placeholder until the sensitive-info switch is turned on. IMEI
 * and user agent are fetched on first use and cached once non-empty. On newer SDKs, callbacks
 * registered with MiitHelper fill the OAID, VAID and AAID fields later.
 */
package com.misarel.gsp.android;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.misarel.gsp.android.dc.utils.APKUtils;
import com.misarel.gsp.android.dc.utils.SysUtils;
import com.misarel.gsp.android.dc.utils.walle.ChannelReader;
import com.misarel.gsp.android.utils.MiitHelper;
import com.misarel.gsp.android.utils.UdidHelper;

import java.io.File;
import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipFile;

public class GspMetaInfo {
	private static final String LOG_TAG = GspMetaInfo.class.getName();
	/**
	 * Upper bound on how many bytes from the end of the APK getZipComment reads when looking for a
	 * ZIP comment.
	 */
	private static final int MAX_COMMENT_SIZE = 0x800; // 2KB
	private static final int MAX_COMMENT_FIELDS_COUNT = 10;
	private static final int MAX_COMMENT_FIELD_LENGTH = 100;

	// 利用wifi InfoMac实现
	private String macAddress; // MAC地址
	private boolean jailbreak;
	// android运行环境
	private String deviceModel; // 设备型号
	private String language; // 系统语言
	private String country; // 国家
	// 设备信息
	public String getEquipment(){
		// Reports "crack" when any su binary was found by isRoot at construction, otherwise
		// "nocrack".
		return isJailbreak() ? "crack" : "nocrack";
	}
	private String serialNumber;
	private String androidId;
	private String resolution;
	private String clientsize;
	private String osVersion;
	private String installKey;
	private String imei;
	/**
	 * Channel fields from the APK comment, split by SysUtils; never null once the constructor
	 * finishes, so the index getters only check length.
	 */
	private String[] commentFields;
	private String oaid;
	private String vaid;
	private String aaid;

	/**
	 * Starts off, so the Wi-Fi address fields keep their placeholder until the switch is turned
	 * on.
	 */
	private boolean sensitiveInfoSwitch = false;

	private MiitHelper.DeviceIdsUpdater deviceIdsUpdater;

	private Context context;

	// APK信息
	private String packageName;
	private String apkVersion;
	private int apkVersionCode;

	private int sdk;
	private int timeZone;

	private String apkComment = null;
	private boolean phoneStatePermitted;

	private String sessionUuid;

	/**
	 * Counter behind getSeq_id; atomic so concurrent callers each get a distinct number.
	 */
	private AtomicInteger seq_id = new AtomicInteger(0);

	private long bootTimeMillis;
	private String ua;
	/**
	 * BSSID of the connected access point, colons stripped and lower-cased; defaultMacAddress
	 * until sensitive info is read.
	 */
	private String wifiMac;

	public boolean isSensitiveInfoSwitchOpen() {
		return sensitiveInfoSwitch;
	}

	public void setSensitiveInfoSwitch(boolean sensitiveInfoSwitch) {
		// Turning the switch on reads the addresses right away; turning it off does not clear
		// values already read.
		this.sensitiveInfoSwitch = sensitiveInfoSwitch;

		if (isSensitiveInfoSwitchOpen()) {
			initSensitivInfo();
		}
	}

	public void initSensitivInfo() {
		// An address such as "aa:bb:cc:dd:ee:ff" becomes "AABBCCDDEEFF" here, while the BSSID form
		// in wifiMac becomes "aabbccddeeff".
		macAddress = getMacAddressFromSystem();
		wifiMac = getWifiMacFromSystem();
	}

	public Context getContext() {
		return this.context;
	}

	public static GspMetaInfo getInstance() {
		return BasicEnvironment.getInstance().getMetaInfo();
	}

	public GspMetaInfo(BasicEnvironment basicEnvironment) {
		packageName = "";
		apkVersion = "";
		apkVersionCode = 0;
		imei = null;
		ua = "";

		this.deviceModel = android.os.Build.MODEL;
		this.osVersion = android.os.Build.VERSION.RELEASE;
		this.sdk = android.os.Build.VERSION.SDK_INT;
		this.jailbreak = false;
		androidEmulator = false;
		// Dashes are removed, so the session id is 32 hex characters, new for each instance.
		sessionUuid = UUID.randomUUID().toString().replaceAll("\\-", "");
		PerformanceCounter performanceCounter = PerformanceCounter
				.getInstance();
		this.context = basicEnvironment.getApplication();
		performanceCounter.add("GspMetaInfo init");
		// getPackageInfo returns null on any failure; the empty-string and zero defaults set above
		// then remain.
		PackageInfo packageInfo = getPackageInfo(context);
		if (packageInfo != null) {
			packageName = packageInfo.packageName;
			apkVersion = packageInfo.versionName;
			apkVersionCode = packageInfo.versionCode;
		}

		performanceCounter.add("before checking phone permission:"
				+ packageName);
		// Checked here against the package name just read; getImei repeats the check because the
		// grant can change while the app runs.
		phoneStatePermitted = PackageManager.PERMISSION_GRANTED == context
				.getPackageManager().checkPermission(
						Manifest.permission.READ_PHONE_STATE, packageName);
		performanceCounter.add("before get mac address");
		macAddress = defaultMacAddress;
		wifiMac = defaultMacAddress;

		language = Locale.getDefault().getLanguage();
		country = Locale.getDefault().getCountry();
		// Integer division truncates toward zero, so a +5:30 offset (19,800,000 ms) gives 5 and
		// -3:30 gives -3; daylight saving is not included in the raw offset.
		timeZone = TimeZone.getDefault().getRawOffset() / (3600 * 1000);
		performanceCounter.add("before detect jailbreak");
		this.jailbreak = this.isRoot();
		performanceCounter.add("After detect jailbreak");
		this.serialNumber = Build.SERIAL;
		this.androidId = "";
		performanceCounter.add("After getAndroidId");
		// screen/resolution
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		int screenWidth = dm.widthPixels;
		int screenHeight = dm.heightPixels;

		// The larger side always comes first, so 1080 by 2340 and 2340 by 1080 both give
		// "2340*1080".
		if (screenHeight >= screenWidth)
			this.resolution = screenHeight + "*" + screenWidth;
		else
			this.resolution = screenWidth + "*" + screenHeight;
		this.clientsize = getClientSizeFromSystem(screenWidth, screenHeight, dm.densityDpi);
		performanceCounter.add("After get resolution");
		// The key is generated once and persisted, so it stays the same across launches until
		// local storage is cleared.
		installKey = GspLocalStorage.getStringValueByKey(context,
                GspLocalStorage.KEY.installKey);
		if (TextUtils.isEmpty(installKey)) {
			installKey = UUID.randomUUID().toString();
			GspLocalStorage.setStringValueByKey(context,
                    GspLocalStorage.KEY.installKey, installKey);
		}

		ApplicationInfo appInfo = context.getApplicationInfo();

		androidEmulator = checkAndroidEmulator();
		performanceCounter.add("After checkAndroidEmulator");
		// Three sources are tried in order and the first non-empty one wins: APKUtils V2 block,
		// ChannelReader V2 block, then the ZIP comment of the installed APK.
		try {
			apkComment = APKUtils.getApkV2ChannelInfo(context);
			Log.d("Environment", String.format("DC APP Extra Info V2 : %s", apkComment));

			if(TextUtils.isEmpty(apkComment)){
				apkComment = ChannelReader.getApkV2ChannelInfo(context);
				Log.d("Environment", String.format("DC APP Extra Info MT V2 : %s", apkComment));
			}

			if(TextUtils.isEmpty(apkComment)){
				apkComment = getZipComment(appInfo.sourceDir,
                        MAX_COMMENT_SIZE);
				Log.d("Environment", String.format("DC APP Extra Info V1 : %s", apkComment));
			}

			if (!TextUtils.isEmpty(apkComment)) {
				commentFields = SysUtils.splitApkCommentFields(apkComment);
			}
		} catch (Exception ex) {
			Log.e("Environment",
					"Ex:" + ex.getMessage());
		}

		if (commentFields == null) {
			commentFields = new String[0];
		}

		bootTimeMillis = getBootTimesFromSystem();
		// Only above API 25; below that oaid, vaid and aaid stay null.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
		    // These callbacks write into this object, so the three getters return null until
		    // MiitHelper invokes them.
		    deviceIdsUpdater= new MiitHelper.DeviceIdsUpdater() {
                @Override
                public void onOaidAvailable(String s) {
                    oaid=s;
                }

                @Override
                public void onVaidAvailable(String s) {
                    vaid=s;
                    UdidHelper.setHasVaidCreated();
                }

                @Override
                public void onAaidAvailable(String s) {
                    aaid=s;
                }
            };
			MiitHelper.getInstance().registerDeviceIds(deviceIdsUpdater);
		}
	}

	@SuppressWarnings("deprecation")
	public String getImei() {
		phoneStatePermitted = PackageManager.PERMISSION_GRANTED == context
				.getPackageManager().checkPermission(
						Manifest.permission.READ_PHONE_STATE, packageName);
		// Only an empty cached value triggers a lookup, so a null result is retried on every call
		// while a found IMEI is kept.
		if (TextUtils.isEmpty(imei) && phoneStatePermitted) {
			TelephonyManager telephonyManager = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			try {
				imei = telephonyManager.getDeviceId();
			} catch (Exception ex) {
			}
		}

		return this.imei;
	}

	public String getDeviceOaid() {
	    return oaid;
    }

	public String getDeviceVaid() {
	    return vaid;
    }

	public String getDeviceAaid() {
	    return aaid;
    }

    public static String getDeviceBootTime() {
        // Wall-clock now minus time since boot: now 1,000,000 ms with 400,000 ms elapsed gives
        // "600000".
        long bootTime = System.currentTimeMillis() - SystemClock.elapsedRealtime();
        return Long.toString(bootTime);
    }


	private String getClientSizeFromSystem(int w, int h, int dpi) {
        // Returns "" when the density is zero, which avoids dividing by zero.
        String clientSize = "";
        if(dpi != 0){
           // Diagonal in inches from pixels over dpi: 1080 by 2340 at 440 dpi gives about 2.45 and
           // 5.32, whose hypotenuse 5.857 rounds half-up to "5.9".
           double clientSizeDouble = Math.sqrt(Math.pow(w/(double)dpi,2)+Math.pow(h/(double)dpi,2));
           BigDecimal bigDecimal = new BigDecimal(clientSizeDouble);
           BigDecimal bigDecimalSize = bigDecimal.setScale(1,BigDecimal.ROUND_HALF_UP);
           clientSize = String.valueOf(bigDecimalSize.doubleValue());
        }
        return clientSize;
    }

	// 是否越狱
	private static final String[] suDetectPaths = {
			"/system/bin/su", "/system/xbin/su",
			"/data/bin/su" };

	private boolean isRoot() {
		// The first existing path ends the search; only file presence is checked, not whether it
		// can run.
		for (String path : suDetectPaths) {
			File file = new File(path);
			if (file.exists()) {
				return true;
			}
		}
		return false;
	}

	public static boolean checkAndroidEmulator() {
		// Presence of any one listed file marks the device as an emulator.
		for (String file_path : emulatorFiles) {
			File file = new File(file_path);
			if (file.exists()) {
				return true;
			}
		}

		return false;
	}

	static final String[] emulatorFiles = { "/system/lib/libdroid4x.so",
			"/system/bin/mount.vboxsf", "/system/lib/vboxguest.ko",
			"/system/lib/vboxsf.ko", "/system/lib/vboxvideo.ko",
			"/data/.bluestacks.prop", // 蓝叠
			"/system/bin/microvirt-vbox-sf",
			"/system/lib/tboxsf.ko",
			"/system/bin/androVM-vbox-sf"
	};

	private boolean androidEmulator;
	/**
	 * Twelve-character placeholder returned whenever the Wi-Fi permission is missing or no address
	 * is available.
	 */
	static final String defaultMacAddress = "000000000000";

	@SuppressLint("HardwareIds")
    private String getMacAddressFromSystem() {
		// 获取当前手机Mac地址
		if (PackageManager.PERMISSION_GRANTED == context
				.getPackageManager().checkPermission(
						Manifest.permission.ACCESS_WIFI_STATE,
						context.getPackageName())) {
			WifiManager wm = (WifiManager) context
					.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wm.getConnectionInfo();
			if (wifiInfo != null && wifiInfo.getMacAddress() != null) {
				return wifiInfo.getMacAddress().replaceAll(":", "")
						.toUpperCase(Locale.getDefault());
			} else {
				return defaultMacAddress;
			}
		} else {
			return defaultMacAddress;
		}

	}


    private String getWifiMacFromSystem() {
        // 获取当前连接wifi的BSSID
        if (PackageManager.PERMISSION_GRANTED == context
                .getPackageManager().checkPermission(
                        Manifest.permission.ACCESS_WIFI_STATE,
                        context.getPackageName())) {
            WifiManager wm = (WifiManager) context
                    .getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wm.getConnectionInfo();

            // An empty BSSID is treated like a missing one, which happens when no access point is
            // connected.
            if (wifiInfo != null &&! TextUtils.isEmpty(wifiInfo.getBSSID())) {
                return wifiInfo.getBSSID().replaceAll(":", "")
                        .toLowerCase(Locale.getDefault());
            } else {
                return defaultMacAddress;
            }
        } else {
            return defaultMacAddress;
        }
    }

	public static String getCarrier(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
        String operator = telephonyManager.getNetworkOperator();
		String carrierName = "未知";
		// Maps the operator code string to a fixed display name; any other code, including an
		// empty one, keeps the default label.
		if ("46001".equals(operator) || "46006".equals(operator)
                || "46009".equals(operator)) {
			carrierName = "中国联通";
		} else if ("46000".equals(operator) || "46002".equals(operator)
                || "46004".equals(operator) || "46007".equals(operator)) {
			carrierName = "中国移动";
		} else if ("46003".equals(operator) || "46005".equals(operator)
                || "46011".equals(operator)) {
			carrierName = "中国电信";
		}
		return carrierName;
	}

	public static int getApkVersionCode(Context context) {
		int apkVersionCode = 0;
		try {
			PackageInfo packageInfo = getPackageInfo(context);
			if (packageInfo != null) {
				apkVersionCode = packageInfo.versionCode;
			}
		} catch (Exception e) {
		}
		return apkVersionCode;
	}

    public static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
        } catch (Exception e) {
            return null;
        }
    }

    public static String getApkVersionName(Context context) {
        String version = null;
        try {
            PackageInfo packageInfo = getPackageInfo(context);
            if (packageInfo != null) {
                version = packageInfo.versionName;
            }
        } catch (Exception e) {
        }
        return version;
    }

	public static int getIcon(Context context) {
		return context.getApplicationInfo().icon;
	}

	public static String getAppName(Context context) {
		try {
			PackageManager packageManager = context.getPackageManager();
			PackageInfo packageInfo = packageManager.getPackageInfo(
	                    context.getPackageName(), 0);
			// Returns null after printing the stack trace when the package or its label cannot be
			// read.
			return packageManager.getApplicationLabel(packageInfo.applicationInfo).toString();
		} catch (Exception e) {
		    e.printStackTrace();
		}
		return null;
	}

	private String getAndroidIdFromSystem() {
		return UdidHelper.getUdid();
	}

	public String getBeijingTimeStr() {
		Calendar calendar = Calendar.getInstance();
		// Fields are read after switching the zone, so the values are in GMT+8 whatever the device
		// zone is.
		calendar.setTimeZone(TimeZone.getTimeZone("GMT+8"));
		// Produces 14 digits as year, month, day, hour, minute, second; MONTH is zero-based in
		// Calendar, hence the +1.
		return String.format(Locale.CHINA, "%04d%02d%02d%02d%02d%02d",
				calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
				calendar.get(Calendar.DATE),
				calendar.get(Calendar.HOUR_OF_DAY),
				calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));
	}

	public String getBrowserUserAgent() {
		// Cached in ua only when non-empty, so a failed lookup is retried on the next call.
		if (TextUtils.isEmpty(ua)) {
			String userAgent = "";
			try {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
					userAgent = WebSettings.getDefaultUserAgent(context);
				} else {
					// Older APIs lack the static default, so a throwaway WebView supplies its
					// settings' user agent string.
					WebView webview = new WebView(context);
					webview.layout(0, 0, 0, 0);
					WebSettings settings = webview.getSettings();
					userAgent = settings.getUserAgentString();
				}
			} catch (Exception ex) {
			}
			this.ua = userAgent;
		}
		return ua;
	}

	public String getClientsize() {
	    return clientsize;
    }

	public String getZipComment(String zipFileName, int maxScanBytes) {
        java.io.RandomAccessFile raFile = null;
        try {
            raFile = new java.io.RandomAccessFile(zipFileName, "r");
            long fileSize = raFile.length();
            // Files shorter than the limit are read whole, so seeking to fileSize minus scanLen
            // never goes below zero.
            int scanLen = (fileSize > maxScanBytes) ? maxScanBytes : (int) fileSize;
            raFile.seek(fileSize - scanLen);
            byte[] tailBytes = new byte[scanLen];
            int readLen = raFile.read(tailBytes);
            raFile.close();
            raFile = null;
            // The last position where a full 22-byte record still fits. With readLen 2048 the scan
            // starts at 2026.
            int endCentralDirPos = readLen - ZipFile.ENDHDR;
            int commentLen = 0;
            int commentPos;
            // from back to the start
            for (int fpos = endCentralDirPos; fpos >= 0; fpos--) {
                byte b0 = tailBytes[fpos];
                if (b0 == 0x50) {
                    byte b1 = tailBytes[fpos + 1];
                    byte b2 = tailBytes[fpos + 2];
                    byte b3 = tailBytes[fpos + 3];
                    // Bytes 50 4B 05 06 form the ZIP end-of-central-directory signature; anything
                    // else is skipped.
                    if (b1 != 0x4b || b2 != 0x05 || b3 != 0x06) {
                        continue;
                    }
                    commentPos = fpos + ZipFile.ENDHDR;
                    // Comment length is a little-endian 16-bit field at offset 20 of the record:
                    // bytes 0x0A then 0x00 give 10.
                    commentLen = tailBytes[fpos + ZipFile.ENDCOM] & 0xff | tailBytes[fpos + ZipFile.ENDCOM + 1] << 8 & 0xff00;
                    // The length must reach exactly to the end of the read bytes: with readLen
                    // 2048 and a record at 2016, commentPos is 2038 and only a length of 10 is
                    // accepted.
                    if (commentLen == readLen - commentPos) {
                        return new String(tailBytes, commentPos, commentLen, "UTF-8");
                    }
                }
            }
        } catch(Exception ex) {
            Log.e(LOG_TAG, "apkComment error ...", ex);
            try {
                if (raFile != null) {
                    raFile.close();
                }
            } catch (Exception exClose) {
            }
        }
        // Null means no matching record was found or reading failed.
        return null;
    }

	public String getApkComment() {
		return apkComment;
	}

	public String getApkCommentChannelId() {
		// A TT channel id takes priority; the first comment field is used only when that lookup
		// yields nothing.
		String channelId = ChannelReader.getTTChannelID(getContext());
		if (commentFields.length > 0 && TextUtils.isEmpty(channelId)) {
            return commentFields[0];
        }
        return channelId;
	}

	public String getApkCommentPlatform() {
		if (commentFields.length > 1) {
			return commentFields[1];
		}
		return null;
	}

	public String getApkCommentSubPlatform() {
		if (commentFields.length > 2) {
			return commentFields[2];
		}
		return null;
	}

	public String getApkCommentTrackId() {
		if (commentFields.length > 3) {
			return commentFields[3];
		}
		return null;
	}

	public String[] getApkCommentFields() {
		return commentFields;
	}

	public String getCompleteDownloadUrl(String downloadUrl) {
		// With a comment present the source is appended, so "a.apk" becomes "a.apk?source=" plus
		// the comment, and an empty URL becomes "".
		if (TextUtils.isEmpty(apkComment)) {
			return downloadUrl;
		} else {
			if (!TextUtils.isEmpty(downloadUrl)) {
				return downloadUrl + "?source=" + apkComment;
			}

			return "";
		}
	}

	public String getPackageName() {
		return this.packageName;
	}

	public String getApkVersion() {
		return this.apkVersion;
	}

	public int getApkVersionCode() {
		return this.apkVersionCode;
	}

	public String getMacAddress() {
		return this.macAddress;
	}

	public String getLanguage() {
		return this.language;
	}

	public String getCountry() {
		return this.country;
	}

	public int getTimeZone() {
		return this.timeZone;
	}

	public String getOsVersion() {
		return this.osVersion;
	}

	public boolean isJailbreak() {
		return jailbreak;
	}

	public String getDeviceModel() {
		return deviceModel;
	}

	public String getResolution() {
		return resolution;
	}

	public String getAndoridId() {
		// Asks UdidHelper on each call rather than reading the androidId field.
		return getAndroidIdFromSystem();
	}

	public String getUdid() {
		return getAndoridId();
	}

	public int getSdk() {
		return sdk;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public String getSessionUuid() {
		return sessionUuid;
	}

	public boolean isAndroidEmulator() {
		return this.androidEmulator;
	}

	public String getInstallKey() {
		return installKey;
	}

	public int getSeq_id() {
		// Increments before returning, so the first call yields 1.
		return seq_id.incrementAndGet();
	}

    public String getWifiMac() {
	    return this.wifiMac;
    }

	private long getBootTimesFromSystem() {
        long ret = 0L;
        // Uses the last-modified time of init's stat entry; 0 when the file is absent or its time
        // cannot be read.
        File stat = new File("/proc/1/stat");
        if(stat.exists()) {
            ret = stat.lastModified();
        }
        return ret;
    }

	public long getBootTimeMillis() {
	    return bootTimeMillis;
    }

	public void initMacAddress() {

	}
}
