/*
 * Stream helpers that turn a whole stream into bytes or text: readInputStreamToString decodes what
 * readStream collects, and readStream drains the stream through copyStream into memory. Every
 * helper closes the input it is given.
 */
package com.norteren.ab;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IOUtils {
    /**
     * Copies everything from in to out, then closes both streams.
     */
    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1)
                out.write(buffer, 0, n);
        } finally {
            // The nested finally still closes out when closing in throws; an exception from a
            // close replaces any earlier read error.
            try {
                in.close();
            } finally {
                out.close();
            }
        }
    }

    /**
     * Reads the stream to its end and closes it.
     */
    public static byte[] readStream(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copyStream(in, out);
        return out.toByteArray();
    }

    public static String readInputStreamToString(InputStream in, String charset) throws IOException {
        // An unknown charset name throws UnsupportedEncodingException only after the stream is
        // already read and closed.
        return new String(readStream(in), charset);
    }
}
