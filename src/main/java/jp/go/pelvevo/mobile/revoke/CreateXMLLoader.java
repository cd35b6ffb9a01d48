/*
 * Builds the revocation request XML on a loader worker thread from certificate data passed in a
 * Bundle. The constructor keeps the certificate arrays that match the certificate type.
 * loadInBackground initialises the online server singleton, wraps those arrays in a JPKICard and
 * asks JPKIXml for the XML bytes. It returns a CreateRevokeResult holding the bytes, or the caught
 * JPKIMobileException. Each start forces a fresh build and a stop cancels a running one.
 */
package jp.go.pelvevo.mobile.revoke;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.os.Bundle;

import jp.go.pelvevo.mobile.common.JPKICard;
import jp.go.pelvevo.mobile.common.JPKIOnlineServer;
import jp.go.pelvevo.mobile.common.JPKIXml;
import jp.go.pelvevo.mobile.utility.JPKILog;
import jp.go.pelvevo.mobile.utility.JPKIMobileException;

/**
 * 失効申請データ作成用ローダクラス
 */
public class CreateXMLLoader extends AsyncTaskLoader<RevokeCommon.CreateRevokeResult> {
    /**失効申請ファイルデータ*/
    private byte[] mRevokeXMLData = null;
    /**証明書データ*/
    private byte[] mCertData;
    /**署名用の証明書データ*/
    private byte[] mSignCertData;
    /**結果*/
    private RevokeCommon.CreateRevokeResult mResult;
    /**発生した例外*/
    private JPKIMobileException mJPKIMobileException;
    /**失効処理用カードオブジェクト*/
    private JPKICard mRevokeCard;
    /**クラス識別用*/
    private final static int CLASS_ERR_CODE = 97;

    /**
     * コンストラクタ
     * @param context アプリケーションコンテキスト
     * @param bundle 証明書種別と証明書データ
     * @throws           なし
     */
    public CreateXMLLoader(Context context, Bundle bundle) {
        super(context);
        JPKILog.getInstance().outputMethodInfo("CreateXMLLoader::CreateXMLLoader : start");
        // Type 2 keeps the authentication certificate as the card's main data plus the signing
        // certificate. Type 1 keeps only the signing certificate, as the main data, so
        // mSignCertData stays null and loadInBackground skips setSignCertData.
        int certType = bundle.getInt(RevokeCommon.INTENT_KEY_CERT_TYPE);
        if (certType == 2) {
            mCertData = bundle.getByteArray(RevokeCommon.INTENT_KEY_AUTH_CERT_DATA);
            mSignCertData = bundle.getByteArray(RevokeCommon.INTENT_KEY_SIGN_CERT_DATA);
        } else if (certType == 1) {
            mCertData = bundle.getByteArray(RevokeCommon.INTENT_KEY_SIGN_CERT_DATA);
        }
        JPKILog.getInstance().outputMethodInfo("CreateXMLLoader::CreateXMLLoader : end");
    }

    /**
     * 失効申請データ作成処理実行
     * @return           結果(値はnon-nullの)
     * @throws           なし
     */
    @Override
    public RevokeCommon.CreateRevokeResult loadInBackground() {
        JPKILog.getInstance().outputMethodInfo("CreateXMLLoader::loadInBackground : start");
        // Server set-up, card creation and XML generation share one try block, so a
        // JPKIMobileException from any of these steps lands in the result instead of leaving the
        // method.
        try{
            //OnlineServerクラス初期化
            JPKIOnlineServer.getInstance().initServer();
            //カードオブジェクトを作成
            mRevokeCard = new JPKICard(mCertData);
            //インスタンス生成後の証明書セット処理（署名用証明書）
            if (mSignCertData != null){
                // The signing certificate is added after construction, and only in the type 2
                // case, so the card built from the authentication certificate carries both before
                // the XML is generated.
                mRevokeCard.setSignCertData(mSignCertData);
            }
            //失効XML作成
            mRevokeXMLData = JPKIXml.genXML(1,mRevokeCard);

            //処理結果設定
            mResult = new RevokeCommon.CreateRevokeResult(mRevokeXMLData,null);
        } catch(JPKIMobileException ex){
            // On failure the exception is paired with mRevokeXMLData, which is null unless an
            // earlier load on this same loader filled it; exceptions of other types are not caught
            // here.
            JPKILog.getInstance().outputWarning(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "CreateXMLLoader::loadInBackground: ex.getMessage() :" + ex.getMessage());
            //JPKIMobileExceptionを移す
            mJPKIMobileException = ex;
            //処理結果設定
            mResult = new RevokeCommon.CreateRevokeResult(mRevokeXMLData,mJPKIMobileException);
        }
        JPKILog.getInstance().outputMethodInfo("CreateXMLLoader::loadInBackground : end");
        return mResult;
    }

    /**
     * ローダーの開始
     * @param            なし
     * @return           なし
     * @throws           なし
     */
    @Override
    protected void onStartLoading() {
        JPKILog.getInstance().outputMethodInfo("CreateXMLLoader::onStartLoading : start");
        // forceLoad runs loadInBackground again on every start, because this loader keeps no
        // earlier result to deliver instead.
        forceLoad();
        JPKILog.getInstance().outputMethodInfo("CreateXMLLoader::onStartLoading : end");
    }

    /**
     * ローダーの停止
     * @param            なし
     * @return           なし
     * @throws           なし
     */
    @Override
    protected void onStopLoading() {
        JPKILog.getInstance().outputMethodInfo("CreateXMLLoader::onStopLoading : start");
        cancelLoad();
        JPKILog.getInstance().outputMethodInfo("CreateXMLLoader::onStopLoading : end");
    }
}
