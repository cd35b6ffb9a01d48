/*
 * Lets the user turn the update reminder on or off. Either choice first makes sure the history
 * file exists, writing a new one that holds a single "0" line if needed, and then calls
 * setReminderEnabled with true or false. If that fails, an error dialog appears and the screen
 * stays open. Choosing yes opens UpdateReminderConfirmActivity, and choosing no closes this
 * screen. The back key release, app_information_button and any activity result also close it, and
 * help_button opens the "notice" online help.
 */
package jp.go.pelvevo.mobile.updatereminder;

import app.minovel.CertificateHistoryFileController;
import app.ui.JpkiException;
import app.log.JpkiProgressDialog;
import app.nfc.JpkiUtil;
import app.ui.JpkiBaseActivity;
import app.ui.TransitionType;

import jp.go.pelvevo.mobile.R;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * 更新情報の通知設定画面を実装するクラス。<br>
 */
public class UpdateReminderSettingActivity extends JpkiBaseActivity {

    /**
     * コンストラクタ
     */
    public UpdateReminderSettingActivity() {
        super(R.string.update_reminder_setting_title, 6);
    }

    @Override
    public final void onContentReady() {
        String methodName = "UpdateReminderSettingActivity::initListener";
        JpkiProgressDialog.getInstance().logVerbose(methodName + ": start");

        // --- イベントリスナ設定
        // 受信する/受信しない
        // いずれのボタンでもイベント処理を行うので同じOnClickListener()を渡す。
        findViewById(R.id.updateReminderSetting_button_yes).setOnClickListener(this);
        // Both choice buttons share this listener; onClick tells them apart by view id.
        findViewById(R.id.updateReminderSetting_button_no).setOnClickListener(this);
        JpkiProgressDialog.getInstance().logVerbose(methodName + ": end");
    }

    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        String methodName = "UpdateReminderSettingActivity::dispatchKeyEvent";

        int keyCode = JpkiUtil.getKeyCodeLogged(methodName + ": start", event);
        JpkiUtil.logInt(methodName + ": keyCode :", keyCode, JpkiProgressDialog.getInstance(), Log.DEBUG);
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            int action = event.getAction();
            JpkiProgressDialog.getInstance().logInfo(methodName + ": KeyEvent :" + action, Log.DEBUG);

            // As on the other reminder screens, only the back key release is consumed, and it
            // closes the screen with RESULT_OK.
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

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result from any started activity, including the confirmation screen opened after
        // yes, closes this screen with RESULT_OK.
        super.onActivityResult(requestCode, resultCode, data);
        String methodName = "UpdateReminderSettingActivity::onActivityResult";

        JpkiUtil.logAndGetLogger(methodName + ": start").logInfo("activityResult resultCode :" + String.valueOf(resultCode)
                + ", requestCode :" + String.valueOf(requestCode), Log.DEBUG);

        // 画面を閉じる
        finishActivity(TransitionType.NONE, RESULT_OK);
        JpkiProgressDialog.getInstance().logVerbose(methodName + ": end");
    }

    /*
     * (非 Javadoc)
     * @see
     * android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);

        String methodName = "UpdateReminderSettingActivity::onClick";

        // リソースIDの取得を行う
        int vId = JpkiUtil.getViewId(v, methodName + ": start");
        JpkiUtil.logInt(methodName + " view ID : ", vId, JpkiProgressDialog.getInstance(), Log.DEBUG);

        switch (vId) {
        // app_information_button closes this screen here instead of opening anything.
        case R.id.app_information_button:
            // 画面を閉じる
            finishActivity(TransitionType.NONE, RESULT_OK);
            break;
        case R.id.help_button:
            // お知らせのヘルプを表示
            openOnlineHelp("notice");
            break;
        case R.id.updateReminderSetting_button_no:
        // Yes and no share this block for creating the file and for error handling; vId is checked
        // again further down to pick the flag and the next step.
        case R.id.updateReminderSetting_button_yes: {
            // 証明書履歴ファイルが存在しないときは作成する
            CertificateHistoryFileController certHistFile = CertificateHistoryFileController.instance;
            // The first existence check avoids taking the lock when the file is already there.
            if (!CertificateHistoryFileController.historyFileExists(getApplicationContext())) {
                Context context = getApplicationContext();
                // The lock is the controller singleton, so creation is serialised only with other
                // code that also synchronises on that instance.
                synchronized (certHistFile) {
                    JpkiProgressDialog.getInstance().logVerbose("CertificateHistoryFileController::createMinoVelFile: start");
                    boolean isCreated;
                    try {
                        // The file is built from the app-private "jpki" directory and the name
                        // "jpki.dc_list". historyFileExists must refer to this same file for the
                        // checks around it to stop an existing history from being overwritten.
                        File file = new File(context.getDir("jpki", Context.MODE_PRIVATE), "jpki.dc_list");
                        JpkiProgressDialog.getInstance().logInfo(
                                "CertificateHistoryFileController::createMinoVelFile: historyFilePath :"
                                        + file.getAbsolutePath(), Log.DEBUG);
                        // The check is repeated under the lock because another thread may have
                        // created the file between the first check and acquiring the lock.
                        if (!CertificateHistoryFileController.historyFileExists(context)) {
                            // 初期内容として "0" を書き込む
                            Writer writer = new FileWriter(file);
                            BufferedWriter bufferedWriter = new BufferedWriter(writer);
                            try {
                                // A new history file starts with the single line "0" and is
                                // flushed before it is closed.
                                bufferedWriter.write("0");
                                bufferedWriter.newLine();
                                bufferedWriter.flush();
                            } finally {
                                // Closing the BufferedWriter also closes the FileWriter
                                // underneath, so the second close changes nothing.
                                bufferedWriter.close();
                                writer.close();
                            }
                        }
                        // isCreated is also true when the file already existed by the time the
                        // lock was held.
                        isCreated = true;
                    } catch (IOException e) {
                        JpkiProgressDialog.getInstance().logError(
                                "CertificateHistoryFileController::createMinoVelFile: IOERROR Occured", e);
                        // isCreated is only logged; after an IOException the flow still continues
                        // to setReminderEnabled below.
                        isCreated = false;
                    }
                    JpkiProgressDialog.getInstance().logInfo(
                            "CertificateHistoryFileController::createMinoVelFile: Return Value :" + isCreated, Log.DEBUG);
                    JpkiProgressDialog.getInstance().logVerbose("CertificateHistoryFileController::createMinoVelFile: end");
                }
                JpkiProgressDialog.getInstance().logInfo(methodName + ": HistoryFile Created", Log.DEBUG);
            }

            // The flag written is true for yes and false for no; a false return from the
            // controller means the write failed.
            boolean isSuccess = true;
            if (vId == R.id.updateReminderSetting_button_yes) {
                isSuccess = CertificateHistoryFileController.instance.setReminderEnabled(getApplicationContext(), true);
            } else {
                isSuccess = CertificateHistoryFileController.instance.setReminderEnabled(getApplicationContext(), false);
            }
            if (!isSuccess) {
                // 例外処理
                JpkiException ex = new JpkiException(18, 20, 1, getResources().getString(R.string.exception_updatereminder_log_file_write));
                showErrorDialog(ex);
                JpkiProgressDialog.getInstance().logError(methodName + ": HistoryFileWrite Failed", ex);
            } else {
                // Only yes moves on to the confirmation screen; no closes this screen right away.
                if (vId == R.id.updateReminderSetting_button_yes) {
                    // 通知設定確認画面への遷移
                    moveNextActivity(UpdateReminderConfirmActivity.class, TransitionType.NONE, 0);
                } else {
                    // 画面を閉じる
                    finishActivity(TransitionType.NONE, RESULT_OK);
                }
            }
        }
        break;
        default:
            break;
        }

        JpkiProgressDialog.getInstance().logVerbose(methodName + ": end");
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String methodName = "UpdateReminderSettingActivity::onCreate";
        JpkiProgressDialog.getInstance().logVerbose(methodName + ": start");

        // The buttons are wired afterwards in onContentReady, so this method only sets the layout.
        setContentView(R.layout.update_reminder_setting);

        JpkiProgressDialog.getInstance().logVerbose(methodName + ": end");
    }
}
