/*
 * Empty public class with only a no-argument constructor and no members.
 */
package com.youdao.u_course;

public class DataBindingInfo {
    public DataBindingInfo() {
    }
}
