/*
 * Holds the file name of the wake-up module's database.
 */
package com.netease.wakeup;

public class WakeupConfig {
    public static final String DATABASE_NAME = "netease_wakeup.db";
}
