package com.youdao.u_course.view.webview;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/** Test shadow: ShadowWebView that keeps every script evaluated, not only the last. */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    public final List<String> scripts = new ArrayList<>();

    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        scripts.add(script);
        super.evaluateJavascript(script, callback);
    }

    public static RecordingWebView of(WebView webView) {
        return Shadow.extract(webView);
    }

    /** Prompt message of a bridge call, as jsbridge.js sends it. */
    public static String bridgeCall(int id, String method) {
        String json = "{\"jsonrpc\":\"2.0\",\"id\":" + id + ",\"method\":\"" + method + "\"}";
        return "yixinjsbridge://dispatch/" + java.util.Base64.getEncoder().encodeToString(json.getBytes());
    }

    /** The WebView's side of prompt(message): hands it to the chrome client. */
    public boolean prompt(String message) {
        return getWebChromeClient().onJsPrompt(realWebView(), null, message, "", null);
    }

    private WebView realWebView() {
        return (WebView) realView;
    }
}
