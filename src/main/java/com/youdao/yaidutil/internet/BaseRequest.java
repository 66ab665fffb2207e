/*
 * Network reads the URL, the fields and the timeout from a subclass; the timeout is in
 * milliseconds and covers both connect and read.
 */
package com.youdao.yaidutil.internet;

import java.util.Map;

/**
 * One form POST: where it goes, its fields, and how long to wait.
 */
public abstract class BaseRequest {

    public abstract String getURL();

    public abstract Map<String, String> getParams();

    public abstract int getTimeoutMs();
}
