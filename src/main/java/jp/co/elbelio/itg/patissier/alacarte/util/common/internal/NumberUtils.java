package jp.co.elbelio.itg.patissier.alacarte.util.common.internal;

import android.annotation.TargetApi;
import android.os.Build;

import java.math.BigDecimal;
import java.text.DecimalFormat;

/**
 * 数値フォーマットに対するユーティリティクラスです。
 */
@TargetApi(Build.VERSION_CODES.DONUT)
public final class NumberUtils {

    private NumberUtils() {
    }

    /**
     * 入力の{@link java.math.BigDecimal}型を{@link java.math.BigDecimal#ROUND_HALF_UP}アルゴリズムを用いで四捨五入します。
     *
     * @param source 変換元の数値
     * @param index 四捨五入後の小数点以下の桁数
     * @return 変換後の数値
     */
    public static BigDecimal roundOff(final Number source, final int index) {
        // Going through toString makes a double 0.1 become exactly 0.1 rather than its binary
        // expansion. Values whose text is not a decimal number, such as NaN or Infinity, throw
        // NumberFormatException, and a null source throws NullPointerException.
        BigDecimal decimal = new BigDecimal(source.toString());
        // HALF_UP rounds ties away from zero: at index 2, 2.345 gives 2.35 and -2.345 gives -2.35.
        // A negative index rounds left of the point: 1250 at index -2 gives 1.3E+3.
        decimal = decimal.setScale(index, BigDecimal.ROUND_HALF_UP);
        return decimal;
    }

    /**
     * 入力の{@link java.math.BigDecimal}型を{@link java.math.BigDecimal#ROUND_FLOOR}アルゴリズムを用いで切り捨てます。
     *
     * @param source 変換元の数値
     * @param index 切り捨て後の小数点以下の桁数
     * @return 変換後の数値
     */
    public static BigDecimal roundDown(final Number source, final int index) {
        BigDecimal decimal = new BigDecimal(source.toString());
        // BigDecimal を 小数点index 丸めます。(負の無限大方向へ切捨て)
        decimal = decimal.setScale(index, BigDecimal.ROUND_FLOOR);

        return decimal;
    }

    /**
     * 入力の{@link java.math.BigDecimal}型を{@link java.math.BigDecimal#ROUND_CEILING}アルゴリズムを用いで切り上げます。
     *
     * @param source 変換元の数値
     * @param index 切り上げ後の小数点以下の桁数
     * @return 変換後の数値
     */
    public static BigDecimal roundUp(final Number source, final int index) {
        BigDecimal decimal = new BigDecimal(source.toString());
        // BigDecimal を 小数点index 丸めます。(正の無限大方向へ切り上げ)
        decimal = decimal.setScale(index, BigDecimal.ROUND_CEILING);

        return decimal;
    }

    /**
     * 書式フォーマットを変換します。
     *
     * @param pattern 書式パターン(※書式パターンは数値一致用のワイルドカード文字"Z"と数値を0埋めするための"9"の
     *            2種類でのみ指定可能。それ以外の文字は全て普通の文字として認識)
     * @param source 元データ
     * @return 変換後
     */
    public static String format(final String pattern, final Number source) {
        // null の場合は 0 として扱う
        Number decimalSource = (source == null) ? new BigDecimal("0") : source;

        // A DecimalFormat built from a pattern uses the default locale's symbols. It rounds extra
        // fraction digits half-even, so 2.5 with pattern "Z" gives "2".
        DecimalFormat decimalFormat;
        decimalFormat = getDecimalFormat(pattern);

        return decimalFormat.format(decimalSource);
    }

    /**
     * 書式フォーマットを変換します。
     *
     * @param pattern 書式パターン(書式パターンは数値一致用のワイルドカード文字"Z"と数値を0埋めするための"9"の
     *            2種類でのみ指定可能。それ以外の文字は全て普通の文字として認識)
     * @param source 元データ
     * @return 変換後
     */
    public static String format(final String pattern, final String source) {
        BigDecimal decimal = null;
        // null becomes 0, but text that is not a decimal number throws NumberFormatException.
        decimal = source != null ? new BigDecimal(source) : new BigDecimal("0");

        return format(pattern, decimal);
    }

    /**
     * 書式フォーマットを整形します。
     * 数値を整形し、小数点以下を四捨五入します。
     *
     * @param pattern 書式パターン(書式パターンは数値一致用のワイルドカード文字"Z"と数値を0埋めするための"9"の
     *            2種類でのみ指定可能。それ以外の文字は全て普通の文字として認識)
     * @param source 整形対象のデータ
     * @param digit 四捨五入する桁位置
     * @return 変換後
     */
    public static String formatRoundHalfUp(final String pattern, final Number source, final int digit) {
        BigDecimal decimal;
        // Unlike format, a null source is not turned into 0 here; roundOff throws on it.
        decimal = roundOff(source, digit);

        return format(pattern, decimal);
    }

    /**
     * 書式フォーマットを整形します。
     * 数値を整形し、小数点以下を四捨五入します。
     *
     * @param pattern 書式パターン(書式パターンは数値一致用のワイルドカード文字"Z"と数値を0埋めするための"9"の
     *            2種類でのみ指定可能。それ以外の文字は全て普通の文字として認識)
     * @param source 整形対象のデータ
     * @param digit 四捨五入する桁位置
     * @return 変換後
     */
    public static String formatRoundHalfUp(final String pattern, final String source, final int digit) {
        BigDecimal decimal = null;
        decimal = source != null ? new BigDecimal(source) : new BigDecimal("0");

        return formatRoundHalfUp(pattern, decimal, digit);
    }

    /**
     * 書式フォーマットを整形します。
     * 数値を整形し、小数点以下を切り捨てます。
     *
     * @param pattern 書式パターン(書式パターンは数値一致用のワイルドカード文字"Z"と数値を0埋めするための"9"の
     *            2種類でのみ指定可能。それ以外の文字は全て普通の文字として認識)
     * @param source 整形対象のデータ
     * @param digit 切り捨てる桁位置
     * @return 変換後
     */
    public static String formatRoundFloor(final String pattern, final Number source, final int digit) {
        BigDecimal decimal;
        decimal = roundDown(source, digit);

        return format(pattern, decimal);
    }

    /**
     * 書式フォーマットを整形します。
     * 数値を整形し、小数点以下を切り捨てます。
     *
     * @param pattern 書式パターン(書式パターンは数値一致用のワイルドカード文字"Z"と数値を0埋めするための"9"の
     *            2種類でのみ指定可能。それ以外の文字は全て普通の文字として認識)
     * @param source 整形対象のデータ
     * @param digit 切り捨てる桁位置
     * @return 変換後
     */
    public static String formatRoundFloor(final String pattern, final String source, final int digit) {
        BigDecimal decimal = null;
        decimal = source != null ? new BigDecimal(source) : new BigDecimal("0");

        return formatRoundFloor(pattern, decimal, digit);
    }

    /**
     * 書式フォーマットを整形します。
     * 数値を整形し、小数点以下を切り上げます。
     *
     * @param pattern 書式パターン(書式パターンは数値一致用のワイルドカード文字"Z"と数値を0埋めするための"9"の
     *            2種類でのみ指定可能。それ以外の文字は全て普通の文字として認識)
     * @param source 整形対象のデータ
     * @param digit 切り上げる桁位置
     * @return 変換後
     */
    public static String formatRoundCeiling(final String pattern, final Number source, final int digit) {
        BigDecimal decimal;
        decimal = roundUp(source, digit);

        return format(pattern, decimal);
    }

    /**
     * 書式フォーマットを整形します。
     * 数値を整形し、小数点以下を切り上げます。
     *
     * @param pattern 書式パターン(書式パターンは数値一致用のワイルドカード文字"Z"と数値を0埋めするための"9"の
     *            2種類でのみ指定可能。それ以外の文字は全て普通の文字として認識)
     * @param source 整形対象のデータ
     * @param digit 切り上げる桁位置
     * @return 変換後
     */
    public static String formatRoundCeiling(final String pattern, final String source, final int digit) {
        BigDecimal decimal = null;
        decimal = source != null ? new BigDecimal(source) : new BigDecimal("0");

        return formatRoundCeiling(pattern, decimal, digit);
    }

    /**
     * 書式パターンをもとにフォーマッタクラスを構築し、取得します。
     *
     * @param pattern フォーマットパターン文字列
     * @return　フォーマッタ
     * @throws IllegalArgumentException パターンが不正の場合にスローされます
     */
    private static DecimalFormat getDecimalFormat(final String pattern) {
        // An invalid converted pattern makes the DecimalFormat constructor throw
        // IllegalArgumentException.
        DecimalFormat decimalFormat = new DecimalFormat(getFormatString(pattern));
        return decimalFormat;
    }

    /**
     * パターン文字列をフォーマット形式に変換します。
     *
     * @param pattern フォーマットパターン文字列
     * @return フォーマット形式文字列
     */
    private static String getFormatString(final String pattern) {
        // パターン位置表記→DecimalFormat解釈への変換処理
        StringBuilder strBuilder = new StringBuilder();

        char[] patternArray = pattern.toCharArray();

        // '9' becomes '0' (forced digit) and 'Z' becomes '#' (optional digit). For example,
        // "ZZ9.99" becomes "##0.00", so 5 formats as "5.00" and 1234.5 as "1234.50". All other
        // characters are copied unchanged and keep their DecimalFormat meaning, so ',', '.', '%',
        // '0' and '#' are not literal.
        for (int i = 0; i < patternArray.length; i++) {
            switch (patternArray[i]) {
                case '9':
                    strBuilder.append('0');
                    break;
                case 'Z':
                    strBuilder.append('#');
                    break;
                default:
                    strBuilder.append(patternArray[i]);
                    break;
            }
        }

        return strBuilder.toString();
    }

}
