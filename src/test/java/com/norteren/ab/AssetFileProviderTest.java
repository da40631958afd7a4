/*
 * Robolectric tests for the provider that serves bundled assets under the content URI the app
 * starts from. They go through the application's ContentResolver to check query columns, MIME
 * types chosen by extension, reading files, reuse of the copy kept under the cache directory, and
 * recovery after a failed copy. The last test swaps the provider's private assets field by
 * reflection and then restores it, so the field name and the Assets interface must stay in step
 * with the provider.
 */
package com.norteren.ab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AssetFileProviderTest {
    /**
     * Each test URI is this prefix plus an asset path, the same authority MainActivity starts
     * from.
     */
    private static final String BASE = "content://com.norteren.ab.AssetFileProvider/";

    private ContentResolver resolver;

    @Before
    public void setUp() {
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    private static String read(InputStream in) throws Exception {
        return IOUtils.readInputStreamToString(in, "UTF-8");
    }

    private String asset(String name) throws Exception {
        // Reads the asset straight from the AssetManager, which gives the expected content to
        // compare the provider's answers against.
        return read(RuntimeEnvironment.getApplication().getAssets().open(name));
    }

    private static void write(File file, String text) throws Exception {
        FileWriter writer = new FileWriter(file);
        writer.write(text);
        writer.close();
    }

    @Test
    public void servesBundledFile() throws Exception {
        Uri uri = Uri.parse(BASE + "index.html");
        String expected = asset("index.html");

        // With a null projection the provider must still return both the display name and the
        // size.
        Cursor c = resolver.query(uri, null, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals("index.html", c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
        // Size is a byte count, not a character count, so any non-ASCII text in the asset would
        // make the two differ.
        assertEquals(expected.getBytes("UTF-8").length, c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        c.close();

        // An unknown requested column such as _data is dropped rather than reported, so its index
        // is -1.
        c = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME, "_data"}, null, null, null);
        assertEquals(-1, c.getColumnIndex("_data"));
        c.close();

        // The type follows the extension, here .html to text/html.
        assertEquals("text/html", resolver.getType(uri));
        assertEquals(expected, read(resolver.openInputStream(uri)));
    }

    @Test
    public void missingAssetHasSizeZeroAndGenericTypes() throws Exception {
        // A missing asset still yields one row, with size 0 rather than an error.
        Cursor c = resolver.query(Uri.parse(BASE + "missing.html"), new String[]{OpenableColumns.SIZE}, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals(0, c.getLong(0));
        c.close();

        // A name with no extension falls back to application/octet-stream; for a.tar.gz only the
        // last extension, gz, decides.
        assertEquals("application/octet-stream", resolver.getType(Uri.parse(BASE + "README")));
        assertEquals("application/gzip", resolver.getType(Uri.parse(BASE + "a.tar.gz")));
    }

    @Test
    public void openFileReusesCachedCopyAndStaysInIt() throws Exception {
        Uri uri = Uri.parse(BASE + "index.html");
        // The first open copies the asset into the cache directory under assets/.
        read(resolver.openInputStream(uri));
        File cacheDir = RuntimeEnvironment.getApplication().getCacheDir();
        // Overwriting the cached copy proves that the next open reads the cache instead of copying
        // again.
        write(new File(cacheDir, "assets/index.html"), "cached");
        assertEquals("cached", read(resolver.openInputStream(uri)));

        write(new File(cacheDir, "x"), "outside");
        ContentProvider provider = resolver.acquireContentProviderClient(uri).getLocalContentProvider();
        // ../x would resolve to a file beside the assets folder, and openFile must answer null
        // rather than serve a file outside it.
        assertNull(provider.openFile(Uri.parse(BASE + "../x"), "r"));
    }

    @Test
    public void failedCopyIsNotServedLater() throws Exception {
        Uri uri = Uri.parse(BASE + "index.html");
        // The local provider instance is needed both to call openFile directly and to swap its
        // field.
        ContentProvider provider = resolver.acquireContentProviderClient(uri).getLocalContentProvider();
        Field assets = AssetFileProvider.class.getDeclaredField("assets");
        assets.setAccessible(true);
        Object packaged = assets.get(provider);
        assets.set(provider, new Assets() {
            public InputStream open(Context context, String name) throws IOException {
                // Yields the bytes of "<html>" and then throws on the next read, so the copy fails
                // partway through with some data already written.
                return new SequenceInputStream(new ByteArrayInputStream("<html>".getBytes()), new InputStream() {
                    public int read() throws IOException {
                        throw new IOException("read failed");
                    }
                });
            }
        });
        // A failed copy makes openFile return null instead of throwing.
        assertNull(provider.openFile(uri, "r"));
        // With the packaged Assets restored, getting the full asset back proves the partial copy
        // was not kept as the cache.
        assets.set(provider, packaged);
        assertEquals(asset("index.html"), read(resolver.openInputStream(uri)));
    }
}
