/*
 * Checks the revocation status of a given certificate over OCSP. The constructor reads the signing
 * CA certificate and the signing user certificate through JPKICrypt and records the card type id.
 * verify then builds a request from the given certificate and both of those certificates, keeps
 * the request's nonce and posts the DER bytes through JPKIOCSPOverHttps. The reply goes to
 * JPKIOCSPResponse, which checks it against the CA certificate and that nonce. Failures surface as
 * JPKIMobileException with class code 61 and detail 1 to 3.
 */
package jp.go.pelvevo.mobile.ucs;

import jp.go.pelvevo.mobile.crypt.JPKICrypt;
import jp.go.pelvevo.mobile.utility.JPKIBaseActivity;
import jp.go.pelvevo.mobile.utility.JPKILog;
import jp.go.pelvevo.mobile.utility.JPKIMobileException;
import jp.go.pelvevo.mobile.utility.R;

/**
 * <pre>
 * OCSPレスポンダに対して証明書の失効情報の取得を行うクラスです。
 *
 * <b>用語説明</b>
 * OCSPとは<br>
 * "Online Certificate Status Protocol"<br>
 * の略で、<br>
 * 日本語では"オンライン証明書ステータスプロトコル"と呼ばれています。
 * 
 * <b>処理概要</b>
 * OCSPリクエストを作成してOCSPレスポンダへ送信し、受信した応答情報のチェックを行います。
 * </pre>
 */

public class JPKIGovPostVerify {
	// エラーコード（JPKIGovPostVerify=61）
	private static final int CLASS_ERR_CODE = 61;

	// デバイスハンドラ
	protected long hKey;
	protected long hProv;

	// ポストの証明書データ格納用変数
	private byte[] postCert = null;

	// 署名用CAの証明書データ格納用変数
	private byte[] caCert = null;

	// ユーザ証明書の証明書データ格納用変数
	private byte[] pCert = null;

	// ユーザ証明書サービスクラスのインスタンス
	protected UserCertService ucs = null;

	// ノンスの値を格納するメンバ
	private byte[] nonceValue = null;

	// カードタイプを格納変数
	private int mCardId = 0;

	/**
	 * コンストラクターです。
	 * <p>
	 * <pre>
	 * <b>処理概要</b>
	 * このコンストラクタは、引数として渡された証明書をメンバ変数へ移し、認証局 証明書と使用ユーザ証明書を取得します。
	 * @param postCert 証明書データ
	 * @return なし
	 * @throws JPKIMobileException これがスローされる際は以下の場合です。
	 * <ul>
	 * <li>証明書の取得に失敗した場合
	 * </ul>
	 * </pre>
	 */
	public JPKIGovPostVerify(byte[] postCert) throws JPKIMobileException {

		// ログ出力
		JPKILog.getInstance().outputMethodInfo(
				"JPKIGovPostVerify::JPKIGovPostVerify: start");

		// The caller's array is stored, not copied, so changes the caller makes to it before
		// verify show up in the request.
		this.postCert = postCert;

		// ユーザ証明書サービスクラスのインスタンスを生成
		this.ucs = new UserCertService();

		// Any exception from the card type read or from either certificate read becomes
		// CVS_FAILED_GETCERT with detail 1, so a constructed object has passed all three reads.
		try {
			// カードIDを取得
			mCardId = UserCertService.getCardType().getID();

			// ログ出力
			JPKILog.getInstance()
					.outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
							"JPKIGovPostVerify::JPKIGovPostVerify: id:"
									+ mCardId);

			// 認証局署名用証明書を取得
			caCert = JPKICrypt.getSignCACert();

			// ログ出力
			JPKILog.getInstance()
					.outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
							"JPKIGovPostVerify::JPKIGovPostVerify: get TA from IC");

			// ユーザ証明書を取得
			pCert = JPKICrypt.getSignUserCert();

			// ログ出力
			JPKILog.getInstance()
					.outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
							"JPKIGovPostVerify::JPKIGovPostVerify: get UserSign");
		} catch (Exception e) {

			// ログ出力
			JPKILog.getInstance()
					.outputWarning(
							JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
							"JPKIGovPostVerify::JPKIGovPostVerify: Could Not Get UserCertificate, Error:"
									+ e);
			// ログ出力
			JPKILog.getInstance().outputMethodInfo(
					"JPKIGovPostVerify::JPKIGovPostVerify: Abnormal end");

			// The cause is only logged; the thrown exception carries the localized message taken
			// from the current activity.
			throw new JPKIMobileException(
					JPKIMobileException.JPKIMobileErrorType.CVS_FAILED_GETCERT,
					CLASS_ERR_CODE,
					1,
					JPKIBaseActivity.getCurrentActivity().getString(
							R.string.cvs_failed_getcert));
		}

		// ログ出力
		JPKILog.getInstance().outputMethodInfo(
				"JPKIGovPostVerify::JPKIGovPostVerify: end");
	}

	/**
	 * 証明書検証をします。
	 * <p>
	 * <pre>
	 * @param なし
	 *@return 証明書の失効状態
	 *@throws JPKIMobileException これがスローされる際は以下の場合です。
	 * <ul>
	 * <li>OCSP Requestの作成に失敗した場合
	 * <li>CVSURLの形式に誤りがある場合
	 * <li>CVSに接続失敗した場合
	 * <li>OCSP Responseのチェックに失敗した場合
	 * </ul>
	 * </pre>
	 */
	public JPKIUserCertCertStatus verify() throws JPKIMobileException {

		// ログ出力
		JPKILog.getInstance().outputMethodInfo(
				"JPKIGovPostVerify::verify: start");
		
		// OCSPリクエスト作成
		byte[] derTBSReq;

		try {
			JPKIOCSPRequest req;

			// Card id 1 passes 0 as the fourth argument and every other id passes 2; all other
			// arguments are the same in both calls.
			if (mCardId == 1) {
				req = JPKIOCSPUtil.createOCSPRequest(postCert, caCert, pCert,
						0L, 1L, this);
			} else {
				req = JPKIOCSPUtil.createOCSPRequest(postCert, caCert, pCert,
						2L, 1L, this);
			}

			// Nonce値保存
			nonceValue = req.getNonceValue();

			// The nonce is saved before the request is sent, so the response check compares
			// against this request's nonce; each call to verify overwrites the previous value.
			derTBSReq = req.createDer();

		} catch (Exception e) {

			// ログ出力
			JPKILog.getInstance().outputMethodInfo(
					"JPKIGovPostVerify::verify: Abnormal end");

			throw new JPKIMobileException(
					JPKIMobileException.JPKIMobileErrorType.CVS_FAILED_CREATE_REQ,
					CLASS_ERR_CODE, 2, e);
		}
		
		// リクエストをサーバに送信しレスポンスを得る
		byte[] rawTBSRes = null;
		JPKIOCSPOverHttps Https = null;
		
		try {
			// A new connector is built on each call, so the URL and proxy settings are read again
			// from the property file every time.
			Https = new JPKIOCSPOverHttps();				
			rawTBSRes = Https.connectServer(derTBSReq);
		} catch (JPKIMobileException e) {
			// ログ出力
			JPKILog.getInstance().outputWarning(
					JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
					"JPKIGovPostVerify::verify: e.getMessage():"
							+ e.getMessage());
			// ログ出力
			JPKILog.getInstance().outputMethodInfo(
					"JPKIGovPostVerify::verify: Abnormal end");
			// Only JPKIMobileException is caught here; it is rethrown unchanged and keeps the
			// connector's own error type and detail code.
			throw e;
		}

		// OCSPレスポンスチェック
		JPKIUserCertCertStatus CertStatus;
		try {
			JPKIOCSPResponse res = new JPKIOCSPResponse(rawTBSRes);

			CertStatus = res.chkOCSPResponse(caCert,
					nonceValue);

		} catch (Exception e) {
			// ログ出力
			JPKILog.getInstance().outputMethodInfo(
					"JPKIGovPostVerify::verify: Abnormal end");

			// Any parse or check failure becomes CVS_FAILED_DECODE with detail 3 and keeps the
			// original exception as its cause.
			throw new JPKIMobileException(
					JPKIMobileException.JPKIMobileErrorType.CVS_FAILED_DECODE,
					CLASS_ERR_CODE, 3, e);
		}

		// ログ出力
		JPKILog.getInstance().outputMethodInfo(
				"JPKIGovPostVerify::verify: end");

		return CertStatus;
	}
}
