/*
 * Sends certificate confirm and revoke requests to the online reception server over HTTP POST, and
 * fetches that server's clock. The singleton should have initServer called first: it sets the base
 * URL that every request appends its path to, and sets or clears the process-wide proxy properties
 * and default Authenticator. confirmRequestTransmit and revokeRequestTransmit both go through
 * requestTransmit, which returns the HTTP status as a result code. When a request gets a non-200
 * status, requestTransmit calls getDate and stores the apply date, which getApplyDate then hands
 * back.
 */
package jp.go.pelvevo.mobile.common;

import android.util.Base64;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import jp.go.pelvevo.mobile.ucs.JPKIConfirmResult;
import jp.go.pelvevo.mobile.utility.JPKILog;
import jp.go.pelvevo.mobile.utility.JPKIMobileException;
import jp.go.pelvevo.mobile.utility.JPKIMobileException.JPKIMobileErrorType;
import jp.go.pelvevo.mobile.utility.JPKIPropertyFileManager;

/**
 *
 * オンライン窓口サーバとの通信
 *
 */
public final class JPKIOnlineServer {

	/**
	 * プロキシサーバ認証ヘッダー
	 */
	private static final String PROXY_AUTHORIZATION_HEADER_NAME = "Proxy-Authorization";

	/**
	 * プロキシ認証タイプ（Basic認証）
	 */
	private static final String PROXY_AUTHORIZATION_TYPE_BASIC = "Basic";

	/* モジュール内でのエラーID */
	private static final int CLASS_ERR_CODE = 116;
	/** 申請日時 */
	private Date mApplyDate = null;
	/**
	 * Message attached to the 707 result that requestTransmit returns when sending or receiving
	 * throws an IOException.
	 */
	private static String HTTP_ERROR_MESSAGE = "オンライン窓口サーバへのアクセスに失敗しました。";

	/**
	 * 証明書失効申請通信 URL
	 */
	private static final String JPKI_REVOKE_URL = "/servlet/jp.go.pelvevo.AccRvRq.servlet.AcceptApply?Request=PostRevokeApply";

	/**
	 * 証明書確認申請通信 URL
	 */
	private static final String JPKI_CONFIRM_URL = "/servlet/jp.go.pelvevo.AccRvRq.servlet.AcceptApply?Request=PostConfirmApply";

	/**
	 * 日付取得 URL
	 */
	private static final String JPKI_TIME_URL = "/servlet/jp.go.pelvevo.AccRvRq.servlet.getTime";

	/**
	 * オンライン窓口接続先URL(固定部分)
	 * デフォルトURL
	 */
	private String mUrlBase = "https://online2.pelvevo.go.jp/reception";
	/* インスタンス */
	private static JPKIOnlineServer mInstance = null;

	/* タイムゾーン（GMT） */
	private static final String mTimeZone_GMT = "GMT";

	/**
	 * コンストラクタ
	 */
    protected JPKIOnlineServer() {
    }

    /**
     * 自クラスのインスタンスを生成する。
     *
     * @return JPKIOnlineServer インスタンス
     */
	public static JPKIOnlineServer getInstance() {
		// Created lazily on first call; every later call returns the same instance, so mUrlBase
		// and mApplyDate are shared by all callers.
		if (mInstance == null){
			mInstance = new JPKIOnlineServer();
		}
		return mInstance;
	}

	/**
	 * 初期化処理。
	 */
	public void initServer() {

		JPKILog.getInstance().outputMethodInfo("JPKIOnlineServer::initServer: start");

		// リソースファイルからオンラインURLを取得
		String strUrl =  JPKIPropertyFileManager.getInstance().getOnlineUrl();

		// A null or empty configured URL keeps the built-in default base; otherwise a value such
		// as "base" and "base/" both become "base/reception".
		if(strUrl != null && ! strUrl.equals("")) {
			// 設定してあるURLの後の/なしの場合は付加
			if(strUrl.charAt( strUrl.length() - 1) != '/') {
				strUrl = strUrl + "/";
			}
			// オンライン窓口接続先URL(固定部分)
			mUrlBase = strUrl + "reception";
			JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
				"JPKIOnlineServer::initServer: mUrlBase=" + mUrlBase);

			JPKILog.getInstance().outputMethodInfo("JPKIOnlineServer::initServer: end");
		}

		/* プロキシの設定が必要ならプロキシを設定する */
		String proxy = JPKIPropertyFileManager.getInstance().getProxyHost();
		int    port  = JPKIPropertyFileManager.getInstance().getProxyPort();

		// A non-empty proxy host is applied through JVM system properties for both http and https,
		// with the configured port, so it affects every connection the process opens afterwards.
		if ( proxy != null && proxy.equals("") != true ){
			try {
				System.setProperty("https.proxyHost", proxy);
				System.setProperty("https.proxyPort", Integer.toString(port));
				System.setProperty("http.proxyHost", proxy);
				System.setProperty("http.proxyPort", Integer.toString(port));
				JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
						"JPKIOnlineServer::initServer: proxy=" + proxy + ":" + port);

				String user = JPKIPropertyFileManager.getInstance().getProxyUser();
				String password = JPKIPropertyFileManager.getInstance().getProxyPassword();
				if (user != null && !user.equals("") && password != null && !password.equals("")) {
					// Installed as the process-wide default when both user and password are
					// non-empty, and cleared otherwise.
					Authenticator.setDefault(new JPKIHttpAuthenticator(user, password));
				} else {
					Authenticator.setDefault(null);
				}
			} catch (Exception e) {
				// ログ出力のみで、処理はそのまま
				JPKILog.getInstance().outputWarning(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
						"JPKIOnlineServer::initServer: e.getMessage() :" + e.getMessage());
			}
		} else {
			// With no proxy host, any proxy properties and Authenticator left over from an earlier
			// initServer call are removed.
			for (String scheme : new String[] {"http", "https"}) {
				System.clearProperty(scheme + ".proxyHost");
				System.clearProperty(scheme + ".proxyPort");
			}
			Authenticator.setDefault(null);
		}
		JPKILog.getInstance().outputMethodInfo("JPKIOnlineServer::initServer: end");
	}

	/**
	 * オンライン窓口サーバ時刻の取得
	 *
	 * @return
	 * @throws JPKIMobileException 時刻取得エラー
	 */
	public Date getDate () throws JPKIMobileException {
		JPKILog.getInstance().outputMethodInfo("JPKIOnlineServer::getDate: start");

		java.net.URL 		       url = null;
		HttpURLConnection 		   con = null;
		BufferedReader 		   reader = null;

		// Server time text must match this pattern and is read as GMT, so the returned Date does
		// not depend on the device time zone.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		sdf.setTimeZone(TimeZone.getTimeZone(mTimeZone_GMT));

		//  本日日付
		Date today = null;

		try {
			// The time path is appended directly to mUrlBase, so this uses whatever base
			// initServer last set, or the default if it was never called.
			URL baseUrl = new URL(mUrlBase + JPKI_TIME_URL);
			// httpsプロトコルのURLを作成
			url = baseUrl;
		} catch (MalformedURLException e) {
			JPKILog.getInstance().outputMethodInfo("JPKIOnlineServer::getDate: Abnormal end");
			// The last argument tells apart the failure point: 1 bad URL, 2 unparsable time text,
			// 3 I/O error, 4 reader close failure.
			throw new JPKIMobileException(
					JPKIMobileErrorType.FAILED_GET_ONLINE_TIME,
					CLASS_ERR_CODE, 1, e);
		}

		try {
			con = (HttpURLConnection) url.openConnection();

			String proxy = JPKIPropertyFileManager.getInstance().getProxyHost();
			String user = JPKIPropertyFileManager.getInstance().getProxyUser();
			String password = JPKIPropertyFileManager.getInstance().getProxyPassword();

			// The Basic proxy header is sent up front only when host, user and password are all
			// non-empty; NO_WRAP keeps the encoded credentials on a single header line.
			if (proxy != null && !proxy.equals("") &&
				user != null && !user.equals("") &&
				password != null && !password.equals("")) {

				// Proxy/ユーザー／パスワードの設定
				con.setRequestProperty(PROXY_AUTHORIZATION_HEADER_NAME,
					PROXY_AUTHORIZATION_TYPE_BASIC + " " +
					Base64.encodeToString((user + ":" + password).getBytes(), Base64.NO_WRAP));
			}

			// 送信データタイプを指定
			con.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");

			// メソッドをPOSTに指定
			con.setRequestMethod("POST");

			// 出力入力を指定
			con.setDoOutput(true);
			con.setDoInput(true);

			// Cacheは使用しない
			con.setUseCaches(false);


			// Closing the output stream with nothing written sends the POST with an empty body.
			con.getOutputStream().close();

		    // HttpURLConnection.getInputStream throws IOException for error statuses such as 404
		    // or 500, which lands in the code 3 branch below.
		    reader = new BufferedReader(new InputStreamReader(con.getInputStream()));

		    if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
		      String str_date;
		      // Every line is parsed in turn and the last one wins; an empty body, or a status
		      // other than 200, leaves today as null, and null is returned.
		      while ((str_date = reader.readLine()) != null) {
			    try {
					today = sdf.parse(str_date);
				} catch (ParseException e) {
					JPKILog.getInstance().outputMethodInfo("JPKIOnlineServer::getDate: Abnormal end");
					throw new JPKIMobileException(JPKIMobileErrorType.FAILED_GET_ONLINE_TIME, CLASS_ERR_CODE, 2, e);		// 失敗
				}
		      }
		    }
		} catch (IOException e) {
			JPKILog.getInstance().outputMethodInfo("JPKIOnlineServer::getDate: Abnormal end");
			throw new JPKIMobileException(JPKIMobileErrorType.FAILED_GET_ONLINE_TIME, CLASS_ERR_CODE, 3, e);		// 失敗
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception e) {
					JPKILog.getInstance().outputMethodInfo("JPKIOnlineServer::getDate: Abnormal end");
					throw new JPKIMobileException(JPKIMobileErrorType.FAILED_GET_ONLINE_TIME, CLASS_ERR_CODE, 4, e);		// 失敗

				}
			}
			if (con != null){
				con.disconnect();
			}
		}

		JPKILog.getInstance().outputMethodInfo("JPKIOnlineServer::getDate: end");
		return today;
	}

	/**
	 * オンライン窓口サーバ送信処理(CMP形式の証明書確認依頼送信)
	 *
	 * @param byteReq
	 * @return JPKIConfirmResult 結果
	 */
	public JPKIConfirmResult confirmRequestTransmit(byte[] byteReq) {

		JPKILog.getInstance().outputMethodInfo("JPKIOnlineServer::confirmRequestTransmit: start");

		JPKIConfirmResult returnStatus;
		// false selects the confirm URL in requestTransmit.
		returnStatus = requestTransmit(false, byteReq);

		JPKILog.getInstance().outputMethodInfo("JPKIOnlineServer::confirmRequestTransmit: end");
		return returnStatus;
	}

	/**
	 * オンライン窓口サーバ送信処理(CMP形式の証明書失効依頼送信)
	 *
	 * @param byteReq
	 * @return int 結果コード
	 */
	public int revokeRequestTransmit(byte[] byteReq) {
		JPKILog.getInstance().outputMethodInfo("JPKIOnlineServer::revokeRequestTransmit: start");

		JPKIConfirmResult returnStatus;
		returnStatus = requestTransmit(true, byteReq);

		JPKILog.getInstance().outputMethodInfo("JPKIOnlineServer::revokeRequestTransmit: end");
		// Only the HTTP-derived code is passed back; the rest of the result object is dropped.
		return returnStatus.getCode();

	}

	/**
	 * オンライン窓口サーバ送信処理(CMP形式の証明書確認依頼/失効依頼送信)
	 *
	 * @param revoke				処理種別
	 * @param byteReq
	 * @return JPKIConfirmResult 送信結果
	 */
	private JPKIConfirmResult requestTransmit(boolean revoke, byte[] byteReq) {
		JPKILog.getInstance().outputMethodInfo("JPKIOnlineServer::requestTransmit: start");

		java.net.URL            		url = null;
		HttpURLConnection		  	con = null;
		ObjectOutputStream      		os = null;
		BufferedReader 					br = null;

		// 送信URL
		String sendURL = revoke ? JPKI_REVOKE_URL : JPKI_CONFIRM_URL;

		JPKIConfirmResult returnStatus;

		int status = 0;

		try {
			// The path is chosen by the revoke flag and appended to the shared base URL.
			URL baseUrl = new URL(mUrlBase + sendURL);

			url = baseUrl;
			con = (HttpURLConnection) url.openConnection();

			String proxy = JPKIPropertyFileManager.getInstance().getProxyHost();
			String user = JPKIPropertyFileManager.getInstance().getProxyUser();
			String password = JPKIPropertyFileManager.getInstance().getProxyPassword();

			// Same rule as in getDate: the Basic proxy header goes out only when proxy host, user
			// and password are all non-empty.
			if (proxy != null && !proxy.equals("") &&
					user != null && !user.equals("") &&
					password != null && !password.equals("")) {

				// Proxyユーザー／パスワードの設定
				con.setRequestProperty(PROXY_AUTHORIZATION_HEADER_NAME,
						PROXY_AUTHORIZATION_TYPE_BASIC + " " +
								Base64.encodeToString((user + ":" + password).getBytes(), Base64.NO_WRAP));
			}

			// 送信データタイプを指定
			con.setRequestProperty("Content-Type", "application/octet-stream");

			// メソッドをPOSTに指定
			con.setRequestMethod("POST");

			// 出力入力を指定
			con.setDoOutput(true);
			con.setDoInput(true);

			// Cacheは使用しない
			con.setUseCaches(false);

			// 送信電文をセット
			os = new ObjectOutputStream(con.getOutputStream());
			// ObjectOutputStream writes Java serialization format, so the body is the serialized
			// byte[] object with its stream header, not the bare request bytes.
			os.writeObject(byteReq);
			os.reset();
			os.close();
			// Setting this to null keeps the finally block from resetting and closing a stream
			// that is already closed.
			os = null; // 送信済みのため後処理は不要

			// レスポンスコードを取得
			status = con.getResponseCode();
			String resMsg = con.getResponseMessage();

			JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
				"JPKIOnlineServer::requestTransmit: HTTP return=" + status + " " + resMsg);

			// 受信データ取得
			switch(status) {
			// On 200 the body is read to the end and discarded; only the status reaches the
			// caller.
			case HttpURLConnection.HTTP_OK:
				// 正常
				br = new BufferedReader(new InputStreamReader(con.getInputStream()));

			    if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
				      // 受信電文は読み捨てる
				      while (br.readLine() != null) {
				      }
				 }
				break;
			default:
				// エラー時はサーバ時刻を申請日時とする（取得できない場合は端末時刻）
				try {
					// For any non-200 status, the apply date is taken from the server clock,
					// falling back to the device clock when getDate throws. It stays in mApplyDate
					// for later calls.
					this.mApplyDate = this.getDate();
				} catch (JPKIMobileException e1) {

					mApplyDate = new Date();
				}
				break;
			}
		} catch (IOException e) {
			JPKILog.getInstance().outputWarning(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
					"JPKIOnlineServer::requestTransmit: e.getMessage() :" + e.getMessage());
			// 送信または受信に失敗
			returnStatus = new JPKIConfirmResult(707, HTTP_ERROR_MESSAGE, e);
			// The finally block below still runs before this result is returned, closing streams
			// and disconnecting.
			return returnStatus;
		} finally {
			if (os != null){
				try {
					os.reset();
					os.close();
				} catch (IOException e2) {
					JPKILog.getInstance().outputWarning(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
							"JPKIOnlineServer::requestTransmit: e.getMessage() :" + e2.getMessage());
				}
				os = null;
			}

			if (br != null){
				try {
					br.close();
					br = null;
				} catch (IOException e2) {
					JPKILog.getInstance().outputWarning(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
							"JPKIOnlineServer::requestTransmit: e.getMessage() :" + e2.getMessage());
				}
			}

			if (con != null){
				con.disconnect();
				con = null;
			}
		}

		// getResponseCode returns -1 when no valid HTTP status line could be read; that case is
		// reported as code 612.
		if(status == -1) {
			status = 612;
		}
		JPKILog.getInstance().outputMethodInfo("JPKIOnlineServer::requestTransmit: end");
		// The code is the raw HTTP status, for example 200 on success or 500 from a server error.
		return new JPKIConfirmResult(status);
	}

	/**
	 * 申請日時の取得(未設定の場合は現在日時を返す)
	 */
	public Date getApplyDate(){
		// Until a non-200 response has set mApplyDate, each call returns a fresh current time
		// rather than a stored one.
		if (this.mApplyDate == null) {
			return new Date();
		}
		else {
			return this.mApplyDate;
		}
	}
}
