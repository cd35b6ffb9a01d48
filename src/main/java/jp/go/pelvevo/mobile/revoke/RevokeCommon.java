/*
 * Shared constants and helpers for the revocation screens: server status codes, Bundle keys, the
 * date pattern, dialog tags and activity request codes. CreateXMLLoader reads the certificate-type
 * and certificate-data keys. RevokeXMLLoader reads the XML key and writes the result-code and
 * apply-date keys, and RevokeLogicBase maps the status codes to messages. The signing-certificate
 * codes sit 50 above their general partners (602 and 652, and 604 to 608 against 654 to 658); 663
 * has no general partner. The two static helpers pass control to JPKIIntentActivity through the
 * current activity.
 */
package jp.go.pelvevo.mobile.revoke;

import android.os.Bundle;

import jp.go.pelvevo.mobile.intent.JPKIIntentActivity;
import jp.go.pelvevo.mobile.utility.JPKIBaseActivity;
import jp.go.pelvevo.mobile.utility.JPKILog;
import jp.go.pelvevo.mobile.utility.JPKIMobileException;

/**
 * 失効Activity共通情報クラス
 */
public class RevokeCommon {
    /*定数 Definition*/
    /**クラス識別用*/
    private final static int CLASS_ERR_CODE = 96;

    // 失効処理サーバステータスコード
    /**失効成功（成功）*/
    public static final int JPKI_REVOKE_OK                  = 200;
    /**検証エラー（失敗）*/
    public static final int JPKI_SERVER_VERIFY_ERROR        = 600;
    /**申請エラー（失敗）*/
    public static final int JPKI_SERVER_APPLY_ERROR         = 601;
    /**有効期限切れエラー（失敗）*/
    public static final int JPKI_SERVER_EXPIRED_ERROR       = 602;
    /**データエラー（失敗）*/
    public static final int JPKI_SERVER_DATA_ERROR          = 603;
    /**JPKI認証局以外の証明書を利用（失敗）*/
    public static final int JPKI_SERVER_ISSUER_ERROR        = 604;
    /**証明書の有効性エラー（失敗）*/
    public static final int JPKI_SERVER_VALIDITY_ERROR      = 605;
    /**OCSPエラー（失敗）*/
    public static final int JPKI_SERVER_OCSP_ERROR          = 606;
    /**すでに失効処理済（失敗）*/
    public static final int JPKI_SERVER_REVOKED_ERROR       = 607;
    /**すでに申請処理済（失敗）*/
    public static final int JPKI_SERVER_APPLYED_ERROR       = 608;
    /**DBエラー（失敗）*/
    public static final int JPKI_SERVER_DB_ERROR            = 609;
    /**パスワードロック（失敗）*/
    public static final int JPKI_SERVER_PW_LOCK_ERROR       = 610;
    /**混雑エラー（失敗）*/
    public static final int JPKI_SERVER_JAM_ERROR           = 611;
    /**その他のエラー（失敗）*/
    public static final int JPKI_SERVER_OTHER_ERROR         = 612;
    /**不明な証明書種別（失敗）*/
    public static final int JPKI_SERVER_UNSPECIFIED_CERT_ERROR = 620;
    /**証明書所有者不一致（失敗）*/
    public static final int JPKI_SERVER_CERT_OWNER_UNMATCH  = 621;
    // 失効処理サーバステータスコード（署名用証明書失効）
    /**有効期限切れエラー*/
    public static final int JPKI_SERVER_SIGNED_EXPIRED_ERROR       = 652;
    /**発行者エラー*/
    public static final int JPKI_SERVER_SIGNED_ISSUER_ERROR        = 654;
    /**有効性エラー*/
    public static final int JPKI_SERVER_SIGNED_VALIDITY_ERROR      = 655;
    /**OCSPエラー*/
    public static final int JPKI_SERVER_SIGNED_OCSP_ERROR          = 656;
    /**すでに失効済エラー*/
    public static final int JPKI_SERVER_SIGNED_REVOKED_ERROR       = 657;
    /**すでに申請処理済*/
    public static final int JPKI_SERVER_SIGNED_APPLYED_ERROR       = 658;
    /**証明書一時保留エラー*/
    public static final int JPKI_SERVER_SIGNED_CERTIFICATE_HOLD    = 663;

    //INTENTのキー
    /**証明書種別*/
    public static final String INTENT_KEY_CERT_TYPE = "certType";
    /**署名用証明書データ*/
    public static final String INTENT_KEY_SIGN_CERT_DATA = "signCertData";
    /**認証用証明書データ*/
    public static final String INTENT_KEY_AUTH_CERT_DATA = "authCertData";
    /**証明書データ*/
    public static final String INTENT_KEY_CERT_DATA = "certData";
    /**失効申請ファイルの内容*/
    public static final String INTENT_KEY_REVOKE_XML = "revokeXML";
    /**失効処理結果*/
    public static final String INTENT_KEY_RESULT_CODE = "resultCode";
    /**申請日時*/
    public static final String INTENT_KEY_APPLY_DATE = "applyDate";
    /**失効ダイアログCANCELで使用するINTENTキー*/
    public static final String INTENT_KEY_REVOKE_DIALOG_CANCEL = "revokeDialogCancel";
    /**Intentのカウンタ*/
    public static final String INTENT_KEY_REQUEST_CODE = "requestCode";
    /**証明書中の名前*/
    public static final String INTENT_KEY_CERT_NAME = "name";
    /**証明書中の生年月日*/
    public static final String INTENT_KEY_CERT_BIRTH = "birth";
    /**証明書中の性別*/
    public static final String INTENT_KEY_CERT_GENDER = "gender";
    /**証明書中の住所*/
    public static final String INTENT_KEY_CERT_ADDRESS = "address";

    //日時の書式
    /**日時フォーマットパターン*/
    public static final String FORMAT_PATTERN = "yyyy/MM/dd HH:mm:ss";

    //メッセージダイアログのタグ
    /**失効メッセージダイアログの送信タグ*/
    public static final String DIALOG_TAG_SEND = "SEND";
    /**失効メッセージダイアログのキャンセルタグ*/
    public static final String DIALOG_TAG_CANCEL = "CANCEL";

    //ActivityResultのID
    /**Intent処理のエラー*/
    public static final int REQCD_INTENT_ERROR = 20;
    /**失効メッセージダイアログSEND用*/
    public static final int REQCD_REVOKE_DIALOG_SEND = 8;
    /**失効メッセージダイアログCANCEL用*/
    public static final int REQCD_REVOKE_DIALOG_CANCEL = 9;
    /**Intentのカウンタ（開始）*/
    public static final int REQCD_INTENT_INIT = 11;
    /**Intentのカウンタ（終了）*/
    public static final int REQCD_INTENT_END = 12;
    /**Intentのカウンタ（キャンセル）*/
    public static final int REQCD_INTENT_CANCEL = 13;

    /**
     * 失効申請データ作成結果クラス
     */
    public static class CreateRevokeResult {
        /**失効XMLデータ*/
        private byte[] mRevokeXmlData = null;
        /**発生した例外（nullであるかもしれない）*/
        private JPKIMobileException mJPKIMobileException = null;

        /**
         * コンストラクタ
         * @param revokeXmlData 失効XMLデータ
         * @param jpkiMobileException 発生した例外のデータ
         * @throws           なし
         */
        public CreateRevokeResult(byte[] revokeXmlData, JPKIMobileException jpkiMobileException){
            // CreateXMLLoader passes an exception only when creation failed, so a null exception
            // marks success. The array reference is stored as given, so the creator and this
            // result share the same byte array.
            JPKILog.getInstance().outputMethodInfo("RevokeCommon::CreateRevokeResult::CreateRevokeResult : start");
            mRevokeXmlData = revokeXmlData;
            mJPKIMobileException = jpkiMobileException;
            JPKILog.getInstance().outputMethodInfo("RevokeCommon::CreateRevokeResult::CreateRevokeResult : end");
        }

        /**
         * 失効XMLデータを返す
         * @param            なし
         * @return 失効XMLデータ
         * @throws           なし
         */
        public byte[] getRevokeXmlData(){
            // Returns the stored array itself, not a copy, so changes made by a caller show
            // through here; it can be null when creation failed.
            JPKILog.getInstance().outputMethodInfo("RevokeCommon::CreateRevokeResult::getRevokeXmlData : start");
            JPKILog.getInstance().outputMethodInfo("RevokeCommon::CreateRevokeResult::getRevokeXmlData : end");
            return mRevokeXmlData;
        }

       /**
         * 発生した例外を返す
         * @param            なし
         * @return 発生した例外のデータ
         * @throws           なし
         */
        public JPKIMobileException getJPKIMobileException(){
            // Null after a successful build in CreateXMLLoader and non-null after a caught
            // failure, so this is the value to test for the outcome.
            JPKILog.getInstance().outputMethodInfo("RevokeCommon::CreateRevokeResult::getJPKIMobileException : start");
            JPKILog.getInstance().outputMethodInfo("RevokeCommon::CreateRevokeResult::getJPKIMobileException : end");
            return mJPKIMobileException;
        }
    } //CreateRevokeResult end

    /**
     * インテントでの利用者クライアントへの接続処理を起動する
     * @param            なし
     * @return           なし
     * @throws           なし
     */
    public static void startIntentCommand(){
        JPKILog.getInstance().outputMethodInfo("RevokeCommon::startIntentCommand: start");
        //ディスパッチクラス（JPKIIntentActivity）へ処理を振る
        Bundle bundle = new Bundle();
        // The command value goes unchanged into the Bundle for JPKIIntentActivity to dispatch on;
        // endIntentCommand uses a different value under the same key.
        bundle.putInt("command_type", 16793601);
        // The start request always carries the fixed REQCD_INTENT_INIT code and uses no transition
        // animation.
        JPKIBaseActivity.getCurrentActivity().moveNextActivity(JPKIIntentActivity.class, JPKIBaseActivity.MoveAnimationType.NONE, REQCD_INTENT_INIT, bundle);
        JPKILog.getInstance().outputMethodInfo("RevokeCommon::startIntentCommand: end");
    }

    /**
     * インテントでの利用者クライアントへの接続処理を終了する
     * @param requestCode 呼び出しユニークID
     * @return           なし
     * @throws           なし
     */
    public static void endIntentCommand(int requestCode){
        JPKILog.getInstance().outputMethodInfo("RevokeCommon::endIntentCommand: start");
        //ディスパッチクラス（JPKIIntentActivity）へ処理を振る
        Bundle bundle = new Bundle();
        // Same key as in startIntentCommand but a different command value, so JPKIIntentActivity
        // can tell the end request from the start.
        bundle.putInt("command_type", 16793602);
        // Unlike startIntentCommand, the request code comes from the caller rather than a fixed
        // constant.
        JPKIBaseActivity.getCurrentActivity().moveNextActivity(JPKIIntentActivity.class, JPKIBaseActivity.MoveAnimationType.NONE, requestCode, bundle);
        JPKILog.getInstance().outputMethodInfo("RevokeCommon::endIntentCommand: end");
    }
}//RevokeCommon end
