package com.branovex.utils;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

public class UriUtils {

    private UriUtils() {
    }

    /**
     * This method is used to get the longest common path (as a Uri) between two Uris.
     *
     * @param inV - Uri
     * @param inW - Uri
     * @return the longest sub path between the two that is shared (null if they have none in common)
     */
    @Nullable
    public static Uri getLca(@NonNull Uri inV, @NonNull Uri inW) {
        // Schemes and hosts are compared only when both Uris have one.
        if (inV.getScheme() != null && inW.getScheme() != null && !inV.getScheme().equals(inW.getScheme())) {
            return null;
        }

        if (inV.getHost() != null && inW.getHost() != null && !inV.getHost().equals(inW.getHost())) {
            return null;
        }

        // Building from scheme, host and path drops the port, user info, query and fragment. Uris
        // that differ only in those parts are treated as sharing a path.
        Uri v = new Uri.Builder()
                .scheme(inV.getScheme())
                .authority(inV.getHost())
                .path(inV.getPath())
                .build();

        Uri w = new Uri.Builder()
                .scheme(inW.getScheme())
                .authority(inW.getHost())
                .path(inW.getPath())
                .build();

        // Get the two parents of the given Uris to the same level
        int depthV = v.getPathSegments().size();
        int depthW = w.getPathSegments().size();
        Uri vv = v;
        Uri ww = w;
        // The deeper Uri is trimmed first so both can then step up together. "a/b/c" and "a/d"
        // become "a/b" and "a/d", then meet at "a".
        while (depthV != depthW) {
            if (depthV > depthW) {
                vv = parent(vv);
                depthV--;
            } else {
                ww = parent(ww);
                depthW--;
            }
        }

        // Move both Uris up one at a time until it finds a
        // common parent:
        while (!vv.equals(ww)) {
            Uri pv = parent(vv);
            Uri pw = parent(ww);
            if (pv.equals(vv) && pw.equals(ww)) {
                return null;
            }
            vv = pv;
            ww = pw;
        }
        return vv;
    }

    public static Uri parent(Uri uri) {
        Uri.Builder builder = uri.buildUpon();
        List<String> segments = uri.getPathSegments();
        // The path is cleared, then every segment except the last is added back. A root Uri stays
        // root, and the query and fragment are kept.
        builder.path("");
        for (int i = 0, size = segments.size(); i < size - 1; i++) {
            builder.appendPath(segments.get(i));
        }
        return builder.build();
    }
}
