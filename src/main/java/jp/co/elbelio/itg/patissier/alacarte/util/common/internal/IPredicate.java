package jp.co.elbelio.itg.patissier.alacarte.util.common.internal;

import android.annotation.TargetApi;
import android.os.Build;

/**
 * 要素を指定するためのディスクリプタクラスです。
 * <p/>
 * {@link FinderUtils} を通じて各要素を検索します。
 * @param <T> クラス
 */
@TargetApi(Build.VERSION_CODES.DONUT)
public interface IPredicate<T> {

    /**
     * 与えられたオブジェクトが検査対象に含まれる場合は {@code true} を、
     * 与えられたオブジェクトが検査対象に含まれない場合は {@code false} を返します。
     *
     * @param object 検査対象のオブジェクト
     * @return 検査対象の場合に {@code true} を、
     *         与えられたオブジェクトが検査対象に含まれない場合は {@code false}
     */
    boolean evaluate(T object);
}
