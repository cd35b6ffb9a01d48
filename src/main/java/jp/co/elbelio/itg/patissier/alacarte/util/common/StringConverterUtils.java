/*
 * Stateless text conversion; a null source throws at source.length().
 */
package jp.co.elbelio.itg.patissier.alacarte.util.common;

/**
 * 文字列の変換ユーティリティです。
 */
public final class StringConverterUtils {
    private StringConverterUtils() {
    }

    /** 全角の英字と数字を半角にします。それ以外の文字はそのままです。 */
    public static String convertToHalfWidthAlphabets(String source) {
        final StringBuilder builder = new StringBuilder(source.length());
        for (char c : source.toCharArray()) {
            if ((c >= '０' && c <= '９') || (c >= 'Ａ' && c <= 'Ｚ') || (c >= 'ａ' && c <= 'ｚ')) {
                // Fullwidth digits and letters sit at one fixed offset from ASCII, so one
                // subtraction serves all three ranges: 'Ａ' (U+FF21) minus '０' (U+FF10) plus '0'
                // (0x30) gives 0x41, 'A'.
                c = (char) (c - '０' + '0');
            }
            builder.append(c);
        }
        return builder.toString();
    }
}
