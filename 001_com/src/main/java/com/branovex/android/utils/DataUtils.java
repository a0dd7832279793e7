/*
 * Converts between JSON objects and Android Bundles in both directions.
 */
package com.branovex.android.utils;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.logutils.Log;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Various utils for organizing data.
 */
public class DataUtils {

    private final static String TAG = "DataUtils";

    private DataUtils() {}

    /**
     * Converts the JSON object into a Bundle, storing all values as Strings.
     */
    @NonNull
    public static Bundle JSONtoBundle(@Nullable JSONObject json) throws JSONException {
        final Bundle bundle = new Bundle();
        if (json != null) {
            for (final Iterator<String> it = json.keys(); it.hasNext(); ) {
                final String key = it.next();
                // getString turns every value into text, so {"n":5,"o":{"a":1}} yields the strings
                // "5" and "{"a":1}". Nested objects are not rebuilt as Bundles.
                bundle.putString(key, json.getString(key));
            }
        }
        return bundle;
    }

    @NonNull
    public static JSONObject bundleToJSON(@Nullable Bundle bundle) {
        final JSONObject jsonObject = new JSONObject();
        if (bundle == null || bundle.isEmpty()) {
            return jsonObject;
        }

        final Set<String> keys = bundle.keySet();
        for (String key : keys) {
            final Object value = bundle.get(key);

            try {
                // Nested Bundles recurse into nested objects and Collections become arrays, so
                // {a:"1", b:{c:2}} maps to {"a":"1","b":{"c":2}}. Other values are added as they
                // are.
                if (value instanceof Bundle) {
                    jsonObject.put(key, bundleToJSON((Bundle) value));
                } else if (value instanceof Collection) {
                    jsonObject.put(key, new JSONArray((Collection) value));
                } else {
                    jsonObject.put(key, value);
                }
            } catch (final JSONException jsonExc) {
                Log.e(TAG, "Couldn't add entry to JSON: " + key + " : " + value);
            }
        }
        return jsonObject;
    }
}
