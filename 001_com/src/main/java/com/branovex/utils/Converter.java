/*
 * Converts a possibly null item of type S into a possibly null T.
 */
package com.branovex.utils;

import android.support.annotation.Nullable;

public interface Converter<S, T> {

    @Nullable
    T convert(@Nullable S item);
}
