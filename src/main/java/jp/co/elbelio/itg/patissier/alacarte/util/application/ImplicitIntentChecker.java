/*
 * Answers whether an implicit intent has a receiving activity, and lists those activities. Both
 * public methods start with a resolveActivity check through the package manager.
 * checkCorrespondingActivity falls back to a full query if that check fails, while
 * getCorrespondingActivityInfo queries only after it succeeds. Context and intent must be
 * non-null, since both are dereferenced without checks.
 */
package jp.co.elbelio.itg.patissier.alacarte.util.application;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

/**
 * 暗黙的インテントの送出アクションに対して、受取側の対応アクションが存在するかどうかをチェックする.
 * <p>
 * 必要権限<br>
 * <code>マニフェストに権限設定は不要</code>
 * 
 */
@TargetApi(Build.VERSION_CODES.DONUT)
public class ImplicitIntentChecker {
    
    /**
     * インスタンス生成を抑止するコンストラクタ.
     * 
     */
    private ImplicitIntentChecker() {
    }
    
    /**
     * 暗黙的インテント利用時に受け側の対応アクションが存在するかを判定する.
     * 
     * @param context アプリケーションコンテキスト.
     * @param intent intentオブジェクト.
     * @return 対応アクションが存在する場合はtrue、存在しない場合はfalse.
     */
    public static boolean checkCorrespondingActivity(Context context, Intent intent) {
        if (confirmCorrespondingActivity(context, intent)) {
            return true;
        }
        
        // Second chance: a non-empty MATCH_DEFAULT_ONLY query also counts as a match, so true is
        // returned if either lookup finds something.
        List<ResolveInfo> resolveInfoList = resolveCorrespondingActivities(context, intent);
        if (resolveInfoList != null && resolveInfoList.size() > 0) {
            return true;
        }
        
        return false;
    }
    
    /**
     * 暗黙的インテント利用時に受け側の対応アクションのActivityInfoを取得する.
     * <P>
     * 同時対応可能な受け側が存在する場合は、対応可能な受け側全ての一覧.
     * 
     * @param context アプリケーションコンテキスト.
     * @param intent intentオブジェクト.
     * @return 該当するActivityInfoオブジェクト.
     *         対応アクションが存在しない場合は空のListオブジェクト.
     */
    public static List<ActivityInfo> getCorrespondingActivityInfo(Context context, Intent intent) {
        List<ActivityInfo> list = new ArrayList<ActivityInfo>();
        // When resolveActivity finds nothing the query is skipped, so the result is an empty list
        // and never null.
        if (confirmCorrespondingActivity(context, intent)) {
            List<ResolveInfo> resolveInfoList = resolveCorrespondingActivities(context, intent);
            if (resolveInfoList != null && resolveInfoList.size() > 0) {
                for (int i = 0;i < resolveInfoList.size();i++) {
                    // Keeps the query's order and adds one ActivityInfo per ResolveInfo, e.g. two
                    // matching apps yield a two-element list.
                    list.add(resolveInfoList.get(i).activityInfo);
                }
            }
        }
        return list;
    }
    
    /**
     * 暗黙的インテント利用時に受け側の対応アクションが存在するかを判定する.
     * 
     * @param context アプリケーションコンテキスト.
     * @param intent intentオブジェクト.
     * @return 対応アクションが存在する場合はtrue、存在しない場合はfalse.
     */
    private static boolean confirmCorrespondingActivity(Context context, Intent intent) {
        return intent.resolveActivity(context.getPackageManager()) == null ? false : true;
    }
    
    /**
     * 暗黙的インテントの受け側の対応アクションのResolveInfoを取得する.
     * <P>
     * 同時対応可能な受け側が存在する場合は、対応可能な受け側全ての一覧.
     * 
     * @param context アプリケーションコンテキスト.
     * @param intent intentオブジェクト.
     * @return ResolveInfoのリスト.<br>
     * 　　　 取得不可の場合は空.
     */
    private static List<ResolveInfo> resolveCorrespondingActivities(Context context, Intent intent) {
        // MATCH_DEFAULT_ONLY limits results to activities that declare the default category, which
        // startActivity needs in order to deliver an implicit intent.
        return context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
    }
    
}
