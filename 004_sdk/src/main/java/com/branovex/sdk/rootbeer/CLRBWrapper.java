/*
 * Wraps a RootBeer instance built from the given Context, with logging turned off, and passes root
 * checks through to it.
 */
package com.branovex.sdk.rootbeer;

import android.content.Context;

import androidx.annotation.NonNull;

import com.scottyab.rootbeer.RootBeer;

public class CLRBWrapper {

  @NonNull
  private final RootBeer rb;

  public CLRBWrapper(@NonNull Context ctx) {
    rb = new RootBeer(ctx);
    rb.setLogging(false);
  }

  public boolean isRooted() {
    return rb.isRooted();
  }
}
