/*
 * Describes the device's connection in plain strings, falling back to "none" or "" instead of
 * throwing.
 */
package com.netease.pushservice.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/** What the service reports of the device's network when it connects again. */
public class DeviceInfo {

	/** "wifi", "mobile" or "none". */
	public static String getNetworkType(Context context) {
		try {
			ConnectivityManager manager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = manager.getActiveNetworkInfo();
			if (info == null || !info.isConnected()) {
				return "none";
			}
			// Any connected type other than Wi-Fi, for example Ethernet, is reported as "mobile".
			return info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
		} catch (Exception e) {
			// Any failure, such as a missing network-state permission, reads as no network.
			return "none";
		}
	}

	/** The first IPv4 address of the device that is not a loopback, or "". */
	public static String getIp(Context context) {
		try {
			// Walks interfaces and addresses in the order the system lists them and skips IPv6
			// ones; a failure anywhere yields "".
			for (NetworkInterface face : Collections.list(NetworkInterface
					.getNetworkInterfaces())) {
				for (InetAddress address : Collections.list(face.getInetAddresses())) {
					if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
						return address.getHostAddress();
					}
				}
			}
		} catch (Exception e) {
			return "";
		}
		return "";
	}
}
