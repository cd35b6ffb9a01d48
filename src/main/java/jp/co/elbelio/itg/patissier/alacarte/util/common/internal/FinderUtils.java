package jp.co.elbelio.itg.patissier.alacarte.util.common.internal;

import android.annotation.TargetApi;
import android.os.Build;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.co.elbelio.itg.patissier.alacarte.util.common.ArrayUtils;

/**
 * 配列やコレクションから指定した要素を検索するクラスです。
 */
@TargetApi(Build.VERSION_CODES.DONUT)
public final class FinderUtils {

    private FinderUtils() {
    }

    /**
     * 要素を検索します。
     *
     * @param array 配列
     * @param descriptor 要素を検索するためのディスクリプタ
     * @return 最初に見つかった要素。指定された条件の要素が見つからなかった場合は {@code null}
     */
    public static <T> T find(final T[] array, final IPredicate<T> descriptor) {
        // null is returned both when nothing matches and when the matching element is itself null.
        for (final T t : array) {
            if (descriptor.evaluate(t)) {
                return t;
            }
        }
        return null;
    }

    /**
     * すべての特定の要素を取り出します。
     *
     * @param array 配列
     * @param descriptor 要素を検索するためのディスクリプタ
     * @return 見つかった要素の配列( 見つからない場合は空の配列が返されます。)
     */
    @SuppressWarnings("unchecked")
    public static <T> T[] findAll(final T[] array, final IPredicate<T> descriptor) {
        final List<T> results = new ArrayList<T>();
        for (final T t : array) {
            if (descriptor.evaluate(t)) {
                results.add(t);
            }
        }

        // The zero-length array fixes the runtime type of the result; when nothing matches,
        // toArray returns that same empty array.
        return results.toArray(ArrayUtils.copyOf(array, 0));
    }

    /**
     * 要素を検索します。
     *
     * @param collection コレクション
     * @param descriptor 要素を検索するためのディスクリプタ
     * @return 最初に見つかった要素。指定された条件の要素が見つからなかった場合は {@code null}
     */
    public static <T> T find(final Collection<T> collection, final IPredicate<T> descriptor) {
        for (final T t : collection) {
            if (descriptor.evaluate(t)) {
                return t;
            }
        }

        return null;
    }

    /**
     * すべての特定の要素を取り出します。
     *
     * @param collection コレクション
     * @param descriptor 要素を検索するためのディスクリプタ
     * @return 見つかった要素のコレクション( 見つからない場合は空のコレクションが返されます。)
     */
    public static <T> Collection<T> findAll(final Collection<T> collection, final IPredicate<T> descriptor) {
        final List<T> results = new ArrayList<T>();
        for (final T t : collection) {
            if (descriptor.evaluate(t)) {
                results.add(t);
            }
        }

        return results;
    }

    /**
     * 要素を検索します。
     *
     * @param list リスト
     * @param descriptor 要素を検索するためのディスクリプタ
     * @return 最初に見つかった要素。指定された条件の要素が見つからなかった場合は {@code null}
     */
    public static <T> T find(final List<T> list, final IPredicate<T> descriptor) {
        // Size is read once, so the list must not change length while the predicate runs; get(i)
        // is called for each index.
        final int size = list.size();
        for (int i = 0; i < size; i++) {
            final T t = list.get(i);
            if (descriptor.evaluate(t)) {
                return t;
            }
        }
        return null;
    }

    /**
     * すべての特定の要素を取り出します。
     *
     * @param list リスト
     * @param descriptor 要素を検索するためのディスクリプタ
     * @return 見つかった要素のリスト
     */
    public static <T> List<T> findAll(final List<T> list, final IPredicate<T> descriptor) {
        final List<T> results = new ArrayList<T>();
        final int size = list.size();
        for (int i = 0; i < size; i++) {
            final T t = list.get(i);
            if (descriptor.evaluate(t)) {
                results.add(t);
            }
        }

        return results;
    }

    /**
     * 接頭辞と一致するキー、および接頭辞の直後が '.' か '[' で続くキーのエントリを返却します。
     *
     * @param <TValue> マップに格納される要素の型。
     * @param map マップ
     * @param prefix 接頭辞
     * @return 対象のキーおよび値のペアのイテレータ
     */
    public static <TValue> Iterator<Map.Entry<String, TValue>> findKeysWithPrefix(
            final Map<String, TValue> map,
            final String prefix) {
        final Map<String, TValue> results = new HashMap<String, TValue>();

        // Matching is by whole segment: with prefix "a", keys "a", "a.b" and "a[0]" are included
        // but "ab" is not.
        if (map.containsKey(prefix)) {
            results.put(prefix, map.get(prefix));
        }

        for (final Map.Entry<String, TValue> entry : map.entrySet()) {
            // The length check keeps charAt within the key. It also excludes the exact key, which
            // is added above.
            if (entry.getKey().length() > prefix.length()
                    && entry.getKey().startsWith(prefix)) {
                final char target = entry.getKey().charAt(prefix.length());
                if (target == '.' || target == '[') {
                    results.put(entry.getKey(), entry.getValue());
                }
            }
        }

        // The iterator walks a new HashMap, so its order is unrelated to the input map. Removing
        // through it leaves the input map unchanged.
        return results.entrySet().iterator();
    }

    /**
     * 接頭辞が一致する要素が存在するかを返します。
     *
     * @param <TValue> マップに格納される要素の型。
     * @param map マップ
     * @param prefix 接頭辞
     * @return 接頭辞が一致する要素が存在する場合に {@code true} を、それ以外は {@code false}
     */
    public static <TValue> boolean doesAnyKeyHavePrefix(final Map<String, TValue> map, final String prefix) {
        // Builds the full match set only to test whether it is empty.
        final Iterator<Map.Entry<String, TValue>> iterator = findKeysWithPrefix(map, prefix);
        return iterator.hasNext();
    }

}
