/*
 * Shows a result message passed by the caller and closes with response code -1 when the end button
 * or destroy_log_button is clicked or the back key is released. onCreate reads the title ID and
 * the message from the JPKI_RESULT_ACTIVITY_TITLE and JPKI_RESULT_ACTIVITY_MESSAGE extras.
 * onContentReady attaches this activity as click listener to the end button.
 */
package jp.go.pelvevo.mobile.utility;

import app.nfc.JpkiUtil;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import app.log.JpkiProgressDialog;

import app.ui.JpkiBaseActivity;
import app.ui.TransitionType;

public class JPKIResultActivity extends JpkiBaseActivity {

	/**
	 * コンストラクタ
	 */
	public JPKIResultActivity() {
		super(R.string.app_title, 4);
	}
	
	/**
	 * Every ID listed must exist in activity_result, since onContentReady uses each looked-up view
	 * without a null check.
	 */
	public final int[] resultButtonIds = { R.id.result_end_button };

	@Override
	public final void onContentReady() {

		JpkiProgressDialog logger = JpkiProgressDialog.getInstance();

		logger.logVerbose("JPKIResultActivity::initListener: start");

		/*
		 * ボタンのリスナ登録
		 */
		for (int id : this.resultButtonIds) {
			// 該当IDのオブジェクトを検索
			View obj = findViewById(id);
			// リスナの登録
			obj.setOnClickListener(this);
		}

		logger.logVerbose("JPKIResultActivity::initListener: end");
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
						"JPKIResultActivity::dispatchKeyEvent: start", event);

		JpkiProgressDialog logger = JpkiProgressDialog.getInstance();

		JpkiUtil.logInt("JPKIResultActivity::dispatchKeyEvent: keyCode :",
				keyCode, logger, 3);

		// Only the key release closes the screen; the press and other keys go to the base class.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_UP) {

			// 画面を閉じる
			finishActivity(TransitionType.NONE, -1);

			logger.logVerbose("JPKIResultActivity::dispatchKeyEvent: end");

			// 処理済みの通知
			return true;
		}

		logger.logVerbose("JPKIResultActivity::dispatchKeyEvent: end");

		// 有効にする
		return super.dispatchKeyEvent(event);

	}

	/*
	 * (非 Javadoc) クリック時の処理
	 * 
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View view) {

		super.onClick(view);

		// ログの出力
		String funcName = "JPKIResultActivity::onClick: ";
		int viewId = JpkiUtil.getViewId(view, funcName + "start");

		JpkiProgressDialog logger = JpkiProgressDialog.getInstance();

		JpkiUtil.logInt("JPKIResultActivity::onClick view ID :", viewId,
				logger, 3);

		// 遷移アニメーションタイプの設定
		TransitionType transitionIn = TransitionType.NONE;

		// 終了ボタン・戻るボタンの処理
		if (viewId == R.id.result_end_button) {
			// The end button and destroy_log_button both close with the same response code -1; any
			// other view ID only reaches the end log.
			finishActivity(transitionIn, -1);
		} else if (viewId == R.id.destroy_log_button) {
			finishActivity(transitionIn, -1);
		}

		logger.logVerbose("JPKIResultActivity::onClick: end");
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {

		// ログを記録
		JpkiProgressDialog logger = JpkiProgressDialog.getInstance();
		logger.logVerbose("JPKIResultActivity::onCreate: start");

		// スーパークラスのonCreateを起動
		super.onCreate(savedInstanceState);

		// レイアウト指定
		setContentView(R.layout.activity_result);

		// インテントの取得
		Intent intent = getIntent();

		// 各項目設定用文字列の取得
		int titleId = intent.getIntExtra(
				"JPKI_RESULT_ACTIVITY_TITLE", 0);
		// The message is null if the caller omits the extra, and titleBarId becomes 0 when no
		// title extra is given.
		String msg = intent
				.getStringExtra("JPKI_RESULT_ACTIVITY_MESSAGE");

		// タイトルIDの記録
		titleBarId = titleId;

		/*
		 * メッセージ用のテキストビュー設定用
		 */
		TextView tv = (TextView) findViewById(R.id.result_message);

		// A missing message view is logged and skipped, so the screen still opens.
		if (tv == null) {
			logger.logError(getResources().getString(R.string.jpki_error_no_view), null);
		} else {
			tv.setText(msg);
		}

		logger.logVerbose("JPKIResultActivity::onCreate: end");

	}

}
