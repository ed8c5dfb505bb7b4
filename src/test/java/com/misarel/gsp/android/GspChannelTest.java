/*
 * Builds fake APK zips in a temporary folder, points the application's sourceDir at them, and
 * checks how GspMetaInfo and the data-collection agent read channel information. installApk writes
 * a zip with an optional comment. When pairs are given, it also splices a signing block in front
 * of the central directory and shifts the end record's offset to match. The tests check that
 * underscore-separated comment fields reach the agent and the download URL, that signing-block
 * pairs win over the comment, and that the length and count of fields are capped.
 */
package com.misarel.gsp.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.misarel.gsp.android.dc.GspDcAgent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Channel info from the APK's signing block or zip comment. */
@RunWith(RobolectricTestRunner.class)
public class GspChannelTest {
    // The pair IDs of APKUtils: channel-info string and bare channel id; then the Walle packer's JSON pair.
    private static final int CHANNEL_INFO = 0x43484e4c, TT_CHANNEL = 0x54544348, WALLE = 0x71777777;
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** Points the app's sourceDir at a zip with this comment and, before its central directory, a signing block with these pairs. */
    private void installApk(String comment, Object... idValuePairs) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            zip.write(new byte[64]);
            if (comment != null) zip.setComment(comment);
        }
        byte[] apk = bytes.toByteArray();
        if (idValuePairs.length > 0) {
            ByteArrayOutputStream pairs = new ByteArrayOutputStream();
            for (int i = 0; i < idValuePairs.length; i += 2) {
                byte[] value = ((String) idValuePairs[i + 1]).getBytes(StandardCharsets.UTF_8);
                // Each pair is an 8-byte length that counts the 4-byte id plus the value, then the
                // id, then the value bytes, all little-endian.
                pairs.write(le(12).putLong(4 + value.length).putInt((Integer) idValuePairs[i]).array());
                pairs.write(value);
            }
            // The block size counts the pairs plus the trailing 8-byte size copy and the 16-byte
            // magic, but not the leading size field, so le(size + 8) makes room for that field as
            // well. Example: one pair with a 10-byte value gives 22 bytes of pairs, a size of 46
            // and a 54-byte buffer.
            long size = pairs.size() + 24;
            ByteBuffer block = le((int) size + 8).putLong(size).put(pairs.toByteArray()).putLong(size)
                    .put("APK Sig Block 42".getBytes(StandardCharsets.US_ASCII));
            // The end-of-central-directory record is 22 bytes plus the comment bytes, so its start
            // is counted back from the end of the zip.
            int eocd = apk.length - 22 - (comment == null ? 0 : comment.getBytes(StandardCharsets.UTF_8).length);
            // Offset 16 inside that record holds the start of the central directory, which is
            // where the block is inserted.
            int cd = ByteBuffer.wrap(apk).order(ByteOrder.LITTLE_ENDIAN).getInt(eocd + 16);
            ByteBuffer out = le(apk.length + block.capacity()).put(apk, 0, cd).put(block.array()).put(apk, cd, apk.length - cd);
            // The central directory has moved forward by the block's length, so the offset stored
            // in the end record is raised by the same amount.
            out.putInt(eocd + block.capacity() + 16, cd + block.capacity());
            apk = out.array();
        }
        File file = tmp.newFile();
        Files.write(file.toPath(), apk);
        // Overwriting sourceDir makes any later reader of the installed APK open this file.
        RuntimeEnvironment.getApplication().getApplicationInfo().sourceDir = file.getPath();
    }

    private static ByteBuffer le(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    @Test
    public void zipCommentGivesChannelFieldsToTheAgentAndDownloadUrl() throws Exception {
        installApk("ch01_plat_subplat_track9");
        // The environment is created after installApk here, so the agent picks up this APK's
        // comment.
        BasicEnvironment env = GspTestSupport.freshEnvironment();
        GspMetaInfo info = env.getMetaInfo();
        GspDcAgent agent = env.getDcAgent();
        assertEquals("ch01", agent.getChannelId());
        assertEquals("plat", agent.getPlatform());
        assertEquals("subplat", agent.getSubPlatform());
        assertEquals("track9", info.getApkCommentTrackId());
        // The whole comment is appended as the source parameter, and an empty base URL stays
        // empty.
        assertEquals("http://dl/a.apk?source=ch01_plat_subplat_track9", info.getCompleteDownloadUrl("http://dl/a.apk"));
        assertEquals("", info.getCompleteDownloadUrl(""));
    }

    @Test
    public void signingBlockWinsOverTheZipCommentAndBareChannelIdWinsOverTheFirstField() throws Exception {
        // Here the environment is built first, so each new GspMetaInfo below rereads whatever APK
        // was installed just before it.
        BasicEnvironment env = GspTestSupport.freshEnvironment();
        installApk("zc_zp_zs_zt", CHANNEL_INFO, "v2ch_p2_s2_t2");
        GspMetaInfo info = new GspMetaInfo(env);
        assertEquals("v2ch_p2_s2_t2", info.getApkComment());
        assertEquals("v2ch", info.getApkCommentChannelId());
        assertEquals("p2", info.getApkCommentPlatform());

        // The unrelated first pair is passed over. The bare channel id replaces only the first
        // field, while platform still comes from the channel-info string, which has no subplatform
        // here.
        installApk(null, 0x7109871a, "signature", TT_CHANNEL, "store9", CHANNEL_INFO, "v2ch_p2");
        info = new GspMetaInfo(env);
        assertEquals("store9", info.getApkCommentChannelId());
        assertEquals("p2", info.getApkCommentPlatform());
        assertNull(info.getApkCommentSubPlatform());

        // With only a Walle pair present, its JSON channel value is used instead of the zip
        // comment.
        installApk("zc_zp", WALLE, "{\"channel\":\"wch_wp_ws\"}");
        info = new GspMetaInfo(env);
        assertEquals("wch", info.getApkCommentChannelId());
        assertEquals("wp", info.getApkCommentPlatform());
        assertEquals("ws", info.getApkCommentSubPlatform());
    }

    @Test
    public void withoutChannelInfoNothingIsAppendedAndLongCommentsAreBounded() throws Exception {
        BasicEnvironment env = GspTestSupport.freshEnvironment();
        // A Walle value that is not JSON, next to an unrelated pair and with no comment, gives no
        // fields, and the download URL gets no source parameter.
        installApk(null, 0x7109871a, "signature", WALLE, "wch_wp");
        GspMetaInfo info = new GspMetaInfo(env);
        assertEquals(0, info.getApkCommentFields().length);
        assertNull(info.getApkCommentChannelId());
        assertEquals("http://dl/a.apk", info.getCompleteDownloadUrl("http://dl/a.apk"));

        // The comment is a 150-character first field followed by eleven more fields. Each field is
        // cut to 100 characters and only the first 10 fields are kept.
        String longField = new String(new char[150]).replace('\0', 'x');
        installApk(longField + "_b_c_d_e_f_g_h_i_j_k_l");
        String[] fields = new GspMetaInfo(env).getApkCommentFields();
        assertEquals(10, fields.length);
        assertEquals(longField.substring(0, 100), fields[0]);
        assertArrayEquals(new String[]{"b", "c", "d", "e", "f", "g", "h", "i", "j"}, java.util.Arrays.copyOfRange(fields, 1, 10));
    }
}
