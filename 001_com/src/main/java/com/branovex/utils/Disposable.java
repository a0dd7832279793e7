package com.branovex.utils;

/**
 * dispose may be called more than once with no further effect. keep takes the object out of
 * automatic disposal.
 */
public interface Disposable {

  /**
   * If this method is called then the object should be kept alive and not disposed or must otherwise be manually disposed
   */
  void keep();

  /**
   * Disposes or cleans up the resources that were used by the disposable object.
   * Just recalling this method should have no additional effect.
   */
  void dispose();

}
