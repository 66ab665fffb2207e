/*
 * Builds the parameter map for upload requests on top of UrlGenerator. Device, network and app
 * values come from ClientMetadata, the yaid and yuid identifiers from YaidUtil, and oaid from
 * OaidUtil. generateUrlParams runs initUrlString first, then one setter per value, each adding a
 * key through addParam, and returns the inherited params map. This subclass adds the yaid, yuid
 * and oaid keys and sends the SDK version under "nsv".
 */
package com.youdao.logstats.common;

import android.content.Context;

import com.youdao.oaidutil.OaidUtil;
import com.youdao.yaidutil.util.YaidUtil;

import java.util.Map;

public class YDUrlGenerator extends UrlGenerator {

    public YDUrlGenerator(Context context) {
        super(context);
    }

    @Override
    public Map<String, String> generateUrlParams() {
        // Runs ahead of every setter below, so each value is added after the base class has
        // prepared its parameter state.
        initUrlString();

        //request info
        setKeywords(mKeywords);

        ClientMetadata clientMetadata = ClientMetadata.getInstance(mContext);
        setSdkVersion(clientMetadata.getSdkVersion());
        setDeviceInfo(clientMetadata.getDeviceManufacturer(),
                clientMetadata.getDeviceModel(),
                clientMetadata.getDeviceProduct());
        setAUid(clientMetadata.getAuid());
        setTimezone(DateAndTime.getTimeZoneOffsetString());
        setOrientation(clientMetadata.getOrientationString());
        setDensity(clientMetadata.getDensity());
        // The operator string is read once and passed to both the MCC and MNC setters, so both
        // come from the same reading.
        String networkOperator = clientMetadata.getNetworkOperator();
        setMccCode(networkOperator);
        setMncCode(networkOperator);
        setIsoCountryCode(clientMetadata.getIsoCountryCode());
        setNetworkType(clientMetadata.getActiveNetworkType());
        setDetailNetworkType(clientMetadata.getActiveDetailNetworkType());
        setAppVersion(clientMetadata.getAppVersion());
        setPackage(clientMetadata.getPackageName());
        setAndroidSdkInfo(clientMetadata.getAndroidSdk());
        setScreen(clientMetadata.getScreen());
        setCid();
        setImei(clientMetadata.getImei());
        setDeviceId(clientMetadata.getDeviceId());
        setYaid(YaidUtil.getInstance().getYaid());
        setYuid(YaidUtil.getInstance().getYuid());

        // Added last, after the YaidUtil identifiers, just before the map is handed back.
        setOaid(OaidUtil.getOaid());
        return params;
    }

    private void setOaid(String oaid) {
        addParam("oaid", oaid);
    }

    private void setYuid(String yuid) {
        addParam("yuid", yuid);
    }

    private void setYaid(String yaid) {
        addParam("yaid", yaid);
    }

    /**
     * Replaces the base key for the SDK version, so the version from ClientMetadata goes out under
     * "nsv".
     */
    @Override
    protected void setSdkVersion(String version) {
        addParam("nsv", version);
    }
}
