/*
 * Looks up one view by id within a container and checks that it has the expected class. The view
 * is returned paired with its id in a list of zero or one entries.
 */
package com.branovex.android.utils;

import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;

import com.branovex.logutils.Log;

import java.util.Collection;
import java.util.Collections;

/**
 * Utilities to look up component views in a container.
 */
public class ViewScanner {
    private static final String TAG = "ViewScanner";

    private ViewScanner() {}

    public static Collection<Pair<Integer, View>> scanComponentView(@NonNull ViewGroup container, @IdRes int viewId, @NonNull Class viewClass) {
        // findViewById searches the whole subtree, including the container itself.
        final View view = container.findViewById(viewId);
        if (view == null) {
            Log.i(TAG, viewClass.getSimpleName() + " not found");
            return Collections.emptyList();
        }

        // A missing view is tolerated with an empty list, but a view of another class throws
        // IllegalArgumentException instead of being skipped.
        if (viewClass.isInstance(view)) {
            Log.i(TAG, "Found " + view.getClass().getSimpleName() + ": " + view);
            return Collections.singletonList(new Pair(viewId, view));
        } else {
            throw new IllegalArgumentException("ViewScanner: Expected View with id " + viewId + " to be a " + viewClass.getSimpleName());
        }
    }
}
