package com.misarel.gsp.android.dc.utils;

import android.content.Context;
import android.util.Log;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Reads values that channel packers write into the APK Signing Block, the ID-value pairs stored
 * just before the ZIP central directory.
 */
public class APKUtils {
    private static final String TAG = "APKUtils";
    // Our packers' pair IDs: the channel-info string (same fields as a channel zip comment) and a bare channel id.
    public static final int CHANNEL_INFO_ID = 0x43484e4c;
    public static final int TT_CHANNEL_ID = 0x54544348;

    private static final int EOCD_SIZE = 22;
    private static final int EOCD_MAGIC = 0x06054b50;
    private static final byte[] BLOCK_MAGIC = "APK Sig Block 42".getBytes();

    /**
     * The channel-info string of the app's own APK, or null when it has none.
     */
    public static String getApkV2ChannelInfo(Context context) {
        return readSigningBlockValue(context.getApplicationInfo().sourceDir, CHANNEL_INFO_ID);
    }

    /**
     * The UTF-8 value stored under id in the APK Signing Block of the file, or null when the file
     * has no signing block, no such pair, or cannot be read.
     */
    public static String readSigningBlockValue(String apkPath, int id) {
        try (RandomAccessFile raf = new RandomAccessFile(apkPath, "r")) {
            long length = raf.length();
            // The EOCD record sits at the end, followed only by its comment of at most 0xffff bytes.
            byte[] tail = new byte[(int) Math.min(length, EOCD_SIZE + 0xffff)];
            raf.seek(length - tail.length);
            raf.readFully(tail);
            ByteBuffer tailBuffer = ByteBuffer.wrap(tail).order(ByteOrder.LITTLE_ENDIAN);
            long cdOffset = -1;
            for (int p = tail.length - EOCD_SIZE; p >= 0; p--) {
                if (tailBuffer.getInt(p) == EOCD_MAGIC && (tailBuffer.getShort(p + 20) & 0xffff) == tail.length - p - EOCD_SIZE) {
                    cdOffset = tailBuffer.getInt(p + 16) & 0xffffffffL;
                    break;
                }
            }
            if (cdOffset < 32 || cdOffset > length) {
                return null;
            }
            // The block ends with its size (8 bytes, not counting the leading size field) and the magic.
            byte[] footer = new byte[24];
            raf.seek(cdOffset - 24);
            raf.readFully(footer);
            ByteBuffer footerBuffer = ByteBuffer.wrap(footer).order(ByteOrder.LITTLE_ENDIAN);
            for (int i = 0; i < BLOCK_MAGIC.length; i++) {
                if (footer[8 + i] != BLOCK_MAGIC[i]) {
                    return null;
                }
            }
            long blockSize = footerBuffer.getLong(0);
            if (blockSize < 24 || blockSize > cdOffset - 8) {
                return null;
            }
            byte[] pairs = new byte[(int) (blockSize - 24)];
            raf.seek(cdOffset - blockSize);
            raf.readFully(pairs);
            ByteBuffer pairBuffer = ByteBuffer.wrap(pairs).order(ByteOrder.LITTLE_ENDIAN);
            // Each pair: its length (8 bytes, covering ID and value), the ID (4 bytes), the value.
            while (pairBuffer.remaining() >= 12) {
                long pairLength = pairBuffer.getLong();
                if (pairLength < 4 || pairLength > pairBuffer.remaining()) {
                    return null;
                }
                int pairId = pairBuffer.getInt();
                int valueLength = (int) (pairLength - 4);
                if (pairId == id) {
                    return new String(pairs, pairBuffer.position(), valueLength, "UTF-8");
                }
                pairBuffer.position(pairBuffer.position() + valueLength);
            }
        } catch (Exception e) {
            Log.w(TAG, "unable to read the signing block of " + apkPath, e);
        }
        return null;
    }
}
