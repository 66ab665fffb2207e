/*
 * Exposes the app's custom permission name as a compile-time string constant.
 */
package com.youdao.u_course;

public final class Manifest {
  public static final class permission {
    public static final String MIPUSH_RECEIVE = "com.youdao.u_course.permission.MIPUSH_RECEIVE";
  }
}
