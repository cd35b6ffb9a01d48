/*
 * Lets the user choose between changing one password or all of them, and starts the next screen
 * with changePasswordRoot set to 1 or 2. ResultChangePasswordActivity reads the same key and
 * values to choose its layout. Back, the × button and a cancelled child result all close this
 * screen, and the i button opens the pw help topic.
 */
package jp.go.pelvevo.mobile.changepassword;

import jp.go.pelvevo.mobile.R;

import app.nfc.JpkiUtil;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import app.log.JpkiProgressDialog;

import app.ui.JpkiBaseActivity;
import app.ui.TransitionType;

public class SelectChangePWRootActivity extends JpkiBaseActivity {
	public SelectChangePWRootActivity() {
		super(R.string.select_change_pw_root_title, 6);
	}

	@Override
	public final void onContentReady() {

		JpkiProgressDialog.getInstance().logVerbose("SelectChangePWRootActivity::initListener: start");

		// Both listeners route to onClick, which tells the buttons apart by view id.
		findViewById(R.id.buttonSelectSingle).setOnClickListener(this);
		findViewById(R.id.buttonSelectAll).setOnClickListener(this);

		JpkiProgressDialog.getInstance().logVerbose("SelectChangePWRootActivity::initListener: end");
	}

	@Override
	public final boolean dispatchKeyEvent(KeyEvent event) {
		final int keycode = JpkiUtil.getKeyCodeLogged("SelectChangePWRootActivity::dispatchKeyEvent: start", event);

		JpkiUtil.logInt("SelectChangePWRootActivity::dispatchKeyEvent: keyCode :", keycode, JpkiProgressDialog.getInstance(), 3);

		switch (keycode) {
			case KeyEvent.KEYCODE_BACK:
				if (event.getAction() == KeyEvent.ACTION_UP) {
					// Back on key-up closes with result code 2, the same code the × button uses,
					// rather than RESULT_CANCELED; the key-down goes to the base dispatch.
					finishActivity(TransitionType.NONE, 2);

					JpkiProgressDialog.getInstance().logVerbose("SelectChangePWRootActivity::dispatchKeyEvent: end");
					return true;
				}
		}

		JpkiProgressDialog.getInstance().logVerbose("SelectChangePWRootActivity::dispatchKeyEvent: end");
		return super.dispatchKeyEvent(event);
	}

	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

	    JpkiUtil.logAndGetLogger("SelectChangePWRootActivity::onActivityResult: start")
	    		.logInfo("activityResult resultCode :" + String.valueOf(resultCode) + ", requestCode :" + String.valueOf(requestCode), 3);

		// Only RESULT_CANCELED closes this screen, passing the same code on so that a cancel keeps
		// unwinding. Other codes, such as the 2 that the single-selection screen returns on back,
		// leave this selection screen showing.
		if (resultCode == RESULT_CANCELED) {
			finishActivity(TransitionType.NONE, resultCode);
		}

		JpkiProgressDialog.getInstance().logVerbose("SelectChangePWRootActivity::onActivityResult: end");
	}

	/**
	 * タッチリスナ。
	 * @see android.view.View.OnClickListener
	 */
	@Override
	public void onClick(View v) {
		final int id = JpkiUtil.getViewId(v, "SelectChangePWRootActivity::onClick: start");
		JpkiProgressDialog.getInstance().logInfo("SelectChangePWRootActivity::onClick view ID : " + id, 3);

		final Bundle b = new Bundle();
		final TransitionType trantype = TransitionType.NONE;

		if (id == R.id.buttonSelectSingle) {
			// 個別パスワード変更の「変更」ボタンのクリック
			b.putInt("changePasswordRoot", 1);
			// The single route goes through SelectSinglePasswordActivity to pick a password type
			// first; the all route goes straight to ChangePasswordActivity.
			moveNextActivityWithBundle(SelectSinglePasswordActivity.class, trantype, 0, b);
		} else if (id == R.id.buttonSelectAll) {
			//一括パスワード変更の「変更」ボタンのクリック
			b.putInt("changePasswordRoot", 2);
			moveNextActivityWithBundle(ChangePasswordActivity.class, trantype, 1, b);
		} else if (id == R.id.app_information_button) {
			// 「×」ボタンのクリック時
			finishActivity(TransitionType.NONE, 2);
		} else if (id == R.id.help_button) {
			// 「i」ボタンのクリック時
			openOnlineHelp("pw");
		}
		JpkiProgressDialog.getInstance().logVerbose("SelectChangePWRootActivity::onClick: end");
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		JpkiProgressDialog.getInstance().logVerbose("SelectChangePWRootActivity::onCreate: start");

		setContentView(R.layout.select_change_pw_root);

		JpkiProgressDialog.getInstance().logVerbose("SelectChangePWRootActivity::onCreate: end");
	}
}
