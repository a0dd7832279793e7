package com.branovex.android.player;

import androidx.annotation.NonNull;

import com.branovex.logutils.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Loads registered shared libraries and runs registered post load actions.
 */
public class CLLibraryLoader {

    private static final String TAG = CLLibraryLoader.class.getSimpleName();
    private static final List<String> DEFAULT_LIBRARIES = Collections.singletonList("c++_shared");
    /**
     * Libraries are loaded in list order, and c++_shared is seeded first; register only appends
     * and nothing removes entries, so it always loads before every registered library.
     */
    private static final List<String> libraries = new ArrayList<>(DEFAULT_LIBRARIES);
    private static final List<PostLoadAction> postLoadActions = new ArrayList<>();
    private static boolean librariesLoaded = false;

    /**
     * This determines whether or not libraries should be loaded.
     */
    public static boolean ENABLED = true;

    /**
     * Can be used to execute some code after libraries have been loaded.
     */
    public interface PostLoadAction {

        void onPostLoad();
    }

    private CLLibraryLoader() {
    }

    /**
     * Registers a shared library that should be loaded when calling {@link #load()}. The library name
     * should not contain the "lib" prefix, e.g. libcas.so should simply be "cas".
     *
     * @param name the name of the library without the lib prefix e.g. "cas"
     */
    public static void register(@NonNull final String name) {
        Log.d(TAG, "Registering library:" + name);
        // Duplicate names are never added twice. A name registered after a successful load is
        // still appended, but load() returns early from then on, so it is never loaded.
        if (librariesLoaded && !libraries.contains(name)) {
            Log.w(TAG, "Libraries are already loaded, unable to add " + name);
        }

        if (!libraries.contains(name)) {
            libraries.add(name);
        }
    }

    /**
     * Registers a post load action for library loading.
     *
     * @param postLoadAction the action to run after the libraries have been loaded
     */
    public static void register(@NonNull final PostLoadAction postLoadAction) {
        Log.d(TAG, "Registering post load action:" + postLoadAction);
        // Actions must be registered before load() succeeds, because afterwards they could never
        // run.
        if (librariesLoaded) {
            throw new IllegalStateException("Libraries are already loaded");
        }

        postLoadActions.add(postLoadAction);
    }

    /**
     * Loads all libraries registered with {@link #register(String)} and triggers all actions registered
     * via {@link #register(PostLoadAction)}. Does nothing if the loader has been already
     * loaded successfully or loading is disabled.
     */
    public static void load() {
        if (librariesLoaded || !ENABLED) {
            return;
        }

        // If System.loadLibrary throws, the flag stays false and a later load() starts again from
        // the first library.
        final List<String> finalNames = new ArrayList<>(libraries);
        for (final String lib : finalNames) {
            Log.d(TAG, "Loading library: " + lib);
            System.loadLibrary(lib);
        }
        // The flag is set before the actions run, so if one action throws, the actions after it
        // are skipped and are not retried by a later load().
        librariesLoaded = true;
        for (final PostLoadAction postLoadAction : postLoadActions) {
            Log.d(TAG, "Executing post load action: " + postLoadAction);
            postLoadAction.onPostLoad();
        }
    }
}
