package com.cyvenor.ads.offerwall;

import java.util.HashMap;
import java.util.Map;

/**
 * The SDK's settings, kept in its preferences under their own keys, with defaults.
 */
public class RemoteConfig {
    private static final Map<String, Long> DEFAULTS = new HashMap<String, Long>();
    static {
        DEFAULTS.put("bg_confirming_sleep_millisec", 60 * 1000L);
        DEFAULTS.put("minimum_execution_millisec", 30 * 1000L);
        DEFAULTS.put("offer_lifetime_millisec", 24 * 60 * 60 * 1000L);
    }

    /**
     * @return the saved value of the key, or its default (0 when it has none).
     */
    protected static long getLong(String key) {
        Long value = DEFAULTS.get(key);
        return Const.getPreferences().getLong(key, value == null ? 0L : value);
    }
}
