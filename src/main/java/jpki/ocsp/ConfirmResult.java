/*
 * Holds the outcome of a certificate verification: a numeric result code, an optional display
 * message and an optional exception. Codes in the 200 and 600 ranges come from the server, codes
 * in the 700 range come from the client, and HTTP status codes can also appear. getMessage builds
 * user-facing text by preferring the exception, then an explicit message, then a string resource
 * looked up through ERR_MSG via JpkiBaseActivity.currentActivity. exchangeCode sorts any code into
 * one of the groups 0, 100, 200, 300 or 400 by checking the public code arrays in a fixed order.
 */
package jpki.ocsp;

import static jp.go.pelvevo.mobile.utility.JPKILog.LogLevelType.OUTPUT_ARGS_RETURN;

import android.util.SparseIntArray;

import java.util.Arrays;

import app.ui.JpkiBaseActivity;
import jp.go.pelvevo.mobile.utility.JPKILog;
import jp.go.pelvevo.mobile.utility.R;

/**
 * 公的個人認証検証結果
 * 
 *
 */
public class ConfirmResult {
	/** エラークラスコード */
	private static final int CLASS_ERR_CODE = 55;

	// 署名用電子証明書利用者情報検証結果コード
	/** OK */
	public static final int JPKI_CONFIRM_OK = 200;
	/** 証明書検証エラー（検証エラー,PIN ロックエラー） */
	public static final int JPKI_SERVER_VERIFY_ERROR = 600;
	/** 証明書失効エラー（申請エラー） */
	public static final int JPKI_SERVER_APPLY_ERROR = 601;
	/** 証明書失効エラー（有効期限切れエラー） */
	public static final int JPKI_SERVER_EXPIRED_ERROR = 602;
	/** 証明書失効エラー（データエラー） */
	public static final int JPKI_SERVER_DATA_ERROR = 603;
	/** 証明書情報不正アクセスエラー（発行者不一致） */
	public static final int JPKI_SERVER_ISSUER_ERROR = 604;
	/** 証明書情報不正アクセスエラー（正当性エラー） */
	public static final int JPKI_SERVER_VALIDITY_ERROR = 605;
	/** OCSP応答エラー（OCSPエラー） */
	public static final int JPKI_SERVER_OCSP_ERROR = 606;
	/** 証明書失効エラー（失効） */
	public static final int JPKI_SERVER_REVOKED_ERROR = 607;
	/** 証明書失効エラー（申請エラー） */
	public static final int JPKI_SERVER_APPLYED_ERROR = 608;
	/** 証明書失効エラー（DBエラー） */
	public static final int JPKI_SERVER_DB_ERROR = 609;
	/** PINロックエラー（PINロック） */
	public static final int JPKI_SERVER_PW_LOCK_ERROR = 610;
	/** 証明書失効エラー（ジャムエラー） */
	public static final int JPKI_SERVER_JAM_ERROR = 611;
	/** 証明書失効エラー（その他のエラー） */
	public static final int JPKI_SERVER_OTHER_ERROR = 612;
	/** 証明書失効エラー（保留エラー） */
	public static final int JPKI_SERVER_HOLD_ERROR = 613;
	/** 証明書情報不一致エラー */
	public static final int JPKI_SERVER_CERT_UNMATCH_ERROR = 622;

	// クライアント側のエラーコード
	/** ログインキャンセル */
	public static final int JPKI_CLIENT_LOGIN_CANCEL = 700;
	/** 空きメモリ不足 */
	public static final int JPKI_CLIENT_NOMEMORY = 701;
	/** 予期せぬエラー */
	public static final int JPKI_CLIENT_UNEXPECTED_ERR = 702;

	// クライアント側の鑑定クライアントエラーコード
	/** ＩＣカードブロック */
	public static final int JPKI_CLIENT_ICCARD_BLOCKED = 703;
	/** ＩＣカード読み取り防止 */
	public static final int JPKI_CLIENT_ICCARD_NOT_READY = 704;
	/** 証明書偽造 */
	public static final int JPKI_CLIENT_FALSE_DECODE_CERT = 705;
	/** 時刻の取得に失敗 */
	public static final int JPKI_CLIENT_ONLINE_TIME = 706;
	/** http接続失敗 */
	public static final int JPKI_CLIENT_HTTP_NOT_ACCESS = 707;
	/** 証明書が有効期限切れ */
	public static final int JPKI_CLIENT_EXPIRED_ERROR = 708;
	/** 証明書が有効開始前 */
	public static final int JPKI_CLIENT_NOT_YET_VALID = 709;

	/** HTTPレスポンスコード */
	// HttpURLConnection.HTTP_BAD_REQUEST
	private static final int JPKI_HTTP_BAD_REQUEST = 400;
	// HttpURLConnection.HTTP_UNAUTHORIZED
	private static final int JPKI_HTTP_UNAUTHORIZED = 401;
	// HttpURLConnection.HTTP_PAYMENT_REQUIRED
	private static final int JPKI_HTTP_PAYMENT_REQUIRED = 402;
	// HttpURLConnection.HTTP_FORBIDDEN
	private static final int JPKI_HTTP_FORBIDDEN = 403;
	// HttpURLConnection.HTTP_NOT_FOUND
	private static final int JPKI_HTTP_NOT_FOUND = 404;
	// HttpURLConnection.HTTP_BAD_METHOD
	private static final int JPKI_HTTP_BAD_METHOD = 405;
	// HttpURLConnection.HTTP_NOT_ACCEPTABLE
	private static final int JPKI_HTTP_NOT_ACCEPTABLE = 406;
	// HttpURLConnection.HTTP_PROXY_AUTH
	private static final int JPKI_HTTP_PROXY_AUTH = 407;
	// HttpURLConnection.HTTP_CLIENT_TIMEOUT
	private static final int JPKI_HTTP_CLIENT_TIMEOUT = 408;
	// HttpURLConnection.HTTP_CONFLICT
	private static final int JPKI_HTTP_CONFLICT = 409;
	// HttpURLConnection.HTTP_GONE
	private static final int JPKI_HTTP_GONE = 410;
	// HttpURLConnection.HTTP_PRECON_FAILED
	private static final int JPKI_HTTP_PRECON_FAILED = 412;
	// HttpURLConnection.HTTP_ENTITY_TOO_LARGE
	private static final int JPKI_HTTP_ENTITY_TOO_LARGE = 413;
	// HttpURLConnection.HTTP_REQ_TOO_LONG
	private static final int JPKI_HTTP_REQ_TOO_LONG = 414;
	// HttpURLConnection.HTTP_UNSUPPORTED_TYPE
	private static final int JPKI_HTTP_UNSUPPORTED_TYPE = 415;
	// HttpURLConnection.HTTP_REQUESTED_RANGE_NOT_SATISFIABLE
	private static final int JPKI_HTTP_REQUESTED_RANGE_NOT_SATISFIABLE = 416;
	// HttpURLConnection.HTTP_LENGTH_REQUIRED
	private static final int JPKI_HTTP_LENGTH_REQUIRED = 411;
	// HttpURLConnection.HTTP_EXPECTATION_FAILED
	private static final int JPKI_HTTP_EXPECTATION_FAILED = 417;
	
	/**
	 * Maps result codes to string resource IDs. Codes 700 and 701 and the HTTP statuses have no
	 * entry, so callers must check indexOfKey before calling get. Codes 602 and 708 share the same
	 * expired-certificate text.
	 */
	private static final SparseIntArray ERR_MSG = new SparseIntArray() {
		{
			this.append(JPKI_CONFIRM_OK,
					R.string.jpki_confirm_result_msg_confirm_ok);
			this.append(JPKI_SERVER_VERIFY_ERROR,
					R.string.jpki_server_verify_error_str);
			this.append(JPKI_SERVER_APPLY_ERROR,
					R.string.jpki_server_apply_error_str);
			this.append(JPKI_SERVER_EXPIRED_ERROR,
					R.string.jpki_confirm_result_msg_expired_err);
			this.append(JPKI_SERVER_DATA_ERROR,
					R.string.jpki_server_data_error_str);
			this.append(JPKI_SERVER_ISSUER_ERROR,
					R.string.jpki_server_issuer_error_str);
			this.append(JPKI_SERVER_VALIDITY_ERROR,
					R.string.jpki_server_validity_error_str);
			this.append(JPKI_SERVER_OCSP_ERROR,
					R.string.jpki_server_ocsp_error_str);
			this.append(JPKI_SERVER_REVOKED_ERROR,
					R.string.jpki_server_revoked_error_str);
			this.append(JPKI_SERVER_APPLYED_ERROR,
					R.string.jpki_confirm_result_msg_applyed_err);
			this.append(JPKI_SERVER_DB_ERROR,
					R.string.jpki_server_db_error_str);
			this.append(JPKI_SERVER_PW_LOCK_ERROR,
					R.string.jpki_confirm_result_msg_pw_lock_err);
			this.append(JPKI_SERVER_JAM_ERROR,
					R.string.jpki_server_jam_error_str);
			this.append(JPKI_SERVER_OTHER_ERROR,
					R.string.jpki_server_cert_owner_unmatch_str);
			this.append(JPKI_SERVER_HOLD_ERROR,
					R.string.jpki_confirm_result_msg_hold_err);
			this.append(JPKI_SERVER_CERT_UNMATCH_ERROR,
					R.string.jpki_confirm_result_msg_cert_unmatch_err);
			this.append(JPKI_CLIENT_UNEXPECTED_ERR,
					R.string.jpki_confirm_result_msg_unexpected_err);
			this.append(JPKI_CLIENT_ICCARD_BLOCKED,
					R.string.jpki_confirm_result_msg_iccard_blocked);
			this.append(JPKI_CLIENT_ICCARD_NOT_READY,
					R.string.jpki_confirm_result_msg_iccard_not_ready);
			this.append(JPKI_CLIENT_FALSE_DECODE_CERT,
					R.string.jpki_confirm_result_msg_false_decode_cert);
			this.append(JPKI_CLIENT_ONLINE_TIME,
					R.string.jpki_confirm_result_msg_online_time_err);
			this.append(JPKI_CLIENT_HTTP_NOT_ACCESS,
					R.string.jpki_confirm_result_msg_http_not_acccess_err);
			this.append(JPKI_CLIENT_EXPIRED_ERROR,
					R.string.jpki_confirm_result_msg_expired_err);
			this.append(JPKI_CLIENT_NOT_YET_VALID,
					R.string.jpki_confirm_result_msg_not_yet_valid);
		}
	};

	// HTTPステータスコード
	private static final Integer[] HTTP_ERR_CODES = { 100, 101,
			201, 202, 203, 204, 205, 206,
			300, 301, 302, 303, 304, 305, 306, 307,
			400, 401, 402, 403, 404, 405, 406, 407, 408, 409,
			410, 411, 412, 413, 414, 415, 416, 417,
			500, 501, 502, 503, 504, 505
	};

	/**
	 * These values match the group numbers that exchangeCode returns, but exchangeCode writes
	 * those numbers as literals.
	 */
	private final int JPKI_CERT_ERR = 100;
	private final int JPKI_SERVER_ERR = 200;
	private final int JPKI_CLIENT_ERR = 300;
	private final int JPKI_RESPONSE_ERR = 400;
	
	/**
	 * Puts a line break between the common error header and the detail text in every message this
	 * class builds.
	 */
	String separator = System.getProperty("line.separator");

	/**
	 * The code given at construction. exchangeCode does not read it; it classifies its argument
	 * instead.
	 */
	private int mResult;
	/**
	 * When non-null and there is no exception, getMessage returns this as-is, with no header and
	 * no code suffix.
	 */
	private String mMsg;
	/**
	 * When non-null, this outranks both mMsg and mResult in getMessage.
	 */
	private Exception mE;

	/**
	 * 
	 * @param result
	 *            int
	 * @param msg
	 *            String null以外は優先して表示されます。
	 * @param e
	 *            Exception 詳細情報Exception
	 */
	public ConfirmResult(int result, String msg, Exception e) {
		// Every other constructor delegates here, so all three fields are set only at this point.
		JPKILog.getInstance().outputMethodInfo(
				"JPKIConfirmResult::JPKIConfirmResult: start");
		this.mResult = result;
		this.mMsg = msg;
		this.mE = e;
		JPKILog.getInstance().outputMethodInfo(
				"JPKIConfirmResult::JPKIConfirmResult: end");
	}

	/**
	 * 
	 * @param result
	 *            int
	 */
	public ConfirmResult(int result) {
		this(result, null, null);
	}

	/**
	 * 
	 * @param result
	 *            int
	 * @param e
	 *            Exception 詳細情報Exception
	 */

	public ConfirmResult(int result, Exception e) {
		// The resource text is resolved at construction time, so currentActivity must be set and
		// result must be a key of ERR_MSG. Because mMsg then holds that text, a null e makes
		// getMessage return it without the "(code)" suffix.
		this(result,
				JpkiBaseActivity
						.currentActivity
						.getString(ERR_MSG.get(result)),
				e);
	}

	/**
	 * 
	 * @param e
	 *            Exception 詳細情報エラー
	 */
	public ConfirmResult(Exception e) {
		// A null message makes getMessage fall back to the fixed unexpected-error wording,
		// followed by the exception detail.
		this(JPKI_CLIENT_UNEXPECTED_ERR, null, e);
	}

	/**
	 * 
	 * @param msg
	 *            String null以外は優先して表示されます。
	 * @param e
	 *            Exception 詳細情報Exception
	 */
	public ConfirmResult(Exception e, String msg) {
		this(JPKI_CLIENT_UNEXPECTED_ERR, msg, e);
	}

	/**
	 * 
	 * @return int エラーコードです。
	 */
	public int getResultCode() {
		JPKILog.getInstance().outputMethodInfo(
				"JPKIConfirmResult::getCode: start");
		JPKILog.getInstance()
				.outputMethodInfo("JPKIConfirmResult::getCode: end");
		return mResult;
	}

	/**
	 * 
	 * @return Exception 詳細情報エラーです。
	 */
	public Exception getException() {
		JPKILog.getInstance().outputMethodInfo(
				"JPKIConfirmResult::getException: start");
		JPKILog.getInstance().outputMethodInfo(
				"JPKIConfirmResult::getException: end");
		return mE;
	}

	/**
	 * These arrays are mutable public instance fields, and exchangeCode reads them on each call.
	 * They do not overlap, so a code matches at most one branch. Code 708 is placed in
	 * unprefixedCodes rather than here.
	 */
	public Integer[] prefix300Codes = { JPKI_CLIENT_ICCARD_BLOCKED,
			JPKI_CLIENT_ICCARD_NOT_READY, JPKI_CLIENT_FALSE_DECODE_CERT,
			JPKI_CLIENT_ONLINE_TIME, JPKI_CLIENT_HTTP_NOT_ACCESS,
			JPKI_CLIENT_NOT_YET_VALID, JPKI_HTTP_BAD_REQUEST,
			JPKI_HTTP_UNAUTHORIZED, JPKI_HTTP_PAYMENT_REQUIRED,
			JPKI_HTTP_FORBIDDEN, JPKI_HTTP_NOT_FOUND, JPKI_HTTP_BAD_METHOD,
			JPKI_HTTP_NOT_ACCEPTABLE, JPKI_HTTP_PROXY_AUTH,
			JPKI_HTTP_CLIENT_TIMEOUT, JPKI_HTTP_CONFLICT, JPKI_HTTP_GONE,
			JPKI_HTTP_LENGTH_REQUIRED, JPKI_HTTP_PRECON_FAILED,
			JPKI_HTTP_ENTITY_TOO_LARGE, JPKI_HTTP_REQ_TOO_LONG,
			JPKI_HTTP_UNSUPPORTED_TYPE, JPKI_HTTP_REQUESTED_RANGE_NOT_SATISFIABLE,
			JPKI_HTTP_EXPECTATION_FAILED };

	public Integer[] prefix100Codes = {
			JPKI_SERVER_VERIFY_ERROR, JPKI_SERVER_ISSUER_ERROR,
			JPKI_SERVER_VALIDITY_ERROR, };

	public Integer[] unprefixedCodes = { JPKI_CONFIRM_OK,
			JPKI_SERVER_REVOKED_ERROR, JPKI_SERVER_APPLYED_ERROR,
			JPKI_CLIENT_LOGIN_CANCEL, JPKI_CLIENT_NOMEMORY,
			JPKI_CLIENT_UNEXPECTED_ERR, JPKI_CLIENT_EXPIRED_ERROR, };

	public Integer[] ignoredCodes = { JPKI_SERVER_EXPIRED_ERROR,
			JPKI_SERVER_DB_ERROR, JPKI_SERVER_JAM_ERROR,
			JPKI_SERVER_OTHER_ERROR, JPKI_SERVER_APPLY_ERROR,
			JPKI_SERVER_DATA_ERROR, JPKI_SERVER_PW_LOCK_ERROR,
			JPKI_SERVER_HOLD_ERROR, JPKI_SERVER_CERT_UNMATCH_ERROR };

	/**
	 * For example, 705 gives the header, the resource text and "(705)". 404 is not in ERR_MSG, so
	 * it gives the header and "HTTPステータスコード(404)" with no second suffix. 999 gives null. 200 gives
	 * only its resource text.
	 */
	private String getMessageString(int check) {
		JPKILog.getInstance().outputMethodInfo(
				"JPKIConfirmResult::getMessageString: start");
		String m = "";
		if (check != JPKI_CONFIRM_OK) {
			m = "エラーが発生しました。" + separator;
		}

		// 正常終了の場合
		if (check == JPKI_CONFIRM_OK) {
			JPKILog.getInstance().outputMethodInfo(
					"JPKIConfirmResult::getMessageString: end");
			return JpkiBaseActivity
					.currentActivity
					.getString(ERR_MSG.get(JPKI_CONFIRM_OK));
		}
		// ERR_MSGにコードが存在する場合
		if (ERR_MSG.indexOfKey(check) >= 0) {
			m += JpkiBaseActivity
					.currentActivity
					.getString(ERR_MSG.get(check));
		} else {
			// HTTPレスポンスのエラーの場合
			if (Arrays.asList(HTTP_ERR_CODES).contains(check)) {
				m += "HTTPステータスコード" + "(" + check + ")";
				return m;
			}
			// A null return tells getMessage that the code is unknown to both tables.
			m = null;
		}
		if (m != null) {
			// エラーコードを付加
			m += "(" + check + ")";
		}

		JPKILog.getInstance().outputMethodInfo(
				"JPKIConfirmResult::getMessageString: end");
		return m;
	}

	/**
	 * エラーメッセージを返します。
	 * 
	 * @return String エラーメッセージです。
	 */
	public String getMessage() {
		JPKILog.getInstance().outputMethodInfo(
				"JPKIConfirmResult::getMessage: start");
		String m;
		// The exception branch wins even when the result code is OK, and it always starts with the
		// error header.
		if (mE != null) {
			if (mMsg == null) {
				m = "エラーが発生しました。" + separator;
				m += "予期せぬエラーが発生しました。";
			} else {
				m = "" + "エラーが発生しました。" + separator + mMsg;
			}
			m += "(";
			StackTraceElement ste = null;
			// An exception can have an empty stack trace. In that case ste stays null and only the
			// class name appears inside the parentheses.
			if (mE.getStackTrace().length > 0) {
				ste = mE.getStackTrace()[0];
			}
			m += mE.getClass().getName();
			if (ste != null) {
				m += ":[" + ste.getMethodName() + "]" + "予期せぬエラー" + "<" + ste.getFileName() + "(" + ste.getLineNumber()
						+ ")>";
			}
			m += ")";
			JPKILog.getInstance().outputInfo(OUTPUT_ARGS_RETURN,
					"JPKIConfirmResult::getMessage: return m=" + m);
			return m;
		}
		if (mMsg != null) {
			JPKILog.getInstance().outputInfo(OUTPUT_ARGS_RETURN,
					"JPKIConfirmResult::getMessage: return mMsg=" + mMsg);
			return mMsg;
		}
		// This is reached only when there is neither an exception nor an explicit message, so the
		// text comes from the code alone.
		String str = getMessageString(mResult);
		if (str != null) {
			JPKILog.getInstance().outputMethodInfo(
					"JPKIConfirmResult::getMessage: return str=" + str);
			return str;
		}
		JPKILog.getInstance()
				.outputMethodInfo("JPKIConfirmResult::getMessage: end");
		// This is reached only for codes that are in neither ERR_MSG nor HTTP_ERR_CODES, such as
		// 700, 701 or an unlisted number like 999.
		return "エラーが発生しました。" + separator + "予期せぬエラーが発生しました。" + "(" + mResult + ")";
	}

	/**
	 * Classifies result, not mResult, into a group number by testing the arrays in order. For
	 * example, 200 gives 0, 705 gives 300, 604 gives 100, 609 gives 200 and 606 gives 400. Any
	 * code not listed anywhere keeps the initial 200, the same as the ignoredCodes branch.
	 */
	public int exchangeCode(int result) {

		JPKILog.getInstance().outputMethodInfo(
				"JPKIConfirmResult::exchangeCode: start");

		JPKILog.getInstance().outputInfo(OUTPUT_ARGS_RETURN,
				"JPKIConfirmResult::exchangeCode: result:" + result);

		int code = 200;

		// The int argument is boxed, and contains compares by equals, so matching is by value even
		// for codes outside the Integer cache.
		if (Arrays.asList(unprefixedCodes).contains(result)) {
			code = 0;
		} else if (Arrays.asList(prefix300Codes).contains(result)) {
			code = 300;
		} else if (Arrays.asList(prefix100Codes).contains(result)) {
			code = 100;
		} else if (Arrays.asList(ignoredCodes).contains(result)) {
			code = 200;
		} else {
			// 606 is in no array, so it is the only code that produces 400.
			if (result == JPKI_SERVER_OCSP_ERROR) {
				code = 400;
			}
		}

		JPKILog.getInstance().outputInfo(OUTPUT_ARGS_RETURN,
				"JPKIConfirmResult::exchangeCode: code:" + code);

		JPKILog.getInstance().outputMethodInfo(
				"JPKIConfirmResult::exchangeCode: end");

		return code;
	}
}
