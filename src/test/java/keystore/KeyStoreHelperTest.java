/*
 * Checks two key round trips under Robolectric. A secret key created under an alias and password
 * is loaded again with that password and must decrypt what CryptoCipher encrypted with it. An RSA
 * pair must still work after its public key is turned into PEM text and imported, and its private
 * key is encoded and decoded.
 */
package keystore;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.security.KeyPair;

import javax.crypto.SecretKey;

import rsa.RsaCryptor;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class KeyStoreHelperTest {

    @Test
    public void storedKeyDecryptsWhatItEncrypted() {
        KeyStoreHelper helper = new KeyStoreHelper(RuntimeEnvironment.getApplication());
        assertFalse(helper.containsAlias("k1"));
        SecretKey created = helper.createKey("k1", "pw".toCharArray());
        assertTrue(helper.containsAlias("k1"));
        CryptoCipher cipher = new CryptoCipher(CipherSettings.DEFAULT_SETTINGS);
        String encrypted = cipher.encrypt("secret", created);
        assertEquals("secret", cipher.decrypt(encrypted, helper.loadKey("k1", "pw".toCharArray())));
        // A wrong password is expected to give null rather than an exception.
        assertNull(helper.loadKey("k1", "wrong".toCharArray()));
    }

    @Test
    public void rsaKeysSurviveExportAndImport() {
        RsaCryptor rsa = new RsaCryptor();
        KeyPair pair = rsa.generateKeyPair();
        // importPublicKey is given PEM text: the exported bytes in Base64 between the header and
        // footer lines.
        String pem = "-----BEGIN PUBLIC KEY-----\n" + java.util.Base64.getEncoder().encodeToString(rsa.exportPublicKey(pair.getPublic()))
                + "\n-----END PUBLIC KEY-----";
        byte[] encrypted = rsa.encrypt(new byte[]{1, 2, 3}, rsa.importPublicKey(pem));
        assertArrayEquals(new byte[]{1, 2, 3}, rsa.decrypt(encrypted, rsa.decodePrivateKey(rsa.encodePrivateKey(pair.getPrivate()))));
    }
}
