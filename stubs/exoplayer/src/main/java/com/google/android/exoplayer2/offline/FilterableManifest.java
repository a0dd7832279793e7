// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.offline;

/** A manifest whose streams can be filtered; the SDK only names the type. */
public interface FilterableManifest<T> {
}
