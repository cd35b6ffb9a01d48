/*
 * Returns the build serial through one static accessor on a class that cannot be instantiated;
 * each call reads Build.SERIAL directly and nothing is cached.
 */
package jp.co.elbelio.itg.patissier.alacarte.system.id.internal;

import android.annotation.TargetApi;
import android.os.Build;

/**
 * デバイスの一意識別子を取得するクラス.
 * <P>
 * 必要権限<br>
 * <code>マニフェストに権限設定は不要</code>
 * 
 */
@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public final class GingerbreadDeviceSpecificIdentifier {
    
    /**
     * インスタンスの生成を抑止する.
     * 
     */
    private GingerbreadDeviceSpecificIdentifier() {}
    
    /**
     * デバイス固有のシリアルナンバーを取得する.
     * 
     * @return デバイス固有のシリアルナンバーを表す文字列.
     * @see android.os.Build#SERIAL
     */
    public static String getSerialNumber() {
        return Build.SERIAL;
    }
    
}
