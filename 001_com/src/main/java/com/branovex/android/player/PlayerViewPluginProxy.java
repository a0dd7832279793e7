/*
 * Builds the view components for a player view from the plugins registered with PlayerSDK, keyed
 * by each plugin's class. Plugins are created in the order PlayerSDK returns them, and one that
 * throws is logged and skipped so the rest still load. A component whose non-null id matches a
 * component already kept is dropped, so the earliest plugin wins.
 */
package com.branovex.android.player;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.PlayerSDK;
import com.branovex.android.player.PlayerViewPlugin.PlayerViewComponent;
import com.branovex.logutils.Log;

import java.util.HashMap;
import java.util.Map;

class PlayerViewPluginProxy {
    private static final String TAG = "PlayerViewPluginProxy";

    @NonNull
    private final Map<Class, PlayerViewComponent> plugins;

    private PlayerViewPluginProxy(@NonNull Map<Class, PlayerViewComponent> plugins) {
        this.plugins = plugins;
    }

    @NonNull
    public Map<Class, PlayerViewComponent> getPlugins() {
        return plugins;
    }

    @Nullable
    public Class id() {
        return PlayerViewPluginProxy.class;
    }

    public static PlayerViewPluginProxy create() {
        final Map<Class, PlayerViewComponent> plugins = new HashMap<>();
        for (PlayerViewPlugin playerViewPlugin : PlayerSDK.getPlayerViewPlugins()) {
            try {
                final PlayerViewComponent component = playerViewPlugin.create();

                // A null component is ignored without logging.
                if (component != null) {
                    // Check if this plugin has already been added
                    final Class componentId = component.id();
                    boolean skip = false;

                    // Components with a null id are never treated as duplicates; each check is a
                    // linear scan of the components kept so far.
                    if (componentId != null) {
                        for (PlayerViewComponent registeredComponents : plugins.values()) {
                            final Class registeredId = registeredComponents.id();
                            if (registeredId != null && componentId.equals(registeredId)) {
                                Log.d(TAG, "View Component with id " + componentId.getSimpleName() + " already registered, skipping " + playerViewPlugin.toString());
                                skip = true;
                                break;
                            }
                        }
                    }

                    if (!skip) {
                        Log.d(TAG, "Created Player View plugin " + playerViewPlugin);
                        // Keyed by plugin class, so two instances of one plugin class whose
                        // components have different ids leave only the second, overwriting the
                        // first.
                        plugins.put(playerViewPlugin.getClass(), component);
                    }
                }
            } catch (Exception e) {
                // Only Exception is caught; an Error from a plugin propagates.
                Log.e(TAG, "Error while creating PlayerViewComponent from PlayerViewPlugin " + playerViewPlugin, e);
            }
        }
        return new PlayerViewPluginProxy(plugins);
    }
}
