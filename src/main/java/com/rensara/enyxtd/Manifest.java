/*
 * Holds the custom push-message permission name as one compile-time string constant.
 */
package com.rensara.enyxtd;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.rensara.enyxtd.permission.C2D_MESSAGE";
  }
}
