/*
 * Asks for a password of the type named in the launching intent and checks it in the background
 * through PasswordConfirmAsyncTaskLoader. onCreate gets the loader from the LoaderManager and
 * reads passwordType. onStart uses that type to pick the prompt text, the length limit and the
 * input type, and resets the show-characters checkbox. OK copies the text into loader.password as
 * a char array, shows a progress dialog and forces a load; onLoadFinished dismisses the dialog and
 * finishes with the result. The fields loader, passwordType, passwordField and progressDialog
 * carry state between these callbacks.
 */
package jp.go.pelvevo.mobile.common;

import app.nfc.JpkiUtil;

import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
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

import app.password.PasswordTypeMap;

import app.ui.TransitionType;
import app.ui.JpkiBaseActivity;

/**
 * Takes a password and hands it to PasswordConfirmAsyncTaskLoader. It finishes with 0 when the
 * loader returns true, 1 when it returns false, and 2 on cancel, the bar's close button or the
 * back key.
 */
public class PasswordConfirmActivity extends JpkiBaseActivity
	implements LoaderManager.LoaderCallbacks<Boolean>
{
	public PasswordConfirmActivity() {
		super(R.string.MyPasswordTitle, 3);
	}

	// ダイアログ
	public JpkiProgressDialog progressDialog = null;
	// ローダー
	public PasswordConfirmAsyncTaskLoader loader = null;

	// パスワード種別
	public int passwordType = 0;
	// テキストエリア
	public EditText passwordField = null;

	// パスワード種別に応じた表示メッセージのマップ
	public final static PasswordTypeMap messageIds = new PasswordTypeMap();
	// パスワード種別に応じた最大桁数のマップ
	public final static PasswordTypeMap lengthLimits = new PasswordTypeMap();
	/**
	 * Type 1 maps to PinAuthenticationMessage01 and 16 characters, type 2 to MyPasswordMessage001
	 * and 4 characters. onStart changes the title and adds a length filter only for types found in
	 * these maps. Type 0, the default when the intent has no type, therefore keeps the layout's
	 * title and has no length limit.
	 */
	static
	{
		messageIds.append(1, R.string.PinAuthenticationMessage01);
		messageIds.append(2, R.string.MyPasswordMessage001);
		lengthLimits.append(1, 16);
		lengthLimits.append(2, 4);
	}

	/** 処理対象ボタンＩＤ */
	final static public int[] buttonIds =
	{
		R.id.MyPasswordButtonOk,				// OKボタン
		R.id.MyPasswordButtonCancel				// キャンセルボタン
	};

	@Override
	public final void onContentReady()
	{
		// OnClickListenerの設定
		JpkiProgressDialog.getInstance().logVerbose("PasswordConfirmActivity::initListener: start");

		// Only OK and Cancel are registered here; onClick also accepts destroy_log_button.
		for (int buttonId : buttonIds)
		{
			findViewById(buttonId).setOnClickListener(this);
		}

		JpkiProgressDialog.getInstance().logVerbose("PasswordConfirmActivity::initListener: end");
	}

	/**
	 * このアクティビティーのキーイベントを処理するようにしています。
	 */
	@Override
	public final boolean dispatchKeyEvent(KeyEvent event)
	{
		int keyCode = JpkiUtil.getKeyCodeLogged("PasswordConfirmActivity::dispatchKeyEvent: start", event);
		JpkiProgressDialog.getInstance().logInfo("PasswordConfirmActivity::dispatchKeyEvent: keyCode :" + keyCode, 3);
		int keyAction = event.getAction();
		JpkiUtil.logInt("PasswordConfirmActivity::dispatchKeyEvent: keyAction :", keyAction, JpkiProgressDialog.getInstance(), 3);

		// 「戻る」ボタン押下の場合
		if (keyCode == KeyEvent.KEYCODE_BACK && keyAction == KeyEvent.ACTION_UP) {
			// Back is consumed on ACTION_UP only and finishes with 2, the same code that Cancel
			// uses.
			finishActivity(TransitionType.DOWN, 2);
			JpkiProgressDialog.getInstance().logVerbose("PasswordConfirmActivity::dispatchKeyEvent: end");
			return true;
		}

		JpkiProgressDialog.getInstance().logVerbose("PasswordConfirmActivity::dispatchKeyEvent: end");
		return super.dispatchKeyEvent(event);
	}

	/**
	 * パスワード種別に応じた入力タイプを設定します。
	 * パスワード種別が1の場合は英字、それ以外は数字の入力タイプとします。
	 * チェックボックスの状態により入力文字の表示有無も切り替える。
	 * 
	 * param passwordType
	 * 				パスワード種別
	 * param withCharacter
	 * 				入力文字の表示有無フラグ
	 */
	public final void setEditTextInputType(final int passwordType, final boolean withCharacter)
	{
		// The parameter shadows the field of the same name. Type 1 gets text input with all-caps
		// capitalisation, and any other type gets number input. withCharacter picks the visible
		// variant, otherwise the masked one: type 2 unchecked gives TYPE_CLASS_NUMBER with
		// TYPE_NUMBER_VARIATION_PASSWORD. passwordField must already be set, which onStart does
		// before calling this.
		JpkiProgressDialog.getInstance().logVerbose("PasswordConfirmActivity::setEditTextInputType: start");
		int inputType;
		// パスワード種別が1の場合
		if (passwordType == 1)
		{
			// 入力文字を表示する
			if (withCharacter)
			{
				inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS;
			}
			// '*'表示
			else
			{
				inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS;
			}
		}
		// それ以外の場合
		else
		{
			// 入力文字を表示する
			if (withCharacter)
			{
				inputType = InputType.TYPE_CLASS_NUMBER;
			}
			// '*'表示
			else
			{
				inputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD;
			}
		}
		JpkiUtil.logInt("PasswordConfirmActivity::setEditTextInputType: inputType:", inputType, JpkiProgressDialog.getInstance(), 3);
		passwordField.setInputType(inputType);
		// カーソルを末尾に移動する
		passwordField.setSelection(passwordField.getText().length());

		JpkiProgressDialog.getInstance().logVerbose("PasswordConfirmActivity::setEditTextInputType: end");
	}

	/**
	 * チェックボックスを設定します
	 */
	public void onCheckboxClicked(final View viewClicked)
	{
		if (JpkiUtil.getViewId(viewClicked, "PasswordConfirmActivity::onCheckboxClicked: start") == R.id.MyPasswordButtonCheckBoxTenki)
		{
			boolean checked = ((CheckBox)viewClicked).isChecked();
			JpkiProgressDialog.getInstance().logInfo("PasswordConfirmActivity::onCheckboxClicked: isChecked: " + checked, 3);
			// Passes the passwordType field set in onCreate, so toggling keeps the text-or-number
			// choice and only switches masking.
			setEditTextInputType(passwordType, checked);
		}

		JpkiProgressDialog.getInstance().logVerbose("PasswordConfirmActivity::onCheckboxClicked: end");
	}

	@Override
	public void onClick(
		View v)
	{
		super.onClick(v);
		final int viewId = JpkiUtil.getViewId(v, "PasswordConfirmActivity::onClick: start");
		JpkiUtil.logInt("PasswordConfirmActivity::onClick view ID : ", viewId, JpkiProgressDialog.getInstance(), 3);
		// 「OK」ボタン押下の場合
		if (viewId == R.id.MyPasswordButtonOk)
		{
			// パスワード確認処理の開始
			JpkiProgressDialog.getInstance().logVerbose("PasswordConfirmActivity::startLogin: start");

			// 入力値取得
			final EditText editTextPassword = (EditText)findViewById(R.id.MyPasswordEditTextPassword);
			// The live Editable is kept so it can be cleared once its contents have been copied
			// for the loader.
			final Editable password = editTextPassword.getText();

			//プログレスダイアログの初期化
			progressDialog = new JpkiProgressDialog(3);
			//プログレスダイアログの表示
			progressDialog.setSilentMessage();
			// The dialog is created only on this OK path, which is why onLoadFinished checks
			// progressDialog for null before dismissing it.
			progressDialog.show2(PasswordConfirmActivity.this, getResources().getString(R.string.PasswordCheckMessage01));

			// ローダーにパスワードを設定する
			char[] passwordChars = password.toString().toCharArray();
			JpkiProgressDialog.getInstance().logVerbose("PasswordConfirmAsyncTaskLoader::setPassword: start");
			// The char array is assigned straight to the loader's field. The log line that follows
			// writes a fixed mask, never the characters.
			loader.password = passwordChars;
			JpkiProgressDialog.getInstance().logInfo("PasswordConfirmAsyncTaskLoader::setPassword: password:********", 5);
			JpkiProgressDialog.getInstance().logVerbose("PasswordConfirmAsyncTaskLoader::setPassword: end");
			// forceLoad starts the check even if the loader already delivered a result, and the
			// field is emptied right after while the check runs. The outcome arrives through
			// onLoadFinished.
			loader.forceLoad();
			// 入力値をクリアする
			password.clear();

			JpkiProgressDialog.getInstance().logVerbose("PasswordConfirmActivity::startLogin: end");
		}
		// 「キャンセル」または「戻る」ボタン押下の場合
		else if (viewId == R.id.MyPasswordButtonCancel ||
			viewId == R.id.destroy_log_button)
		{
			// 終了処理
			finishActivity(TransitionType.DOWN, 2);
		}

		JpkiProgressDialog.getInstance().logVerbose("PasswordConfirmActivity::onClick: end");
	}

	@Override
	public final void onCreate(
		Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		JpkiProgressDialog.getInstance().logVerbose("PasswordConfirmActivity::onCreate: start");
		setContentView(R.layout.activity_mkpf_password);
		Intent intent = getIntent();

		// initLoader calls onCreateLoader here when no loader with id 0 exists; otherwise the
		// existing loader is returned. passwordType and loader are set here before onStart and
		// onClick use them.
		loader = (PasswordConfirmAsyncTaskLoader) getLoaderManager().initLoader(0, intent.getExtras(), this);
		// Read again from the intent because onCreateLoader, which also sets it, runs only when no
		// loader with id 0 exists yet; a missing extra gives 0.
		passwordType = intent.getIntExtra("passwordType", 0);

		JpkiProgressDialog.getInstance().logVerbose("PasswordConfirmActivity::onCreate: end");
	}

	/**
	 * The bundle is the intent's extras, passed through initLoader. passType is 2 only for type 2;
	 * every other value becomes 1, so type 1 gives 1 and a missing type (0) also gives 1.
	 */
	@SuppressWarnings("rawtypes")
	@Override
	public final Loader onCreateLoader(
		int arg0,
		Bundle intentBundle)
	{
		JpkiProgressDialog.getInstance().logVerbose("PasswordConfirmActivity::onCreateLoader: start");

		// 生成処理のパラメータを設定する
		passwordType = intentBundle.getInt("passwordType", 0);
		JpkiProgressDialog.getInstance().logInfo("PasswordConfirmActivity::onCreateLoader: passwordType:" + passwordType, 3);
		int passType;
		if (passwordType == 2) {
			passType = 2;
		} else {
			passType = 1;
		}
		JpkiProgressDialog.getInstance().logInfo("PasswordConfirmActivity::onCreateLoader: passType:" + passType, 3);

		// ローダーを生成後、パラメータを設定する
		loader = new PasswordConfirmAsyncTaskLoader(this.getBaseContext());
		// No password is set until OK is pressed; onClick fills it in just before forceLoad.
		loader.password = null;
		loader.passType = passType;

		JpkiProgressDialog.getInstance().logVerbose("PasswordConfirmActivity::onCreateLoader: end");

		// The same object is kept in loader and returned to the LoaderManager, so initLoader in
		// onCreate hands back this instance.
		return loader;
	}

	@Override
	public final void onLoadFinished(
		final Loader arg0, 
		final Boolean result)
	{
		JpkiProgressDialog.getInstance().logVerbose("PasswordConfirmActivity::onLoadFinished: start");

		//プログレスダイアログの破棄
		if (progressDialog != null)
		{
			progressDialog.dismiss2();
		}

		// true finishes with 0 and false with 1; in both cases the dialog has already been
		// dismissed above.
		if (result.booleanValue()) {
			finishActivity(TransitionType.DOWN, 0);
		} else {
			finishActivity(TransitionType.DOWN, 1);
		}

		JpkiProgressDialog.getInstance().logVerbose("PasswordConfirmActivity::onLoadFinished: end");
	}

	@Override
	public final void onLoaderReset(
		final Loader arg0)
	{
		// No data from the loader is held by this activity, so a reset only writes trace entries.
		JpkiUtil.logPair("PasswordConfirmActivity::onLoaderReset: start", "PasswordConfirmActivity::onLoaderReset: end");	// トレースログ出力
	}

	@Override
	public final void onStart()
	{
		super.onStart();
		JpkiProgressDialog.getInstance().logVerbose("PasswordConfirmActivity::onStart: start");

		// パスワード入力欄
		passwordField = (EditText)findViewById(R.id.MyPasswordEditTextPassword);

		// テキストViewと入力Viewの制御
		int passwordType;
		int key;
		// The local copy shadows the field and is reassigned from it before each of the three
		// steps below; its value does not change between them.
		passwordType = this.passwordType;

		// テキストViewの制御
		key = passwordType;
		JpkiProgressDialog.getInstance().logVerbose("PasswordConfirmActivity::setMessage: start");
		TextView textView = (TextView)findViewById(R.id.MyPasswordTextViewTitle);
		// Only types present in messageIds change the title; type 1, for example, shows
		// PinAuthenticationMessage01.
		if (messageIds.indexOfKey(key) >= 0) {
			// パスワード種別に応じたメッセージを設定する
			int textID = messageIds.get(key);
			JpkiUtil.logInt("PasswordConfirmActivity::setMessage: textID: ", textID, JpkiProgressDialog.getInstance(), 3);
			textView.setText(textID);
		}
		JpkiProgressDialog.getInstance().logVerbose("PasswordConfirmActivity::setMessage: end");

		// 入力Viewの制御
		passwordType = this.passwordType;
		JpkiProgressDialog.getInstance().logVerbose("PasswordConfirmActivity::setEditText: start");
		if (lengthLimits.indexOfKey(passwordType) >= 0) {
			// パスワードの桁数を制限する
			int length = lengthLimits.get(passwordType);
			JpkiProgressDialog.getInstance().logInfo("PasswordConfirmActivity::setEditText: length: " + length, 3);

			InputFilter[] filterArray = new InputFilter[1];
			// Any existing filters are replaced by this single LengthFilter: 16 characters for
			// type 1, 4 for type 2.
			filterArray[0] = new InputFilter.LengthFilter( length );
			passwordField.setFilters(filterArray);
		}
		JpkiProgressDialog.getInstance().logVerbose("PasswordConfirmActivity::setEditText: end");

		// チェックボックス制御（デフォルト未チェック）
		passwordType = this.passwordType;
		JpkiProgressDialog.getInstance().logVerbose("PasswordConfirmActivity::setCheckBox: start");
		CheckBox checkBox = (CheckBox) findViewById(R.id.MyPasswordButtonCheckBoxTenki);

		// 初期状態は未チェック（'*'表示）とする
		boolean withCharacter = false;
		// Every onStart resets the checkbox to unchecked and reapplies the masked input type, so
		// the characters are hidden again when the screen comes back to the foreground.
		checkBox.setChecked(withCharacter);
		setEditTextInputType(passwordType, withCharacter);
		JpkiProgressDialog.getInstance().logVerbose("PasswordConfirmActivity::setCheckBox: end");

		JpkiProgressDialog.getInstance().logVerbose("PasswordConfirmActivity::onStart: end");
	}

	@Override
	public final void onStop()
	{
		// super.onStop runs first; the stopLoading call that follows relies on loader having been
		// assigned in onCreate.
		super.onStop();
		JpkiProgressDialog.getInstance().logVerbose("PasswordConfirmActivity::onStop: start");

		// ローダーの実行を中止する
		loader.stopLoading();
		JpkiProgressDialog.getInstance().logVerbose("PasswordConfirmActivity::onStop: end");

	}
}
