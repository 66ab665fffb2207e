/*
 * Holds the binding-variable id table, which contains only _all with id 0.
 */
package com.youdao.u_course;

public class BR {
  public static final int _all = 0;
}
