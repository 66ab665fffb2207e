/*
 * Checked exception that carries only a message string.
 */
package com.youdao.u_course.plugin.error;

public class MyFlutterException extends Exception {
    public MyFlutterException(String message) {
        super(message);
    }
}
