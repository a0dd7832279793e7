package com.branovex.android.adverts;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Provides methods for adding/remove ad providers.
 */
@SuppressWarnings("unused")
public class Adverts {

    /**
     * Both registries keep insertion order, and the add methods keep each provider in a list at
     * most once.
     */
    private static final List<ClientAdProvider> CLIENT_AD_PROVIDERS = new ArrayList<>();
    private static final List<ServerAdProvider> SERVER_AD_PROVIDERS = new ArrayList<>();
    private static final List<AdSessionProvider> SESSION_PROVIDERS = new ArrayList<>();

    /**
     * Add an ad provider.
     * This is a convenience method for calling the more explicit addClientProvider or addServerProvider
     * methods.
     *
     * @param provider The ad provider to be added.
     */
    public static void addProvider(@NonNull final AdProvider provider) {
        // The two checks are independent. A provider implementing both interfaces lands in both
        // lists, and one implementing neither is ignored.
        if (provider instanceof ClientAdProvider) {
            addClientProvider((ClientAdProvider) provider);
        }
        if (provider instanceof ServerAdProvider) {
            addServerProvider((ServerAdProvider) provider);
        }
    }

    /**
     * Remove a previously added ad provider.
     * This is a convenience method for calling the more explicit removeClientProvider or removeServerProvider
     * methods.
     *
     * @param provider The ad provider to be removed.
     */
    public static void removeProvider(@NonNull final AdProvider provider) {
        if (provider instanceof ClientAdProvider) {
            removeClientProvider((ClientAdProvider) provider);
        }
        if (provider instanceof ServerAdProvider) {
            removeServerProvider((ServerAdProvider) provider);
        }
    }

    /**
     * Add an client-side ad provider
     *
     * @param provider The provider to be added to track client ads
     */
    public static void addClientProvider(@NonNull final ClientAdProvider provider) {
        // contains uses equals, so a provider equal to one already registered is not added a
        // second time.
        if (!CLIENT_AD_PROVIDERS.contains(provider)) {
            CLIENT_AD_PROVIDERS.add(provider);
        }
    }

    /**
     * Remove a previously added client-side ad provider
     *
     * @param provider The provider to be removed from the tracking of client ads
     */
    public static void removeClientProvider(@NonNull final ClientAdProvider provider) {
        // Removing a provider that was never added has no effect.
        CLIENT_AD_PROVIDERS.remove(provider);
    }

    /**
     * Add a server-side ad provider
     *
     * @param provider The provider to be added to track server ads
     */
    public static void addServerProvider(@NonNull final ServerAdProvider provider) {
        if (!SERVER_AD_PROVIDERS.contains(provider)) {
            SERVER_AD_PROVIDERS.add(provider);
        }
    }

    /**
     * Remove a previously added server-side ad provider
     *
     * @param provider The provider to be removed from the tracking of server ads
     */
    public static void removeServerProvider(@NonNull final ServerAdProvider provider) {
        SERVER_AD_PROVIDERS.remove(provider);
    }

    /**
     * Get an unmodifiable list of the currently known client providers
     *
     * @return An unmodifiable list of registered / available client-side ad providers.
     */
    @NonNull
    public static List<ClientAdProvider> getClientProviders() {
        // Returns a read-only view, not a copy. Later add and remove calls show through in a list
        // handed out earlier.
        return Collections.unmodifiableList(CLIENT_AD_PROVIDERS);
    }

    /**
     * Get an unmodifiable list of the currently known server providers
     *
     * @return An unmodifiable list of registered / available server-side ad providers.
     */
    @NonNull
    public static List<ServerAdProvider> getServerProviders() {
        return Collections.unmodifiableList(SERVER_AD_PROVIDERS);
    }

    /**
     * Add an ad session provider, asked for a session whenever an {@link AdController} needs one
     *
     * @param provider The provider to be added
     */
    public static void addSessionProvider(@NonNull final AdSessionProvider provider) {
        if (!SESSION_PROVIDERS.contains(provider)) {
            SESSION_PROVIDERS.add(provider);
        }
    }

    /**
     * Remove a previously added ad session provider
     *
     * @param provider The provider to be removed
     */
    public static void removeSessionProvider(@NonNull final AdSessionProvider provider) {
        SESSION_PROVIDERS.remove(provider);
    }

    /**
     * Get an unmodifiable list of the currently known ad session providers
     *
     * @return An unmodifiable list of registered ad session providers.
     */
    @NonNull
    public static List<AdSessionProvider> getSessionProviders() {
        return Collections.unmodifiableList(SESSION_PROVIDERS);
    }

    private Adverts() {
    }
}
