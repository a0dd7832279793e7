package com.branovex.android.thumbs;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.network.RequestModifier;
import com.branovex.android.player.PlayerConfig;

import java.util.List;

/**
 * This class describes SDK components that hold a list of request modifiers and can be
 * extended.
 */
public abstract class ExtensibleSdkElement {
    @NonNull
    private final List<RequestModifier> requestModifiers;

    /**
     * The list is held, not copied: the caller's list and this element see each other's changes,
     * so it must be mutable.
     */
    public ExtensibleSdkElement(@NonNull List<RequestModifier> requestModifiers) {
        this.requestModifiers = requestModifiers;
    }

    public void addRequestModifier(@NonNull RequestModifier requestModifier) {
        // Duplicates are kept if the given list allows them; remove drops only the first
        // occurrence.
        requestModifiers.add(requestModifier);
    }

    public void removeRequestModifier(@NonNull RequestModifier requestModifier) {
        requestModifiers.remove(requestModifier);
    }

    /**
     * Returns null here; subclasses may override it to expose their config.
     */
    @Nullable
    public PlayerConfig getCurrentConfig() {
        return null;
    }

    /**
     * Defines the interface for an extension that adds support for an additional feature
     * to components of this type.
     * <p>
     * Extensions may call {@link ExtensibleSdkElement#addRequestModifier(RequestModifier)}
     * to modify requests.
     */
    public interface Extension {

        /**
         * @return the id of this extension
         */
        @NonNull
        Class id();

        /**
         * Called to prepare the extension for the given component.
         *
         * @param host the component that may be extended
         */
        void onPrepare(@NonNull ExtensibleSdkElement host);

        void onDestroy(@NonNull ExtensibleSdkElement host);
    }

    /**
     * Generic cleanup method. Clears all registered request modifiers.
     */
    @CallSuper
    protected void destroy() {
        // Overrides must call super so modifiers are cleared; this also empties the list passed to
        // the constructor.
        requestModifiers.clear();
    }
}
