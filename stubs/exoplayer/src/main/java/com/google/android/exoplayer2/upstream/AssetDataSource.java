// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.upstream;

import android.content.Context;
import android.content.res.AssetManager;

import com.google.android.exoplayer2.C;

import java.io.EOFException;
import java.io.IOException;

/**
 * Reads an asset of the application, given as {@code asset:///path}, {@code file:///android_asset/path}
 * or a plain relative path.
 */
public final class AssetDataSource extends LocalDataSource<AssetDataSource.AssetDataSourceException> {

    /** Thrown when the asset cannot be opened or read. */
    public static final class AssetDataSourceException extends IOException {

        public AssetDataSourceException(IOException cause) {
            super(cause);
        }
    }

    private final AssetManager assetManager;

    public AssetDataSource(Context context) {
        super(/* earlyEndIsError= */ true);
        this.assetManager = context.getAssets();
    }

    @Override
    protected void openResource(DataSpec dataSpec) throws IOException {
        String path = dataSpec.uri.getPath() != null ? dataSpec.uri.getPath() : "";
        if (path.startsWith("/android_asset/")) {
            path = path.substring("/android_asset/".length());
        } else if (path.startsWith("/")) {
            path = path.substring(1);
        }
        inputStream = assetManager.open(path, AssetManager.ACCESS_RANDOM);
        long skipped = inputStream.skip(dataSpec.position);
        if (skipped < dataSpec.position) {
            throw new EOFException();
        }
        if (dataSpec.length != C.LENGTH_UNSET) {
            bytesRemaining = dataSpec.length;
        } else {
            int available = inputStream.available();
            // available() is only a lower bound in general; Integer.MAX_VALUE means "unknown".
            bytesRemaining = available == Integer.MAX_VALUE ? C.LENGTH_UNSET : available;
        }
    }

    @Override
    protected AssetDataSourceException wrap(IOException cause) {
        return new AssetDataSourceException(cause);
    }
}
