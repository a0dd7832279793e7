/*
 * Checked video decoder error, built with or without a cause; both constructors are
 * package-private, so only classes in this package create it.
 */
package com.branovex.android.hybridads;

import com.google.android.exoplayer2.video.VideoDecoderException;

public class AdNativeVideoDecoderException extends VideoDecoderException {


    AdNativeVideoDecoderException(String message){
        super(message);
    }

    AdNativeVideoDecoderException(String message, Throwable cause){ super(message,cause); }


}
