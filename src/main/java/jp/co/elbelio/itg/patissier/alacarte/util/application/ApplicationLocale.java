/*
 * Holds one application-wide locale in an eagerly created singleton. setLocale must run before
 * getLocale returns anything useful; until then getLocale yields null.
 */
package jp.co.elbelio.itg.patissier.alacarte.util.application;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;

import java.util.Locale;

/**
 * アプリケーションが動作しているロケールを提供する.<br>
 * ロケールが取得できない場合はデフォルトロケールを使用する.
 * 
 *
 */
@TargetApi(Build.VERSION_CODES.DONUT)
public final class ApplicationLocale {
    
    /** ApplicationLocale クラスのインスタンス */
    private static final ApplicationLocale INSTANCE = new ApplicationLocale();
    
    // -------------------------------------------------------------------------
    // フィールド
    // -------------------------------------------------------------------------
    /** ロケール */
    private Locale mLocale = null;
    
    // -------------------------------------------------------------------------
    // メソッド
    // -------------------------------------------------------------------------
    /**
     * インスタンスの生成を抑止する.
     * 
     */
    private ApplicationLocale() {
    }
    
    /**
     * インスタンスの取得.
     * 
     * @return インスタンス.
     */
    public static ApplicationLocale getInstance() {
        return INSTANCE;
    }
    
    /**
     * ロケールの取得.
     * 
     * @return ロケール.
     */
    public Locale getLocale() {
        // Reads the field through INSTANCE. Because the constructor is private and INSTANCE is the
        // only object, this is the same object as this.
        return INSTANCE.mLocale;
    }
    
    /**
     * ロケールのセット.
     * 
     * @param context アプリケーションコンテキスト.
     * @throws IllegalArgumentException contextがnullの場合.
     */
    public void setLocale(Context context) {
        if (context == null) {
            throw new IllegalArgumentException();
        }
        
        // Takes the locale from the context's current resource configuration and replaces any
        // earlier value each time setLocale is called.
        INSTANCE.mLocale = context.getResources().getConfiguration().locale;
        
        if (INSTANCE.mLocale != null) {
            return;
        }
        // This fallback runs only when the configuration reports no locale, so the stored value is
        // non-null after a successful call.
        INSTANCE.mLocale = Locale.getDefault();
        return;
    }
    
}
