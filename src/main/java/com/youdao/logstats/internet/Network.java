/*
 * Posts a request's fields as a URL-encoded form over HttpURLConnection and wraps the reply in an
 * Apache HttpResponse whose entity holds the whole body in memory. performRequest blocks until the
 * reply is read, so it belongs off the main thread.
 */
package com.youdao.logstats.internet;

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
        HttpURLConnection connection = (HttpURLConnection) new URL(request.getURL()).openConnection();
        try {
            // In HttpURLConnection a timeout of 0 means waiting without limit.
            connection.setConnectTimeout(request.getTimeoutMs());
            connection.setReadTimeout(request.getTimeoutMs());
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // Set before the request's own headers, so a Content-Type in getHeaders replaces it.
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            Map<String, String> headers = request.getHeaders();
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            // Writing and closing the body must come before getResponseCode, which sends the
            // request and waits for the reply.
            OutputStream out = connection.getOutputStream();
            try {
                out.write(encodeParams(request.getParams()));
            } finally {
                out.close();
            }
            int statusCode = connection.getResponseCode();
            // getResponseCode returns -1 when the reply is not valid HTTP.
            if (statusCode == -1) {
                throw new IOException("no valid HTTP response");
            }
            BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, statusCode, connection.getResponseMessage());
            // Status 400 and above is read from the error stream, since getInputStream throws for
            // those; a null error stream gives an empty body.
            InputStream in = statusCode < HttpURLConnection.HTTP_BAD_REQUEST ? connection.getInputStream() : connection.getErrorStream();
            response.setEntity(new ByteArrayEntity(readAll(in)));
            return response;
        } finally {
            // Runs on every path, including a thrown IOException, so the connection is always
            // released.
            connection.disconnect();
        }
    }

    /**
     * Null keys or values are skipped, and pairs are joined with '&' in the map's iteration order;
     * e.g. {a="x y", b="1"} encodes to a=x+y&b=1 or b=1&a=x+y. A null map gives an empty body.
     */
    private static byte[] encodeParams(Map<String, String> params) throws IOException {
        StringBuilder body = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                if (param.getKey() == null || param.getValue() == null) {
                    continue;
                }
                if (body.length() > 0) {
                    body.append('&');
                }
                body.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(param.getValue(), "UTF-8"));
            }
        }
        return body.toString().getBytes("UTF-8");
    }

    /**
     * Reads to end of stream in 4 KB chunks and always closes the stream; a null stream gives an
     * empty array.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (in != null) {
            try {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
        }
        return bytes.toByteArray();
    }
}
