/*
 * Implements AssetAccess on the application's AssetManager, which is taken from the Context on
 * each call.
 */
package com.norteren.ab;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;

public class Assets implements AssetAccess {
    public InputStream open(Context context, String name) throws IOException {

        return context.getAssets().open(name);
    }

    public FileDescriptor getFileDescriptor(Context context, String name) throws IOException {
        return null;
    }

    public AssetFileDescriptor getAssetFileDescriptor(Context context, String name) throws IOException {

        return context.getAssets().openFd(name);
    }

    public String[] list(Context context, String path) throws IOException {
        return context.getAssets().list(path);
    }

    public long getLength(Context context, String name) throws IOException {
        AssetManager assets = context.getAssets();
        // openFd works only for assets stored uncompressed in the package; otherwise its
        // IOException reaches the caller, and AssetFileProvider.query turns that into a size of 0.
        AssetFileDescriptor afd = assets.openFd(name);
        long length = afd.getLength();
        // The descriptor is opened only to read its length, and it is closed at once.
        afd.close();
        return length;
    }

    @Override
    public void warmUp(Context context) {
    }
}
