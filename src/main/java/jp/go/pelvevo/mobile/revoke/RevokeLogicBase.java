/*
 * Turns a revocation server status code into the user-facing text: a title line and a body,
 * separated by a blank line. getSendRevokeMessage takes the title from a string resource of the
 * current activity, and for some codes a specific body too. Codes without their own body fall back
 * to a common one. The code is then appended in parentheses to the title for every code except
 * 707. The class holds no state, so one instance can serve any number of calls.
 */
package jp.go.pelvevo.mobile.revoke;

import jp.go.pelvevo.mobile.utility.JPKIBaseActivity;
import jp.go.pelvevo.mobile.utility.JPKILog;
import jp.go.pelvevo.mobile.utility.R;

/**
 * 失効Activity共通ロジッククラス
 */
public class RevokeLogicBase {
    /*定数 Definition*/
    /**クラス識別用*/
    private final static int CLASS_ERR_CODE = 95;

    /**
     * 失効処理結果メッセージを生成
     * @param resultCode サーバステータスコード
     * @return resultMessage メッセージ文字列
     * @throws           なし
     */
    public String getSendRevokeMessage(int resultCode){

        JPKILog.getInstance().outputMethodInfo("RevokeLogicBase::getSendRevokeMessage: start");
        JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,"RevokeLogicBase::getSendRevokeMessage: resultCode :" + resultCode);
        // Every switch branch sets resultTitle, so after the switch only resultMessage can still
        // be null.
        String resultTitle = null;
        String resultMessage = null;
        //失効処理結果
        switch(resultCode){
            // Cases that set only the title share the common body revoke_error_msg1, assigned
            // after the switch; cases that also set resultMessage keep their own body.
            case RevokeCommon.JPKI_SERVER_VERIFY_ERROR:
                resultTitle = JPKIBaseActivity.getCurrentActivity().getString(R.string.jpki_server_verify_error_str);
                break;
            case RevokeCommon.JPKI_SERVER_APPLY_ERROR:
                resultTitle = JPKIBaseActivity.getCurrentActivity().getString(R.string.jpki_server_apply_error_str);
                break;
            case RevokeCommon.JPKI_SERVER_EXPIRED_ERROR:
                resultTitle = JPKIBaseActivity.getCurrentActivity().getString(R.string.jpki_server_expired_error_str);
                break;
            case RevokeCommon.JPKI_SERVER_DATA_ERROR:
                resultTitle = JPKIBaseActivity.getCurrentActivity().getString(R.string.jpki_server_data_error_str);
                break;
            case RevokeCommon.JPKI_SERVER_ISSUER_ERROR:
                resultTitle = JPKIBaseActivity.getCurrentActivity().getString(R.string.jpki_server_issuer_error_str);
                break;
            case RevokeCommon.JPKI_SERVER_VALIDITY_ERROR:
                resultTitle = JPKIBaseActivity.getCurrentActivity().getString(R.string.jpki_server_validity_error_str);
                break;
            case RevokeCommon.JPKI_SERVER_OCSP_ERROR:
                resultTitle = JPKIBaseActivity.getCurrentActivity().getString(R.string.jpki_server_ocsp_error_str);
                break;
            // 607, 608 and 611 each get a dedicated body (msg4, msg2 and msg5) instead of the
            // common one.
            case RevokeCommon.JPKI_SERVER_REVOKED_ERROR:
                resultTitle = JPKIBaseActivity.getCurrentActivity().getString(R.string.jpki_server_revoked_error_str);
                resultMessage = JPKIBaseActivity.getCurrentActivity().getString(R.string.revoke_error_msg4);
                break;
            case RevokeCommon.JPKI_SERVER_APPLYED_ERROR:
                resultTitle = JPKIBaseActivity.getCurrentActivity().getString(R.string.jpki_server_applyed_error_str);
                resultMessage = JPKIBaseActivity.getCurrentActivity().getString(R.string.revoke_error_msg2);
                break;
            case RevokeCommon.JPKI_SERVER_DB_ERROR:
                resultTitle = JPKIBaseActivity.getCurrentActivity().getString(R.string.jpki_server_db_error_str);
                break;
            case RevokeCommon.JPKI_SERVER_PW_LOCK_ERROR:
                resultTitle = JPKIBaseActivity.getCurrentActivity().getString(R.string.jpki_server_pw_lock_error_str);
                break;
            case RevokeCommon.JPKI_SERVER_JAM_ERROR:
                resultTitle = JPKIBaseActivity.getCurrentActivity().getString(R.string.jpki_server_jam_error_str);
                resultMessage = JPKIBaseActivity.getCurrentActivity().getString(R.string.revoke_error_msg5);
                break;
            case RevokeCommon.JPKI_SERVER_UNSPECIFIED_CERT_ERROR:
                resultTitle = JPKIBaseActivity.getCurrentActivity().getString(R.string.jpki_server_unspecified_cert_error_str);
                break;
            case RevokeCommon.JPKI_SERVER_CERT_OWNER_UNMATCH:
                resultTitle = JPKIBaseActivity.getCurrentActivity().getString(R.string.jpki_server_cert_owner_unmatch_str);
                break;
            // The signing-certificate expiry, issuer and validity codes (652, 654 and 655) share
            // body msg6. 656 sets only a title and so takes the common body.
            case RevokeCommon.JPKI_SERVER_SIGNED_EXPIRED_ERROR:
                resultTitle = JPKIBaseActivity.getCurrentActivity().getString(R.string.jpki_server_signed_expired_error_str);
                resultMessage = JPKIBaseActivity.getCurrentActivity().getString(R.string.revoke_error_msg6);
                break;
            case RevokeCommon.JPKI_SERVER_SIGNED_ISSUER_ERROR:
                resultTitle = JPKIBaseActivity.getCurrentActivity().getString(R.string.jpki_server_signed_issuer_error_str);
                resultMessage = JPKIBaseActivity.getCurrentActivity().getString(R.string.revoke_error_msg6);
                break;
            case RevokeCommon.JPKI_SERVER_SIGNED_VALIDITY_ERROR:
                resultTitle = JPKIBaseActivity.getCurrentActivity().getString(R.string.jpki_server_signed_validity_error_str);
                resultMessage = JPKIBaseActivity.getCurrentActivity().getString(R.string.revoke_error_msg6);
                break;
            case RevokeCommon.JPKI_SERVER_SIGNED_OCSP_ERROR:
                resultTitle = JPKIBaseActivity.getCurrentActivity().getString(R.string.jpki_server_signed_ocsp_error_str);
                break;
            // 657, 658 and 663 each carry their own body (msg7, msg8 and msg9).
            case RevokeCommon.JPKI_SERVER_SIGNED_REVOKED_ERROR:
                resultTitle = JPKIBaseActivity.getCurrentActivity().getString(R.string.jpki_server_signed_revoked_error_str);
                resultMessage = JPKIBaseActivity.getCurrentActivity().getString(R.string.revoke_error_msg7);
                break;
            case RevokeCommon.JPKI_SERVER_SIGNED_APPLYED_ERROR:
                resultTitle = JPKIBaseActivity.getCurrentActivity().getString(R.string.jpki_server_signed_applyed_error_str);
                resultMessage = JPKIBaseActivity.getCurrentActivity().getString(R.string.revoke_error_msg8);
                break;
            case RevokeCommon.JPKI_SERVER_SIGNED_CERTIFICATE_HOLD:
                resultTitle = JPKIBaseActivity.getCurrentActivity().getString(R.string.jpki_server_signed_certificate_hold_str);
                resultMessage = JPKIBaseActivity.getCurrentActivity().getString(R.string.revoke_error_msg9);
                break;
            // 707 is not among the RevokeCommon status codes. It takes the not-accessible title
            // and is the only code shown that is left without the parenthesised number.
            case 707:
                //サーバへアクセスできない
                resultTitle = JPKIBaseActivity.getCurrentActivity().getString(R.string.jpki_confirm_result_msg_http_not_acccess_err);
                break;
            // Catches 200, JPKI_SERVER_OTHER_ERROR (612) and any other unlisted value with one
            // generic title. An unknown code still gives a full message: 999 yields that title
            // plus "(999)", two newlines and revoke_error_msg1.
            default:
                //不明なエラー
                resultTitle = JPKIBaseActivity.getCurrentActivity().getString(R.string.jpki_server_other_error_str);
                break;
            }

        //resultMessageが無ければ本文をセット
        if(resultMessage == null){
            resultMessage = JPKIBaseActivity.getCurrentActivity().getString(R.string.revoke_error_msg1);
        }

        // Example: 607 becomes the revoked title plus "(607)", then two newlines, then
        // revoke_error_msg4. 707 becomes the not-accessible title, two newlines and
        // revoke_error_msg1.
        if(resultCode != 707){
            //アクセス不可以外の場合のみステータスコードのカッコ添え
            resultTitle = resultTitle + "(" + resultCode + ")";
        }
        //結合
        resultMessage = resultTitle + "\n\n" + resultMessage;

        // The whole combined text, body included, goes to the log, not just the code.
        JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,"RevokeLogicBase::getSendRevokeMessage: resultMessage :" + resultMessage);
        JPKILog.getInstance().outputMethodInfo("RevokeLogicBase::getSendRevokeMessage: end");
        return resultMessage;
    }
}
