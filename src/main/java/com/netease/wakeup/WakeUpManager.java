/*
 * Starts the push service of other apps, at most once a day each. init hands the work to a new
 * thread. wakeUp lists every service answering the push action and skips this app and any package
 * isPackageWakedUp reports. It starts the rest by explicit class name and records each success
 * with addPackageWakedUp.
 */
package com.netease.wakeup;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.netease.wakeup.db.WakeupDbHelper;
import com.netease.wakeup.utils.DebugLog;

/**
 * Wakes the push service of the other installed apps that carry it, each at most once a day: the
 * day of each package's last wake-up is kept in WakeupDbHelper.
 */
public class WakeUpManager {
    private static final String PUSH_SERVICE_ACTION = "netease.pomelo.push.dl.new.messageservice_V1";

    public static void setDebug(boolean debug) {
        DebugLog.setDebug(debug);
    }

    /** Runs on its own thread, as opening the database may wait. */
    public static void init(Context context) {
        // The application context outlives any activity passed in, so the thread holds on to no
        // screen.
        final Context appContext = context.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                wakeUp(appContext);
            }
        }, "WakeUpManager").start();
    }

    private static void wakeUp(Context context) {
        WakeupDbHelper db = WakeupDbHelper.getInstance(context);
        for (ResolveInfo info : context.getPackageManager().queryIntentServices(
                new Intent(PUSH_SERVICE_ACTION), 0)) {
            String packageName = info.serviceInfo.packageName;
            if (packageName.equals(context.getPackageName()) || db.isPackageWakedUp(packageName, 0)) {
                continue;
            }
            try {
                context.startService(new Intent(PUSH_SERVICE_ACTION)
                        .setClassName(packageName, info.serviceInfo.name));
                // Only successful starts are recorded, so a package whose start throws is tried
                // again on the next init.
                db.addPackageWakedUp(packageName);
                DebugLog.debug("woke up " + packageName);
            } catch (Exception e) {
                // startService can throw, for instance when the platform refuses a background
                // start; the loop then moves on to the next package.
                DebugLog.warn("wake up " + packageName + " failed:" + e);
            }
        }
    }
}
