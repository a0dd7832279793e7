package com.branovex.android.adverts;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.ViewGroup;

import com.branovex.android.player.IPlayerView;

/**
 * The provider interface implemented by each class implementing a certain adverts provider type.
 */
public interface AdSessionProvider {

    /**
     * @return The unique name of this provider. This name will be used to differentiate the provider
     * on the player side.
     */
    @NonNull
    String getName();

    /**
     * This method is called each time a advert session is created.
     *
     * @param context           The context that will be used during the session
     * @param adPlayerView      The view used to render playback of the ad
     * @param adOsdView         The view used to render the osd of the ad
     * @param contentPlayerView The view used to render the content playback
     * @return A ad session or null
     */
    @Nullable
    AdSession create(@NonNull Context context, @NonNull IPlayerView adPlayerView, @NonNull ViewGroup adOsdView,
                     @NonNull IPlayerView contentPlayerView);
}
