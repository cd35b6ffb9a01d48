/*
 * Sends a certificate to the verification server and returns the outcome as a JPKIConfirmResult.
 * confirm first resets the JPKIOnlineServer singleton, then decodes the bytes into a JPKICard,
 * turns the card into XML with JPKIXml.genXML, and passes that XML to the server's
 * confirmRequestTransmit. If either step throws JPKIMobileException, the call ends early with a
 * client error code chosen from the exception's error type. The server is therefore contacted only
 * when both decoding and XML generation succeed.
 */
package jp.go.pelvevo.mobile.ucs;

import jp.go.pelvevo.mobile.common.JPKICard;
import jp.go.pelvevo.mobile.common.JPKIOnlineServer;
import jp.go.pelvevo.mobile.common.JPKIXml;
import jp.go.pelvevo.mobile.utility.JPKILog;
import jp.go.pelvevo.mobile.utility.JPKIMobileException;

/**
 * 証明書を検証サーバに送信し、検証結果を取得するクラス
 *
 */
class JPKIConfirm {
	/**エラーコード*/
	private static final int CLASS_ERR_CODE = 52;

	/**
	 * JPKIMobileExceptionから詳細エラーメッセージを取得する.
	 * 
	 * @param e
	 *            JPKIMobileException
	 * @return String 詳細エラーメッセージ
	 */
	private static String getUserCertError(JPKIMobileException e) {
		JPKILog.getInstance().outputMethodInfo(
				"JPKICard::getUserCertError: start");
		// The result is the error type's message. When the exception carries a stack trace, the
		// exception class name and the top frame's file and line follow it, in the form
		// message(ClassName<File.java(12)>).
		String retString;

		// エラーユニークコード取得
		e.getErrorUniqueCode();
		// エラー文言
		retString = e.getErrorType().getMessage();
		// 呼び出し元のクラス名取得
		if (e.getStackTrace().length > 0) {
			StackTraceElement ste = e.getStackTrace()[0];
			// 詳細エラー文言
			retString += "(" + e.getClass().getName();
			if (ste != null) {
				retString += "<" + ste.getFileName() + "(" + ste.getLineNumber()
						+ ")>";
			}

			retString += ")";
		}
		JPKILog.getInstance().outputMethodInfo("JPKICard::getUserCertError: end");
		return retString;
	}
	
	/**
	 * JPKICardを生成しサーバに実データ送信する.
	 * 
	 * @param aCert
	 *            byte[]
	 * @return JPKIConfirmResult 処理結果
	 */
	public static JPKIConfirmResult confirm(byte[] aCert) {
		JPKILog.getInstance().outputMethodInfo("JPKICard::confirm: start");

		// 証明用サーバ情報初期化
		JPKIOnlineServer.getInstance().initServer();

		JPKICard xUserCert;
		try {
			xUserCert = new JPKICard(aCert);
		} catch (JPKIMobileException e) {
			// Four error types get their own client code. Every other type becomes
			// JPKI_CLIENT_UNEXPECTED_ERR. In every case the exception is kept in the result for
			// detail.
			switch (e.getErrorType()) {
			case FAILED_DECODE_CERT:
				JPKILog.getInstance().outputMethodInfo(
						"JPKIConfirm::confirm: Abnormal end");
				return new JPKIConfirmResult(
						JPKIConfirmResult.JPKI_CLIENT_FALSE_DECODE_CERT, e);
			case FAILED_GET_ONLINE_TIME:
				JPKILog.getInstance().outputMethodInfo(
						"JPKIConfirm::confirm: Abnormal end");
				return new JPKIConfirmResult(
						JPKIConfirmResult.JPKI_CLIENT_ONLINE_TIME, e);
			case CERT_EXPIRED_ERROR:
				// 有効期限切れエラーを返す．
				JPKILog.getInstance().outputMethodInfo(
						"JPKIConfirm::confirm: Abnormal end");
				return new JPKIConfirmResult(
						JPKIConfirmResult.JPKI_CLIENT_EXPIRED_ERROR, e);
			case CERT_NOT_YET_VALID:
				// 証明書が有効開始前を返す．
				JPKILog.getInstance().outputMethodInfo(
						"JPKIConfirm::confirm: Abnormal end");
				return new JPKIConfirmResult(
						JPKIConfirmResult.JPKI_CLIENT_NOT_YET_VALID, e);
			default:
				JPKILog.getInstance().outputMethodInfo(
						"JPKIConfirm::confirm: Abnormal end");
				return new JPKIConfirmResult(
						JPKIConfirmResult.JPKI_CLIENT_UNEXPECTED_ERR, e);
			}
		}

		byte[] xmlData;
		try {
			// xmlDataにXMLデータを格納
			JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
					"call JPKIXML.genXML(JPKICard card)");
			xmlData = JPKIXml.genXML(0, xUserCert);
		} catch (JPKIMobileException e) {
			// genXML can fail on card communication as well as on data. All three NFC failure
			// types report the IC card as not ready, and INVALID_CERT_DATA reuses the
			// decode-failure code.
			switch (e.getErrorType()) {
			case FAILED_GET_ONLINE_TIME:
				JPKILog.getInstance().outputMethodInfo(
						"JPKIConfirm::confirm: Abnormal end");
				return new JPKIConfirmResult(
						JPKIConfirmResult.JPKI_CLIENT_ONLINE_TIME, e);
			case INVALID_CERT_DATA:
				JPKILog.getInstance().outputMethodInfo(
						"JPKIConfirm::confirm: Abnormal end");
				return new JPKIConfirmResult(
						JPKIConfirmResult.JPKI_CLIENT_FALSE_DECODE_CERT, e);
			case FAILED_TRANSMIT_NFC:
			case FAILED_RECEIVE_NFC:
			case ERROR_RESPONSE_NFC:
				JPKILog.getInstance().outputMethodInfo(
						"JPKIConfirm::confirm: Abnormal end");
				return new JPKIConfirmResult(
						JPKIConfirmResult.JPKI_CLIENT_ICCARD_NOT_READY, e);
			default:
				JPKILog.getInstance().outputMethodInfo(
						"JPKIConfirm::confirm: Abnormal end");
				return new JPKIConfirmResult(
						JPKIConfirmResult.JPKI_CLIENT_UNEXPECTED_ERR, e);
			}
		}

		// The end log is written before the transmit. The server's result, including any error
		// code it carries, is returned unchanged.
		JPKILog.getInstance().outputMethodInfo("JPKICard::confirm: end");
		return JPKIOnlineServer.getInstance().confirmRequestTransmit(xmlData);
	}
}
