/*
 * Collects a four-digit PIN and hands it back to the caller in a Bundle under "password". onStart
 * limits the field to four characters, sets masked numeric input and clears the show-digits
 * checkbox. onCheckboxClicked then switches between masked and plain digits. On OK the text is
 * copied and the field is cleared, and the screen finishes with the outcome of a four-digit format
 * check.
 */
package jp.go.pelvevo.mobile.common;

import app.nfc.JpkiUtil;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import jp.go.pelvevo.mobile.R;

import app.log.JpkiProgressDialog;

import app.ui.TransitionType;
import app.ui.JpkiBaseActivity;

/**
 * Four-digit PIN entry. It finishes with 0 and the entered value when that value is exactly four
 * digits, with 1 and the value otherwise, and with 2 on cancel, the bar's close button or the
 * back key.
 */
public class MkpfPasswordActivity extends JpkiBaseActivity

{

	public MkpfPasswordActivity() {
		super(R.string.MyPasswordTitle, 3);
	}

	/**
	 * onContentReady makes this activity the click listener for only these two buttons; onClick
	 * also handles destroy_log_button, which is not registered here.
	 */
	public static final int[] buttonIds =
	{
		R.id.MyPasswordButtonOk,				// OKボタン
		R.id.MyPasswordButtonCancel				// キャンセルボタン
	};

	/**
	 * Assigned in onStart; onCheckboxClicked uses it and so depends on onStart having run first.
	 */
	public EditText myPasswordEditTextPassword = null;	// パスワード入力欄

	@Override
	public final void onContentReady() {
		// OnClickListenerの設定
		JpkiProgressDialog.getInstance().logVerbose("MkpfPasswordActivity::initListener: start");

		for (int i = 0; i < buttonIds.length; i++)
		{
			findViewById(buttonIds[i]).setOnClickListener(this);
		}

		JpkiProgressDialog.getInstance().logVerbose("MkpfPasswordActivity::initListener: end");
	}

	/**
	 * このアクティビティーのキーイベントを処理するようにしています。
	 */
	@Override
	public final boolean dispatchKeyEvent(KeyEvent event)
	{
		int keyCode = JpkiUtil.getKeyCodeLogged("MkpfPasswordActivity::dispatchKeyEvent: start", event);
		JpkiProgressDialog.getInstance().logInfo("MkpfPasswordActivity::dispatchKeyEvent: keyCode :" + keyCode, 3);
		int keyAction = event.getAction();
		JpkiUtil.logInt("MkpfPasswordActivity::dispatchKeyEvent: keyAction :", keyAction, JpkiProgressDialog.getInstance(), 3);

		// Back is consumed only on ACTION_UP and returns true, so super never sees that event;
		// ACTION_DOWN and other keys go to super.
		if (keyCode == KeyEvent.KEYCODE_BACK && keyAction == KeyEvent.ACTION_UP) {
			finishActivity(TransitionType.DOWN, 2);
			JpkiProgressDialog.getInstance().logVerbose("MkpfPasswordActivity::dispatchKeyEvent: end");
			return true;
		}

		JpkiProgressDialog.getInstance().logVerbose("MkpfPasswordActivity::dispatchKeyEvent: end");
		return super.dispatchKeyEvent(event);
	}

	/**
	 * チェックボックスを設定します
	 */
	public void onCheckboxClicked(final View viewClicked)
	{
		// Any other view id only reaches the end log. For the show-digits checkbox, checked gives
		// plain TYPE_CLASS_NUMBER so digits stay visible, and unchecked adds
		// TYPE_NUMBER_VARIATION_PASSWORD to mask them.
		if (JpkiUtil.getViewId(viewClicked, "MkpfPasswordActivity::onCheckboxClicked: start") == R.id.MyPasswordButtonCheckBoxTenki)
		{
			boolean checked = ((CheckBox)viewClicked).isChecked();
			JpkiProgressDialog.getInstance().logInfo("MkpfPasswordActivity::onCheckboxClicked: isChecked: " + checked, 3);
			int inputType;
			// 入力文字を表示する
			if (checked)
			{
				inputType = InputType.TYPE_CLASS_NUMBER;
			}
			// '*'表示
			else
			{
				inputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD;
			}
			JpkiUtil.logInt("MkpfPasswordActivity::setEditTextInputType: inputType:", inputType, JpkiProgressDialog.getInstance(), 3);
			myPasswordEditTextPassword.setInputType(inputType);
			// カーソルを末尾に移動する
			myPasswordEditTextPassword.setSelection(myPasswordEditTextPassword.getText().length());
		}

		JpkiProgressDialog.getInstance().logVerbose("MkpfPasswordActivity::onCheckboxClicked: end");
	}

	@Override
	public void onClick(
		View v)
	{
		super.onClick(v);
		int viewId = JpkiUtil.getViewId(v, "MkpfPasswordActivity::onClick: start");
		if (viewId == R.id.MyPasswordButtonOk) {
			JpkiProgressDialog.getInstance().logInfo("MkpfPasswordActivity::onClick : OK", 3);

			final Bundle bundle = new Bundle();
			// The field is looked up again by id instead of using the member field; both refer to
			// the same view of this layout.
			EditText myPasswordEditTextPassword = (EditText)findViewById(R.id.MyPasswordEditTextPassword);
			// The text is copied into a String before the field is cleared, so the bundle keeps
			// the value.
			final String strPassword = myPasswordEditTextPassword.getText().toString();
			bundle.putString("password", strPassword);
			Editable password = myPasswordEditTextPassword.getText();
			password.clear();

			// チェック実施
			if ( strPassword.matches("^[0-9][0-9][0-9][0-9]$") ) {
				finishActivityWithBundle(TransitionType.DOWN,
																	0, bundle);
			} else {
				finishActivityWithBundle(TransitionType.DOWN,
																			1, bundle);
			}
		} else if (viewId != R.id.MyPasswordButtonCancel && viewId != R.id.destroy_log_button) {
			JpkiProgressDialog.getInstance().logInfo("MkpfPasswordActivity::onClick : NG", 3);

		} else {
			JpkiProgressDialog.getInstance().logInfo("MkpfPasswordActivity::onClick : CANCEL", 3);
			finishActivity(TransitionType.DOWN, 2);
		}

		JpkiProgressDialog.getInstance().logVerbose("MkpfPasswordActivity::onClick: end");
	}

	@Override
	public final void onCreate(
		Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		JpkiProgressDialog.getInstance().logVerbose("MkpfPasswordActivity::onCreate: start");
		setContentView(R.layout.activity_mkpf_password);
		getIntent();
		// 共通処理（固定表示文字）の設定

		TextView myPasswordTextViewTitle = (TextView)findViewById(R.id.MyPasswordTextViewTitle);	// 暗証番号入力の説明文
		myPasswordTextViewTitle.setText(R.string.MyPasswordMessage001);

		JpkiProgressDialog.getInstance().logVerbose("MkpfPasswordActivity::onCreate: end");
	}

	@Override
	public final void onStart()
	{
		super.onStart();
		JpkiProgressDialog.getInstance().logVerbose("MkpfPasswordActivity::onStart: start");

		myPasswordEditTextPassword = (EditText)findViewById(R.id.MyPasswordEditTextPassword);	// パスワード入力欄

		// パスワードの桁数を制限する

		InputFilter[] filterArray = new InputFilter[1];
		// LengthFilter(4) rejects input beyond the fourth character, so the format check on OK
		// only has to catch shorter or non-digit values.
		filterArray[0] = new InputFilter.LengthFilter(4);
		myPasswordEditTextPassword.setFilters(filterArray);

		// チェックボックス制御（デフォルト未チェック）
		((CheckBox)findViewById(R.id.MyPasswordButtonCheckBoxTenki)).setChecked(false);
		// The logged 18 is TYPE_CLASS_NUMBER (2) plus TYPE_NUMBER_VARIATION_PASSWORD (16), the
		// masked type set on the next line. The checkbox was cleared just before, so its state
		// matches the masking.
		JpkiProgressDialog.getInstance().logInfo("MkpfPasswordActivity::setEditTextInputType: inputType:18", 3);
		myPasswordEditTextPassword.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
		// カーソルを末尾に移動する
		myPasswordEditTextPassword.setSelection(myPasswordEditTextPassword.getText().length());

		JpkiProgressDialog.getInstance().logVerbose("MkpfPasswordActivity::onStart: end");
	}

	@Override
	public final void onStop()
	{
		super.onStop();
		// Only the start and end trace entries are written; nothing is released here.
		JpkiUtil.logPair("MkpfPasswordActivity::onStop: start", "MkpfPasswordActivity::onStop: end");
		
	}
}
