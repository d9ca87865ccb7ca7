/*
 * Wraps the JCA RSA primitives for encryption, decryption, key generation and key conversion. Each
 * key-import and crypto call catches any exception and returns null, and the export methods return
 * null for a null key. Keys exported here come back through the import methods for the same kind
 * of key.
 */
package rsa;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

/**
 * RSA-2048 with OAEP padding; keys as X.509 (public) and PKCS#8 (private). Every method returns
 * null on failure.
 */
public class RsaCryptor {

    /**
     * OAEP with SHA-1 caps one block's data: for a 2048-bit key, 256 − 2·20 − 2 = 214 bytes.
     * Longer input makes doFinal throw, so encrypt returns null.
     */
    private static final String TRANSFORMATION = "RSA/ECB/OAEPWithSHA-1AndMGF1Padding";

    public byte[] encrypt(byte[] data, PublicKey key) {
        try {
            // A new Cipher for each call, so calls share no cipher state.
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return cipher.doFinal(data);
        } catch (Exception e) {
            return null;
        }
    }

    public byte[] decrypt(byte[] data, PrivateKey key) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key);
            return cipher.doFinal(data);
        } catch (Exception e) {
            return null;
        }
    }

    public KeyPair generateKeyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A public key from PEM or from plain Base64 of its X.509 form.
     */
    public PublicKey importPublicKey(String text) {
        try {
            // Removes PEM armor lines such as "-----BEGIN PUBLIC KEY-----" and all whitespace,
            // leaving the Base64 body. Null text throws inside the try and gives null.
            String base64 = text.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
            return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(base64)));
        } catch (Exception e) {
            return null;
        }
    }

    public PublicKey decodePublicKey(String text) {
        return importPublicKey(text);
    }

    public PrivateKey importPrivateKey(byte[] pkcs8) {
        try {
            return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(pkcs8));
        } catch (Exception e) {
            return null;
        }
    }

    public PrivateKey decodePrivateKey(byte[] pkcs8) {
        return importPrivateKey(pkcs8);
    }

    public byte[] exportPublicKey(PublicKey key) {
        // getEncoded gives the X.509 bytes; importPublicKey expects them Base64-encoded as text.
        return key == null ? null : key.getEncoded();
    }

    public byte[] encodePublicKey(PublicKey key) {
        return exportPublicKey(key);
    }

    public byte[] exportPrivateKey(PrivateKey key) {
        // Gives the PKCS#8 bytes that importPrivateKey takes directly.
        return key == null ? null : key.getEncoded();
    }

    public byte[] encodePrivateKey(PrivateKey key) {
        return exportPrivateKey(key);
    }
}
