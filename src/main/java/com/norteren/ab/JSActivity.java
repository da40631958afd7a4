/*
 * Wraps one WebView so callers can fire page events without holding the view; both overloads end
 * in WebViewHelper.fireEvent.
 */
package com.norteren.ab;

import android.view.View;
import android.webkit.WebView;

/**
 * The page side of an activity: fires events into its web view.
 */
public class JSActivity {
    private final WebView webView;

    public JSActivity(WebView webView) {
        this.webView = webView;
    }

    public void fireEvent(String eventName, String json) {
        fireEvent(webView, eventName, json);
    }

    public void fireEvent(View webView, String eventName, String json) {
        // The cast throws ClassCastException when the view passed is not a WebView.
        WebViewHelper.fireEvent(eventName, json, (WebView) webView);
    }
}
