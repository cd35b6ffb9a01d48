/*
 * Lets the user pick one password type with a radio group, then starts ChangePasswordActivity with
 * changePasswordRoot 1 and the picked type under singleChangePasswordType. Back, the back button
 * and × close this screen with result code 2. A RESULT_CANCELED from the started screen closes
 * this one with the same code.
 */
package jp.go.pelvevo.mobile.changepassword;

import jp.go.pelvevo.mobile.R;

import app.nfc.JpkiUtil;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RadioGroup;

import app.log.JpkiProgressDialog;

import app.password.PasswordTypeMap;

import app.ui.JpkiBaseActivity;
import app.ui.TransitionType;

/**
 * 個別パスワード変更画面のActivityクラス。
 *
 */
public class SelectSinglePasswordActivity extends JpkiBaseActivity {
	/**
	 * Maps each radio button id to a password type from 1 to 4; onClick looks up the checked
	 * button here.
	 */
	public static final PasswordTypeMap radioButtonTypes = new PasswordTypeMap();
	static {
		radioButtonTypes.append(R.id.radioButtonTypeA, 1);
		radioButtonTypes.append(R.id.radioButtonTypeB, 2);
		radioButtonTypes.append(R.id.radioButtonTypeC, 3);
		radioButtonTypes.append(R.id.radioButtonTypeD, 4);
	}

	public SelectSinglePasswordActivity() {
		super(R.string.select_single_password_title, 6);
	}

	@Override
	public final void onContentReady() {
		JpkiProgressDialog.getInstance().logVerbose("SelectSinglePasswordActivity::initListener: start");

		// textView_singleChange acts as the change button; both listeners route to onClick.
		findViewById(R.id.textView_singleChange).setOnClickListener(this);
		findViewById(R.id.buttonSelectBack).setOnClickListener(this);

		JpkiProgressDialog.getInstance().logVerbose("SelectSinglePasswordActivity::initListener: end");
	}

	@Override
	public final boolean dispatchKeyEvent(KeyEvent event) {
		final int keycode = JpkiUtil.getKeyCodeLogged("SelectSinglePasswordActivity::dispatchKeyEvent: start", event);

		JpkiUtil.logInt("SelectSinglePasswordActivity::dispatchKeyEvent: keyCode :", keycode, JpkiProgressDialog.getInstance(), 3);

		switch (keycode) {
			case KeyEvent.KEYCODE_BACK:
				if (event.getAction() == KeyEvent.ACTION_UP) {
					// The key-up of Back matches the back button and closes with result code 2;
					// the key-down goes on to the base dispatch.
					finishActivity(TransitionType.NONE, 2);

					JpkiProgressDialog.getInstance().logVerbose("SelectSinglePasswordActivity::dispatchKeyEvent: end");
					return true;
				}
		}

		JpkiProgressDialog.getInstance().logVerbose("SelectSinglePasswordActivity::dispatchKeyEvent: end");
		return super.dispatchKeyEvent(event);
	}

	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

	    JpkiUtil.logAndGetLogger("SelectSinglePasswordActivity::onActivityResult: start")
	    		.logInfo("activityResult resultCode :" + String.valueOf(resultCode) + ", requestCode :" + String.valueOf(requestCode), 3);

		// Only RESULT_CANCELED is passed on by closing this screen as well; any other code from
		// the change screen leaves this selection screen showing.
		if (resultCode == RESULT_CANCELED) {
			finishActivity(TransitionType.NONE, resultCode);
		}

		JpkiProgressDialog.getInstance().logVerbose("SelectSinglePasswordActivity::onActivityResult: end");
	}

	@Override
	public void onClick(View v) {
		final int id = JpkiUtil.getViewId(v, "SelectSinglePasswordActivity::onClick: start");
		JpkiProgressDialog.getInstance().logInfo("SelectSinglePasswordActivity::onClick view ID : " + id, 3);

		final Bundle b = new Bundle();
		final TransitionType trantype = TransitionType.NONE;

		if (id == R.id.textView_singleChange) {
			// 変更ボタンのクリック時
			b.putInt("changePasswordRoot", 1);

			final RadioGroup rg = (RadioGroup) findViewById(R.id.radioGroupTypes);
			// getCheckedRadioButtonId returns -1 when no button is checked. That id has no entry
			// in radioButtonTypes, so the lookup's second argument, 0, is the value meant for that
			// case, and 0 is then sent as the type.
			final int checkedId = rg.getCheckedRadioButtonId();
			JpkiUtil.logInt("SelectSinglePasswordActivity::onClick checked radio button ID : ", checkedId, JpkiProgressDialog.getInstance(), 3);

			final int passwordType = radioButtonTypes.get(checkedId, 0);

			b.putInt("singleChangePasswordType", passwordType);
			moveNextActivityWithBundle(ChangePasswordActivity.class, trantype, 0, b);
		} else if (id == R.id.buttonSelectBack) {
			// 「戻る」ボタンのクリック時
			finishActivity(TransitionType.NONE, 2);
		} else if (id == R.id.app_information_button) {
			// 「×」ボタンのクリック時
			finishActivity(TransitionType.NONE, 2);
		} else if (id == R.id.help_button) {
			// 「i」ボタンのクリック時
			openOnlineHelp("pw");
		}
		JpkiProgressDialog.getInstance().logVerbose("SelectSinglePasswordActivity::onClick: end");
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		JpkiProgressDialog.getInstance().logVerbose("SelectSinglePasswordActivity::onCreate: start");

		setContentView(R.layout.select_single_password);

		JpkiProgressDialog.getInstance().logVerbose("SelectSinglePasswordActivity::onCreate: end");
	}
}
