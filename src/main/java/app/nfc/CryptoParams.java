/*
 * Holds a seed, IV, MAC and signature as byte arrays, plus separate int lengths and a key size.
 * The constructor stores the array references as passed, without copying them or checking them
 * against the length values.
 */
package app.nfc;

public final class CryptoParams {
    public final byte[] seed;
    public final byte[] iv;
    public final byte[] signature;
    public final byte[] mac;
    public final int seedLength;
    public final int ivLength;
    public final int keySize;
    public final int macLength;

    public CryptoParams(byte[] seed, int seedLength, byte[] iv, int ivLength,
                 int keySize, byte[] mac, int macLength, byte[] signature) {
        this.seed = seed;
        this.seedLength = seedLength;
        this.iv = iv;
        this.ivLength = ivLength;
        this.keySize = keySize;
        this.mac = mac;
        this.macLength = macLength;
        this.signature = signature;
    }
}
