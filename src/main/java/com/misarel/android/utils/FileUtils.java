/*
 * Static helpers for paths, file reads and writes, MD5 checks and storage locations. Reads and
 * writes go through Apache Commons IO. Writes go to a sibling .tmp file first, and ensureRename
 * moves it over the target. The MD5 checks compare a file's digest with a hex string carried in
 * its own name, which explode splits apart.
 */
package com.misarel.android.utils;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public class FileUtils {
    /**
     * With no slash, lastIndexOf returns -1 and the whole path comes back; "a/b/c.txt" gives
     * "c.txt", and a trailing slash gives an empty string.
     */
    public static String getFileName(String path){
        int lastSlash = path.lastIndexOf('/');
        return path.substring(lastSlash + 1);
    }
    public static boolean fileExists(String path){
        File file = new File(path);
        return file.exists();
    }
    public static void ensureFolder(File dir) throws IOException{
        if (dir.exists()) return; // already exists
        // mkdirs also creates missing parents; it returns false when the folder could not be made,
        // and that becomes an IOException.
        if (!dir.mkdirs()) throw new IOException("Unable to mkdirs for " + dir.getAbsolutePath());
    }
    public static void ensureFolder(String dir) throws IOException{
        ensureFolder(new File(dir));
    }
    public static String readFileToString(File file) throws IOException{
        // No charset is passed, so Commons IO reads with the platform default charset.
        return org.apache.commons.io.FileUtils.readFileToString(file);
    }
    public static String readFileToString(String path) throws IOException{
        return readFileToString(new File(path));
    }
    public static byte[] readFileToBytes(File file) throws IOException{
        return org.apache.commons.io.FileUtils.readFileToByteArray(file);
    }
    public static byte[] readFileToBytes(String path) throws IOException{
        return readFileToBytes(new File(path));
    }
    public static void writeStringToFile(File file, String data) throws IOException{
        // Content goes to path.tmp first, so the target only changes once the temp file is fully
        // written.
        File tmp = new File(file.getAbsolutePath() + ".tmp");
        org.apache.commons.io.FileUtils.writeStringToFile(tmp, data);
        ensureRename(tmp, file);
    }
    public static void writeBytesToFile(File file, byte[] bytes) throws IOException{
        File tmp = new File(file.getAbsolutePath() + ".tmp");
        org.apache.commons.io.FileUtils.writeByteArrayToFile(tmp, bytes);
        ensureRename(tmp, file);
    }
    public static void ensureRename(File src, File dst) throws IOException{
        // renameTo can fail when the target exists. The target is then deleted and the rename
        // tried once more; if that also fails, the .tmp file is left in place.
        if (!src.renameTo(dst)) {
            dst.delete();
            if (!src.renameTo(dst))
                throw new IOException("rename " + src + " to " + dst + " fail");
        }
    }

    public static void delete(String path){
        File file = new File(path);
        if(file.exists()){
            file.delete();
        }
    }

    /**
     * Maps 0..15 to a lowercase hex digit; for example, 11 gives 'b'.
     */
    static char toHexChar(int i) {
        if ((0 <= i) && (i <= 9))
            return (char)('0' + i);
        else
            return (char)('a' + (i-10));
    }
    public static String toHexString(byte[] bytes) {
        char[] chs = new char[bytes.length * 2];
        for (int i = 0, s = 0; i < bytes.length; ++i) {
            // Masking before the shift keeps the sign bit out. Byte 0xAB is -85, 0xf0 & -85 is
            // 0xA0, and the shift gives 10, so 'a'. The low nibble 0x0B gives 'b', so the pair is
            // "ab".
            chs[s++] = toHexChar((0xf0 & bytes[i]) >> 4);
            chs[s++] = toHexChar((0x0f & bytes[i]));
        }
        return new String(chs);
    }
    public static String getFileMd5(File file) throws NoSuchAlgorithmException, IOException {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        InputStream is = new FileInputStream(file);
        byte[] bytes = new byte[4096];
        try {
            int len;
            // read returns -1 at end of stream, which ends the loop.
            while( (len = is.read(bytes)) > 0 )
                digest.update(bytes, 0, len);
        }
        finally { is.close(); }

        // The 16-byte digest becomes 32 lowercase hex characters.
        return toHexString(digest.digest());
    }
    public static boolean checkFileMd5(File f) throws NoSuchAlgorithmException, IOException {
        return checkFileMd5(f, 2);
    }
    public static boolean checkTmpFileMd5(File f) throws NoSuchAlgorithmException, IOException {
        return checkFileMd5(f, 3);
    }
    /**
     * The expected digest is the back-th dot-separated piece counted from the end. With back 2,
     * "name.<md5>.bin" uses the middle piece; with back 3, "name.<md5>.bin.tmp" does. Too few
     * pieces returns false, and case is ignored.
     */
    static boolean checkFileMd5(File f, int back) throws NoSuchAlgorithmException, IOException {
        List<String> parts = explode(".", f.getName());
        if( parts.size() < back ) return false;
        return parts.get(parts.size() - back).equalsIgnoreCase(getFileMd5(f));
    }
    /**
     * Empty pieces are kept: "a..b" gives [a, , b], and a string without the delimiter gives one
     * element.
     * Each step moves past the whole delimiter.
     */
    public static List<String> explode(String delimiter, String source) {
        List<String> ret = new ArrayList<>();
        int i = 0;
        int j;
        while((j = source.indexOf(delimiter, i)) >= 0){
            String s = source.substring(i, j);
            ret.add(s);
            i = j + delimiter.length();
        }
        String s = source.substring(i);
        ret.add(s);
        return ret;
    }

    public static String getDownloadPath(Context context){
        // getExternalFilesDir returns null when external storage is not available, and the
        // internal files dir is used instead.
        File filesDir = context.getExternalFilesDir(null);
        if(filesDir != null){
            return filesDir.getAbsolutePath();
        }
        return context.getFilesDir().getAbsolutePath();
    }

    public static String getApkDownloadPath(Context context){
        File filesDir = context.getExternalFilesDir(null);
        if(filesDir != null){
            Log.d("FileUtils","external apk_path===== " + filesDir.getAbsolutePath());
            return filesDir.getAbsolutePath();
        }
        //外部私有目录不可用时，使用公共下载目录
        File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        if (path != null) {
            if(!path.exists()){
                path.mkdirs();
            }
            Log.d("FileUtils","public external apk_path===== " + path.getAbsolutePath());
            return path.getAbsolutePath();
        }
        // This third fallback is reached only when the public Downloads dir is also null.
        Log.d("FileUtils","external apk_path===== " + context.getFilesDir().getAbsolutePath());
        return context.getFilesDir().getAbsolutePath();
    }

    public static boolean renameFile(String oldPath, String newPath) {
        try {
            File from = new File(oldPath);
            File to = new File(newPath);
            // A false result does not say why the rename failed.
            return from.renameTo(to);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean isExist(String apkPath){
        boolean isExist = false;
        try {
            File f = new File(apkPath);
            isExist = f.exists();
        }catch (Exception e){
            e.printStackTrace();
        }
        return isExist;
    }
}
