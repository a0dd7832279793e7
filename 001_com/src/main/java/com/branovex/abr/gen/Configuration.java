package com.branovex.abr.gen;

import java.util.HashMap;
import java.util.Map;

/**
 * String key/value parameters for the common ABR classes. Values are stored as text, the way the
 * callers pass them, and parsed by the typed getters. A missing or unparsable value yields the
 * default the reader passes, so an unknown key never breaks the algorithm.
 */
public class Configuration {

    private final Map<String, String> values = new HashMap<>();

    public Configuration() {
    }

    /**
     * Sets a parameter, replacing an earlier value under the same key. A null value removes it.
     */
    public synchronized void put(String key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    /**
     * @return the raw value, or null if the key is not set
     */
    public synchronized String get(String key) {
        return values.get(key);
    }

    public synchronized boolean contains(String key) {
        return values.containsKey(key);
    }

    public long getLong(String key, long defaultValue) {
        String value = get(key);
        if (value == null) {
            return defaultValue;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            // "2.5E6" style values are accepted and truncated.
            try {
                return (long) Double.parseDouble(value.trim());
            } catch (NumberFormatException ignore) {
                return defaultValue;
            }
        }
    }

    public int getInt(String key, int defaultValue) {
        long value = getLong(key, defaultValue);
        return value > Integer.MAX_VALUE || value < Integer.MIN_VALUE ? defaultValue : (int) value;
    }

    public double getDouble(String key, double defaultValue) {
        String value = get(key);
        if (value == null) {
            return defaultValue;
        }
        try {
            double parsed = Double.parseDouble(value.trim());
            return Double.isNaN(parsed) ? defaultValue : parsed;
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Only "true" and "false" (any case) are read; other text yields the default.
     */
    public boolean getBoolean(String key, boolean defaultValue) {
        String value = get(key);
        if (value == null) {
            return defaultValue;
        }
        if ("true".equalsIgnoreCase(value.trim())) {
            return true;
        }
        if ("false".equalsIgnoreCase(value.trim())) {
            return false;
        }
        return defaultValue;
    }

    @Override
    public synchronized String toString() {
        return "Configuration" + values;
    }
}
