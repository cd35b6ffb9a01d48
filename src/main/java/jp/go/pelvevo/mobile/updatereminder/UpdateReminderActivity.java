/*
 * Shows the certificate history list that CertificateHistoryFileController.getNotAfterList returns
 * for the controller's lastInitTime, and erases history entries from the history file. onCreate
 * sorts that list, turns each entry into a display-only MinoVelItem of strings and hands the
 * result to a CertListAdapter. The back key release, the erase button and destroy_log_button all
 * lead to deleteHistoryInfo. deleteHistoryInfo joins the same list with the S and A entries that
 * getAfterListFromTarget picks for lastInitTime and asks the controller to delete them. It closes
 * the screen with RESULT_OK on success and otherwise shows an error dialog and stays open.
 */
package jp.go.pelvevo.mobile.updatereminder;

import app.minovel.MinoVelItem;
import app.minovel.CertificateHistoryFileController;
import app.elvirio.CertListAdapter;
import app.log.JpkiProgressDialog;
import sort.CertHistoryComparator;
import app.nfc.JpkiUtil;
import app.ui.ErrorDialogFragment;
import app.ui.JpkiBaseActivity;
import app.ui.JpkiException;
import app.ui.JpkiFormatUtil;
import app.ui.TransitionType;

import jp.go.pelvevo.mobile.R;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

/**
 * Shows the certificate history up to the controller's lastInitTime. Every handled way of leaving
 * this screen, whether the back key, the back button or the erase button, erases that history.
 */
public class UpdateReminderActivity extends JpkiBaseActivity {
    /**
     * コンストラクタ
     */
    public UpdateReminderActivity() {
        super(R.string.update_reminder_title, 3);
    }

    @Override
    public final void onContentReady() {
        // The logged name says initListener because this method only wires listeners once the base
        // class reports the content as ready.
        String methodName = "UpdateReminderActivity::initListener";
        JpkiProgressDialog.getInstance().logVerbose(methodName + ": start");

        // --- イベントリスナ設定
        // 更新情報消去ボタン
        View btn = findViewById(R.id.updateReminder_button_deleteInfo);
        // Passing this routes taps on the erase button to onClick below, which calls
        // deleteHistoryInfo.
        btn.setOnClickListener(this);
        JpkiProgressDialog.getInstance().logVerbose(methodName + ": end");
    }

    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        String methodName = "UpdateReminderActivity::dispatchKeyEvent";

        // Only the back key is handled here; any other key code is passed straight to the base
        // class at the end.
        int keyCode = JpkiUtil.getKeyCodeLogged(methodName + ": start", event);
        JpkiUtil.logInt(methodName + ": keyCode :", keyCode, JpkiProgressDialog.getInstance(), Log.DEBUG);
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            int action = event.getAction();
            JpkiProgressDialog.getInstance().logInfo(methodName + ": KeyEvent :" + action, Log.DEBUG);

            // Only the release of the back key erases and returns true, so the base class never
            // sees that release. The press (ACTION_DOWN) still falls through to
            // super.dispatchKeyEvent.
            if (action == KeyEvent.ACTION_UP) {// 戻るボタンの処理
                // 更新情報消去処理を行う。
                deleteHistoryInfo();
                JpkiProgressDialog.getInstance().logVerbose(methodName + ": end");
                return true;
            }
        }
        JpkiProgressDialog.getInstance().logVerbose(methodName + ": end");
        return super.dispatchKeyEvent(event);
    }

    /**
     * 更新情報消去処理。<BR>
     */
    public final void deleteHistoryInfo() {
        // On failure the activity is not finished, so the user can retry with the button or the
        // back key.
        String methodName = "UpdateReminderActivity::deleteHistoryInfo";
        JpkiProgressDialog.getInstance().logVerbose(methodName + ": start");

        // 最終有効日までの証明書履歴を取得
        CertificateHistoryFileController certHistFile = CertificateHistoryFileController.instance;
        // The delete list is this part plus the items expired before lastInitTime from the S and
        // A lists, which are built below.
        ArrayList<MinoVelItem> beforeHistoryList = certHistFile.getNotAfterList(certHistFile.lastInitTime);

        // 最終有効日以降の証明書履歴を取得
        Date lastValidDate = certHistFile.lastInitTime;
        // These log lines carry the controller's getAfterList name even though the list is
        // assembled here.
        JpkiProgressDialog.getInstance().logVerbose("CertificateHistoryFileController::getAfterList: start");
        ArrayList<MinoVelItem> afterHistoryList = new ArrayList<MinoVelItem>();
        // getAfterListFromTarget is applied to each list separately, and the results are joined
        // with the S items first.
        ArrayList<MinoVelItem> primaryAfterList =
                CertificateHistoryFileController.getAfterListFromTarget(certHistFile.sHistory, lastValidDate);
        ArrayList<MinoVelItem> secondaryAfterList =
                CertificateHistoryFileController.getAfterListFromTarget(certHistFile.aHistory, lastValidDate);
        // S entries go first and A entries second, so within the after part the S entries come
        // before the A entries.
        afterHistoryList.addAll(primaryAfterList);
        afterHistoryList.addAll(secondaryAfterList);
        JpkiProgressDialog.getInstance().logInfo("CertificateHistoryFileController::getAfterList: Return Value :"
                + afterHistoryList.toString(), Log.DEBUG);
        JpkiProgressDialog.getInstance().logVerbose("CertificateHistoryFileController::getAfterList: end");

        // 削除リストの生成
        ArrayList<MinoVelItem> deleteHistoryList = new ArrayList<MinoVelItem>();
        // The entries up to lastInitTime come first, followed by the S and A entries built above.
        deleteHistoryList.addAll(beforeHistoryList);
        deleteHistoryList.addAll(afterHistoryList);

        // 取得した証明書履歴を履歴ファイルから削除する。
        boolean isDeleteSuccess = false;
        JpkiException ex = null;
        try {
            // A false return and a thrown JpkiException become different errors: code (18, 22, 1)
            // with the file-write message, or (18, 22, 2) with the history-invalid message. The
            // caught exception itself is not kept.
            isDeleteSuccess = certHistFile.deleteHistory(getApplicationContext(), deleteHistoryList);
            if (!isDeleteSuccess) {
                ex = new JpkiException(18, 22, 1, getResources().getString(R.string.exception_updatereminder_log_file_write));
            }
        } catch (JpkiException jpkiEx) {
            isDeleteSuccess = false;
            ex = new JpkiException(18, 22, 2, getResources().getString(R.string.exception_updatereminder_log_history_invalid));
        }

        // Whenever isDeleteSuccess is false, one of the two branches above has set ex, so the
        // dialog and the log both receive an exception.
        if (isDeleteSuccess) {
            // 消去終了
            finishActivity(TransitionType.DOWN, RESULT_OK);
        } else {
            // 例外処理。
            JpkiProgressDialog.getInstance().logError(methodName + ":", ex);
            // "UPDATE_REMINDER" is the fragment tag for the error dialog shown through the
            // fragment manager.
            ErrorDialogFragment.newInstance(0, ex).show(getFragmentManager(), "UPDATE_REMINDER");
        }
        JpkiProgressDialog.getInstance().logVerbose(methodName + ": end");
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        String methodName = "UpdateReminderActivity::onActivityResult";

        JpkiUtil.logAndGetLogger(methodName + ": start").logInfo("activityResult resultCode :" + String.valueOf(resultCode)
                + ", requestCode :" + String.valueOf(requestCode), Log.DEBUG);
        // Any returned result, whatever its resultCode or requestCode, closes this screen with
        // RESULT_OK and the DOWN transition.
        super.onActivityResult(requestCode, resultCode, data);

        // 画面を終了する。
        finishActivity(TransitionType.DOWN, RESULT_OK);
        JpkiProgressDialog.getInstance().logVerbose(methodName + ": end");
    }

    /*
     * (非 Javadoc)
     * @see
     * android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        // The base class sees every click first; this class then acts only on the two ids below.
        super.onClick(v);

        String methodName = "UpdateReminderActivity::onClick";

        int vId = JpkiUtil.getViewId(v, methodName + ": start");
        JpkiUtil.logInt(methodName + " view ID : ", vId, JpkiProgressDialog.getInstance(), Log.DEBUG);

        // destroy_log_button and the erase button share one path, and every other view id is
        // ignored here.
        switch (vId) {
        case R.id.destroy_log_button:
        case R.id.updateReminder_button_deleteInfo:// 更新情報消去ボタンタップ時
            deleteHistoryInfo();// 更新情報消去処理
            break;
        default:
            break;
        }
        JpkiProgressDialog.getInstance().logVerbose(methodName + ": end");
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String methodName = "UpdateReminderActivity::onCreate";
        JpkiProgressDialog.getInstance().logVerbose(methodName + ": start");
        // The layout has to be set before the findViewById calls for the list and the scroll view
        // further down.
        setContentView(R.layout.update_reminder);

        // 最終有効日までの証明書履歴を取得して表示する
        CertificateHistoryFileController controller = CertificateHistoryFileController.instance;
        Date lastValidDate = controller.lastInitTime;
        ArrayList<MinoVelItem> certificateHistoryList = controller.getNotAfterList(lastValidDate);
        // The list is sorted in place, so display rows follow the comparator's order rather than
        // the controller's order.
        Collections.sort(certificateHistoryList, new CertHistoryComparator(2));
        // 表示情報を生成する
        ArrayList<MinoVelItem> showHistoryList = new ArrayList<MinoVelItem>();
        // Each history entry yields exactly one display row, even when its format check fails.
        for (MinoVelItem info : certificateHistoryList) {
            // 履歴情報を表示用の文字列に変換する
            String certType = "";
            JpkiProgressDialog.getInstance().logVerbose("CertificateHistoryFileController::convertDispInfo: start");
            String expirationDate;
            String period;
            String extraInfo;
            try {
                // An item that fails checkHistoryFormat is still listed, but with blank dates.
                // certType stays "" because it is assigned only after every field has been read.
                CertificateHistoryFileController.checkHistoryFormat(info, new boolean[]{true, true, true, true, true});
                // "S" and "A" each map to a fixed label; any other type gives null, and null then
                // becomes the row's type.
                String typeName = "S".equals(info.type) ? "\u7f72\u540d\u7528"
                        : "A".equals(info.type) ? "\u5229\u7528\u8005\u8a3c\u660e\u7528" : null;
                expirationDate = info.fingerprint;
                // Hyphens are stripped before era formatting, so a "YYYY-MM-DD" notAfter reaches
                // formatJapaneseEraDate as "YYYYMMDD".
                period = JpkiFormatUtil.formatJapaneseEraDate(info.notAfter.replace("-", ""));
                extraInfo = info.openTime;
                certType = typeName;
            } catch (JpkiException e) {
                extraInfo = "";
                expirationDate = "";
                period = "";
            }
            // Slots 0–2 are copied onto the display row below; slot 3 (openTime) only appears in
            // the debug log.
            String[] historyInfo = {certType, expirationDate, period, extraInfo};
            JpkiProgressDialog.getInstance().logInfo("CertificateHistoryFileController::convertDispInfo: Return Value :"
                    + historyInfo[0] + "," + historyInfo[1] + "," + historyInfo[2] + "," + historyInfo[3], Log.DEBUG);
            JpkiProgressDialog.getInstance().logVerbose("CertificateHistoryFileController::convertDispInfo: end");

            // The display row reuses MinoVelItem fields to carry strings: type holds the label,
            // fingerprint holds slot 1 and notAfter holds the formatted era date.
            MinoVelItem listInfo = new MinoVelItem();
            listInfo.type = historyInfo[0];
            listInfo.fingerprint = historyInfo[1];
            listInfo.notAfter = historyInfo[2];
            showHistoryList.add(listInfo);
        }

        CertListAdapter adapter = new CertListAdapter(UpdateReminderActivity.this, showHistoryList);
        ListView listView = (ListView) findViewById(R.id.updateReminder_listCertificate);
        listView.setAdapter(adapter);
        ScrollView scrollView = (ScrollView) findViewById(R.id.updateReminder_ScrollView);
        // Scrolls the enclosing ScrollView back to the top after the list has been filled.
        scrollView.smoothScrollTo(0, 0);

        JpkiProgressDialog.getInstance().logVerbose(methodName + ": end");
    }
}
