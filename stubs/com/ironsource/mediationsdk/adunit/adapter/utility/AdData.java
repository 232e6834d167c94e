// Stand-in for the ironSource LevelPlay SDK (host of the custom adapters, not served by any registry): the network's settings from the LevelPlay dashboard, handed to each call.
package com.ironsource.mediationsdk.adunit.adapter.utility;

import java.util.Map;

public class AdData {
    private final Map<String, Object> configuration;

    public AdData(Map<String, Object> configuration) {
        this.configuration = configuration;
    }

    public Map<String, Object> getConfiguration() {
        return configuration;
    }

    /** The setting as text, or null when it is missing or not text. */
    public String getString(String key) {
        Object value = configuration.get(key);
        return value instanceof String ? (String) value : null;
    }
}
