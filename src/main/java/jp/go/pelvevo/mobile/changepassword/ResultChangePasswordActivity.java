/*
 * Shows the outcome of a password change, read from the extras of the starting intent, and lets
 * the user leave with RESULT_CANCELED. onCreate reads changePasswordRoot, isSuccess,
 * failedPasswordType and exception, and uses the root to pick the all or single layout. It fills
 * either a status label per password or an OK/NG icon. It then writes one shared message view: a
 * fixed success text, or an error text built from the exception's majorCode and detail code,
 * prefixed by a line naming the failed password type. The back button and the Back key both end
 * the screen the same way.
 */
package jp.go.pelvevo.mobile.changepassword;

import jp.go.pelvevo.mobile.R;

import app.nfc.JpkiUtil;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.log.JpkiProgressDialog;

import app.password.PasswordTypeMap;

import app.ui.JpkiBaseActivity;
import app.ui.JpkiException;
import app.ui.TransitionType;

/**
 * パスワードの変更結果画面のActivityクラス。
 *
 */
public class ResultChangePasswordActivity extends JpkiBaseActivity {
	/**
	 * Maps a failed password type (1 to 5) to the string resource that names it; onCreate looks it
	 * up by failedPasswordType to prefix the failure message, and only when that type is non-zero.
	 */
	public static final PasswordTypeMap failedPasswordMessages = new PasswordTypeMap();
	static {
		failedPasswordMessages.append(1, R.string.result_change_password_which_sign);
		failedPasswordMessages.append(2, R.string.result_change_password_which_auth);
		failedPasswordMessages.append(3, R.string.result_change_password_which_kenmen);
		failedPasswordMessages.append(4, R.string.result_change_password_which_juki);
		failedPasswordMessages.append(5, R.string.result_change_password_which_honnin);
	}

	public ResultChangePasswordActivity() {
		// The all route in onCreate later sets titleBarId to a different title resource.
		super(R.string.result_change_password_title, 4);
	}

	@Override
	public final void onContentReady() {
		// The layout in place when this runs must contain a view with id buttonBack; findViewById
		// returns null otherwise, and setting the listener would throw.
		JpkiProgressDialog.getInstance().logVerbose("ResultChangePasswordActivity::initListener: start");

		// 「ホームに戻る」ボタンをListenerを設定する
		findViewById(R.id.buttonBack).setOnClickListener(this);

		JpkiProgressDialog.getInstance().logVerbose("ResultChangePasswordActivity::initListener: end");
	}

	@Override
	public final boolean dispatchKeyEvent(KeyEvent event) {
		int keycode = JpkiUtil.getKeyCodeLogged("ResultChangePasswordActivity::dispatchKeyEvent: start", event);

		JpkiUtil.logInt("ResultChangePasswordActivity::dispatchKeyEvent: keyCode :", keycode, JpkiProgressDialog.getInstance(), 3);

		switch (keycode) {
			case KeyEvent.KEYCODE_BACK:
				// Only the key-up of Back is consumed: the screen finishes with RESULT_CANCELED,
				// the same as the back button in onClick. The key-down, and every other key, goes
				// on to the base dispatch.
				if (event.getAction() == KeyEvent.ACTION_UP) {
					finishActivity(TransitionType.NONE, Activity.RESULT_CANCELED);

					JpkiProgressDialog.getInstance().logVerbose("ResultChangePasswordActivity::dispatchKeyEvent: end");
					return true;
				}
		}

		JpkiProgressDialog.getInstance().logVerbose("ResultChangePasswordActivity::dispatchKeyEvent: end");
		return super.dispatchKeyEvent(event);
	}

	/**
	 * タッチリスナ。
	 * @see android.view.View.OnClickListener
	 */
	@Override
	public void onClick(View v) {
		int id = JpkiUtil.getViewId(v, "ResultChangePasswordActivity::onClick: start");
		JpkiUtil.logInt("ResultChangePasswordActivity::onClick view ID : ", id, JpkiProgressDialog.getInstance(), 3);

		final TransitionType trantype = TransitionType.NONE;

		// destroy_log_button and buttonBack both end the screen with RESULT_CANCELED; any other id
		// only logs.
		if (id == R.id.destroy_log_button) {
			finishActivity(trantype, Activity.RESULT_CANCELED);
		} else if (id == R.id.buttonBack) {
			// 「ホームに戻る」ボタンのクリック時
			finishActivity(trantype, Activity.RESULT_CANCELED);
		}
		JpkiProgressDialog.getInstance().logVerbose("ResultChangePasswordActivity::onClick: end");
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		JpkiProgressDialog.getInstance().logVerbose("ResultChangePasswordActivity::onCreate: start");

		final Intent intent = getIntent();
		// A missing root reads as 0 and, like 1, takes the single layout in the switch below; a
		// missing isSuccess reads as false, so an intent with no extras is treated as a failure.
		final int root = intent.getIntExtra("changePasswordRoot", 0);
		final boolean isSuccess = intent.getBooleanExtra("isSuccess", false);
		final int failedPasswordType = intent.getIntExtra("failedPasswordType", 0);
		// May be null; when the extra is present, the cast needs it to be a JpkiException.
		JpkiException ex = (JpkiException) intent.getSerializableExtra("exception");

		JpkiUtil.logAndGet("ResultChangePasswordActivity::initialDisplay: changePasswordRoot :", root,
				JpkiUtil.logAndGetLogger("ResultChangePasswordActivity::initialDisplay: start"), 3)
				.logInfo("ResultChangePasswordActivity::initialDisplay: isSuccess :" + isSuccess, 3);
		JpkiUtil.logInt("ResultChangePasswordActivity::initialDisplay: failedPasswordType :", failedPasswordType, JpkiProgressDialog.getInstance(), 3);

		// Without this, a failure with no exception would make the ex.majorCode read in the
		// message step throw NullPointerException, so a fallback exception carrying the
		// failed_get_result_pw_msg text is built here. On success ex is never read, so it may stay
		// null.
		if (!isSuccess && ex == null) {
			JpkiProgressDialog.getInstance().logInfo("ResultChangePasswordActivity::initialDisplay: ex is null", 3);
			ex = new JpkiException(34, 31, 1, currentActivity.getResources().getString(R.string.failed_get_result_pw_msg));
		}

		// パスワード変更ルートの判定
		switch (root) {
		case 2:
			JpkiUtil.logAndGet("ResultChangePasswordActivity::initialDisplayAll: failedPasswordType :", failedPasswordType,
					JpkiUtil.logAndGetLogger("ResultChangePasswordActivity::initialDisplayAll: start"), 3)
					.logInfo("ResultChangePasswordActivity::initialDisplayAll: isSuccess :" + isSuccess, 3);

			// setContentView must come before the findViewById calls; the views looked up here,
			// and textViewMessage after the switch, must exist in this layout.
			setContentView(R.layout.result_change_password_all);
			titleBarId = R.string.result_change_password_all_title;

			final TextView passwordTextA = (TextView) findViewById(R.id.textViewPasswordTypeA);
			final TextView passwordTextB = (TextView) findViewById(R.id.textViewPasswordTypeB);
			final TextView passwordTextS = (TextView) findViewById(R.id.textViewPasswordTypeS);

			// On failure the A and B labels follow failedPasswordType. With 0 or 2, all three
			// labels show failed. With 3, A shows updated while B and S show failed. With any
			// other value, e.g. 1, A and B show updated and only S shows failed.
			if (isSuccess) {
				passwordTextA.setText(R.string.result_change_password_updated);
			} else {
				switch (failedPasswordType) {
				case 2:
				case 0:
					passwordTextA.setText(R.string.result_change_password_failed);
					break;
				default:
					passwordTextA.setText(R.string.result_change_password_updated);
					break;
				}
			}
			if (isSuccess) {
				passwordTextB.setText(R.string.result_change_password_updated);
			} else {
				switch (failedPasswordType) {
				case 2:
				case 3:
				case 0:
					passwordTextB.setText(R.string.result_change_password_failed);
					break;
				default:
					passwordTextB.setText(R.string.result_change_password_updated);
					break;
				}
			}
			// S has no per-type case: it shows failed on every failure.
			if (isSuccess) {
				passwordTextS.setText(R.string.result_change_password_updated);
			} else {
				passwordTextS.setText(R.string.result_change_password_failed);
			}

			JpkiProgressDialog.getInstance().logVerbose("ResultChangePasswordActivity::initialDisplayAll: end");
			break;
		// Root 1, the missing-extra value 0 and any unknown root all use the single layout, where
		// success or failure shows only as an OK or NG icon.
		case 1:
		default:
			JpkiUtil.logAndGetLogger("ResultChangePasswordActivity::initialDisplaySingle: start")
					.logInfo("ResultChangePasswordActivity::initialDisplaySingle: isSuccess :" + isSuccess, 3);

			setContentView(R.layout.result_change_password_single);
			final ImageView iconImage = (ImageView) findViewById(R.id.imageViewIcon);
			if (isSuccess) {
				iconImage.setImageResource(R.drawable.check_environment_result_ok);
			} else {
				iconImage.setImageResource(R.drawable.check_environment_result_ng);
			}

			JpkiProgressDialog.getInstance().logVerbose("ResultChangePasswordActivity::initialDisplaySingle: end");
			break;
		}

		// メッセージの設定
		final TextView messageText = (TextView) findViewById(R.id.textViewMessage);
		// 特殊ケースの表示とパスワードによる表示切り替え
		if (isSuccess) {
			// Success shows one fixed message whatever the root; textViewMessage is looked up
			// after the switch, so both layouts must provide it.
			messageText.setText(R.string.result_change_password_updated_message);
		} else {
			final JpkiProgressDialog logger = JpkiUtil.logAndGet("ResultChangePasswordActivity::formatMessage: failedPasswordType :", failedPasswordType,
					JpkiUtil.logAndGetLogger("ResultChangePasswordActivity::formatMessage: start"), 3);
			final StringBuilder sb = new StringBuilder();

			// ログ出力用のエラー種別名
			final String errorType;
			// Translates majorCode into a name used only in the log line below; codes 1 to 83 have
			// names, and any other value logs as the text null. The shown message does not depend
			// on this switch.
			switch (ex.majorCode) {
			case 1:
				errorType = "NONE";
				break;
			case 2:
				errorType = "INVALID_BT_PROTOCOL_PARSE";
				break;
			case 3:
				errorType = "FAILED_INIT_BT";
				break;
			case 4:
				errorType = "FAILED_RECIEVED_BT";
				break;
			case 5:
				errorType = "FAILED_SEND_BT";
				break;
			case 6:
				errorType = "FAILED_CLOSE_BT";
				break;
			case 7:
				errorType = "FAILED_CONNECT_NFC";
				break;
			case 8:
				errorType = "FAILED_CLOSE_NFC";
				break;
			case 9:
				errorType = "FAILED_TRANSMIT_NFC";
				break;
			case 10:
				errorType = "FAILED_LOAD_SETTING";
				break;
			case 11:
				errorType = "FAILED_WRITE_SETTING";
				break;
			case 12:
				errorType = "INVALID_SETTING_PARAM";
				break;
			case 13:
				errorType = "FAILED_INIT_NFC";
				break;
			case 14:
				errorType = "INVALID_PROXY_VALUE_PORT";
				break;
			case 15:
				errorType = "INVALID_PROXY_VALUE_USER_OR_PASS";
				break;
			case 16:
				errorType = "INVALID_CERT_TYPE";
				break;
			case 17:
				errorType = "INVALID_HISTORY_INFO";
				break;
			case 18:
				errorType = "FAILED_WRITE_HISTORY_FILE";
				break;
			case 19:
				errorType = "FAILED_INIT_UPDATE_REMIND";
				break;
			case 20:
				errorType = "ERROR_MATCH_CHECK_PW";
				break;
			case 21:
				errorType = "ERROR_SHOMEI_LENGTH_CHECK_PW";
				break;
			case 22:
				errorType = "ERROR_NOT_SHOMEI_LENGTH_CHECK_PW";
				break;
			case 23:
				errorType = "ERROR_ALPHANUMERIC_CHECK_PW";
				break;
			case 24:
				errorType = "ERROR_NUMERAL_CHECK_PW";
				break;
			case 25:
				errorType = "ERROR_CHAR_MIX_CHECK_PW";
				break;
			case 26:
				errorType = "INVALID_CARDTYPE_UNMATCH_PW";
				break;
			case 27:
				errorType = "FAILED_CONNECT_PW";
				break;
			case 28:
				errorType = "FAILED_OTHER_PW";
				break;
			case 29:
				errorType = "INTERRUPTION_PW";
				break;
			case 30:
				errorType = "FAILED_LOGIN_PW";
				break;
			case 31:
				errorType = "LOCK_PW";
				break;
			case 32:
				errorType = "FAILED_CHANGE_PASS_PW";
				break;
			case 33:
				errorType = "FAILED_DISCONNECT_PW";
				break;
			case 34:
				errorType = "FAILED_GET_RESULT_PW";
				break;
			case 35:
				errorType = "FAILED_GET_INFO_PW";
				break;
			case 36:
				errorType = "INVALID_ARGMENT";
				break;
			case 37:
				errorType = "INVALID_DATA";
				break;
			case 38:
				errorType = "INVALID_COMMAND_TYPE";
				break;
			case 39:
				errorType = "INVALID_EXTRA_DATA";
				break;
			case 40:
				errorType = "INVALID_IC_CARD";
				break;
			case 41:
				errorType = "INVALID_IC_COMMAND";
				break;
			case 42:
				errorType = "INVALID_IC_CARD_READ_MAX_LENGTH";
				break;
			case 43:
				errorType = "INVALID_IC_CARD_AP_TYPE";
				break;
			case 44:
				errorType = "INVALID_IC_CARD_PROC_CERT_TYPE";
				break;
			case 45:
				errorType = "INVALID_CERT_DATA";
				break;
			case 46:
				errorType = "INVALID_ALG_TYPE";
				break;
			case 47:
				errorType = "INVALID_PROC_TYPE";
				break;
			case 48:
				errorType = "INVALID_SIG_DATA";
				break;
			case 49:
				errorType = "FAILED_LOAD_CERT";
				break;
			case 50:
				errorType = "FAILED_DECODE_CERT";
				break;
			case 51:
				errorType = "FAILED_VERIFY";
				break;
			case 52:
				errorType = "FAILED_GET_DIGEST";
				break;
			case 53:
				errorType = "FAILED_HTTP_ERROR";
				break;
			case 54:
				errorType = "FAILED_CREATE_REVOKE";
				break;
			case 55:
				errorType = "FAILED_CERT_DECODE_VIEWCERT";
				break;
			case 56:
				errorType = "FAILED_CERT_LOAD_VIEWCERT";
				break;
			case 57:
				errorType = "FAILED_VIEW_CERT_INTENT_INIT";
				break;
			case 58:
				errorType = "FAILED_VIEW_CERT_GET_CONFIRM_RESULT";
				break;
			case 59:
				errorType = "FAILED_VIEW_CERT_GET_OUTPUT_CERT_TYPE";
				break;
			case 60:
				errorType = "FAILED_VIEW_CERT_FILEOUTPUT_ERROR";
				break;
			case 61:
				errorType = "FAILED_RECEIVE_NFC";
				break;
			case 62:
				errorType = "ERROR_RESPONSE_NFC";
				break;
			case 63:
				errorType = "WRONG_PASSWORD_NFC";
				break;
			case 64:
				errorType = "LOCKED_PASSWORD_NFC";
				break;
			case 65:
				errorType = "INVALID_HASH_TARGET";
				break;
			case 66:
				errorType = "INVALID_SIGN_TARGET";
				break;
			case 67:
				errorType = "INVALID_VERIFY_TARGET";
				break;
			case 68:
				errorType = "INVALID_SIGNATURE";
				break;
			case 69:
				errorType = "INVALID_PUBLIC_KEY";
				break;
			case 70:
				errorType = "DISABLED_NFC";
				break;
			case 71:
				errorType = "CVS_FAILED_ANALYZE";
				break;
			case 72:
				errorType = "CVS_FAILED_CERT_VERYFY";
				break;
			case 73:
				errorType = "CVS_FAILED_CREATE_REQ";
				break;
			case 74:
				errorType = "CVS_FAILED_DECODE";
				break;
			case 75:
				errorType = "CVS_FAILED_GETCERT";
				break;
			case 76:
				errorType = "CVS_FAILED_HTTP";
				break;
			case 77:
				errorType = "CVS_FAILED_NONCE";
				break;
			case 78:
				errorType = "CVS_FAILED_SIGN_VERIFY_SIG";
				break;
			case 79:
				errorType = "CVS_INVALID_CVSURL";
				break;
			case 80:
				errorType = "FAILED_REVOKE_INTENT_INIT";
				break;
			case 81:
				errorType = "FAILED_GET_ONLINE_TIME";
				break;
			case 82:
				errorType = "CERT_EXPIRED_ERROR";
				break;
			case 83:
				errorType = "CERT_NOT_YET_VALID";
				break;
			default:
				errorType = "null";
				break;
			}
			logger.logInfo("ResultChangePasswordActivity::formatMessage: error type :".concat(errorType), 3);

			// Type 0 means no specific password failed, so there is no prefix. Otherwise, e.g.
			// with type 2, the result_change_password_which_auth text comes first, then a blank
			// line.
			if (failedPasswordType != 0) {
				sb.append(currentActivity.getResources().getString(failedPasswordMessages.get(failedPasswordType)));
				sb.append("\n\n");
			}

			// The error part reads as the message for majorCode, then in parentheses the error
			// label with the formatted code, a comma, and the detail label with the detail code.
			sb.append(JpkiUtil.getMessageText(ex.majorCode))
				.append("(").append(currentActivity.getResources().getString(R.string.result_change_password_error_label))
				.append(JpkiUtil.formatErrorCode(ex.majorCode))
				.append(", ").append(currentActivity.getResources().getString(R.string.result_change_password_detail_label))
				.append(ex.getDetailCode())
				.append(")");

			JpkiProgressDialog.getInstance().logVerbose("ResultChangePasswordActivity::formatMessage: end");
			messageText.setText(sb.toString());
		}

		JpkiUtil.logPair("ResultChangePasswordActivity::initialDisplay: end", "ResultChangePasswordActivity::onCreate: end");
	}
}
