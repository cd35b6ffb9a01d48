/*
 * Static checks on text that accept null and hold no state.
 */
package jp.co.elbelio.itg.patissier.alacarte.util.common;

/**
 * 文字列のユーティリティです。null を受け付けます。
 */
public final class StringUtils {
    private StringUtils() {
    }

    /** null または長さ 0 の場合 true。 */
    public static boolean isEmpty(CharSequence source) {
        return source == null || source.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence source) {
        return !isEmpty(source);
    }

    /** null、空、または空白文字だけの場合 true。 */
    public static boolean isBlank(CharSequence source) {
        // trim drops every char up to U+0020, so tabs or newlines alone count as blank, while an
        // ideographic space (U+3000) does not.
        return source == null || source.toString().trim().isEmpty();
    }

    /** 前後の空白を除きます。null はそのまま返します。 */
    public static String trim(String source) {
        return source == null ? null : source.trim();
    }
}
