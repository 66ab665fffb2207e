/*
 * Singleton snapshot of device, app and carrier facts taken once at construction: build fields,
 * app version, package, operator codes, country, Android ID, screen size and a persisted device
 * id. It also answers live queries for orientation, network type, density and the telephony id.
 * getInstance(Context) must run first, because the no-argument getInstance only returns the
 * existing instance and yields null before that. Static helpers read and write string preferences
 * in the file named after the package, the same file the constructor uses for the device id, and
 * writes are serialized on a shared lock.
 */
package com.youdao.logstats.common;

import static android.Manifest.permission.ACCESS_NETWORK_STATE;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.youdao.logstats.constant.Constant;
import com.youdao.logstats.util.DeviceUtils;
import com.youdao.logstats.util.Logcat;

/**
 * This class provides an integration between the caller and the device and OS, including data about
 * the device itself, its configuration (e.g. screen size, carrier information).
 */
public class ClientMetadata {
    public static final String TAG = "ClientMetadata";

    // Device orientation
    private static final String DEVICE_ORIENTATION_UNKNOWN = "u";
    /**
     * One-letter codes returned by getOrientationString; any other configuration value maps to
     * "u".
     */
    private static final String DEVICE_ORIENTATION_PORTRAIT = "p";
    private static final String DEVICE_ORIENTATION_LANDSCAPE = "l";
    private static final String DEVICE_ORIENTATION_SQUARE = "s";

    /**
     * Passed to fromAndroidNetworkType when there is no active network; it falls to the default
     * branch and maps to UNKNOWN.
     */
    private static final int UNKNOWN_NETWORK = -1;

    private static final String SHA_PREFIX = "sha:";
    private static final String IFA_PREFIX = "ifa:";

    /**
     * The numeric ids are what callers send: toString returns the id, so WIFI prints as "2", which
     * UrlGenerator.setNetworkType relies on.
     */
    public static enum YouDaoNetworkType {
        UNKNOWN(0),
        ETHERNET(1),
        WIFI(2),
        MOBILE(3);

        private final int mId;

        private YouDaoNetworkType(int id) {
            mId = id;
        }

        @Override
        public String toString() {
            return Integer.toString(mId);
        }

        /**
         * All mobile variants (DUN, HIPRI, MMS, SUPL) collapse into MOBILE; any type not listed
         * becomes UNKNOWN.
         */
        private static ClientMetadata.YouDaoNetworkType fromAndroidNetworkType(int androidNetworkType) {
            switch (androidNetworkType) {
                case ConnectivityManager.TYPE_MOBILE:
                case ConnectivityManager.TYPE_MOBILE_DUN:
                case ConnectivityManager.TYPE_MOBILE_HIPRI:
                case ConnectivityManager.TYPE_MOBILE_MMS:
                case ConnectivityManager.TYPE_MOBILE_SUPL:
                    return MOBILE;
                case ConnectivityManager.TYPE_WIFI:
                    return WIFI;
                case ConnectivityManager.TYPE_ETHERNET:
                    return ETHERNET;
                default:
                    return UNKNOWN;
            }
        }
    }

    private final Context mContext;
    private final ConnectivityManager mConnectivityManager;
    private final String mDeviceManufacturer;
    private final String mDeviceModel;
    private final String mDeviceProduct;
    private final String mSdkVersion;
    private final String mAppVersion;
    private final String packageName;
    private String androidSdk;
    private String mNetworkOperator;
    private String mIsoCountryCode;
    private String mNetworkOperatorName;
    private String mAUid;
    private String mScreen;
    private String mDeviceId;
    
    private final SharedPreferences mPrefs;

    /**
     * volatile lets the double-checked locking in getInstance publish a fully constructed instance
     * to other threads.
     */
    private static volatile ClientMetadata sInstance;

    /**
     * Serializes preference writes in innerSetSharedPref; reads do not take this lock.
     */
    static Object lockForPrefsUpdate = new Object();

    private ClientMetadata(@NonNull Context context) {
        // Build.VERSION.SDK is the API level as text, so an API 29 device running release 10 gives
        // "Android 29,10".
        androidSdk = "Android " + Build.VERSION.SDK + "," + Build.VERSION.RELEASE;
        mContext = context.getApplicationContext();
        // Same preferences file that innerGetSharedPref and innerSetSharedPref open by package
        // name, so values are shared across them.
        mPrefs =mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);
        mConnectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        mDeviceManufacturer = Build.MANUFACTURER;
        mDeviceModel = Build.MODEL;
        mDeviceProduct = Build.PRODUCT;

        mSdkVersion = Constant.SDK_VERSION;
        mAppVersion = getAppVersionFromContext(mContext);
        packageName = getAppPackageNameFromContext(mContext);

        TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        mNetworkOperator = telephonyManager.getNetworkOperator();
        // On a CDMA phone with a ready SIM, the SIM operator replaces the network operator;
        // UrlGenerator.getNetworkOperator applies the same rule.
        if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA && telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
            mNetworkOperator = telephonyManager.getSimOperator();
        }
        mIsoCountryCode = telephonyManager.getNetworkCountryIso();
        // Only the operator name is guarded against SecurityException; a denial there leaves it
        // null.
        try {
            mNetworkOperatorName = telephonyManager.getNetworkOperatorName();
        } catch (SecurityException e) {
            mNetworkOperatorName = null;
        }

        mAUid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Width and height in pixels joined by a comma, for example "1080,1920"; it stays null if
        // no metrics are returned.
        if (displayMetrics != null) mScreen = displayMetrics.widthPixels + "," + displayMetrics.heightPixels;

        // Starts as an empty string so a SecurityException below leaves "" rather than null.
        mDeviceId = "";
        try {
            // The id is produced once by DeviceUtils and stored, so later instances and launches
            // reuse it; apply writes it in the background.
            String storedDeviceId = mPrefs.getString(Constant.YDSTATS_DEVICE_ID, "");
            if (TextUtils.isEmpty(storedDeviceId)) {
                storedDeviceId = DeviceUtils.getDevicesId(mContext);
                mPrefs.edit().putString(Constant.YDSTATS_DEVICE_ID, storedDeviceId).apply();
            }
            mDeviceId = storedDeviceId;
        } catch (SecurityException e) {

        }


    }

    /**
     * Only the first call's context is used; later contexts are ignored once the instance exists.
     */
    public static ClientMetadata getInstance(@NonNull final Context context) {
        if (sInstance == null) {
            synchronized (ClientMetadata.class) {
                if (sInstance == null) sInstance = new ClientMetadata(context);
            }
        }
        return sInstance;
    }

    public static ClientMetadata getInstance() {
        // Never creates the instance, so it returns null until getInstance(Context) has run.
        if (sInstance == null) synchronized (ClientMetadata.class) {
        }
        return sInstance;
    }

    @NonNull
    public String getSharedPref(String key, String defaultValue) {
        // "unknowned" is returned only when no context is held; otherwise the stored value or
        // defaultValue comes back.
        String value = "unknowned";
        if (mContext != null) {
            value = innerGetSharedPref(mContext, key, defaultValue);
        }
        return value;
    }

    @NonNull
    public String getManifestField(@NonNull final String key) {
        String value = "unknowned";
        if (mContext != null) {
            value = innerGetManifestField(mContext, key);
        }
        return value;
    }

    @NonNull
    private static String innerGetManifestField(@NonNull final Context context, @NonNull final String key) {
        String keyValue = "unknowned";
        try {
            final String pkgName = getAppPackageNameFromContext(context);
            final Bundle metaData = context.getPackageManager().getApplicationInfo(pkgName, PackageManager.GET_META_DATA).metaData;
            if (metaData != null) keyValue = metaData.getString(key);
            Log.d(TAG, "reading packageName=" + pkgName + " key=" + key + " ret=" + keyValue);
        } catch (PackageManager.NameNotFoundException e) {}
        return keyValue;
    }

    @NonNull
    private static String innerGetManifestField(@NonNull final Context context, @NonNull final String packageName, @NonNull final String key) {
        String keyValue = "unknowned";
        try {
            final Bundle metaData = context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA).metaData;
            if (metaData != null) keyValue = metaData.getString(key);
        } catch (PackageManager.NameNotFoundException e) {}
        return keyValue;
    }

    public static void innerSetSharedPref(@NonNull Context context,@NonNull String key,@NonNull String value) {
        // The lock only orders edits made through this method; apply still writes to disk
        // asynchronously.
        synchronized(lockForPrefsUpdate) {
            final SharedPreferences pref = context.getSharedPreferences(context.getPackageName(),Context.MODE_PRIVATE);
            pref.edit().putString(key,value).apply();
        }
    }

    public static String innerGetSharedPref(@NonNull Context context,@NonNull String key,String defaultValue) {
        final SharedPreferences pref = context.getSharedPreferences(context.getPackageName(),Context.MODE_PRIVATE);
        return pref.getString(key,defaultValue);
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    public void setSharedPref(String key, String value) {
        if (mContext != null) {
            innerSetSharedPref(mContext, key, value);
        }
    }

    private static String getAppPackageNameFromContext(@NonNull final Context context) {
        // Returns null if the package name cannot be read.
        try {
            return context.getPackageName();
        } catch (final Exception e) {
            Logcat.d(TAG, "Failed to retrieve PackageInfo#versionName.");
        }
        return null;
    }

    private static String getAppVersionFromContext(@NonNull final Context context) {
        try {
            String packageName = context.getPackageName();
            return context.getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (final Exception e) {
            Logcat.d(TAG, "Failed to retrieve PackageInfo#versionName.");
        }
        return null;
    }

    // Device orientations

    @NonNull
    public String getOrientationString() {
        // Read on each call, so it follows the current configuration.
        int orientation = mContext.getResources().getConfiguration().orientation;
        return orientation == Configuration.ORIENTATION_PORTRAIT ?
                DEVICE_ORIENTATION_PORTRAIT : orientation == Configuration.ORIENTATION_LANDSCAPE ?
                DEVICE_ORIENTATION_LANDSCAPE : orientation == Configuration.ORIENTATION_SQUARE ?
                DEVICE_ORIENTATION_SQUARE : DEVICE_ORIENTATION_UNKNOWN;
    }

    // Connectivity

    /**
     * Gets the active YOUDAO_NETWORK_TYPE of the device.
     * @return YOUDAO_NETWORK_TYPE.
     */
    @NonNull
    public ClientMetadata.YouDaoNetworkType getActiveNetworkType() {
        // Without ACCESS_NETWORK_STATE the result is UNKNOWN and ConnectivityManager is not
        // queried.
        if (mContext.checkCallingOrSelfPermission(ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED) {
            final NetworkInfo network = mConnectivityManager.getActiveNetworkInfo();
            int activeNetworkType = UNKNOWN_NETWORK;
            if (network != null) {
                activeNetworkType = network.getType();
            }
            return ClientMetadata.YouDaoNetworkType.fromAndroidNetworkType(activeNetworkType);
        }

        return ClientMetadata.YouDaoNetworkType.UNKNOWN;
    }

    @NonNull
    public String getImei() {
        // Queried on each call, not cached; a missing telephony service or a SecurityException
        // gives "".
        try {
            TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) return telephonyManager.getDeviceId();
            else return "";
        } catch (SecurityException e) {
            return "";
        }
    }

    /**
     * Gets the detailed active network type of the device.
     * @return the mobile network subtype, or -1 when not on a mobile network.
     */
    public int getActiveDetailNetworkType() {
        // Returns -1 without the permission, with no active network, or on a non-mobile network.
        if (mContext.checkCallingOrSelfPermission(ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) return UNKNOWN_NETWORK;
        final NetworkInfo network = mConnectivityManager.getActiveNetworkInfo();
        final int androidNetworkType = network == null ? UNKNOWN_NETWORK : network.getType();
        final ClientMetadata.YouDaoNetworkType networkType = ClientMetadata.YouDaoNetworkType.fromAndroidNetworkType(androidNetworkType);
        if (networkType != ClientMetadata.YouDaoNetworkType.MOBILE) return UNKNOWN_NETWORK;
        // network is non-null here, because a null network maps to UNKNOWN and returns above; the
        // subtype is a TelephonyManager network type, for example 13 for LTE.
        return network.getSubtype();
    }

    // Device Metrics

    public float getDensity() {
        // Read live, unlike mScreen, which is captured once at construction.
        return  mContext.getResources().getDisplayMetrics().density;
    }

    // Network operator

    @NonNull
    public String getNetworkOperator() {
        // Captured at construction, so a later SIM or network change does not show here.
        return mNetworkOperator;
    }

    @NonNull
    public String getIsoCountryCode() {
        return mIsoCountryCode;
    }

    public String getNetworkOperatorName() {
        return mNetworkOperatorName;
    }

    public String getAndroidSdk() {
        return androidSdk;
    }

    public String getAuid() {
        return mAUid;
    }

    public String getScreen(){
        return mScreen;
    }

    @NonNull
    public String getDeviceManufacturer() {
        return mDeviceManufacturer;
    }

    @NonNull
    public String getDeviceModel() {
        return mDeviceModel;
    }

    @NonNull
    public String getDeviceProduct() {
        return mDeviceProduct;
    }

    @NonNull
    public String getSdkVersion() {
        return mSdkVersion;
    }

    @Nullable
    public String getAppVersion() {
        return mAppVersion;
    }

    @NonNull
    public String getPackageName() {
        return packageName;
    }

    @VisibleForTesting
    public static synchronized void clearForTesting() {
        sInstance = null;
    }
}
