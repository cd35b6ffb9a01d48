/*
 * Runs a PIN check against the card on a loader thread and reports success as a Boolean. The
 * caller sets password and passType before the load starts. loadInBackground calls
 * JpkiSmartCardUtils.login, then records any JpkiException in JPKIIntentActivity.pendingException
 * or clears it on success, and finally wipes the password array. Stopping the loader requests
 * cancellation of the load.
 */
package jp.go.pelvevo.mobile.common;

import android.content.AsyncTaskLoader;
import android.content.Context;

import app.smartcard.JpkiSmartCardUtils;
import app.ui.JpkiException;
import jp.go.pelvevo.mobile.intent.JPKIIntentActivity;
import jp.go.pelvevo.mobile.utility.JPKILog;

/**
 * カードで暗証番号を検証するローダー
 */
public class PasswordConfirmAsyncTaskLoader extends AsyncTaskLoader<Boolean> {

    //クラス固有のエラーコード
    private static final int CLASS_ERR_CODE = 119;

    //パスワード (the activity sets it before forceLoad; the array itself is cleared after the check)
    public char[] password = null;
    //暗証番号タイプ
    public int passType            = 0;

    /**
     * @param context コンテキスト
     */
    public PasswordConfirmAsyncTaskLoader(Context context) {
        super(context);
    }

    @Override
    public Boolean loadInBackground() {
        JPKILog.getInstance().outputMethodInfo("PasswordConfirmAsyncTaskLoader::loadInBackground: start");

        boolean result = false;

        //カードログイン
        try {
            //暗証番号検証
            JpkiSmartCardUtils.login(passType,
                                    password);
            //例外クリア
            JPKIIntentActivity.pendingException = null;
            // result becomes true only when login returns without throwing. A JpkiException leaves
            // it false and is kept for other code to read rather than rethrown.
            result = true;
        } catch (JpkiException e) {
            //例外登録
            JPKIIntentActivity.pendingException = e;
        }

        //パスワードクリア
        if(password != null){
            //パスワードをクリア
            for(int i = 0; i < password.length; i++){
                // Each character is overwritten before the reference is dropped, so the array the
                // caller assigned no longer holds the PIN after a check. A later load without
                // setting password again passes null to login.
                password[i] = '\0';
            }
            password = null;
        }

        JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,"PasswordConfirmAsyncTaskLoader::loadInBackground: result:" + result);
        JPKILog.getInstance().outputMethodInfo("PasswordConfirmAsyncTaskLoader::loadInBackground: end");

        return result;
    }

    @Override
    protected void onStopLoading() {
        super.onStopLoading();
        JPKILog.getInstance().outputMethodInfo("PasswordConfirmAsyncTaskLoader::onStopLoading: start");

        // loadInBackground does not check for cancellation, so a login already running still
        // completes.
        cancelLoad();

        JPKILog.getInstance().outputMethodInfo("PasswordConfirmAsyncTaskLoader::onStopLoading: end");
    }
}
