/*
 * Gzips a byte array in memory for the request body.
 */
package com.htc.studio.software.BDILogger.Loglib;

import com.htc.studio.software.BDILogger.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

/**
 * Gzip for the upload body (HttpSender sends it with Content-Encoding: gzip).
 */
class ZipUtil {

    /**
     * @return the gzip'd bytes, or null if they could not be written.
     */
    static byte[] gzipCompress(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            GZIPOutputStream gzip = new GZIPOutputStream(out);
            gzip.write(data);
            // close() writes the gzip trailer, so out holds a complete stream only after it;
            // reading out earlier would give a cut-off stream.
            gzip.close();
        } catch (IOException e) {
            Log.eDebug("[ZipUtil] gzipCompress() failed: " + e.getMessage());
            return null;
        }
        return out.toByteArray();
    }
}
