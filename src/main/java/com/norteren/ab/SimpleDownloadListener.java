/*
 * Handles WebView download requests by passing http and https URLs to the system DownloadManager
 * and reporting completion back to the page as a downloadComplete event. onDownloadStart checks
 * the WRITE_EXTERNAL_STORAGE permission. If the permission is declared but not granted on API 23
 * or later, it registers this listener with the hosting activity, requests the permission and
 * keeps the URL in url until onPermissionsResult resumes through doDownloadRequest.
 * doDownloadRequest consumes url and clears it, then registers a one-shot broadcast receiver that
 * matches the enqueued download id before querying the download's status and local file.
 */
package com.norteren.ab;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.widget.Toast;

import org.json.JSONObject;

public class SimpleDownloadListener implements DownloadListener, OnPermissionsResultListener {
	/**
	 * Tags the permission request so that onPermissionsResult ignores results for other requests.
	 */
	private static final int REQ_CODE = 1355;
	private final WebView webView;
	/**
	 * Holds the URL of the download that is waiting to start; it is set before doDownloadRequest
	 * runs and cleared once the request is enqueued, so null means nothing is pending.
	 */
	private String url;
	
	public SimpleDownloadListener(WebView webView) {
		this.webView = webView;
	}
	
	 /**
	  * Looks for the permission among the manifest's requested permissions; any failure in the
	  * lookup is logged and reported as not declared.
	  */
	 private boolean isPermissionDeclared(String permName) {
	        boolean permDeclared = false;
	        try {
	        	Context ctx = webView.getContext();
	        	PackageInfo pi = webView.getContext().getPackageManager()
	        			.getPackageInfo(ctx.getPackageName(), PackageManager.GET_PERMISSIONS);
	            if (pi != null && pi.requestedPermissions != null) {
	                for (int i = 0; i < pi.requestedPermissions.length; ++i) {
	                    if (permName.equals(pi.requestedPermissions[i])) {
	                        permDeclared = true;
	                        break;
	                    }
	                }
	            }
	        } catch (Throwable t) {
	        	Log.e("SimpleDownloadListener", "error", t);
	        }
	        return permDeclared;
	    }
	 
	 private boolean havePermission(String permissionName) {
		 return PackageManager.PERMISSION_GRANTED == webView.getContext()
				 .getPackageManager().checkPermission(permissionName,
						 webView.getContext().getPackageName());
	 }

	@Override
	public void onDownloadStart(String url, String userAgent,
			String contentDisposition, String mimetype, long contentLength) {
		Context ctx = webView.getContext();
		// The scheme check ignores case, so HTTPS: also passes, while data:, blob: and every other
		// scheme stop here with a toast.
		String loweredUrl = url.toLowerCase();
		if (!loweredUrl.startsWith("http:") && ! loweredUrl.startsWith("https:")) {
    		Toast.makeText(ctx.getApplicationContext(), "Can only download from http: and https: URLs",
    				Toast.LENGTH_LONG).show();
			return;
		}
		boolean havePermission = havePermission("android.permission.WRITE_EXTERNAL_STORAGE");
		if (!havePermission) {
			 if (!isPermissionDeclared("android.permission.WRITE_EXTERNAL_STORAGE")) {
	        		Toast.makeText(ctx.getApplicationContext(), "Need WRITE_EXTERNAL_STORAGE permission to be declared.",
	        				Toast.LENGTH_LONG).show();
			 } else {
				 // Runtime permission requests exist only from API 23 on, so on older versions a
				 // declared but ungranted permission only produces a toast.
				 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
	        		Activity activity = Utils.toActivity(ctx);
	        		// If the context does not yield an activity that implements
	        		// ActivityEventProvider, nothing happens and no message is shown.
	        		if (activity instanceof ActivityEventProvider) {
		            	String perms[] = {"android.permission.WRITE_EXTERNAL_STORAGE"};
		          		ActivityEventProvider main = (ActivityEventProvider)activity;
		          		// The listener is registered so that the permission result can reach it,
		          		// and url is kept for onPermissionsResult to use.
		          		main.addActivityEventListener(this);
		           		activity.requestPermissions(perms, REQ_CODE);
		           		this.url = url;
	        		}
				 } else {
	        		Toast.makeText(ctx.getApplicationContext(), "Need WRITE_EXTERNAL_STORAGE permission to be granted.",
	        				Toast.LENGTH_LONG).show();
				 }
			 }
		} else {
	    	this.url = url;
	    	doDownloadRequest();
		}
	}
	
	private void doDownloadRequest() {
		Context ctx = webView.getContext();
		final String url = this.url;

    	DownloadManager.Request request=new DownloadManager.Request(
    			Uri.parse(url));
    	// file name is the URL without scheme, with slashes replaced by dashes
    	String file = url;
    	if (file.startsWith("http://"))
    		file = file.substring(7);
    	else if (file.startsWith("https://"))
    		file = file.substring(8);
    	// For example, a URL whose part after the scheme is host/a/b.pdf is saved as host-a-b.pdf
    	// in the public Downloads directory; any query string stays in the name.
    	file = file.replace('/', '-');
    	request.allowScanningByMediaScanner();
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
    		request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
    	}
    	request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, file);
    	final DownloadManager dm = (DownloadManager)ctx.getSystemService(Context.DOWNLOAD_SERVICE);
    	// A one-element array lets the anonymous receiver read the id, which is only assigned by
    	// enqueue after the receiver has been created.
    	final long[] id = new long[1];
    	BroadcastReceiver receiver=new BroadcastReceiver() {
    	    public void onReceive(Context context, Intent intent) {
    	    	// other downloads complete too; only this one's is reported
    	    	if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != id[0])
    	    		return;
    	    	// Unregistering on the first matching broadcast makes the receiver fire once for
    	    	// this download.
    	    	context.unregisterReceiver(this);
    	    	JSONObject json = new JSONObject();
    			try {
    				json.put("url", url);
    				// status stays -1 when the query finds no row, and file stays null unless the
    				// download succeeded, in which case it is sent as JSON null.
    				int status = -1;
    				String file = null;
    				Bundle extras = intent.getExtras();
    				DownloadManager.Query q = new DownloadManager.Query();
    				q.setFilterById(extras.getLong(DownloadManager.EXTRA_DOWNLOAD_ID));
    				Cursor c = dm.query(q);
    				if (c.moveToFirst()) {
     				   	status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
     					if (status == DownloadManager.STATUS_SUCCESSFUL) {
     						file = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
     					}
    				}
    				c.close();
       				json.put("status", status); 
    				json.put("file", file == null ? JSONObject.NULL : file );					
    			}
    			catch (Throwable t) {
    			}
				// The event fires even if building the JSON threw, and it carries whatever fields
				// were added before the failure.
				WebViewHelper.fireEvent("downloadComplete", json.toString(), webView);
    	    }
    	};
    	// From API 33 on, a receiver needs an explicit export flag; it is exported so that the
    	// completion broadcast from the download service can reach it.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
    		webView.getContext().registerReceiver(receiver, new IntentFilter(
    				DownloadManager.ACTION_DOWNLOAD_COMPLETE), Context.RECEIVER_EXPORTED);
    	} else {
    		webView.getContext().registerReceiver(receiver, new IntentFilter(
    				DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    	}
    	// The receiver is registered before enqueue, so the completion broadcast for this id has
    	// somewhere to arrive.
    	id[0] = dm.enqueue(request);
    	// Clearing url keeps a later permission result from starting the same download a second
    	// time.
    	this.url = null;
		Toast.makeText(webView.getContext().getApplicationContext(), "Download started",
				Toast.LENGTH_LONG).show();
	}

	@Override
	public void onPermissionsResult(Activity activity, int requestCode,
			String[] permissions, int[] grantResults) {
		// The permission is checked again rather than read from grantResults, and a null url means
		// no download was waiting.
		if (requestCode == REQ_CODE) {
			if (url != null) {
				boolean havePermission = havePermission("android.permission.WRITE_EXTERNAL_STORAGE");
				if (havePermission) {
					doDownloadRequest();
				} else {
					Log.i("SimpleDownloadListener", "still don't have permission.");
				}
			} else {
				Log.i("SimpleDownloadListener", "url is null in onActivityResult.");
			}
		}
	}

}
