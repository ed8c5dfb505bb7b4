package com.misarel.gsp.android.dc;

import com.misarel.android.ApplicationHelper;
import com.misarel.gsp.android.BasicEnvironment;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Checks data-collection events against a schema: a JSON object mapping each _ac_type to the array
 * of keys its events must carry with a non-null value (in the common params or the extract map).
 */
public class SchemaSdkJava {
    private static final String SCHEMA_ASSET = "dc_schema.json";

    private static volatile Map<String, Set<String>> schema;

    public static class PackageResponse {
        public boolean success;
        public String errorReason;

        PackageResponse(boolean success, String errorReason) {
            this.success = success;
            this.errorReason = errorReason;
        }
    }

    /**
     * Loads the schema shipped with the app; a non-empty name picks another asset.
     */
    public static PackageResponse init(String assetName) {
        String name = assetName == null || assetName.isEmpty() ? SCHEMA_ASSET : assetName;
        try {
            return initContentString(ApplicationHelper.getAssetFileContent(
                    BasicEnvironment.getInstance().getApplication(), name));
        } catch (Exception e) {
            return new PackageResponse(false, "unable to read schema " + name + ": " + e.getMessage());
        }
    }

    public static PackageResponse initContentString(String contentString) {
        return initContentArray(new String[]{contentString});
    }

    /**
     * Each element is a schema object; later elements add to or replace the types of earlier ones.
     * A failed load keeps the schema loaded before.
     */
    public static PackageResponse initContentArray(String[] contentArray) {
        Map<String, Set<String>> loaded = new HashMap<>();
        try {
            for (String content : contentArray) {
                JSONObject types = new JSONObject(content);
                Iterator<String> it = types.keys();
                while (it.hasNext()) {
                    String acType = it.next();
                    JSONArray keys = types.getJSONArray(acType);
                    Set<String> required = new HashSet<>();
                    for (int i = 0; i < keys.length(); i++) {
                        required.add(keys.getString(i));
                    }
                    loaded.put(acType, required);
                }
            }
        } catch (Exception e) {
            return new PackageResponse(false, "invalid schema: " + e.getMessage());
        }
        schema = loaded;
        return new PackageResponse(true, null);
    }

    public static PackageResponse checkRequest(Map<String, String> commonParams, Map<String, String> extractMap) {
        Map<String, Set<String>> current = schema;
        if (current == null) {
            PackageResponse loaded = init("");
            if (!loaded.success) {
                return loaded;
            }
            current = schema;
        }
        String acType = commonParams.get("_ac_type");
        Set<String> required = current.get(acType);
        if (required == null) {
            return new PackageResponse(false, "unknown _ac_type: " + acType);
        }
        for (String key : required) {
            if (commonParams.get(key) == null && (extractMap == null || extractMap.get(key) == null)) {
                return new PackageResponse(false, "_ac_type " + acType + " lacks key: " + key);
            }
        }
        return new PackageResponse(true, null);
    }
}
