/*
 * Extension point for adding views to a player view. Each plugin creates a component that reports
 * an identifying class and an elevation, and attaches its views to the PlayerView.
 * SingleViewPlayerViewComponent covers the one-view case: it creates its view lazily on first
 * attach, reuses it afterwards, sets its id and leaves placement to the subclass.
 */
package com.branovex.android.player;

import android.view.View;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.logutils.Log;

import java.util.Collection;
import java.util.Collections;

public interface PlayerViewPlugin {

    @NonNull
    PlayerViewComponent create();

    interface PlayerViewComponent {
        /**
         * Ordered subtitles below thumbnails below debug, beside getViewElevation.
         */
        int POSITION_SUBTITLES = 0;
        int POSITION_THUMBNAILS = 100;
        int POSITION_DEBUG = 1000;

        /**
         * PlayerViewPluginProxy keeps only the first component for each non-null id.
         */
        @Nullable
        Class id();

        @NonNull
        Collection<? extends View> attachToPlayerView(@NonNull PlayerView playerView);

        int getViewElevation();
    }

    abstract class SingleViewPlayerViewComponent<ViewType extends View> implements PlayerViewComponent {
        @Nullable
        protected ViewType view;

        @Nullable
        @Override
        public Class id() {
            // The default id is the runtime subclass, so two instances of one subclass count as
            // duplicates.
            return getClass();
        }

        @NonNull
        @Override
        public Collection<? extends View> attachToPlayerView(@NonNull PlayerView playerView) {
            // The view from the first successful call is reused on every later call and passed to
            // attachView again.
            if (view == null) {
                this.view = createView(playerView);
            }
            // view stays null here, so the next attach calls createView again.
            if (view == null) {
                Log.w(getClass().getSimpleName(), "Could not create " + getGenericTypeName());
                return Collections.emptyList();
            }
            // setId runs on every attach, including for a reused view.
            view.setId(getViewId());
            attachView(playerView, view);

            return Collections.singletonList(this.view);
        }

        private String getGenericTypeName() {
            // getTypeParameters lists the runtime class's own type variables, not resolved
            // arguments. A concrete subclass extending SingleViewPlayerViewComponent<TextView> has
            // none, so the message says "view"; a generic subclass declared with T yields "T".
            if (this.getClass().getTypeParameters().length == 0) {
                return "view";
            }
            return this.getClass().getTypeParameters()[0].getName();
        }

        @Nullable
        public ViewType getView() {
            return view;
        }

        /**
         * Creates the view. If null is returned then {@link #attachView(PlayerView, View)} is not
         * called and nothing is attached to the {@link PlayerView}.
         */
        @Nullable
        protected abstract ViewType createView(@NonNull PlayerView playerView);

        protected abstract void attachView(@NonNull PlayerView playerView, @NonNull ViewType view);

        /**
         * Returns the view id of the view when attaching it to the PlayerView.
         * <p>
         * If unsure just return {@link View#NO_ID}.
         */
        @IdRes
        protected abstract int getViewId();
    }
}
