/*
 * IOException wrapper that pulls HTTP details out of a download failure. The one-argument create
 * first takes a track type from a renderer stream error. The two-argument create then takes the
 * URI from an HttpDataSourceException, and the status code and body from an
 * InvalidResponseCodeException. Any detail it cannot find stays null, or -1 for the status code.
 */
package com.branovex.android.player.exceptions;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.utils.TrackTypeUtils;
import com.branovex.utils.Validate;
import com.google.android.exoplayer2.BaseRenderer;
import com.google.android.exoplayer2.upstream.HttpDataSource;

import java.io.IOException;

public class DownloadException extends IOException {


    private final int trackType;
    private final String customMessage;
    private final Uri uri;
    private final int statusCode;
    private final byte[] responseBody;

    /**
     * When Validate.instanceOf finds no RendererStreamException, the track type becomes -1.
     * Otherwise the ExoPlayer track type is converted through TrackTypeUtils.
     */
    public static @NonNull DownloadException create(@NonNull Throwable t) {
        final BaseRenderer.RendererStreamException e =
                Validate.instanceOf(t, BaseRenderer.RendererStreamException.class);
        if (e != null) {
            return create(TrackTypeUtils.convertExoTrackTypeToRendererTrackType(e.trackType), t);
        } else {
            return create(-1, t);
        }
    }

    public static @NonNull DownloadException create(int trackType, @NonNull Throwable t) {
        final HttpDataSource.HttpDataSourceException e1 =
                Validate.instanceOf(t, HttpDataSource.HttpDataSourceException.class);
        Uri uri = null;
        if (e1 != null) {
            uri = e1.dataSpec.uri;
        }
        final HttpDataSource.InvalidResponseCodeException e2 =
                Validate.instanceOf(t, HttpDataSource.InvalidResponseCodeException.class);
        // -1 means no HTTP status is known. It changes only when t yields an
        // InvalidResponseCodeException.
        int statusCode = -1;
        byte[] responseBody = null;
        if (e2 != null) {
            statusCode = e2.responseCode;
            responseBody = e2.responseBody;
        }
        String customMessage = null;
        // Both the URI and a status are needed here. For example, status 404 for uri u gives
        // "Response code 404 for uri u". Otherwise customMessage stays null and getMessage falls
        // back to the cause's message.
        if (uri != null && statusCode != -1) {
            customMessage = "Response code " + statusCode + " for uri " + uri;
        }
        return new DownloadException(trackType, customMessage, uri, statusCode, responseBody, t);
    }

    private DownloadException(int trackType, @Nullable String customMessage, @Nullable Uri uri, int statusCode, @Nullable byte[] responseBody, @NonNull Throwable c) {
        super(c.getMessage(), c);
        // The cause's stack trace replaces this wrapper's own, so logs point to where the download
        // failed rather than to create.
        setStackTrace(c.getStackTrace());
        this.trackType = trackType;
        this.customMessage = customMessage;
        this.uri = uri;
        this.statusCode = statusCode;
        this.responseBody = responseBody;
    }

    public @Nullable Uri getUri() {
        return uri;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public @Nullable byte[] getResponseBody() {
        return responseBody;
    }

    public int getTrackType() {
        return trackType;
    }

    @Override
    public String getMessage() {
        if (customMessage != null) {
            return customMessage;
        }
        return super.getMessage();
    }
}
