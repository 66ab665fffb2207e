/*
 * Carries one page-duration record, whose name, server, times and params line up with the columns
 * of the page-log table.
 */
package com.youdao.logstats.model;

import java.util.Map;

/**
 * One open or closed page or activity duration. An end time of 0 means it is still open.
 */
public class PageLog {
    private String pageName;
    /**
     * serverKey and logServer are separate fields with separate setters; only logServer has a
     * like-named column, LOG_SERVER.
     */
    private String serverKey;
    private String logServer;
    /**
     * Stored in an integer column, as endTime is.
     */
    private long startTime;
    private long endTime;
    /**
     * Stored in the text PARAMS column, so the map needs a text form to be saved.
     */
    private Map<String, String> params;
    /**
     * No page-table column holds this value.
     */
    private String pageStartCallStack;

    public String getPageName() {
        return pageName;
    }

    public void setPageName(String pageName) {
        this.pageName = pageName;
    }

    public String getServerKey() {
        return serverKey;
    }

    public void setServerKey(String serverKey) {
        this.serverKey = serverKey;
    }

    public void setLogServer(String logServer) {
        this.logServer = logServer;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public void setParams(Map<String, String> params) {
        this.params = params;
    }

    public String getPageStartCallStack() {
        return pageStartCallStack;
    }

    public void setPageStartCallStack(String pageStartCallStack) {
        this.pageStartCallStack = pageStartCallStack;
    }
}
