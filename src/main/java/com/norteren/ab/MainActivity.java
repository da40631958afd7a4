/*
 * Sets up the web view when the activity is created and fans permission results out to registered
 * listeners. getJSActivity returns null until onCreate has run. Listeners are never removed, and
 * one added twice is called twice per result.
 */
package com.norteren.ab;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * The launcher activity: shows the bundled page in its web view.
 */
public class MainActivity extends Activity implements JSActivityProvider, ActivityEventProvider {
    public static final String START_URL = "content://com.norteren.ab.AssetFileProvider/index.html";

    private final ArrayList<OnPermissionsResultListener> listeners =
        new ArrayList<OnPermissionsResultListener>();
    private JSActivity jsActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        AdvancedWebView webView = (AdvancedWebView) findViewById(R.id.webView);
        // The script WebViewHelper.fireEvent evaluates relies on JavaScript being on, so this must
        // precede any fired event.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setDownloadListener(new SimpleDownloadListener(webView));
        jsActivity = new JSActivity(webView);
        webView.loadUrl(START_URL);
    }

    @Override
    public JSActivity getJSActivity() {
        return jsActivity;
    }

    @Override
    public void addActivityEventListener(OnPermissionsResultListener listener) {
        listeners.add(listener);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Each listener receives this activity with the framework's arrays unchanged, in the order
        // the listeners were added.
        for (OnPermissionsResultListener listener : listeners)
            listener.onPermissionsResult(this, requestCode, permissions, grantResults);
    }
}
