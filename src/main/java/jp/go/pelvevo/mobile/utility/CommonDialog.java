/*
 * Shows a modal message dialog with OK and Cancel buttons. Its state travels only in the arguments
 * bundle that newInstance sets, so the framework can rebuild the fragment through the empty
 * constructor. onCreateDialog reads the message from those arguments and sends both buttons'
 * clicks to onClick on this fragment. OK delivers a one-shot result, whose "result" extra is true,
 * to the host activity under the stored request code. Cancel only closes the dialog and sends
 * nothing back.
 */
package jp.go.pelvevo.mobile.utility;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.TextView;

/**
 * Alert Dialog表示のクラス
 *
 */
public class CommonDialog extends DialogFragment implements OnClickListener {

    /**
     * ArgumentsのKEY（メッセージ）
     */
    public static final String ARGUMENTS_KEY_MESSAGE = "message";

    /**
     * ArgumentsのKEY（RequestCode）
     */
    public static final String ARGUMENTS_KEY_REQUEST_CODE = "requestCode";

    /**
     * IntentのKEY（結果）
     */
    public static final String INTENT_KEY_RESULT = "result";

    /**
     * クラスエラーコード
     */
    private static final int CLASS_ERR_CODE = 85;

    /**
     * The framework recreates fragments through this public no-argument constructor, so any data
     * must go into the arguments bundle rather than constructor parameters.
     */
    public CommonDialog() {
        super();
    }

    /**
     * newInstance
     *
     * @param strMessage  表示するメッセージ文
     * @param requestCode RequestCode
     * @return Dialog Fragment
     */
    public static CommonDialog newInstance(String strMessage, int requestCode) {
        JPKILog.getInstance().outputMethodInfo("CommonDialog::newInstance : start");

        JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "CommonDialog::newInstance:message: "
                + strMessage);
        JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "CommonDialog::newInstance:requestCode: "
                + requestCode);

        CommonDialog commonDialog = new CommonDialog();
        // The bundle is kept across fragment recreation, so onCreateDialog and onClick can still
        // read the message and request code after a configuration change.
        Bundle bundle = new Bundle();
        bundle.putString(ARGUMENTS_KEY_MESSAGE, strMessage);
        bundle.putInt(ARGUMENTS_KEY_REQUEST_CODE, requestCode);
        commonDialog.setArguments(bundle);

        JPKILog.getInstance().outputMethodInfo("CommonDialog::newInstance : end");

        return commonDialog;
    }

    /**
     * ダイアログのオープン
     *
     * @param savedInstanceState updatedInstanceState
     * @return ダイアログ
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        JPKILog.getInstance().outputMethodInfo("CommonDialog::onCreateDialog : start");

        Dialog dialog = new Dialog(JPKIBaseActivity.getCurrentActivity());

        // The no-title feature must be requested before setContentView; Android throws if a window
        // feature is requested after content is added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_common);

        // Messageの埋め込み
        String strMessage = getArguments().getString(ARGUMENTS_KEY_MESSAGE);
        TextView textDialog = (TextView) dialog.findViewById(R.id.dialogtextview);
        textDialog.setText(strMessage);

        // OKButtonのsetting
        View btnOk = dialog.findViewById(R.id.ok_button);
        btnOk.setOnClickListener(this);

        // CancelButtonのsetting
        View btnCansel = dialog.findViewById(R.id.cancel_button);
        btnCansel.setOnClickListener(this);

        // Turning off cancelability stops the back key and outside touches from closing the
        // dialog, so only the two buttons dismiss it.
        setCancelable(false);

        JPKILog.getInstance().outputMethodInfo("CommonDialog::onCreateDialog : end");

        return dialog;
    }

    /**
     * ボタン選択時のイベントリスナー
     *
     * @param view View
     */
    @Override
    public void onClick(View view) {
        JPKILog.getInstance().outputMethodInfo("CommonDialog::onClick : start");

        // ボタン識別後結果を返却
        int id = view.getId();
        JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "CommonDialog::onClick: view ID :" + id);
        // Clicks from any view other than the two buttons match neither branch, so they are only
        // logged and the dialog stays open.
        if (id == R.id.ok_button) {
            JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "CommonDialog::onClick: Ok Button Click");
            int requestCode = getArguments().getInt(ARGUMENTS_KEY_REQUEST_CODE);
            JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "CommonDialog::onClick: requestCode :"
                    + requestCode);

            Intent intent = new Intent();
            intent.putExtra(INTENT_KEY_RESULT, true);
            // When sent, the pending result arrives at the activity's onActivityResult with this
            // request code and the intent carrying the true extra; FLAG_ONE_SHOT lets it be sent
            // only once.
            PendingIntent pendingIntent = getActivity().createPendingResult(requestCode, intent, PendingIntent.FLAG_ONE_SHOT);
            try {
                // The result code sent is 0, the same value as Activity.RESULT_CANCELED, so the
                // receiver must check the "result" extra to detect OK.
                pendingIntent.send(0);
            } catch (PendingIntent.CanceledException ex) {
                // A cancelled pending intent is only logged; the dialog still closes below, and no
                // result is delivered.
                JPKILog.getInstance().outputWarning(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "CommonDialog::onClick: ex.getMessage() :" + ex.getMessage());
            }

            dismiss();
        } else if (id == R.id.cancel_button) {
            JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "CommonDialog::onClick: Cancel Button Click");
            dismiss();
        }

        JPKILog.getInstance().outputMethodInfo("CommonDialog::onClick : end");
    }
}
