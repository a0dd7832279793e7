package com.branovex.android.player;

import androidx.annotation.NonNull;

import com.google.android.exoplayer2.metadata.Metadata;

import java.util.List;

/**
 * Metadata listener interface to receive player metadata callbacks, e.g. ID3 metadata
 */
public interface MetadataListener {

    /**
     * Delivers player metadata.
     *
     * @param metadata The player metadata. Multiple metadata can be available at once.
     */
    void onMetadata(@NonNull List<Metadata.Entry> metadata);
}
