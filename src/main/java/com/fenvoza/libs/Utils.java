/*
 * Reads an input stream to its end in 4 KB chunks, collecting the bytes in memory, then decodes
 * them as UTF-8.
 */
package com.fenvoza.libs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Utils {

    /** Reads the whole stream as UTF-8 text and closes it. */
    public static String convertStreamToString(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        try {
            while ((read = is.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        } finally {
            // The finally block closes the stream even when a read throws, so the caller's stream
            // is closed on every path.
            is.close();
        }
        // Decoding runs only after all bytes are collected, so a multi-byte character split across
        // two 4096-byte reads still decodes whole.
        return out.toString("UTF-8");
    }
}
