package com.belvania.fieldtrials;

/**
 * The binding-resource ids the data binding compiler generates for the app. The binding classes
 * use the variable ids as numbers; only _all (every property) is read by name.
 */
public class BR {
  public static final int _all = 0;
}
