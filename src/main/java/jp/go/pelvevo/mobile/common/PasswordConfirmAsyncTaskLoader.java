package jp.go.pelvevo.mobile.common;

import android.content.AsyncTaskLoader;
import android.content.Context;

import jp.go.pelvevo.mobile.intent.JPKIIntentActivity;
import jp.go.pelvevo.mobile.nfc.JPKISmartCardUtils;
import jp.go.pelvevo.mobile.utility.JPKILog;
import jp.go.pelvevo.mobile.utility.JPKIMobileException;

/**
 * カードで暗証番号を検証するローダー
 */
public class PasswordConfirmAsyncTaskLoader extends AsyncTaskLoader<Boolean> {

    //クラス固有のエラーコード
    private static final int CLASS_ERR_CODE = 119;

    //パスワード
    private char[] mPassword = null;
    //暗証番号タイプ
    private int mPasswordType            = 0;

    /**
     * @param context コンテキスト
     * @param passwordType 暗証番号タイプ
     */
    public PasswordConfirmAsyncTaskLoader(Context context, int passwordType) {
        super(context);
        mPasswordType = passwordType;
    }

    /**
     * パスワードの設定
     * @param password　パスワード
     */
    public void setPassword(char[] password){
        JPKILog.getInstance().outputMethodInfo("PasswordConfirmAsyncTaskLoader::setPassword: start");

        // Stores the caller's array itself, not a copy, so the clearing in loadInBackground also
        // zeroes the caller's array.
        mPassword = password;

        JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_SECURITY,"PasswordConfirmAsyncTaskLoader::setPassword: password:********");
        JPKILog.getInstance().outputMethodInfo("PasswordConfirmAsyncTaskLoader::setPassword: end");
    }

    @Override
    public Boolean loadInBackground() {
        JPKILog.getInstance().outputMethodInfo("PasswordConfirmAsyncTaskLoader::loadInBackground: start");

        boolean result = false;

        //カードログイン
        try {
            //暗証番号検証
            JPKISmartCardUtils.login(mPasswordType,
                                    mPassword);
            //例外クリア
            JPKIIntentActivity.setException(null);
            result = true;
        } catch (JPKIMobileException e) {
            //例外登録
            JPKIIntentActivity.setException(e);
        }

        //パスワードクリア
        if(mPassword != null){
            //パスワードをクリア
            for(int i = 0; i < mPassword.length; i++){
                mPassword[i] = '\0';
            }
            mPassword = null;
        }

        JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,"PasswordConfirmAsyncTaskLoader::loadInBackground: result:" + result);
        JPKILog.getInstance().outputMethodInfo("PasswordConfirmAsyncTaskLoader::loadInBackground: end");

        return result;
    }

    @Override
    protected void onStopLoading() {
        super.onStopLoading();
        JPKILog.getInstance().outputMethodInfo("PasswordConfirmAsyncTaskLoader::onStopLoading: start");

        // Stopping the loader also cancels a load that is still running.
        cancelLoad();

        JPKILog.getInstance().outputMethodInfo("PasswordConfirmAsyncTaskLoader::onStopLoading: end");
    }
}
