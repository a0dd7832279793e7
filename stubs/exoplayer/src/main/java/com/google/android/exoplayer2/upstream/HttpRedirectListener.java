// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.upstream;

import java.net.URL;

/** Fork: told about every HTTP redirect an HTTP data source follows. */
public interface HttpRedirectListener {

    void onRedirect(int responseCode, URL previousUrl, URL redirectedUrl);
}
