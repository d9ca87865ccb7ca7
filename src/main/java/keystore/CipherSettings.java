package keystore;

/**
 * The cipher, IV length and tag length that CryptoCipher uses.
 */
public class CipherSettings {

    public static final CipherSettings DEFAULT_SETTINGS = new CipherSettings("AES/GCM/NoPadding", 12, 128);

    public final String transformation;
    public final int ivLength;
    public final int tagBits;

    public CipherSettings(String transformation, int ivLength, int tagBits) {
        this.transformation = transformation;
        this.ivLength = ivLength;
        this.tagBits = tagBits;
    }
}
