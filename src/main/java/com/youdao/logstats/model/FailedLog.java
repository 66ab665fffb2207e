/*
 * Holds one row of the failed-upload table: the batch content, its target server, how many logs it
 * carries, and its retry count and retry date.
 */
package com.youdao.logstats.model;

import java.util.Map;

/**
 * A batch of logs on its way to a server, kept in the failedLog table when an upload fails.
 */
public class FailedLog {
    /**
     * The row's autoincrement key; 0 until set.
     */
    private int id;
    private String logContent;
    private Server logServer;
    private int logCount;
    private int logRetryTimes;
    /**
     * Kept as text, like the table's retry-date column.
     */
    private String logRetryDate;
    /**
     * The table keeps extras in one text column, so this map has to be turned into text to be
     * stored.
     */
    private Map<String, String> extras;

    public void setId(int id) {
        this.id = id;
    }

    public String getLogContent() {
        return logContent;
    }

    public void setLogContent(String logContent) {
        this.logContent = logContent;
    }

    public Server getLogServer() {
        return logServer;
    }

    public void setLogServer(Server logServer) {
        this.logServer = logServer;
    }

    public int getLogCount() {
        return logCount;
    }

    public void setLogCount(int logCount) {
        this.logCount = logCount;
    }

    public int getLogRetryTimes() {
        return logRetryTimes;
    }

    public void setLogRetryTimes(int logRetryTimes) {
        this.logRetryTimes = logRetryTimes;
    }

    public String getLogRetryDate() {
        return logRetryDate;
    }

    public void setLogRetryDate(String logRetryDate) {
        this.logRetryDate = logRetryDate;
    }

    public Map<String, String> getExtras() {
        return extras;
    }

    public void setExtras(Map<String, String> extras) {
        this.extras = extras;
    }
}
