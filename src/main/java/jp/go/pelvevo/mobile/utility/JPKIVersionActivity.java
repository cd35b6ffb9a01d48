/*
 * Shows a fixed version-information layout and closes with response code -1 when the end button or
 * destroy_log_button is clicked or the back key is released. Unlike the result screen, it reads no
 * intent extras and does not set titleBarId.
 */
package jp.go.pelvevo.mobile.utility;

import app.nfc.JpkiUtil;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import app.log.JpkiProgressDialog;

import app.ui.JpkiBaseActivity;
import app.ui.TransitionType;

public class JPKIVersionActivity extends JpkiBaseActivity {

	// このクラスで使用するボタンIDリスト
	public final int[] versionButtonIds = { R.id.version_end_button };

	/**
	 * バージョン情報画面のアクティビティ
	 */
	public JPKIVersionActivity() {
		// Passes version_title, not the app title the other screens use, with the same second
		// value 4 as the result screen.
		super(R.string.version_title, 4);
	}

	@Override
	public final void onContentReady() {

		// ログ出力インスタンス取得
		JpkiProgressDialog logger = JpkiProgressDialog.getInstance();
		logger.logVerbose("JPKIVersionActivity::initListener: start");

		// Each ID in versionButtonIds must exist in activity_version, because the view is used
		// without a null check.
		for (int id : this.versionButtonIds) {
			// オブジェクトを取得
			View obj = findViewById(id);
			// リスナの登録
			obj.setOnClickListener(this);
		}

		logger.logVerbose("JPKIVersionActivity::initListener: end");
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
						"JPKIVersionActivity::dispatchKeyEvent: start", event);

		JpkiProgressDialog logger = JpkiProgressDialog.getInstance();

		JpkiUtil.logInt("JPKIVersionActivity::dispatchKeyEvent: keyCode :",
				keyCode, logger, 3);

		// Only the key release is consumed; the press and all other keys reach the base class.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_UP) {
			// 結果をセット後に終了させる
			finishActivity(TransitionType.NONE, -1);

			logger.logVerbose("JPKIVersionActivity::dispatchKeyEvent: end");

			// 処理済みの通知
			return true;
		}

		logger.logVerbose("JPKIVersionActivity::dispatchKeyEvent: end");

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
		
		// ビューIDの取得
		int viewId = JpkiUtil.getViewId(view,
				"JPKIVersionActivity::onClick: start");

		// ログ出力インスタンス取得
		JpkiProgressDialog logger = JpkiProgressDialog.getInstance();

		// Both handled buttons close the screen the same way; unmatched view IDs only reach the
		// end log.
		JpkiUtil.logInt("JPKIVersionActivity::onClick view ID :", viewId,
				logger, 3);

		/* 遷移ANIMATIONの設定 */
		TransitionType transitionIn = TransitionType.NONE;

		/* 実際に処理を行う */
		if (viewId == R.id.version_end_button) {
			// 完了ボタン選択時

			/* 終了処理を行う */
			finishActivity(transitionIn, -1);

		} else if (viewId == R.id.destroy_log_button) {
			// 戻るボタン選択時

			/* 終了処理を行う */
			finishActivity(transitionIn, -1);
		}
		// ログ出力
        logger.logVerbose("JPKIVersionActivity::onClick: end");
        
	}

	/**
	 * MainActivity's popup menu opens this screen with no extras, so only the layout is set here.
	 */
	@Override
	public final void onCreate(Bundle savedInstanceState) {

		// ログ出力インスタンスを取得
		JpkiProgressDialog logger = JpkiProgressDialog.getInstance();

		logger.logVerbose("JPKIResultActivity::onCreate: start");

		/* スーパークラスのonCreateを起動 */
		super.onCreate(savedInstanceState);

		/* レイアウト取得 */
		setContentView(R.layout.activity_version);

		logger.logVerbose("JPKIResultActivity::onCreate: end");

	}
}
