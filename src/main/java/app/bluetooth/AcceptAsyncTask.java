package app.bluetooth;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import app.log.JpkiProgressDialog;
import app.nfc.JpkiUtil;
import app.ui.JpkiBaseActivity;
import app.ui.JpkiException;
import jp.go.pelvevo.mobile.R;

/**
 * The app's background tasks, told apart by kind. Kind 1 shows the error dialog of
 * JpkiBaseActivity.showErrorDialog for the exception in its field. Kind 2 is the task the portal's WebView
 * screens start in onCreate; its work is not in the sources, so it does nothing.
 */
public final class AcceptAsyncTask extends AsyncTask<Object, Object, Object> {
    public final int kind;
    // kind 1: the error to show
    public JpkiException exception;
    // kind 2: the screen that started it
    public Activity activity;

    public AcceptAsyncTask(int kind) {
        this.kind = kind;
    }

    public AcceptAsyncTask(Activity activity) {
        this.kind = 2;
        this.activity = activity;
    }

    @Override
    protected Object doInBackground(Object... params) {
        JpkiProgressDialog.getInstance().logVerbose("JPKIBaseActivity::ErrorDialogTask::doInBackground : start");
        JpkiProgressDialog.getInstance().logVerbose("JPKIBaseActivity::ErrorDialogTask::doInBackground : end");
        return null;
    }

    @Override
    protected void onPostExecute(Object result) {
        super.onPostExecute(result);
        if (kind == 1) {
            showError();
        }
    }

    private void showError() {
        JpkiProgressDialog.getInstance().logVerbose("JPKIBaseActivity::ErrorDialogTask::onPostExecute : start");
        // the activity current when the task ends shows the dialog
        final Dialog dialog = new Dialog(JpkiBaseActivity.currentActivity);
        dialog.setContentView(R.layout.modal_error_dialog_layout);
        int majorCode = exception.majorCode;
        dialog.setTitle(JpkiUtil.getHintResId(majorCode));
        ((TextView) dialog.findViewById(R.id.error_code_txt)).setText(JpkiUtil.formatErrorCode(majorCode));
        ((TextView) dialog.findViewById(R.id.error_detail_code_txt)).setText(exception.getDetailCode());
        ((TextView) dialog.findViewById(R.id.error_message_txt)).setText(JpkiUtil.getMessageText(majorCode));
        String causeClassName = exception.getCauseClassName();
        dialog.findViewById(R.id.error_exception_txt).setVisibility(causeClassName.isEmpty() ? View.INVISIBLE : View.VISIBLE);
        ((TextView) dialog.findViewById(R.id.error_exception_value_txt)).setText(causeClassName);
        JpkiProgressDialog.getInstance().logInfo("JPKIBaseActivity::ErrorDialogTask::onPostExecute : ErrorCode :"
                + JpkiUtil.formatErrorCode(majorCode) + ", DetailCode :" + exception.getDetailCode(), 3);
        // OK only closes the dialog
        dialog.findViewById(R.id.ok_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
        JpkiProgressDialog.getInstance().logVerbose("JPKIBaseActivity::ErrorDialogTask::onPostExecute : end");
    }
}
