package com.ixsafen.sim_cpr;

/**
 * A data binding class.
 */
public class BR {
  /**
   * Field ids used by data binding; _all (0) refers to every bound property.
   */
  public static final int _all = 0;

  public static final int fragment = 1;

  public static final int presenter = 2;
}
