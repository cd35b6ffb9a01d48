/*
 * Runs one of three background jobs chosen by kind. doInBackground dispatches on it, and for the
 * error kind the dialog is built in onPostExecute on the UI thread. Kind 0 repeats accept() until
 * the task is cancelled. Its stop() cancels the task first and then closes the server socket and
 * the client task held on the shared BtServer. Both the PC-link message update and the error
 * dialog use the shared JpkiBaseActivity.currentActivity.
 */
package app.bluetooth;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothSocket;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;
import java.util.Date;

import app.log.JpkiProgressDialog;
import app.nfc.JpkiUtil;
import app.ui.JpkiBaseActivity;
import app.ui.JpkiException;
import jp.go.pelvevo.mobile.R;
import jp.go.pelvevo.mobile.pclink.PcLinkActivity;
import jp.go.pelvevo.mobile.utility.JPKIPropertyFileManager;

/**
 * The app's background tasks, told apart by kind. Kind 1 shows the error dialog of
 * JpkiBaseActivity.showErrorDialog for the exception in its field. Kind 0 is BtServer's accept
 * loop: it hands each PC that connects to a ClientAsyncTask. Kind 2 is the task the portal's WebView
 * screens start in onCreate; its work is not in the sources, so it does nothing.
 */
public final class AcceptAsyncTask extends AsyncTask<Object, Object, Object> {
    /**
     * Fixed at construction. A value other than 0 or 2 only logs in the background, and only 1
     * later shows a dialog.
     */
    public final int kind;
    // kind 1: the error to show
    public JpkiException exception;
    // kind 0: the server whose socket accepts
    public BtServer server;
    // kind 0: タイムアウト判定の幅(ミリ秒)
    private static final int TIMEOUT_RANGE = 100;

    public AcceptAsyncTask(int kind) {
        this.kind = kind;
    }

    /**
     * The activity argument is ignored, so this always builds kind 2.
     */
    public AcceptAsyncTask(Activity activity) {
        this.kind = 2;
    }

    @Override
    protected Object doInBackground(Object... params) {
        if (kind == 0) {
            return accept();
        } else if (kind == 2) {
            return null;
        }
        JpkiProgressDialog.getInstance().logVerbose("JPKIBaseActivity::ErrorDialogTask::doInBackground : start");
        JpkiProgressDialog.getInstance().logVerbose("JPKIBaseActivity::ErrorDialogTask::doInBackground : end");
        return null;
    }

    private Object accept() {
        JpkiProgressDialog.getInstance().logVerbose("BTServer::AcceptAsyncTask::doInBackground: start");
        // Reset before each accept, so the elapsed time measures only the latest wait.
        long start = 0;
        int timeout = JPKIPropertyFileManager.getInstance().getTimeout();
        while (!isCancelled()) {
            try {
                start = new Date().getTime();
                // 接続されるまで待機
                BluetoothSocket socket = server.serverSocket.accept(timeout);
                // After the handoff the loop goes back to waiting, so one PC after another can
                // connect.
                BtServer.startClientTask(server, socket);
            } catch (IOException e) {
                // タイムアウト以外で発生した例外の場合、エラー処理を開始する
                long time = new Date().getTime() - start;
                // An exception that comes at least TIMEOUT_RANGE before the limit counts as a real
                // failure. With a timeout of 30000, an exception after 29950 ms is treated as a
                // timeout and the wait continues, while one after 500 ms is an error. A timeout of
                // 100 or less makes every exception an error. An exception that follows stop() is
                // skipped because the task is already cancelled.
                if (!isCancelled() && (timeout <= TIMEOUT_RANGE || time < timeout - TIMEOUT_RANGE)) {
                    server.state = BtServer.STATE_ERROR;
                    if (JpkiBaseActivity.currentActivity instanceof PcLinkActivity) {
                        ((PcLinkActivity) JpkiBaseActivity.currentActivity).updatePcLinkStateMessage(4);
                    }
                    JpkiBaseActivity.showErrorDialog(new JpkiException(3, 2, 4, e));
                    // stop() cancels the task, so the while condition ends the loop after this
                    // pass.
                    stop();
                }
                // タイムアウトの場合は何もせず、待機を続ける
            }
        }
        JpkiProgressDialog.getInstance().logVerbose("BTServer::AcceptAsyncTask::doInBackground: end");
        return true;
    }

    /**
     * kind 0: ends the loop, closes the server socket and ends the PC's session.
     */
    public void stop() {
        JpkiProgressDialog.getInstance().logVerbose("BTServer::AcceptAsyncTask::endThread: start");
        // Cancelling before the socket is closed makes the accept that the close interrupts look
        // cancelled, so it is not reported as an error.
        cancel(true);
        // サーバーソケットを閉じる
        if (server.serverSocket != null) {
            try {
                server.serverSocket.close();
            } catch (IOException e) {
                JpkiProgressDialog.getInstance().logError("failed close bluetooth server socket", new JpkiException(6, 2, 16, e));
            }
        }
        // クライアント側のソケットを閉じる
        if (server.clientTask != null && !server.clientTask.isCancelled()) {
            server.clientTask.endThread();
        }
        // The reference is cleared even when the task was already cancelled, so a later stop()
        // finds nothing to end.
        server.clientTask = null;
        JpkiProgressDialog.getInstance().logVerbose("BTServer::AcceptAsyncTask::endThread: end");
    }

    @Override
    protected void onPostExecute(Object result) {
        super.onPostExecute(result);
        // This runs on the UI thread, which the Dialog below needs.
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
        // INVISIBLE keeps the label's space in the layout and hides it when no cause class name is
        // present.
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
