/*
 * Shows a message in a non-cancelable two-button dialog and reports an OK press to the hosting
 * activity. newInstance stores the message and request code as fragment arguments, and
 * onCreateDialog reads them to build the dialog on JpkiBaseActivity.currentActivity. onClick
 * answers OK by sending a one-shot pending result for that request code, and answers cancel by
 * dismissing.
 */
package app.ui;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import app.log.JpkiProgressDialog;
import app.nfc.JpkiUtil;
import jp.go.pelvevo.mobile.R;

/**
 * ダイアログクラス
 */
public class CommonDialogFragment extends DialogFragment implements View.OnClickListener {

    public CommonDialogFragment() {
    }

    // インスタンス生成
    public static CommonDialogFragment newInstance(String message, int requestCode) {
        String logOutput = "CommonDialog::newInstance : start";
        JpkiProgressDialog CommonDialog_logger = JpkiUtil.logAndGetLogger(logOutput);
        CommonDialog_logger.logInfo("CommonDialog::newInstance:message: " + message, 3);
        JpkiProgressDialog.getInstance().logInfo("CommonDialog::newInstance:requestCode: " + requestCode, 3);
        // Arguments are only set here. A fragment made with either public constructor alone has
        // none, and onClick and onCreateDialog then throw NullPointerException when they read
        // them.
        CommonDialogFragment fragment = new CommonDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("message", message);
        bundle.putInt("requestCode", requestCode);
        fragment.setArguments(bundle);

        // ロガー出力
        JpkiProgressDialog.getInstance().logVerbose("CommonDialog::newInstance : end");
        return fragment;
    }

    // 「OK」「キャンセル」ボタン押下時の処理
    @Override
    public final void onClick(View view) {
        // ロガー出力
        View view2 = view;
        String logOutputString = "CommonDialog::onClick : start";
        int viewID = JpkiUtil.getViewId(view2, logOutputString);
        JpkiProgressDialog CommonDialog_logger1 = JpkiProgressDialog.getInstance();
        String logOutputString2 = "CommonDialog::onClick: view ID :";
        int logLevel1 = 3;
        JpkiUtil.logInt(logOutputString2, viewID, CommonDialog_logger1, logLevel1);
        if (viewID == R.id.ok_button) {
            // ロガー出力
            JpkiProgressDialog CommonDialog_logger2 = JpkiProgressDialog.getInstance();
            CommonDialog_logger2.logInfo("CommonDialog::onClick: Ok Button Click", 3);
            // requestCodeを取得
            Bundle bundle = this.getArguments();
            int requestCode = bundle.getInt("requestCode");

            // ロガー出力
            JpkiProgressDialog CommonDialog_logger3 = JpkiProgressDialog.getInstance();
            CommonDialog_logger3.logInfo("CommonDialog::onClick: requestCode :" + requestCode, 3);

            Intent intent = new Intent();
            intent.putExtra("result", true);
            // createPendingResult targets the host activity's onActivityResult with the stored
            // request code, and FLAG_ONE_SHOT lets this intent be sent once.
            PendingIntent pendingIntent = this.getActivity().createPendingResult(
                    requestCode, intent, PendingIntent.FLAG_ONE_SHOT);
            // PendingIntent実行
            try {
                // send(0) makes the host receive resultCode 0, with the extra "result" set to
                // true.
                pendingIntent.send(0);
            } catch (PendingIntent.CanceledException ex) {
                // ロガー出力
                JpkiProgressDialog CommonDialog_logger4 = JpkiProgressDialog.getInstance();
                // If the pending intent was canceled, the failure is only logged and the dialog
                // still closes below.
                CommonDialog_logger4.logWarning(
                        "CommonDialog::onClick: ex.getMessage() :" + ex.getMessage(), 3);
            }
            this.dismiss();
        } else if (viewID == R.id.cancel_button) {
            // ロガー出力
            JpkiProgressDialog CommonDialog_logger5 = JpkiProgressDialog.getInstance();
            CommonDialog_logger5.logInfo("CommonDialog::onClick: Cancel Button Click", 3);
            // Cancel sends nothing back to the host activity.
            this.dismiss();
        }

        // ロガー出力
        JpkiProgressDialog.getInstance().logVerbose("CommonDialog::onClick : end");
    }

    // ダイアログ生成
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // ロガー出力
        JpkiProgressDialog logger = JpkiProgressDialog.getInstance();
        logger.logVerbose("CommonDialog::onCreateDialog : start");
        // Dialog作成
        Dialog dialog = new Dialog(JpkiBaseActivity.currentActivity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_common);
        // パラメータを取得
        Bundle bundle = this.getArguments();
        String message = bundle.getString("message");
        TextView messageText = (TextView) dialog.findViewById(R.id.message_view);
        messageText.setText(message);

        dialog.findViewById(R.id.ok_button).setOnClickListener(this);
        // Both buttons route to onClick, which tells them apart by view ID.
        dialog.findViewById(R.id.cancel_button).setOnClickListener(this);
        DialogFragment dialogFragment = this;
        boolean cancelable = false;
        // With cancel disabled, back presses and outside touches do not close the dialog, leaving
        // the two buttons as the user's way out.
        dialogFragment.setCancelable(cancelable);
        // ロガー出力
        JpkiProgressDialog.getInstance().logVerbose("CommonDialog::onCreateDialog : end");
        return dialog;
    }

    public CommonDialogFragment(int i) {
    }
}
