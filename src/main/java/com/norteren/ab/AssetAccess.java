/*
 * Declares how asset files are opened, listed, measured and exposed as descriptors, with each call
 * given the Context that supplies them; AssetFileProvider creates its implementation by class name
 * and serves assets through it.
 */
package com.norteren.ab;

import android.content.Context;
import android.content.res.AssetFileDescriptor;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;

public interface AssetAccess {
    public InputStream open(Context context, String name) throws IOException;
    public FileDescriptor getFileDescriptor(Context context, String name) throws IOException;
    public String[] list(Context context, String path) throws IOException;
    public long getLength(Context context, String name) throws IOException;
    public AssetFileDescriptor getAssetFileDescriptor(Context context, String name) throws IOException;
    public void warmUp(Context context);
}
