/*
 * Feeds the whole input to one Inflater and drains it in 1 KB chunks into a growing buffer until
 * the stream ends.
 */
package com.elbetec.praxis_app.utils;

import java.io.ByteArrayOutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Inflates zlib-compressed data.
 */
public class Zlib {
    /**
     * The inflated bytes; DataFormatException when the data is no complete zlib stream.
     */
    public byte[] decompress(byte[] data) throws DataFormatException {
        Inflater inflater = new Inflater();
        inflater.setInput(data);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        try {
            while (!inflater.finished()) {
                int n = inflater.inflate(buffer);
                // Without this check truncated input would loop forever, since inflate keeps
                // returning 0 and finished stays false.
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary()))
                    throw new DataFormatException("incomplete zlib data");
                out.write(buffer, 0, n);
            }
        } finally {
            // Frees the inflater's native memory even when inflating throws.
            inflater.end();
        }
        return out.toByteArray();
    }
}
