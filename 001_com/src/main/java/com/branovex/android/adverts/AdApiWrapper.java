package com.branovex.android.adverts;

import androidx.annotation.Nullable;

/**
 * Helper class that passes through commands from clients to some targetted behavior
 */
public final class AdApiWrapper implements AdApi {

    /**
     * Null until setDelegate is called, and it can be set back to null to detach the target.
     */
    @Nullable
    private AdApi delegate;

    /**
     * Set a new delegate to handle ad commands
     *
     * @param delegate The delegate handling the commands
     */
    public void setDelegate(@Nullable AdApi delegate) {
        this.delegate = delegate;
    }

    @Override
    public void skipAd() {
        // With no delegate set, the command is dropped instead of failing.
        if (delegate != null) {
            delegate.skipAd();
        }
    }

    @Override
    public void clickthrough() {
        if (delegate != null) {
            delegate.clickthrough();
        }
    }
}
