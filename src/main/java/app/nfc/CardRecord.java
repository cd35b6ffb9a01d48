package app.nfc;

import java.util.Arrays;

public final class CardRecord {
    public String cardId;
    public int version;
    public String holderName;
    public String expiry;
    public String issuer;
    public String algorithm;
    public String keyLabel;
    public String serialNumber;
    public byte[] publicKey;
    public byte[] certificate;
    public byte[] signature;
    public byte[] challenge;

    /**
     * Encodes the bytes as an uppercase hex string.
     */
    public static String toHex(final byte[] bytes) {
        // Two uppercase digits per byte, e.g. {0x0A, 0xFF} gives "0AFF"; an empty array gives "".
        final StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }

    /**
     * Decodes a hex string into bytes.
     */
    public static byte[] fromHex(final String hex) {
        // An odd trailing digit is dropped, so "3F0" gives {0x3F}; a non-hex pair throws
        // NumberFormatException.
        final byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            final String byteStr = hex.substring(i * 2, (i + 1) * 2);
            data[i] = (byte) Integer.parseInt(byteStr, 16);
        }
        return data;
    }

    /**
     * Extract a sub-array from a byte array safely, returning an empty array if out of bounds.
     */
    public static byte[] copyRange(final byte[] source, final int from, final int to) {
        // Only null and too-short sources give an empty array; a negative from, or from above to,
        // still throws.
        if (source == null || source.length < to) {
            return new byte[0];
        }
        return Arrays.copyOfRange(source, from, to);
    }
}
