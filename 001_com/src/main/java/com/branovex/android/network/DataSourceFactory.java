/*
 * Extends the ExoPlayer data source factory with mutable header and query parameter sets and a
 * create method that takes a request type; each implementation decides how the type is used.
 */
package com.branovex.android.network;

import androidx.annotation.NonNull;

import com.google.android.exoplayer2.upstream.DataSource;

import java.util.Map;

public interface DataSourceFactory extends DataSource.Factory {

    void addHeaderParameter(@NonNull String key,
                                          @NonNull String value);
    void clearHeaderParameters();

    void addQueryParameter(@NonNull String key,
                                         @NonNull String value);
    void clearQueryParameters();

    @NonNull
    Map<String, String> getHeaderParameter();

    @NonNull
    Map<String, String> getQueryParameter();

    DataSource createDataSource(int requestType);
}
