/*
 * Runs one card or certificate command per request on a background thread and packs the outcome
 * into a response Bundle. loadInBackground reads "command_type" from the request bundle given to
 * the constructor and routes it to one of four group handlers. Each handler passes the exact value
 * to a per-command method, and that method calls JPKICrypt, JPKISmartCardUtils or UserCertService.
 * Most paths write err_code and detail_code through setReturnData and also set mResult, a numeric
 * outcome read later through getResultCode. The finished bundle is kept in mSendData so
 * onStartLoading can deliver it again without repeating the card operation.
 */
package jp.go.pelvevo.mobile.intent;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.os.Bundle;
import android.util.SparseIntArray;

import jp.go.pelvevo.mobile.crypt.JPKICrypt;
import jp.go.pelvevo.mobile.nfc.JPKISmartCardUtils;
import jp.go.pelvevo.mobile.ucs.JPKICardType;
import jp.go.pelvevo.mobile.ucs.JPKIConfirmResult;
import jp.go.pelvevo.mobile.ucs.JPKIUserCertBasicData;
import jp.go.pelvevo.mobile.ucs.JPKIUserCertCertStatus;
import jp.go.pelvevo.mobile.ucs.UserCertService;
import jp.go.pelvevo.mobile.utility.JPKIBaseActivity;
import jp.go.pelvevo.mobile.utility.JPKILog;
import jp.go.pelvevo.mobile.utility.JPKIMobileException;
import jp.go.pelvevo.mobile.utility.R;

/**
 * インテントコマンド処理クラス
 */
public class JPKIIntentCmdAsyncTaskLoader extends AsyncTaskLoader<Bundle> {

    /** 暗号処理のアルゴリズムID対応 */
    private static final SparseIntArray CALG_MAP = new SparseIntArray() {{
        // 0: SHA-1 (CALG_SHA1)
        append(0, 32772);
        // 1: SHA-256 (CALG_SHA_256)
        append(1, 32780);
    }};

    /** 受信データバンドル */
    private Bundle mRecvData = null;

    /** 送信データバンドル */
    private Bundle mSendData = null;

    /** 暗号処理結果 */
    private int mResult = 0;

    /** 秘密鍵の照合結果 0: 一致、-1: 不一致*/
    private static final int VERIFY_OK = 0;
    /**
     * verify writes one of these two values under "verifyrec": 0 when JPKICrypt reports a matching
     * signature and -1 when it reports false. A signature that does not match is a normal result,
     * not an error.
     */
    private static final int VERIFY_NG = -1;

    /** 例外クラスコード */
    private static final int CLASS_ERR_CODE = 37;

    /**
     * コンストラクタ
     *
     * @param argContext コンテキスト
     * @param extra 受信データバンドル
     */

    /*********************************************************************
     概  要  コンストラクタ
     引き数
       argContext コンテキスト
       extra 受信データバンドル
     返り値  なし
     *********************************************************************/
    public JPKIIntentCmdAsyncTaskLoader(Context argContext, Bundle extra) {
        // Every handler reads its inputs from this bundle with no null check. loadInBackground
        // dereferences it on its first step, so the caller must supply a non-null bundle.
        super(argContext);
        // 受信データを格納
        mRecvData = extra;
    }

    /**
     * 非同期処理時のメイン処理
     *
     * @return 応答データバンドル
     */

    /*********************************************************************
     概  要  非同期処理時のメイン処理
     引き数
     返り値  応答データバンドル
     *********************************************************************/
    @Override
    public Bundle loadInBackground() {
        // Routing checks the one exact MKPF value first, then compares the masked value against
        // each group base. Example: 16785411 minus 16785408 is 3, which is below 4096, so masking
        // off the low 12 bits gives 16785408 and the request goes to doSignTask. MKPF is 16781317,
        // which masks to 16781312, the auth base. It must be tested before the masks, or
        // doAuthTask would get it and reject it in its default case.
        JPKILog.getInstance().outputMethodInfo("JPKIIntentCmdAsyncTaskLoader::loadInBackground: start");

        // コマンドタイプを取得
        int cmdType = mRecvData.getInt("command_type");
        // Bundle.getInt returns 0 when "command_type" is absent. 0 masked is still 0, which
        // matches no group base, so a request without a type ends in the unknown-command branch
        // with detail 1.
        JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                "JPKIIntentCmdAsyncTaskLoader::loadInBackground: cmdType: " + cmdType);

        // 応答データ
        Bundle extra = new Bundle();

        // コマンド判定（下位12ビットを除いた値で種別を判定）
        if (cmdType == 16781317) {
            // MKPF
            extra = doMKPFTask(cmdType);

        } else if ((cmdType & ~0xfff) == 16785408) {
            // 署名用証明書
            extra = doSignTask(cmdType);

        } else if ((cmdType & ~0xfff) == 16781312) {
            // 利用者証明用証明書
            extra = doAuthTask(cmdType);

        } else if ((cmdType & ~0xfff) == 16789504) {
            // UserCertService
            extra = doUCSTask(cmdType);

        } else {
            // コマンドエラー
            JPKIMobileException e = new
                    JPKIMobileException(
                    JPKIMobileException.JPKIMobileErrorType.INVALID_COMMAND_TYPE, CLASS_ERR_CODE, 1,
                    JPKIBaseActivity.getCurrentActivity().getResources().getString(R.string.exception_invalid_command_type));
            // Unknown groups get err_code and detail_code from the exception but no "command_type"
            // echo, unlike the per-group handlers. The third constructor argument is different at
            // each throw site in this class (1 to 13), so the detail value shows which check
            // rejected the request.
            extra = setReturnData(e, extra);
            // Code 2 is the value every handler here also uses for an unrecognised type. Callers
            // see the same mResult whether the group bits or the exact low bits were wrong; only
            // detail_code tells the cases apart.
            mResult = 2;
        }

        // 送信データを保存
        mSendData = extra;

        JPKILog.getInstance().outputMethodInfo("JPKIIntentCmdAsyncTaskLoader::loadInBackground: end");

        // The same bundle was just stored in mSendData. A later onStartLoading hands it back
        // through deliverResult instead of running the command again.
        return mSendData;
    }

    /**
     * コンテンツの読み込み開始要求時のコールバック処理
     */
    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        JPKILog.getInstance().outputMethodInfo("JPKIIntentCmdAsyncTaskLoader::onStartLoading: start");

        // 自動更新
        if(mSendData != null) {
            JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                    "JPKIIntentCmdAsyncTaskLoader::onStartLoading:sendData exists");

            // Delivering the cached bundle lets a loader restarted after a configuration change
            // return the earlier result. A second login or signature on the card is not triggered.
            deliverResult(mSendData);
        }

        JPKILog.getInstance().outputMethodInfo("JPKIIntentCmdAsyncTaskLoader::onStartLoading: end");

    }

    /**
     * コンテンツの読み込み停止要求時のコールバック処理
     */
    @Override
    protected void onStopLoading() {
        super.onStopLoading();
        JPKILog.getInstance().outputMethodInfo("JPKIIntentCmdAsyncTaskLoader::onStopLoading: start");

        // 非同期処理キャンセル
        cancelLoad();

        JPKILog.getInstance().outputMethodInfo("JPKIIntentCmdAsyncTaskLoader::onStopLoading: end");

    }

    /**
     * リセット時のコールバック処理
     */
    @Override
    protected void onReset() {
        super.onReset();
        JPKILog.getInstance().outputMethodInfo("JPKIIntentCmdAsyncTaskLoader::onReset: start");

        // 非同期処理停止処理
        onStopLoading();

        JPKILog.getInstance().outputMethodInfo("JPKIIntentCmdAsyncTaskLoader::onReset: end");

    }

    /**
     * 暗号処理結果の取得処理
     */
    public int getResultCode() {
        // This returns the value left by the last command handled on this instance. Success paths
        // that reset it give 0. Other values set here: 2 for a bad command type, 3 for missing or
        // invalid request extras, 5 for argument or algorithm errors, 4 for other failures, and 11
        // to 21 for specific certificate-check, decode and card-connection failures.
        return mResult;
    }

    /**
     * MKPF処理
     *
     * @param cmdType コマンドタイプ
     * @return 応答データバンドル
     */

    /*********************************************************************
     概  要  MKPF処理
     引き数
          cmdType コマンドタイプ
     返り値  応答データバンドル
     *********************************************************************/
    private Bundle doMKPFTask(int cmdType) {
        // MKPF logs in to the card with the supplied password, then returns the auth user
        // certificate and a signature over "message" made with that certificate's key. Unlike the
        // other handlers, the success path writes no err_code or detail_code and leaves mResult
        // unchanged.
        JPKILog.getInstance().outputMethodInfo("JPKIIntentCmdAsyncTaskLoader::doMKPFTask: start");

        // 応答データ
        Bundle extra = new Bundle();

        try {
            // MKPF処理
            String password = mRecvData.getString("password");
            // A missing password throws inside the try, so the same catch handles it. The response
            // then has the same shape as a card failure, with detail 13 and mResult 13.
            if (password == null) {
                throw new
                        JPKIMobileException(
                        JPKIMobileException.JPKIMobileErrorType.INVALID_EXTRA_DATA, CLASS_ERR_CODE, 13,
                        JPKIBaseActivity.getCurrentActivity().getResources().getString(R.string.exception_invalid_extra_data));
            }
            // Login has to succeed before the certificate read and signing below. Both sit after
            // it in the same try, so a failed login skips them and falls into the catch.
            JPKISmartCardUtils.login(
                    2, password.toCharArray());
            extra.putByteArray("p_cert", JPKICrypt.getAuthUserCert());
            // The algorithm value is fixed at 32780, the value CALG_MAP gives for alg_id 1. Any
            // "alg_id" in the request is ignored for MKPF.
            extra.putByteArray("signature",
                    JPKICrypt.authSign(mRecvData.getByteArray("message"), 32780));

        } catch (JPKIMobileException e) {
            JPKILog.getInstance().outputMethodInfo("JPKIIntentCmdAsyncTaskLoader::doMKPFTask: JPKIMobileException e.getErrorType().getErrorCode()" + e.getErrorType().getErrorCode());
            JPKILog.getInstance().outputMethodInfo("JPKIIntentCmdAsyncTaskLoader::doMKPFTask: JPKIMobileException e.getErrorType().getMessage()" + e.getErrorType().getMessage());

            // Besides err_code and detail_code, an MKPF failure also carries jpki_code and
            // jpki_message taken from the exception's error type. Every MKPF failure maps to
            // mResult 13, whatever its type.
            extra = setReturnData(e, extra);
            extra.putString("jpki_code", e.getErrorType().getErrorCode());
            extra.putString("jpki_message", e.getErrorType().getMessage());
            mResult = 13;
        }

        // コマンドタイプを設定
        extra.putInt("command_type", cmdType);

        JPKILog.getInstance().outputMethodInfo("JPKIIntentCmdAsyncTaskLoader::doMKPFTask: end");

        return extra;
    }

    /**
     * 署名用証明書処理
     *
     * @param cmdType コマンドタイプ
     * @return 応答データバンドル
     */

    /*********************************************************************
     概  要  署名用証明書処理
     引き数
          cmdType コマンドタイプ
     返り値  応答データバンドル
     *********************************************************************/
    private Bundle doSignTask(int cmdType) {
        // Dispatch uses exact values within the sign group. Certificate retrieval and signing
        // share one method each, and that method branches again on the same value. Example:
        // 16785414 goes to verify, which then takes its digest branch.
        JPKILog.getInstance().outputMethodInfo("JPKIIntentCmdAsyncTaskLoader::doSignTask: start");

        // 応答データ
        Bundle extra = new Bundle();

        // 各コマンドを実行
        switch(cmdType)
        {
            // 署名用証明書の取得(署名用CA証明書)
            case 16785409:
            // 署名用証明書の取得(署名用証明書)
            case 16785410:
                extra = getCertData(cmdType);
                break;

            // 署名
            case 16785411:
            // 署名(ダイジェスト形式)
            case 16785412:
                extra = sign(cmdType);
                break;

            // 署名検証（署名用証明書）
            case 16785413:
            // 署名検証（署名用証明書）(ダイジェスト形式)
            case 16785414:
                extra = verify(cmdType);
                break;

            // This catches values that pass the group mask but name no command. Example: 16785408
            // itself or 16785415 gives detail 2 and mResult 2.
            default:
                // 入力チェック異常
                JPKIMobileException e = new
                        JPKIMobileException(
                        JPKIMobileException.JPKIMobileErrorType.INVALID_COMMAND_TYPE, CLASS_ERR_CODE, 2,
                        JPKIBaseActivity.getCurrentActivity().getResources().getString(R.string.exception_invalid_command_type));
                // The error codes are written first and "command_type" is added after the switch.
                // An unknown command in a known group therefore echoes its type, unlike the
                // top-level unknown case.
                extra = setReturnData(e, extra);
                mResult = 2;
                break;
        }

        // コマンドタイプを設定
        extra.putInt("command_type", cmdType);

        JPKILog.getInstance().outputMethodInfo("JPKIIntentCmdAsyncTaskLoader::doSignTask: end");

        return extra;
    }

    /**
     * 利用者証明用証明書処理
     *
     * @param cmdType コマンドタイプ
     * @return 応答データバンドル
     */

    /*********************************************************************
     概  要  利用者証明用証明書処理
     引き数
          cmdType コマンドタイプ
     返り値  応答データバンドル
     *********************************************************************/
    private Bundle doAuthTask(int cmdType) {
        // The auth group offers certificate retrieval and signing only. Verification exists only
        // in the sign group, so 16781317 and above reach the default here unless loadInBackground
        // took them first as MKPF.
        JPKILog.getInstance().outputMethodInfo("JPKIIntentCmdAsyncTaskLoader::doAuthTask: start");

        // 応答データ
        Bundle extra = new Bundle();

        // 各コマンドを実行
        switch(cmdType)
        {
            // 利用者証明用証明書の取得(利用者証明用CA証明書)
            case 16781313:
            // 利用者証明用証明書の取得(利用者証明用証明書)
            case 16781314:
                extra = getCertData(cmdType);
                break;

            // 署名（利用者証明用証明書）
            case 16781315:
            // 署名（利用者証明用証明書）(ダイジェスト形式)
            case 16781316:
                extra = sign(cmdType);
                break;

            // Example: 16781312, whose low bits are zero, falls here with detail 3 and mResult 2.
            default:
                // 入力チェック異常
                JPKIMobileException e = new
                        JPKIMobileException(
                        JPKIMobileException.JPKIMobileErrorType.INVALID_COMMAND_TYPE, CLASS_ERR_CODE, 3,
                        JPKIBaseActivity.getCurrentActivity().getResources().getString(R.string.exception_invalid_command_type));
                extra = setReturnData(e, extra);
                mResult = 2;
                break;
        }

        // コマンドタイプを設定
        extra.putInt("command_type", cmdType);

        JPKILog.getInstance().outputMethodInfo("JPKIIntentCmdAsyncTaskLoader::doAuthTask: end");

        return extra;
    }

    /**
     * UserCertService処理
     *
     * @param cmdType コマンドタイプ
     * @return 応答データバンドル
     */
    private Bundle doUCSTask(int cmdType) {
        // Only offsets 2 to 5 from the group base are handled. Example: 16789505 (offset 1) or
        // 16789504 (offset 0) reaches the default with detail 4 and mResult 2.
        JPKILog.getInstance().outputMethodInfo("JPKIIntentCmdAsyncTaskLoader::doUCSTask: start");

        // 応答データ
        Bundle extra = new Bundle();

        // 各コマンドを実行
        switch(cmdType)
        {
            // 利用者証明用証明書基本4情報の取得
            case 16789506:
                extra = getBasicData();
                break;

            // 利用者証明用証明書の有効性確認
            case 16789507:
                extra = verifyCert();
                break;

            // 署名鍵の状態の取得
            case 16789508:
                extra = confirm();
                break;

            // カードタイプ取得
            case 16789509:
                extra = getCardType();
                break;

            default:
                // 入力チェック異常
                JPKIMobileException e = new
                        JPKIMobileException(
                        JPKIMobileException.JPKIMobileErrorType.INVALID_COMMAND_TYPE, CLASS_ERR_CODE, 4,
                        JPKIBaseActivity.getCurrentActivity().getResources().getString(R.string.exception_invalid_command_type));
                extra = setReturnData(e, extra);
                mResult = 2;
                break;
        }

        // コマンドタイプを設定
        extra.putInt("command_type", cmdType);

        JPKILog.getInstance().outputMethodInfo("JPKIIntentCmdAsyncTaskLoader::doUCSTask: end");

        return extra;
    }

    /**
     * 証明書取得処理
     *
     * @param cmdType コマンドタイプ
     * @return 応答データバンドル
     */

    /*********************************************************************
     概  要  証明書取得処理
     引き数
          cmdType コマンドタイプ
     返り値  応答データバンドル
     *********************************************************************/
    private Bundle getCertData(int cmdType) {
        // The CA commands put their bytes under "ca_cert" and the user-certificate commands under
        // "p_cert". A caller must read the key that matches the command it sent.
        JPKILog.getInstance().outputMethodInfo("JPKIIntentCmdAsyncTaskLoader::getCertData: start");

        // 応答データ
        Bundle extra = new Bundle();

        try {
            // 証明書取得処理
            mResult = 0;
            // 各コマンドを実行
            if (cmdType == 16785409) {
                // コマンドタイプが「署名用証明書の取得(署名用CA証明書)」の場合
                extra.putByteArray("ca_cert", JPKICrypt.getSignCACert());

            } else if (cmdType == 16785410) {
                // コマンドタイプが「署名用証明書の取得(署名用証明書)」の場合
                extra.putByteArray("p_cert", JPKICrypt.getSignUserCert());

            } else if (cmdType == 16781313) {
                // コマンドタイプが「利用者証明用証明書の取得(利用者証明用CA証明書)」の場合
                extra.putByteArray("ca_cert", JPKICrypt.getAuthCACert());

            } else if (cmdType == 16781314) {
                // コマンドタイプが「利用者証明用証明書の取得(利用者証明用証明書)」の場合
                extra.putByteArray("p_cert", JPKICrypt.getAuthUserCert());

            } else {
                // 入力チェック異常
                throw new
                        JPKIMobileException(
                        JPKIMobileException.JPKIMobileErrorType.INVALID_COMMAND_TYPE, CLASS_ERR_CODE, 5,
                        JPKIBaseActivity.getCurrentActivity().getResources().getString(R.string.exception_invalid_command_type));
            }

            // 結果コードの設定
            extra = setReturnData(null, extra);

        } catch (JPKIMobileException e) {
            // The failure code depends on the error type: a bad command gives 2, INVALID_ARGMENT
            // gives 5, and anything else, such as a card access failure, gives 13.
            extra = setReturnData(e, extra);
            if (e.getErrorType() == JPKIMobileException.JPKIMobileErrorType.INVALID_COMMAND_TYPE) {
                mResult = 2;
            } else if (e.getErrorType() == JPKIMobileException.JPKIMobileErrorType.INVALID_ARGMENT) {
                mResult = 5;
            } else  {
                mResult = 13;
            }
        }

        JPKILog.getInstance().outputMethodInfo("JPKIIntentCmdAsyncTaskLoader::getCertData: end");

        return extra;
    }

    /**
     * 署名コマンド処理
     *
     * @param cmdType コマンドタイプ
     * @return 応答データバンドル
     */

    /*********************************************************************
     概  要  署名コマンド処理
     引き数
          cmdType コマンドタイプ
     返り値  応答データバンドル
     *********************************************************************/
    private Bundle sign(int cmdType) {
        // Signing checks the requested algorithm, converts it through CALG_MAP and calls the
        // JPKICrypt function for the exact command. The plain forms read "message" and the digest
        // forms read "hash".
        JPKILog.getInstance().outputMethodInfo("JPKIIntentCmdAsyncTaskLoader::sign: start");

        // 応答データ
        Bundle extra = new Bundle();

        // 署名アルゴリズムによる入力チェック
        int algId = mRecvData.getInt("alg_id", -1);

        // -1 is the default because it is not a CALG_MAP key. A request without "alg_id" then
        // fails the check below instead of silently choosing an algorithm.
        JPKILog.getInstance().outputWarning(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                "alg_id :" + algId);

        // Only keys 0 and 1 exist in CALG_MAP. Example: alg_id 2 gives indexOfKey -1, so the
        // response carries detail 6 with mResult 3, and the card is never touched.
        if(CALG_MAP.indexOfKey(algId) < 0) {
            // アルゴリズムタイプが不正の場合
            JPKIMobileException e = new
                    JPKIMobileException(
                    JPKIMobileException.JPKIMobileErrorType.INVALID_EXTRA_DATA, CLASS_ERR_CODE, 6,
                    JPKIBaseActivity.getCurrentActivity().getResources().getString(R.string.exception_invalid_extra_data));
            extra = setReturnData(e, extra);
            mResult = 3;

        } else {

            try {
                // 各コマンドを実行
                mResult = 0;

                // 署名処理
                byte[] signature;
                // アルゴリズムをAPI引数の指定値に変換
                int calg  = CALG_MAP.get(algId);
                // Example: alg_id 0 maps to calg 32772. For 16785412 the "hash" bytes and 32772 go
                // to signByDigest. The input arrays are not null-checked here and are passed on as
                // read.
                if (cmdType == 16785411) {
                    // コマンドタイプが「署名」の場合
                    signature = JPKICrypt.sign(mRecvData.getByteArray("message"), calg);

                } else if (cmdType == 16785412) {
                    // コマンドタイプが「署名（ダイジェスト形式）」の場合
                    signature = JPKICrypt.signByDigest(mRecvData.getByteArray("hash"), calg);

                } else if (cmdType == 16781315) {
                    // コマンドタイプが「署名（利用者証明用証明書）」の場合
                    signature = JPKICrypt.authSign(mRecvData.getByteArray("message"), calg);
                } else if (cmdType == 16781316) {
                    // コマンドタイプが「署名（利用者証明用証明書）（ダイジェスト形式）」の場合
                    signature = JPKICrypt.authSignByDigest(mRecvData.getByteArray("hash"), calg);

                } else {
                    // 入力チェック異常
                    throw new
                            JPKIMobileException(
                            JPKIMobileException.JPKIMobileErrorType.INVALID_COMMAND_TYPE, CLASS_ERR_CODE, 7,
                            JPKIBaseActivity.getCurrentActivity().getResources().getString(R.string.exception_invalid_command_type));
                }

                // 処理結果の取得
                extra.putByteArray("signature", signature);

                // The signature is stored before the zero codes are written. A successful response
                // therefore holds "signature" with err_code 0 and detail_code 0.
                extra = setReturnData(null, extra);

            } catch (JPKIMobileException e) {
                extra = setReturnData(e, extra);

                // Input-shaped failures (bad argument, algorithm, hash or sign target) map to 5
                // and a bad command to 2. Everything else, such as card or login errors, maps to
                // 4.
                if (e.getErrorType() == JPKIMobileException.JPKIMobileErrorType.INVALID_COMMAND_TYPE) {
                    mResult = 2;

                } else if (e.getErrorType() == JPKIMobileException.JPKIMobileErrorType.INVALID_ARGMENT ||
                        e.getErrorType() == JPKIMobileException.JPKIMobileErrorType.INVALID_ALG_TYPE ||
                        e.getErrorType() == JPKIMobileException.JPKIMobileErrorType.INVALID_HASH_TARGET ||
                        e.getErrorType() == JPKIMobileException.JPKIMobileErrorType.INVALID_SIGN_TARGET){
                    mResult = 5;

                } else {
                    mResult = 4;
                }
            }
        }

        JPKILog.getInstance().outputMethodInfo("JPKIIntentCmdAsyncTaskLoader::sign: end");

        return extra;
    }

    /**
     * 検証コマンド処理
     *
     * @param cmdType コマンドタイプ
     * @return 応答データバンドル
     */

    /*********************************************************************
     概  要  検証コマンド処理
     引き数
          cmdType コマンドタイプ
     返り値  応答データバンドル
     *********************************************************************/
    private Bundle verify(int cmdType) {
        // Verification uses only request data: the caller's certificate supplies the public key,
        // and "signature" and "alg_id" come from the same bundle. The result is reported as a flag
        // rather than an error.
        JPKILog.getInstance().outputMethodInfo("JPKIIntentCmdAsyncTaskLoader::verify: start");

        // 応答データ
        Bundle extra = new Bundle();

        // 証明書を取得
        byte[] certificate = mRecvData.getByteArray("certificate");
        JPKILog.getInstance().debugOutputBinaryData("certificate", certificate);

        // 署名データを取得
        byte[] signature = mRecvData.getByteArray("signature");
        JPKILog.getInstance().debugOutputBinaryData("signature", signature);

        // 署名アルゴリズムによる入力チェック
        int algId = mRecvData.getInt("alg_id", -1);
        JPKILog.getInstance().outputWarning(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                "alg_id :" + algId);

        // All three inputs are checked together and share detail 8. The response cannot show which
        // of certificate, signature or algorithm was wrong. "message" and "hash" are not checked
        // at this point.
        if(certificate == null ||
           signature == null ||
           CALG_MAP.indexOfKey(algId) < 0) {
            // 証明書または署名データが取得できない場合、もしくはアルゴリズムタイプが不正の場合
            JPKIMobileException e = new
                JPKIMobileException(
                JPKIMobileException.JPKIMobileErrorType.INVALID_EXTRA_DATA, CLASS_ERR_CODE, 8,
                JPKIBaseActivity.getCurrentActivity().getResources().getString(R.string.exception_invalid_extra_data));
            extra = setReturnData(e, extra);
            mResult = 3;

        } else {
            try {
                // 検証処理
                mResult = 0;
                boolean isVerify;
                // アルゴリズムをAPI引数の指定値に変換
                int calg  = CALG_MAP.get(algId);
                if (cmdType == 16785413) {
                    // コマンドタイプが「検証」の場合
                    // 正否を取得
                    isVerify = JPKICrypt.verify(
                            mRecvData.getByteArray("message"),
                        calg,
                            signature,
                            // 引数の署名証明書から公開鍵を取得
                            JPKICrypt.getPubKey(certificate)
                            );

                } else if (cmdType == 16785414) {
                    // コマンドタイプが「検証(ダイジェスト形式)」の場合
                    // 正否を取得
                    isVerify = JPKICrypt.verifyByDigest(
                            mRecvData.getByteArray("hash"),
                            calg,
                            signature,
                            // 引数の署名証明書から公開鍵を取得
                            JPKICrypt.getPubKey(certificate));

                } else {
                    // 入力チェック異常
                    JPKILog.getInstance().outputMethodInfo("JPKIIntentCmdAsyncTaskLoader::verify: Abnormal end");

                    throw new
                            JPKIMobileException(
                            JPKIMobileException.JPKIMobileErrorType.INVALID_COMMAND_TYPE, CLASS_ERR_CODE, 9,
                            JPKIBaseActivity.getCurrentActivity().getResources().getString(R.string.exception_invalid_command_type));
                }

                // 処理結果を取得
                extra.putInt("verifyrec", isVerify ? VERIFY_OK : VERIFY_NG);
                // A non-matching signature still ends here with err_code 0 and mResult 0. Only
                // "verifyrec" being -1 shows it, so callers must read that key rather than the
                // error codes.
                extra = setReturnData(null, extra);

            } catch (JPKIMobileException e) {
                extra = setReturnData(e, extra);
                // A certificate that fails to decode maps to 20, the same code getBasicData and
                // verifyCert use for that type. Bad algorithm, hash, target, signature or public
                // key gives 5. Other types give 4.
                if (e.getErrorType() == JPKIMobileException.JPKIMobileErrorType.INVALID_COMMAND_TYPE) {
                    mResult = 2;

                } else if (e.getErrorType() == JPKIMobileException.JPKIMobileErrorType.FAILED_DECODE_CERT) {
                    mResult = 20;

                } else if (e.getErrorType() == JPKIMobileException.JPKIMobileErrorType.INVALID_ALG_TYPE ||
                        e.getErrorType() == JPKIMobileException.JPKIMobileErrorType.INVALID_HASH_TARGET ||
                        e.getErrorType() == JPKIMobileException.JPKIMobileErrorType.INVALID_VERIFY_TARGET ||
                        e.getErrorType() == JPKIMobileException.JPKIMobileErrorType.INVALID_SIGNATURE ||
                        e.getErrorType() == JPKIMobileException.JPKIMobileErrorType.INVALID_PUBLIC_KEY) {
                    mResult = 5;

                } else {
                    mResult = 4;
                }
            }
        }

        JPKILog.getInstance().outputMethodInfo("JPKIIntentCmdAsyncTaskLoader::verify: end");

        return extra;
    }

    /**
     * 利用者証明用証明書基本4情報の取得処理
     *
     * @return 応答データバンドル
     */

    /*********************************************************************
     概  要  利用者証明用証明書基本4情報の取得処理
     引き数
     返り値  応答データバンドル
     *********************************************************************/
    private Bundle getBasicData() {
        // The certificate to read comes from the request's "cert" bytes, not from the card. A
        // missing value is rejected with detail 10 and mResult 3 before UserCertService is called.
        JPKILog.getInstance().outputMethodInfo("JPKIIntentCmdAsyncTaskLoader::getBasicData: start");

        // 応答データ
        Bundle extra = new Bundle();
        // 利用者証明用証明書を取得
        byte[] cert = mRecvData.getByteArray("cert");
        JPKILog.getInstance().debugOutputBinaryData("cert", cert);

        if(cert == null)
        {
            // 証明書が取得できない場合
            JPKIMobileException e = new
                JPKIMobileException(
                JPKIMobileException.JPKIMobileErrorType.INVALID_EXTRA_DATA, CLASS_ERR_CODE, 10,
                JPKIBaseActivity.getCurrentActivity().getResources().getString(R.string.exception_invalid_extra_data));
            extra = setReturnData(e, extra);
            mResult = 3;

        } else {
            try {
                mResult = 0;

                // 利用者証明用証明書基本4情報の取得処理
                JPKIUserCertBasicData data = UserCertService.getBasicData(cert);

                // These values go out at the OUTPUT_SECURITY log level, apart from the ordinary
                // argument logs. Five fields are logged; substitute_character_of_name is returned
                // below but not logged.
                JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_SECURITY,
                        "JPKIIntentCmdAsyncTaskLoader::getBasicData: Address:" + data.getAddress());
                JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_SECURITY,
                        "JPKIIntentCmdAsyncTaskLoader::getBasicData: DateOfBirth:" + data.getDateOfBirth());
                JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_SECURITY,
                        "JPKIIntentCmdAsyncTaskLoader::getBasicData: Gender:" + data.getGender());
                JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_SECURITY,
                        "JPKIIntentCmdAsyncTaskLoader::getBasicData: Name:" + data.getName());
                JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_SECURITY,
                        "JPKIIntentCmdAsyncTaskLoader::getBasicData: SubstituteCharacterOfAddress:" + data.getSubstituteCharacterOfAddress());

                // The six strings are stored as the getters return them. A null from a getter is
                // stored as a null entry under its key rather than omitted.
                extra.putString("address", data.getAddress());
                extra.putString("date_of_birth", data.getDateOfBirth());
                extra.putString("gender", data.getGender());
                extra.putString("name", data.getName());
                extra.putString("substitute_character_of_address", data.getSubstituteCharacterOfAddress());
                extra.putString("substitute_character_of_name", data.getSubstituteCharacterOfName());

                // 結果コードの設定
                extra = setReturnData(null, extra);

            } catch (JPKIMobileException e) {
                extra = setReturnData(e, extra);

                // Invalid certificate data gives 5, a decode failure gives 20, and any other error
                // type gives 4.
                if (e.getErrorType() == JPKIMobileException.JPKIMobileErrorType.INVALID_CERT_DATA) {
                    mResult = 5;
                } else if (e.getErrorType() == JPKIMobileException.JPKIMobileErrorType.FAILED_DECODE_CERT) {
                    mResult = 20;
                } else {
                    mResult = 4;
                }
            }
        }

        JPKILog.getInstance().outputMethodInfo("JPKIIntentCmdAsyncTaskLoader::getBasicData: end");

        return extra;
    }

    /**
     * 利用者証明用証明書の有効性確認処理
     *
     * @return 応答データバンドル
     */

    /*********************************************************************
     概  要  利用者証明用証明書の有効性確認処理
     引き数
     返り値  応答データバンドル
     *********************************************************************/
    private Bundle verifyCert() {
        // The request's "cert" bytes are checked through UserCertService.verifyCert. The three
        // status integers it returns are passed back unchanged, and a missing certificate gives
        // detail 11 with mResult 3.
        JPKILog.getInstance().outputMethodInfo("JPKIIntentCmdAsyncTaskLoader::verifyCert: start");

        // 応答データ
        Bundle extra = new Bundle();
        // 利用者証明用証明書を取得
        byte[] cert = mRecvData.getByteArray("cert");
        JPKILog.getInstance().debugOutputBinaryData("cert", cert);

        if(cert == null)
        {
            // 証明書が取得できない場合
            JPKIMobileException e = new
                JPKIMobileException(
                JPKIMobileException.JPKIMobileErrorType.INVALID_EXTRA_DATA, CLASS_ERR_CODE, 11,
                JPKIBaseActivity.getCurrentActivity().getResources().getString(R.string.exception_invalid_extra_data));
            extra = setReturnData(e, extra);
            mResult = 3;

        } else {
            try {
                mResult = 0;
                // 利用者証明用証明書の有効性確認処理
                JPKIUserCertCertStatus data = UserCertService.verifyCert(cert);

                JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_SECURITY,
                        "JPKIIntentCmdAsyncTaskLoader::verifyCert: CertStatus:" + data.getCertStatus());
                JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_SECURITY,
                        "JPKIIntentCmdAsyncTaskLoader::verifyCert: CertPathStatus:" + data.getCertPathStatus());
                JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_SECURITY,
                        "JPKIIntentCmdAsyncTaskLoader::verifyCert: ResponseStatus:" + data.getResponseStatus());

                // These statuses are returned on success with err_code 0. The certificate's own
                // validity is read from these keys, not from the error codes.
                extra.putInt("cert_status", data.getCertStatus());
                extra.putInt("cert_path_status", data.getCertPathStatus());
                extra.putInt("response_status", data.getResponseStatus());

                // 結果コードの設定
                extra = setReturnData(null, extra);

            } catch (JPKIMobileException e) {
                extra = setReturnData(e, extra);

                // Each error type maps to its own code. The codes do not follow source order: a
                // decode failure gives 17 while a failed certificate verify gives 16, so they must
                // be matched by type, not position. Unlisted types give 4.
                if (e.getErrorType() == JPKIMobileException.JPKIMobileErrorType.INVALID_CERT_DATA) {
                    mResult = 5;

                } else if (e.getErrorType() == JPKIMobileException.JPKIMobileErrorType.FAILED_CONNECT_NFC) {
                    mResult = 21;

                } else if (e.getErrorType() == JPKIMobileException.JPKIMobileErrorType.FAILED_DECODE_CERT) {
                    mResult = 20;

                } else if (e.getErrorType() == JPKIMobileException.JPKIMobileErrorType.CVS_FAILED_CREATE_REQ) {
                    mResult = 11;

                } else if (e.getErrorType() == JPKIMobileException.JPKIMobileErrorType.CVS_INVALID_CVSURL) {
                    mResult = 12;

                } else if (e.getErrorType() == JPKIMobileException.JPKIMobileErrorType.CVS_FAILED_GETCERT) {
                    mResult = 13;

                } else if (e.getErrorType() == JPKIMobileException.JPKIMobileErrorType.CVS_FAILED_HTTP) {
                    mResult = 14;

                } else if (e.getErrorType() == JPKIMobileException.JPKIMobileErrorType.CVS_FAILED_ANALYZE) {
                    mResult = 15;

                } else if (e.getErrorType() == JPKIMobileException.JPKIMobileErrorType.CVS_FAILED_DECODE) {
                    mResult = 17;

                } else if (e.getErrorType() == JPKIMobileException.JPKIMobileErrorType.CVS_FAILED_CERT_VERYFY) {
                    mResult = 16;

                } else if (e.getErrorType() == JPKIMobileException.JPKIMobileErrorType.CVS_FAILED_NONCE) {
                    mResult = 18;

                } else if (e.getErrorType() == JPKIMobileException.JPKIMobileErrorType.CVS_FAILED_SIGN_VERIFY_SIG) {
                    mResult = 19;

                } else {
                    mResult = 4;
                }
            }
        }

        JPKILog.getInstance().outputMethodInfo("JPKIIntentCmdAsyncTaskLoader::verifyCert: end");

        return extra;
    }

    /**
     * 署名鍵の状態の取得処理
     *
     * @return 応答データバンドル
     */

    /*********************************************************************
     概  要  署名鍵の状態の取得処理
     引き数
     返り値  応答データバンドル
     *********************************************************************/
    private Bundle confirm() {
        // Every exit from confirm fills "code", "exception" and "confirm_msg". Success does so
        // directly, and both failure paths use the three-argument setReturnData, so callers can
        // always read these keys.
        JPKILog.getInstance().outputMethodInfo("JPKIIntentCmdAsyncTaskLoader::confirm: start");

        // 応答データ
        Bundle extra = new Bundle();
        // 利用者証明用証明書を取得
        byte[] cert = mRecvData.getByteArray("cert");
        JPKILog.getInstance().debugOutputBinaryData("cert", cert);


        if(cert == null)
        {
            // 証明書が取得できない場合
            JPKIMobileException e = new
                JPKIMobileException(
                JPKIMobileException.JPKIMobileErrorType.INVALID_EXTRA_DATA, CLASS_ERR_CODE, 12,
                JPKIBaseActivity.getCurrentActivity().getResources().getString(R.string.exception_invalid_extra_data));
            // A missing certificate is reported with status code 705. In the success path below,
            // 705 maps to mResult 20, but here mResult is 3 because the input was absent.
            extra = setReturnData(e, 705, extra);
            mResult = 3;

        } else {
            try {
                mResult = 0;

                // 署名鍵の状態の取得処理
                JPKIConfirmResult confirmResult = UserCertService.confirm(cert);

                // UserCertService.confirm reports problems inside its result object rather than by
                // throwing. The status code is therefore returned and mapped here instead of in
                // the catch.
                extra.putInt("code", confirmResult.getCode());
                JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_SECURITY,
                        "JPKIIntentCmdAsyncTaskLoader::confirm: code:" + confirmResult.getCode());

                if (confirmResult.getException() != null){
                    extra.putString("exception", confirmResult.getException().getMessage());
                    JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_SECURITY,
                            "JPKIIntentCmdAsyncTaskLoader::confirm: error message:" + confirmResult.getException().getMessage());
                    // The status code decides mResult: 705 gives 20, 708 or 709 gives 16, 704
                    // gives 21, 706 or 707 gives 14, and any other code with an exception gives 4.
                    // Without an exception, mResult stays 0.
                    if (confirmResult.getCode() == 705){
                        mResult = 20;

                    } else if ( (confirmResult.getCode() == 708)
                            ||(confirmResult.getCode() == 709) ){
                        mResult = 16;
                    } else if (confirmResult.getCode() == 704){
                        mResult = 21;
                    } else if ( (confirmResult.getCode() == 706)
                            ||(confirmResult.getCode() == 707) ){
                        mResult = 14;
                    } else {
                        mResult = 4;
                    }
                } else {
                    // An empty string keeps the "exception" key present on every success, so
                    // callers need not check whether the key exists.
                    extra.putString("exception", "");
                    JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_SECURITY,
                            "JPKIIntentCmdAsyncTaskLoader::confirm: error message: ");
                }

                // The zero err_code and detail_code written after this are set even when mResult
                // was made non-zero above. For confirm, the outcome must be read from "code" and
                // mResult, not from err_code.
                extra.putString("confirm_msg", confirmResult.getMessage());
                JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_SECURITY,
                        "JPKIIntentCmdAsyncTaskLoader::confirm: message:" + confirmResult.getMessage());


                // 結果コードの設定
                extra = setReturnData(null, extra);

            } catch (JPKIMobileException e) {
                // NFCリーダー接続エラーの場合
                if (e.getErrorType() == JPKIMobileException.JPKIMobileErrorType.FAILED_CONNECT_NFC) {
                    // A reader connection failure uses status 704 and mResult 21, the same pairing
                    // the success path gives a 704 status.
                    extra = setReturnData(e, 704, extra);
                    mResult = 21;

                // それ以外
                } else {
                    // Every other thrown error is reported with status 702 and mResult 4.
                    extra = setReturnData(e, 702, extra);
                    mResult = 4;
                }
            }
        }

        JPKILog.getInstance().outputMethodInfo("JPKIIntentCmdAsyncTaskLoader::confirm: end");

        return extra;
    }

    /**
     * カードタイプ取得処理
     *
     * @return 応答データバンドル
     */

    /*********************************************************************
     概  要  カードタイプ取得処理
     引き数
     返り値  応答データバンドル
     *********************************************************************/
    private Bundle getCardType() {
        // The card type is read through UserCertService with no request inputs. The numeric ID
        // goes under "id" and the token text under "token".
        JPKILog.getInstance().outputMethodInfo("JPKIIntentCmdAsyncTaskLoader::getCardType: start");

        // 応答データ
        Bundle extra = new Bundle();

        try {
            mResult = 0;

            // カードタイプ取得処理
            JPKICardType data = UserCertService.getCardType();

            JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                    "JPKIIntentCmdAsyncTaskLoader::getCardType: ID:" + data.getID());
            JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                    "JPKIIntentCmdAsyncTaskLoader::getCardType: TokenInfo:" + data.getTokenInfo());

            extra.putInt("id", data.getID());
            extra.putString("token", data.getTokenInfo());

            // 結果コードの設定
            extra = setReturnData(null, extra);

        } catch (JPKIMobileException e) {
            extra = setReturnData(e, extra);

            // Argument errors give 5. All four reader errors (connect, transmit, receive and error
            // response) share 21, so the code cannot tell which reader step failed. Anything else
            // gives 4.
            if (e.getErrorType() == JPKIMobileException.JPKIMobileErrorType.INVALID_ARGMENT) {
                mResult = 5;

            } else if (e.getErrorType() == JPKIMobileException.JPKIMobileErrorType.FAILED_CONNECT_NFC) {
                mResult = 21;

            } else if (e.getErrorType() == JPKIMobileException.JPKIMobileErrorType.FAILED_TRANSMIT_NFC) {
                mResult = 21;

            } else if (e.getErrorType() == JPKIMobileException.JPKIMobileErrorType.FAILED_RECEIVE_NFC) {
                mResult = 21;

            } else if (e.getErrorType() == JPKIMobileException.JPKIMobileErrorType.ERROR_RESPONSE_NFC) {
                mResult = 21;

            } else {
                mResult = 4;
            }
        }

        JPKILog.getInstance().outputMethodInfo("JPKIIntentCmdAsyncTaskLoader::getCardType: end");

        return extra;
    }

    /**
     * 例外情報設定処理
     *
     * @param e 例外
     * @param extra 応答データバンドル
     * @return 応答データバンドル
     */

    /*********************************************************************
     概  要  例外情報設定処理
     引き数
       e 例外
       extra 応答データバンドル
     返り値  応答データバンドル
     *********************************************************************/
    private Bundle setReturnData(JPKIMobileException e, Bundle extra) {
        // The given bundle is changed in place and then returned, so callers may reassign or
        // ignore the return value. A null exception writes 0 and 0, the success marker every
        // success path in this class relies on except MKPF.
        JPKILog.getInstance().outputMethodInfo("JPKIIntentCmdAsyncTaskLoader::setReturnData: start");

        // 引数のコードを設定
        if(e != null)
        {
            // At the throw sites in this class, the class code passed in is CLASS_ERR_CODE.
            // Exceptions raised inside JPKICrypt, JPKISmartCardUtils or UserCertService carry
            // whatever codes they were built with.
            int classCode = e.getErrorClassCode();
            JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                    "JPKIIntentCmdAsyncTaskLoader::setReturnData: classCode:" + classCode);

            int uniqueCode = e.getErrorUniqueCode();
            JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                    "JPKIIntentCmdAsyncTaskLoader::setReturnData: uniqueCode:" + uniqueCode);

            // err_code and detail_code are the two keys every error response from this class
            // contains, including the top-level unknown-command case that has no "command_type".
            extra.putInt("err_code", classCode);
            extra.putInt("detail_code", uniqueCode);
        } else {
            // 正常終了
            extra.putInt("err_code", 0);
            extra.putInt("detail_code", 0);
        }

        JPKILog.getInstance().outputMethodInfo("JPKIIntentCmdAsyncTaskLoader::setReturnData: end");

        // 引数のバンドルを返却
        return extra;
    }

    /**
     * 例外情報設定処理
     *  JPKIMobileException, confirmResultあり
     *
     * @param e 例外
     * @param confResult 状態確認用コード
     * @param extra 応答データバンドル
     * @return 応答データバンドル
     */

    /*********************************************************************
     概  要  例外情報設定処理
     引き数
       e 例外
       confResult 状態確認用コード
       extra 応答データバンドル
     返り値  応答データバンドル
     *********************************************************************/
    private Bundle setReturnData(JPKIMobileException e, int confResult, Bundle extra) {
        // This form reads result.getException().getMessage() without a null check. Each of its
        // three callers passes a non-null exception: the missing-certificate error and the two
        // caught errors in confirm.
        JPKILog.getInstance().outputMethodInfo("JPKIIntentCmdAsyncTaskLoader::setReturnData: start");

        // 引数のエラーを設定
        extra = setReturnData(e, extra);

        // 引数のコードを設定
        JPKIConfirmResult result = new JPKIConfirmResult(confResult, e);

        // These keys mirror the ones the success path of confirm fills. A caller can read code,
        // exception and confirm_msg the same way whether or not confirm succeeded.
        extra.putInt("code", result.getCode());
        extra.putString("exception", result.getException().getMessage());
        extra.putString("confirm_msg", result.getMessage());

        JPKILog.getInstance().outputMethodInfo("JPKIIntentCmdAsyncTaskLoader::setReturnData: end");

        // 引数のバンドルを返却
        return extra;
    }
}
