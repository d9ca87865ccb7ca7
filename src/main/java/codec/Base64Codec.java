/*
 * Encrypts data with AES in GCM mode and converts bytes to and from Base64 and hex text. Each
 * encryption draws a fresh 12-byte IV, and the byte-array path stores it in front of the
 * ciphertext in the same array. The stream path writes the IV first and then feeds chunks through
 * the shared pipe helper. The byte-array decryption splits the first 12 bytes off again as the IV,
 * and the stream decryption reads them back before piping the rest. Encrypt and decrypt catch
 * exceptions and report failure as null, and the stream methods report it as false, so callers
 * must check the result.
 */
package codec;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Base64 and hex codecs, and AES-256-GCM with a random 12-byte IV written before the ciphertext.
 */
public class Base64Codec {

    /**
     * Both sides depend on this length: decrypt cuts the input at this offset and decryptStream
     * reads exactly this many bytes before the ciphertext.
     */
    private static final int IV_LENGTH = 12;
    /**
     * A 128-bit tag adds 16 bytes to each ciphertext, so a 5-byte plaintext becomes 12 + 5 + 16 =
     * 33 bytes of output.
     */
    private static final int TAG_BITS = 128;
    /**
     * One generator serves every IV and every key that randomBytes produces.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * An encrypted value: IV followed by ciphertext.
     */
    public static class EncryptResult {
        /**
         * The array holds the IV followed by the ciphertext and tag, and the constructor stores
         * the reference it is given.
         */
        public final byte[] data;

        EncryptResult(byte[] data) {
            this.data = data;
        }

        /**
         * Base64 of IV and ciphertext.
         */
        public String getEncoded() {
            return encode(data);
        }

        public String getText() {
            return getEncoded();
        }

        public String getValue() {
            return getEncoded();
        }

        /**
         * Hex of IV and ciphertext.
         */
        public String getCiphertext() {
            return hexEncode(data);
        }
    }

    /**
     * A decrypted value.
     */
    public static class DecryptResult {
        public final byte[] data;

        DecryptResult(byte[] data) {
            this.data = data;
        }

        /**
         * The data as UTF-8 text.
         */
        public String getPlainText() {
            return new String(data, StandardCharsets.UTF_8);
        }

        public String getText() {
            return getPlainText();
        }

        public String getValue() {
            return getPlainText();
        }
    }

    public static String encode(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    public static String base64Encode(byte[] data) {
        return encode(data);
    }

    /**
     * Base64 text to bytes; line breaks are ignored.
     */
    public static byte[] decode(String text) {
        // A null text returns null instead of throwing, and decrypt(String) then fails inside
        // decrypt(byte[]) and returns null; text that is not valid Base64 throws
        // IllegalArgumentException.
        return text == null ? null : Base64.getMimeDecoder().decode(text);
    }

    public static String hexEncode(byte[] data) {
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            // The mask is needed because bytes are signed: for the byte 0xAB (-85), b >> 4
            // sign-extends to -6, and & 0xf turns it into 10, giving 'a'; b & 0xf gives 11, giving
            // 'b', so the output is "ab", always lowercase.
            sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }

    public static byte[] hexDecode(String hex) {
        // Two characters make one byte, so an odd length drops the last character: "abc" decodes
        // to the single byte 0xab.
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            // parseInt throws NumberFormatException on non-hex characters, and the cast wraps
            // values above 127, so "ff" becomes -1.
            data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return data;
    }

    /**
     * The bytes of a hex-encoded value.
     */
    public static byte[] decodeRaw(String hex) {
        return hexDecode(hex);
    }

    public static byte[] randomBytes(int length) {
        byte[] data = new byte[length];
        RANDOM.nextBytes(data);
        return data;
    }

    /**
     * A new 256-bit AES key.
     */
    public static byte[] generateKey() {
        // 32 random bytes make 256 key bits.
        return randomBytes(32);
    }

    /**
     * A new Cipher is built on every call, so no cipher state carries over between calls; a key
     * that is not 16, 24 or 32 bytes long makes init throw.
     */
    private static Cipher cipher(int mode, byte[] key, byte[] iv) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG_BITS, iv));
        return cipher;
    }

    /**
     * The IV and ciphertext, or null on failure.
     */
    public static EncryptResult encrypt(byte[] data, byte[] key) {
        try {
            // Every call draws a new IV, because GCM must never reuse an IV with the same key.
            byte[] iv = randomBytes(IV_LENGTH);
            // doFinal returns the ciphertext with the 16-byte tag appended.
            byte[] ct = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(data);
            byte[] out = new byte[iv.length + ct.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(ct, 0, out, iv.length, ct.length);
            return new EncryptResult(out);
        } catch (Exception e) {
            // Any exception, such as a bad key length or null data, ends up here as null.
            return null;
        }
    }

    public static EncryptResult encrypt(String plain, byte[] key) {
        return plain == null ? null : encrypt(plain.getBytes(StandardCharsets.UTF_8), key);
    }

    /**
     * The plain data of IV and ciphertext, or null on failure.
     */
    public static DecryptResult decrypt(byte[] ivAndCipher, byte[] key) {
        try {
            // The first 12 bytes are the IV; an input shorter than 12 bytes makes the length below
            // negative, so the call throws and the method returns null.
            Cipher cipher = cipher(Cipher.DECRYPT_MODE, key, Arrays.copyOf(ivAndCipher, IV_LENGTH));
            // doFinal checks the tag, so a wrong key or altered bytes throw here and the method
            // returns null instead of garbage.
            return new DecryptResult(cipher.doFinal(ivAndCipher, IV_LENGTH, ivAndCipher.length - IV_LENGTH));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Decrypts Base64 text of IV and ciphertext.
     */
    public static DecryptResult decrypt(String encoded, byte[] key) {
        try {
            // The outer try is needed because decode throws on malformed Base64.
            return decrypt(decode(encoded), key);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Writes the IV and then the ciphertext of the input; both streams are closed.
     */
    public static boolean encryptStream(InputStream in, OutputStream out, byte[] key, int bufSize) {
        // try-with-resources closes both streams on every exit, including the early return false,
        // closing output before input.
        try (InputStream input = in; OutputStream output = out) {
            byte[] iv = randomBytes(IV_LENGTH);
            // The IV must come before the first ciphertext byte, because decryptStream reads it
            // from the front.
            output.write(iv);
            pipe(input, output, cipher(Cipher.ENCRYPT_MODE, key, iv), bufSize);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Reads the IV and then the ciphertext and writes the plain data; both streams are closed.
     */
    public static boolean decryptStream(InputStream in, OutputStream out, byte[] key, int bufSize) {
        try (InputStream input = in; OutputStream output = out) {
            byte[] iv = new byte[IV_LENGTH];
            // read may deliver fewer bytes than asked for, so the loop repeats until all 12 IV
            // bytes have arrived; end of stream before then gives false.
            for (int n = 0; n < IV_LENGTH; ) {
                int r = input.read(iv, n, IV_LENGTH - n);
                if (r < 0) {
                    return false;
                }
                n += r;
            }
            pipe(input, output, cipher(Cipher.DECRYPT_MODE, key, iv), bufSize);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static void pipe(InputStream in, OutputStream out, Cipher cipher, int bufSize) throws Exception {
        // bufSize must be positive: a negative size throws and gives false, and an empty buffer
        // makes read return 0 forever, so the loop never ends.
        byte[] buffer = new byte[bufSize];
        for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
            byte[] part = cipher.update(buffer, 0, n);
            // update returns null when a chunk yields no output yet, so only non-null parts are
            // written.
            if (part != null) {
                out.write(part);
            }
        }
        // On encryption doFinal emits the remaining bytes plus the tag; on decryption it verifies
        // the tag and throws on a mismatch.
        out.write(cipher.doFinal());
    }
}
