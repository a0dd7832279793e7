package com.branovex.android.settings;

/**
 * Class containing experimental flags.
 */
public final class ExperimentalFlags {

    /**
     * Off by default; a plain field, so writes from another thread need outside synchronization.
     */
    public boolean enableHlsInterstitials = false;
}
