/*
 * Exposes a Configuration orientation value; both base activities return their cached one.
 */
package com.youdao.u_course.view.base;

public interface OrientationCallBack {
    int getOrientation();
}
