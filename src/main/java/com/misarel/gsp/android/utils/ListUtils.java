/*
 * Treats null and maps with no entries as empty.
 */
package com.misarel.gsp.android.utils;

import java.util.Map;

public class ListUtils {

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }
}
