/*
 * Declares a single public int constant, _all, with value zero.
 */
package com.youdao.ydpush.pushcore;

public class BR {
    public static final int _all = 0;
}
