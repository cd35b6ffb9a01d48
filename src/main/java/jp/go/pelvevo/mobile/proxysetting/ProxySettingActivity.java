/*
 * Lets the user enter proxy host, port, user ID and password, then checks them and saves them
 * through JPKIPropertyFileManager. onCreate fills the fields either from the saved settings or,
 * when the activity is recreated, from the values that onSaveInstanceState put in the Bundle.
 * onClick toggles password visibility or checks and saves the input. A blank form is saved as a
 * cleared configuration. After any save, ProxySettingResultActivity is opened with request code 2,
 * and onActivityResult finishes this screen when that request returns.
 */
package jp.go.pelvevo.mobile.proxysetting;

import app.nfc.JpkiUtil;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import jp.go.pelvevo.mobile.utility.JPKIPropertyFileManager;

import java.util.Locale;

import app.log.JpkiProgressDialog;

import app.ui.CommonDialogFragment;
import app.ui.TransitionType;
import app.ui.JpkiBaseActivity;
import app.ui.JpkiException;
import jp.go.pelvevo.mobile.R;

/**
 * プロキシ詳細設定画面。
 */
public class ProxySettingActivity extends JpkiBaseActivity {

	/** 各入力欄：プロキシのホスト */
	public EditText hostInput = null;

	/** 各入力欄：プロキシのポート */
	public EditText portInput = null;

	/** 各入力欄：ユーザーID */
	public EditText userInput = null;

	/** 各入力欄：パスワード */
	public EditText passwordInput = null;

	/** 各ボタン */
	public final int[] buttonIds = {
		R.id.proxy_show_password,	// パスワード表示チェックボックス
		R.id.proxy_setting_set,	// 設定ボタン
		R.id.proxy_setting_cancel	// キャンセルボタン
	};

	public ProxySettingActivity() {
		super(R.string.proxy_setting_title, 6);
	}

	@Override
	public final void onContentReady() {
		JpkiProgressDialog.getInstance().logVerbose("ProxySettingActivity::initListener: start");

		// ボタンにリスナーを設定
		for (int buttonId : buttonIds) {
			// Registers this activity as the click listener for each id in buttonIds, so all three
			// controls arrive in onClick.
			findViewById(buttonId).setOnClickListener(this);
		}

		JpkiProgressDialog.getInstance().logVerbose("ProxySettingActivity::initListener: end");
	}

	@Override
	public final boolean dispatchKeyEvent(KeyEvent event) {
		int keyCode = JpkiUtil.getKeyCodeLogged( "ProxySettingActivity::dispatchKeyEvent: start", event );
		JpkiUtil.logInt( "ProxySettingActivity::dispatchKeyEvent: keyCode :", keyCode, JpkiProgressDialog.getInstance(), 3 );
		if(keyCode == android.view.KeyEvent.KEYCODE_BACK){
			// Only the key release is consumed and finishes the screen; the key press and every
			// other key go on to the default dispatch.
			if(KeyEvent.ACTION_UP == event.getAction()) {
				// アクティビティ終了
				finishActivity(TransitionType.NONE, -1);
				JpkiProgressDialog.getInstance().logVerbose("ProxySettingActivity::dispatchKeyEvent: end");
				return true;
			}
		}
		JpkiProgressDialog.getInstance().logVerbose( "ProxySettingActivity::dispatchKeyEvent: end" );
		return super.dispatchKeyEvent( event );
	}

	@Override
	public final void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// ログ
		JpkiUtil.logAndGetLogger( "ProxySettingActivity::onActivityResult: start" )
				.logInfo( "activityResult resultCode :" + String.valueOf( resultCode ) + ", requestCode :" + String.valueOf( requestCode ), 3 );

		super.onActivityResult( requestCode, resultCode, data );
		TransitionType nextTransitionType =  TransitionType.NONE;

		// The result code is never checked; the request code alone picks the branch.
		switch( requestCode ) {
		// Request code 1 is the same number given to the "host required" dialog in onClick.
		case 1:
			// プロキシ設定をクリアして保存
			JPKIPropertyFileManager.getInstance().setProxyHost("");
			// Port 0 stands for "no port"; onCreate leaves the port field empty when it reads 0
			// back.
			JPKIPropertyFileManager.getInstance().setProxyPort(0);
			JPKIPropertyFileManager.getInstance().setProxyUser("");
			JPKIPropertyFileManager.getInstance().setProxyPassword("");
			JPKIPropertyFileManager.getInstance().writeFile( this );
			// 結果画面へ
			moveNextActivity( ProxySettingResultActivity.class, nextTransitionType, 2 );
			break;
		// Request code 2 is the one used each time ProxySettingResultActivity is opened, so
		// returning from the result screen also closes this one.
		case 2:
			// 結果画面から戻ったら終了
			finishActivity( nextTransitionType, -1 );
			break;
		default:
			break;
		}

		JpkiProgressDialog.getInstance().logVerbose( "ProxySettingActivity::onActivityResult: end" );
	}

	@Override
	public void onClick( final View view ) {
		super.onClick( view );
		final int viewId = JpkiUtil.getViewId(view, "ProxySettingActivity::onClick: start");
		JpkiUtil.logInt("ProxySettingActivity::onClick view ID :", viewId, JpkiProgressDialog.getInstance(), 3);

		// The checkbox state is read after the click, so checked means the password is now shown
		// as plain text.
		if(viewId == R.id.proxy_show_password) {

			// 表示切替
			if (((CheckBox) findViewById( R.id.proxy_show_password )).isChecked()) {
				this.passwordInput.setInputType(
					InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD |
					InputType.TYPE_CLASS_TEXT);
			} else {
				this.passwordInput.setInputType(
					InputType.TYPE_TEXT_VARIATION_PASSWORD |
					InputType.TYPE_CLASS_TEXT);
			}
			// Changing the input type can move the caret, so it is placed back at the end of the
			// current text.
			this.passwordInput.setSelection(this.passwordInput.getText().length());

		} else {

			final TransitionType nextTransitionType =  TransitionType.NONE;

			if(viewId == R.id.proxy_setting_set) {
				// 設定ボタン押下
				int proxyPort = -1;
				// The inner try turns a bad port number into a JpkiException, so the outer catch
				// shows every validation failure through the same showErrorDialog call.
				try {
					try {
						// プロキシのホスト
						String host = hostInput.getText().toString();

						// プロキシのポート
						String port = portInput.getText().toString();

						// ユーザーID
						String userID = userInput.getText().toString();

						// パスワード
						String password = passwordInput.getText().toString();

						// The port is parsed before the host is checked. With an empty host and a
						// port of "80a", the user gets the number error rather than the
						// host-required dialog. A port such as "99999999999" overflows int and
						// also throws NumberFormatException.
						if(!port.isEmpty()){
							proxyPort = Integer.parseInt( port );
						}

						// Without a host, only a form that is blank in every field is accepted,
						// and it is saved as a cleared configuration.
						if(host.isEmpty()) {
							// 未入力
							if(port.isEmpty() && userID.isEmpty() && password.isEmpty()) {
								// 何も入力していない：プロキシ設定をクリアして保存
								JPKIPropertyFileManager.getInstance().setProxyHost("");
								JPKIPropertyFileManager.getInstance().setProxyPort(0);
								JPKIPropertyFileManager.getInstance().setProxyUser("");
								JPKIPropertyFileManager.getInstance().setProxyPassword("");
								JPKIPropertyFileManager.getInstance().writeFile( this );
								// 結果画面へ
								moveNextActivity( ProxySettingResultActivity.class, nextTransitionType, 2 );

							} else {
								// プロキシのホストが未入力
								String dialogMsg = currentActivity.getResources().getString(R.string.proxy_host_required);

								// Shown when the host is empty but any other field has text, for
								// example port "8080" with no host; nothing is saved.
								CommonDialogFragment.newInstance( dialogMsg, 1 ).show( getFragmentManager(), "PROXY_SETTING" );
							}

						} else {
							// ポートが未入力または1～65535の範囲外ならばエラー
							if(proxyPort < 1 || 65535 < proxyPort) {
								// proxyPort stays -1 when the port field is empty. So "" fails
								// this check, as do "0" and "-5" and "70000", while "8080" passes.
								throw new JpkiException( 14, 26, 1,
										currentActivity.getResources().getString(R.string.exception_proxy_value_port) );
							}

							// The user ID and the password must be both filled or both empty.
							// "user" with no password is rejected, and so is the reverse.
							if( (userID.isEmpty() && !password.isEmpty() )
									|| (!userID.isEmpty() && password.isEmpty()) ){
								// ユーザーIDとパスワードの片方だけが入力されている
								throw new JpkiException( 15, 26, 2,
										currentActivity.getResources().getString(R.string.exception_proxy_value_user_or_pass) );

							}
							// プロキシ設定値を保存する
							JPKIPropertyFileManager.getInstance().setProxyHost(host);
							// These steps are reached only after every check has passed, so a
							// failed check never leaves a partial write in the property file.
							JPKIPropertyFileManager.getInstance().setProxyPort(proxyPort);
							JPKIPropertyFileManager.getInstance().setProxyUser(userID);
							JPKIPropertyFileManager.getInstance().setProxyPassword(password);
							JPKIPropertyFileManager.getInstance().writeFile( this );
							// 結果画面へ
							moveNextActivity( ProxySettingResultActivity.class, nextTransitionType, 2 );

						}

					} catch(NumberFormatException ex) {
						// Wrapped so that the outer catch handles it; the exception codes differ
						// from those of the range error only in the last argument.
						throw new JpkiException( 14, 26, 3, ex );
					}
				} catch(JpkiException ex) {
					// Errors only show a dialog; the screen stays open with the user's input
					// unchanged.
					showErrorDialog( ex );
				}

			} else {

				// The cancel button and the app information button both finish with the same
				// arguments, and neither saves anything.
				if(viewId == R.id.proxy_setting_cancel) {
					// キャンセルボタン押下
					finishActivity( nextTransitionType, -1 );

				} else if (viewId == R.id.app_information_button) {
					// 戻るボタン押下
					finishActivity( nextTransitionType, -1 );

				} else if( viewId == R.id.help_button ) {
					// ヘルプボタン
					openOnlineHelp("proxy");
				}
			}
		}
		JpkiProgressDialog.getInstance().logVerbose("ProxySettingActivity::onClick: end");
	}

	@Override
	public final void onCreate( final Bundle savedInstanceState ) {
		JpkiProgressDialog.getInstance().logVerbose( "ProxySettingActivity::onCreate: start" );

		super.onCreate( savedInstanceState );
		// The layout must be set before the findViewById calls below, or they find no fields.
		setContentView( R.layout.proxy_setting );

		// 各入力欄を取得
		hostInput = (EditText) findViewById( R.id.proxy_host );
		portInput = (EditText) findViewById( R.id.proxy_port );
		userInput = (EditText) findViewById( R.id.proxy_user );
		passwordInput = (EditText) findViewById( R.id.proxy_password );

		// A null Bundle means a fresh start, so the saved settings are shown. Otherwise the user's
		// unsaved edits are restored from the state saved by onSaveInstanceState.
		if( null == savedInstanceState ) {
			// 入力欄に保存済みの設定値を入力
			hostInput.setText( JPKIPropertyFileManager.getInstance().getProxyHost() );
			if( 0 != JPKIPropertyFileManager.getInstance().getProxyPort() ) {
				// Locale.JAPAN fixes the digit format so that the text parses back with
				// Integer.parseInt in onClick.
				portInput.setText( String.format( Locale.JAPAN, "%d", JPKIPropertyFileManager.getInstance().getProxyPort() ) );
			}
			userInput.setText( JPKIPropertyFileManager.getInstance().getProxyUser() );
			passwordInput.setText( JPKIPropertyFileManager.getInstance().getProxyPassword() );

		} else {
			// 一時保存したEditTextの値を復元
			String savedProxyHost =  savedInstanceState.getString( "PROXY_HOST" );
			String savedProxyPort = savedInstanceState.getString( "PROXY_PORT" );
			String savedProxyUser = savedInstanceState.getString( "PROXY_USER" );
			String savedProxyPassword = savedInstanceState.getString( "PROXY_PASSWORD" );
			// Each key is checked for null separately, so a missing key leaves that field empty
			// without affecting the others.
			if( null != savedProxyHost ) {
				hostInput.setText( savedProxyHost );
			}
			if( null != savedProxyPort ) {
				portInput.setText( savedProxyPort );
			}
			if( null != savedProxyUser ) {
				userInput.setText( savedProxyUser );
			}
			if( null != savedProxyPassword ) {
				passwordInput.setText( savedProxyPassword );
			}
		}
		JpkiProgressDialog.getInstance().logVerbose( "ProxySettingActivity::onCreate: end" );
	}

	@Override
	public final void onSaveInstanceState( final Bundle outState ) {
		super.onSaveInstanceState( outState );
		JpkiProgressDialog.getInstance().logVerbose( "ProxySettingActivity::onSaveInstanceState: start" );
		// 入力欄の現在の値を一時保存
		outState.putString( "PROXY_HOST", hostInput.getText().toString() );
		outState.putString( "PROXY_PORT", portInput.getText().toString() );
		outState.putString( "PROXY_USER", userInput.getText().toString() );
		outState.putString( "PROXY_PASSWORD", passwordInput.getText().toString() );

		JpkiProgressDialog.getInstance().logVerbose( "ProxySettingActivity::onSaveInstanceState: end" );
	}
}
