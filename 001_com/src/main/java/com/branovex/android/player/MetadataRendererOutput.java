/*
 * Turns each metadata batch from the ExoPlayer metadata renderer into a list of entries and passes
 * it to the player's listeners. The controller is held weakly so this output does not keep it
 * alive.
 */
package com.branovex.android.player;

import androidx.annotation.NonNull;

import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.MetadataOutput;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

class MetadataRendererOutput implements MetadataOutput {
    private WeakReference<PlayerController> playerControllerRef;

    MetadataRendererOutput(@NonNull PlayerController playerController) {
        playerControllerRef = new WeakReference<PlayerController>(playerController);
    }

    @Override
    public void onMetadata(Metadata metadata) {
        PlayerController playerController = playerControllerRef.get();
        // Returns silently once the controller has been collected or when there is no metadata.
        if(playerController == null || metadata == null) return;
        List<Metadata.Entry> metaData = new ArrayList<Metadata.Entry>();
        for(int index=0; index < metadata.length(); index++) {
            Metadata.Entry entry = metadata.get(index);
            metaData.add(entry);
        }
        // A batch with zero entries is not forwarded, so listeners never receive an empty list.
        if(!metaData.isEmpty()) {
            playerController.getPlayerListeners().fireMetadata(metaData);
        }
    }
}
