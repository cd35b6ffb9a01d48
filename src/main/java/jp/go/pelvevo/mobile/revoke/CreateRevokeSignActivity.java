/*
 * Gathers what a revocation request needs, then opens RevokeSignActivity. The chain runs through
 * onActivityResult: request 11 opens JPKIIntentActivity with request code 2. The certificate from
 * that step is sent back with request code 3, and the returned name, gender, birth date and
 * address are kept in fields. Request 12 then bundles these fields with certData and certType.
 * Failed steps keep their result extras in resultExtras, and the later request 20 or 13 branch
 * reads them.
 */
package jp.go.pelvevo.mobile.revoke;

import app.nfc.JpkiUtil;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.media.session.a_2;
import android.view.KeyEvent;
import android.view.View;

import jp.go.pelvevo.mobile.intent.JPKIIntentActivity;

import app.log.JpkiProgressDialog;

import app.ui.CommonDialogFragment;
import app.ui.TransitionType;
import app.ui.JpkiBaseActivity;
import app.ui.JpkiException;
import jp.go.pelvevo.mobile.R;

/**
 * The public fields are shared state between separate onActivityResult calls; each step of the
 * chain writes the fields that a later step reads.
 */
public class CreateRevokeSignActivity extends JpkiBaseActivity {

    /** 氏名 */
    public String name;
    /** 性別 */
    public String gender;
    /** 生年月日 */
    public String birthDate;
    /** 住所 */
    public String address;
    /** 取得した証明書 */
    public byte[] certData;
    /** 証明書種別 */
    public int certType;

    /** エラー時の結果データ */
    public Bundle resultExtras;

    public CreateRevokeSignActivity() {
        super(R.string.create_revoke_sign_title, 6);
    }

    @Override
    public final void onContentReady() {
        JpkiProgressDialog.getInstance().logVerbose("CreateRevokeSignActivity::initListener: start");

        // ボタンにリスナーを設定
        findViewById(R.id.button_bottom).setOnClickListener(this);
        // Only the two bottom buttons are registered here; onClick also handles
        // app_information_button and help_button.
        findViewById(R.id.button_cancel).setOnClickListener(this);

        JpkiProgressDialog.getInstance().logVerbose("CreateRevokeSignActivity::initListener: end");
    }


    @Override
    public final boolean dispatchKeyEvent( final KeyEvent event ) {
        final int keyCode = JpkiUtil.getKeyCodeLogged("CreateRevokeSignActivity::dispatchKeyEvent: start", event);
        JpkiUtil.logInt( "CreateRevokeSignActivity::dispatchKeyEvent: keyCode :", keyCode, JpkiProgressDialog.getInstance(), 3 );

        if( keyCode == android.view.KeyEvent.KEYCODE_BACK ) {
            // On the Back key release, the screen finishes with code 2, the same code the app
            // information button uses; cancelling through the dialog finishes with 0.
            if( KeyEvent.ACTION_UP == event.getAction() ) {
                // アクティビティ終了
                finishActivity( TransitionType.NONE, 2 );
                JpkiProgressDialog.getInstance().logVerbose( "CreateRevokeSignActivity::dispatchKeyEvent: end" );
                return true;
            }
        }
        JpkiProgressDialog.getInstance().logVerbose( "CreateRevokeSignActivity::dispatchKeyEvent: end" );
        return super.dispatchKeyEvent( event );
    }

    @Override
    public final void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult( requestCode, resultCode, data );
        // ログ
        JpkiUtil.logAndGetLogger( "CreateRevokeSignActivity::onActivityResult: start" )
                .logInfo( "activityResult resultCode :" + String.valueOf( resultCode ) + ", requestCode :" + String.valueOf( requestCode ), 3 );

        // Result code 0 is success for every request; any other code goes to the error branches
        // further down.
        if( resultCode == 0 ) {
            TransitionType nextTransitionType =  TransitionType.NONE;
            switch( requestCode ) {
                // Request 1 is RevokeSignActivity returning, so this screen finishes with code 0.
                case 1:
                    // アクティビティ終了
                    finishActivity( nextTransitionType, 0 );
                    break;
                case 2: {
                    // 証明書を取得したので、証明書から属性を読み取る
                    certData = data.getByteArrayExtra( "p_cert" );
                    Bundle bundle = new Bundle();
                    bundle.putInt( "command_type", 16789506 );
                    bundle.putByteArray( "cert", certData );
                    moveNextActivityWithBundle( JPKIIntentActivity.class, nextTransitionType, 3, bundle );
                    break;
                }
                case 3:
                    // 属性を取得
                    address = data.getStringExtra( "address" ); // 住所
                    birthDate = data.getStringExtra( "date_of_birth" ); // 生年月日
                    gender = data.getStringExtra( "gender" ); // 性別
                    name = data.getStringExtra( "name" ); // 氏名
                    // The number 12 matches the case 12 branch below, which uses the attributes
                    // just stored.
                    a_2.endIntentCommand( 12 );
                    break;
                // Request 9 is the code given to the cancel dialog; the screen closes only when
                // that dialog returns true under "result".
                case 9:
                    if( data.getBooleanExtra( "result", false ) ) {
                        // アクティビティ終了
                        finishActivity( nextTransitionType, 0 );
                    }
                    break;
                case 20: {
                    // 保存した結果データからエラーを表示
                    int savedRequestCode = resultExtras.getInt( "requestCode", 0 );
                    int errCode = resultExtras.getInt( "err_code", 91 );
                    int detail = resultExtras.getInt( "detail_code", 1 );
                    // Picks the message from the request that failed. For a saved 2 or 3 it gives
                    // code 49 with failed_load_cert; for 11 it gives code 80 with
                    // failed_view_cert_init_intent; any other request gives null. Example: request
                    // 3 fails with no extras, so the exception is (49, 91, 1).
                    showErrorDialog( savedRequestCode != 2 && savedRequestCode != 3
                            ? ( savedRequestCode != 11 ? null : new JpkiException( 80, errCode, detail, getString( R.string.failed_view_cert_init_intent ) ) )
                            : new JpkiException( 49, errCode, detail, getString( R.string.failed_load_cert ) ) );
                    break;
                }
                // The first step of the chain; its request code 2 leads to the certificate branch
                // above.
                case 11: {
                    Bundle bundle = new Bundle();
                    bundle.putInt( "command_type", 16785410 );
                    moveNextActivityWithBundle( JPKIIntentActivity.class, nextTransitionType, 2, bundle );
                    break;
                }
                // Uses the name, birthDate, gender, address and certData set by requests 2 and 3,
                // and the certType set in onCreate. If those steps did not complete, the fields
                // here are null.
                case 12: {
                    // 失効申請画面へ
                    Bundle bundle = new Bundle();
                    bundle.putString( "address", address );
                    bundle.putString( "birth", a_2.getStrDateOfBirth( birthDate ) );
                    bundle.putString( "gender", a_2.getStrGender( gender ) );
                    bundle.putString( "name", name );
                    bundle.putByteArray( "certData", certData );
                    bundle.putInt( "certType", certType );
                    moveNextActivityWithBundle( RevokeSignActivity.class, nextTransitionType, 1, bundle );
                    break;
                }
                // Passes the saved extras of the failed step back to the caller with code 1,
                // instead of showing a dialog here.
                case 13:
                    finishActivityWithBundle( nextTransitionType, 1, resultExtras );
                    break;
                default:
                    break;
            }
        } else if( requestCode != 2 && requestCode != 3 && requestCode != 11 ) {
            // A failure from any request outside 2, 3 and 11 gets the fixed exception (49, 91, 2)
            // and none of the returned data is read.
            showErrorDialog( new JpkiException( 49, 91, 2, getString( R.string.failed_load_cert ) ) );
        } else {
            // 結果データを保存して後続処理へ
            resultExtras = new Bundle();
            // The saved extras are tagged with the failing request code, which the case 20 branch
            // reads to choose its message.
            resultExtras = data.getExtras();
            resultExtras.putInt( "requestCode", requestCode );
            // Result code 1 leads to the 13 path, which hands the extras back to the caller. Every
            // other non-zero code leads to the 20 path, which shows an error here.
            if( resultCode == 1 ) {
                a_2.endIntentCommand( 13 );
            } else {
                a_2.endIntentCommand( 20 );
            }
        }
        JpkiProgressDialog.getInstance().logVerbose( "CreateRevokeSignActivity::onActivityResult: end" );
    }

    @Override
    public void onClick( final View view ) {
        super.onClick( view );
        final int viewId = JpkiUtil.getViewId(view, "CreateRevokeSignActivity::onClick: start");
        JpkiUtil.logInt("CreateRevokeSignActivity::onClick view ID :", viewId, JpkiProgressDialog.getInstance(), 3);

        if( viewId == R.id.button_bottom ) {	// 失効申請書作成ボタン
            // The main button only calls a_2.startIntentCommand(); the rest of the flow continues
            // in onActivityResult.
            a_2.startIntentCommand();

        } else if( viewId == R.id.button_cancel ) {	// やめるボタン
            // やめるダイアログ
            CommonDialogFragment.newInstance( getString( R.string.dialog_stop_procedure ), 9 ).show( getFragmentManager(), "CANCEL" );

        } else if (viewId == R.id.app_information_button) {
            // アクティビティ終了
            finishActivity( TransitionType.NONE, 2 );

        } else if (viewId == R.id.help_button) {
            // ヘルプボタン
            openOnlineHelp("revoke");
        }

        JpkiProgressDialog.getInstance().logVerbose("CreateRevokeSignActivity::onClick: end");
    }

    @Override
    public final void onCreate( final Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        JpkiProgressDialog.getInstance().logVerbose( "CreateRevokeSignActivity::onCreate: start" );

        // certType is fixed to 1 here; the request 12 bundle passes it on unchanged.
        setContentView( R.layout.create_revoke_sign );
        // 証明書種別を設定する
        certType = 1;

        JpkiProgressDialog.getInstance().logVerbose( "CreateRevokeSignActivity::onCreate: end" );
    }
}
