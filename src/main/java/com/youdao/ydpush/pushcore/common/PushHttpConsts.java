/*
 * Builds every push URL template from one host string. The static block sets a default host when
 * the class loads, so no template is ever null, and setHost rebuilds all six at once.
 */
package com.youdao.ydpush.pushcore.common;

/**
 * The app server's push URLs, as format templates whose arguments come in the order their callers
 * give them. The server's address is a setting: setHost, which runs and tests point at a server
 * on this machine (the placeholder host answers nothing).
 */
public class PushHttpConsts {

    /** imei, keyFrom */
    public static String REGISTER_URL_HANGYAN;
    /** keyFrom; the caller appends the common info */
    public static String GET_SIGNATURE_URL;
    /** token, imei, keyFrom; the caller may append "&logout=true" (so for the vendors below) */
    public static String REGISTER_URL_OPPO;
    /**
     * These three take the same three arguments, in the same order, as REGISTER_URL_OPPO.
     */
    public static String REGISTER_URL_HUAWEI;
    public static String REGISTER_URL_XIAOMI;
    public static String REGISTER_URL_VIVO;

    static {
        setHost("https://push-api.example");
    }

    /** Points every URL at the server, given as scheme://host[:port]. */
    public static void setHost(String host) {
        // Templates are plain format patterns, so formatting this one with 123 and app gives the
        // host followed by /push/hangyan/register?imei=123&keyfrom=app. Arguments are not
        // URL-encoded here, and a host ending in a slash would give a double slash.
        REGISTER_URL_HANGYAN = host + "/push/hangyan/register?imei=%s&keyfrom=%s";
        GET_SIGNATURE_URL = host + "/push/signature?keyfrom=%s";
        REGISTER_URL_OPPO = host + "/push/oppo/register?token=%s&imei=%s&keyfrom=%s";
        REGISTER_URL_HUAWEI = host + "/push/huawei/register?token=%s&imei=%s&keyfrom=%s";
        REGISTER_URL_XIAOMI = host + "/push/xiaomi/register?token=%s&imei=%s&keyfrom=%s";
        REGISTER_URL_VIVO = host + "/push/vivo/register?token=%s&imei=%s&keyfrom=%s";
    }
}
