/*
 * Posts a DER OCSP request to the validation server over HTTP or HTTPS and returns the raw
 * response bytes. The constructor resolves the URL, falling back to the default constant when none
 * is configured, and picks the scheme branch. It also sets or clears the JVM-wide proxy system
 * properties and the default Authenticator, which affects every connection in the process.
 * connectServer then sends the request and accepts a reply only when the status is 200, the
 * content type is exactly application/ocsp-response and the declared length is at least 1. It also
 * needs exactly that many bytes to arrive. Errors are JPKIMobileException with class code 66 and
 * detail 1 to 6.
 */
package jp.go.pelvevo.mobile.ucs;

import android.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import jp.go.pelvevo.mobile.common.JPKIHttpAuthenticator;
import jp.go.pelvevo.mobile.utility.JPKIBaseActivity;
import jp.go.pelvevo.mobile.utility.JPKILog;
import jp.go.pelvevo.mobile.utility.JPKIMobileException;
import jp.go.pelvevo.mobile.utility.JPKIPropertyFileManager;
import jp.go.pelvevo.mobile.utility.R;

/**
 * <pre>
 * OCSPを使用して失効情報を取得するクラスです。
 * 
 * <b>処理概要</b>
 * OCSPレスポンダに対してHTTP接続を行い、リクエストデータを送信します。<br>
 * HTTPのレスポンスから、OCSP失効情報を取得します。<br>
 * これに関わる処理として、下記の処理を行います。<br>
 *  - HTTPコネクションを取得する。<br>
 *  - HTTPコネクションのパラメータ設定を行う。<br>
 *  - OCSP失効情報の取得を行う。<br>
 * </pre>
 * 
 */
class JPKIOCSPOverHttps {
	// エラーコード（JPKIOCSPOverHttps=66）
	private static final int CLASS_ERR_CODE = 66;

	// Proxy関連
	private static final String PROXY_AUTHORIZATION_HEADER_NAME = "Proxy-Authorization";
	/**
	 * Used with the header name to build the Proxy-Authorization value "Basic " followed by base64
	 * of user:password.
	 */
	private static final String PROXY_AUTHORIZATION_TYPE_BASIC = "Basic";

	/**
	 * The host, user and password start as null, so the constructor's null checks always load them
	 * from the property file.
	 */
	private String mProxyHost = null;
	private int mProxyPort;
	private String mProxyType;
	private String mProxyUser = null;
	private String mProxyPass = null;

	/**
	 * Selects which of the two identical branches connectServer takes; the constructor always sets
	 * it.
	 */
	private boolean mIfHttps = true;

	/**
	 * Resolved once in the constructor; connectServer parses it into a URL on each call.
	 */
	private String mUrl;

	/**
	 * コンストラクタです。<br>
	 * プロパティファイルからURLを取得してメンバ変数にセットします。
	 * <p>
	 * <pre>
	 * @param なし
	 * @return なし
	 * @throws 例外が発生した場合<br>
	 * 無し
	 * </pre>
	 */
	public JPKIOCSPOverHttps() {

		// ログ出力
		JPKILog.getInstance().outputMethodInfo(
				"JPKIOCSPOverHttps::JPKIOCSPOverHttps: start");

		// A null or empty value here means no URL is configured.
		mUrl = JPKIPropertyFileManager.getInstance().getCvsUrl();

		// ログ出力
		JPKILog.getInstance().outputInfo(
				JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
				"JPKIOCSPOverHttps::JPKIOCSPOverHttps mUrl:" + mUrl);

		// ログ出力
		JPKILog.getInstance().outputInfo(
				JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
				"JPKIOCSPOverHttps::JPKIOCSPOverHttps mUrl.length():"
						+ (mUrl == null ? 0 : mUrl.length()));

		// Example: an empty configured value is replaced by the default constant, which begins
		// with "https:", so mIfHttps ends up true.
		if (null == mUrl || 0 == mUrl.length()) {
			// DEFAULT値を設定する
			mUrl = JPKIOCSPConst.DEFAULT_URL;
		}

		// The prefix test is case-sensitive, so a URL starting with "HTTPS:" takes the plain HTTP
		// branch and sets the http.* proxy properties.
		if (mUrl.startsWith("https:")) {
			mIfHttps = true;
		} else {
			mIfHttps = false;
		}

		// ログ出力
		JPKILog.getInstance().outputInfo(
				JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
				"JPKIOCSPOverHttps::JPKIOCSPOverHttps mIfHttps:" + mIfHttps);

		// The port is read whether or not a host is configured; it is only used when the host is
		// non-empty.
		if (null == mProxyHost) {
			mProxyHost = JPKIPropertyFileManager.getInstance().getProxyHost();
		}
		mProxyPort = JPKIPropertyFileManager.getInstance().getProxyPort();

		// ログ出力
		JPKILog.getInstance().outputInfo(
				JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
				"JPKIOCSPOverHttps::JPKIOCSPOverHttps mProxyHost:" + mProxyHost);

		// ログ出力
		JPKILog.getInstance().outputInfo(
				JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
				"JPKIOCSPOverHttps::JPKIOCSPOverHttps mProxyPort:" + mProxyPort);

		// Only the properties of the chosen scheme are set in this branch; the other scheme's
		// proxy properties keep whatever values they had before.
		if (null != mProxyHost && !mProxyHost.equals("")) {

			// Any exception while setting the proxy is logged and swallowed, so the constructor
			// still finishes with whatever settings were applied up to that point.
			try {

				if (mIfHttps) {
					System.setProperty("https.proxyHost", mProxyHost);
					System.setProperty("https.proxyPort",
							Integer.toString(mProxyPort));
				} else {
					System.setProperty("http.proxyHost", mProxyHost);
					System.setProperty("http.proxyPort",
							Integer.toString(mProxyPort));
				}

				// The user and password read here feed only the default Authenticator;
				// connectServer reads them again for its own header.
				if (mProxyUser == null) {
					mProxyUser = JPKIPropertyFileManager.getInstance()
							.getProxyUser();
				}
				if (mProxyPass == null) {
					mProxyPass = JPKIPropertyFileManager.getInstance()
							.getProxyPassword();
				}
				// ログ出力
				JPKILog.getInstance()
						.outputInfo(
								JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
								"JPKIOCSPOverHttps::JPKIOCSPOverHttps mProxyUser:"
										+ mProxyUser);

				// ログ出力（パスワードは伏せ字で出力）
				JPKILog.getInstance()
						.outputInfo(
								JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
								"JPKIOCSPOverHttps::JPKIOCSPOverHttps mProxyPass:"
										+ (mProxyPass == null ? null : "********"));

				// Authenticator.setDefault is also process-wide. It is set when both user and
				// password are non-empty, and cleared otherwise.
				if (mProxyUser != null && !mProxyUser.equals("")
						&& mProxyPass != null && !mProxyPass.equals("")) {
					Authenticator
							.setDefault(new JPKIHttpAuthenticator(mProxyUser,
									mProxyPass));

				} else {
					Authenticator.setDefault(null);
				}
			} catch (Exception e) {
				// ログ出力
				JPKILog.getInstance().outputWarning(
						JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
						"JPKIOCSPOverHttps::JPKIOCSPOverHttps: e.getMessage() :"
								+ e.getMessage());
			}
		} else {
			// With no proxy host, both schemes' proxy properties and the default Authenticator are
			// cleared, so a proxy set by an earlier instance does not stay in effect.
			for (String scheme : new String[] {"http", "https"}) {
				System.clearProperty(scheme + ".proxyHost");
				System.clearProperty(scheme + ".proxyPort");
			}
			Authenticator.setDefault(null);
		}

		// ログ出力
		JPKILog.getInstance().outputMethodInfo(
				"JPKIOCSPOverHttps::JPKIOCSPOverHttps: end");
	}

	/**
	 * OCSPレスポンダにリクエストデータを送信し、レスポンスを取得します。<br>
	 * プロキシ、URL情報をプロパティファイルから取得して、Httpコネクションを作成します。<br>
	 * そのコネクションを使用して、リクエストデータを送信し、レスポンスを受信します。
	 * <p>
	 * <pre>
	 * @param request リクエストデータ
	 * @return ocspRespData レスポンスデータ
	 * @throws JPKIMobileException これがスローされる際は以下の場合です。
	 * <ul>
	 * <li>Httpコネクションに失敗した場合
	 * <li>レスポンスコードが正常値でない場合（HttpURLConnection.HTTP_OKでない場合）
	 * <li>レスポンスデータのcontent typeが正常値でない場合
	 * <li>response headerのcontent．Lengthが正常値でない場合
	 * <li>読み取りデータが無効な場合
	 * <li>読み取ったデータがlength未満の場合
	 * <li>CVS URLが無効な場合
	 * </ul>
	 * </pre>
	 */
	public byte[] connectServer(byte[] request) throws JPKIMobileException {

		// ログ出力
		JPKILog.getInstance().outputMethodInfo(
				"JPKIOCSPOverHttps::connectServer: start");

		// The streams are declared outside the try so the finally block can close them on every
		// exit path.
		InputStream responseStream = null;
		OutputStream requestStream = null;

		// ResponseDataが格納される変数
		byte[] ocspRespData = null;
		// CVS URLを保持
		URL target;

		// The inner try maps failures to exceptions, and the outer try-finally closes the streams
		// whichever way the method leaves.
		try {

			try {
				// A malformed URL is reported as CVS_INVALID_CVSURL with detail 5 by the first
				// catch below.
				target = new URL(mUrl);

				// ログ出力
				JPKILog.getInstance().outputInfo(
						JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
						"JPKIOCSPOverHttps::connectServer: target:" + target);

				if (mIfHttps) {
					// HttpsURLConnectionのインスタンス作成
					HttpsURLConnection con = null;
					// openConnection only creates the connection object; the settings below must
					// come before the output stream is requested.
					con = (HttpsURLConnection) target.openConnection();

					// 出力接続を許可する場合はtrue
					con.setDoOutput(true);
					// キャッシュを使用しない場合false
					con.setUseCaches(false);
					// メソッド指定
					con.setRequestMethod("POST");
					
					// Proxy credentials are read again from the property file at call time rather
					// than taken from the fields set in the constructor.
					String proxyHost = JPKIPropertyFileManager.getInstance().getProxyHost();
					String proxyUser = JPKIPropertyFileManager.getInstance().getProxyUser();
					String proxyPasswd = JPKIPropertyFileManager.getInstance().getProxyPassword();
					// The header is added only when host, user and password are all non-empty; for
					// example user "u" and password "p" give the value "Basic dTpw".
					if(proxyHost != null && ! proxyHost.equals("") &&
							proxyUser != null && ! proxyUser.equals("") && 
							proxyPasswd != null && ! proxyPasswd.equals(""))
					{
						// NO_WRAP keeps the base64 text on one line with no trailing newline, as a
						// header value requires; getBytes uses the platform default charset.
						con.setRequestProperty(PROXY_AUTHORIZATION_HEADER_NAME, PROXY_AUTHORIZATION_TYPE_BASIC
								+ " " +
								Base64.encodeToString((proxyUser + ":" + proxyPasswd).getBytes(), 
										Base64.NO_WRAP));
					}

					String type = "application/ocsp-request";
					// リクエストヘッダ指定
					con.setRequestProperty("Content-Type", type);

					// OCSPリクエスト出力
					requestStream = con.getOutputStream();
					// getOutputStream already opens the connection, so the connect call that
					// follows has no further effect; getResponseCode completes the exchange and
					// reads the status.
					requestStream.write(request);

					// ログ出力
					JPKILog.getInstance().outputInfo(
							JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
							"JPKIOCSPOverHttps::connectServer: start CONNECTION");

					// 接続します
					con.connect();

					// ログ出力
					JPKILog.getInstance().outputInfo(
							JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
							"JPKIOCSPOverHttps::connectServer: end CONNECTION");

					// リクエスト終了
					requestStream.close();

					// HttpStatus取得
					int response = con.getResponseCode();

					// ログ出力
					JPKILog.getInstance().outputInfo(
							JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
							"JPKIOCSPOverHttps::connectServer: connection.getResponseCode():"
									+ response);

					// HttpStatusがOKの場合
					if (response == HttpURLConnection.HTTP_OK) {

						// ログ出力
						JPKILog.getInstance()
								.outputInfo(
										JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
										"JPKIOCSPOverHttps::connectServer: connection.getContentType():"
												+ con.getContentType());

						// 受け取ったデータのContentTypeがapplication/ocsp-responseか判別
						if (con.getContentType() == null
								|| con.getContentType().equals(
										"application/ocsp-response") == false) {

							// ログ出力
							JPKILog.getInstance().outputMethodInfo(
									"JPKIOCSPOverHttps::connectServer: Abnormal end");

							// The content type must match exactly, so a value that carries a
							// parameter such as a charset is rejected with detail 2.
							throw new JPKIMobileException(
									JPKIMobileException.JPKIMobileErrorType.CVS_FAILED_HTTP,
									CLASS_ERR_CODE,
									2,
									JPKIBaseActivity.getCurrentActivity()
											.getString(R.string.cvs_failed_http));
						}

						// 受け取ったデータのcontention．Lengthが正しいか
						int len = con.getContentLength();

						// ログ出力
						JPKILog.getInstance().outputInfo(
								JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
								"JPKIOCSPOverHttps::connectServer: len:" + len);

						// OCSP ResponseMessageチェック
						if (len < 1) {
							// ログ出力
							JPKILog.getInstance()
									.outputWarning(
											JPKILog.LogLevelType.OUTPUT_SECURITY,
											"JPKIOCSPOverHttps::connectServer: No OCSPResponse message in answer!");

							// ログ出力
							JPKILog.getInstance().outputMethodInfo(
									"JPKIOCSPOverHttps::connectServer: Abnormal end");

							// getContentLength returns -1 when the header is missing, so a reply
							// without a Content-Length is rejected here with detail 3, the same as
							// an empty reply.
							throw new JPKIMobileException(
									JPKIMobileException.JPKIMobileErrorType.CVS_FAILED_HTTP,
									CLASS_ERR_CODE,
									3,
									JPKIBaseActivity.getCurrentActivity()
											.getString(R.string.cvs_failed_http));
						}

						// responseの受信
						responseStream = con.getInputStream();

						// OcspResponse作成
						ocspRespData = new byte[len];

						// ログ出力
						JPKILog.getInstance()
								.outputInfo(
										JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
										"JPKIOCSPOverHttps::connectServer: ocspRespData:"
												+ ocspRespData);

						// OcspResponseを読み込む
						int offset = 0;
						// A read may return fewer bytes than requested, so the loop keeps reading
						// until the buffer is full or the stream ends. For example, with len 1500,
						// reads of 1024 and then 476 bring offset to 1500 and end the loop.
						for (;;) {

							// 現在の位置から指定したバイト数を読み込む
							int l = responseStream.read(ocspRespData, offset,
									len - offset);

							// これ以上データが無い場合
							if (l == -1) {
								// End of stream before the buffer is full leaves offset below len;
								// for example, a stream that stops at 1200 of 1500 bytes fails the
								// length check.
								break;
							}

							offset += l;

							// 読み込み用のバッファ領域が一杯になったら停止
							if (offset == len) {
								// Bytes beyond the declared length are never read.
								break;
							}

						}

						// ログ出力
						JPKILog.getInstance().outputInfo(
								JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
								"JPKIOCSPOverHttps::connectServer: offset:"
										+ offset);

						// 読み取ったデータがlength未満なら処理を脱出
						if (offset != len) {
							// ログ出力
							JPKILog.getInstance()
									.outputWarning(
											JPKILog.LogLevelType.OUTPUT_SECURITY,
											"JPKIOCSPOverHttps::connectServer: Could not read whole OCSPResponse");

							// ログ出力
							JPKILog.getInstance().outputMethodInfo(
									"JPKIOCSPOverHttps::connectServer: Abnormal end");

							// A short body is rejected with detail 4 instead of returning a partly
							// filled array.
							throw new JPKIMobileException(
									JPKIMobileException.JPKIMobileErrorType.CVS_FAILED_HTTP,
									CLASS_ERR_CODE,
									4,
									JPKIBaseActivity.getCurrentActivity()
											.getString(R.string.cvs_failed_http));

						}

						// Response終了
						responseStream.close();

						// 切断
						con.disconnect();

					} else {

						// ログ出力
						JPKILog.getInstance().outputMethodInfo(
								"JPKIOCSPOverHttps::connectServer: Abnormal end");

						// Any status other than 200, redirects included, is reported as detail 1.
						throw new JPKIMobileException(
								JPKIMobileException.JPKIMobileErrorType.CVS_FAILED_HTTP,
								CLASS_ERR_CODE,
								1,
								JPKIBaseActivity.getCurrentActivity().getString(
										R.string.cvs_failed_http));
					}
				} else {
					// HttpURLConnectionのインスタンス作成
					HttpURLConnection con = null;
					// This branch repeats the HTTPS branch step by step with the same detail
					// codes; a change to one usually needs the same change in the other.
					con = (HttpURLConnection) target.openConnection();

					// 出力接続を許可する場合はtrue
					con.setDoOutput(true);
					// キャッシュを使用しない場合false
					con.setUseCaches(false);
					// メソッド指定
					con.setRequestMethod("POST");
					
					String proxyHost = JPKIPropertyFileManager.getInstance().getProxyHost();
					String proxyUser = JPKIPropertyFileManager.getInstance().getProxyUser();
					String proxyPasswd = JPKIPropertyFileManager.getInstance().getProxyPassword();
					if(proxyHost != null && ! proxyHost.equals("") &&
							proxyUser != null && ! proxyUser.equals("") && 
							proxyPasswd != null && ! proxyPasswd.equals(""))
					{
						con.setRequestProperty(PROXY_AUTHORIZATION_HEADER_NAME, PROXY_AUTHORIZATION_TYPE_BASIC
								+ " " +
								Base64.encodeToString((proxyUser + ":" + proxyPasswd).getBytes(), 
										Base64.NO_WRAP));
					}

					String type = "application/ocsp-request";
					// リクエストヘッダ指定
					con.setRequestProperty("Content-Type", type);

					// OCSPリクエスト出力
					requestStream = con.getOutputStream();
					requestStream.write(request);

					// ログ出力
					JPKILog.getInstance().outputInfo(
							JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
							"JPKIOCSPOverHttps::connectServer: start CONNECTION");

					// 接続します
					con.connect();

					// ログ出力
					JPKILog.getInstance().outputInfo(
							JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
							"JPKIOCSPOverHttps::connectServer: end CONNECTION");

					// リクエスト終了
					requestStream.close();

					// HttpStatus取得
					int response = con.getResponseCode();

					// ログ出力
					JPKILog.getInstance().outputInfo(
							JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
							"JPKIOCSPOverHttps::connectServer: connection.getResponseCode():"
									+ response);

					// HttpStatusがOKの場合
					if (response == HttpURLConnection.HTTP_OK) {

						// ログ出力
						JPKILog.getInstance()
								.outputInfo(
										JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
										"JPKIOCSPOverHttps::connectServer: connection.getContentType():"
												+ con.getContentType());

						// 受け取ったデータのContentTypeがapplication/ocsp-responseか判別
						if (con.getContentType() == null
								|| con.getContentType().equals(
										"application/ocsp-response") == false) {

							// ログ出力
							JPKILog.getInstance().outputMethodInfo(
									"JPKIOCSPOverHttps::connectServer: Abnormal end");

							throw new JPKIMobileException(
									JPKIMobileException.JPKIMobileErrorType.CVS_FAILED_HTTP,
									CLASS_ERR_CODE,
									2,
									JPKIBaseActivity.getCurrentActivity()
											.getString(R.string.cvs_failed_http));
						}

						// 受け取ったデータのcontention．Lengthが正しいか
						int len = con.getContentLength();

						// ログ出力
						JPKILog.getInstance().outputInfo(
								JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
								"JPKIOCSPOverHttps::connectServer: len:" + len);

						// OCSP ResponseMessageチェック
						if (len < 1) {
							// ログ出力
							JPKILog.getInstance()
									.outputWarning(
											JPKILog.LogLevelType.OUTPUT_SECURITY,
											"JPKIOCSPOverHttps::connectServer: No OCSPResponse message in answer!");

							// ログ出力
							JPKILog.getInstance().outputMethodInfo(
									"JPKIOCSPOverHttps::connectServer: Abnormal end");

							throw new JPKIMobileException(
									JPKIMobileException.JPKIMobileErrorType.CVS_FAILED_HTTP,
									CLASS_ERR_CODE,
									3,
									JPKIBaseActivity.getCurrentActivity()
											.getString(R.string.cvs_failed_http));
						}

						// responseの受信
						responseStream = con.getInputStream();

						// OcspResponse作成
						ocspRespData = new byte[len];

						// ログ出力
						JPKILog.getInstance()
								.outputInfo(
										JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
										"JPKIOCSPOverHttps::connectServer: ocspRespData:"
												+ ocspRespData);

						// OcspResponseを読み込む
						int offset = 0;
						// The same partial-read loop as the HTTPS branch; offset counts the bytes
						// received so far.
						for (;;) {

							// 現在の位置から指定したバイト数を読み込む
							int l = responseStream.read(ocspRespData, offset,
									len - offset);

							// これ以上データが無い場合
							if (l == -1) {
								break;
							}

							offset += l;

							// 読み込み用のバッファ領域が一杯になったら停止
							if (offset == len) {
								break;
							}

						}

						// ログ出力
						JPKILog.getInstance().outputInfo(
								JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
								"JPKIOCSPOverHttps::connectServer: offset:"
										+ offset);

						// 読み取ったデータがlength未満なら処理を脱出
						if (offset != len) {
							// ログ出力
							JPKILog.getInstance()
									.outputWarning(
											JPKILog.LogLevelType.OUTPUT_SECURITY,
											"JPKIOCSPOverHttps::connectServer: Could not read whole OCSPResponse");

							// ログ出力
							JPKILog.getInstance().outputMethodInfo(
									"JPKIOCSPOverHttps::connectServer: Abnormal end");

							// Detail 4 again: the stream ended before the declared length was
							// reached.
							throw new JPKIMobileException(
									JPKIMobileException.JPKIMobileErrorType.CVS_FAILED_HTTP,
									CLASS_ERR_CODE,
									4,
									JPKIBaseActivity.getCurrentActivity()
											.getString(R.string.cvs_failed_http));

						}

						// Response終了
						responseStream.close();

						// 切断
						con.disconnect();

					} else {

						// ログ出力
						JPKILog.getInstance().outputMethodInfo(
								"JPKIOCSPOverHttps::connectServer: Abnormal end");

						throw new JPKIMobileException(
								JPKIMobileException.JPKIMobileErrorType.CVS_FAILED_HTTP,
								CLASS_ERR_CODE,
								1,
								JPKIBaseActivity.getCurrentActivity().getString(
										R.string.cvs_failed_http));
					}
				}
			} catch (MalformedURLException e) {

				// ログ出力
				JPKILog.getInstance().outputWarning(
						JPKILog.LogLevelType.OUTPUT_SECURITY,
						"JPKIOCSPOverHttps::connectServer: Connection Error1:"
								+ e);

				// ログ出力
				JPKILog.getInstance().outputMethodInfo(
						"JPKIOCSPOverHttps::connectServer: Abnormal end");

				// The MalformedURLException is kept as the cause.
				throw new JPKIMobileException(
						JPKIMobileException.JPKIMobileErrorType.CVS_INVALID_CVSURL,
						CLASS_ERR_CODE, 5, e);

			} catch (Exception e) {

				// ログ出力
				JPKILog.getInstance().outputWarning(
						JPKILog.LogLevelType.OUTPUT_SECURITY,
						"JPKIOCSPOverHttps::connectServer: Connection Error2:"
								+ e);

				// ログ出力
				JPKILog.getInstance().outputMethodInfo(
						"JPKIOCSPOverHttps::connectServer: Abnormal end");

				// Other failures, such as I/O errors, land here as detail 6 with the localized
				// message and without the cause attached.
				throw new JPKIMobileException(
						JPKIMobileException.JPKIMobileErrorType.CVS_FAILED_HTTP,
						CLASS_ERR_CODE,
						6,
						JPKIBaseActivity.getCurrentActivity().getString(
								R.string.cvs_failed_http));
			}

		} finally {

			// リクエストストリームチェック
			if (requestStream != null) {
				// On success the stream was already closed above, and a failure to close only
				// logs, so it never replaces the exception being thrown.
				try {
					requestStream.close();
				} catch (IOException e) {
					// ログ出力
					JPKILog.getInstance().outputWarning(
							JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
							"JPKIOCSPOverHttps::connectServer: e.getMessage() :"
									+ e.getMessage());
				}
			}

			// レスポンスストリームチェック
			if (responseStream != null) {
				// Closing the response stream follows the same rule: it is logged and ignored.
				try {
					responseStream.close();
				} catch (IOException e) {
					// ログ出力
					JPKILog.getInstance().outputWarning(
							JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
							"JPKIOCSPOverHttps::connectServer: e.getMessage() :"
									+ e.getMessage());
				}
			}

		}

		// ログ出力
		JPKILog.getInstance().outputMethodInfo(
				"JPKIOCSPOverHttps::connectServer: end");

		// On success the array holds exactly the declared Content-Length bytes.
		return ocspRespData;
	}

}
