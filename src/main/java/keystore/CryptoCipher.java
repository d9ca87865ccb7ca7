/*
 * Encrypts and decrypts UTF-8 text with a secret key, using the configured transformation, IV
 * length and tag size. It returns Base64 text, or null when any step throws.
 */
package keystore;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Encrypts text with a secret key into Base64 of IV and ciphertext; null on failure.
 */
public class CryptoCipher {

    private final CipherSettings settings;

    public CryptoCipher(CipherSettings settings) {
        this.settings = settings;
    }

    public String encrypt(String plain, SecretKey key) {
        try {
            byte[] iv = new byte[settings.ivLength];
            // A fresh random IV on each call makes equal texts encrypt differently; it is stored
            // in front of the ciphertext so decrypt can read it.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(settings.transformation);
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(settings.tagBits, iv));
            byte[] ct = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            byte[] out = Arrays.copyOf(iv, iv.length + ct.length);
            // With the default settings, 2 bytes of text give 12 IV bytes, 2 ciphertext bytes and
            // a 16-byte tag: 30 bytes, or 40 Base64 characters.
            System.arraycopy(ct, 0, out, iv.length, ct.length);
            return Base64.getEncoder().encodeToString(out);
        } catch (Exception e) {
            return null;
        }
    }

    public String decrypt(String encoded, SecretKey key) {
        try {
            byte[] data = Base64.getDecoder().decode(encoded);
            Cipher cipher = Cipher.getInstance(settings.transformation);
            // The first ivLength bytes are read as the IV. A wrong key or altered data makes
            // doFinal fail the tag check, which returns null.
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(settings.tagBits, data, 0, settings.ivLength));
            return new String(cipher.doFinal(data, settings.ivLength, data.length - settings.ivLength), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }
}
