package com.fennevio.biom.commanderlink.util;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.Deflater;

/**
 * Compression helpers for the webs reply packages.
 */
public class ZipUtils {

    /**
     * Compresses the UTF-8 bytes of text with Deflater (zlib format, readable with
     * java.util.zip.Inflater) and returns them as Base64 without line breaks.
     */
    public static String zipString(String text) {
        Deflater deflater = new Deflater();
        deflater.setInput(text.getBytes(StandardCharsets.UTF_8));
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        while (!deflater.finished()) {
            int count = deflater.deflate(buffer);
            out.write(buffer, 0, count);
        }
        deflater.end();
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }
}
