/*
 * Robolectric WebView shadow that tests enable with @Config(shadows = ...). It keeps
 * ShadowWebView's behaviour while logging every evaluated script in order and letting a test act
 * as the page calling prompt(). bridgeCall builds the message that prompt passes to the chrome
 * client.
 */
package com.youdao.u_course.view.webview;

import android.webkit.JsPromptResult;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/** Test shadow: Robolectric's WebView shadow keeping every script evaluated, and the page's prompt(). */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    public final List<String> scripts = new ArrayList<>();

    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        // Recorded before delegating, so a script counts even though no page runs it.
        scripts.add(script);
        super.evaluateJavascript(script, callback);
    }

    public static RecordingWebView of(WebView webView) {
        // Only valid where this class is the configured shadow; otherwise the cast fails.
        return Shadow.extract(webView);
    }

    /** The prompt message of a bridge call. */
    public static String bridgeCall(int id, String method) {
        // Only id and method are sent, with no params; e.g. id 1 and cameraOpen become this JSON,
        // Base64-encoded after the scheme prefix.
        String json = "{\"jsonrpc\":\"2.0\",\"id\":" + id + ",\"method\":\"" + method + "\"}";
        return "yixinjsbridge://dispatch/" + Base64.getEncoder().encodeToString(json.getBytes());
    }

    /** The page calls prompt(message): the WebView hands it to the chrome client. */
    public boolean prompt(String message) {
        // Passes an empty default value and a result whose callback ignores the reply; the boolean
        // is whether the chrome client handled the prompt.
        return getWebChromeClient().onJsPrompt((WebView) realView, null, message, "", new JsPromptResult(result -> { }));
    }
}
