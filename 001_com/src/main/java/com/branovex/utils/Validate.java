package com.branovex.utils;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.exoplayer2.util.Util;

import java.util.Set;

/**
 * A class which provides validation utilities. These utilities are meant to
 * decrease the number of lines of code in validation phases and provide a
 * collection of utility methods for performing those validations.
 */
public class Validate {

  private Validate() {
  }

  /**
   * <p>
   * Validate that an argument is not {@code null}; otherwise throwing an exception.
   * </p>
   *
   * <pre>
   *  Validate.notNull(myObject);
   * </pre>
   *
   * <p>The message of the exception is &quot;The validated object is
   * null&quot;.</p>
   *
   * @param object the object to check is not null
   * @throws IllegalArgumentException if the object is {@code null}
   */
  public static void notNull(final Object object) {
    Validate.notNull(object, "The validated object is null");
  }

  /**
   * <p>
   * Validate that an argument is not {@code null}; otherwise throwing an exception with the specified message.
   * </p>
   *
   * <pre>
   *  Validate.notNull(myObject, "The object must not be null");
   * </pre>
   *
   * @param object the object to check is not null
   * @param message the exception message if invalid
   * @throws IllegalArgumentException if the object is {@code null}
   */
  public static void notNull(final Object object, final String message) {
    if (object == null) {
      throw new IllegalArgumentException(message);
    }
  }

  /**
   * <p>
   * Validate that the argument condition is {@code true}; otherwise
   * throwing an exception with the specified message. This method is useful when
   * validating according to an arbitrary boolean expression, such as validating a
   * primitive number or using your own custom validation expression.
   * </p>
   *
   * <pre>
   * Validate.isTrue(i &gt; 0, "The value must be greater than zero");
   * </pre>
   *
   * @param expression the boolean expression to check
   * @param message the exception message if invalid
   * @throws IllegalArgumentException if expression is {@code false}
   */
  public static void isTrue(final boolean expression, final String message) {
    if (expression == false) {
      throw new IllegalArgumentException(message);
    }
  }


  /**
   * Compares two bundle, similar to {@link java.util.Map#equals(Object)} this however checks that two bundles
   * are deeply equal, meaning it will also inspect if any of the bundles values hold bundles and compare these too.
   *
   * @param b1 One bundle to compare
   * @param b2 Bundle to compare to
   * @return true if both bundles are deeply equal
   */
  public static boolean areEqual(@Nullable Bundle b1, @Nullable Bundle b2) {
    // Identical references, including two nulls, count as equal.
    if ((b1 == null && b2 == null) || b1 == b2) {
      return true;
    }

    if ((b1 == null || b2 == null)) {
      return false;
    }

    Set<String> b1keys = b1.keySet();
    Set<String> b2keys = b2.keySet();

    // too keep things simple, we require that we have all keys
    if (b1keys.size() != b2keys.size() || !b1keys.containsAll(b2keys)) {
      return false;
    }

    for (String key : b1keys) {
      Object o1 = b1.get(key);
      Object o2 = b2.get(key);
      // Check if both values are of type bundle
      if (o1 instanceof Bundle && o2 instanceof Bundle) {
        // If they are both of type bundle then check if they are deep equal
        // if they are not we can also just quit here
        if (!areEqual((Bundle) o1, (Bundle) o2)) {
          return false;
        }
      } else {
        // The default equal algorithm, same as in ExoPlayer
        if (!Util.areEqual(o1, o2)) {
          return false;
        }
      }
    }

    // if we reached here, we know that both maps are of the same size and all keys have deep equal values.
    return true;
  }

  /**
   * @param t the throwable to inspect, may be null.
   * @param cl the type to look for.
   * @return t or the first of its causes that is of type cl, or null if there is none.
   */
  @Nullable
  public static <T> T instanceOf(@Nullable Throwable t, @NonNull Class<T> cl) {
    // The search starts with t itself, then walks down the cause chain and returns the first
    // match.
    while (t != null) {
      if (cl.isInstance(t)) {
        return cl.cast(t);
      }
      Throwable next = t.getCause();
      // A throwable that reports itself as its own cause stops the walk, which would otherwise
      // loop forever.
      if (t == next) {
        break;
      }
      t = next;
    }
    return null;
  }
}
