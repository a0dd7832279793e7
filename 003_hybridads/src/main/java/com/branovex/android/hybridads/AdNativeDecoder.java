/*
 * Decoder type with no state: its constructor and setSurface take arguments and do nothing with
 * them.
 */
package com.branovex.android.hybridads;

import android.content.Context;
import android.view.Surface;

public class AdNativeDecoder {

    public AdNativeDecoder(Context context) {}

    public void setSurface(Surface mSurface) {}
}
