/*
 * Supplies a device id that stays the same across launches, kept in memory in udidMap and in a
 * serialized map file. The first getUdid reads the file. If there is no file, it tries the Android
 * ID, then the VAID from GspMetaInfo, and finally a random id. saveUdidFile caches and writes
 * whichever id is taken, together with its type. The canReturnNull argument and setHasVaidCreated
 * decide whether a random id may be made yet, or whether null is returned so a later call can try
 * again.
 */
package com.misarel.gsp.android.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;

import com.misarel.gsp.android.GspMetaInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * 获取机器设备上的UDID
 *
 * 先读取本地文件,没有则依次尝试androidID、vaid,最后生成uuid,并写入文件
 */

public class UdidHelper implements Serializable {
    private static final long serialVersionUID = 1L;

    private static final String TAG = UdidHelper.class.getName();

    private static final String UDID = "udid"; //存到Map中的数据key
    private static final String IDTYPE = "idType"; // 获取id的类型,androidId/uuid/vaid
    private static final String FileName = "udid.ds";
    private static final String PATH = "/device";

    private enum FileState {
        fileExist, fileNull, contextNull
    }
    /**
     * Null until an id is read or chosen; once set, every getUdid returns its stored id without
     * reading the file again.
     */
    private static Map<String,String> udidMap = null;

    private static boolean startTimer = false;
    private static boolean hasVaidCreated = false;

    private static Context gspContext = null;

    /**
     * Holds the canReturnNull argument of the latest getUdid call, which tryGetUdid reads within
     * that same synchronized call.
     */
    private static boolean tempCanReturnNull = true;

    private static final String TYPE_VAID = "vaid";
    private static final String TYPE_ANDROIDID = "androidId";
    private static final String TYPE_UUID = "uuid";

    private static final String ErrorId = "0000000000000000";

    public synchronized static String getUdid() {
        return getUdid(true);
    }

    /**
     * Returns null when no context is available yet, or when no id was found and a random one is
     * not yet allowed. Both cases leave udidMap null, so the next call starts over.
     */
    public synchronized static String getUdid(boolean canReturnNull) {
        setTempCanReturnNull(canReturnNull);
        if (hasDataExist()) {
            return getIdValue();
        }
        else {
            return null;
        }
    }

    private static String getIdValue() {
        return udidMap.get(UDID);
    }

    /**
     * contextNull returns false before any id source is tried, so tryGetUdid, which dereferences
     * the context, only runs once a context was found.
     */
    private static boolean hasDataExist() {
        if (udidMap == null) {
            FileState state = tryGetDataByReadFile();
            switch (state) {
                case fileExist:
                    break;
                case fileNull:
                    return tryGetUdid();
                case contextNull:
                    return false;
                default:
                    break;
            }
        }
        return true;
    }

    private static FileState tryGetDataByReadFile() {
        try {
            Context context = getContext();
            if (context == null) {
                return FileState.contextNull;
            }
            // This folder must be built the same way as in saveUdidFile, or a saved id is
            // not found and a new one replaces it. Which folder is used depends on external
            // storage being mounted at call time.
            String folderPath = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ?
                    context.getExternalFilesDir(PATH).getAbsolutePath() : context.getFilesDir().getPath() + PATH;
            File file = new File(folderPath,FileName);
            if(file.exists()){
                try (FileInputStream fis = new FileInputStream(file);
                     ObjectInputStream ois = new ObjectInputStream(fis)) {
                    udidMap = (Map<String,String>)ois.readObject();
                }
            }
        } catch(Exception e) {
            Log.e(TAG, "UdidHelper read file error!", e);
        }
        // A read error leaves udidMap null, so the id is looked up again and the file is
        // rewritten.
        return udidMap != null ? FileState.fileExist : FileState.fileNull;
    }

    /**
     * Rejects null, empty and the ErrorId value, so a device reporting any of these falls through
     * to the next source.
     */
    private static Boolean isUdidValid(String udidExist) {
        if (udidExist == null || udidExist.length() <= 0
                || udidExist.equals(ErrorId)) {
            return false;
        }
        else {
            return true;
        }
    }

    /**
     * 依次尝试androidID、vaid,都无效时按条件生成uuid
     */
    private static Boolean tryGetUdid() {

        ContentResolver cr = getContext().getContentResolver();
        String androidId = Settings.System.getString(cr, Settings.Secure.ANDROID_ID);
        if (isUdidValid(androidId)) {
            saveUdidFile(androidId, TYPE_ANDROIDID);
            return true;
        }

        final String vaid = GspMetaInfo.getInstance().getDeviceVaid();
        if (isUdidValid(vaid)) {
            saveUdidFile(vaid, TYPE_VAID);
            return true;
        }

        // While the VAID is not yet marked created and the caller allows null, this returns false
        // without saving, so a later call can still pick up the VAID. Example: getUdid() before
        // setHasVaidCreated gives null; getUdid(false) gives a random id.
        if (!getHasVaidCreated() && getTempCanReturnNull()) {
            return false;
        }

        // A random UUID has 32 hex digits once its dashes are removed; the first 16 are kept, the
        // same length as ErrorId.
        String uuid = UUID.randomUUID().toString().replace("-", "").substring(0,16);
        saveUdidFile(uuid, TYPE_UUID);
        return true;
    }

    private static void saveUdidFile(String udid, String idType) {
        // The map is cached before the write, so if writing fails this process still returns the
        // chosen id, while the next launch looks the id up again.
        udidMap = new HashMap();
        udidMap.put(UDID,udid);
        udidMap.put(IDTYPE, idType);

        try {
            String folderPath = Environment.MEDIA_MOUNTED
                    .equals(Environment.getExternalStorageState()) ?
                    getContext().getExternalFilesDir(PATH).getAbsolutePath()
                    : getContext().getFilesDir().getPath() + PATH;
            File appFolder = new File(folderPath);
            File file = new File(folderPath,FileName);
            if(appFolder.exists()){
                if (!file.exists()) {
                    file.createNewFile();  //建立一个文件
                }
            } else {
                appFolder.mkdirs();
                file.createNewFile();
            }

            try (FileOutputStream fos = new FileOutputStream(file);
                 ObjectOutputStream oos = new ObjectOutputStream(fos)) {
                oos.writeObject(udidMap);
            }
        } catch (Exception e) {
            Log.e(TAG, "UdidHelper write file error!", e);
        }
    }

    /**
     * The first non-null context from GspMetaInfo is kept for the rest of the process; until one
     * exists this returns null.
     */
    private static Context getContext() {
        if (gspContext == null && GspMetaInfo.getInstance() != null) {
            gspContext = GspMetaInfo.getInstance().getContext();
        }
        return gspContext;
    }


    /**
     * 标记vaid已创建,之后无法获取id时会生成uuid
     */
    public static void setHasVaidCreated() {
        hasVaidCreated = true;
    }

    private static boolean getHasVaidCreated() {
        return hasVaidCreated;
    }

    private static void setTempCanReturnNull(boolean canReturnNull) {
        tempCanReturnNull = canReturnNull;
    }

    private static boolean getTempCanReturnNull() {
        return tempCanReturnNull;
    }

}
