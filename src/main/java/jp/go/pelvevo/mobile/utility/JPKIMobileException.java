/*
 * Checked exception that carries a display error type plus a caller-supplied class code and unique
 * code, and writes itself to JPKILog as soon as it is constructed. The nested enum pairs each
 * error kind with a message string resource and a title string resource. Those resources are
 * resolved against the current activity only when getMessage or getTitle is called, and each
 * kind's short error code comes from its ordinal. Callers choose a type and two numeric codes
 * where they throw. Handlers then read the type for dialog text and getErrorDetailCode for a hex
 * code built from the two numbers.
 */
package jp.go.pelvevo.mobile.utility;

/*
 * JPKIMobileException
 *
 *   Exception実装クラス。
 *
 *   Exception発生時、以下のエラー情報を保持する。
 *    ・エラー種別（画面表示タイトル／画面表示内容／エラーコード）
 *    ・クラスコード
 *    ・ユニークコード
 *    ・元のException ※Wrapする場合
 *
 */
public class JPKIMobileException extends Exception {
    // クラス毎に割り振られた固有数値
    private static final int CLASS_ERR_CODE = 11;

    // ------- 以下、エラーの種類(序数がエラーコードになるため順序を変更しないこと) -----------
    public enum JPKIMobileErrorType {

        // なし
        NONE(-1, -1),

        // BT関連
        INVALID_BT_PROTOCOL_PARSE(R.string.invalid_bt_protocol_parse_msg,
                R.string.failed_bt_title), // BT電文解析失敗
        FAILED_INIT_BT(R.string.failed_init_bt_msg, R.string.failed_bt_title),// BT初期化失敗
        FAILED_RECIEVED_BT(R.string.failed_received_bt_msg,
                R.string.failed_bt_title), // BT受信失敗
        FAILED_SEND_BT(R.string.failed_send_bt_msg, R.string.failed_bt_title), // Bluetooth送信失敗
        FAILED_CLOSE_BT(R.string.failed_close_bt_msg, R.string.failed_bt_title), // Bluetooth切断失敗

        // NFC関連
        FAILED_CONNECT_NFC(R.string.failed_connect_nfc_msg,
                R.string.failed_nfc_title), // NFC接続失敗
        FAILED_CLOSE_NFC(R.string.failed_close_nfc_msg,
                R.string.failed_nfc_title), // NFC切断失敗
        FAILED_TRANSMIT_NFC(R.string.failed_transmit_nfc_msg,
                R.string.failed_nfc_title), // NFC通信失敗

        // 設定情報関連
        FAILED_LOAD_SETTING(R.string.failed_load_setting_msg,
                R.string.failed_other_title), // 設定情報読み出し失敗
        FAILED_WRITE_SETTING(R.string.failed_write_setting_msg,
                R.string.failed_other_title), // 設定情報書き込み失敗
        INVALID_SETTING_PARAM(R.string.invalid_setting_param_msg,
                R.string.failed_other_title), // 設定情報不正

        // NFC関連
        FAILED_INIT_NFC(R.string.failed_init_nfc_msg,
                R.string.failed_nfc_title), //NFC初期化失敗

        // プロキシ設定情報不正
        INVALID_PROXY_VALUE_PORT(R.string.invalid_proxy_value_port,
                R.string.failed_proxy_title),
        INVALID_PROXY_VALUE_USER_OR_PASS(R.string.invalid_proxy_value_user_or_pass,
                R.string.failed_proxy_title),

        // 暗証番号設定画面での証明書種別エラー
        INVALID_CERT_TYPE(R.string.invalid_cert_type, R.string.failed_get_cert_type_title),

        // 更新リマインダ関連エラー
        INVALID_HISTORY_INFO(R.string.invalid_updatereminder_history_info_msg,
                R.string.failed_updatereminder_title),// 更新リマインダ表示履歴データ不正
        FAILED_WRITE_HISTORY_FILE(R.string.failed_write_history_file_msg,
                R.string.failed_updatereminder_title),// 更新リマインダ表示履歴ファイル書き込みエラー
        FAILED_INIT_UPDATE_REMIND(R.string.main_init_update_reminde_faild, R.string.failed_updatereminder_title),// メイン画面での更新リマインダ表示の初期化失敗

          // 暗証番号関連
        ERROR_MATCH_CHECK_PW(R.string.error_match_check_pw_msg,
                R.string.failed_pw_title),// 2つの暗証番号が一致しない
        ERROR_SHOMEI_LENGTH_CHECK_PW(R.string.error_shomei_length_check_pw_msg,
                R.string.failed_pw_title),// 具体的な数値については、アラートメッセージ用の文字列リソースを指定してください。
        ERROR_NOT_SHOMEI_LENGTH_CHECK_PW(R.string.error_not_shomei_length_check_pw_msg,
                R.string.failed_pw_title),// 具体的な数値については、アラートメッセージ用の文字列リソースを指定してください。
        ERROR_ALPHANUMERIC_CHECK_PW(R.string.error_alphanumeric_check_pw_msg,
                R.string.failed_pw_title),// 英字のみが入力されている
        ERROR_NUMERAL_CHECK_PW(R.string.error_numeral_check_pw_msg,
                R.string.failed_pw_title),// 数字のみが入力されている
        ERROR_CHAR_MIX_CHECK_PW(R.string.error_char_mix_check_pw_msg,
                R.string.failed_pw_title),// 英数字が混在している
        INVALID_CARDTYPE_UNMATCH_PW(R.string.invalid_cardtype_unmatch_pw_msg,
                R.string.failed_pw_title),// カード種別不一致
        FAILED_CONNECT_PW(R.string.failed_connect_pw_msg,
                R.string.failed_pw_title),// プロセス開始失敗
        FAILED_OTHER_PW(R.string.failed_other_pw_msg,
                R.string.failed_pw_title),// その他エラー
        INTERRUPTION_PW(R.string.interruption_pw_msg,
                R.string.failed_pw_title),// 処理中断
        FAILED_LOGIN_PW(R.string.failed_login_pw_msg,
                R.string.failed_pw_title),// ログイン失敗
        LOCK_PW(R.string.lock_pw_msg,
                R.string.failed_pw_title),// ロック
        FAILED_CHANGE_PASS_PW(R.string.failed_change_pass_pw_msg,
                R.string.failed_pw_title),// パスワード変更失敗
        FAILED_DISCONNECT_PW(R.string.failed_disconnect_pw_msg,
                R.string.failed_pw_title),// 切断失敗
        FAILED_GET_RESULT_PW(R.string.failed_get_result_pw_msg,
                R.string.failed_pw_title),// 結果取得失敗
        FAILED_GET_INFO_PW(R.string.failed_get_info_pw_msg,
                R.string.failed_pw_title),// 情報取得失敗

        // 画面遷移関連
        INVALID_ARGMENT(R.string.argment_error,
                R.string.failed_other_title), //引数不正
        INVALID_DATA(R.string.smart_card_error,
                R.string.failed_other_title), //引数データ不正
        INVALID_COMMAND_TYPE(R.string.invalid_command_type,
                R.string.failed_intent_title), //コマンド指定不正
        INVALID_EXTRA_DATA(R.string.invalid_extra_data,
                R.string.failed_intent_title), //Intent受け取りデータ不正

        // ICカード関連エラー(Android)
        INVALID_IC_CARD(R.string.smart_card_invalid_ic_card,
                R.string.failed_ic_card_title),// カード不正
        /**
         * Shares the smart_card_error message with INVALID_DATA, so the two are told apart only by
         * their titles and by their ordinal-based error codes.
         */
        INVALID_IC_COMMAND(R.string.smart_card_error,
                R.string.failed_ic_card_title),// コマンド不正
        INVALID_IC_CARD_READ_MAX_LENGTH(R.string.invalid_read_length,
                R.string.failed_ic_card_title),// 最大読み出しバイト数オーバー
        INVALID_IC_CARD_AP_TYPE(R.string.invalid_ap_type,
                R.string.failed_ic_card_title),// 操作AP種類不正
        INVALID_IC_CARD_PROC_CERT_TYPE(R.string.invalid_proc_cert_type,
                R.string.failed_ic_card_title),// 操作証明書種別不正

        // SHOSA用不正入力データ
        INVALID_CERT_DATA(R.string.invalid_cert_data,
                R.string.failed_other_title),// 証明書データ不正
        INVALID_ALG_TYPE(R.string.invalid_alg_type,
                R.string.failed_other_title),// アルゴリズム不正
        INVALID_PROC_TYPE(R.string.invalid_proc_type,
                R.string.failed_ic_card_title),// 処理の種別不正
        INVALID_SIG_DATA(R.string.invalid_sig_data,
                R.string.failed_ic_card_title),// 署名データ不正
        FAILED_LOAD_CERT(R.string.failed_load_cert,
                R.string.failed_ic_card_title),// 証明書読込み失敗
        FAILED_DECODE_CERT(R.string.failed_decode_cert,
                R.string.failed_ic_card_title),// 証明書解析失敗
        FAILED_VERIFY(R.string.failed_verify,
                R.string.failed_ic_card_title),// 署名検証失敗
        FAILED_GET_DIGEST(R.string.failed_get_digest,
                R.string.failed_ic_card_title),// ダイジェスト取得失敗
        FAILED_HTTP_ERROR(R.string.failed_http_error,
                R.string.failed_ic_card_title),// HTTPエラー

        // 失効リクエスト作成エラー
        FAILED_CREATE_REVOKE( R.string.failed_create_revoke,
                R.string.failed_revoke_title), // 作成失敗

        // 証明書表示エラー(SHOSAエラー分マッピング)
        FAILED_CERT_DECODE_VIEWCERT(R.string.failed_decode_cert,
                R.string.failed_cert_view_title), // 証明書解析失敗
        /**
         * Reuses the failed_load_cert message of FAILED_LOAD_CERT but with the certificate view
         * title, so the same text appears under a different heading and with a different E code.
         */
        FAILED_CERT_LOAD_VIEWCERT(R.string.failed_load_cert,
                R.string.failed_cert_view_title), // 証明書読込み失敗

        // 証明書（スマートフォン）表示エラー JPKI独自エラー
        FAILED_VIEW_CERT_INTENT_INIT(
                R.string.failed_view_cert_init_intent,R.string.failed_cert_view_title),// IntentURLの初期化失敗
        FAILED_VIEW_CERT_GET_CONFIRM_RESULT(
                R.string.failed_view_cert_get_confirm_result,R.string.failed_cert_view_title),// 実行結果の取得処理失敗
        FAILED_VIEW_CERT_GET_OUTPUT_CERT_TYPE(
              R.string.failed_view_cert_get_output_cert_type,R.string.failed_cert_view_title),// 出力証明書種別の取得処理失敗
        FAILED_VIEW_CERT_FILEOUTPUT_ERROR(
                R.string.failed_view_cert_file_output,R.string.failed_cert_view_title),// ファイル出力エラー

        // NFDriver
        FAILED_RECEIVE_NFC(R.string.failed_receive_nfc_msg, R.string.failed_nfc_title), // NFC接続結果通知受信失敗
        ERROR_RESPONSE_NFC(R.string.error_response_nfc_msg, R.string.failed_nfc_title), // NFC接続結果失敗
        WRONG_PASSWORD_NFC(R.string.wrong_password_nfc_msg, R.string.failed_nfc_title), // NFC間違ったパスワード
        LOCKED_PASSWORD_NFC(R.string.locked_password_nfc_msg, R.string.failed_nfc_title),// NFCパスワードロック

        // Shosa
        INVALID_HASH_TARGET(R.string.invalid_hash_target, R.string.failed_other_title),// ハッシュ対象不正
        INVALID_SIGN_TARGET(R.string.invalid_sign_target, R.string.failed_other_title), // 署名対象不正
        INVALID_VERIFY_TARGET(R.string.invalid_verify_target, R.string.failed_other_title), // 検証対象不正
        INVALID_SIGNATURE(R.string.invalid_signature, R.string.failed_other_title), // 無効な署名
        INVALID_PUBLIC_KEY(R.string.invalid_public_key, R.string.failed_other_title), // 公開鍵不正

        // 利用環境チェック関連エラー
        DISABLED_NFC( R.string.check_environment_err_nfc, R.string.failed_other_title),  // 未対応端末

        // CVS
        CVS_FAILED_ANALYZE(R.string.cvs_failed_analyze,R.string.failed_intent_title),
        /**
         * Every CVS entry uses failed_intent_title, so within this group only the message and the
         * E code distinguish one failure from another.
         */
        CVS_FAILED_CERT_VERYFY(R.string.cvs_failed_cert_veryfy,R.string.failed_intent_title),
        CVS_FAILED_CREATE_REQ(R.string.cvs_failed_create_req,R.string.failed_intent_title),
        CVS_FAILED_DECODE(R.string.cvs_failed_decode,R.string.failed_intent_title),
        CVS_FAILED_GETCERT(R.string.cvs_failed_getcert,R.string.failed_intent_title),
        CVS_FAILED_HTTP(R.string.cvs_failed_http,R.string.failed_intent_title),
        CVS_FAILED_NONCE(R.string.cvs_failed_nonce,R.string.failed_intent_title),
        CVS_FAILED_SIGN_VERIFY_SIG(R.string.cvs_failed_sign_verify_sig,R.string.failed_intent_title),
        CVS_INVALID_CVSURL(R.string.cvs_invalid_cvsurl,R.string.failed_intent_title),

        // 失効作成の外部連携エラー
        FAILED_REVOKE_INTENT_INIT(
                R.string.failed_view_cert_init_intent,R.string.failed_revoke_title),// IntentURLの初期化失敗

        // タイムゾーンエラー
        FAILED_GET_ONLINE_TIME(R.string.jpki_confirm_result_msg_online_time_err,
                R.string.failed_other_title),// オンライン現在時刻取得失敗

        // 証明書有効期間エラー
        CERT_EXPIRED_ERROR(R.string.jpki_confirm_result_msg_expired_err,
                R.string.failed_other_title),// 期限切れ証明書
        /**
         * As the last constant this has the highest ordinal; a type added after it leaves every
         * existing E code unchanged, while one inserted earlier shifts the codes of all entries
         * below it.
         */
        CERT_NOT_YET_VALID(R.string.jpki_confirm_result_msg_not_yet_valid,
                R.string.failed_other_title);// 公開鍵証明書の有効期間開始以前エラー

        /**
         * Android string resource ids looked up only on demand; NONE carries -1 for both instead
         * of an id taken from R.
         */
        private final int mMessageID;
        private final int mTitleID;

        /**
         * Each constant passes its message id first and its title id second, so swapping the two
         * arguments in a new entry would show the title text as the message.
         */
        private JPKIMobileErrorType(int messageID, int titleID) {

            mMessageID = messageID;
            mTitleID = titleID;

        }

        /**
         * エラー種類の序数から、エラーコードを生成する。
         *
         * @return エラーコード(E + 4桁の序数)
         */
        public String getErrorCode() {
            // The code is the constant's declaration position, zero-padded to four digits: NONE
            // gives E0000, INVALID_BT_PROTOCOL_PARSE gives E0001 and FAILED_INIT_BT gives E0002.
            return String.format("E%04d", ordinal());
        }

        /**
         * メッセージ取得(表示時に使用)
         *
         * @return 表示時のメッセージ
         */
        public String getMessage() {
            // Resolved at call time through whatever activity JPKIBaseActivity currently reports,
            // so the text follows that activity's resource configuration, such as its locale, and
            // the call depends on a current activity being available.
            return JPKIBaseActivity.getCurrentActivity().getResources().getString(mMessageID);
        }

        /**
         * タイトル取得(表示時に使用)
         *
         * @return 表示時のタイトル
         */
        public String getTitle() {
            // Same lookup as getMessage but for the title id; many types share one title, for
            // example all five Bluetooth entries resolve to failed_bt_title.
            return JPKIBaseActivity.getCurrentActivity().getResources().getString(mTitleID);
        }
    }

    // エラータイプ
    private JPKIMobileErrorType mErrorType = JPKIMobileErrorType.NONE;

    // エラークラスコード
    private int mErrClassCode = 0;

    // エラーユニークコード
    private int mErrUniqueCode = 0;

    /**
     * 例外処理用コンストラクタ(既存の例外Exceptionを実行時例外にWrapする時使用)
     *
     * @param errType JPKIMobileの独自定義Exceptionタイプ
     * @param classId クラス識別コード
     * @param errId メソッド識別コード(エラー箇所別に固有の番号を割り振ってください）
     * @param e Wrap対象の元Exceptionクラス
     */
    public JPKIMobileException(JPKIMobileErrorType errType, int classId, int errId,
            Exception e) {

        // Passing e to super makes it the cause that getExceptionClassName reports; e must be
        // non-null because its message is read for the log call below.
        super(e);
        // All three fields are assigned before the log call because this instance is handed to
        // JPKILog, so the logger sees the final type and codes; the log entry is written on
        // construction, even if the exception is never thrown.
        mErrorType = errType;
        mErrClassCode = classId;
        mErrUniqueCode = errId;

        //エラー情報を出力
        JPKILog.getInstance().outputError(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                e.getMessage(), this);
    }

    /**
     * エラー処理用コンストラクタ(既定のエラーをExceptionクラスにWrapする時使用)
     *
     * @param errType JPKIMobileの独自定義Exceptionタイプ
     * @param classId クラス識別コード
     * @param errId メソッド識別コード(エラー箇所別に固有の番号を割り振ってください）
     * @param message 例外の説明文
     */
    public JPKIMobileException(JPKIMobileErrorType errType, int classId, int errId,
            String message) {

        // Variant without a cause: getCause stays null, so getExceptionClassName returns an empty
        // string, and the given message text goes to the log unchanged.
        super(message);
        mErrorType = errType;
        mErrClassCode = classId;
        mErrUniqueCode = errId;

        //エラー情報を出力
        JPKILog.getInstance().outputError(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                message, this);
    }

    /**
     * エラー種別の取得
     *
     * @return エラー種別 {@link JPKIMobileException.JPKIMobileErrorType}参照
     */
    public JPKIMobileErrorType getErrorType() {
        return mErrorType;
    }

    /**
     * 詳細エラーコード(詳細情報付き)の取得。
     * 形式：クラスコード(16進数)+メソッドコード(16進数)
     *
     * @return エラーコード
     */
    public String getErrorDetailCode() {
        // Example: class code 11 with unique code 3 yields 000B0003.
        return createErrorDetailCode(this.mErrClassCode, this.mErrUniqueCode);
    }

    /**
     * クラスコードを取得
     *
     * @return エラークラスコード
     */
    public int getErrorClassCode() {
        return this.mErrClassCode;
    }

    /**
     * メソッドコードを取得
     *
     * @return エラーメソッドコード
     */
    public int getErrorUniqueCode() {
        return this.mErrUniqueCode;
    }

    /**
     * 発生Exception名を取得
     *
     * @return Exceptionクラス名
     */
    public String getExceptionClassName() {

        // Gives the cause's fully qualified class name, for example java.io.IOException, or an
        // empty string for an instance built with the message constructor.
        if (getCause() == null) {
            return "";
        } else {
            return getCause().getClass().getName();
        }
    }

    /**
     * JPKIMobile用の固有エラーコードを生成
     *
     * @param classErrorCode クラス毎のエラーコード
     * @param uniqueErrorCode メソッド毎のエラーコード
     * @return 生成したエラーコード
     */
    private String createErrorDetailCode(int classErrorCode, int uniqueErrorCode) {

        // Each value is printed as uppercase hex padded to at least four digits. A value above
        // 0xFFFF widens its half, so 0x10000 gives 10000. A negative int prints as eight hex
        // digits of its two's complement, so -1 gives FFFFFFFF. The result is therefore eight
        // characters long only while both codes lie between 0 and 65535.
        String errCode = String.format("%04X%04X", classErrorCode, uniqueErrorCode);

        return errCode;
    }
}
