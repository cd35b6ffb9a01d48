package jp.go.pelvevo.mobile.changepassword;

import jp.go.pelvevo.mobile.R;

import app.nfc.JpkiUtil;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import log.JpkiLog;

import app.ui.JpkiBaseActivity;
import app.ui.TransitionType;

/**
 * Screen for choosing how to change passwords. The single route passes root 1 to
 * SelectSinglePasswordActivity, and the all-at-once route passes root 2 straight to
 * ChangePasswordActivity.
 */
public class SelectChangePWRootActivity extends JpkiBaseActivity {
	public SelectChangePWRootActivity() {
		super(2131755555, 6);
	}

	@Override
	public final void onContentReady() {

		JpkiLog.getInstance().trace("SelectChangePWRootActivity::initListener: start");

		findViewById(R.id.buttonSelectSingle).setOnClickListener(this);
		findViewById(R.id.buttonSelectAll).setOnClickListener(this);

		JpkiLog.getInstance().trace("SelectChangePWRootActivity::initListener: end");
	}

	@Override
	public final boolean dispatchKeyEvent(KeyEvent event) {
		final int keycode = JpkiUtil.logAndGetKeyCode("SelectChangePWRootActivity::dispatchKeyEvent: start", event);

		JpkiUtil.logValue("SelectChangePWRootActivity::dispatchKeyEvent: keyCode :", keycode, JpkiLog.getInstance(), 3);

		switch (keycode) {
			case KeyEvent.KEYCODE_BACK:
				if (event.getAction() == KeyEvent.ACTION_UP) {
					// The UP event of the back key finishes with result 2, the same code as the
					// close button, not RESULT_CANCELED.
					finishActivity(TransitionType.NONE, 2);

					JpkiLog.getInstance().trace("SelectChangePWRootActivity::dispatchKeyEvent: end");
					return true;
				}
		}

		JpkiLog.getInstance().trace("SelectChangePWRootActivity::dispatchKeyEvent: end");
		return super.dispatchKeyEvent(event);
	}

	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

	    JpkiUtil.traceAndGetLog("SelectChangePWRootActivity::onActivityResult: start")
	    		.log("activityResult resultCode :" + String.valueOf(resultCode) + ", requestCode :" + String.valueOf(requestCode), 3);

		// A child that ends with RESULT_CANCELED closes this screen too, so cancelling unwinds the
		// flow. Any other result keeps this screen open.
		if (resultCode == RESULT_CANCELED) {
			finishActivity(TransitionType.NONE, resultCode);
		}

		JpkiLog.getInstance().trace("SelectChangePWRootActivity::onActivityResult: end");
	}

	/**
	 * タッチリスナ。
	 * @see android.view.View.OnClickListener
	 */
	@Override
	public void onClick(View v) {
		final int id = JpkiUtil.logAndGetViewId(v, "SelectChangePWRootActivity::onClick: start");
		JpkiLog.getInstance().log("SelectChangePWRootActivity::onClick view ID : " + id, 3);

		final Bundle b = new Bundle();
		final TransitionType trantype = TransitionType.NONE;

		if (id == R.id.buttonSelectSingle) {
			// 個別パスワード変更の「変更」ボタンのクリック
			b.putInt("changePasswordRoot", 1);
			// Request codes 0 and 1 are only logged in onActivityResult, which acts on resultCode
			// alone.
			moveNextActivityWithBundle(SelectSinglePasswordActivity.class, trantype, 0, b);
		} else if (id == R.id.buttonSelectAll) {
			//一括パスワード変更の「変更」ボタンのクリック
			b.putInt("changePasswordRoot", 2);
			moveNextActivityWithBundle(ChangePasswordActivity.class, trantype, 1, b);
		} else if (id == R.id.imageView_close) {
			// 「×」ボタンのクリック時
			finishActivity(TransitionType.NONE, 2);
		} else if (id == R.id.imageView_info) {
			// 「i」ボタンのクリック時
			openOnlineHelp("pw");
		}
		JpkiLog.getInstance().trace("SelectChangePWRootActivity::onClick: end");
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		JpkiLog.getInstance().trace("SelectChangePWRootActivity::onCreate: start");

		setContentView(2131492918);

		JpkiLog.getInstance().trace("SelectChangePWRootActivity::onCreate: end");
	}
}
