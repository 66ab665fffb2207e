/*
 * Holds request headers, request parameters and a legacy-mode flag, each in a volatile field so
 * another thread sees a newly set value. The setters copy the input into a fresh ConcurrentHashMap
 * and swap it in rather than changing the current map.
 */
package com.youdao.logstats.model;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Server {
    private volatile Map<String, String> headers = new ConcurrentHashMap();
    private volatile Map<String, String> params = new ConcurrentHashMap();
    private volatile boolean isLegacyMode;


    public Server() {
    }

    public boolean isLegacyMode() {
        return this.isLegacyMode;
    }

    public void setLegacyMode(boolean legacyMode) {
        this.isLegacyMode = legacyMode;
    }

    @Deprecated
    public Server(String serverUrl) {
        this.params.put("server_url", serverUrl);
    }

    public Map<String, String> getHeaders() {
        return this.headers;
    }

    public void setHeaders(Map<String, String> headers) {
        Map<String, String> newHeaders = new ConcurrentHashMap();
        newHeaders.putAll(headers);
        this.headers = newHeaders;
    }

    public Map<String, String> getParams() {
        return this.params;
    }

    public void setParams(Map<String, String> serviceParams) {
        Map<String, String> params = new ConcurrentHashMap();
        // An existing server_url entry is copied first so it survives the replacement, and putAll
        // runs afterwards, so a server_url key in serviceParams wins. ConcurrentHashMap rejects
        // null keys and values, so a null entry throws.
        if (this.params.containsKey("server_url")) {
            params.put("server_url", this.params.get("server_url"));
        }

        params.putAll(serviceParams);
        this.params = params;
    }
}
