/*
 * Performs one blocking form POST with HttpURLConnection. It encodes the request's fields as the
 * body, sends it, and reads the whole reply body into memory. It then wraps the status line and
 * that body in an Apache HttpResponse for callers that expect this type.
 */
package com.youdao.yaidutil.internet;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHttpResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Sends a request on the calling thread and returns the server's status and body.
 */
public class Network {

    public HttpResponse performRequest(BaseRequest request) throws IOException {
        StringBuilder body = new StringBuilder();
        Map<String, String> params = request.getParams();
        if (params != null) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                // Entries with a null value are skipped, and a null or empty map gives an empty
                // body.
                if (param.getValue() != null) {
                    // Keys and values are URL-encoded and joined with & only between pairs, in the
                    // map's iteration order, so {a=1, b=x y} gives a=1&b=x+y.
                    body.append(body.length() > 0 ? "&" : "").append(URLEncoder.encode(param.getKey(), "UTF-8"))
                            .append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
                }
            }
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(request.getURL()).openConnection();
        try {
            connection.setConnectTimeout(request.getTimeoutMs());
            connection.setReadTimeout(request.getTimeoutMs());
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes("UTF-8"));
            }
            int statusCode = connection.getResponseCode();
            // getResponseCode returns -1 when the reply is not valid HTTP.
            if (statusCode == -1) {
                throw new IOException("no valid HTTP response");
            }
            BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, statusCode, connection.getResponseMessage());
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            // For status 400 and above, the body comes from the error stream. getErrorStream can
            // be null when there is no body, and the loop's null check then yields an empty
            // entity.
            try (InputStream in = statusCode < HttpURLConnection.HTTP_BAD_REQUEST ? connection.getInputStream() : connection.getErrorStream()) {
                byte[] buffer = new byte[4096];
                for (int n; in != null && (n = in.read(buffer)) != -1; ) {
                    content.write(buffer, 0, n);
                }
            }
            response.setEntity(new ByteArrayEntity(content.toByteArray()));
            return response;
        } finally {
            // Disconnect runs even when writing or reading throws, and the IOException still
            // reaches the caller.
            connection.disconnect();
        }
    }
}
