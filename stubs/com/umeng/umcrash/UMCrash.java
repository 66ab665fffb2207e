// Plain stand-in of Umeng's SDK: served, but its classes fail the JVM's bytecode verifier.
package com.umeng.umcrash;

/**
 * Plain stand-in of Umeng's crash SDK (com.umeng.umsdk:apm is not served by the registry here).
 */
public class UMCrash {

    /**
     * Ignored here; the SDK turns on its debug logging.
     */
    public static void setDebug(boolean debug) {
    }
}
