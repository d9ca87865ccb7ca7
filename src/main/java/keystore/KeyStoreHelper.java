package keystore;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.KeyStore;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * Keeps AES-256 keys in password-protected PKCS12 files in the app's files directory, one per alias.
 */
public class KeyStoreHelper {

    private final File dir;

    public KeyStoreHelper(Context context) {
        this.dir = context.getFilesDir();
    }

    private File file(String alias) {
        return new File(dir, "keystore_" + alias + ".p12");
    }

    public boolean containsAlias(String alias) {
        return file(alias).exists();
    }

    /**
     * A new key stored under the alias, or null on failure.
     */
    public SecretKey createKey(String alias, char[] password) {
        try (FileOutputStream out = new FileOutputStream(file(alias))) {
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(256);
            SecretKey key = generator.generateKey();
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(null, password);
            store.setEntry(alias, new KeyStore.SecretKeyEntry(key), new KeyStore.PasswordProtection(password));
            store.store(out, password);
            return key;
        } catch (Exception e) {
            file(alias).delete();
            return null;
        }
    }

    /**
     * The key stored under the alias, or null.
     */
    public SecretKey loadKey(String alias, char[] password) {
        try (FileInputStream in = new FileInputStream(file(alias))) {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(in, password);
            return (SecretKey) store.getKey(alias, password);
        } catch (Exception e) {
            return null;
        }
    }
}
