/*
 * Drives the runtime-permission flow for one fixed set of permissions and one request code. It
 * checks what is already granted, optionally shows a rationale dialog, asks the platform, then
 * routes the answer to onAllowed or onDenied. tryExecute is the entry point: if everything is
 * granted it calls onAllowed at once. Otherwise the request goes out, and the outcome arrives only
 * when the owning Activity forwards its onRequestPermissionsResult call to this helper. Subclasses
 * supply onAllowed and may override onDenied.
 */
package jp.co.elbelio.itg.patissier.alacarte.util.application.internal;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import jp.co.elbelio.itg.patissier.alacarte.util.common.StringUtils;

/**
 * アプリで権限の要求が必要な機能を実装する枠組みを提供する.
 * <BR><BR>
 *
 *
 */
@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public abstract class AbstractRuntimePermissionsHelper {
    
    /**
     * The permissions this helper checks and requests. They are fixed at construction and used by
     * tryExecute and by the requestPermission overload that takes only an Activity.
     */
    private final String[] PERMISSIONS;
    
    /**
     * The code passed with each request and compared in onRequestPermissionsResult, so results
     * carrying another code are ignored here.
     */
    private final int REQUEST_CODE;
    
    /**
     * コンストラクタ.
     * 
     * @param permission {@link android.Manifest.permission}に規定された権限を表す文字列定数.
     * @param requestCode 自分が定義する権限要求コード値.<BR>
     *              ※下位１バイトのみ使用可能.
     */
    public AbstractRuntimePermissionsHelper(
            @NonNull final String permission,
            @IntRange(from=0x00, to=0xFF) final int requestCode) {
        // A single permission is wrapped into a one-element array so that every path can treat the
        // set the same way.
        PERMISSIONS = new String[]{permission};
        REQUEST_CODE = requestCode;
    }
    
    /**
     * コンストラクタ.
     * 
     * @param permissions {@link android.Manifest.permission}に規定された権限を表す文字列定数の配列.
     * @param requestCode 自分が定義する権限要求コード値.<BR>
     *              ※下位１バイトのみ使用可能.
     */
    public AbstractRuntimePermissionsHelper(
            @NonNull final String[] permissions,
            @IntRange(from=0x00, to=0xFF) final int requestCode) {
        // The caller's array is kept by reference, not copied, so changing it afterwards changes
        // what is checked and requested. The IntRange bounds are a lint hint only and are not
        // enforced at runtime.
        PERMISSIONS = permissions;
        REQUEST_CODE = requestCode;
    }
    
    /**
     * アプリケーションの権限を要求する手順に従って実行する.
     * 
     * @param activity 呼び出し元Activity.
     */
    public void tryExecute(@NonNull final Activity activity) {
        // Delegates with no rationale text and no button label, for callers that want no
        // explanatory dialog.
        tryExecute(activity, null, null);
    }
    
    /**
     * アプリケーションの権限を要求する手順に従って実行する.
     * 
     * @param activity 呼び出し元Activity.
     * @param rationale 権限要求理由表示、不要の場合null.
     * @param positiveButtonText 権限要求理由表示のボタン文字列.
     *          nullまたは空の場合は"OK".
     */
    public void tryExecute(
            @NonNull final Activity activity,
            @Nullable final String rationale,
            @Nullable final String positiveButtonText) {
        // When everything is already granted, no request is made and onAllowed runs synchronously.
        if (!isAllPermissionGranted(activity, PERMISSIONS)) {
            
            // Only the missing permissions are requested. The array is captured now so that the
            // dialog listener later asks for exactly this set.
            final String[] notGrantedPermissions = getNotGrantedPermissions(activity, PERMISSIONS);
            
            // The dialog appears only if the platform says a rationale should be shown for every
            // missing permission and the rationale passes StringUtils.isNotEmpty. Otherwise the
            // request goes out directly.
            if (shouldShowRequestPermissionRationale(activity, PERMISSIONS)
                    && StringUtils.isNotEmpty(rationale)) {
                // 権限要求理由の文字列が用意された場合のみ、要求前にダイアログを表示する
                final String buttonText = StringUtils.isEmpty(positiveButtonText)
                        ? "OK"
                        : positiveButtonText;
                
                final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                
                builder.setMessage(rationale);
                
                builder.setPositiveButton(
                        buttonText,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                    final DialogInterface dialog,
                                    final int which) {
                                requestPermission(activity, notGrantedPermissions);
                            }
                        });
                // The dialog has only a positive button. If the user dismisses it another way, no
                // request is made and neither onAllowed nor onDenied is called.
                builder.show();
                
            } else {
                requestPermission(activity, notGrantedPermissions);
            }
            
        } else {
            onAllowed();
            
        }
    }
    
    /**
     * アプリケーションの権限を要求する手順の実行をする.
     * 
     * @param activity 呼び出し元Activity.
     */
    public void requestPermission(@NonNull final Activity activity) {
        // Requests the full configured set, including any permissions already granted, with no
        // rationale step.
        requestPermission(activity, PERMISSIONS);
    }
    
    /**
     * アプリケーションの権限を要求する手順の実行をする.
     * 
     * @param activity 呼び出し元Activity.
     * @param permissionParam {@link android.Manifest.permission}に規定された権限を表す文字列定数
     */
    public void requestPermission(
            @NonNull final Activity activity,
            @NonNull final String[] permissionParam) {
        
        // The outcome is not returned here. It reaches the Activity's onRequestPermissionsResult,
        // which must forward it to this helper's method of that name.
        ActivityCompat.requestPermissions(activity,
                permissionParam,
                REQUEST_CODE);
    }
    
    /**
     * 明示的な許可要求が可能かの判定結果を返す.
     * 
     * @param activity 呼び出し元Activity.
     * @param permissionParam {@link android.Manifest.permission}に規定された権限を表す文字列定数
     *              ※未付与のみ
     * @return true…明示的な許可要求が可能.
     *         false…明示的な許可要求が不可.
     */
    public boolean shouldShowRequestPermissionRationale(
            @NonNull final Activity activity,
            @NonNull final String[] permissionParam) {
        // Permissions that are already granted are excluded before the platform is asked, so they
        // cannot pull the result to false.
        final List<String> notGrantedPermissionList =
                getNotGrantedPermissionList(activity, permissionParam);
        
        // 未付与の権限すべてについて判定し、一つでもfalseがあればfalse
        boolean result = true;
        for (final String permission : notGrantedPermissionList) {
            // Combines the answers with AND, e.g. answers true and false give false. An empty list
            // leaves the initial true.
            result &= ActivityCompat.shouldShowRequestPermissionRationale(
                    activity,
                    permission);
        }
        return result;
    }
    
    /**
     * {@link Activity#onRequestPermissionsResult(int, String[], int[])}
     * の親クラス側実装、結果の振り分けなどを行う.
     * 
     * @param requestCode Activity#onRequestPermissionsResultの第１引数
     * @param grantResult Activity#onRequestPermissionsResultの第３引数
     */
    public void onRequestPermissionsResult(
            @IntRange(from=0x00, to=0xFF) final int requestCode,
            @NonNull final int[] grantResult) {
        // Lets several helpers with distinct codes share one Activity callback, each reacting only
        // to its own code.
        if (requestCode != REQUEST_CODE) {
            return ;
        }
        
        // Every entry must be granted for onAllowed. An empty result array, which the platform
        // delivers for an interrupted request, goes to onDenied.
        if (grantResult.length > 0 && verifyPermissions(grantResult)) {
            // Permission Granted
            onAllowed();
        } else {
            // Permission Denied
            onDenied();
        }
    }
    
    /**
     * 許可されたときに実行される.<BR>
     * <b>abstract</b>
     */
    protected abstract void onAllowed();
    
    /**
     * 拒否されたときに実行される.
     */
    protected void onDenied() {
        // not to do
    }
    
    /**
     * アプリケーションの詳細設定画面へ遷移する.
     * 
     * @param activity 呼び出し元Activity.
     */
    public void transitApplicationInfoScreen(@NonNull final Activity activity) {
        
        final Intent intentForTransitSettingAction =
                new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        
        // Builds a URI of the form package:<name>, e.g. package:com.example.app, which the
        // details-settings screen uses to pick the app.
        intentForTransitSettingAction.setData(
                Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivity(intentForTransitSettingAction);
        
    }
    
    /**
     * 起動Activity用アプリケーション権限判定ヘルパメソッド.<BR>
     * 
     * @param activity Context依存の為、Activityインスタンス必要.
     * @param permissions パッケージ権限のString表.
     * @return 全ての権限が許可されている場合はtrue.
     */
    private boolean isAllPermissionGranted(final Activity activity, final String[] permissions) {
        // An empty array returns true, so a helper built with no permissions goes straight to
        // onAllowed in tryExecute.
        if (permissions.length > 0) {
            for (String permission : permissions) {
                if (!isPermissionGranted(activity, permission)) {
                    return false;
                }
            }
        }
        return true;
    }
    
    /**
     * 起動Activity用アプリケーション権限取得ヘルパメソッド.<BR>
     * 
     * @param activity Context依存の為、Activityインスタンス必要.
     * @param permissions パッケージ権限のString表.
     * @return 【許可された】パッケージ権限のString表をまとめた配列.<BR>
     *         無い場合は、長さ0の配列.
     */
    public String[] getGrantedPermissions(final Activity activity, final String[] permissions) {
        final List<String> permissionList = getGrantedPermissionList(activity, permissions);
        // Entries keep the order of the input array, and an empty list becomes a length-0 array.
        return permissionList.toArray(new String[permissionList.size()]);
    }
    
    /**
     * 起動Activity用アプリケーション権限取得ヘルパメソッド.<BR>
     * 
     * @param activity Context依存の為、Activityインスタンス必要.
     * @param permissions パッケージ権限のString表.
     * @return インスタンス生成されたListオブジェクト<BR>
     *         【許可された】パッケージ権限のString表をまとめたリスト
     *         無い場合は、空の（【許可された】パッケージ権限のString表をまとめた）リスト
     */
    private List<String> getGrantedPermissionList(final Activity activity, final String[] permissions) {
        final List<String> permissionList = new ArrayList<String>();
        if (permissions.length > 0) {
            for (String permission : permissions) {
                if (isPermissionGranted(activity, permission)) {
                    permissionList.add(permission);
                }
            }
        }
        return permissionList;
    }
    
    /**
     * 起動Activity用アプリケーション権限取得ヘルパメソッド.<BR>
     * 
     * @param activity Context依存の為、Activityインスタンス必要.
     * @param permissions パッケージ権限のString表
     * @return 【許可されなかった】パッケージ権限のString表をまとめた配列.<BR>
     *         無い場合は、長さ0の配列.
     */
    public String[] getNotGrantedPermissions(final Activity activity, final String[] permissions) {
        final List<String> permissionList = getNotGrantedPermissionList(activity, permissions);
        return permissionList.toArray(new String[permissionList.size()]);
    }
    
    /**
     * 起動Activity用アプリケーション権限取得ヘルパメソッド.<BR>
     * 
     * @param activity Context依存の為、Activityインスタンス必要.
     * @param permissions パッケージ権限のString表
     * @return インスタンス生成されたListオブジェクト<BR>
     *         【許可されなかった】パッケージ権限のString表をまとめたリスト
     *         無い場合は、空の（【許可されなかった】パッケージ権限のString表をまとめた）リスト
     */
    private List<String> getNotGrantedPermissionList(final Activity activity, final String[] permissions) {
        // The complement of getGrantedPermissionList: same input order, keeping entries whose
        // check is not GRANTED. For example, CAMERA granted and LOCATION denied yields only
        // LOCATION.
        final List<String> permissionList = new ArrayList<String>();
        if (permissions.length > 0) {
            for (String permission : permissions) {
                if (!isPermissionGranted(activity, permission)) {
                    permissionList.add(permission);
                }
            }
        }
        return permissionList;
    }
    
    /**
     * 起動Activity用アプリケーション権限判定ヘルパメソッド.<BR>
     * 
     * @param activity Context依存の為、Activityインスタンス必要.
     * @param permission パッケージ権限記号String.
     * @return 権限が許可されている場合はtrue.
     */
    public boolean isPermissionGranted(final Activity activity, final String permission) {
        // Checked against the application context. Any result other than PERMISSION_GRANTED counts
        // as not granted.
        return ContextCompat.checkSelfPermission(activity.getApplicationContext(), permission)
                == PackageManager.PERMISSION_GRANTED;
    }
    
    /**
     * 許可が付与されたか判定するメソッド.<BR>
     * 
     * @param grantResults {@link #onRequestPermissionsResult(int, int[])}に回された付与結果を保持する配列.
     * @return 許可が為されたか否かの判定結果
     *          true…全ての許可が付与されている.
     *          false…一つでも付与されていないものがある.
     */
    private boolean verifyPermissions(@NonNull final int... grantResults) {
        // Stops at the first entry that is not GRANTED. An empty array passes, which is why
        // onRequestPermissionsResult checks the length itself.
        for (final int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
    
}
