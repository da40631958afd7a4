/*
 * Robolectric tests of MainActivity with its layout: the start page and web view settings,
 * permission results reaching every listener, clicks bound by EventMonitor firing page events, and
 * the download listener's use of DownloadManager and its completion broadcast. They read back what
 * the web view loaded and evaluated through its Robolectric shadow, so the checks look for
 * fragments of the generated script.
 */
package com.norteren.ab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;
    private WebView webView;

    @Before
    public void setUp() {
        // setup takes the activity through its lifecycle, so onCreate has already wired the web
        // view.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = (WebView) activity.findViewById(R.id.webView);
    }

    @Test
    public void startsWithBundledPage() {
        assertEquals("content://com.norteren.ab.AssetFileProvider/index.html",
            shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        // The layout places the web view inside a ClipToOutline whose clipping is on.
        ClipToOutline frame = (ClipToOutline) webView.getParent();
        assertTrue(frame.getClipToOutline());
    }

    @Test
    public void permissionResultsReachEveryListener() {
        final StringBuilder calls = new StringBuilder();
        OnPermissionsResultListener listener = new OnPermissionsResultListener() {
            public void onPermissionsResult(Activity a, int requestCode, String[] permissions, int[] grantResults) {
                calls.append(a == activity).append(requestCode).append(permissions[0]).append(grantResults[0]).append(';');
            }
        };
        activity.addActivityEventListener(listener);
        // Added twice on purpose: duplicates are kept, so this one listener runs twice.
        activity.addActivityEventListener(listener);
        activity.onRequestPermissionsResult(7, new String[]{"p"}, new int[]{0});
        // Each call appends true (same activity), 7, p, 0 and a semicolon.
        assertEquals("true7p0;true7p0;", calls.toString());
    }

    @Test
    public void boundClickFiresEventIntoWebView() throws Exception {
        // The second action names its target web view by id name, and both forms must reach the
        // same view.
        for (String action : new String[]{
            "{type: 'fireEvent', event: 'tapped'}",
            "{type: 'fireEvent', event: 'tapped', webView: 'webView'}"}) {
            // Resets the last evaluated script so that a script left over from the first round
            // cannot pass the second.
            webView.evaluateJavascript(null, null);
            // Binding from the content root lets the selector find the web view by its id.
            new EventMonitor(activity.findViewById(android.R.id.content), new JSONObject(
                "{instructions: [{selector: {id: 'webView'}, event: 'click', action: " + action + "}]}"));
            webView.performClick();
            String script = shadowOf(webView).getLastEvaluatedJavascript();
            assertTrue(script, script.contains("\"tapped\""));
            // The event detail carries the clicked view's id as its resource entry name.
            assertTrue(script, script.contains("\"viewId\":\"webView\""));
        }
    }

    @Test
    public void downloadEnqueuesAndReportsCompletion() {
        String url = "http://example.com/files/a.zip";
        // Calls the listener MainActivity set, as the web view would, with URL, user agent,
        // disposition, MIME type and length.
        shadowOf(webView).getDownloadListener().onDownloadStart(url, "agent", null, "application/zip", 10);
        // Runs pending main-thread work before the request count is checked.
        shadowOf(Looper.getMainLooper()).idle();

        DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(dm).getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(dm).getRequest(0));
        assertEquals(url, request.getUri().toString());
        // Marking the request successful gives the completion handler that status to report.
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);

        // Id 0 refers to the request enqueued above.
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
            .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        shadowOf(Looper.getMainLooper()).idle();
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        assertTrue(script, script.contains("\"downloadComplete\""));
        // The JSON in the script escapes every slash as a backslash and slash.
        assertTrue(script, script.contains("\"url\":\"http:\\/\\/example.com\\/files\\/a.zip\""));
        assertTrue(script, script.contains("\"status\":" + DownloadManager.STATUS_SUCCESSFUL));
    }

    @Test
    public void nonHttpDownloadOnlyShowsToast() {
        // A scheme other than http or https is refused before DownloadManager is touched, and only
        // a toast explains why.
        shadowOf(webView).getDownloadListener().onDownloadStart("ftp://example.com/a.zip", "agent", null, null, 0);
        DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(0, shadowOf(dm).getRequestCount());
        assertEquals("Can only download from http: and https: URLs", ShadowToast.getTextOfLatestToast());
    }
}
