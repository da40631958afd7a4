/*
 * Checks at run time that the installed package is the expected signed build and, when a check
 * fails or throws, schedules the process to kill itself five seconds later through cb. sc compares
 * a Base64 SHA-1 digest of all signing certificates with an expected value, checks that a given
 * string appears in META-INF/CERT.SF inside the APK, and first checks which class loader loaded
 * PackageManager. tx instead looks for a four-byte marker inside META-INF/APP_BUIL.RSA. Neither
 * method returns a result; a failure shows only as a call to cb.
 */
package com.norteren.ab;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;

import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class SC {
	
	
    /**
     * Posts a kill of the current process five seconds later on a Handler bound to the calling
     * thread's Looper, so the caller must be on a thread that has one, such as the main thread;
     * ctx and message are not used.
     */
    public static void cb(final Context ctx, String message) {
    	Handler h = new Handler();
    	
		h.postDelayed(new Runnable() { 
			@Override
			public void run() {
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		}, 5000);
    }	

   
    public static void sc(Context ctx, String expectedHa, String cert) {  
    	try {
    		// kill process if PackageManager is loaded by the app's own class loader
    		if (PackageManager.class.getClassLoader() == SC.class.getClassLoader()) {
        		cb(ctx, "");
        		return;
    		}
    		
    		PackageManager manager = ctx.getPackageManager();
	        PackageInfo info = manager.getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNATURES);
	        Signature[] signatures = info.signatures;
	        // Every signature is fed into one digest in array order, so a package with several
	        // signers yields a single combined hash, and expectedHa must be computed the same way.
	        MessageDigest md = MessageDigest.getInstance("SHA");
	        for (Signature sig : signatures) {
	            md.update(sig.toByteArray());
	        }
	        String ha = Base64.encodeToString(md.digest(), Base64.DEFAULT);
	        // Base64.DEFAULT output ends with a new line
	        ha = ha.trim();
	        // A null expectedHa skips the hash comparison; a mismatch schedules the kill but
	        // execution still continues into the CERT.SF check.
	        if (expectedHa != null && !expectedHa.equals(ha)) {
	        	cb(ctx, "");
	        }
    		
	        String sourceDir = info.applicationInfo.sourceDir;
	        ZipFile zif = new ZipFile(sourceDir);
	        boolean signatureVerified = false;
	        try {
	        	ZipEntry entry = zif.getEntry("META-INF/CERT.SF");
	        	InputStream s = zif.getInputStream(entry);
	        	String str = IOUtils.readInputStreamToString(s,"UTF-8");
	        	// The check passes only when cert is found at an index greater than zero in the
	        	// decoded CERT.SF text.
	        	int q = str.indexOf(cert);
        		if (q > 0) {
        			signatureVerified = true;
        		}
	        }
	        catch (Throwable t) {
	        	// CERT.SF is missing or unreadable
	        	signatureVerified = true;
				Enumeration entries = zif.entries();
				String pref = "META-INF/";
				while (entries.hasMoreElements()) {
					ZipEntry ze = (ZipEntry) entries.nextElement();
					String name = ze.getName();
					if (name.startsWith(pref) && name.endsWith(".SF")) {
						// kill process if signature file exists!
	        			signatureVerified = false;
						break;
					}
				}

	        }
	        finally {
	        	zif.close();
	        }
    		if (!signatureVerified) {
	        	cb(ctx, "");
    		}
	    } 
    	catch (Exception e) {
    		// Any exception, such as a failed package lookup or an unreadable APK, is logged and
    		// treated as a failed check.
    		Log.e("SC", "error", e);
        	cb(ctx, "");
    	}
    }   


    public static void tx(Context ctx, int marker) {
        try {
    		PackageManager manager = ctx.getPackageManager();
	        PackageInfo info = manager.getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNATURES);
	        String sourceDir = info.applicationInfo.sourceDir;
	        ZipFile zif = new ZipFile(sourceDir);
	        ZipEntry entry = zif.getEntry("META-INF/APP_BUIL.RSA");
		    if (null == entry) {
	        	cb(ctx, "Signature verification error");
	        	return;
		    }

        	InputStream s = zif.getInputStream(entry);
    		byte[] buff = IOUtils.readStream(s);
    		zif.close();
    		
    		// big-endian bytes of the marker
    		byte m[] = new byte[4];
    		// The marker is split big-endian, e.g. 0x01020304 gives m = {1, 2, 3, 4}, so the entry
    		// must contain those bytes in that order.
    		m[3] = (byte)marker;
    		m[2] = (byte)(marker >> 8);
    		m[1] = (byte)(marker >> 16);
    		m[0] = (byte)(marker >> 24);
    		boolean verified = false;
    		// Candidate start positions run from 0 to buff.length - 5, so an entry of four bytes
    		// or fewer never matches.
    		for (int i = 0; i < buff.length - 4; i++) {
	    		if (buff[i] == m[0] && buff[i + 1] == m[1] && buff[i + 2] == m[2] && buff[i + 3] == m[3]) {
	    			verified = true;
	    			break;
	    		}
    		}
	    	if (!verified) {
	        	cb(ctx, "Signature verification failed");
	        	return;
	    	}
        }
        catch(Throwable t) { 
        	// Any throwable while opening the APK or reading the entry counts as a failure.
        	cb(ctx, "Signature verification error");
        }            		
    }
}
