package com.branovex.sdk.vimond;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;
import java.util.Map;

/**
 * Receives the answer to each Vimond event request. Status -1 means no response was received.
 */
public interface VimondCallback {

    void onVimondResponse(int httpStatusCode, @NonNull Map<String, List<String>> headers, @Nullable String body);
}
