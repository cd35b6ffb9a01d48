package jp.co.elbelio.itg.patissier.alacarte.util.common.internal;

import android.annotation.TargetApi;
import android.os.Build;

import java.util.Arrays;

/**
 * バイト配列に対するユーティリティクラスです。
 */
@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public final class UnsignedByteGingerbreadUtils {

    /**
     * インデックスが見つからないことを示す値
     */
    public static final int INDEX_NOT_FOUND = -1;

    private UnsignedByteGingerbreadUtils() {
    }

    /**
     * 対象のバイト配列の範囲を指定して、エンコード用のバイト配列を取得します。
     * {@code fromIndex}{@code toIndex}をすべて指定した場合は、fromIndex から (fromIndex + toIndex - 1) の範囲のバイト配列が取得されます。
     * {@code fromIndex} のみを指定した場合、 fromIndex から最終までの範囲のバイト配列が取得されます。
     * {@code toIndex}のみを指定した場合、先頭から(toIndex - 1) の範囲のバイト配列が取得されます。
     * {@code fromIndex}{@code toIndex}をどちらも指定しない場合は、バイト配列全体が取得されます。
     * @param source バイト配列
     * @param fromIndex 開始インデックス
     * @param toIndex 取得する長さ
     * @return バイト配列
     */
    public static byte[] createEncodeCommonTarget(final byte[] source, final Integer fromIndex, final Integer toIndex) {
        // 対象配列
        byte[] target = source;

        // toIndex is a length: fromIndex 2 with toIndex 3 copies indexes 2 to 4. copyOfRange pads
        // with zero bytes past the end of source. It throws ArrayIndexOutOfBoundsException for a
        // start beyond the end and IllegalArgumentException for a negative length. With neither
        // index given, source itself is returned, not a copy.
        if (fromIndex != null && toIndex != null) {
            // 開始インデックスと長さが指定されている場合は、開始インデックスから指定の長さまで
            // を対象にエンコード
            target = Arrays.copyOfRange(source, fromIndex, fromIndex + toIndex);
        } else if (toIndex != null) {
            // 長さのみ指定されている場合は、先頭から指定の長さまでを対象にエンコード
            target = Arrays.copyOfRange(source, 0, toIndex);
        } else if (fromIndex != null) {
            // 開始インデックスのみ指定されている場合は、開始インデックスから終端までを対象にエンコード
            target = Arrays.copyOfRange(source, fromIndex, source.length);
        }
        // 何も指定されない場合は、すべてを対象にエンコード
        return target;
    }

}
