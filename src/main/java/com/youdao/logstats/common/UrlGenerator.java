/*
 * Abstract builder that turns device, carrier, network and location facts into short query
 * parameters through addParam inherited from BaseUrlGenerator. The with* methods only store values
 * in fields, while the protected set* methods write parameters, so a subclass decides what is
 * added and in what order. The telephony and Wi-Fi managers are fetched once in the constructor.
 * setCid and setWifi read live cell and Wi-Fi state and add nothing when that fails.
 */
package com.youdao.logstats.common;

import android.content.Context;
import android.location.Location;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.youdao.logstats.util.Logcat;

public abstract class UrlGenerator extends BaseUrlGenerator {
    public static final String TAG = "AdUrlGenerator";

    /**
     * setCid compares the MNC against these: "00" and "01" take the GSM path, and every other MNC
     * takes the CDMA path.
     */
    public static final String MNC_CMCC = "00";
    public static final String MNC_CUCC = "01";
    public static final String MNC_CTCC = "03";

    protected Location mLocation;
    protected String mKeywords;
    protected String mAdUnitId;
    protected Context mContext;
    protected TelephonyManager mTelephonyManager;
    protected WifiManager mWifiManager;

    public UrlGenerator(Context context) {
        mContext = context;
        mTelephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        mWifiManager = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public UrlGenerator withAdUnitId(@Nullable String adUnitId) {
        mAdUnitId = adUnitId;
        return this;
    }

    public UrlGenerator withKeywords(@Nullable String keywords) {
        mKeywords = keywords;
        return this;
    }

    public UrlGenerator withLocation(@Nullable Location location) {
        mLocation = location;
        return this;
    }

    protected void setAdUnitId(@Nullable String adUnitId) {
        addParam("id", adUnitId);
    }

    protected void setSdkVersion(final String sdkVersion) {
        addParam("nv", sdkVersion);
    }

    protected void setKeywords(@Nullable String keywords) {
        addParam("q", keywords);
    }

    protected void setLocation(@Nullable Location location) {
        if (location != null) {
            // Latitude and longitude joined by a comma, such as "39.9,116.3"; accuracy is
            // truncated to whole meters.
            addParam("ll", location.getLatitude() + "," + location.getLongitude());
            addParam("lla", "" + (int) location.getAccuracy());
        }
    }

    protected void setTimezone(@NonNull String timezone) {
        addParam("z", timezone);
    }

    protected void setOrientation(@NonNull String orientation) {
        addParam("o", orientation);
    }

    protected void setDensity(float density) {
        // Written as float text, so a density of 2 becomes "2.0".
        addParam("sc_a", density + "");
    }

    protected void setMraidFlag(final boolean mraid) {
        if (mraid) {
            addParam("mr", "1");
        }
    }

    protected void setMccCode(@Nullable String networkOperator) {
        // The MCC is the first three characters, or fewer for short strings: "46001" gives mcc
        // "460" and mnc "01", "46" gives mcc "46" and mnc "", and a null operator gives "" for
        // both.
        addParam("mcc", networkOperator == null ? "" : networkOperator.substring(0, mccPortionLength(networkOperator)));
    }

    protected void setMncCode(@Nullable String networkOperator) {
        addParam("mnc", networkOperator == null ? "" : networkOperator.substring(mccPortionLength(networkOperator)));
    }

    protected void setIsoCountryCode(@Nullable String isoCountryCode) {
        addParam("iso", isoCountryCode);
    }

    protected void setCarrierName(@Nullable String carrierName) {
        addParam("cn", carrierName);
    }

    protected void setNetworkType(@NonNull ClientMetadata.YouDaoNetworkType networkType) {
        // Goes through the private overload, which sends the enum's numeric id.
        addParam("ct", networkType);
    }

    protected void setDetailNetworkType(int activeNetworkType) {
        addParam("dct", String.valueOf(activeNetworkType));
    }

    protected void setImei(@NonNull String imei) {
        addParam("imei", imei);
    }

    protected void setDeviceId(String did) {
        addParam("device_id", did);
    }

    private void addParam(String key, @NonNull ClientMetadata.YouDaoNetworkType networkType) {
        addParam(key, networkType.toString());
    }

    private int mccPortionLength(@NonNull String networkOperator) {
        // Caps the split at the string length so substring never runs past a short operator code.
        return Math.min(3, networkOperator.length());
    }

    protected String getNetworkOperator() {
        String networkOperator = mTelephonyManager.getNetworkOperator();

        if (mTelephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA
                && mTelephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
            networkOperator = mTelephonyManager.getSimOperator();
        }
        return networkOperator;
    }

    public void setWifi() {
        WifiInfo info;
        try {
            info = mWifiManager.getConnectionInfo();
        } catch (Exception e) {
            Logcat.d(TAG, "Unable to fectch connection wifi info");
            info = null;
        }
        if (info == null) return;

        // The MAC and SSID are joined by a comma, and a null SSID is sent as empty.
        addParam("wifi", "" + info.getMacAddress() + "," + ((info.getSSID() != null) ? info.getSSID() : ""));
    }

    public void setPackage(String name) {
        addParam("pkn", name);
    }

    /**
     * For MNC "00" or "01", reads the GSM LAC and cell id; otherwise reads the CDMA network id as
     * lac and the base station id divided by 16 as cid. Nothing is added if the cell location is
     * of the other type, and any exception is only logged.
     */
    public void setCid() {
        try {
            final String networkOperator = getNetworkOperator();
            final String mnc = networkOperator == null ? "" :networkOperator.substring(mccPortionLength(networkOperator));
            if (MNC_CMCC.equalsIgnoreCase(mnc) || MNC_CUCC.equalsIgnoreCase(mnc)) {
                if (mTelephonyManager.getCellLocation() instanceof GsmCellLocation) {
                    final GsmCellLocation loc = (GsmCellLocation) mTelephonyManager.getCellLocation();
                    if (loc == null) return;
                    final int lac = loc.getLac();
                    final int cid = loc.getCid();
                    addParam("lac", String.valueOf(lac));
                    addParam("cid", String.valueOf(cid));
                }
            } else {
                if (mTelephonyManager.getCellLocation() instanceof CdmaCellLocation) {
                    final CdmaCellLocation loc = (CdmaCellLocation) mTelephonyManager.getCellLocation();
                    if (loc == null) return;
                    final int lac = loc.getNetworkId();
                    // Integer division: base station id 4660 gives 291.
                    final int cid = loc.getBaseStationId() / 16;
                    addParam("lac", String.valueOf(lac));
                    addParam("cid", String.valueOf(cid));
                }
            }
        } catch (Exception e) {
            Logcat.w(TAG, "Getting pos id fails " + e);
        }
    }
}
