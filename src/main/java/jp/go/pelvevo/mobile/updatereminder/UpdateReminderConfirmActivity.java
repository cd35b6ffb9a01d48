/*
 * Confirmation screen shown after the reminder has been switched on; it has no state and only
 * waits to be closed. The complete button, destroy_log_button and the release of the back key each
 * call finishActivity with TransitionType.NONE and RESULT_OK.
 */
package jp.go.pelvevo.mobile.updatereminder;

import app.nfc.JpkiUtil;
import app.log.JpkiProgressDialog;
import app.ui.JpkiBaseActivity;
import app.ui.TransitionType;

import jp.go.pelvevo.mobile.R;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

/**
 * 更新情報の通知確認画面を実装するクラス。<br>
 */
public class UpdateReminderConfirmActivity extends JpkiBaseActivity {

    /**
     * コンストラクタ
     */
    public UpdateReminderConfirmActivity() {
        super(R.string.update_reminder_confirm_title, 4);
    }

    @Override
    public final void onContentReady() {
        String methodName = "UpdateReminderConfirmActivity::initListener";
        JpkiProgressDialog.getInstance().logVerbose(methodName + ": start");

        // --- イベントリスナ設定
        // 完了ボタン
        View btn = findViewById(R.id.updateReminderConfirm_button_complete);
        // Registers this activity as the click listener so that the complete button reaches
        // onClick.
        btn.setOnClickListener(this);
        JpkiProgressDialog.getInstance().logVerbose(methodName + ": end");
    }

    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        String methodName = "UpdateReminderConfirmActivity::dispatchKeyEvent";

        // Key codes other than back go straight to the base class.
        int keyCode = JpkiUtil.getKeyCodeLogged(methodName + ": start", event);
        JpkiUtil.logInt(methodName + ": keyCode :", keyCode, JpkiProgressDialog.getInstance(), Log.DEBUG);
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            int action = event.getAction();
            JpkiProgressDialog.getInstance().logInfo(methodName + ": KeyEvent :" + action, Log.DEBUG);

            // Consuming only the back key release closes the screen once per press. The press
            // itself still reaches super.dispatchKeyEvent.
            if (action == KeyEvent.ACTION_UP) {// 戻るボタンの処理
                // 画面を閉じる
                finishActivity(TransitionType.NONE, RESULT_OK);
                JpkiProgressDialog.getInstance().logVerbose(methodName + ": end");
                return true;
            }
        }
        JpkiProgressDialog.getInstance().logVerbose(methodName + ": end");
        return super.dispatchKeyEvent(event);
    }

    /*
     * (非 Javadoc)
     * @see
     * android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);

        String methodName = "UpdateReminderConfirmActivity::onClick";

        int vId = JpkiUtil.getViewId(v, methodName + ": start");
        JpkiUtil.logInt(methodName + " view ID : ", vId, JpkiProgressDialog.getInstance(), Log.DEBUG);

        // Both handled buttons close the screen with this same NONE transition; any other id
        // leaves the screen open.
        TransitionType trans = TransitionType.NONE;
        switch (vId) {
        case R.id.destroy_log_button:
            // 画面を閉じる
            finishActivity(trans, RESULT_OK);
            break;
        case R.id.updateReminderConfirm_button_complete:
            // 画面を閉じる
            finishActivity(trans, RESULT_OK);
            break;
        default:
            break;
        }
        JpkiProgressDialog.getInstance().logVerbose(methodName + ": end");
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String methodName = "UpdateReminderConfirmActivity::onCreate";
        JpkiProgressDialog.getInstance().logVerbose(methodName + ": start");

        // No listeners are set here; the complete button is wired later in onContentReady.
        setContentView(R.layout.update_reminder_confirm);

        JpkiProgressDialog.getInstance().logVerbose(methodName + ": end");
    }
}
