/*
 * Shows a user certificate read from the card and records each view in a certificate history. Most
 * navigation runs through onActivityResult, which dispatches on the request code. Request 11 opens
 * the certificate-type chooser as request 21, and the chosen type starts a card read as request 13
 * or 14. Both read results go to dispDecodeData, which keeps the bytes in certData and calls
 * saveCertificateHistoryAndSetTitle to decode them, set the title and insert or update the history
 * entry. Exit paths call setFinishActivityData before endIntentCommand(12), and the request-12
 * branch finishes with finishResult and finishCode.
 */
package jp.go.pelvevo.mobile.certview;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import jp.go.pelvevo.mobile.intent.JPKIIntentActivity;
import jp.go.pelvevo.mobile.utility.JPKIGetCertTypeActivity;

import app.asn1.CertDecoder;
import app.asn1.CertDetailItem;
import app.minovel.MinoVelItem;
import app.minovel.CertificateHistoryFileController;
import app.elvirio.ViewCertAbstractActivity;
import app.log.JpkiProgressDialog;
import app.nfc.JpkiUtil;
import app.ui.ErrorDialogFragment;
import app.ui.JpkiException;
import app.ui.JpkiFormatUtil;
import app.ui.TransitionType;
import jp.go.pelvevo.mobile.R;

/**
 * 利用者用証明書ビューア画面 Activity
 */
public class ElviRioUserCertActivity extends ViewCertAbstractActivity {
    /**
     * KeyEvent
     *
     * @param event キーイベント
     * @return 処理終了の場合true、既存処理に流す場合false
     */
    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = JpkiUtil.getKeyCodeLogged("ElviRioUserCertActivity::dispatchKeyEvent: start", event);
        JpkiUtil.logInt("ElviRioUserCertActivity::dispatchKeyEvent: keyCode :",
                        keyCode,
                        JpkiProgressDialog.getInstance(),
                        3);

        // Back is consumed only on ACTION_UP. The ACTION_DOWN event of the same press, and every
        // other key, falls through to the base dispatch at the end.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            /* BackKeyが押下された際に処理を実行する */
            JpkiProgressDialog.getInstance().logInfo(
                    "ElviRioUserCertActivity::dispatchKeyEvent: KeyEvent :" + event.getAction(), 3);
            if (event.getAction() == KeyEvent.ACTION_UP) {
                // Closing by Back records result 0, the same value the close button records,
                // before ending with command 12.
                setFinishActivityData(0);

                endIntentCommand(12);
                JpkiProgressDialog.getInstance().logVerbose(
                        "ElviRioUserCertActivity::dispatchKeyEvent: end");
                /* 処理終了 */
                return true;
            }
        }
        JpkiProgressDialog.getInstance().logVerbose(
                "ElviRioUserCertActivity::dispatchKeyEvent: end");
        return super.dispatchKeyEvent(event);
    }

    /**
     * 遷移先画面からの結果を処理する
     *
     * @param requestCode startActivityで渡されたリクエストコード値
     * @param resultCode  遷移先より返却された結果コード
     * @param data        遷移先より返却された返却値
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        JpkiProgressDialog.getInstance().logVerbose("ElviRioUserCertActivity::onActivityResult: start");
        // The base class sees every result first. The chain below then acts on the request code,
        // and codes it does not list are ignored.
        super.onActivityResult(requestCode, resultCode, data);

        TransitionType trasitionType = TransitionType.NONE;
        if (requestCode == 11) {
            // 証明書種別取得画面へ
            JpkiProgressDialog.getInstance().logVerbose(
                    "ElviRioUserCertActivity::moveGetCertTypeActivity: start");
            // Result 0 continues to the type chooser. Any other result shows a file-selection
            // error whose dialog is created with code 24, the value the request-24 branch handles
            // by finishing with result 1.
            if (resultCode == 0) {
                Bundle bundle = new Bundle();
                // Title, message and button label travel to the chooser in the bundle, with caller
                // function 1. The chooser's answer comes back here as request 21.
                bundle.putInt("JPKI_GET_CERT_TYPE_TITLE", R.string.title_cert_type);
                bundle.putString("JPKI_GET_CERT_TYPE_MESSAGE", getString(R.string.jpki_msg_cert_type));
                bundle.putString("JPKI_GET_CERT_TYPE_BUTTON", getString(R.string.cancel_button));
                bundle.putInt("JPKI_GET_CERT_TYPE_CALLER_FUNC", 1);
                moveNextActivityWithBundle(JPKIGetCertTypeActivity.class, trasitionType, 21, bundle);
            } else {
                ErrorDialogFragment.newInstance(24, new JpkiException(57, 100, 1, getString(R.string.jpki_error_file_select)))
                        .show(getFragmentManager(), "VIEW_CERT");
            }
            JpkiProgressDialog.getInstance().logVerbose(
                    "ElviRioUserCertActivity::moveGetCertTypeActivity: end");
        } else if (requestCode == 12) {
            // Request 12 is where the exit paths end: the activity finishes with the finishResult
            // and finishCode set beforehand.
            finishActivityWithBundle(finishResult, finishCode, null);
        } else if (requestCode == 21) {
            // 選択された証明書種別に応じて証明書を読み取る
            JpkiProgressDialog.getInstance().logVerbose(
                    "ElviRioUserCertActivity::moveDecodedData: start");
            if (resultCode == 0) {
                // A missing extra defaults to 0, which matches neither supported type and so
                // closes the screen with result 0.
                int selectedCertType = data.getIntExtra("JPKI_SELECTED_CERT_TYPE", 0);
                Bundle bundle = new Bundle();
                // Type 2 starts the read as request 13 with internal_flag 1, and type 1 starts it
                // as request 14 without that flag. Both results are handled by dispDecodeData.
                if (selectedCertType == 2) {
                    bundle.putInt("command_type", 16781314);
                    bundle.putInt("internal_flag", 1);
                    moveNextActivityWithBundle(JPKIIntentActivity.class, trasitionType, 13, bundle);
                } else if (selectedCertType == 1) {
                    bundle.putInt("command_type", 16785410);
                    moveNextActivityWithBundle(JPKIIntentActivity.class, trasitionType, 14, bundle);
                } else {
                    setFinishActivityData(0);
                    endIntentCommand(12);
                }
            } else {
                // A cancelled or failed chooser passes its own result code through as the finish
                // result.
                setFinishActivityData(resultCode);
                endIntentCommand(12);
            }
            JpkiProgressDialog.getInstance().logVerbose(
                    "ElviRioUserCertActivity::moveDecodedData: end");
        } else if (requestCode == 13) {
            dispDecodeData(data, resultCode);
        } else if (requestCode == 14) {
            dispDecodeData(data, resultCode);
        } else if (requestCode == 25) {
            // Confirm passes on certData, the bytes stored by the most recent successful read in
            // dispDecodeData.
            onConfirmClicked(certData);
        } else if (requestCode == 17) {
            dispConfirmResult(data);
        } else if (requestCode == 23) {
            // ファイル選択後、ファイル出力へ
            dispFileOutputDialog(data, resultCode);
        } else if (requestCode == 22) {
            // Request 22 ends with command 26, and the request-26 branch below does nothing.
            endIntentCommand(26);
        } else if (requestCode == 26) {
            // 何もしない
        } else if (requestCode == 24) {
            setFinishActivityData(1);

            endIntentCommand(12);
        }
        JpkiProgressDialog.getInstance().logVerbose("ElviRioUserCertActivity::onActivityResult: end");
    }

    /**
     * 利用者用証明書ビューア画面OnClick処理
     *
     * @param v ビューコンポーネント
     */
    @Override
    public void onClick(View v) {
        int viewId = JpkiUtil.getViewId(v, "ElviRioUserCertActivity::onClick: start");
        JpkiUtil.logInt("ElviRioUserCertActivity::onClick: view ID : ",
                        viewId,
                        JpkiProgressDialog.getInstance(),
                        3);

        // The two tabs switch the displayed fragment: index 0 for the base tab and 1 for the
        // detail tab. Index 0 is also what a successful read shows.
        if (viewId == R.id.cert_view_tab_base) {
            // ボタン左に表示
            changeFragmentDisplay(0);
        } else if (viewId == R.id.cert_view_tab_detail) {
            // ボタン右に表示
            changeFragmentDisplay(1);
        } else {
            TransitionType trasitionType = TransitionType.NONE;
            // The output button opens the file chooser as request 23, whose result is handed to
            // dispFileOutputDialog.
            if (viewId == R.id.cert_view_output_but) {
                // ファイル選択画面へ遷移
                moveNextActivity(
                        JPKIFileChooserActivity.class,
                        trasitionType,
                        23);
            } else if (viewId == R.id.cert_view_confirm_but) {
                startIntentCommand(25);
            } else if (viewId == R.id.cert_view_close || viewId == R.id.app_information_button) {
                // 画面を終了する
                setFinishActivityData(0);

                endIntentCommand(12);
            } else if (viewId == R.id.help_button) {
                openOnlineHelp("ee_cert");
            }
        }
        JpkiProgressDialog.getInstance().logVerbose("ElviRioUserCertActivity::onClick: end");
    }

    /**
     * 利用者用証明書ビューア画面を表示する
     *
     * @param savedInstanceState 保存データ
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        JpkiProgressDialog.getInstance().logVerbose("ElviRioUserCertActivity::onCreate: start");

        // タイトル文字列を設定
        titleText = R.string.title_cert_usersign;

        // titleText is assigned just before this call, so the value is already set while the base
        // class's onCreate runs.
        super.onCreate(savedInstanceState);
        JpkiProgressDialog.getInstance().logVerbose("ElviRioUserCertActivity::onCreate: end");
    }

    /**
     * 画面開始時の処理
     */
    @Override
    public final void onStart() {
        super.onStart();
        JpkiUtil.logPair("ElviRioUserCertActivity::onStart: start",
                         "ElviRioUserCertActivity::onStart: end");
    }

    /**
     * 証明書読み取り結果を表示する
     *
     * @param data       インテントデータ
     * @param resultCode 結果コード
     */
    public final void dispDecodeData(Intent data, int resultCode) {
        JpkiProgressDialog.getInstance().logVerbose("ElviRioUserCertActivity::dispDecodeData: start");
        JpkiException error = null;
        // On success the certificate bytes arrive in the p_cert extra and stay in certData for the
        // confirm action.
        if (resultCode == 0) {
            certData = data.getByteArrayExtra("p_cert");
            try {
                saveCertificateHistoryAndSetTitle(certData);
                changeFragmentDisplay(0);
            } catch (JpkiException je) {
                // Decoding and history errors are caught so they appear in the same dialog as
                // card-read errors.
                error = je;
            }
        } else {
            // 読み取り時のエラーを設定
            int majorErrCode = data.getIntExtra("err_code", 100);
            int minorErrCode = data.getIntExtra("detail_code", 2);
            error = new JpkiException(
                    56,
                    majorErrCode,
                    minorErrCode,
                    getString(R.string.jpki_error_cert_dec));
        }
        // Any error opens the dialog with code 24, matching the request-24 branch that finishes
        // with result 1. Without an error the screen ends command 26, whose result does nothing.
        if (error != null) {
            ErrorDialogFragment.newInstance(24, error).show(getFragmentManager(), "VIEW_CERT");
        } else {
            endIntentCommand(26);
        }
        JpkiProgressDialog.getInstance().logVerbose("ElviRioUserCertActivity::dispDecodeData: end");
    }

    /**
     * 証明書履歴の作成と、タイトル設定
     *
     * @param file 電子証明書ファイル
     * @throws JpkiException 証明書履歴にて発生したエラー
     */
    public final void saveCertificateHistoryAndSetTitle(final byte[] file)
            throws JpkiException {
        JpkiProgressDialog.getInstance().logVerbose(
                "ElviRioUserCertActivity::saveCertificateHistoryAndSetTitle: start");
        CertDecoder certDecoder = new CertDecoder();
        // Decoding has to come first, because both the certificate type and the detail items used
        // below are read from the decoder.
        certDecoder.decodeCertFile(file);

        MinoVelItem minoVelItem = new MinoVelItem();
        TextView titleTv = (TextView) findViewById(R.id.view_cert_content_title);

        // Type 3 is recorded as S with the signing title, and type 2 as A with the authentication
        // title. Any other type leaves minoVelItem.type as constructed and the title unchanged.
        int certType = certDecoder.basicInfo.certType;
        if (certType == 3) {
            minoVelItem.type = "S";
            titleTv.setText(getString(R.string.title_cert_usersign));
        } else if (certType == 2) {
            minoVelItem.type = "A";
            titleTv.setText(getString(R.string.title_cert_userauth));
        }

        ArrayList<CertDetailItem> items = (ArrayList<CertDetailItem>) certDecoder
                .getDetailViewInfo().items;

        // 有効期限を履歴用の書式に変換する
        JpkiProgressDialog.getInstance().logVerbose(
                "ElviRioUserCertActivity::getNotAfterForCertificateHistory: start");
        Locale locale = Locale.JAPAN;
        // The detail text puts the literal characters 年, 月, 日, 時, 分 and 秒 after each field. For
        // example, 2030年01月02日03時04分05秒 parses to a date that historyFormat writes as 2030-01-02,
        // dropping the time.
        DateFormat detailFormat = new SimpleDateFormat(
                "yyyy'\u5e74'MM'\u6708'dd'\u65e5'HH'\u6642'mm'\u5206'ss'\u79d2'", locale);
        DateFormat historyFormat = new SimpleDateFormat("yyyy-MM-dd", locale);
        // A null detail list aborts with minor code 3 before anything is written to the history.
        if (items == null) {
            JpkiException error = new JpkiException(56, 100, 3, getString(R.string.jpki_error_cert_dec));
            JpkiProgressDialog.getInstance().logVerbose(
                    "ElviRioUserCertActivity::getNotAfterForCertificateHistory: Abnormal end");
            throw error;
        }
        // Starts empty, so if no item carries the expiry code the parse below fails and the method
        // throws with minor code 4.
        String notAfter = "";
        for (int index = 0; index < items.size(); index++) {
            CertDetailItem item = items.get(index);
            // The first item whose itemCode matches supplies the expiry text. Later matches are
            // ignored.
            if (item.itemCode == R.string.cert_view_not_after) {
                notAfter = item.itemName;
                break;
            }
        }
        if (notAfter == null) {
            JpkiException error = new JpkiException(56, 100, 5, getString(R.string.jpki_error_cert_dec));
            JpkiProgressDialog.getInstance().logVerbose(
                    "ElviRioUserCertActivity::getNotAfterForCertificateHistory: Abnormal end");
            throw error;
        }
        Date notAfterDate;
        try {
            // DateFormat.parse reads from the start of the text and ignores anything after the
            // matched pattern. Text that does not match from its first character fails with minor
            // code 4.
            notAfterDate = detailFormat.parse(notAfter);
        } catch (ParseException pe) {
            JpkiException error = new JpkiException(56, 100, 4, getString(R.string.jpki_error_cert_dec));
            JpkiProgressDialog.getInstance().logVerbose(
                    "ElviRioUserCertActivity::getNotAfterForCertificateHistory: Abnormal end");
            throw error;
        }
        String convertedtNotAfter = historyFormat.format(notAfterDate);
        JpkiProgressDialog.getInstance().logInfo(
                "ElviRioUserCertActivity::getNotAfterForCertificateHistory: convertedtNotAfter :"
                        + convertedtNotAfter,
                3);
        JpkiProgressDialog.getInstance().logVerbose(
                "ElviRioUserCertActivity::getNotAfterForCertificateHistory: end");

        minoVelItem.notAfter = convertedtNotAfter;
        // 閲覧日時
        minoVelItem.openTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPAN)
                .format(new Date());

        // シリアル番号の取得
        minoVelItem.fingerprint = JpkiFormatUtil.getSerialNumber2(file);

        CertificateHistoryFileController minoVelFileController =
                CertificateHistoryFileController.instance;
        // Locking the shared controller instance makes the duplicate check and the following
        // update or insert one step for any thread that also synchronizes on it.
        synchronized (minoVelFileController) {
            JpkiProgressDialog.getInstance().logVerbose(
                    "CertificateHistoryFileController::saveMinoVel: start");
            // format check
            boolean chkArrays[] = {true, true, true, true, true};
            CertificateHistoryFileController.checkHistoryFormat(minoVelItem, chkArrays);

            // 証明書の重複チェック
            boolean isContains = minoVelFileController.existsSameCertificate(
                    minoVelItem.type, minoVelItem.fingerprint);
            boolean saveResult;
            // If an entry with the same type and serial-number fingerprint exists, only its open
            // time is refreshed instead of a second entry being inserted.
            if (isContains) {
                // 重複があり、更新モードで書き込む
                saveResult = minoVelFileController.updateOpenTime(this, minoVelItem.type,
                                                                      minoVelItem.fingerprint,
                                                                      minoVelItem.openTime);
            } else {
                // 重複がない場合、追加書き込み
                saveResult = minoVelFileController.insertHistory(this, minoVelItem);
            }
            // The save result is only logged. A false result neither raises an error nor stops the
            // display.
            JpkiProgressDialog.getInstance().logInfo(
                    "CertificateHistoryFileController::saveMinoVel: Return Value :"
                            + saveResult,
                    3);
            JpkiProgressDialog.getInstance().logVerbose(
                    "CertificateHistoryFileController::saveMinoVel: end");
        }
        JpkiProgressDialog.getInstance().logVerbose(
                "ElviRioUserCertActivity::saveCertificateHistoryAndSetTitle: end");
    }
}
