/*
 * Decodes Base45 text in groups of three characters into two bytes; a final group of two
 * characters gives one byte.
 */
package com.elbetec.praxis_app.utils;

import java.io.ByteArrayOutputStream;

/**
 * Base45 (RFC 9285), the text encoding of certificate QR codes; shaped like java.util.Base64.
 */
public class Base45 {
    private static final String ALPHABET = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ $%*+-./:";

    public static Decoder getDecoder() {
        return new Decoder();
    }

    public static class Decoder {
        /**
         * The bytes of a Base45 text; IllegalArgumentException on a character or group that is no Base45.
         */
        public byte[] decode(String text) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int i = 0; i < text.length(); i += 3) {
                int n = Math.min(3, text.length() - i);
                // A lone leftover character cannot hold a byte, so lengths of the form 3k+1 are
                // rejected. An empty text gives an empty array.
                if (n == 1) throw new IllegalArgumentException("bad Base45 length");
                int value = 0;
                // Digits are read from the last character of the group to the first, so the first
                // character is the lowest digit. For example, "U5" gives 5*45+30=255, one byte
                // 0xFF, and "00A" gives 10*2025=20250, the bytes 79 and 26.
                for (int j = n - 1; j >= 0; j--) {
                    int digit = ALPHABET.indexOf(text.charAt(i + j));
                    if (digit < 0) throw new IllegalArgumentException("bad Base45 character");
                    value = value * 45 + digit;
                }
                if (n == 3) {
                    // Three digits can reach 91124, so values above 65535 are not a valid group
                    // and are rejected.
                    if (value > 0xFFFF) throw new IllegalArgumentException("bad Base45 group");
                    out.write(value >> 8);
                } else if (value > 0xFF) {
                    throw new IllegalArgumentException("bad Base45 group");
                }
                out.write(value & 0xFF);
            }
            return out.toByteArray();
        }
    }
}
