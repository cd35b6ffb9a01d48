/*
 * Starts revoking a certificate on an IC card. The main button opens JPKIGetCertTypeActivity with
 * request code 1, and the chosen type decides the path. Type 1 goes to CreateRevokeSignActivity,
 * and type 2 goes through the request 11 → 4 → 12 chain to RevokeAuthActivity. The certificate and
 * its type are kept in fields between onActivityResult calls. A failure in the chain is saved in
 * resultExtras and shown later by the request 20 branch.
 */
package jp.go.pelvevo.mobile.revoke;

import app.nfc.JpkiUtil;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.media.session.a_2;
import android.view.KeyEvent;
import android.view.View;

import jp.go.pelvevo.mobile.intent.JPKIIntentActivity;
import jp.go.pelvevo.mobile.utility.JPKIGetCertTypeActivity;

import app.log.JpkiProgressDialog;

import app.ui.CommonDialogFragment;
import app.ui.TransitionType;
import app.ui.JpkiBaseActivity;
import app.ui.JpkiException;
import jp.go.pelvevo.mobile.R;

/**
 * ICカードの失効に関する画面。
 */
public class ICCardSetOrderActivity extends JpkiBaseActivity {

	/** 取得した証明書 */
	public byte[] certData;
	/** 取得した証明書種別 */
	public int certType;

	/** エラー時の結果データ */
	public Bundle resultExtras;

	public ICCardSetOrderActivity() {
		super(R.string.ic_card_set_order_title, 6);
	}

	@Override
	public final void onContentReady() {
		JpkiProgressDialog.getInstance().logVerbose("ICCardSetOrderActivity::initListener: start");

		// ボタンにリスナーを設定
		findViewById(R.id.button_bottom).setOnClickListener(this);
		findViewById(R.id.button_cancel).setOnClickListener(this);

		JpkiProgressDialog.getInstance().logVerbose("ICCardSetOrderActivity::initListener: end");
	}


	@Override
	public final boolean dispatchKeyEvent( final KeyEvent event ) {
		final int keyCode = JpkiUtil.getKeyCodeLogged("ICCardSetOrderActivity::dispatchKeyEvent: start", event);
		JpkiUtil.logInt( "ICCardSetOrderActivity::dispatchKeyEvent: keyCode :", keyCode, JpkiProgressDialog.getInstance(), 3 );

		if( keyCode == android.view.KeyEvent.KEYCODE_BACK ) {
			if( KeyEvent.ACTION_UP == event.getAction() ) {
				// アクティビティ終了
				finishActivity( TransitionType.NONE, 2 );
				JpkiProgressDialog.getInstance().logVerbose( "ICCardSetOrderActivity::dispatchKeyEvent: end" );
				return true;
			}
		}
		JpkiProgressDialog.getInstance().logVerbose( "ICCardSetOrderActivity::dispatchKeyEvent: end" );
		return super.dispatchKeyEvent( event );
	}

	@Override
	public final void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// ログ
		JpkiUtil.logAndGetLogger( "ICCardSetOrderActivity::onActivityResult: start" )
				.logInfo( "activityResult resultCode :" + String.valueOf( resultCode ) + ", requestCode :" + String.valueOf( requestCode ), 3 );

		TransitionType nextTransitionType =  TransitionType.NONE;

		// Result code 2 is handled on its own below. So with result 2, requests 4 and 11 neither
		// save their extras nor show an error.
		if( resultCode == 0 ) {
			switch( requestCode ) {
			case 1:			//	証明書種別選択
				// A missing extra gives 0, which falls into the argument-error branch below.
				certType = data.getIntExtra( "JPKI_SELECTED_CERT_TYPE", 0 );
				JpkiProgressDialog.getInstance().logInfo( "ICCardSetOrderActivity::onActivityResult: mCertType :" + certType, 3 );
				if( certType == 2 ) {
					a_2.startIntentCommand();

				} else if( certType == 1 ) {
					// 失効申請書作成アクティビティへ
					moveNextActivity( CreateRevokeSignActivity.class, nextTransitionType, 2 );

				} else {
					showErrorDialog( new JpkiException( 36, 87, 1, getString( R.string.argment_error ) ) );
				}
				break;
			// Requests 2 and 3 are the return of CreateRevokeSignActivity and RevokeAuthActivity;
			// either one closes this screen with code 0.
			case 2:
			case 3:
				// アクティビティ終了
				finishActivity( nextTransitionType, 0 );
				break;
			case 4:
				certData = data.getByteArrayExtra( "p_cert" );
				// The number 12 matches the case 12 branch, which sends the certData stored just
				// above.
				a_2.endIntentCommand( 12 );
				break;
			// Request 9 is the code given to the cancel dialog; the screen closes only when
			// "result" is true.
			case 9:
				if( data.getBooleanExtra( "result", false ) ) {
					// アクティビティ終了
					finishActivity( nextTransitionType, 0 );
				}
				break;
			case 20: {
				// 保存した結果データからエラーを表示
				int savedRequestCode = resultExtras.getInt( "requestCode", 0 );
				int errCode = resultExtras.getInt( "err_code", 87 );
				int detail = resultExtras.getInt( "detail_code", 2 );
				// A saved request 11 gives code 80 with failed_view_cert_init_intent, and anything
				// else gives 49. Example: request 4 fails with no codes in its extras, so the
				// exception is (49, 87, 2).
				showErrorDialog( savedRequestCode == 11
						? new JpkiException( 80, errCode, detail, getString( R.string.failed_view_cert_init_intent ) )
						: new JpkiException( 49, errCode, detail, getString( R.string.failed_load_cert ) ) );
				break;
			}
			case 11: {
				Bundle bundle = new Bundle();
				bundle.putInt( "command_type", 16781314 );
				bundle.putInt( "internal_flag", 1 );
				// Request code 4 makes the returned certificate arrive in the case 4 branch above.
				moveNextActivityWithBundle( JPKIIntentActivity.class, nextTransitionType, 4, bundle );
				break;
			}
			case 12: {
				Bundle bundle = new Bundle();
				bundle.putByteArray( "certData", certData );
				bundle.putInt( "certType", certType );
				// certType here is the value chosen in the request 1 step, which is 2 on this
				// path.
				moveNextActivityWithBundle( RevokeAuthActivity.class, nextTransitionType, 3, bundle );
				break;
			}
			default:
				break;
			}
		} else if( resultCode == 2 ) {
			// Only a return from the type selection screen that carries revokeDialogCancel equal
			// to 9 closes this screen; other result-2 returns are ignored.
			if( requestCode == 1 && data.getIntExtra( "revokeDialogCancel", 0 ) == 9 ) {
				// アクティビティ終了
				finishActivity( nextTransitionType, 0 );
			}
		} else if( requestCode != 4 && requestCode != 11 ) {
			// Unlike the saved-error path, the codes are read from the returned Intent right away.
			// When the Intent has none, the defaults give (49, 87, 3).
			final int errCode = data.getIntExtra( "err_code", 87 );
			final int detail = data.getIntExtra( "detail_code", 3 );
			showErrorDialog( new JpkiException( 49, errCode, detail, getString( R.string.failed_load_cert ) ) );
		} else {
			// 結果データを保存して後続処理へ
			resultExtras = new Bundle();
			// The saved extras are tagged with the failing request code, 4 or 11, which the case
			// 20 branch reads to choose its message.
			resultExtras = data.getExtras();
			resultExtras.putInt( "requestCode", requestCode );
			a_2.endIntentCommand( 20 );
		}
		JpkiProgressDialog.getInstance().logVerbose( "ICCardSetOrderActivity::onActivityResult: end" );
	}

	@Override
	public void onClick( final View view ) {
		super.onClick( view );
		final int viewId = JpkiUtil.getViewId(view, "ICCardSetOrderActivity::onClick: start");
		JpkiUtil.logInt("ICCardSetOrderActivity::onClick view ID :", viewId, JpkiProgressDialog.getInstance(), 3);

		TransitionType nextTransitionType =  TransitionType.NONE;

		if(viewId == R.id.button_bottom) {
			// 証明書種別選択画面で使用するオプションを設定
			Bundle bundle = new Bundle();
			// These keys set the title, message, button label and caller value that the type
			// selection screen receives.
			bundle.putInt( "JPKI_GET_CERT_TYPE_TITLE", R.string.revoke_select_cert_title );
			bundle.putString( "JPKI_GET_CERT_TYPE_MESSAGE", getString( R.string.revoke_select_cert_message ) );
			bundle.putString( "JPKI_GET_CERT_TYPE_BUTTON", getString( R.string.revoke_button_stop ) );
			bundle.putInt( "JPKI_GET_CERT_TYPE_CALLER_FUNC", 2 );

			moveNextActivityWithBundle( JPKIGetCertTypeActivity.class, nextTransitionType, 1, bundle );

		} else if( viewId == R.id.button_cancel ) {	// やめるボタン
			// やめるダイアログ
			CommonDialogFragment.newInstance( getString( R.string.dialog_stop_procedure ), 9 ).show( getFragmentManager(), "CANCEL" );

		} else if( viewId == R.id.help_button ) {	// ヘルプ
			openOnlineHelp("revoke");

		} else if (viewId == R.id.app_information_button) {
			// アクティビティ終了
			finishActivity( nextTransitionType, 2 );
		}

		JpkiProgressDialog.getInstance().logVerbose("ICCardSetOrderActivity::onClick: end");
	}

	@Override
	public final void onCreate( final Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		JpkiProgressDialog.getInstance().logVerbose( "ICCardSetOrderActivity::onCreate: start" );

		// Only the layout is set; certData, certType and resultExtras are filled later, during
		// onActivityResult.
		setContentView( R.layout.ic_card_set_order );

		JpkiProgressDialog.getInstance().logVerbose( "ICCardSetOrderActivity::onCreate: end" );
	}
}
