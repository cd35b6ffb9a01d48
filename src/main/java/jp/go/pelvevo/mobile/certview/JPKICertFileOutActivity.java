/*
 * Shows the certfile_confirm layout under the certificate file output title and offers only a way
 * back. The constructor passes the title and the value 4 to the base class. onCreate sets the
 * layout after super.onCreate, and onContentReady attaches the click listener. The back key, the
 * back button and destroy_log_button all call finishActivity with result 0, so the caller cannot
 * tell these exits apart.
 */
package jp.go.pelvevo.mobile.certview;

import app.nfc.JpkiUtil;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import app.log.JpkiProgressDialog;

import app.ui.JpkiBaseActivity;
import app.ui.TransitionType;

import jp.go.pelvevo.mobile.R;

/**
 * 証明書をファイル出力する場合の確認画面。<br>
 */
public class JPKICertFileOutActivity extends JpkiBaseActivity {
    public JPKICertFileOutActivity() {
        super(R.string.title_cert_fileout, 4);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        // アプリケーションログ出力
        JpkiProgressDialog.getInstance().logVerbose("JPKICertFileOutActivity::onCreate: start");

        // super.onCreate runs before setContentView. The view lookups wait until onContentReady,
        // after the layout is in place.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.certfile_confirm);

        // アプリケーションログ出力
        JpkiProgressDialog.getInstance().logVerbose("JPKICertFileOutActivity::onCreate: end");
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public final void onContentReady() {
        // アプリケーションログ出力
        JpkiProgressDialog.getInstance().logVerbose("JPKICertFileOutActivity::initListener: start");

        // 戻るボタン
        View brnBack = findViewById(R.id.certfile_confirm_backBtn);
        // Clicks are handled in onClick, which finishes the screen for this button or for the
        // bar's close button.
        brnBack.setOnClickListener(this);

        // アプリケーションログ出力
        JpkiProgressDialog.getInstance().logVerbose("JPKICertFileOutActivity::initListener: end");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean dispatchKeyEvent(final KeyEvent event) {
        // アプリケーションログ出力
        int keyCode = JpkiUtil.getKeyCodeLogged("JPKICertFileOutActivity::dispatchKeyEvent: start", event);
        JpkiUtil.logInt("JPKICertFileOutActivity::dispatchKeyEvent: keyCode :", keyCode, JpkiProgressDialog.getInstance(), Log.DEBUG);

        if (KeyEvent.KEYCODE_BACK == keyCode) {
            // アプリケーションログ出力
            JpkiProgressDialog.getInstance().logInfo("JPKICertFileOutActivity::dispatchKeyEvent: KeyEvent :" + event.getAction(), Log.DEBUG);

            // Only the release of the back key closes the screen. The press and other keys go on
            // to the base dispatch.
            if (event.getAction() == KeyEvent.ACTION_UP) {
                finishActivity(TransitionType.NONE, 0);

                // アプリケーションログ出力
                JpkiProgressDialog.getInstance().logVerbose("JPKICertFileOutActivity::dispatchKeyEvent: end");
                return true;
            }
        }

        // アプリケーションログ出力
        JpkiProgressDialog.getInstance().logVerbose("JPKICertFileOutActivity::dispatchKeyEvent: end");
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
        int viewId = JpkiUtil.getViewId(view, "JPKICertFileOutActivity::onClick: start");
        JpkiUtil.logInt("JPKICertFileOutActivity::onClick: view ID : ", viewId, JpkiProgressDialog.getInstance(), Log.DEBUG);

        // Both IDs lead to the same finish with result 0; a click on any other view only logs.
        if (viewId == R.id.certfile_confirm_backBtn
                || viewId == R.id.destroy_log_button) {
            // 戻るボタン or 閉じるボタンの場合
            finishActivity(TransitionType.NONE, 0);
        }

        // アプリケーションログ出力
        JpkiProgressDialog.getInstance().logVerbose("JPKICertFileOutActivity::onClick: end");
    }
}
