/*
 * Validates new PIN entries and changes one or more PINs on a card through JPKISmartCardUtils,
 * running the card work in a background loader. A screen first calls inputCheckNumeralOnly or
 * inputCheckAlphanumeric on the two typed entries. It then starts ChangeLoader with the current
 * PIN, the new PIN, a change range and a single-change type. The loader connects, checks the card
 * type, expands range and type into an ordered list of password types through createChangePWList,
 * and changes each in turn through changePassword, which maps the type via PW_TYPE_UTIL_MAP. It
 * then disconnects and packs the success flag, the type being processed when it stopped and the
 * exception into a ChangePasswordResult, which it keeps and hands back on later starts instead of
 * touching the card again.
 */
package jp.go.pelvevo.mobile.changepassword;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Pattern;

import jp.go.pelvevo.mobile.nfc.JPKISmartCardUtils;
import jp.go.pelvevo.mobile.ucs.JPKICardType;
import jp.go.pelvevo.mobile.ucs.UserCertService;
import jp.go.pelvevo.mobile.utility.JPKIBaseActivity;
import jp.go.pelvevo.mobile.utility.JPKILog;
import jp.go.pelvevo.mobile.utility.JPKIMobileException;
import jp.go.pelvevo.mobile.utility.JPKIMobileException.JPKIMobileErrorType;
import jp.go.pelvevo.mobile.utility.R;

/**
 * 暗証番号変更の共通クラス
 */
public class ChangePasswordCommon {
	

	/**
	 * 識別番号_パスワード変更対象選択_暗証番号_署名用_ＩＤ.
	 */
	public static final int SELECT_CHANGE_TYPE_SIGN = 1;
	/**
	 * 識別番号_パスワード変更対象選択_暗証番号_利用者認証用_ＩＤ.
	 */
	public static final int SELECT_CHANGE_TYPE_AUTH = 2;
	/**
	 * 識別番号_パスワード変更対象選択_暗証番号_券面確認用_ＩＤ.
	 */
	public static final int SELECT_CHANGE_TYPE_KENMEN = 3;
	/**
	 * 識別番号_パスワード変更対象選択_暗証番号_住民票コード_個人番号_ＩＤ.
	 */
	public static final int SELECT_CHANGE_TYPE_BANGO = 4;
	/**
	 * 未選択.
	 */
	public static final int SELECT_CHANGE_TYPE_NONE = 0;
	

	/**
	 * 変更範囲未選択.
	 */
	public static final int SELECT_CHANGE_ROOT_NONE = 0;
	/**
	 * 暗証番号単一変更.
	 */
	public static final int SELECT_CHANGE_ROOT_SINGLE = 1;
	/**
	 * 暗証番号一括変更.
	 */
	public static final int SELECT_CHANGE_ROOT_ALL = 2;

	/**
	 * 暗証番号パスワードタイプ_署名用暗証番号.
	 */
	public static final int PASSWORD_TYPE_SIGN = 1;
	/**
	 * 暗証番号パスワードタイプ_利用者認証暗証番号.
	 */
	public static final int PASSWORD_TYPE_AUTH = 2;
	/**
	 * 暗証番号パスワードタイプ_券面確認用暗証番号.
	 */
	public static final int PASSWORD_TYPE_KENMEN = 3;
	/**
	 * 暗証番号パスワードタイプ_住民票コード暗証番号.
	 */
	public static final int PASSWORD_TYPE_BANGO_JUKI = 4;
	/**
	 * 暗証番号パスワードタイプ_個人番号暗証番号.
	 */
	public static final int PASSWORD_TYPE_BANGO_HONNIN = 5;
	

	/**
	 * 暗証番号パスワードタイプ_パスワード入力から更新までのループが未開始状態.
	 */
	public static final int PASSWORD_TYPE_NONE = 0;
	
	/**
	 * 暗証番号検証デフォルトエラーコード.
	 */
	private static final int CLASS_ERR_CODE = 32;

	/**
	 * パスワード変更の成否を格納するためのキー
	 */
	public static final String KEY_IS_SUCCESS = "isSuccess";
	/**
	 * パスワード変更のエラーとなったときに失敗したパスワードを取得するためのキー
	 */
	public static final String KEY_FAILED_PASSWORD_TYPE = "failedPasswordType";
	/**
	 * パスワード変更のエラーとなったときにJPKIMobileExceptionを取得するためのキー
	 */
	public static final String KEY_EXCEPTION = "exception";
	/**
	 * パスワード変更の対象選択を選択の結果に応じて値を格納するためのキー
	 */
	public static final String KEY_CHANGE_PASSWORD_ROOT = "changePasswordRoot";
	/**
	 * パスワード変更の種類を選択の結果に応じて値を格納するためのキー
	 */
	public static final String KEY_SINGLE_CHANGE_PASSWORD_TYPE = "singleChangePasswordType";

	
	/**
	 * 暗証番号の最少文字数（数字のみ）.
	 */
	public static final int MIN_LENGTH_NOT_SIGN = 4;
	/**
	 * 暗証番号の最大文字数（数字のみ）.
	 */
	public static final int MAX_LENGTH_NOT_SIGN = 4;
	
	/**
	 * 暗証番号の最少文字数（英数字混合）.
	 */
	public static final int MIN_LENGTH_SIGN = 6;
	/**
	 * 暗証番号の最大文字数（英数字混合）.
	 */
	public static final int MAX_LENGTH_SIGN = 16;
	
	/**
	 * 正規表現：数字のみ.
	 */
	public static final String REG_EX_ONLY_NUMBER = "^[0-9]*$";
	/**
	 * 正規表現：英数字のみ.
	 */
	public static final String REG_EX_ONLY_NUM_AND_ALPHABET = "^[0-9a-zA-Z]*$";
	/**
	 * 正規表現：英数字混合.
	 */
	public static final String REG_EX_WITH_NUM_AND_ALPHABET = "^(?=.*[0-9])(?=.*[a-zA-Z]).*$";


	/**
	 * パスワードリストを作成する.
	 * 
	 * @param changePasswordRoot パスワード変更の範囲
	 * @param singleChangePasswordType パスワードタイプ
	 * @return パスワードリスト
	 * @throws JPKIMobileException 単一変更を選択しているのにタイプの指定が違う場合
	 */
	private static ArrayList<Integer> createChangePWList(int changePasswordRoot, int singleChangePasswordType) throws JPKIMobileException{
		// Expands the range and type chosen on screen into the ordered list of password types that
		// loadInBackground changes one after another. The list order is the order of
		// changePassword calls, so when a later entry fails, the earlier entries have already gone
		// through changePassword.
		JPKILog.getInstance().outputMethodInfo("ChangePasswordCommon::createChangePWList: start");
		JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
				"ChangePasswordCommon::createChangePWList: changePasswordRoot :" + changePasswordRoot);
		JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
				"ChangePasswordCommon::createChangePWList: singleChangePasswordType :" + singleChangePasswordType);
		
		ArrayList<Integer> list = new ArrayList<Integer>();

		// 単一変更の場合
		if (changePasswordRoot == SELECT_CHANGE_ROOT_SINGLE){

			// A single change of type 4 yields two entries, [4, 5], because that one choice covers
			// both the juki and the honnin PIN. Types 1 to 3 yield one entry each.
			switch (singleChangePasswordType) {
			case SELECT_CHANGE_TYPE_SIGN:
				// 署名用ＩＤ
				list.add(PASSWORD_TYPE_SIGN);
				break;
			case SELECT_CHANGE_TYPE_AUTH:
				// 利用者証明用ＩＤ
				list.add(PASSWORD_TYPE_AUTH);
				break;
			case SELECT_CHANGE_TYPE_KENMEN:
				// 券面事項確認ＩＤ
				list.add(PASSWORD_TYPE_KENMEN);
				break;
			case SELECT_CHANGE_TYPE_BANGO:
				// 住基ＩＤ、個人番号ＩＤ
				list.add(PASSWORD_TYPE_BANGO_JUKI);
				list.add(PASSWORD_TYPE_BANGO_HONNIN);
				break;
			default:
				// 指定外なのでエラーとする
				JPKILog.getInstance().outputMethodInfo("ChangePasswordCommon::createChangePWList: Abnormal end");
				// Any type outside 1 to 4, including SELECT_CHANGE_TYPE_NONE (0), ends here with
				// sub code 13 rather than an empty list, so loadInBackground never runs its loop
				// with nothing to change.
				throw new JPKIMobileException(JPKIMobileErrorType.FAILED_GET_INFO_PW,
						CLASS_ERR_CODE, 13, JPKIBaseActivity.getCurrentActivity().getString(
								R.string.failed_get_info_pw_msg));
			}
		}else if(changePasswordRoot == SELECT_CHANGE_ROOT_ALL){
		// 一括変更

			// 処理順 利用者証明用ＩＤ→券面事項確認ＩＤ→住基ＩＤ→個人番号ＩＤ
			list.add(PASSWORD_TYPE_AUTH);
			// The bulk change adds four types and never PASSWORD_TYPE_SIGN: with root 2 the list
			// is [2, 3, 4, 5], whatever the single type holds.
			list.add(PASSWORD_TYPE_KENMEN);
			list.add(PASSWORD_TYPE_BANGO_JUKI);
			list.add(PASSWORD_TYPE_BANGO_HONNIN);
		}else {
		// その他

			JPKILog.getInstance().outputMethodInfo("ChangePasswordCommon::createChangePWList: Abnormal end");
			// A range of SELECT_CHANGE_ROOT_NONE (0) or any unknown value throws with sub code 14
			// before any changePassword call, since loadInBackground builds the list ahead of its
			// change loop.
			throw new JPKIMobileException(JPKIMobileErrorType.FAILED_GET_INFO_PW,
					CLASS_ERR_CODE, 14, JPKIBaseActivity.getCurrentActivity().getString(
							R.string.failed_get_info_pw_msg));
		}
			
		JPKILog.getInstance().outputMethodInfo("ChangePasswordCommon::createChangePWList: end");

		return list;
	}

	/**
	 * パスワード変更.
	 * 
	 * @param charPresentPassword 現在の暗証番号(char)
	 * @param charNewPassword 新しく登録する暗証番号(char)
	 * @param passwordType パスワードタイプ
	 * @throws JPKIMobileException パスワード変更に失敗した場合
	 */
	private static void changePassword(char[] charPresentPassword, char charNewPassword[], int passwordType) throws JPKIMobileException {

		// Performs one card-level PIN change for a single password type and lets the card layer's
		// exception propagate unchanged, so loadInBackground records the card's own error type
		// rather than a wrapped one.
		JPKILog.getInstance().outputMethodInfo("ChangePasswordCommon::changePassword: start");
		JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_SECURITY,
				"ChangePasswordCommon::changePassword: charPresentPassword :********");
		JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_SECURITY,
				"ChangePasswordCommon::changePassword: charNewPassword :********");
		JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
				"ChangePasswordCommon::changePassword: passwordType :" + passwordType);

		// SparseIntArray.get returns 0 for an absent key, so a type not registered in
		// PW_TYPE_UTIL_MAP would reach the card layer as 0. createChangePWList only produces the
		// registered types 1 to 5.
		int convType = PW_TYPE_UTIL_MAP.get(passwordType);
		try {
			JPKISmartCardUtils.changePassword(convType,charPresentPassword, charNewPassword);
		} catch (JPKIMobileException error) {

			JPKILog.getInstance().outputError(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
					"ChangePasswordCommon::changePassword error", error);

			JPKILog.getInstance().outputMethodInfo(
					"ChangePasswordCommon::changePassword: Abnormal end");

			// Rethrowing the same object keeps its error type and codes; the catch only adds the
			// error log and the abnormal-end log.
			throw error;
		}
		JPKILog.getInstance().outputMethodInfo(
				"ChangePasswordCommon::changePassword: end");

	}

	/**
	 * 暗証番号パスワードタイプの変換
	 */
	private static final SparseIntArray PW_TYPE_UTIL_MAP =  new SparseIntArray(){{
		// Translates this class's PASSWORD_TYPE values into the type numbers passed to
		// JPKISmartCardUtils.changePassword. Each of the five keys maps to the equal number, so
		// the lookup passes the value through, and a new password type must be added here or it is
		// sent as 0. Keys are appended in ascending order, which lets append add each one at the
		// end.
		append(PASSWORD_TYPE_SIGN,1);
		append(PASSWORD_TYPE_AUTH,2);
		append(PASSWORD_TYPE_KENMEN,3);
		append(PASSWORD_TYPE_BANGO_JUKI,4);
		append(PASSWORD_TYPE_BANGO_HONNIN,5);
	}};

	/**
	 * 暗証番号チェック.
	 * 
	 * 新しく設定する4桁の暗証番号チェックを行う。
	 * チェック内容は以下のとおり。
	 *   １．二回入力された新しく設定する暗証番号が一致しているか。
	 *   ２．新しく設定する暗証番号が４桁か。
	 *   ３．新しく設定する暗証番号が数字のみか。
	 * 
	 * @param charNewPassword 新しく設定する暗証番号(char)
	 * @param charConfirmPassword 新しく設定する暗証番号（確認）(char)
	 * @throws JPKIMobileException JPKIMobileErrorType.ERROR_MATCH_CHECK_PW：二回入力された新しく設定する暗証番号が一致しない場合
	 * @throws JPKIMobileException JPKIMobileErrorType.ERROR_NOT_SHOMEI_LENGTH_CHECK_PW：新しく設定する暗証番号が４桁ではない場合
	 * @throws JPKIMobileException JPKIMobileErrorType.ERROR_NUMERAL_CHECK_PW：新しく設定する暗証番号に数字以外が入っている場合
	 */
	public static void inputCheckNumeralOnly(char[] charNewPassword, char[] charConfirmPassword) throws JPKIMobileException {
		
		// Validates a four-digit PIN pair in a fixed order and stops at the first failed check:
		// mismatch (sub code 1), length (2), then digits only (3). For example, 12345 typed twice
		// fails the length check, and 12a4 typed twice passes length and fails the digit check.
		JPKILog.getInstance().outputMethodInfo("ChangePasswordCommon::inputCheckNumeralOnly: start");
		JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_SECURITY,
				 "ChangePasswordCommon::inputCheckNumeralOnly: charNewPassword :********");
		JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_SECURITY,
				 "ChangePasswordCommon::inputCheckNumeralOnly: charConfirmPassword :********");

		// チェックのため文字配列を文字列へ変換
		String strNewPassword = new String(charNewPassword);
		// A null array fails at these conversions with a NullPointerException from the String
		// constructor before any check, and that is not a JPKIMobileException.
		String strConfirmPassword = new String(charConfirmPassword);

		// 二重入力された値が一致しているかを確認
		if(!checkPwEquals(strNewPassword,strConfirmPassword)){
			// 一致していない場合エラー
			JPKILog.getInstance().outputMethodInfo("ChangePasswordCommon::inputCheckNumeralOnly: Abnormal end");
			// Mismatch is tested first, so a mistyped confirmation is reported as such even when
			// the entry would also fail the length or character checks.
			throw new JPKIMobileException(JPKIMobileErrorType.ERROR_MATCH_CHECK_PW,
					CLASS_ERR_CODE, 1,
					JPKIBaseActivity.getCurrentActivity().getResources().getString(R.string.error_match_check_pw_msg));
		}
			
		// 暗証番号の桁数が合っているかを確認
		if(!checkPwLength(strNewPassword, MIN_LENGTH_NOT_SIGN, MAX_LENGTH_NOT_SIGN)){
			// 桁数が合っていない場合エラー
			JPKILog.getInstance().outputMethodInfo("ChangePasswordCommon::inputCheckNumeralOnly: Abnormal end");
			// The length check must come before the digit check: REG_EX_ONLY_NUMBER uses * and so
			// accepts an empty string, which only this check rejects (length 0 is outside 4 to 4).
			throw new JPKIMobileException(JPKIMobileErrorType.ERROR_NOT_SHOMEI_LENGTH_CHECK_PW,
					CLASS_ERR_CODE, 2,
					JPKIBaseActivity.getCurrentActivity().getResources().getString(R.string.error_not_shomei_length_check_pw_msg));
		}
		
		// 暗証番号が数字"のみ"であることを確認
		if(!checkPwType(strNewPassword, REG_EX_ONLY_NUMBER)){
			// 数字のみでない場合エラー
			JPKILog.getInstance().outputMethodInfo("ChangePasswordCommon::inputCheckNumeralOnly: Abnormal end");
			throw new JPKIMobileException(JPKIMobileErrorType.ERROR_NUMERAL_CHECK_PW,
					CLASS_ERR_CODE, 3,
					JPKIBaseActivity.getCurrentActivity().getResources().getString(R.string.error_numeral_check_pw_msg));
		}

		JPKILog.getInstance().outputMethodInfo("ChangePasswordCommon::inputCheckNumeralOnly: end");

	}
	
	/**
	 * 暗証番号チェック.
	 * 
	 * 新しく設定する6-16桁の暗証番号チェックを行う。
	 * チェック内容は以下のとおり。
	 *   １．二回入力された新しく設定する暗証番号が一致しているか。
	 *   ２．新しく設定する暗証番号が6-16桁かどうか。
	 *   ３．新しく設定する暗証番号が英数字のみか。
	 *   ４．新しく設定する暗証番号が数字と英字を組み合わせているか。
	 * 
	 * @param charNewPassword 新しく設定する暗証番号(char)
	 * @param charConfirmPassword 新しく設定する暗証番号（確認）(char)
	 * @throws JPKIMobileException JPKIMobileErrorType.ERROR_MATCH_CHECK_PW：二回入力された新しく設定する暗証番号が一致しない場合
	 * @throws JPKIMobileException JPKIMobileErrorType.ERROR_SHOMEI_LENGTH_CHECK_PW：新しく設定する暗証番号が6-16桁以外の時
	 * @throws JPKIMobileException JPKIMobileErrorType.ERROR_ALPHANUMERIC_CHECK_PW：新しく設定する暗証番号が英数字以外が入っている時
	 * @throws JPKIMobileException JPKIMobileErrorType.ERROR_CHAR_MIX_CHECK_PW：新しく設定する暗証番号に英字と数字が組み合わせになっていない時
	 */
	public static void inputCheckAlphanumeric(char[] charNewPassword, char[] charConfirmPassword) throws JPKIMobileException {
		
		// Validates a 6 to 16 character PIN pair, stopping at the first failure: mismatch (sub
		// code 4), length (5), characters outside 0-9, a-z and A-Z (6), then a missing digit or
		// letter (7). For example, abc12 fails on length, abc-123 fails the alphanumeric check,
		// and abcdef passes the first three checks but fails the mix check.
		JPKILog.getInstance().outputMethodInfo("ChangePasswordCommon::inputCheckAlphanumeric: start");
		JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_SECURITY,
				 "ChangePasswordCommon::inputCheckAlphanumeric: charNewPassword :********");
		JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_SECURITY,
				 "ChangePasswordCommon::inputCheckAlphanumeric: charConfirmPassword :********");
		
		// チェックのため文字配列を文字列へ変換
		String strNewPassword = new String(charNewPassword);
		String strConfirmPassword = new String(charConfirmPassword);

		// 二重入力された値が一致しているかを確認
		if(!checkPwEquals(strNewPassword,strConfirmPassword)){
			// 一致していない場合エラー
			JPKILog.getInstance().outputMethodInfo("ChangePasswordCommon::inputCheckAlphanumeric: Abnormal end");
			throw new JPKIMobileException(JPKIMobileErrorType.ERROR_MATCH_CHECK_PW,
					CLASS_ERR_CODE, 4,
					JPKIBaseActivity.getCurrentActivity().getResources().getString(R.string.error_match_check_pw_msg));
		}
		
		// 暗証番号の桁数が合っているかを確認
		if(!checkPwLength(strNewPassword, MIN_LENGTH_SIGN, MAX_LENGTH_SIGN)){
			// 桁数が合っていない場合エラー
			JPKILog.getInstance().outputMethodInfo("ChangePasswordCommon::inputCheckAlphanumeric: Abnormal end");
			throw new JPKIMobileException(JPKIMobileErrorType.ERROR_SHOMEI_LENGTH_CHECK_PW,
					CLASS_ERR_CODE, 5,
					JPKIBaseActivity.getCurrentActivity().getResources().getString(R.string.error_shomei_length_check_pw_msg));
		}
		
		// 暗証番号が英数字"のみ"であることを確認
		if(!checkPwType(strNewPassword, REG_EX_ONLY_NUM_AND_ALPHABET)){
			// 英数字のみでない場合エラー
			JPKILog.getInstance().outputMethodInfo("ChangePasswordCommon::inputCheckAlphanumeric: Abnormal end");
			throw new JPKIMobileException(JPKIMobileErrorType.ERROR_ALPHANUMERIC_CHECK_PW,
					CLASS_ERR_CODE, 6,
					JPKIBaseActivity.getCurrentActivity().getResources().getString(R.string.error_alphanumeric_check_pw_msg));
		}
		
		// 暗証番号が数字と英字を混合していることを確認
		if(!checkPwType(strNewPassword, REG_EX_WITH_NUM_AND_ALPHABET)){
			// 混合していない場合エラー
			JPKILog.getInstance().outputMethodInfo("ChangePasswordCommon::inputCheckAlphanumeric: Abnormal end");
			// The mixed pattern alone would accept symbols such as a1!, so it depends on the
			// alphanumeric check having run first. abc123 passes both checks, while 123456 fails
			// here.
			throw new JPKIMobileException(JPKIMobileErrorType.ERROR_CHAR_MIX_CHECK_PW,
					CLASS_ERR_CODE, 7,
					JPKIBaseActivity.getCurrentActivity().getResources().getString(R.string.error_char_mix_check_pw_msg));
		}
		
		JPKILog.getInstance().outputMethodInfo("ChangePasswordCommon::inputCheckAlphanumeric: end");

	}

	/**
	 * パスワード等価チェック.
	 * 
	 * @param strTargetA イコール比較対象オブジェクトA
	 * @param strTargetB イコール比較対象オブジェクトB
	 * @return true：一致、false：不一致
	 */
	private static boolean checkPwEquals(String strTargetA,String strTargetB) {
		// Both inputs come from new String on the callers' arrays, so neither is null when this
		// comparison runs.
		JPKILog.getInstance().outputMethodInfo("ChangePasswordCommon::checkPwEquals: start");
		JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_SECURITY,
				"ChangePasswordCommon::checkPwEquals: targetA :********");
		JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_SECURITY,
				"ChangePasswordCommon::checkPwEquals: targetB :********");

		// 大文字小文字を区別せずに等価比較を行う
		boolean result = strTargetA.equalsIgnoreCase(strTargetB);

		JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
				"ChangePasswordCommon::checkPwEquals: result :" + result);
		JPKILog.getInstance().outputMethodInfo("ChangePasswordCommon::checkPwEquals: end");
		return result;

	}

	/**
	 * パスワード長さチェック.
	 * @param strTarget 長さ比較対象オブジェクト
	 * @param min 最少文字数
	 * @param max 最大文字数
	 * @return true：範囲内、false：範囲外
	 */
	private static boolean checkPwLength(String strTarget, int min, int max) {
		// Bounds are inclusive: with min 6 and max 16, lengths 6 and 16 pass while 5 and 17 fail.
		// Length counts the UTF-16 chars of the string built from the char array.
		JPKILog.getInstance().outputMethodInfo("ChangePasswordCommon::checkPwLength: start");
		JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_SECURITY,
				"ChangePasswordCommon::checkPwLength: target :********");
		JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
				"ChangePasswordCommon::checkPwLength: min :" + min);
		JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
				"ChangePasswordCommon::checkPwLength: max :" + max);

		// 文字数の範囲比較を行う
		int length = strTarget.length();
		boolean result = false;
		if (length >= min && length <= max) {
			result = true;
		}
		
		JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
				"ChangePasswordCommon::checkPwLength: result :" + result);
		JPKILog.getInstance().outputMethodInfo("ChangePasswordCommon::checkPwLength: end");
		return result;

	}

	/**
	 * パスワードタイプチェック.
	 * @param strTarget チェック対象文字列
	 * @param pattern 正規表現パターン
	 * @return true：一致、false：不一致
	 */
	private static boolean checkPwType(String strTarget, String pattern) {
		// The pattern is compiled again on every call. find() looks for a match anywhere in the
		// string, so the anchoring comes from the ^ and $ in the patterns this class passes.
		JPKILog.getInstance().outputMethodInfo("ChangePasswordCommon::checkPwType: start");
		JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_SECURITY,
				"ChangePasswordCommon::checkPwType: target :********");
		JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
				"ChangePasswordCommon::checkPwType: pattern :" + pattern);

		// 正規表現に一致するかを確認する
		boolean result = Pattern.compile(pattern).matcher(strTarget).find();

		JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
				"ChangePasswordCommon::checkPwType: result :" + result);
		JPKILog.getInstance().outputMethodInfo("ChangePasswordCommon::checkPwType: end");
		return result;

	}


	/**
	 * 暗証番号変更タスク.
	 */
	public static class ChangeLoader extends AsyncTaskLoader<ChangePasswordResult> {

		/**暗証番号変更結果*/
		private ChangePasswordResult mChangePasswordResult = null;

		/**開始時にforceLoadを実行するかどうか*/
		private boolean mDoForceLoad = false;

		/**
		 * 旧パスワード.(char)
		 */
		private char[] mPresentPassword = null;
		/**
		 * 新パスワード.(char)
		 */
		private char[] mNewPassword = null;

		/**
		 * 変更範囲
		 */
		private int mChangePasswordRoot = 0;
		/**
		 * 変更対象のパスワードの種類
		 */
		private int mSingleChangePasswordType = 0;

		/**
		 * コンストラクタ.
		 * 
		 * @param context アクティビティのコンテキスト
		 */
		public ChangeLoader(Context context) {
			// ChangeLoader keeps its outcome in mChangePasswordResult; once that is set,
			// loadInBackground and onStartLoading both return it instead of running the card
			// sequence again. This constructor leaves the password fields null and mDoForceLoad
			// false, so a start either delivers a stored result or does nothing.
			super(context);

			JPKILog.getInstance().outputMethodInfo("ChangePasswordCommon::ChangeLoader::ChangeLoader : start");
			// 開始時にforceLoadを実行しない
			mDoForceLoad = false;
			JPKILog.getInstance().outputMethodInfo("ChangePasswordCommon::ChangeLoader::ChangeLoader : mDoForceLoad :" + mDoForceLoad);
			JPKILog.getInstance().outputMethodInfo("ChangePasswordCommon::ChangeLoader::ChangeLoader : end");
		}
		
		/**
		 * コンストラクタ.
		 * 
		 * @param context アクティビティのコンテキスト
		 * @param charPresentPassword 現在の暗証番号(char)
		 * @param charNewPassword 新しく登録する暗証番号(char)
		 * @param changePasswordRoot 変更範囲
		 * @param singleChangePasswordType パスワードのタイプ
		 */
		public ChangeLoader(Context context, char[] charPresentPassword, char[] charNewPassword, int changePasswordRoot, int singleChangePasswordType) {
			// The arrays are stored as references, not copies, so the caller must not clear or
			// reuse them until the load has finished. mDoForceLoad is set so that the first
			// onStartLoading begins the card work.
			super(context);
			JPKILog.getInstance().outputMethodInfo(
					"ChangePasswordCommon::ChangeLoader::ChangeLoader : start");
			JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_SECURITY,
					"ChangePasswordCommon::ChangeLoader::ChangeLoader : charPresentPassword :********");
			JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_SECURITY,
					"ChangePasswordCommon::ChangeLoader::ChangeLoader : charNewPassword :********");
			JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
					"ChangePasswordCommon::ChangeLoader::ChangeLoader : changePasswordRoot :" + changePasswordRoot);
			JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
					"ChangePasswordCommon::ChangeLoader::ChangeLoader : singleChangePasswordType :" + singleChangePasswordType);
			// 各パラメータの設定

			mPresentPassword = charPresentPassword;
			mNewPassword = charNewPassword;
			mChangePasswordRoot = changePasswordRoot;
			mSingleChangePasswordType = singleChangePasswordType;

			// 開始時にforceLoadを実行する
			mDoForceLoad = true;
			JPKILog.getInstance().outputMethodInfo("ChangePasswordCommon::ChangeLoader::ChangeLoader : mDoForceLoad :" + mDoForceLoad);
			JPKILog.getInstance().outputMethodInfo(
					"ChangePasswordCommon::ChangeLoader::ChangeLoader : end");
		}

		/**
		 * 暗証番号変更を実行する.
		 */
		@Override
		public ChangePasswordResult loadInBackground() {
			// Returns the stored result if one exists, so a repeated load never reconnects to the
			// card or repeats a change.
			JPKILog.getInstance().outputMethodInfo("ChangePasswordCommon::ChangeLoader::loadInBackground : start");
			//非同期処理開始時に一回目の処理かどうかをチェックする
			if(mChangePasswordResult != null){
				JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
						"ChangePasswordCommon::ChangeLoader::loadInBackground : is already started");
				JPKILog.getInstance().outputMethodInfo("ChangePasswordCommon::ChangeLoader::loadInBackground : end");
				return mChangePasswordResult;
			}

			// Holds the first error from any step. The finally block tests it, so each failing
			// path must leave it set and the success path must leave it null.
			JPKIMobileException exception = null;
			// Stays PASSWORD_TYPE_NONE (0) for failures before the change loop, such as a failed
			// connect or a wrong card, so the result shows that no individual PIN was reached.
			int failedPasswordType = PASSWORD_TYPE_NONE;
			try {

				// リーダー接続
				if (!JPKISmartCardUtils.connect()) {
					// エラー発生
					exception = new JPKIMobileException(
							JPKIMobileErrorType.FAILED_CONNECT_PW,
							CLASS_ERR_CODE, 8,
							JPKIBaseActivity.getCurrentActivity().getResources().getString(R.string.failed_connect_pw_msg));

					// Throwing to the outer catch sends this error through the same finally block,
					// so the reader is still disconnected.
					throw exception;

				}

				// JPKI以外カード無効化
				JPKICardType cardType;
				try {
					JPKISmartCardUtils.activateJpkiIgnoreToken();
					cardType = UserCertService.getCardType();
				} catch (JPKIMobileException error) {

					// Any failure in these two calls is replaced by a card-type mismatch error
					// (sub code 9); the original error is only logged and is not kept in the
					// result.
					JPKILog.getInstance().outputError(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
							"ChangePasswordCommon::ChangeLoader::loadInBackground error", error);

					// カードタイプが判別できないのはカードが妥当ではないため以降のシーケンスに問題あるとみなしこのエラータイプをスロー
					// カードタイプを取得する前のエラーは変換なし
					exception = new JPKIMobileException(
							JPKIMobileErrorType.INVALID_CARDTYPE_UNMATCH_PW,
							CLASS_ERR_CODE, 9,
							JPKIBaseActivity.getCurrentActivity().getResources().getString(R.string.invalid_cardtype_unmatch_pw_msg));

					throw exception;
				}

				// JPKIカード(種別ID 2)かチェック
				if (cardType.getID() != 2) {
					// エラー発生
					exception = new JPKIMobileException(
							JPKIMobileErrorType.INVALID_CARDTYPE_UNMATCH_PW,
							CLASS_ERR_CODE, 10,
							JPKIBaseActivity.getCurrentActivity().getResources().getString(R.string.invalid_cardtype_unmatch_pw_msg));

					throw exception;

				}

				// 変更するパスワードのリストを作成
				ArrayList<Integer> passwordList = createChangePWList(
						mChangePasswordRoot, mSingleChangePasswordType);

				// パスワードごとにパスワード変更を実行
				Iterator<Integer> it = passwordList.iterator();
				// Each pass sets failedPasswordType before the cancel check and the change, so
				// when anything inside the loop throws, the result names the type being processed.
				// With the bulk list [2, 3, 4, 5], a failure on the third pass reports 4, while 2
				// and 3 have already gone through changePassword.
				while (it.hasNext()) {

					failedPasswordType = it.next();

					// キャンセルを確認
					if (isLoadInBackgroundCanceled()) {
						// Cancellation is only noticed between types: a change already sent to the
						// card runs to completion, and the next type is reported with
						// INTERRUPTION_PW and sub code 11.
						exception = new JPKIMobileException(
								JPKIMobileErrorType.INTERRUPTION_PW,
								CLASS_ERR_CODE, 11,
								JPKIBaseActivity.getCurrentActivity().getResources().getString(R.string.interruption_pw_msg));
						throw exception;
					}

					changePassword(mPresentPassword, mNewPassword,
							failedPasswordType);

				}

			} catch (JPKIMobileException error) {
				// Card and validation errors keep their own type and codes. An error thrown from
				// this method is the same object already held in exception.
				JPKILog.getInstance().outputError(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
						"ChangePasswordCommon::ChangeLoader::loadInBackground error", error);
				exception = error;
			} catch (Exception e) {
				// Any other exception, such as a runtime error from the card layer, is wrapped as
				// FAILED_OTHER_PW with sub code 12 so the result still carries a
				// JPKIMobileException.
				JPKILog.getInstance().outputError(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
						"ChangePasswordCommon::ChangeLoader::loadInBackground error", e);
				exception = new JPKIMobileException(JPKIMobileErrorType.FAILED_OTHER_PW,
						CLASS_ERR_CODE, 12, e);
			} finally {
				// リーダー切断
				if(!JPKISmartCardUtils.disconnect() && exception == null){
					// disconnect runs in finally, so it follows errors as well as success. Its
					// failure becomes the result only when nothing failed earlier, which keeps the
					// first error reported.
					exception = new JPKIMobileException(JPKIMobileErrorType.FAILED_DISCONNECT_PW,
							CLASS_ERR_CODE,
							13,
							JPKIBaseActivity.getCurrentActivity().getResources().getString(R.string.failed_disconnect_pw_msg));
				}

				// 結果判断
				if (exception == null) {
					// The result is built inside finally, so it is stored even when an earlier
					// step failed. The success branch stores PASSWORD_TYPE_NONE and no exception.
					JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
							"ChangePasswordCommon::ChangeLoader::loadInBackground : result : true");
					// 成功時
					mChangePasswordResult = new ChangePasswordResult(true, PASSWORD_TYPE_NONE,
							null);
				} else {
					// The failed type is whatever failedPasswordType last held, or 0 if the
					// failure came before the loop.
					JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
							"ChangePasswordCommon::ChangeLoader::loadInBackground : result : false");
					// 失敗時
					mChangePasswordResult = new ChangePasswordResult(false,
							failedPasswordType,
							exception);
				}
			}
			
			JPKILog.getInstance().outputMethodInfo(
					"ChangePasswordCommon::ChangeLoader::loadInBackground : end");
			return mChangePasswordResult;
		}

		/**
		 * 明示的な非同期呼び出し
		 */
		@Override
		protected void onStartLoading() {
			// A stored result is delivered at once without reloading. Otherwise only a loader
			// built with the full constructor calls forceLoad, and one built with just a context
			// stays idle.
			JPKILog.getInstance().outputMethodInfo(
					"ChangePasswordCommon::ChangeLoader::onStartLoading : start");
			// 結果取得済みなら結果を返す
			if(mChangePasswordResult != null){
				JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
						"ChangePasswordCommon::ChangeLoader::onStartLoading : mChangePasswordResult is not null");
				deliverResult(mChangePasswordResult);
			}else if (mDoForceLoad) {
				JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
						"ChangePasswordCommon::ChangeLoader::onStartLoading : run forceLoad : mDoForceLoad :" + mDoForceLoad);
				forceLoad();
			} else {
				JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
						"ChangePasswordCommon::ChangeLoader::onStartLoading : do not run forceLoad : mDoForceLoad :" + mDoForceLoad);
			}
			JPKILog.getInstance().outputMethodInfo(
					"ChangePasswordCommon::ChangeLoader::onStartLoading : end");
		}

		/**
		 * 停止状態への移行.
		 */
		@Override
		protected void onStopLoading() {
			JPKILog.getInstance().outputMethodInfo("ChangePasswordCommon::ChangeLoader::onStopLoading : start");
			// cancelLoad asks the running load to stop, but loadInBackground notices this only at
			// its next isLoadInBackgroundCanceled check between password types. Whatever result it
			// then builds is still stored in mChangePasswordResult, so the next onStartLoading
			// delivers it.
			cancelLoad();
			JPKILog.getInstance().outputMethodInfo("ChangePasswordCommon::ChangeLoader::onStopLoading : end");
		}

		/**
		 * リセット.
		 */
		@Override
		protected void onReset() {
			JPKILog.getInstance().outputMethodInfo("ChangePasswordCommon::ChangeLoader::onReset : start");
			super.onReset();
			// Reset stops loading but leaves mChangePasswordResult and the password arrays in
			// place, so restarting this same instance delivers the old result rather than changing
			// PINs again.
			onStopLoading();
			JPKILog.getInstance().outputMethodInfo("ChangePasswordCommon::ChangeLoader::onReset : end");
		}
	}

	/**
	 * 暗証番号変更結果格納クラス.
	 */
	public static class ChangePasswordResult {
		/**第一要素：成功・失敗フラグ*/
		public boolean mIsSuccess = false;
		/**第二要素：失敗したパスワード種別*/
		public int mFailedPasswordType = PASSWORD_TYPE_NONE;
		/**第三要素：処理失敗時のエラーオブジェクト*/
		public JPKIMobileException mJPKIMobileException = null;
		
		/**
		 * パスワード失敗情報コンストラクタ.
		 * @param isSuccess 成功・失敗フラグ
		 * @param failedPasswordType 失敗したパスワード種別
		 * @param exception 処理失敗時のエラーオブジェクト
		 */
		public ChangePasswordResult(boolean isSuccess,int failedPasswordType, JPKIMobileException exception) {
			// loadInBackground sets the type to PASSWORD_TYPE_NONE and the exception to null on
			// success. On failure it passes the type being processed and the recorded error.
			JPKILog.getInstance().outputMethodInfo("ChangePasswordCommon::ChangePasswordResult::ChangePasswordResult : start");
			mIsSuccess = isSuccess;
			mFailedPasswordType = failedPasswordType;
			mJPKIMobileException = exception;

			JPKILog.getInstance().outputMethodInfo("ChangePasswordCommon::ChangePasswordResult::ChangePasswordResult : end");
		}
	}

}
