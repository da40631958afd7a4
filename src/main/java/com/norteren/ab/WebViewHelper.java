/*
 * Builds one line of JavaScript that dispatches a DOM CustomEvent, then runs it in a WebView and
 * ignores the result.
 */
package com.norteren.ab;

import android.webkit.WebView;

import org.json.JSONObject;

public class WebViewHelper {
    /**
     * Dispatches a CustomEvent named eventName on the page's document, with the JSON as its
     * detail. Call it on the UI thread.
     */
    public static void fireEvent(String eventName, String json, WebView webView) {
        // quote makes the name a JavaScript string literal, but json goes in as-is, so it must
        // already be a valid expression such as {"a":1}.
        String script = "document.dispatchEvent(new CustomEvent(" + JSONObject.quote(eventName)
            + ", {detail: " + json + "}));";
        webView.evaluateJavascript(script, null);
    }
}
