/*
 * Playlist of PlayerConfig items with editing (add, insert, remove, swap), queries for the current
 * item, index and size, open methods that take Parcelable sources, and navigation between items.
 * The current item and each navigation result may be null.
 */
package com.branovex.android.player;

import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

/**
 * Provides access to the playlist.
 */
public interface Playlist {

    void addItem(@NonNull PlayerConfig src);

    void addItem(int index, @NonNull PlayerConfig src);

    void removeItem(@NonNull PlayerConfig src);

    void swap(@NonNull PlayerConfig src1, @NonNull PlayerConfig src2);

    @Nullable
    PlayerConfig getCurrentItem();

    List<PlayerConfig> getPlaylist();

    int getSize();

    int getCurrentItemIndex();

    /**
     * open takes Parcelable sources rather than PlayerConfig, as varargs or a list, each with or
     * without an int index.
     */
    void open(@NonNull Parcelable... src);

    void open(int index, @NonNull Parcelable... src);

    void open(@NonNull List<? extends Parcelable> src);

    void open(int index, @NonNull List<? extends Parcelable> src);

    @Nullable
    PlayerConfig nextItem();

    @Nullable
    PlayerConfig playItem(int index);

    @Nullable
    PlayerConfig previousItem();

}
