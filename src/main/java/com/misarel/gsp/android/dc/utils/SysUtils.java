package com.misarel.gsp.android.dc.utils;

import java.util.Arrays;

public class SysUtils {
    // The same bounds as GspMetaInfo's MAX_COMMENT_FILEDS_COUNT and MAX_COMMENT_FIELD_LENGTH.
    private static final int MAX_COMMENT_FIELDS_COUNT = 10;
    private static final int MAX_COMMENT_FIELD_LENGTH = 100;
    // Fields are joined by '_': the comment is appended unencoded to download URLs, where '_' needs no escaping.
    private static final String COMMENT_FIELD_SEPARATOR = "_";

    /**
     * Splits a channel comment "channelId_platform_subPlatform_trackId..." into at most
     * MAX_COMMENT_FIELDS_COUNT fields, each cut to MAX_COMMENT_FIELD_LENGTH characters. Surrounding
     * white space of the comment is dropped; empty fields are kept.
     */
    public static String[] splitApkCommentFields(String comment) {
        String[] fields = comment.trim().split(COMMENT_FIELD_SEPARATOR, -1);
        if (fields.length > MAX_COMMENT_FIELDS_COUNT) {
            fields = Arrays.copyOf(fields, MAX_COMMENT_FIELDS_COUNT);
        }
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].length() > MAX_COMMENT_FIELD_LENGTH) {
                fields[i] = fields[i].substring(0, MAX_COMMENT_FIELD_LENGTH);
            }
        }
        return fields;
    }
}
