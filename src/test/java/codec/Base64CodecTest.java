/*
 * Round-trips data through Base64Codec's text and stream methods under a generated key. The test
 * also checks that a different key cannot decrypt.
 */
package codec;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class Base64CodecTest {

    @Test
    public void encryptsAndDecryptsWithTheSameKeyOnly() {
        byte[] key = Base64Codec.generateKey();
        Base64Codec.EncryptResult encrypted = Base64Codec.encrypt("{\"a\":1}", key);
        assertEquals("{\"a\":1}", Base64Codec.decrypt(encrypted.getEncoded(), key).getPlainText());
        byte[] fromHex = Base64Codec.hexDecode(encrypted.getCiphertext());
        // The JSON text is 7 bytes; the test expects 12 bytes before it and 16 after it in the
        // hex-decoded form.
        assertEquals(12 + 7 + 16, fromHex.length);
        assertEquals("{\"a\":1}", Base64Codec.decrypt(fromHex, key).getValue());
        // A fresh key gives null rather than an exception.
        assertNull(Base64Codec.decrypt(fromHex, Base64Codec.generateKey()));
    }

    @Test
    public void streamsRoundTrip() {
        byte[] key = Base64Codec.generateKey();
        // 20000 bytes is more than, and not a multiple of, the 8192 passed to both stream calls
        // (20000 = 2·8192 + 3616).
        byte[] data = Base64Codec.randomBytes(20000);
        ByteArrayOutputStream encrypted = new ByteArrayOutputStream();
        assertTrue(Base64Codec.encryptStream(new ByteArrayInputStream(data), encrypted, key, 8192));
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        assertTrue(Base64Codec.decryptStream(new ByteArrayInputStream(encrypted.toByteArray()), plain, key, 8192));
        assertArrayEquals(data, plain.toByteArray());
    }
}
