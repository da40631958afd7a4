/*
 * Serves packaged assets to other apps as content URIs. onCreate reads an optional "path" prefix
 * from the provider's manifest metadata and creates the asset backend. query and openFile then
 * turn a URI path into an asset name through getRelativePath. query reports the display name and
 * byte size, and getType guesses a MIME type from the extension. openFile copies the asset once
 * into the cache folder and hands out a read-only descriptor to that copy, while insert, update
 * and delete change nothing.
 */
package com.norteren.ab;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class AssetFileProvider extends ContentProvider {
    private final static String LOG_TAG = AssetFileProvider.class.getName();

    private final static String[] COLUMNS =
        new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
    private AssetAccess assets;

    @Override
    public boolean onCreate() {
        PackageManager pm = getContext().getPackageManager();
        // The provider is looked up with its own class name as the authority, so the manifest must
        // declare it that way for the metadata to be found.
        ProviderInfo providerInfo = pm.resolveContentProvider(getClass().getName(), PackageManager.GET_META_DATA);
        Bundle metaData = providerInfo.metaData;
        if (metaData != null) {
            String p = metaData.getString("path");
            if ((p != null)&&(p.length() != 0))
                pathPrefix = p;
        }

        try {
            // Any failure to create the backend becomes an Error, so the provider fails to start
            // rather than running without assets.
            assets = (AssetAccess) Class.forName("com.norteren.ab.Assets").newInstance();
            return true;
        } catch (ClassNotFoundException e) {
            throw new Error(e);
        } catch (ClassCastException e) {
            throw new Error(e);
        } catch (IllegalAccessException e) {
            throw new Error(e);
        } catch (InstantiationException e) {
            throw new Error(e);
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        if (projection == null)
            projection = COLUMNS;

        String path = getRelativePath(uri);

        // If the length can't be read, the row still appears, with size 0.
        long assetSize = 0;
        try {
            assetSize = this.assets.getLength(getContext(), path);
        } catch (IOException e) {
            Log.e(LOG_TAG, "Can't open asset file", e);
        }

        String[] cols = new String[projection.length];
        Object[] values = new Object[projection.length];
        // i counts the recognised columns and unknown names are dropped, so the projection
        // {"_display_name", "foo", "_size"} yields a two-column row.
        int i=0;
        for (String col : projection) {
            if (OpenableColumns.DISPLAY_NAME.equals(col)) {
                cols[i] = OpenableColumns.DISPLAY_NAME;
                values[i] = uri.getLastPathSegment();
                i++;
            } else if (OpenableColumns.SIZE.equals(col)) {
                cols[i] = OpenableColumns.SIZE;
                values[i] = assetSize;
                i++;
            }
        }

        MatrixCursor cursor = new MatrixCursor(Arrays.copyOf(cols, i), 1);
        cursor.addRow(Arrays.copyOf(values, i));
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        String path = uri.getLastPathSegment();

        // For "logo.png" the extension "png" is looked up; a name without a dot, or with an
        // unknown extension, falls back to the generic binary type.
        int dot = path.lastIndexOf('.');
        if (dot >= 0) {
            String extension = path.substring(dot + 1);
            String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            if (mime != null)
                return mime;
        }

        // default mime
        return "application/octet-stream";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode)
    {
        ParcelFileDescriptor pfd = null;
        final String tag = "AssetContentProvider";
        String path = getRelativePath(uri);
        try {
            Context context = getContext();
            File cacheDir = context.getCacheDir();
            File assetsFolder = new File(cacheDir, "assets");
		File file = new File(assetsFolder, path);
            // Canonical paths resolve ".." segments, so a URI that would lead out of the cache's
            // assets folder is refused.
            if (!isInsideFolder(assetsFolder, file))
                throw new IOException("Invalid path: " + path);
            // Once copied, the cached file is reused on later opens; the requested mode is not
            // consulted, and the descriptor is always read-only.
            if (!file.isFile()) {
                // Asset is not copied to file yet, create one:
                Log.d(tag, "copying: " + path);
                file.getParentFile().mkdirs();
                // The copy takes the asset's name only once complete, so a failed or concurrent
                // copy is never served.
                File tmp = File.createTempFile("asset", null, cacheDir);
                try {
                    InputStream is = this.assets.open(context, path);
                    OutputStream os = new FileOutputStream(tmp);
                    IOUtils.copyStream(is, os);
                    tmp.renameTo(file);
                } finally {
                    // After a successful rename the temporary file no longer exists, so this only
                    // removes what a failed copy left behind.
                    tmp.delete();
                }
            }
            pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (IOException ex) {
            Log.e(tag, "uri " + uri.toString(), ex);
        }

        return pfd;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    /**
     * Set only from non-empty "path" metadata; it shapes asset names for query and openFile but
     * not for getType, which reads the last segment alone.
     */
    private String pathPrefix = null;

    private static boolean isInsideFolder(File folder, File file) throws IOException {
        // The trailing separator keeps a sibling such as "assets2" from passing as inside
        // "assets", and it stops the folder itself from counting.
        String base = folder.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    private String getRelativePath(Uri uri) {
        String path = uri.getPath();

        if (path.charAt(0) == '/')
            path = path.substring(1);
        // With the prefix "web", the URI path "/img/a.png" becomes "web/img/a.png".
        if (pathPrefix != null)
            path = pathPrefix + "/" + path;

        return path;
    }
}
