/*
 * Sends the revocation XML built earlier to the server on a loader worker thread and returns the
 * outcome as a Bundle. The constructor takes the bytes stored under INTENT_KEY_REVOKE_XML.
 * loadInBackground hands them to the online server singleton and stores the returned status code.
 * For any code other than 200 it also stores the server's apply date as a formatted string. Each
 * start forces a fresh send and a stop cancels a running one.
 */
package jp.go.pelvevo.mobile.revoke;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.os.Bundle;

import java.text.SimpleDateFormat;
import java.util.Date;

import jp.go.pelvevo.mobile.common.JPKIOnlineServer;
import jp.go.pelvevo.mobile.utility.JPKILog;

/**
 * 失効申請送信用ローダクラス
 */
public class RevokeXMLLoader extends AsyncTaskLoader<Bundle> {
    /**失効申請ファイルデータ*/
    private byte[] mRevokeXMLData = null;
    /**結果コード*/
    private int mResultCode;
    /**申請日*/
    private String mDate = null;
    /**クラス識別用*/
    private final static int CLASS_ERR_CODE = 98;

    /**
     * コンストラクタ
     * @param context アプリケーションコンテキスト
     * @param bundle 失効申請ファイルデータ
     * @throws           なし
     */
    public RevokeXMLLoader(Context context, Bundle bundle) {
        super(context);
        JPKILog.getInstance().outputMethodInfo("RevokeXMLLoader::RevokeXMLLoader : start");
        mRevokeXMLData = bundle.getByteArray(RevokeCommon.INTENT_KEY_REVOKE_XML);
        JPKILog.getInstance().outputMethodInfo("RevokeXMLLoader::RevokeXMLLoader : end");
    }

    /**
     * 失効申請データ送信処理実行
     * @return           結果(値はnon-nullの)
     * @throws           なし
     */
    @Override
    public Bundle loadInBackground() {
        JPKILog.getInstance().outputMethodInfo("RevokeXMLLoader::loadInBackground : start");
        Bundle bundle = new Bundle();
        //失効申請送信
        mResultCode = JPKIOnlineServer.getInstance().revokeRequestTransmit(mRevokeXMLData);
        JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,"RevokeXMLLoader::loadInBackground :mResultCode:" + mResultCode);
        //Bundleに結果を「intキー」でタグ付け
        bundle.putInt(RevokeCommon.INTENT_KEY_RESULT_CODE, mResultCode);
        //失効処理に失敗した場合は申請日時を取得する
        if (mResultCode != RevokeCommon.JPKI_REVOKE_OK){
            //申請日時
            Date applyDate = JPKIOnlineServer.getInstance().getApplyDate();
            //フォーマットして文字列を作成
            SimpleDateFormat format = new SimpleDateFormat(RevokeCommon.FORMAT_PATTERN);		//日付を指定のフォーマットの文字列に変換する
            // FORMAT_PATTERN gives zero-padded year/month/day and 24-hour time with seconds;
            // SimpleDateFormat applies the device's default time zone.
            mDate = format.format(applyDate);
            JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,"RevokeXMLLoader::loadInBackground :mDate:" + mDate);
        }
        //Bundleに結果を「Stringキー」でタグ付け
        bundle.putString(RevokeCommon.INTENT_KEY_APPLY_DATE, mDate);
        JPKILog.getInstance().outputMethodInfo("RevokeXMLLoader::loadInBackground : end");
        // The returned bundle always contains both the result-code and apply-date keys, whatever
        // the status code was.
        return bundle;
    }

    /**
     * ローダーの開始
     * @param            なし
     * @return           なし
     * @throws           なし
     */
    @Override
    protected void onStartLoading() {
        JPKILog.getInstance().outputMethodInfo("RevokeXMLLoader::onStartLoading : start");
        // Each start triggers a new transmission, since this loader keeps no earlier result to
        // deliver instead.
        forceLoad();
        JPKILog.getInstance().outputMethodInfo("RevokeXMLLoader::onStartLoading : end");
    }

    /**
     * ローダーの停止
     * @param            なし
     * @return           なし
     * @throws           なし
     */
    @Override
    protected void onStopLoading() {
        JPKILog.getInstance().outputMethodInfo("RevokeXMLLoader::onStopLoading : start");
        cancelLoad();
        JPKILog.getInstance().outputMethodInfo("RevokeXMLLoader::onStopLoading : end");
    }
}
