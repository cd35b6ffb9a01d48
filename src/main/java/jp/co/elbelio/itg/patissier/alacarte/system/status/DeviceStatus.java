package jp.co.elbelio.itg.patissier.alacarte.system.status;

import android.annotation.TargetApi;
import android.os.Build;

/**
 * 端末のステータスを取得するモジュール.
 * 
 *
 */
@TargetApi(Build.VERSION_CODES.DONUT)
public class DeviceStatus {
    
    /**
     * インスタンス生成を抑止するコンストラクタ.
     */
    private DeviceStatus() {
    }
    
    /**
     * オペレーティングシステムのバージョンをリリース文字列で取得する.<br>
     * <br>
     *          (例)4.0.3
     * @return オペレーティングシステム・バージョンを表す文字列.<br>
     * @see android.os.Build.VERSION#RELEASE
     */
    public static String getOsVersion() {
        // This is a display string such as "4.0.3". It is not reliable for ordering versions.
        return Build.VERSION.RELEASE;
    }
    
    /**
     * システムのSDKバージョンを整数値で取得する.<br>
     * (例)API Level 14の場合は14
     * @return SDKバージョンを表す整数値.<br>
     * @see android.os.Build.VERSION#SDK_INT
     */
    public static int getSdkVersionCode() {
        // SDK_INT and MANUFACTURER exist from API level 4, which is why the class targets Donut.
        // Compare versions with this integer.
        return android.os.Build.VERSION.SDK_INT;
    }
    
    /**
     * 製品の全体的な商品名を文字列で取得する.<br>
     * (例)galaxy_s3<br>
     * @return 製品の全体的な商品名.<br>
     * @see android.os.Build#PRODUCT
     */
    public static String getProductName() {
        return Build.PRODUCT;
    }
    
    /**
     * 製造元の商品名を文字列で取得する.<br>
     * (例)samsung
     * @return 製造元の商品名を表す文字列.<br>
     * @see android.os.Build#MANUFACTURER
     */
    public static String getManifacturer() {
        return Build.MANUFACTURER;
    }
    
    /**
     * 型番を文字列で取得する.<br>
     * (例)SCL22
     * @return 型番を表す文字列.<br>
     * @see android.os.Build#MODEL
     */
    public static String getModel() {
        return Build.MODEL;
    }

}
