/*
 * Conversions between bytes and ints, hexadecimal strings and binary-digit strings, treating each
 * byte as an unsigned value from 0 to 255. The public toX methods are thin wrappers over private
 * encode and decode helpers. Both encoders first pass the input through createEncodeCommonTarget,
 * which picks the start/length slice either inline or through UnsignedByteGingerbreadUtils
 * depending on the SDK version that DeviceStatus reports. Both string decoders normalize input
 * with StringConverterUtils.convertToHalfWidthAlphabets and StringUtils.trim before parsing, and
 * reject blank input with IllegalArgumentException.
 */
package jp.co.elbelio.itg.patissier.alacarte.util.common;

import android.annotation.TargetApi;
import android.os.Build;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.Locale;

import jp.co.elbelio.itg.patissier.alacarte.system.status.DeviceStatus;
import jp.co.elbelio.itg.patissier.alacarte.util.common.internal.UnsignedByteGingerbreadUtils;

@TargetApi(Build.VERSION_CODES.DONUT)
public final class UnsignedByteUtils {

    public static final int INDEX_NOT_FOUND = -1;

    private UnsignedByteUtils() {
    }

    /**
     * Gives four big-endian bytes, e.g. 0x01020304 becomes {1, 2, 3, 4}.
     */
    public static byte[] toBytes(int source) {
        return decodeInt(source);
    }

    public static byte[] toBytes(String source) {
        return decodeHexString(source);
    }

    /**
     * バイナリ文字列形式のものをバイト配列に変換します。
     *
     * @param source
     * @return
     */
    public static byte[] toBytesFromBinaryString(String source) {
        return decodeBinaryString(source);
    }

    /**
     * Combines 1 to 4 bytes big-endian as unsigned values, e.g. {0x01, (byte) 0xFF} gives 0x01FF =
     * 511. Masking each byte with 0xFF stops sign extension, which would otherwise turn (byte)
     * 0xFF into -1.
     */
    public static int toInt(byte... bytes) {
        if (bytes == null || bytes.length == 0) throw new IllegalArgumentException();

        final int count = bytes.length;
        if (1 == count) {
            return 0x000000FF & bytes[0];
        } else if (2 == count) {
            return (0x000000FF & bytes[0]) << 8 | (0x000000FF & bytes[1]);
        } else if (3 == count) {
            return (0x000000FF & bytes[0]) << 16 | (0x000000FF & bytes[1]) << 8 | (0x000000FF & bytes[2]);
        } else if (4 == count) {
            // With four bytes a set top bit makes the int negative, e.g. {0x80, 0, 0, 0} gives
            // Integer.MIN_VALUE.
            return (0x000000FF & bytes[0]) << 24 | (0x000000FF & bytes[1]) << 16 | (0x000000FF & bytes[2]) << 8 | (0x000000FF & bytes[3]);
        }

        // For more than four bytes, ByteBuffer's default big-endian order is used and only the
        // first four bytes are read; the rest are ignored.
        final ByteBuffer buffer = ByteBuffer.wrap(bytes);
        final IntBuffer intBuffer = buffer.asIntBuffer();
        return intBuffer.get();
    }

    public static String toHexString(byte source) {
        return encodeHexString(new byte[]{source}, null, null);
    }

    public static String toHexString(byte[] source) {
        return encodeHexString(source, null, null);
    }

    /**
     * With no startIndex, the first length bytes are encoded.
     */
    public static String toHexString(byte[] source, int length) {
        return encodeHexString(source, null, length);
    }

    public static String toHexString(byte[] source, int startIndex, int length) {
        return encodeHexString(source, startIndex, length);
    }

    /**
     * バイナリ文字列表現を取得します。
     *
     * @param source
     * @return
     */
    public static String toBinaryString(byte source) {
        return encodeBinaryString(new byte[]{source}, null, null);
    }

    /**
     * バイナリ文字列表現を取得します。
     *
     * @param source
     * @return
     */
    public static String toBinaryString(byte[] source) {
        return encodeBinaryString(source, null, null);
    }

    /**
     * バイナリ文字列表現を取得します。
     *
     * @param source
     * @param length
     * @return
     */
    public static String toBinaryString(byte[] source, int length) {
        return encodeBinaryString(source, null, length);
    }

    /**
     * バイナリ文字列表現を取得します。
     *
     * @param source
     * @param startIndex
     * @param length
     * @return
     */
    public static String toBinaryString(byte[] source, int startIndex, int length) {
        return encodeBinaryString(source, startIndex, length);
    }

    public static int indexOf(byte[] array, byte objectToFind) {
        return indexOf(array, objectToFind, 0);
    }

    /**
     * A negative startIndex is clamped to 0; a null array or a miss returns -1.
     */
    public static int indexOf(byte[] array, byte objectToFind, int startIndex) {
        if (array != null) {
            if (startIndex < 0) {
                startIndex = 0;
            }

            for (int i = startIndex; i < array.length; i++) {
                if (objectToFind == array[i]) return i;
            }
        }

        return INDEX_NOT_FOUND;
    }

    /**
     * Each byte becomes exactly two hex digits, e.g. (byte) 0xAB gives "AB" and 0x05 gives "05"; a
     * null slice from createEncodeCommonTarget returns null.
     */
    private static String encodeHexString(byte[] source, Integer startIndex, Integer length) {
        final StringBuilder builder = new StringBuilder();

        final byte[] rSource = createEncodeCommonTarget(source, startIndex, length);
        if (rSource != null) {
            for (byte data : rSource) {
                // Masking before shifting keeps the high nibble in 0..15 even though the byte
                // widens to a negative int.
                int upper = (0x000000F0 & data) >> 4;
                int down = 0x0000000F & data;
                builder.append(Character.forDigit(upper, 0x10));
                builder.append(Character.forDigit(down, 0x10));
            }

            // Character.forDigit yields lowercase letters; uppercasing with Locale.ENGLISH keeps
            // the result independent of the device locale.
            return builder.toString().toUpperCase(Locale.ENGLISH);
        }

        return null;
    }

    private static String encodeBinaryString(byte[] source, Integer startIndex, Integer length) {
        final StringBuilder builder = new StringBuilder();

        final byte[] rSource = createEncodeCommonTarget(source, startIndex, length);
        if (rSource != null) {
            for (byte element : rSource) {
                // toBinaryString drops leading zeros, so the text is right-aligned to eight
                // characters and the padding spaces become zeros, e.g. 5 gives "101", then "
                // 101", then "00000101".
                String s = String.format("%8s", Integer.toBinaryString(0xFF & element)).replaceAll(" ", "0");
                builder.append(s);
            }

            return builder.toString();
        }

        return null;
    }

    private static byte[] createEncodeCommonTarget(byte[] source, Integer startIndex, Integer length) {
        byte[] rSource = source;
        // Below GINGERBREAD the slice is copied here: both startIndex and length take that range,
        // length alone takes the first length bytes, startIndex alone takes the rest. With
        // neither, the source array itself is returned uncopied. E.g. a 6-byte source with
        // startIndex 2 gives 4 bytes.
        if (DeviceStatus.getSdkVersionCode() < android.os.Build.VERSION_CODES.GINGERBREAD) {
            if (startIndex != null && length != null) {
                rSource = new byte[length];
                System.arraycopy(source, startIndex, rSource, 0, length);
            } else if (length != null) {
                rSource = new byte[length];
                System.arraycopy(source, 0, rSource, 0, length);
            } else if (startIndex != null) {
                rSource = new byte[source.length - startIndex];
                System.arraycopy(source, startIndex, rSource, 0, source.length - startIndex);
            }
        } else rSource = UnsignedByteGingerbreadUtils.createEncodeCommonTarget(source, startIndex, length);

        return rSource;
    }

    /**
     * 16進文字列をbyte配列に変換します。 例) 0F, AAなど
     *
     * @param source 変換対象となる文字列。
     * @return 変換が成功した場合、byte配列。
     */
    private static byte[] decodeHexString(String source) {
        // E.g. "0FAA" decodes to {0x0F, (byte) 0xAA}; an odd length after trimming is rejected
        // because each byte needs two digits.
        if (StringUtils.isBlank(source)) throw new IllegalArgumentException();

        String communalSource = StringUtils.trim(StringConverterUtils.convertToHalfWidthAlphabets(source));
        if (communalSource.length() % 2 != 0) throw new IllegalArgumentException();

        byte[] result = new byte[communalSource.length() / 2];

        for (int i = 0; i < result.length; i++) {
            final String strHex = communalSource.substring(i * 2, (i + 1) * 2);
            // Each two-digit value is 0..255 and the cast wraps the upper half, e.g. 0xAA = 170
            // becomes -86. A non-hex pair makes parseInt throw NumberFormatException.
            result[i] = (byte) Integer.parseInt(strHex, 16);
        }

        return result;
    }

    /**
     * バイナリ文字列形式の文字列をバイト配列変換します。
     *
     * @param source
     * @return
     */
    private static byte[] decodeBinaryString(String source) {
        if (StringUtils.isBlank(source)) throw new IllegalArgumentException();

        String communalSource = StringUtils.trim(StringConverterUtils.convertToHalfWidthAlphabets(source));

        // 8桁単位になるよう先頭を0で埋める
        final StringBuilder builder = new StringBuilder();
        // Left-pads with zeros to a multiple of eight; when mod is 0, 8 - mod is 8, so no padding
        // is added. E.g. "101" (mod 3) gets five zeros and becomes "00000101", giving {5}.
        final int mod = (communalSource.length() % 8);
        if (8 - mod < 8) {
            for (int i = 0; i < 8 - mod; i++) {
                builder.append('0');
            }
        }

        final String extended = builder.append(communalSource).toString();
        final byte[] result = new byte[extended.length() / 8];
        for (int i = 0; i < result.length; i++) {
            final String strBin = extended.substring(i * 8, (i + 1) * 8);
            // Each eight-digit group parses to 0..255 and the cast wraps it, e.g. "11111111"
            // becomes -1.
            result[i] = (byte) Integer.parseInt(strBin, 0x02);
        }

        return result;
    }

    /**
     * int値をビッグエンディアンの4バイト配列に変換します。
     *
     * @param source
     * @return
     */
    private static byte[] decodeInt(int source) {
        // The unsigned shift and mask isolate each byte from most to least significant, e.g. -1
        // gives four bytes of 0xFF.
        return new byte[]{
                (byte) ((source >>> 24) & 0xFF),
                (byte) ((source >>> 16) & 0xFF),
                (byte) ((source >>> 8) & 0xFF),
                (byte) ((source >>> 0) & 0xFF)
        };
    }
}
