// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.database;

import android.database.sqlite.SQLiteDatabase;

/** Gives the database that caches and download indexes keep their tables in. */
public interface DatabaseProvider {

    SQLiteDatabase getWritableDatabase();

    SQLiteDatabase getReadableDatabase();
}
