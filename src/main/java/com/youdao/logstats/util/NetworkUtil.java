/*
 * Answers questions about the device's active connection and its local address. Every connection
 * check goes through getActiveNetworkInfo, so a missing ConnectivityManager or no active network
 * reads as offline or "unknown". getIpAddress reads the network interfaces directly and ignores
 * the context.
 */
package com.youdao.logstats.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

public class NetworkUtil {

    /**
     * Null when the connectivity service is missing or no network is active; each caller treats
     * null as not connected.
     */
    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        // Needs the ACCESS_NETWORK_STATE permission, as getActiveNetworkInfo does.
        return info != null && info.isConnected();
    }

    public static boolean isWiFi(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * "wifi", "2G", "3G", "4G" or "unknown"; never null.
     */
    public static String getNetworkClass(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        if (info == null || !info.isConnected()) {
            return "unknown";
        }
        // Ethernet is reported as "wifi" too.
        if (info.getType() == ConnectivityManager.TYPE_WIFI || info.getType() == ConnectivityManager.TYPE_ETHERNET) {
            return "wifi";
        }
        // Any other link that is neither Wi-Fi, Ethernet nor mobile, such as a VPN or Bluetooth,
        // is "unknown".
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return "unknown";
        }
        // Maps the mobile subtype to a generation; e.g. subtype HSPA falls in the second group and
        // returns "3G". Subtypes not listed here, newer ones included, return "unknown".
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return "2G";
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return "3G";
            case TelephonyManager.NETWORK_TYPE_LTE:
            // IWLAN, mobile service carried over Wi-Fi, is grouped with LTE.
            case TelephonyManager.NETWORK_TYPE_IWLAN:
                return "4G";
            default:
                return "unknown";
        }
    }

    /**
     * The first IPv4 address of this device that is not a loopback one, or "" when there is none.
     */
    public static String getIpAddress(Context context) {
        try {
            // getNetworkInterfaces can return null, which makes Collections.list throw; the catch
            // below turns that, and a SocketException, into "".
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    // IPv6 addresses are skipped; the first match in the system's interface order
                    // wins, so with several active interfaces the result depends on that order.
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            Logcat.d("NetworkUtil", "no ip address: " + e);
        }
        return "";
    }
}
