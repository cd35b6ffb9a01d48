/*
 * Shows the result screen after a proxy save; the close button, the log button and the Back key
 * each end it. ProxySettingActivity opens it with request code 2 and closes itself in its case 2
 * handler when this screen returns, so both screens close together.
 */
package jp.go.pelvevo.mobile.proxysetting;

import app.nfc.JpkiUtil;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import app.log.JpkiProgressDialog;

import app.ui.TransitionType;
import app.ui.JpkiBaseActivity;
import jp.go.pelvevo.mobile.R;

/**
 * プロキシ設定(結果)画面。
 */
public class ProxySettingResultActivity extends JpkiBaseActivity {

	/** 各ボタン */
	public final int[] buttonIds = {
		R.id.proxy_result_close	// 閉じるボタン
	};

	public ProxySettingResultActivity() {
		super(R.string.proxy_result_title, 4);
	}

	@Override
	public final void onContentReady() {
		JpkiProgressDialog.getInstance().logVerbose("ProxySettingResultActivity::initListener: start");

		// ボタンにリスナーを設定
		for (int buttonId : buttonIds) {
			// Only the close button is registered here; onClick also handles destroy_log_button
			// with the same finish call.
			findViewById(buttonId).setOnClickListener(this);
		}

		JpkiProgressDialog.getInstance().logVerbose("ProxySettingResultActivity::initListener: end");
	}

	@Override
	public final boolean dispatchKeyEvent(KeyEvent event) {
		int keyCode = JpkiUtil.getKeyCodeLogged( "ProxySettingResultActivity::dispatchKeyEvent: start", event );
		JpkiUtil.logInt( "ProxySettingResultActivity::dispatchKeyEvent: keyCode :", keyCode, JpkiProgressDialog.getInstance(), 3 );
		if(keyCode == android.view.KeyEvent.KEYCODE_BACK){
			// Only the Back key release is consumed and ends the screen; every other event goes to
			// the default dispatch.
			if(KeyEvent.ACTION_UP == event.getAction()) {
				// アクティビティ終了
				finishActivity(TransitionType.NONE, -1);
				JpkiProgressDialog.getInstance().logVerbose("ProxySettingResultActivity::dispatchKeyEvent: end");
				return true;
			}
		}
		JpkiProgressDialog.getInstance().logVerbose( "ProxySettingResultActivity::dispatchKeyEvent: end" );
		return super.dispatchKeyEvent( event );
	}

	@Override
	public void onClick( final View view ) {
		super.onClick( view );
		final int viewId = JpkiUtil.getViewId(view, "ProxySettingResultActivity::onClick: start");
		JpkiUtil.logInt("ProxySettingResultActivity::onClick view ID :", viewId, JpkiProgressDialog.getInstance(), 3);

		final TransitionType nextTransitionType =  TransitionType.NONE;

		// Every handled button finishes with the same transition and code, so the caller cannot
		// tell which one was pressed.
		if( viewId == R.id.proxy_result_close ) {	// 閉じるボタン
			// アクティビティ終了
			finishActivity( nextTransitionType, -1 );

		} else if (viewId == R.id.destroy_log_button) {
			// アクティビティ終了
			finishActivity( nextTransitionType, -1 );

		}

		JpkiProgressDialog.getInstance().logVerbose("ProxySettingResultActivity::onClick: end");
	}

	@Override
	public final void onCreate( final Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		// Nothing is read from or written to the saved state, because this screen has no input to
		// restore.
		setContentView( R.layout.proxy_setting_result );
	}
}
