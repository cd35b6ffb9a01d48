/*
 * Lets the user pick a certificate type from a radio group and returns it to the caller in a
 * selectedFileType extra. onCreate sets the file_select layout, and onContentReady wires the
 * select and close buttons to onClick. Every exit finishes with result code 0, so the caller can
 * read the choice only from the bundle. The value is 1 for the signing button, 2 for
 * authentication, and 0 for close, the information button or the back key.
 */
package jp.go.pelvevo.mobile.certview;

import app.nfc.JpkiUtil;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RadioGroup;

import app.log.JpkiProgressDialog;

import app.ui.JpkiBaseActivity;
import app.ui.TransitionType;

import jp.go.pelvevo.mobile.R;

/**
 * ファイル選択画面。<br>
 */
public class JPKIFileChooserActivity extends JpkiBaseActivity {

    /**
     * デフォルトコンストラクタ。<br>
     */
    public JPKIFileChooserActivity() {
        super(R.string.title_file_select, 6);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        // アプリケーションログ出力
        JpkiProgressDialog.getInstance().logVerbose("JPKIFileChooserActivity::onCreate: start");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_select);

        // アプリケーションログ出力
        JpkiProgressDialog.getInstance().logVerbose("JPKIFileChooserActivity::onCreate: end");
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public final void onContentReady() {
        // アプリケーションログ出力
        JpkiProgressDialog.getInstance().logVerbose("JPKIFileChooserActivity::initListener: start");

        // 選択ボタン
        View brnSelect = findViewById(R.id.file_confirm);
        brnSelect.setOnClickListener(this);
        // 閉じるボタン
        View btnClose = findViewById(R.id.file_select_close);
        btnClose.setOnClickListener(this);

        // アプリケーションログ出力
        JpkiProgressDialog.getInstance().logVerbose("JPKIFileChooserActivity::initListener: end");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean dispatchKeyEvent(final KeyEvent event) {
        // アプリケーションログ出力
        int keyCode = JpkiUtil.getKeyCodeLogged("JPKIFileChooserActivity::dispatchKeyEvent: start", event);
        JpkiUtil.logInt("JPKIFileChooserActivity::dispatchKeyEvent: keyCode :", keyCode, JpkiProgressDialog.getInstance(), Log.DEBUG);

        if (KeyEvent.KEYCODE_BACK == keyCode) {
            // アプリケーションログ出力
            JpkiProgressDialog.getInstance().logInfo("JPKIFileChooserActivity::dispatchKeyEvent: KeyEvent :" + event.getAction(), Log.DEBUG);

            // The back-key release returns selectedFileType 0, the same answer as the close
            // button. The key press goes on to the base dispatch.
            if (event.getAction() == KeyEvent.ACTION_UP) {
                Bundle bundle = new Bundle();
                bundle.putInt("selectedFileType", 0);
                finishActivityWithBundle(TransitionType.NONE, 0, bundle);

                // アプリケーションログ出力
                JpkiProgressDialog.getInstance().logVerbose("JPKIFileChooserActivity::dispatchKeyEvent: end");
                return true;
            }
        }

        // アプリケーションログ出力
        JpkiProgressDialog.getInstance().logVerbose("JPKIFileChooserActivity::dispatchKeyEvent: end");
        return super.dispatchKeyEvent(event);
    }

    /**
     * {@inheritDoc}
     *
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(final View view) {
        // アプリケーションログ出力
        int viewId = JpkiUtil.getViewId(view, "JPKIFileChooserActivity::onClick: start");
        JpkiProgressDialog.getInstance().logInfo("JPKIFileChooserActivity::onClick: view ID : " + viewId, Log.DEBUG);

        // A fresh bundle is built for each click. The help button leaves it unused and keeps the
        // screen open.
        Bundle bundle = new Bundle();
        if (viewId == R.id.file_confirm) {
            // 選択ボタン
            RadioGroup radioGroup = (RadioGroup)findViewById(R.id.cert_type_select);
            // getCheckedRadioButtonId returns -1 when nothing is checked. Then neither branch
            // below adds selectedFileType, and the screen still finishes, with an empty bundle.
            int checkedId = radioGroup.getCheckedRadioButtonId();

            if (checkedId == R.id.jpki_sign) {
                bundle.putInt("selectedFileType", 1);
            } else if (checkedId == R.id.jpki_auth) {
                bundle.putInt("selectedFileType", 2);
            }
            // The result code is 0 both for a choice and for a close, so only the selectedFileType
            // value tells them apart.
            finishActivityWithBundle(TransitionType.NONE, 0, bundle);

        } else if (viewId == R.id.file_select_close
                || viewId == R.id.app_information_button) {
            // 閉じるボタンの場合
            bundle.putInt("selectedFileType", 0);
            finishActivityWithBundle(TransitionType.NONE, 0, bundle);
        } else if (viewId == R.id.help_button) {
            // オンラインヘルプ
            openOnlineHelp("cert");

        }

        // アプリケーションログ出力
        JpkiProgressDialog.getInstance().logVerbose("JPKIFileChooserActivity::onClick: end");
    }
}
