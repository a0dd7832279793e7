package com.branovex.android.tunerhal.aidl;

/**
 * Values of the tuner HAL's player service parameters.
 */
public final class ServiceParameters {

    /**
     * The content type of an ad played by an ad player instance, as asked for with
     * {@link IPlayerService#getPosition(int, int)}.
     */
    public static final int CONTENT_TYPE_AD = 1;

    private ServiceParameters() {
    }
}
