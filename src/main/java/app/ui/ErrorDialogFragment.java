/*
 * Shows a modal error dialog built from a JpkiException. newInstance packs the exception and a
 * request code into the fragment arguments, and onCreateDialog later reads the exception back to
 * fill the title, error code, detail code, message and cause class name. Both steps take their
 * context and resources from the static JpkiBaseActivity.currentActivity, so it must be set while
 * they run. The dialog cannot be cancelled, so the OK button is the only way out, and its click
 * handling comes from CommonDialogFragment.
 */
package app.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.log.JpkiProgressDialog;
import app.nfc.JpkiUtil;
import jp.go.pelvevo.mobile.R;

public class ErrorDialogFragment extends CommonDialogFragment {
    public ErrorDialogFragment() {
        super(0);
    }

    /**
     * When exception is null or its majorCode is 1, this logs the global error string and returns
     * null, so callers must check the result before showing it. Otherwise the exception travels as
     * a Serializable argument, which lets it outlive re-creation of the fragment.
     */
    public static ErrorDialogFragment newInstance(int requestCode, JpkiException exception) {
        JpkiUtil.logInt("ModalErrorDialog::newInstance:requestCode=", requestCode, JpkiUtil.logAndGetLogger("ModalErrorDialog::newInstance : start"), 3);
        if (exception == null || exception.majorCode == 1) {
            JpkiProgressDialog.getInstance().logError(JpkiBaseActivity.currentActivity.getResources().getString(R.string.app_global_error), null);
            JpkiProgressDialog.getInstance().logVerbose("ModalErrorDialog::newInstance : Abnormal end");
            return null;
        }
        ErrorDialogFragment errorDialogFragment = new ErrorDialogFragment(0);
        Bundle bundle = new Bundle();
        bundle.putSerializable("exception", exception);
        bundle.putInt("requestCode", requestCode);
        errorDialogFragment.setArguments(bundle);
        JpkiProgressDialog.getInstance().logVerbose("ModalErrorDialog::newInstance : end");
        return errorDialogFragment;
    }

    @Override
    public final Dialog onCreateDialog(Bundle bundle) {
        JpkiProgressDialog.getInstance().logVerbose("ModalErrorDialog::onCreateDialog : start");
        Dialog dialog = new Dialog(JpkiBaseActivity.currentActivity);
        dialog.setContentView(R.layout.modal_error_dialog_layout);
        // Needs the "exception" argument put by newInstance; a fragment made by either constructor
        // alone has no arguments to read here.
        JpkiException exception = (JpkiException)getArguments().getSerializable("exception");
        int majorCode = exception.majorCode;
        dialog.setTitle(JpkiBaseActivity.currentActivity.getResources().getString(JpkiUtil.getHintResId(majorCode)));
        JpkiProgressDialog.getInstance().logInfo("ModalErrorDialog::onCreateDialog : ErrorCode :" + JpkiUtil.formatErrorCode(majorCode), 3);
        ((TextView)dialog.findViewById(R.id.error_code_txt)).setText(JpkiUtil.formatErrorCode(majorCode));
        JpkiProgressDialog.getInstance().logInfo("ModalErrorDialog::onCreateDialog : DetailCode :" + exception.getDetailCode(), 3);
        ((TextView)dialog.findViewById(R.id.error_detail_code_txt)).setText(exception.getDetailCode());
        JpkiProgressDialog.getInstance().logInfo("ModalErrorDialog::onCreateDialog : Message :" + JpkiUtil.getMessageText(majorCode), 3);
        ((TextView)dialog.findViewById(R.id.error_message_txt)).setText(JpkiUtil.getMessageText(majorCode));
        TextView exceptionTxt = (TextView)dialog.findViewById(R.id.error_exception_txt);
        // An empty class name means the exception had no cause, so the label is hidden; INVISIBLE
        // keeps its space in the layout, unlike GONE.
        if (exception.getCauseClassName().isEmpty()) {
            exceptionTxt.setVisibility(View.INVISIBLE);
        } else {
            exceptionTxt.setVisibility(View.VISIBLE);
        }
        JpkiProgressDialog.getInstance().logInfo("ModalErrorDialog::onCreateDialog : Exception :" + exception.getCauseClassName(), 3);
        ((TextView)dialog.findViewById(R.id.error_exception_value_txt)).setText(exception.getCauseClassName());
        dialog.findViewById(R.id.ok_button).setOnClickListener(this);
        setCancelable(false);
        JpkiProgressDialog.getInstance().logVerbose("ModalErrorDialog::onCreateDialog : end");
        return dialog;
    }

    public ErrorDialogFragment(int ignored) {
        super(0);
    }
}
