/*
 * Reads battery level and charging state from the sticky battery-changed broadcast. Each public
 * method first calls updateBatteryState, which overwrites the three static fields, and then
 * computes its answer from them. Every call therefore re-queries the system instead of reusing an
 * earlier snapshot.
 */
package jp.co.elbelio.itg.patissier.alacarte.system.status;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;

/**
 * バッテリーに関するステータスを取得するモジュール.
 * 
 */
@TargetApi(Build.VERSION_CODES.ECLAIR)
public class BatteryStatus {
    
    /** バッテリー残量 */
    private static int     sLevel;
    
    /** 最大充電値 */
    private static int     sScale;
    
    /** バッテリー状態 */
    private static int     sStatus;
    
    /**
     * インスタンスの生成を抑止する.
     * 
     */
    private BatteryStatus() {}
    
    /**
     * 現在のバッテリーレベル(%)を返す.
     * 
     * @param context アプリケーションコンテキスト.
     * @return バッテリーレベル(%).
     */
    public static double getLevel(Context context) {
        updateBatteryState(context);
        // The level is scaled to a percentage in double arithmetic, e.g. level 57 of scale 100
        // gives 57.0. If both extras fall back to 0 the result is NaN rather than an exception.
        double ret = Integer.valueOf(sLevel) * 100.0 / Integer.valueOf(sScale);
        return ret;
    }
    
    /**
     * 現在のバッテリーが充電中かどうか.
     * 
     * @param context アプリケーションコンテキスト.
     * @return バッテリーが充電中の場合はtrue
     */
    public static boolean isCharging(Context context) {
        updateBatteryState(context);
        return sStatus == BatteryManager.BATTERY_STATUS_CHARGING;
    }
    
    /**
     * バッテリーの状態を最新の情報に更新する.
     * 
     * @param context アプリケーションコンテキスト.
     */
    private static void updateBatteryState(Context context) {
        // Passing a null receiver returns the current sticky intent without registering anything,
        // so nothing needs to be unregistered afterwards.
        Intent batteryStatus = context.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        sLevel = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        sScale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
        sStatus = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
    }
    
}
