package com.branovex.utils;

import android.os.Bundle;

import androidx.annotation.Nullable;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * Bundle helpers. Bundle itself compares by identity only.
 */
public final class BundleUtils {

    private BundleUtils() {
    }

    /**
     * Compares two bundles by content: the same keys, and values that are equal, with nested
     * bundles compared the same way (also inside lists) and arrays by their elements. Two nulls
     * are equal.
     */
    public static boolean equals(@Nullable Bundle a, @Nullable Bundle b) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }
        Set<String> keys = a.keySet();
        if (!keys.equals(b.keySet())) {
            return false;
        }
        for (String key : keys) {
            if (!valueEquals(a.get(key), b.get(key))) {
                return false;
            }
        }
        return true;
    }

    private static boolean valueEquals(@Nullable Object a, @Nullable Object b) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }
        if (a instanceof Bundle && b instanceof Bundle) {
            return equals((Bundle) a, (Bundle) b);
        }
        if (a instanceof List && b instanceof List) {
            List<?> la = (List<?>) a;
            List<?> lb = (List<?>) b;
            if (la.size() != lb.size()) {
                return false;
            }
            for (int i = 0; i < la.size(); i++) {
                if (!valueEquals(la.get(i), lb.get(i))) {
                    return false;
                }
            }
            return true;
        }
        if (a.getClass().isArray() && b.getClass().isArray()) {
            // deepEquals handles primitive arrays of the same kind and object arrays.
            return Arrays.deepEquals(new Object[]{a}, new Object[]{b});
        }
        return a.equals(b);
    }
}
