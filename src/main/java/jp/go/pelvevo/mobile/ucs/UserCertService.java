/*
 * Static entry points that work on a user certificate's raw bytes or on the connected NFC card:
 * they open the certificate viewer, decode the certificate to read basic data, the card
 * certificate type or the CRL distribution point text, run verification through JPKIGovPostVerify,
 * run confirmation through JPKIConfirm, or classify the card by its token info. All decoding goes
 * through the private decodeCert, which turns a negative decodeCertFile result into an exception,
 * so callers only ever work with a successfully decoded JPKICertDecode. verifyCert, confirm and
 * getCardType first require NfcControl to report a card set. Every exception thrown here carries
 * CLASS_ERR_CODE 81 plus a detail number from 1 to 6 that is unique to its throw site, and a
 * message read from the current activity's resources, so a current activity must exist whenever an
 * error is raised.
 */
package jp.go.pelvevo.mobile.ucs;

import android.os.Bundle;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Iterator;

import jp.go.pelvevo.mobile.certview.ElviRioOtherActivity;
import jp.go.pelvevo.mobile.common.JPKICertDecode;
import jp.go.pelvevo.mobile.common.JPKICertDetailItems;
import jp.go.pelvevo.mobile.nfc.JPKISmartCardUtils;
import jp.go.pelvevo.mobile.nfc.NfcControl;
import jp.go.pelvevo.mobile.utility.JPKIBaseActivity;
import jp.go.pelvevo.mobile.utility.JPKILog;
import jp.go.pelvevo.mobile.utility.JPKILog.LogLevelType;
import jp.go.pelvevo.mobile.utility.JPKIMobileException;
import jp.go.pelvevo.mobile.utility.JPKIMobileException.JPKIMobileErrorType;
import jp.go.pelvevo.mobile.utility.R;

/**
 * @file UserCertService.java
 * @brief ユーザー証明書検証処理 サービスクラス
 */
public class UserCertService {
	//クラスエラーコード
	private static final int CLASS_ERR_CODE = 81;

	/**
	 * ユーザー証明書内容をビューアーに表示する。
	 * @param cert ユーザー証明書のバイナリデータ
	 * @exception jp.go.pelvevo.mobile.utility.JPKIMobileException
	 */
	public static void showCertViewer(byte[] cert) throws JPKIMobileException {
		JPKILog.getInstance().outputMethodInfo("UserCertService::showCertViewer: start");
		JPKILog.getInstance().debugOutputBinaryData("certData", cert);

		//引数情報をBundleに格納する。
		Bundle bundle = new Bundle();
		// These keys and values go as-is to ElviRioOtherActivity. This method does no check on
		// cert, not even for null.
		bundle.putInt("command_type", 16789505);
		bundle.putInt("execAppli", 1);
		bundle.putByteArray("cert", cert);
		//利用者証明書詳細画面へ遷移する。
		JPKIBaseActivity.getCurrentActivity().moveNextActivity(ElviRioOtherActivity.class, JPKIBaseActivity.MoveAnimationType.NONE, 16, bundle);

		JPKILog.getInstance().outputMethodInfo("UserCertService::showCertViewer: end");
	}

	/**
	 * ユーザー証明書基本情報を取得する。<br>
	 * @param cert ユーザー証明書のバイナリデータ
	 * @return ユーザー証明書の基本情報
	 * @exception jp.go.pelvevo.mobile.utility.JPKIMobileException
	 */
	public static JPKIUserCertBasicData getBasicData(byte[] cert) throws JPKIMobileException {
		JPKILog.getInstance().outputMethodInfo("UserCertService::getBasicData: start");
		JPKILog.getInstance().debugOutputBinaryData("certData", cert);

		// 引数チェック
		if (cert == null || cert.length == 0) {
			//引数情報が不正です。
			throw new JPKIMobileException(JPKIMobileErrorType.INVALID_CERT_DATA, CLASS_ERR_CODE, 1,
					JPKIBaseActivity.getCurrentActivity().getResources().getString(R.string.argment_error));
		}

		//証明書を解析
		JPKICertDecode certDecode = decodeCert(cert);
		// The null or empty check above runs before decoding and reports detail 1, so an empty
		// array fails with INVALID_CERT_DATA here rather than reaching decodeCert; the basic data
		// comes straight from the decoder.
		JPKIUserCertBasicData basicData = certDecode.getUserBasicData();

		JPKILog.getInstance().outputMethodInfo("UserCertService::getBasicData: end");

		return basicData;
	}

	/**
	 * ユーザー証明書検証を行う。<br>
	 * @param cert ユーザー証明書のバイナリデータ
	 * @return ユーザー証明書検証結果
	 * @exception jp.go.pelvevo.mobile.utility.JPKIMobileException
	 */
	public static JPKIUserCertCertStatus verifyCert(byte[] cert) throws JPKIMobileException {
		JPKILog.getInstance().outputMethodInfo("UserCertService::verifyCert: start");
		JPKILog.getInstance().debugOutputBinaryData("certData", cert);

		// ICチップに接続されたかチェック
		if(!NfcControl.getInstance().isCardSet()){
			// The card check comes before any decoding, so with no card set even malformed
			// certificate bytes report FAILED_CONNECT_NFC with detail 2, not a decode failure.
			throw new JPKIMobileException(JPKIMobileErrorType.FAILED_CONNECT_NFC, CLASS_ERR_CODE, 2,
					JPKIBaseActivity.getCurrentActivity().getResources().getString(R.string.failed_connect_nfc_msg));

		}
		//証明書のデコード（失敗時は例外）
		decodeCert(cert);

		// The decode result above is discarded; that call serves only to throw FAILED_DECODE_CERT
		// with detail 5 before the same bytes are handed to the verifier.
		JPKIGovPostVerify verify = new JPKIGovPostVerify(cert);
		JPKIUserCertCertStatus result = verify.verify();

		// The three statuses are only logged; the verifier's result object is returned unchanged
		// to the caller.
		JPKILog.getInstance().outputInfo(LogLevelType.OUTPUT_ARGS_RETURN, "UserCertService::verifyCert: CertPathStatus:" + result.getCertPathStatus());
		JPKILog.getInstance().outputInfo(LogLevelType.OUTPUT_ARGS_RETURN, "UserCertService::verifyCert: CertStatus:" + result.getCertStatus());
		JPKILog.getInstance().outputInfo(LogLevelType.OUTPUT_ARGS_RETURN, "UserCertService::verifyCert: ResponseStatus:" + result.getResponseStatus());

		JPKILog.getInstance().outputMethodInfo("UserCertService::verifyCert: end");

		return result;
	}

	/**
	 * ユーザー証明書の確認を行う。<br>
	 * @param cert ユーザー証明書のバイナリデータ
	 * @return 確認結果
	 * @exception jp.go.pelvevo.mobile.utility.JPKIMobileException
	 */
	public static JPKIConfirmResult confirm(byte[] cert) throws JPKIMobileException {
		JPKILog.getInstance().outputMethodInfo("UserCertService::confirm: start");
		JPKILog.getInstance().debugOutputBinaryData("certData", cert);

		// ICチップに接続されたかチェック
		if(!NfcControl.getInstance().isCardSet()){
			throw new JPKIMobileException(JPKIMobileErrorType.FAILED_CONNECT_NFC, CLASS_ERR_CODE, 3,
					JPKIBaseActivity.getCurrentActivity().getResources().getString(R.string.failed_connect_nfc_msg));

		}
		// Unlike verifyCert, no decoding happens here; after the card check the bytes go directly
		// to JPKIConfirm.
		JPKIConfirmResult result = JPKIConfirm.confirm(cert);

		JPKILog.getInstance().outputInfo(LogLevelType.OUTPUT_ARGS_RETURN, "UserCertService::confirm: message:" + result.getMessage());
		JPKILog.getInstance().outputInfo(LogLevelType.OUTPUT_ARGS_RETURN, "UserCertService::confirm: code:" + result.getCode());
		// The result can carry an exception object; its message is logged only when it is
		// non-null, and the result is returned either way, so callers must inspect getException
		// themselves.
		if(result.getException() !=null){
			JPKILog.getInstance().outputInfo(LogLevelType.OUTPUT_ARGS_RETURN, "UserCertService::confirm: error message:" + result.getException().getMessage());
		}
		JPKILog.getInstance().outputMethodInfo("UserCertService::confirm: end");

		return result;
	}

	/**
	 * ICカード種別を取得する。<br>
	 * 1：JPKI ICカード <br>
	 * 2：JPKI ICカード<br>
	 * 0：ほかのカードです。<br>
	 * @return ICカード種別
	 * @exception jp.go.pelvevo.mobile.utility.JPKIMobileException
	 */
	public static JPKICardType getCardType() throws JPKIMobileException {
		JPKILog.getInstance().outputMethodInfo("UserCertService::getCardType: start");

		// Same card check as the other card-dependent methods, reported with detail 4.
		if(!NfcControl.getInstance().isCardSet()){
			throw new JPKIMobileException(JPKIMobileErrorType.FAILED_CONNECT_NFC, CLASS_ERR_CODE, 4,
					JPKIBaseActivity.getCurrentActivity().getResources().getString(R.string.failed_connect_nfc_msg));

		}
		int id;
		// The token info is compared byte for byte with two fixed labels padded with trailing
		// spaces, so the padding is part of the match; any other value, including a null array,
		// gives id 0.
		byte[] pTkInfo = JPKISmartCardUtils.getTokenInfo();
		if (Arrays.equals(pTkInfo, "JPKIAPICCTOKEN                  ".getBytes())) {
			//類型（１）のICカードです。
			id = 1;
		} else if (Arrays.equals(pTkInfo, "JPKIAPICCTOKEN2                 ".getBytes())) {
			//類型（２）のICカードです。
			id = 2;
		} else {
			//ほかのカードです。
			id = 0;
		}
		JPKILog.getInstance().outputInfo(LogLevelType.OUTPUT_ARGS_RETURN, "UserCertService::getCardType: id:" + id );

		// tokenInfo stays null when the card returned no token info, so JPKICardType can be built
		// with id 0 and a null text.
		String tokenInfo = null;
		if (pTkInfo != null) {
			try {
				// The text form is decoded as Shift_JIS; an UnsupportedEncodingException is logged
				// as an abnormal end and rethrown as INVALID_ARGMENT with detail 6.
				tokenInfo = new String(pTkInfo, "Shift_JIS");
			} catch (UnsupportedEncodingException e) {
				JPKILog.getInstance().outputMethodInfo("UserCertService::getCardType: Abnormal end");
				throw new JPKIMobileException(JPKIMobileErrorType.INVALID_ARGMENT, CLASS_ERR_CODE, 6,
						JPKIBaseActivity.getCurrentActivity().getResources().getString(R.string.argment_error));
			}
			JPKILog.getInstance().outputInfo(LogLevelType.OUTPUT_ARGS_RETURN, "UserCertService::getCardType: tokenInfo:" + tokenInfo );
		}

		//カード種別を返却する。
		JPKICardType result = new JPKICardType(id, tokenInfo);

		JPKILog.getInstance().outputInfo(LogLevelType.OUTPUT_ARGS_RETURN, "UserCertService::getCardType: type:" + result );

		JPKILog.getInstance().outputMethodInfo("UserCertService::getCardType: end");

		return result;
	}

	/**
	 * セキュリティ証明用電子証明書の種別を取得する<br>
	 * 0（無効値）：展開に失敗した場合 <br>
	 * 1 ：利用者証明用電子証明書の表示 <br>
	 * 2 ：IC カード券面の表示<br>
	 * @return 証明書種別
	 * @exception jp.go.pelvevo.mobile.utility.JPKIMobileException
	 */
	public static int getCardCertType(byte[] cert) throws JPKIMobileException {
		JPKILog.getInstance().outputMethodInfo("UserCertService::getCardCertType: start");
		JPKILog.getInstance().debugOutputBinaryData("certData", cert);

		//証明書のデコード
		JPKICertDecode certDecode = decodeCert(cert);
		// A decode failure already threw in decodeCert, so any value returned here comes from a
		// decoded certificate.
		int certType = certDecode.getCardCertType();

		JPKILog.getInstance().outputInfo(LogLevelType.OUTPUT_ARGS_RETURN, "UserCertService::getCardCertType: certType" + certType );

		JPKILog.getInstance().outputMethodInfo("UserCertService::getCardCertType: end");

		return certType;
	}

	/**
	 * CRL配布ポイントを取得する。<br>
	 * 空白：無効値 <br>
	 * 文字列：有効値
	 * @return CRL配布ポイント
	 * @exception jp.go.pelvevo.mobile.utility.JPKIMobileException
	 */
	public static String getCRLDistributionpoints(byte[] cert) throws JPKIMobileException {
		JPKILog.getInstance().outputMethodInfo("UserCertService::getCRLDistributionpoints: start");
		JPKILog.getInstance().debugOutputBinaryData("certData", cert);

		// 証明書をデコード
		JPKICertDecode certDecode = decodeCert(cert);

		JPKICertDetailItems detailItem = null;
		int id;
		// An empty string is the result when no detail item matches, which the javadoc treats as
		// the invalid value.
		String crlDistributionPointsStr = "";
		// Linear scan of the decoder's detail items, matching each item ID against the string
		// resource ID used as the CRL distribution points label; break keeps the first match.
		for (Iterator iterator = certDecode.getDetailViewInfo().getDetailItemList().iterator(); iterator.hasNext();) {
			detailItem = (JPKICertDetailItems) iterator.next();
			id = detailItem.getItemID();

			if (R.string.cert_view_crl_distribution_points == id) {
				crlDistributionPointsStr = detailItem.getDetail();
				break;
			}
		}

		JPKILog.getInstance().outputInfo(LogLevelType.OUTPUT_ARGS_RETURN, "UserCertService::getCRLDistributionpoints: crlDistributionPointsStr"
				+ crlDistributionPointsStr);

		JPKILog.getInstance().outputMethodInfo("UserCertService::getCRLDistributionpoints: end");

		return crlDistributionPointsStr;
	}

	/**
	 * 証明書を解析する
	 * @param cert
	 * @return ユーザー証明書の解析結果
	 * @exception jp.go.pelvevo.mobile.utility.JPKIMobileException
	 */
	private static JPKICertDecode decodeCert(byte[] cert) throws JPKIMobileException {
		JPKILog.getInstance().outputMethodInfo("UserCertService::decodeCert: start");
		JPKILog.getInstance().debugOutputBinaryData("certData", cert);

		JPKICertDecode certDecode = new JPKICertDecode();

		// 証明書を解析
		boolean result = (certDecode.decodeCertFile(cert) < 0);
		if (result) {
			//証明書の解析に失敗しました
			throw new JPKIMobileException(JPKIMobileErrorType.FAILED_DECODE_CERT, CLASS_ERR_CODE, 5,
					JPKIBaseActivity.getCurrentActivity().getResources().getString(R.string.exception_failed_decode_cert));
		}
		JPKILog.getInstance().outputMethodInfo("UserCertService::decodeCert: end");

		// The returned decoder holds the parsed state that getBasicData, getCardCertType and
		// getCRLDistributionpoints read from.
		return certDecode;
	}

}
