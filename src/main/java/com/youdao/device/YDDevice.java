/*
 * Static device helpers that resolve and keep a device identifier, read Wi-Fi and connectivity
 * state, and convert between dp, sp and pixels using display metrics. An identifier lookup passes
 * from getIMEI(Context) through the File overload, which may open a stream, into the InputStream
 * overload. That overload first asks the nested preferences helper, then the telephony service,
 * and falls back to a random UUID. The result is cached in a static field so later calls skip
 * preferences and telephony, while the preferences file also keeps a flag saying whether the
 * stored value has been hashed.
 */
package com.youdao.device;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;
import androidx.core.content.PermissionChecker;

import com.youdao.tools.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.UUID;

public class YDDevice {
	
	/**
	 * Process-wide cache of the resolved identifier; once it is non-null, the File overload
	 * returns it without touching preferences or telephony.
	 */
	private static String mIMEI;
	
	public static String getIMEI(final Context context){
		// Passing no file means the stream overload always receives a null stream.
		return getIMEI(context,(File) null);
	}
	
	public static String getIMEI(final Context context,final File file){
		// Only the first call does any work; a stream is opened only for a non-null, readable
		// file, and a failure to open it just leaves the stream null.
		if(mIMEI==null){
			FileInputStream fins=null;
			if (file != null) {
				try {
					if (file.canRead()) {
						fins=new FileInputStream(file);
					}
				} catch (Exception e) {
					
				}
			}
			mIMEI=getIMEI(context, fins);
			// The stream is opened and closed here, so the stream overload must not close it.
			if (fins != null) {
				try {
					fins.close();
				} catch (IOException e) {
				}
			}
		}
		return mIMEI;
	}
	
	public static String getIMEI(final Context context,final InputStream white){
		
		// Lookup order: stored preference value, then telephony device id, then a random UUID; a
		// stored value skips telephony entirely.
		String deviceId=PrefsUtil.getIMEI(context, null);
		if (TextUtils.isEmpty(deviceId)) {
			try {
				// Both checks must pass; PermissionChecker also reports a permission denied
				// through app ops, which the plain compat check does not.
				if (ContextCompat.checkSelfPermission(context,
						Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
						&& PermissionChecker.checkSelfPermission(context,
								Manifest.permission.READ_PHONE_STATE) == PermissionChecker.PERMISSION_GRANTED) {
					TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
					deviceId = tm.getDeviceId();
					// getDeviceId can return null or empty, for example on devices without
					// telephony, so a UUID is used instead.
					if (TextUtils.isEmpty(deviceId)) {
						deviceId = UUID.randomUUID().toString();
					}
				} else {
					deviceId = UUID.randomUUID().toString();
				}
			} catch (Exception e) {
				// Any exception from the telephony path, such as a SecurityException, also ends in
				// a fresh UUID.
				deviceId=UUID.randomUUID().toString();
				e.printStackTrace();
			}
		}
		// Only a 15-character id is hashed and sets the flag; a 36-character UUID is stored
		// unchanged, the flag stays false, and each later call rewrites the same value. Once the
		// flag is set, the preference is never rewritten here.
		if (!PrefsUtil.isChecked(context)) {
			// a raw 15-digit IMEI is stored only as its MD5 form
			if (deviceId != null && deviceId.length() == 15) {
				deviceId=StringUtils.convertToMD5Format(deviceId);
				PrefsUtil.setChecked(context);
			}
			PrefsUtil.setIMEI(context, deviceId);
		}
		// The static cache is set here too, so direct calls to this overload also feed later
		// File-overload calls.
		mIMEI=deviceId;
		return mIMEI;
	}
	
	/**
	 * Scans the stream line by line for a case-insensitive match; returns false for null inputs,
	 * no match or a read error, and closing the reader in finally also closes the given stream.
	 */
	private static boolean checkIMEI(String imei,InputStream inputStream){
		if (imei!=null&&inputStream!=null) {
			BufferedReader reader=null;
			String key=null;
			try {
				reader=new BufferedReader(new InputStreamReader(inputStream));
				while ((key=reader.readLine())!=null) {
					if (imei.equalsIgnoreCase(key)) {
						return true;
					}
				}
			} catch (Exception e) {

			}finally {
				if (reader!=null) {
					try {
						reader.close();
					} catch (IOException e) {
					}
				}
			}
		}
		return false;
	}
	
	public static WifiInfo getWifiInfo(final Context context){
		final WifiManager wifiManager=(WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		// A null result is treated by the callers below as no Wi-Fi information.
		return wifiManager.getConnectionInfo();
	}
	
	public static String getSSID(final Context context){
		final WifiInfo info=getWifiInfo(context);
		if (info!=null) {
			return info.getSSID();
		}
		return null;
	}
	
	public static String getMacAddress(final Context context){
		final WifiInfo info=getWifiInfo(context);
		if (info!=null) {
			return info.getMacAddress();
		}
		return null;
	}
	
	public static NetworkInfo getNetworkInfo(final Context context){
		final ConnectivityManager conMan=(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return conMan.getActiveNetworkInfo();
	}
	
	public static boolean isWifiConnected(final Context context){
		final NetworkInfo  networkInfo=getNetworkInfo(context);
		// A Wi-Fi network that is still connecting counts as connected here, while
		// isNetworkConnected needs a finished connection.
		if (networkInfo!=null&&(networkInfo.isConnected()||networkInfo.getState()==NetworkInfo.State.CONNECTING)&&networkInfo.getType()==ConnectivityManager.TYPE_WIFI) {
			return true;
		}
		return false;
	}
	
	public static boolean isNetworkConnected(final Context context){
		final NetworkInfo info=getNetworkInfo(context);
		if (info!=null) {
			return info.isConnected();
		}
		return false;
	}
	
	public static int getRotation(final Context context){
		final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        // Below FROYO only the older getOrientation exists; both return the display's rotation
        // value.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            return display.getOrientation();
        } else {
            return display.getRotation();
        }
	}
	
	/**
	 * Reads the default display's metrics; the unit converters below use the resources' metrics
	 * instead.
	 */
	public static DisplayMetrics getDefaultDisplayMetrics(final Context context){
		final DisplayMetrics metrics=new DisplayMetrics();
		final WindowManager wm=(WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics);
		return metrics;
	}
	
	public static DisplayMetrics getResourceDisplayMetrics(final Context context){
		return context.getResources().getDisplayMetrics();
	}
	
    public static int dip2px(final Context context, final float dpValue) {
        final float scale = getResourceDisplayMetrics(context).density;
        // Adding 0.5 before the int cast rounds to nearest for non-negative values: 3dp at density
        // 1.5 gives 4.5 + 0.5 = 5.0, so 5px.
        return (int) (dpValue * scale + 0.5f);
    }
 
    public static int px2dip(final Context context, final float pxValue) {
        final float scale = getResourceDisplayMetrics(context).density;
        // 5px at density 1.5 gives 3.33 + 0.5 = 3.83, truncated to 3dp.
        return (int) (pxValue / scale + 0.5f);
    }
    
    public static int sp2px(final Context context,final float spValue){
    	// scaledDensity includes the user's font scale, so the result follows text-size settings.
    	final float scale = getResourceDisplayMetrics(context).scaledDensity;
        return (int) (spValue * scale + 0.5f);
    }
    
    public static float px2sp(final Context context,final float pxValue){
    	// Unlike the other converters, the result is left unrounded.
    	return pxValue/getResourceDisplayMetrics(context).scaledDensity;
    }
    
    /**
     * Caches one SharedPreferences instance under a fixed file name; writes use commit, so they
     * finish before the setters return.
     */
    static class PrefsUtil {
    	private static volatile SharedPreferences mPrefs;
    	private final static String mNameSpace="yddevice";
    	private final static String TYPE_IMEI="imei";
    	private final static String TYPE_ENCRYPT="imei_Encrypted";
    	
    	private PrefsUtil(){
    		
    	}
    	
    	private static SharedPreferences getSharedPreferences(final Context context){
    		if(mPrefs == null){
    			// The application context is used so the cached instance does not depend on the
    			// caller's component.
    			mPrefs = context.getApplicationContext().getSharedPreferences(mNameSpace, Context.MODE_PRIVATE);
    		}
    		return mPrefs;
    	}
    	
    	public static String getIMEI(final Context context,String defValue){
    		return getSharedPreferences(context).getString(TYPE_IMEI, defValue);
    	}
    	
    	public static void setIMEI(final Context context,String value){
    		getSharedPreferences(context).edit().putString(TYPE_IMEI, value).commit();
    	}
    	
    	public static boolean isChecked(final Context context){
    		return getSharedPreferences(context).getBoolean(TYPE_ENCRYPT, false);
    	}
    	
    	public static void setChecked(final Context context){
    		getSharedPreferences(context).edit().putBoolean(TYPE_ENCRYPT, true).commit();
    	}
    	
    }

}
