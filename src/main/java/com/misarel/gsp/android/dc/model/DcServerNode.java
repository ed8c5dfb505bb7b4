package com.misarel.gsp.android.dc.model;

import com.misarel.android.GameConfig;

import org.json.JSONObject;

/**
 * Data-collection servers. Each node's URL is a setting in config.json.
 */
public enum DcServerNode {
    CN("dc_url"),
    Test("dc_test_url");

    private final String configKey;

    DcServerNode(String configKey) {
        this.configKey = configKey;
    }

    /**
     * Read from GameConfig, so GameConfig.init must have run. Empty when the setting or the
     * whole config is absent.
     */
    public String getDcUrl() {
        JSONObject config = GameConfig.getInstance().getConfig();
        return config == null ? "" : config.optString(configKey);
    }
}
