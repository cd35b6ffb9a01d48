/*
 * Displays a certificate that comes either in the launching Intent or from a file the user picks,
 * and starts a check of it. onCreate reads execAppli into intentState. Value 1 shows the Intent's
 * cert bytes, and value 0 waits for request 11 to open a file list, with handleFileSelected taking
 * the chosen file. Both paths store the bytes in certData and call showDecodedCert, which sets the
 * title and buttons for the certificate kind. The confirm button leads through request 25 either
 * to onConfirmClicked or to a verify command. The verify result comes back as request 18 and is
 * turned into a coded message shown in JPKIResultActivity.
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

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import app.asn1.CertDecoder;
import app.elvirio.ViewCertAbstractActivity;
import app.log.JpkiProgressDialog;
import app.ui.ErrorDialogFragment;
import app.ui.JpkiException;
import app.ui.SelectFileDialog;
import app.ui.TransitionType;

import jp.go.pelvevo.mobile.R;
import jp.go.pelvevo.mobile.intent.JPKIIntentActivity;
import jp.go.pelvevo.mobile.utility.JPKIResultActivity;

/**
 * 他組織証明書の見方画面。<br>
 */
public class ElviRioOtherActivity extends ViewCertAbstractActivity {
    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean dispatchKeyEvent(final KeyEvent event) {
        // アプリケーションログ出力
        int keyCode = JpkiUtil.getKeyCodeLogged("ElviRioOtherActivity::dispatchKeyEvent: start", event);
        JpkiUtil.logInt("ElviRioOtherActivity::dispatchKeyEvent: keyCode :", keyCode, JpkiProgressDialog.getInstance(), Log.DEBUG);

        // Only the release of the back key closes the screen. The press and all other keys go on
        // to the base dispatch.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            // アプリケーションログ出力
            JpkiProgressDialog.getInstance().logInfo("ElviRioOtherActivity::dispatchKeyEvent: KeyEvent :" + event.getAction(), Log.DEBUG);

            if (event.getAction() == KeyEvent.ACTION_UP) {
                // Finish data 0 is set before endIntentCommand(12), since request 12 finishes with
                // finishResult and finishCode.
                setFinishActivityData(0);
                endIntentCommand(12);

                // アプリケーションログ出力
                JpkiProgressDialog.getInstance().logVerbose("ElviRioOtherActivity::dispatchKeyEvent: end");
                return true;
            }
        }

        // アプリケーションログ出力
        JpkiProgressDialog.getInstance().logVerbose("ElviRioOtherActivity::dispatchKeyEvent: end");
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
        JpkiProgressDialog.getInstance().logVerbose("ElviRioOtherActivity::onActivityResult: start");

        super.onActivityResult(requestCode, resultCode, data);

        // error is filled only by the request 11 branch; the other branches report nothing through
        // it.
        JpkiException error = null;
        if (requestCode == 11) {
            // ファイル選択ダイアログを表示
            // アプリケーションログ出力
            JpkiProgressDialog.getInstance().logVerbose("ElviRioOtherActivity::dispFileSelectDialog: start");

            // With result 0, the file list is built from this app's external files directory,
            // which getExternalFilesDir(null) returns.
            if (resultCode == 0) {
                SelectFileDialog selectFileDialog = new SelectFileDialog();
                JpkiProgressDialog.getInstance().logVerbose("JPKISelectFileDialog::JPKISelectFileDialog: start");
                // context and activity both point at this screen, and both are set before
                // showFileList runs.
                selectFileDialog.context = this;
                selectFileDialog.activity = this;
                JpkiProgressDialog.getInstance().logVerbose("JPKISelectFileDialog::JPKISelectFileDialog: end");
                try {
                    selectFileDialog.showFileList(getApplicationContext()
                            .getExternalFilesDir(null));
                } catch (JpkiException jpkiException) {
                    error = jpkiException;
                }
            } else {
                // A non-zero result becomes error ID 4, with the file-select message, shown in a
                // dialog built with code 24.
                int errorId = 4;
                String errorMessage = getString(R.string.jpki_error_file_select);
                error = new JpkiException(57, 102, errorId, errorMessage);
            }
            if (error != null) {
                // エラーダイアログを表示
                ErrorDialogFragment newDialog = ErrorDialogFragment.newInstance(24,
                        error);
                newDialog.show(getFragmentManager(),
                        "VIEW_CERT");
            }

            // アプリケーションログ出力
            JpkiProgressDialog.getInstance().logVerbose("ElviRioOtherActivity::dispFileSelectDialog: end");
        } else if (requestCode == 12) {
            // Intent終了
            finishActivityWithBundle(finishResult, finishCode, null);
        } else if (requestCode == 25) {
            // 証明書の有効性確認
            int certDecKind = getCertType(certData);
            // getCertType reads the certData field, so this branch works on whichever bytes
            // onCreate or handleFileSelected stored last. Kinds 2 and 1 confirm through
            // onConfirmClicked, and kind 5 sends a verify command. Any other kind does nothing.
            if (certDecKind == 2
                    || certDecKind == 1) {
                // ユーザ証明書の場合
                onConfirmClicked(certData);
            } else if (certDecKind == 5) {
                // 他署証明書の場合

                byte[] certBytes = certData;

                // アプリケーションログ出力
                JpkiProgressDialog.getInstance().logVerbose("ElviRioCertAbstractActivity::onClickedVerifyCert: start");

                // The command carries the raw certificate bytes under cert, and its result comes
                // back as request 18.
                Bundle params = new Bundle();
                params.putInt("command_type",
                        16789507);
                params.putByteArray("cert", certBytes);
                moveNextActivityWithBundle(JPKIIntentActivity.class,
                        TransitionType.NONE,
                        18,
                        params);

                // アプリケーションログ出力
                JpkiProgressDialog.getInstance().logVerbose("ElviRioCertAbstractActivity::onClickedVerifyCert: end");
            }
        } else if (requestCode == 17) {
            dispConfirmResult(data);
        } else if (requestCode == 18) {
            // 証明書検証結果画面
            // アプリケーションログ出力
            JpkiProgressDialog.getInstance().logVerbose("ElviRioCertAbstractActivity::dispVerifyCertmResult: start");

            // Each status defaults to -1 when its extra is missing. For example, with result 0 and
            // no extras at all, the code becomes 99999 (-1 plus 100000) and the error message is
            // chosen.
            int certStatus = data.getIntExtra("cert_status", -1);
            int issStatus = data.getIntExtra("cert_path_status", -1);
            int ocspStatus = data.getIntExtra("response_status", -1);

            // アプリケーションログ出力
            JpkiProgressDialog.getInstance().logVerbose("ElviRioCertAbstractActivity::getVerifyCertmMessage: start");
            String message;
            // 0: 成功メッセージ、1 / 2: コード付きメッセージ
            int statusKind = 2;
            // statusKind starts at 2 and code at 300300. So any non-zero resultCode not listed
            // below, such as 99, gives the fail message with 300300.
            int code = 300300;
            // Non-zero results map to fixed codes, all with the fail message. 1, 13 and 20 to 24
            // give 300400; 12 gives 300200; 14 gives 300100; 16 gives 200200; and 19 gives 200100.
            if (resultCode != 0) {
                if (resultCode != 1) {
                    switch (resultCode) {
                        case 12:
                            code = 300200;
                            break;
                        case 13:
                        case 20:
                        case 21:
                        case 22:
                        case 23:
                        case 24:
                            code = 300400;
                            break;
                        case 14:
                            code = 300100;
                            break;
                        case 16:
                            code = 200200;
                            break;
                        case 19:
                            code = 200100;
                            break;
                        default:
                            break;
                    }
                } else {
                    code = 300400;
                }
            } else if (certStatus != -8) {
                // With result 0, a certStatus other than -8 and -1 means success. With -1, the
                // path status decides: for example, issStatus 3 gives code 100003 with the error
                // message, while issStatus 902 gives 100902 with the fail message.
                if (certStatus != -1) {
                    statusKind = 0;
                } else {
                    code = issStatus + 100000;
                    if (issStatus != 902) {
                        statusKind = 1;
                    }
                }
            } else {
                // certStatus -8 defers to the response status; for example, ocspStatus 5 gives
                // code 400005 with the fail message.
                code = ocspStatus + 400000;
            }

            // Kind 0 uses the plain success string. Kinds 1 and 2 insert code into their strings
            // with String.format.
            switch (statusKind) {
                case 0:
                    message = getString(R.string.jpki_msg_confirm_success);
                    break;
                case 1:
                    message = String.format(getString(R.string.jpki_msg_confirm_error), code);
                    break;
                default:
                    message = String.format(getString(R.string.jpki_msg_confirm_fail), code);
                    break;
            }

            JpkiProgressDialog.getInstance().logInfo("ElviRioCertAbstractActivity::getVerifyCertmMessage: Return Value :" + message, Log.DEBUG);

            // アプリケーションログ出力
            JpkiProgressDialog.getInstance().logVerbose("ElviRioCertAbstractActivity::getVerifyCertmMessage: end");

            // 結果メッセージ表示
            TextView warnTextView = (TextView)findViewById(R.id.warn_text);
            // The same message is written to warn_text and passed to the result screen, whose
            // return arrives as request 22.
            warnTextView.setText(message);

            // 検証結果画面を表示する
            Bundle params = new Bundle();
            params.putInt("JPKI_RESULT_ACTIVITY_TITLE", R.string.title_proof_result);
            params.putString("JPKI_RESULT_ACTIVITY_MESSAGE", message);

            moveNextActivityWithBundle(JPKIResultActivity.class,
                    TransitionType.NONE, 22,
                    params);

            // アプリケーションログ出力
            JpkiProgressDialog.getInstance().logVerbose("ElviRioCertAbstractActivity::dispVerifyCertmResult: end");
        } else if (requestCode == 23) {
            // ファイル出力ダイアログを表示
            dispFileOutputDialog(data, resultCode);
        } else if (requestCode == 22) {
            // 結果表示画面から戻った後の処理
            endIntentCommand(26);
        } else if (requestCode == 26) {
            // 処理なし
        } else if (requestCode == 24) {
            // Reached for code 24, which every error dialog here is built with. Finish data 1
            // marks an error close, unlike the 0 from close and back.
            setFinishActivityData(1);
            endIntentCommand(12);
        }

        // アプリケーションログ出力
        JpkiProgressDialog.getInstance().logVerbose("ElviRioOtherActivity::onActivityResult: end");
    }

    /**
     * {@inheritDoc}
     *
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(final View view) {
        // アプリケーションログ出力
        int viewId = JpkiUtil.getViewId(view, "ElviRioOtherActivity::onClick: start");
        JpkiUtil.logInt("ElviRioOtherActivity::onClick: view ID : ", viewId, JpkiProgressDialog.getInstance(), Log.DEBUG);

        // Tab 0 shows the certificate itself, and tab 1 the holder information. The output
        // button's answer comes back as request 23.
        if (viewId == R.id.cert_view_tab_base) {
            // 証明書原本ボタン
            changeFragmentDisplay(0);
        } else if (viewId == R.id.cert_view_tab_detail) {
            // ユーザ情報ボタン 他署証明書は「証明書所有者」情報
            changeFragmentDisplay(1);
        } else if (viewId == R.id.cert_view_output_but) {
            // ファイル出力ボタン
            moveNextActivity(JPKIFileChooserActivity.class,
                    TransitionType.NONE,
                    23);
        } else if (viewId == R.id.cert_view_confirm_but) {
            // 証明書の有効性を確認
            if (intentState == 0) {
                // With intentState 0, the check goes through startIntentCommand(25). The direct
                // call in the other branch passes null data, which the request 25 branch never
                // reads.
                startIntentCommand(25);
            } else {
                // Opened by the Intent API, whose caller holds the card session: confirm at once.
                onActivityResult(25, 0, null);
            }
        } else if (viewId == R.id.cert_view_close
                || viewId == R.id.app_information_button) {
            // 閉じるボタンの場合
            setFinishActivityData(0);
            // Close and the information button end like the back key, with finish data 0.
            endIntentCommand(12);
        } else if (viewId == R.id.help_button) {
            // オンラインヘルプ
            int certDecKind = getCertType(certData);
            // The help page follows the certificate kind. Kinds 2 and 1 open ee_cert, kinds 4 and
            // 3 open ca_cert, and every other kind, including 5 and 6, opens cert.
            if (certDecKind == 2
                    || certDecKind == 1) {
                // userCert
                openOnlineHelp("ee_cert");
            } else if (certDecKind == 4
                    || certDecKind == 3) {
                // CA証明書の場合
                openOnlineHelp("ca_cert");
            } else {
                // other
                openOnlineHelp("cert");
            }
        }

        // アプリケーションログ出力
        JpkiProgressDialog.getInstance().logVerbose("ElviRioOtherActivity::onClick: end");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        // アプリケーションログ出力
        JpkiProgressDialog.getInstance().logVerbose("ElviRioOtherActivity::onCreate: start");

        // タイトル設定
        titleText = R.string.title_cert_other;

        // intentState is read before super.onCreate, so it is already set while the base class
        // runs. A missing execAppli extra reads as -1.
        Intent intent = getIntent();
        intentState = intent.getIntExtra("execAppli", -1);
        super.onCreate(savedInstanceState);

        // Only 1 and 0 are valid launch states. Any other value, including -1 for a missing extra,
        // closes the screen with finish data 1.
        if (intentState == 1) {
            // Intentで渡された証明書を表示
            certData = intent.getByteArrayExtra("cert");
            // certData is assigned before display, so later checks and the help button use these
            // same bytes.
            showDecodedCert(certData);
        } else if (intentState == 0) {
            // 何もしない
        } else {
            // 起動状態の値が不正な場合は処理を終了
            setFinishActivityData(1);
            endIntentCommand(12);
        }

        // アプリケーションログ出力
        JpkiProgressDialog.getInstance().logVerbose("ElviRioOtherActivity::onCreate: end");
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
        JpkiUtil.logPair("ElviRioOtherActivity::onStart: start", "ElviRioOtherActivity::onStart: end");
    }

    /**
     * 取得した証明書情報を表示する
     *
     * @param certData 表示する証明書情報のバイトデータ
     */
    public final void showDecodedCert(final byte[] certData) {
        // アプリケーションログ出力
        JpkiProgressDialog.getInstance().logVerbose("ElviRioOtherActivity::dispDecodeData: start");

        // タイトル名
        TextView title = (TextView)findViewById(R.id.view_cert_content_title);

        // Kinds 2 and 1 keep the confirm button and show the user-certificate warning. Kinds 4, 3
        // and 6 hide the button and both texts, and kind 5 relabels them for verification. Any
        // other kind changes no view except through the tab switch below.
        int certDecKind = getCertType(certData);
        Button btnTarget = (Button)findViewById(R.id.cert_view_confirm_but);
        TextView txtTarget = (TextView)findViewById(R.id.confirm_text);
        TextView warnTarget = (TextView)findViewById(R.id.warn_text);

        // 証明書種別毎の表示設定
        if (certDecKind == 2) {
            title.setText(getString(R.string.title_cert_usersign));
            warnTarget.setText(getString(R.string.jpki_msg_cert_warn));
        } else if (certDecKind == 1) {
            title.setText(getString(R.string.title_cert_userauth));
            warnTarget.setText(getString(R.string.jpki_msg_cert_warn));
        } else if (certDecKind == 4) {
            title.setText(getString(R.string.title_cert_ca));
            // ボタン・テキスト非表示
            btnTarget.setVisibility(View.GONE);
            txtTarget.setVisibility(View.GONE);
            warnTarget.setVisibility(View.GONE);
        } else if (certDecKind == 3) {
            title.setText(getString(R.string.title_cert_ca_sign_verify));
            // ボタン・テキスト非表示
            btnTarget.setVisibility(View.GONE);
            txtTarget.setVisibility(View.GONE);
            warnTarget.setVisibility(View.GONE);
        } else if (certDecKind == 6) {
            title.setText(getString(R.string.title_cert_other_ssl));
            // ボタン・テキスト非表示
            btnTarget.setVisibility(View.GONE);
            txtTarget.setVisibility(View.GONE);
            warnTarget.setVisibility(View.GONE);
        } else if (certDecKind == 5) {
            // 他署証明書の場合
            title.setText(getString(R.string.title_cert_other));

            // 他署証明書の場合はボタン文言を変更
            btnTarget.setText(getString(R.string.button_verify));
            txtTarget.setText(getString(R.string.jpki_msg_confirm));
            warnTarget.setText(getString(R.string.jpki_msg_confirm_warn));
        }

        // 画面表示切替
        changeFragmentDisplay(0);
        // アプリケーションログ出力
        JpkiProgressDialog.getInstance().logVerbose("ElviRioOtherActivity::dispDecodeData: end");
        // endIntentCommand(26) runs only after the certificate is on screen. The request 26 branch
        // of onActivityResult has an empty body.
        endIntentCommand(26);
    }

    /**
     * ファイル選択ダイアログにてファイルが選択されたときに、ファイルを読み込んで表示する
     *
     * @param file 読み込むファイル<br>
     *            nullの場合はダイアログのキャンセルを意味する
     */
    public final void handleFileSelected(final File file) {
        // アプリケーションログ出力
        JpkiProgressDialog.getInstance().logVerbose("ElviRioOtherActivity::onFileSelect: start");

        JpkiException error = null;

        // A null file closes the screen with finish data 2. This sets it apart from 0 for a normal
        // close and 1 for an error.
        if (file == null) {
            setFinishActivityData(2);
            endIntentCommand(12);
        } else {
            // ファイルから証明書のbyte列を読み込む
            try {
                FileInputStream fis = new FileInputStream(file);
                BufferedInputStream bis = new BufferedInputStream(fis);
                try {
                    // The whole buffer goes to the decoder below, so the bytes decoded are the
                    // count that available() reported at this point.
                    byte[] byteData = new byte[bis.available()];
                    bis.read(byteData, 0, bis.available());

                    // 証明書ファイルの解析
                    CertDecoder certdecode = new CertDecoder();
                    int result = certdecode.decodeCertFile(byteData);
                    // Only a decode result of 0 stores the bytes in certData and shows them. Any
                    // other result raises error ID 1 with the certificate-format message and
                    // leaves certData unchanged.
                    if (result == 0) {
                        certData = byteData;

                        showDecodedCert(byteData);
                    } else {
                        // 証明書形式エラー
                        int errorId = 1;
                        String errorMessage = getString(R.string.jpki_error_cert);
                        error = new JpkiException(55, 102, errorId, errorMessage);
                    }
                } finally {
                    // The streams close in the finally block even when decoding throws. An
                    // IOException thrown by close is caught below as error 3.
                    bis.close();
                    fis.close();
                }
            } catch (FileNotFoundException ex) {
                // A file that cannot be opened gives error ID 2, and any other read failure gives
                // error ID 3; both keep the original exception.
                error = new JpkiException(56, 102, 2, ex);
            } catch (IOException ex) {
                error = new JpkiException(56, 102, 3, ex);
            }
        }

        // The dialog is built with code 24, so onActivityResult answers it by finishing with data
        // 1.
        if (error != null) {
            // エラーダイアログを表示
            ErrorDialogFragment newDialog = ErrorDialogFragment.newInstance(24,
                    error);
            newDialog.show(getFragmentManager(),
                    "VIEW_CERT");
        }
        // アプリケーションログ出力
        JpkiProgressDialog.getInstance().logVerbose("ElviRioOtherActivity::onFileSelect: end");
    }
}
