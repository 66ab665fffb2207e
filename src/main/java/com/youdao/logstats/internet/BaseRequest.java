/*
 * Describes what Network needs to send one request; getTimeoutMs serves as both the connect and
 * the read timeout.
 */
package com.youdao.logstats.internet;

import java.util.Map;

/**
 * One form POST: where it goes, its headers and fields, and how long to wait.
 */
public abstract class BaseRequest {

    public abstract String getURL();

    public abstract Map<String, String> getHeaders();

    public abstract Map<String, String> getParams();

    public abstract int getTimeoutMs();
}
