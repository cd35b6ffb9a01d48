/*
 * Shows a CA certificate read from the card, and moves through each step of the flow by request
 * codes in onActivityResult. When request 11 returns 0, the certificate-type chooser opens under
 * request 21. Its choice sends one of two commands to JPKIIntentActivity, under requests 15 and
 * 16, and both results go to dispDecodeData. That method decodes the bytes through showCertTitle
 * and shows the first tab. Closing paths call setFinishActivityData first and then
 * endIntentCommand(12), and request 12 finishes the screen with finishResult and finishCode. Error
 * dialogs are built with code 24, which onActivityResult answers by finishing with data 1.
 */
package jp.go.pelvevo.mobile.certview;

import app.nfc.JpkiUtil;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.asn1.CertDecoder;
import app.elvirio.ViewCertAbstractActivity;
import app.log.JpkiProgressDialog;
import app.ui.ErrorDialogFragment;
import app.ui.JpkiException;
import app.ui.TransitionType;

import jp.go.pelvevo.mobile.R;
import jp.go.pelvevo.mobile.intent.JPKIIntentActivity;
import jp.go.pelvevo.mobile.utility.JPKIGetCertTypeActivity;

/**
 * CA証明書の見方画面。<br>
 */
public class ElviRioCACertActivity extends ViewCertAbstractActivity {

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean dispatchKeyEvent(final KeyEvent event) {
        // アプリケーションログ出力
        int keyCode = JpkiUtil.getKeyCodeLogged("ElviRioCACertActivity::dispatchKeyEvent: start", event);
        JpkiUtil.logInt("ElviRioCACertActivity::dispatchKeyEvent: keyCode :", keyCode, JpkiProgressDialog.getInstance(), Log.DEBUG);

        // Only the back key is intercepted. Its ACTION_DOWN event and every other key fall through
        // to the base dispatch at the end.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            // アプリケーションログ出力
            JpkiProgressDialog.getInstance().logInfo("ElviRioCACertActivity::dispatchKeyEvent: KeyEvent :" + event.getAction(), Log.DEBUG);

            if (event.getAction() == KeyEvent.ACTION_UP) {
                // The finish data 0 is set before endIntentCommand(12), because 12 is the code
                // that onActivityResult answers by finishing with finishResult and finishCode.
                setFinishActivityData(0);
                endIntentCommand(12);

                // アプリケーションログ出力
                JpkiProgressDialog.getInstance().logVerbose("ElviRioCACertActivity::dispatchKeyEvent: end");
                // Returning true consumes the back-key release, so the base class never sees it.
                return true;
            }
        }

        // アプリケーションログ出力
        JpkiProgressDialog.getInstance().logVerbose("ElviRioCACertActivity::dispatchKeyEvent: end");
        return super.dispatchKeyEvent(event);
    }

    /**
     * {@inheritDoc}
     *
     * @see android.app.Activity#onActivityResult(int,
     * int, android.content.Intent)
     */
    @Override
    public final void onActivityResult(final int requestCode,
                                       final int resultCode,
                                       final Intent data) {
        // アプリケーションログ出力
        JpkiProgressDialog.getInstance().logVerbose("ElviRioCACertActivity::onActivityResult: start");

        // The base class sees every result first, including codes this method leaves empty, such
        // as 22.
        super.onActivityResult(requestCode, resultCode, data);

        // With result 0, request 11 moves on to the certificate-type chooser. Any other result
        // shows the file-select error dialog instead.
        if (requestCode == 11) {
            // アプリケーションログ出力
            JpkiProgressDialog.getInstance().logVerbose("ElviRioCACertActivity::moveGetCertTypeActivity: start");

            if (resultCode == 0) {
                // 証明書種別取得画面の起動
                Bundle params = new Bundle();
                // The chooser gets its title as a resource ID, but its message and button text as
                // strings already resolved here.
                params.putInt("JPKI_GET_CERT_TYPE_TITLE", R.string.title_cert_type);
                String message = getString(R.string.jpki_msg_cert_type);
                params.putString("JPKI_GET_CERT_TYPE_MESSAGE",
                        message);
                String button = getString(R.string.cancel_button);
                params.putString("JPKI_GET_CERT_TYPE_BUTTON",
                        button);

                // Caller value 1 is sent along with the chooser's texts. The chooser's answer
                // comes back as request 21.
                params.putInt("JPKI_GET_CERT_TYPE_CALLER_FUNC",
                        1);
                moveNextActivityWithBundle(JPKIGetCertTypeActivity.class,
                        TransitionType.NONE,
                        21,
                        params);
            } else {
                // The dialog is built with code 24, the code onActivityResult answers by finishing
                // with data 1.
                int errorId = 1;
                String errorMessage = getString(R.string.jpki_error_file_select);
                JpkiException jpkiException = new JpkiException(57, 101, errorId, errorMessage);
                ErrorDialogFragment newDialog = ErrorDialogFragment.newInstance(24,
                        jpkiException);
                newDialog.show(getFragmentManager(),
                        "VIEW_CERT");
            }

            // アプリケーションログ出力
            JpkiProgressDialog.getInstance().logVerbose("ElviRioCACertActivity::moveGetCertTypeActivity: end");
        } else if (requestCode == 12) {
            // Intent終了
            finishActivityWithBundle(finishResult, finishCode, null);
        } else if (requestCode == 21) {
            // 証明書種別判定結果
            // アプリケーションログ出力
            JpkiProgressDialog.getInstance().logVerbose("ElviRioCACertActivity::moveDecodedData: start");

            if (resultCode == 0) {
                // If the JPKI_SELECTED_CERT_TYPE extra is missing, it reads as 0 and falls to the
                // last branch, which closes the screen with finish data 0.
                int selectedCertType = data.getIntExtra("JPKI_SELECTED_CERT_TYPE", 0);

                Bundle params = new Bundle();
                // Types 2 and 1 send different command values and come back as requests 15 and 16.
                // Both requests are handled alike by dispDecodeData.
                if (selectedCertType == 2) {
                    params.putInt("command_type", 16781313);
                    params.putInt("internal_flag", 1);
                    moveNextActivityWithBundle(JPKIIntentActivity.class,
                            TransitionType.NONE, 15, params);
                } else if (selectedCertType == 1) {
                    params.putInt("command_type", 16785409);
                    params.putInt("internal_flag", 1);
                    moveNextActivityWithBundle(JPKIIntentActivity.class,
                            TransitionType.NONE, 16, params);
                } else {
                    setFinishActivityData(0);
                    endIntentCommand(12);
                }
            } else {
                // A non-zero chooser result is passed on unchanged as the finish data; for
                // example, resultCode 3 becomes finish data 3.
                setFinishActivityData(resultCode);
                endIntentCommand(12);
            }
            // アプリケーションログ出力
            JpkiProgressDialog.getInstance().logVerbose("ElviRioCACertActivity::moveDecodedData: end");
        } else if (requestCode == 15) {
            // Both certificate reads share one display path; the request code only records which
            // command was sent.
            dispDecodeData(data, resultCode);
        } else if (requestCode == 16) {
            dispDecodeData(data, resultCode);
        } else if (requestCode == 23) {
            // ファイル出力ダイアログを表示
            dispFileOutputDialog(data, resultCode);
        } else if (requestCode == 22) {
            // 処理なし
        } else if (requestCode == 24) {
            // Reached for code 24, the code every error dialog here is built with. Finish data 1
            // sets this apart from the user's own close, which uses 0.
            setFinishActivityData(1);
            endIntentCommand(12);
        }

        // アプリケーションログ出力
        JpkiProgressDialog.getInstance().logVerbose("ElviRioCACertActivity::onActivityResult: end");
    }

    /**
     * {@inheritDoc}
     *
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(final View view) {
        // アプリケーションログ出力
        int viewId = JpkiUtil.getViewId(view, "ElviRioCACertActivity::onClick: start");
        JpkiUtil.logInt("ElviRioCACertActivity::onClick: view ID : ", viewId, JpkiProgressDialog.getInstance(), Log.DEBUG);

        // Tab 0 shows the base certificate and tab 1 the detail view. The output button opens
        // JPKIFileChooserActivity, whose answer returns as request 23 and goes to
        // dispFileOutputDialog.
        if (viewId == R.id.cert_view_tab_base) {
            // 証明書原本ボタン
            changeFragmentDisplay(0);
        } else if (viewId == R.id.cert_view_tab_detail) {
            changeFragmentDisplay(1);
        } else if (viewId == R.id.cert_view_output_but) {
            // ファイル出力ボタン
            moveNextActivity(JPKIFileChooserActivity.class,
                    TransitionType.NONE,
                    23);
        } else if (viewId == R.id.cert_view_close
                || viewId == R.id.app_information_button) {
            // 閉じるボタンの場合
            setFinishActivityData(0);
            // The close and information buttons end the same way as the back key, with finish data
            // 0.
            endIntentCommand(12);
        } else if (viewId == R.id.help_button) {
            // オンラインヘルプ
            openOnlineHelp("ca_cert");
        }

        // アプリケーションログ出力
        JpkiProgressDialog.getInstance().logVerbose("ElviRioCACertActivity::onClick: end");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        // アプリケーションログ出力
        JpkiProgressDialog.getInstance().logVerbose("ElviRioCACertActivity::onCreate: start");

        // タイトル設定
        titleText = R.string.title_cert_ca;

        // titleText is assigned above, before super.onCreate runs, so it is already in place for
        // the base class.
        super.onCreate(savedInstanceState);

        // 確認ボタンと関連テキストは使用しないため非表示
        Button verifyBtn = (Button)findViewById(R.id.cert_view_confirm_but);
        // This screen offers no validity check for a CA certificate. The confirm button, its text
        // and the warning are hidden once here, and nothing in this class shows them again.
        verifyBtn.setVisibility(View.GONE);
        TextView verifyText = (TextView)findViewById(R.id.confirm_text);
        verifyText.setVisibility(View.GONE);
        TextView warnText = (TextView)findViewById(R.id.warn_text);
        warnText.setVisibility(View.GONE);

        // アプリケーションログ出力
        JpkiProgressDialog.getInstance().logVerbose("ElviRioCACertActivity::onCreate: end");
    }

    /**
     * {@inheritDoc}
     *
     * @see android.app.Activity#onStart()
     */
    @Override
    public final void onStart() {
        super.onStart();

        // アプリケーションログ出力
        JpkiUtil.logPair("ElviRioCACertActivity::onStart: start", "ElviRioCACertActivity::onStart: end");
    }

    /**
     * 取得した証明書を表示する
     *
     * @param data 証明書を含むIntent
     * @param resultCode Intentで設定されたステータスコード
     */
    public final void dispDecodeData(final Intent data, final int resultCode) {
        // アプリケーションログ出力
        JpkiProgressDialog.getInstance().logVerbose("ElviRioCACertActivity::dispDecodeData: start");

        // error collects either a decode failure or a failed card read, so that one dialog block
        // below reports both.
        JpkiException error = null;

        if (resultCode == 0) {
            // certData is stored before decoding, so it holds the bytes even when showCertTitle
            // then throws.
            certData = data.getByteArrayExtra("ca_cert");
            try {
                // If showCertTitle throws, the tab change and endIntentCommand(26) are skipped,
                // and only the error dialog follows.
                showCertTitle(certData);
                // 詳細情報（証明書情報）を表示
                changeFragmentDisplay(0);
                // the card session ends once the certificate is shown, as on the user screen
                endIntentCommand(26);
            } catch (JpkiException jpkiException) {
                error = jpkiException;
            }
        } else {
            // A non-zero result from the card read becomes error ID 2, with the certificate-decode
            // message.
            int errorId = 2;
            String errorMessage = getString(R.string.jpki_error_cert_dec);
            error = new JpkiException(56, 101, errorId, errorMessage);
        }

        // A single dialog covers both failure paths. Its code 24 matches the onActivityResult
        // branch that finishes with data 1.
        if (error != null) {
            // エラーダイアログを表示
            ErrorDialogFragment newDialog = ErrorDialogFragment.newInstance(24,
                    error);
            newDialog.show(getFragmentManager(),
                    "VIEW_CERT");
        }
        // アプリケーションログ出力
        JpkiProgressDialog.getInstance().logVerbose("ElviRioCACertActivity::dispDecodeData: end");
    }

    /**
     * 証明書情報からタイトルを生成する
     *
     * @param certData 復号した証明書
     * @throws JpkiException 例外
     */
    public final void showCertTitle(final byte[] certData) throws JpkiException {
        // アプリケーションログ出力
        JpkiProgressDialog.getInstance().logVerbose("ElviRioCACertActivity::setTitle: start");

        // The title depends only on basicInfo.certType after decoding. A JpkiException thrown by
        // the decoder propagates to dispDecodeData, which shows it in a dialog.
        CertDecoder certObj = new CertDecoder();
        certObj.decodeCertFile(certData);

        // 証明書種別からタイトルを生成する
        TextView title = (TextView)findViewById(R.id.view_cert_content_title);

        // certType is read from the decoder's basicInfo once decodeCertFile has parsed the passed
        // bytes.
        int certDecKind = certObj.basicInfo.certType;
        // Kinds 3 and 2 set distinct titles. Any other kind leaves view_cert_content_title as it was.
        if (certDecKind == 3) {
            title.setText(getString(R.string.title_cert_ca));
        } else if (certDecKind == 2) {
            title.setText(getString(R.string.title_cert_ca_sign_verify));
        }

        // アプリケーションログ出力
        JpkiProgressDialog.getInstance().logVerbose("ElviRioCACertActivity::setTitle: end");
    }

}
