/*
 * Shows a screen that asks the user to pick one of two certificate types with a radio group and
 * hands the choice back to the caller through finishActivityWithBundle. The caller sets the title,
 * the message and the cancel-button text through intent extras. It also sets
 * JPKI_GET_CERT_TYPE_CALLER_FUNC, which decides whether cancel closes at once or first asks for
 * confirmation, and which help topic opens. A choice returns JPKI_SELECTED_CERT_TYPE 1 or 2 with
 * response code 0, and no choice returns 0 with response code 2. The confirmation dialog uses
 * request code 9, and onActivityResult handles its return.
 */
package jp.go.pelvevo.mobile.utility;

import app.nfc.JpkiUtil;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import app.log.JpkiProgressDialog;

import app.ui.CommonDialogFragment;
import app.ui.JpkiBaseActivity;
import app.ui.JpkiException;
import app.ui.TransitionType;

/**
 * 種別選択画面のアクティビティ
 */
public class JPKIGetCertTypeActivity extends JpkiBaseActivity {

	/* ボタンIDリスト */
	public final int[] buttonIds = { R.id.cert_separate_button,
			R.id.cert_cancel_button };

	/**
	 * コンストラクタ
	 */
	public JPKIGetCertTypeActivity() {
		super(R.string.app_title, 6);
	}

	/*
	 * (非 Javadoc) リスナの登録
	 * 
	 * @see app.ui.JpkiBaseActivity#onContentReady()
	 */
	@Override
	public final void onContentReady() {
		// Each ID in buttonIds must exist in activity_cert_separate, because the looked-up view is
		// used without a null check; the help and information buttons handled in onClick are not
		// registered by this loop.
		JpkiProgressDialog logger = JpkiProgressDialog.getInstance();
		logger.logVerbose("JPKIGetCertTypeActivity::initListener: start");

		/*
		 * ボタンのリスナを登録
		 */
		for (int id : this.buttonIds) {
			// オブジェクト取得
			View obj = findViewById(id);
			// 登録処理
			obj.setOnClickListener(this);
		}

		logger.logVerbose("JPKIGetCertTypeActivity::initListener: end");
	}

	/*
	 * (非 Javadoc) キー入力の処理
	 * 
	 * @see android.app.Activity#dispatchKeyEvent(android.view.KeyEvent)
	 */
	@Override
	public final boolean dispatchKeyEvent(KeyEvent event) {

		int keyCode = JpkiUtil
				.getKeyCodeLogged(
						"JPKIGetCertTypeActivity::dispatchKeyEvent: start",
						event);

		JpkiProgressDialog logger = JpkiProgressDialog.getInstance();

		JpkiUtil.logInt("JPKIGetCertTypeActivity::dispatchKeyEvent: keyCode :",
				keyCode, logger, 3);

		// Only the release of the back key is consumed; the press and every other key go to the
		// base class. The caller then gets type 0 with response code 2, the same answer the cancel
		// button gives when the caller code is not 2.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_UP) {

			// 未選択を返して処理を抜ける
			Bundle response = new Bundle();
			response.putInt("JPKI_SELECTED_CERT_TYPE", 0);

			this.finishActivityWithBundle(TransitionType.NONE, 2, response);

			logger.logVerbose("JPKIGetCertTypeActivity::dispatchKeyEvent: end");

			// 処理済みの通知
			return true;
		}
		logger.logVerbose("JPKIGetCertTypeActivity::dispatchKeyEvent: end");

		// 有効にする
		return super.dispatchKeyEvent(event);

	}

	/*
	 * (非 Javadoc) 遷移先の結果取得処理
	 * 
	 * @see app.ui.JpkiBaseActivity#onActivityResult(int, int,
	 * android.content.Intent)
	 */
	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		JpkiProgressDialog logger = JpkiUtil
				.logAndGetLogger("JPKIGetCertTypeActivity::onActivityResult: start");

		logger.logInfo("activityResult resultCode :"
				+ String.valueOf(resultCode) + ", requestCode :"
				+ String.valueOf(requestCode), 3);

		// Request code 9 is the one given to the cancel confirmation dialog in onClick. The result
		// code is not inspected, so any return from that dialog closes this screen with
		// revokeDialogCancel set to 9 and no selected type.
		if (requestCode == 9) {
			// キャンセル確認ダイアログから戻った場合
			Bundle b = new Bundle();
			b.putInt("revokeDialogCancel", 9);

			this.finishActivityWithBundle(TransitionType.NONE, 2, b);
		}
		logger.logVerbose("JPKIGetCertTypeActivity::onActivityResult: end");
	}

	/*
	 * (非 Javadoc) 各ボタンの処理
	 * 
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View view) {

		super.onClick(view);

		// ログ出力用
		String funcName = "JPKIGetCertTypeActivity::onClick: ";
		int viewId = JpkiUtil.getViewId(view, funcName + "start");

		// ビューID記録
		JpkiProgressDialog logger = JpkiProgressDialog.getInstance();
		logger.logInfo("JPKIGetCertTypeActivity::onClick view ID :" + viewId,
				3);

		// 呼び出し元取得
		Intent intent = getIntent();
		// Falls back to 0 when the caller sets no extra, in which case cancel closes directly and
		// help opens the general topic.
		int callerFunc = intent.getIntExtra(
				"JPKI_GET_CERT_TYPE_CALLER_FUNC", 0);

		// 遷移アニメーションタイプの設定
		TransitionType transitionIn = TransitionType.NONE;

		if (viewId == R.id.cert_separate_button) {
			/*
			 * 選択ボタンが選択された場合
			 */
			try {

				Bundle response = new Bundle();

				// ラジオボタンのグループ取得
				RadioGroup radioGroup = (RadioGroup) findViewById(R.id.certif_radio);

				// getCheckedRadioButtonId returns -1 when nothing is checked, which falls to the
				// else branch below. Example: with certif_radio_USER checked the caller receives
				// type 2 and response code 0.
				int checkId = radioGroup.getCheckedRadioButtonId();

				/*
				 * 選択されたラジオボタンに応じて証明書種別を設定する
				 */
				if (checkId == R.id.certif_radio_USER2) {
					response.putInt("JPKI_SELECTED_CERT_TYPE", 1);
				} else if (checkId == R.id.certif_radio_USER) {
					response.putInt("JPKI_SELECTED_CERT_TYPE", 2);
				} else {
					// ラジオボタンが未選択の場合、ダイアログでエラーを表示
					throw new JpkiException(16, 14, 1,
							JpkiBaseActivity.currentActivity
									.getResources()
									.getString(
											R.string.jpki_error_no_selected_button));
				}

				// レスポンスを設定して処理を抜ける
				int responseCode = 0;
				// Reached only after a type was stored; when the throw fires instead, the catch
				// shows the error dialog and the screen stays open for another choice.
				this.finishActivityWithBundle(transitionIn, responseCode,
						response);

			} catch (JpkiException e) {
				// 例外をキャッチし、エラーダイアログ表示
				JpkiBaseActivity.showErrorDialog(e);
			}

		} else if (viewId == R.id.cert_cancel_button) {
			/*
			 * キャンセルボタンがクリックされた場合の処理
			 */
			if (callerFunc == 2) {
				/*
				 * キャンセル確認ダイアログを表示
				 */
				String message = getString(R.string.jpki_STRING_RC_selectRemsoon);
				// Only for caller code 2: the dialog gets request code 9 so that its return lands
				// in onActivityResult, which then closes this screen.
				CommonDialogFragment.newInstance(message, 9).show(
						getFragmentManager(), "CANCEL");

			} else {

				// 未選択のレスポンスを作成
				Bundle response = new Bundle();
				response.putInt("JPKI_SELECTED_CERT_TYPE", 0);

				// 遷移処理実行
				int responseCode = 2;
				this.finishActivityWithBundle(transitionIn, responseCode,
						response);
			}
		} else if (viewId == R.id.app_information_button) {
			// 未選択のレスポンスを作成
			Bundle response = new Bundle();
			// The information button answers like a plain cancel, type 0 with response code 2,
			// whatever the caller code.
			response.putInt("JPKI_SELECTED_CERT_TYPE", 0);

			// 遷移処理実行
			int responseCode = 2;

			this.finishActivityWithBundle(transitionIn, responseCode, response);

		} else if (viewId == R.id.help_button) {
			/*
			 * ヘルプボタン
			 */

			// 呼び出し元に応じたヘルプを表示
			switch (callerFunc) {
			// Caller code 1 opens the cert help topic, 2 the revoke topic, and any other value the
			// general one.
			case 1:
				openOnlineHelp("cert");
				break;

			case 2:
				openOnlineHelp("revoke");
				break;

			default:
				openOnlineHelp("");
				break;

			}
		}

		logger.logVerbose("JPKIGetCertTypeActivity::onClick: end");

	}

	/*
	 * (非 Javadoc) レイアウトの初期設定
	 * 
	 * @see app.ui.JpkiBaseActivity#onCreate(android.os.Bundle)
	 */
	@Override
	public final void onCreate(Bundle savedInstanceState) {

		JpkiProgressDialog logger = JpkiProgressDialog.getInstance();

		logger.logVerbose("JPKIGetCertTypeActivity::onCreate: start");

		// スーパークラスのonCreateを起動
		super.onCreate(savedInstanceState);

		// Cert Separate View イニシャライズ
		setContentView(R.layout.activity_cert_separate);

		// インテントの取得
		Intent intent = getIntent();

		// 各項目設定用文字列の取得
		int titleId = intent.getIntExtra(
				"JPKI_GET_CERT_TYPE_TITLE", 0);
		// Both strings are null if the caller omits the extras, and titleBarId takes the caller's
		// title ID, or 0 when that extra is absent.
		String msg = intent
				.getStringExtra("JPKI_GET_CERT_TYPE_MESSAGE");
		String btnMsg = intent
				.getStringExtra("JPKI_GET_CERT_TYPE_BUTTON");

		// タイトルIDの記録
		titleBarId = titleId;

		/*
		 * メッセージ用テキストビューの設定
		 */
		TextView tv = (TextView) findViewById(R.id.cert_separate_message);

		// A missing view is logged as an abnormal end, but onCreate carries on, still sets the
		// button text and logs its normal end.
		if (tv == null) {
			logger.logError(getResources().getString(R.string.jpki_error_no_view), null);
			logger.logVerbose("JPKIGetCertTypeActivity::onCreate: Abnormal end");
		} else {
			tv.setText(msg);
		}

		/*
		 * ボタンのテキスト設定
		 */
		Button bt = (Button) findViewById(R.id.cert_cancel_button);

		if (bt == null) {
			logger.logError(getResources().getString(R.string.jpki_error_no_view), null);
			logger.logVerbose("JPKIGetCertTypeActivity::onCreate: Abnormal end");
		} else {
			bt.setText(btnMsg);
		}
		logger.logVerbose("JPKIGetCertTypeActivity::onCreate: end");
	}

}
