/*
 * A plain WebView subclass; its (Context, AttributeSet) constructor is the one layout inflation
 * calls, so it must stay.
 */
package com.norteren.ab;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The app's web view, inflated from its layout.
 */
public class AdvancedWebView extends WebView {
    public AdvancedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
