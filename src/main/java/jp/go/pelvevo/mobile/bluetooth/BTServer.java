/*
 * Runs a Bluetooth RFCOMM server on the phone that relays commands from a PC to an NFC card and
 * sends the replies back. startServer checks Bluetooth and NFC, opens the server socket, asks
 * NfcControl to set the card, then starts AcceptAsyncTask, which loops on accept and hands each
 * connected socket to startClientTask. ClientAsyncTask reads framed messages, parses them with
 * BTProtocolConverter, dispatches by command type to the card, a connection check or a
 * reader-state query, and writes the response. The singleton's mState tracks NONE, INIT,
 * START_NFC, CONNECTING, CONNECTED, and ERROR after an accept failure. shutdownServer sets
 * DISCONNECTING, ends the tasks and resets the state to NONE.
 */
package jp.go.pelvevo.mobile.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Date;
import java.util.UUID;

import jp.go.pelvevo.mobile.nfc.NfcControl;
import jp.go.pelvevo.mobile.pclink.PcLinkActivity;
import jp.go.pelvevo.mobile.utility.JPKIBaseActivity;
import jp.go.pelvevo.mobile.utility.JPKILog;
import jp.go.pelvevo.mobile.utility.JPKIMobileException;
import jp.go.pelvevo.mobile.utility.JPKIMobileException.JPKIMobileErrorType;
import jp.go.pelvevo.mobile.utility.JPKIPropertyFileManager;
import jp.go.pelvevo.mobile.utility.R;

/**
 * Bluetooth通信を行うクラス<br>
 */
public class BTServer {

    /**
     * Service UUID registered with the RFCOMM record; the PC must connect with this same UUID to
     * reach the server.
     */
    private static final UUID APP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Service name placed in the record created by listenUsingRfcommWithServiceRecord.
     */
    private static final String APP_NAME = "BTServer";

    /**
     * Single shared instance, created on the first getInstance call; both background tasks reach
     * its fields through it.
     */
    private static BTServer mInstance = null;

    /** Bluetoothアダプター */
    private BluetoothAdapter mAdapter = null;

    /** Bluetoothサーバーソケット */
    private BluetoothServerSocket mServerSocket = null;

    /**
     * Running accept loop; a new one is created only when this is null or finished, and
     * onShutdownServer clears it.
     */
    private AcceptAsyncTask mAcceptTask = null;

    /**
     * Task serving the connected PC; while it is set and not cancelled, further accepted sockets
     * are closed at once, so only one PC is served at a time.
     */
    private ClientAsyncTask mClientTask = null;

    /**
     * Lifecycle state, written both by the caller's thread and by the background tasks;
     * onStartServer does its work only while it is NONE.
     */
    private BTState mState = BTState.NONE;

    /**
     * Class code passed to every JPKIMobileException here; the number after it identifies the
     * throw site, e.g. 3 for a failed listen and 13 for a failed send.
     */
    private static final int CLASS_ERR_CODE = 2;



    /**
     * 状態遷移用定義<br>
     *
     */
    public enum BTState {
        /** アイドル状態 */
        NONE,

        /** 初期化 */
        INIT,

        /** NFCの初期化完了 */
        START_NFC,

        /** 接続待ち */
        CONNECTING,

        /** 接続 */
        CONNECTED,

        /** 切断 */
        DISCONNECTING,

        /** エラー */
        ERROR
    }

    /**
     * コンストラクタ<br>
     *
     */
    private BTServer() {
    }

    /**
     * インスタンス取得<br>
     *
     * @return インスタンス
     */
    public static BTServer getInstance() {
        // Lazy creation on first use; later calls return the same object, so all state survives
        // between start and shutdown.
        if (mInstance == null) {
            mInstance = new BTServer();
        }
        return mInstance;
    }

    /**
     * Bluetoothサーバー起動<br>
     *
     * @return 起動に成功した場合true
     */
    public boolean startServer() {
        JPKILog.getInstance().outputMethodInfo("BTServer::startServer: start");

        boolean result = true;

        // onStartServer either returns the setCard result or throws; on a throw the error is shown
        // and shutdownServer resets mState to NONE so a later start can run again.
        try {

            // サーバー起動を実施する
            result = onStartServer();

        } catch (JPKIMobileException jme) {

            // エラーダイアログを表示する
            JPKIBaseActivity.showErrorDialog(jme);

            // サーバーをシャットダウンする
            shutdownServer();

            // false here means an exception; a false from onStartServer instead means the card was
            // not set, and no dialog is shown for that case.
            result = false;

        }

        JPKILog.getInstance().outputInfo(
                JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                "BTServer::startServer: return : " + result);

        JPKILog.getInstance().outputMethodInfo("BTServer::startServer: end");

        return result;
    }

    /**
     * Bluetoothサーバー停止<br>
     * @return 停止に成功した場合true
     */
    public boolean shutdownServer() {
        JPKILog.getInstance().outputMethodInfo("BTServer::shutdownServer: start");

        boolean result = true;

        // Unlike startServer, a failure here is only logged and reported through the return value,
        // with no dialog.
        try {
            // サーバー停止を実施する
            onShutdownServer();

        } catch (JPKIMobileException jke) {

            JPKILog.getInstance().outputError(
                    JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                    "BTServer::shutdownServer error", jke);

            result = false;
        }

        JPKILog.getInstance().outputInfo(
                JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                "BTServer::shutdownServer: return : " + result);

        JPKILog.getInstance().outputMethodInfo("BTServer::shutdownServer: end");

        return result;

    }

    /**
     * Queries the default adapter afresh rather than mAdapter, so it can be used before the server
     * starts; a device with no adapter yields false.
     */
    public boolean isEnableBluetooth() {

        JPKILog.getInstance().outputMethodInfo(
                "BTServer::isEnableBluetooth: start");

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

        // 通信可能かどうか
        boolean result = adapter != null && adapter.isEnabled();

        JPKILog.getInstance().outputInfo(
                JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                "BTServer::isEnableBluetooth: return:" + result);

        JPKILog.getInstance()
                .outputMethodInfo("BTServer::isEnableBluetooth: end");

        return result;

    }


    /**
     * Lets callers see progress, e.g. CONNECTED while a PC is being served or ERROR after the
     * accept loop failed.
     */
    public BTState getBTState() {
        return mState ;
    }

    /**
     * サーバー開始<br>
     *
     * @return NFCのカード設定に成功した場合true
     * @throws JPKIMobileException
     */
    private boolean onStartServer() throws JPKIMobileException {
        JPKILog.getInstance().outputMethodInfo(
                "BTServer::onStartServer: start");

        JPKILog.getInstance().outputInfo(
                JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                "BTServer::onStartServer: state :" + mState);

        // Any state other than NONE, including ERROR, counts as already started and returns true
        // without reopening the socket.
        if (mState != BTState.NONE) {

            JPKILog.getInstance().outputInfo(
                    JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                    "BTServer::onStartServer: state is not NONE");

            JPKILog.getInstance().outputMethodInfo(
                    "BTServer::onStartServer: end");
            return true;
        }

        // Set before the checks; if a check throws, startServer calls shutdownServer, which moves
        // the state back to NONE.
        mState = BTState.INIT;

        JPKILog.getInstance().outputInfo(
                JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                "BTServer::onStartServer: state :" + mState);

        // Bluetoothアダプタを取得する
        mAdapter = BluetoothAdapter.getDefaultAdapter();

        // Bluetooth is checked before NFC, so with both off only the Bluetooth error (site 1) is
        // raised.
        if (!isEnableBluetooth()) {
            JPKILog.getInstance().outputMethodInfo(
                    "BTServer::onStartServer: Abnormal end");

            throw new JPKIMobileException(
                    JPKIMobileErrorType.FAILED_INIT_BT,
                    CLASS_ERR_CODE,
                    1,
                    JPKIBaseActivity
                            .getCurrentActivity()
                            .getResources()
                            .getString(R.string.exception_bt_adapter));
        }

        // NFCが有効かどうかを確認する
        if (!NfcControl.getInstance().isEnableNFC()) {

            JPKILog.getInstance().outputMethodInfo(
                    "BTServer::onStartServer: Abnormal end");

            throw new JPKIMobileException(
                    JPKIMobileErrorType.FAILED_INIT_NFC,
                    CLASS_ERR_CODE,
                    2,
                    JPKIBaseActivity
                            .getCurrentActivity()
                            .getResources()
                            .getString(R.string.exception_nfc_adapter));
        }

        // Opening the socket registers the service record; an IOException becomes site 3 and
        // startServer then shuts the server down.
        try {
            // Bluetoothサーバーソケットを開く
            mServerSocket = mAdapter.listenUsingRfcommWithServiceRecord(
                    APP_NAME, APP_UUID);
        } catch (IOException e) {
            JPKILog.getInstance().outputMethodInfo(
                    "BTServer::onStartServer: Abnormal end");

            throw new JPKIMobileException(
                    JPKIMobileErrorType.FAILED_INIT_BT,
                    CLASS_ERR_CODE,
                    3,
                    e);
        }

        // Socket is open; the state now marks the card-binding step.
        mState = BTState.START_NFC;

        JPKILog.getInstance().outputInfo(
                JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                "BTServer::onStartServer: state :" + mState);

        // NFCのセットカード
        boolean setCardResult = NfcControl.getInstance().setCard();

        // Only a set card starts the accept loop; otherwise the socket is closed and the state
        // returns to NONE so startServer can be retried, and the caller receives false.
        if (setCardResult) {
            // 接続処理を開始する
            BTServer.getInstance().startAcceptTask();
        } else {
            // サーバーソケットを閉じる
            try {
                // A close failure is only logged, because the server is being abandoned anyway.
                mServerSocket.close();
            } catch (IOException e) {
                JPKILog.getInstance().outputError(
                        JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                        "failed close bluetooth server socket", e);
            }
            mServerSocket = null;
            // Reset so the re-entry guard at the start of onStartServer lets a later attempt
            // through.
            mState = BTState.NONE;
        }

        JPKILog.getInstance().outputInfo(
                JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                "BTServer::onStartServer: result:" + setCardResult);

        JPKILog.getInstance().outputMethodInfo(
                "BTServer::onStartServer: end");

        return setCardResult;
    }

    /**
     * PCから要求を待つタスクを生成<br>
     *
     */
    private void startAcceptTask() {

        JPKILog.getInstance().outputMethodInfo(
                "BTServer::startAcceptTask: start");

        //　状態遷移
        mState = BTState.CONNECTING;

        // The state becomes CONNECTING even when an existing unfinished accept task is kept.
        JPKILog.getInstance().outputInfo(
                JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                "BTServer::startAcceptTask: state :" + mState);

        // Acceptタスクを生成
        if (mAcceptTask == null
                || mAcceptTask.getStatus() == AsyncTask.Status.FINISHED) {
            // A running accept loop is never duplicated; a finished AsyncTask cannot be executed
            // again, so a fresh instance is needed.
            mAcceptTask = new AcceptAsyncTask(this);
            // The pool executor lets the blocking accept loop and the client task run side by
            // side; on the serial default executor the client task would wait for the accept loop
            // to end.
            mAcceptTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        JPKILog.getInstance().outputMethodInfo(
                "BTServer::startAcceptTask: end");

    }

    /**
     * サーバー停止<br>
     *
     * @throws JPKIMobileException
     */
    private void onShutdownServer() throws JPKIMobileException {

        JPKILog.getInstance().outputMethodInfo(
                "BTServer::onShutdownServer: start");

        // Marks teardown in progress until the tasks have been ended.
        mState = BTState.DISCONNECTING;

        JPKILog.getInstance().outputInfo(
                JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                "BTServer::onShutdownServer: state :" + mState);

        // Bluetoothアダプタを破棄する
        if (mAdapter != null) {
            // Only the reference is dropped; the adapter's on/off state is not changed.
            mAdapter = null;
        }

        // Ending an unfinished accept task also closes the server socket and ends the client task,
        // which in turn closes the PC connection and disconnects NFC.
        if (mAcceptTask != null
                && mAcceptTask.getStatus() != AsyncTask.Status.FINISHED) {
            mAcceptTask.endThread();
        }
        mAcceptTask = null;

        // NONE lets startServer open a new server afterwards.
        mState = BTState.NONE;

        JPKILog.getInstance().outputInfo(
                JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                "BTServer::onShutdownServer: state :" + mState);

        JPKILog.getInstance().outputMethodInfo(
                "BTServer::onShutdownServer: end");
    }

    /**
     * クライアントタスクを生成<br>
     *
     * @param socket ソケット
     */
    private void startClientTask(BluetoothSocket socket) {
        JPKILog.getInstance().outputMethodInfo(
                "BTServer::startClientTask: start");

        // Set before the null check, so a null socket still leaves the state at CONNECTED.
        mState = BTState.CONNECTED;

        JPKILog.getInstance().outputInfo(
                JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                "BTServer::startClientTask: state :" + mState);

        // ソケットが存在しない場合は処理しない
        if (socket == null) {
            JPKILog.getInstance().outputMethodInfo(
                    "BTServer::startClientTask: end");
            return;

        }

        // Clientタスクを生成
        if (mClientTask == null
                || mClientTask.isCancelled()) {

            // A new client task starts only when none exists or the previous one was cancelled; a
            // stream failure in its constructor closes the socket, shows the error and shuts down
            // the whole server.
            try {
                mClientTask = new ClientAsyncTask(socket) ;
            } catch (JPKIMobileException jke) {

                closeClientSocket(socket);

                JPKIBaseActivity.showErrorDialog(jke);

                shutdownServer();

                return;
            }

            // Runs on the pool so this accept thread can return to accept while the client is
            // served.
            mClientTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            JPKILog.getInstance().outputInfo(
                    JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                    "BTServer::startClientTask: current Activity : "
                            + JPKIBaseActivity.getCurrentActivity().getClass()
                                    .getName());

            // pc link 画面の場合、接続状態メッセージを表示する
            if (JPKIBaseActivity.getCurrentActivity() instanceof PcLinkActivity) {

                // The connection message is updated only when the PC link screen is the current
                // activity.
                PcLinkActivity act = (PcLinkActivity) JPKIBaseActivity
                        .getCurrentActivity();
                act.updatePCLinkStateMessage(PcLinkActivity.PCLinkState.CONNECTED);

            }
        } else {
            // A PC is already being served, so the extra connection is refused by closing its
            // socket.
            closeClientSocket(socket);
        }

        JPKILog.getInstance().outputMethodInfo(
                "BTServer::startClientTask: end");
    }

    /**
     * クライアントソケットを閉じる<br>
     *
     * @param socket ソケット
     */
    private void closeClientSocket(BluetoothSocket socket) {
        try {
            // Close failures are logged only; the caller has no further use for the socket.
            socket.close();
        } catch (IOException e) {
            JPKILog.getInstance().outputError(
                    JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                    "failed close bluetooth socket", e);
        }
    }

    /**
     * Accept処理実行タスク<br>
     *
     */
    private class AcceptAsyncTask extends AsyncTask<Void, Integer, Boolean> {

        /**
         * Margin in milliseconds used to tell an accept timeout from a real failure; see the check
         * in doInBackground.
         */
        private static final int TIMEOUT_RANGE = 100;

        /**
         * Outer server whose socket, state and client task this task reads and changes.
         */
        private BTServer mServer = null;

        /**
         * コンストラクタ<br>
         *
         * @param server BTServer
         */
        public AcceptAsyncTask(BTServer server) {
            JPKILog.getInstance()
                    .outputMethodInfo(
                            "BTServer::AcceptAsyncTask::AcceptAsyncTask : start");

            mServer = server;

            JPKILog.getInstance()
                    .outputMethodInfo(
                            "BTServer::AcceptAsyncTask::AcceptAsyncTask : end");

        }

        /*
         * (非 Javadoc)
         *
         * @see android.os.AsyncTask#doInBackground(Params[])
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            JPKILog.getInstance().outputMethodInfo(
                    "BTServer::AcceptAsyncTask::doInBackground: start");

            long start = 0;

            // Passed to accept(int), which BluetoothServerSocket takes as milliseconds, so elapsed
            // times below are compared in milliseconds too.
            int timeoutSecond = JPKIPropertyFileManager.getInstance()
                    .getTimeout();

            // Keeps accepting until cancelled; endThread cancels and closes the server socket,
            // which makes a blocked accept throw and lets the loop see the cancel.
            while (!isCancelled()) {
                try {
                    // Start time taken just before blocking, so the catch can measure how long
                    // accept waited.
                    start = new Date().getTime();

                    // 接続されるまで待機
                    BluetoothSocket socket = mServer.mServerSocket
                            .accept(timeoutSecond);

                    // Runs on this background thread; after it returns the loop accepts again, and
                    // startClientTask closes any socket that arrives while a client is active.
                    mServer.startClientTask(socket);

                } catch (IOException e) {
                    // タイムアウト以外で発生した例外の場合、エラー処理を開始する
                    long time = new Date().getTime() - start;
                    // Failure unless cancelled and the wait reached the timeout minus the margin.
                    // With a timeout of 5000, an exception after 4950 ms is a timeout (4950 ≥
                    // 4900) and waiting continues; after 200 ms it is an error. A timeout of 100
                    // or less treats every exception as an error.
                    if (!isCancelled()
                            && (timeoutSecond <= TIMEOUT_RANGE || time < timeoutSecond
                                    - TIMEOUT_RANGE)) {
                        // Site 4 error; the state becomes ERROR, the PC link screen shows ERROR,
                        // the dialog is shown and endThread stops this loop and the client task.
                        JPKIMobileException jme = new JPKIMobileException(
                                JPKIMobileErrorType.FAILED_INIT_BT,
                                CLASS_ERR_CODE,
                                4,
                                e);

                        // While ERROR, startServer is a no-op returning true until shutdownServer
                        // resets the state.
                        mServer.mState = BTState.ERROR;

                        if (JPKIBaseActivity.getCurrentActivity() instanceof PcLinkActivity) {
                            PcLinkActivity act = (PcLinkActivity) JPKIBaseActivity.getCurrentActivity();
                            act.updatePCLinkStateMessage(PcLinkActivity.PCLinkState.ERROR);

                        }

                        // エラーを表示する
                        JPKIBaseActivity.showErrorDialog(jme);

                        // スレッドを終了する
                        endThread();

                    }

                    // タイムアウトの場合は何もせず、待機を続ける
                }
            }

            JPKILog.getInstance().outputMethodInfo(
                    "BTServer::AcceptAsyncTask::doInBackground: end");

            // The result is always true and is not used by any code in this file.
            return true;
        }

        /**
         * cancel alone does not free a thread blocked in accept, so the server socket is also
         * closed; because cancel comes first, the resulting IOException is ignored by the
         * isCancelled check in doInBackground.
         */
        public boolean endThread() {
            JPKILog.getInstance().outputMethodInfo(
                    "BTServer::AcceptAsyncTask::endThread: start");
            boolean ret = cancel(true);

            // サーバーソケットを閉じる
            if (mServer.mServerSocket != null) {
                try {
                    mServer.mServerSocket.close();
                } catch (IOException e) {

                    // Close failure is wrapped as site 16 and only logged, so teardown still
                    // continues to the client task.
                    JPKIMobileException jme = new JPKIMobileException(
                            JPKIMobileErrorType.FAILED_CLOSE_BT,
                            CLASS_ERR_CODE,
                            16,
                            e) ;

                    JPKILog.getInstance().outputError(
                            JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                            "failed close bluetooth server socket",
                            jme);
                }
            }

            // クライアント側のソケットを閉じる
            if (mServer.mClientTask != null) {
                // An already cancelled client task is not ended a second time.
                if (!mServer.mClientTask.isCancelled()) {
                    mServer.mClientTask.endThread();
                }

            }
            // Cleared in every case so the next accepted socket can get a new client task.
            mServer.mClientTask = null;

            JPKILog.getInstance().outputMethodInfo(
                    "BTServer::AcceptAsyncTask::endThread: end");

            return ret;
        }
    }

    /**
     * PCとの通信を行う<br>
     *
     */
    private class ClientAsyncTask extends AsyncTask<Void, Integer, Boolean> {

        /**
         * Connection to the PC; closed and cleared in onCancelled.
         */
        private BluetoothSocket mSocket = null;

        /**
         * Input from the PC; endThread closes it to unblock a pending read, and closeStream closes
         * and clears it.
         */
        private InputStream mIs = null;

        /**
         * Output for responses; written only by sendCommand.
         */
        private OutputStream mOs = null;

        /**
         * Version sent back in connect-check responses; set from resources here and set again when
         * a check finds a matching version.
         */
        private byte mVersion = 0x00;

        private byte mRevision = 0x00;

        /**
         * false only while waiting for a header, so a read failure there, such as the PC
         * disconnecting or endThread closing the input, ends the task without a dialog; true for
         * later failures.
         */
        private boolean mErrorDialogFlag = true;

        public ClientAsyncTask(BluetoothSocket socket)
                throws JPKIMobileException {
            JPKILog.getInstance()
                    .outputMethodInfo(
                            "BTServer::ClientAsyncTask::ClientAsyncTask : start");
            mSocket = socket;

            // Byte.decode accepts decimal or 0x-prefixed text, so the resource must fit in a
            // signed byte.
            mVersion = Byte.decode(JPKIBaseActivity.getCurrentActivity()
                    .getResources().getString(R.string.jpki_mobile_version));

            mRevision = Byte.decode(JPKIBaseActivity.getCurrentActivity()
                    .getResources().getString(R.string.jpki_mobile_revision));

            try {
                // Failure becomes site 6; startClientTask then closes the socket and shuts down
                // the server.
                mIs = mSocket.getInputStream();
                mOs = mSocket.getOutputStream();
            } catch (IOException e) {
                JPKILog.getInstance()
                        .outputMethodInfo(
                                "BTServer::ClientAsyncTask::ClientAsyncTask : Abnormal end");
                throw new JPKIMobileException(
                        JPKIMobileErrorType.FAILED_INIT_BT,
                        CLASS_ERR_CODE,
                        6,
                        e);
            }

            JPKILog.getInstance()
                    .outputMethodInfo(
                            "BTServer::ClientAsyncTask::ClientAsyncTask : end");

        }

        @Override
        protected Boolean doInBackground(Void... params) {
            JPKILog.getInstance().outputMethodInfo(
                    "BTServer::ClientAsyncTask::doInBackground: start");


            boolean result = true ;

            // Each pass handles one request and its reply; an exception ends the task through
            // endThread, whose cancel makes this loop exit.
            while (!isCancelled()) {
                try {
                    doReceiveCommand();
                } catch (JPKIMobileException jme) {

                    // Suppressed when the failure happened while waiting for a header, as set by
                    // receiveData.
                    if (mErrorDialogFlag) {
                        JPKIBaseActivity.showErrorDialog(jme);
                    }

                    endThread();

                    result = false ;
                }
            }

            // Streams are closed after the loop whether the task ended by error or by an outside
            // cancel.
            try {
                closeStream();
            } catch (JPKIMobileException e) {
                JPKIBaseActivity.showErrorDialog(e);
                result = false ;
            }

            JPKILog.getInstance().outputInfo(
                    JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                    "BTServer::ClientAsyncTask::doInBackground: result :" + result);



            JPKILog.getInstance().outputMethodInfo(
                    "BTServer::ClientAsyncTask::doInBackground: end");

            return result;
        }


        /**
         * Runs on the UI thread once doInBackground returns after a cancel; it closes the socket,
         * disconnects NFC and puts the PC link screen back to STANDBY, but leaves mState
         * unchanged.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();

            JPKILog.getInstance().outputMethodInfo(
                    "BTServer::ClientAsyncTask::onCancelled: start");

            // 接続済みの場合は切断を行う
            try {
                if (mSocket != null) {
                    mSocket.close();
                    mSocket = null;
                }
            } catch (IOException e) {
                JPKIBaseActivity.showErrorDialog(new JPKIMobileException(
                        JPKIMobileErrorType.FAILED_CLOSE_BT,
                        CLASS_ERR_CODE,
                        7,
                        e));
            }

            // NFC接続終了
            NfcControl.getInstance().disconnect();

            // pc link 画面の場合は、pc link接続状態メッセージを再表示する
            if (JPKIBaseActivity.getCurrentActivity() instanceof PcLinkActivity) {
                PcLinkActivity act = (PcLinkActivity) JPKIBaseActivity
                        .getCurrentActivity();
                act.updatePCLinkStateMessage(PcLinkActivity.PCLinkState.STANDBY);

            }

            JPKILog.getInstance().outputMethodInfo(
                    "BTServer::ClientAsyncTask::onCancelled: end");

        }

        /**
         * A blocked read ignores cancel, so the input is closed first to make the read throw; the
         * cancel then stops the loop in doInBackground.
         */
        public boolean endThread() {
            JPKILog.getInstance().outputMethodInfo(
                    "BTServer::ClientAsyncTask::endThread: start");

            // 読み込みが入っている場合、タスクは終了しないため、ストリームを先に閉じる
            if (mIs != null) {
                // 入力ストリームを閉じる
                try {
                    mIs.close();
                } catch (IOException e) {
                    JPKILog.getInstance()
                            .outputError(
                                    JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                                    "failed to close input stream", e);
                }
            }

            // タスクを終わらせる
            boolean ret = cancel(true);

            JPKILog.getInstance().outputMethodInfo(
                    "BTServer::ClientAsyncTask::endThread: end");

            return ret;

        }

        /**
         * Expects the version byte, the revision byte, then bytes equal to CHECK_FROM_PC. With
         * CHECK_FROM_PC of length n, data of length n+1 gives FAILED, and length n+3 gives INVALID
         * because the tail has n+1 bytes.
         */
        private JPKICommand.ConnectResultType checkCLConnectCommand(JPKICommand command) {
            JPKILog.getInstance()
                    .outputMethodInfo("BTServer::ClientAsyncTask::checkCLConnectCommand: start");

            JPKICommand.ConnectResultType result = JPKICommand.ConnectResultType.SUCCESS;

            byte[] comDat = command.getCommandData();

            if (comDat.length < JPKICommand.CHECK_FROM_PC.length + 2) {
                JPKILog.getInstance()
                        .outputMethodInfo("BTServer::ClientAsyncTask::checkCLConnectCommand: end");
                return JPKICommand.ConnectResultType.FAILED;
            }

            // 一致しているかを判断する
            byte version = comDat[0];

            byte revision = comDat[1];

            // Expected values are read from resources on each check rather than taken from the
            // fields.
            byte currentVersion = (byte) Byte.decode(JPKIBaseActivity
                    .getCurrentActivity().getResources()
                    .getString(R.string.jpki_mobile_version)).byteValue();

            byte currentRevision = (byte) Byte.decode(JPKIBaseActivity
                    .getCurrentActivity().getResources()
                    .getString(R.string.jpki_mobile_revision)).byteValue();

            byte[] chkData = Arrays.copyOfRange(comDat, 2, comDat.length);

            // Version and tail are checked separately; a matching version with a wrong tail still
            // stores the version but returns INVALID.
            if (version != currentVersion || revision != currentRevision) {
                result = JPKICommand.ConnectResultType.INVALID;
            } else {
                mVersion = currentVersion;
                mRevision = currentRevision;
            }

            // PCのデータ比較
            if (!Arrays.equals(chkData, JPKICommand.CHECK_FROM_PC)) {
                result = JPKICommand.ConnectResultType.INVALID;
            }

            JPKILog.getInstance()
                    .outputMethodInfo("BTServer::ClientAsyncTask::checkCLConnectCommand: end");

            return result;
        }

        /**
         * PCからのデータを受信する<br>
         *
         * @return 受信したヘッダーとデータ
         * @throws JPKIMobileException 例外が発生した場合
         */
        private byte[] receiveData() throws JPKIMobileException {
            // Reads one frame: a 6-byte header whose bytes 2 to 5 hold the payload length, then
            // exactly that many bytes, and returns them joined.
            JPKILog.getInstance()
                    .outputMethodInfo(
                            "BTServer::ClientAsyncTask::receiveData: start");

            // ヘッダーは6バイト(4バイト目からがデータ長)
            byte[] headerMessage = new byte[6];

            // read may return fewer bytes than asked, so the offset advances until all 6 header
            // bytes arrive; -1 means the PC closed the stream and becomes site 9.
            int headerOffset = 0;

            int headerReceiveLen = 0;

            int dataReceiveLen = 0;

            // Cleared before the blocking header read; see the field for why.
            mErrorDialogFlag = false ;

            // ヘッダーの読み込み
            while (headerOffset < 6) {
                try {
                    headerReceiveLen = mIs.read(headerMessage, headerOffset,
                            headerMessage.length - headerOffset);
                    if (headerReceiveLen < 0) {
                        throw new IOException("end of stream");
                    }
                    headerOffset += headerReceiveLen;

                } catch (IOException e) {
                    JPKILog.getInstance()
                            .outputMethodInfo(
                                    "BTServer::ClientAsyncTask::receiveData: Abnormal end");
                    throw new JPKIMobileException(
                            JPKIMobileErrorType.FAILED_RECIEVED_BT,
                            CLASS_ERR_CODE,
                            9,
                            e);
                }
            }

            // Any later failure in this exchange shows its dialog again.
            mErrorDialogFlag = true;

            // ByteBuffer is big-endian by default, so header bytes 2 to 5 of 00 00 01 00 give a
            // length of 256.
            int commandLength = ByteBuffer.wrap(headerMessage).getInt(2);

            // A negative length (top bit set) is rejected as site 10 before any buffer is sized
            // from it.
            if (commandLength < 0) {
                JPKILog.getInstance()
                        .outputMethodInfo(
                                "BTServer::ClientAsyncTask::receiveData: Abnormal end");
                throw new JPKIMobileException(
                        JPKIMobileErrorType.FAILED_RECIEVED_BT,
                        CLASS_ERR_CODE,
                        10,
                        JPKIBaseActivity
                                .getCurrentActivity()
                                .getResources()
                                .getString(
                                        R.string.exception_invalid_command_length));
            }

            // The stream starts at most 8192 bytes and grows only as data arrives, so a large
            // declared length does not allocate up front; a length of 0 skips the loop and returns
            // the header alone.
            byte[] chunk = new byte[8192];
            ByteArrayOutputStream dataStream = new ByteArrayOutputStream(
                    Math.min(commandLength, chunk.length));
            int dataOffset = 0;

            // データの読み込み
            while (dataOffset < commandLength) {
                try {
                    // Never asks for more than the remaining length, so bytes of the next frame
                    // stay in the stream.
                    dataReceiveLen = mIs.read(chunk, 0,
                            Math.min(chunk.length, commandLength - dataOffset));
                    if (dataReceiveLen < 0) {
                        throw new IOException("end of stream");
                    }
                    dataStream.write(chunk, 0, dataReceiveLen);
                    dataOffset += dataReceiveLen;

                } catch (IOException e) {
                    JPKILog.getInstance()
                            .outputMethodInfo(
                                    "BTServer::ClientAsyncTask::receiveData: Abnormal end");
                    throw new JPKIMobileException(
                            JPKIMobileErrorType.FAILED_RECIEVED_BT,
                            CLASS_ERR_CODE,
                            11,
                            e);
                }

            }

            byte[] dataMessage = dataStream.toByteArray();

            // The array is 6 plus the payload length, the whole frame
            // BTProtocolConverter.parseMessage expects.
            ByteBuffer buffer = ByteBuffer.allocate(headerMessage.length
                    + dataMessage.length);
            buffer.put(headerMessage);
            buffer.put(dataMessage);

            JPKILog.getInstance().outputMethodInfo(
                    "BTServer::ClientAsyncTask::receiveData: end");

            return buffer.array();
        }

        /**
         * One request and reply; a receiveData failure propagates with no reply, while a handler
         * failure is turned into an error reply, sent, and then rethrown to end the task.
         */
        private void doReceiveCommand() throws JPKIMobileException {
            JPKILog.getInstance().outputMethodInfo(
                    "BTServer::ClientAsyncTask::doReceiveCommand: start");

            JPKIMobileException lastException = null;

            byte[] message = receiveData();

            JPKICommand clientCommand = BTProtocolConverter.parseMessage(message);

            JPKICommand.CommandType commandType = clientCommand.getCommandType();

            JPKILog.getInstance()
                    .outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                            "BTServer::ClientAsyncTask::doReceiveCommand: CommandType :" + commandType);

            JPKICommand result = null;

            try {
                switch (commandType) {
                case IC_CARD: // APDU送信
                    result = onRecvICCardCommand(clientCommand);
                    break;
                case CL_CHECK: // 据え置きコマンド
                    result = onRecvCLConnectCommand(clientCommand);
                    break;
                case RW_ACCESS:
                    result = onRecvRWAccessCommand(clientCommand);
                    break;
                default:
                    // Unknown types become site 12 and are caught below, so the PC still gets an
                    // error reply.
                    throw new JPKIMobileException(
                            JPKIMobileErrorType.INVALID_BT_PROTOCOL_PARSE,
                            CLASS_ERR_CODE,
                            12,
                            JPKIBaseActivity
                                    .getCurrentActivity()
                                    .getResources()
                                    .getString(R.string.exception_bt_receive));
                }

            } catch (JPKIMobileException jke) {

                lastException = jke;

                // Error reply built from the exception's detail code.
                result = new JPKICommand(lastException.getErrorDetailCode()) ;

            }

            // レスポンスデータの送信
            if (result != null) {
                // RW_ACCESS subcommands other than the insert-state query yield null, so nothing
                // is sent and the loop waits for the next request.
                sendCommand(result);
            }

            // スレッド終了
            if (lastException != null) {
                JPKILog.getInstance().outputMethodInfo(
                        "BTServer::ClientAsyncTask::doReceiveCommand: Abnormal end");

                 // Rethrown after the reply so doInBackground ends the task.
                 throw lastException ;
            }

            JPKILog.getInstance().outputMethodInfo(
                    "BTServer::ClientAsyncTask::doReceiveCommand: end");

        }

        private JPKICommand onRecvICCardCommand(JPKICommand command)
                throws JPKIMobileException {

            JPKILog.getInstance().outputMethodInfo(
                    "BTServer::ClientAsyncTask::onRecvICCardCommand: start");

            // Payload goes to the card unchanged; the card's reply is wrapped as an IC_CARD
            // response.
            byte[] result = NfcControl.getInstance().transmit(command.getCommandData());

            JPKICommand response = new JPKICommand(JPKICommand.CommandType.IC_CARD, result);

            JPKILog.getInstance().outputMethodInfo(
                    "BTServer::ClientAsyncTask::onRecvICCardCommand: end");

            return response;

        }

        private JPKICommand onRecvCLConnectCommand(JPKICommand comamnd) {

            JPKILog.getInstance().outputMethodInfo(
                    "BTServer::ClientAsyncTask::onRecvCLConnectCommand: start");

            JPKICommand.ConnectResultType ret = checkCLConnectCommand(comamnd);

            // NFC connect is attempted only after a successful check; a failed connect turns the
            // result into FAILED.
            if (ret == JPKICommand.ConnectResultType.SUCCESS
                    && !NfcControl.getInstance().connect()) {

                ret = JPKICommand.ConnectResultType.FAILED;
            }

            // Reply carries this task's version and revision with the result.
            JPKICommand response = new JPKICommand(
                    mVersion,
                    mRevision,
                    ret);

            JPKILog.getInstance().outputMethodInfo(
                    "BTServer::ClientAsyncTask::onRecvCLConnectCommand: end");

            return response;

        }

        private JPKICommand onRecvRWAccessCommand(JPKICommand command)
                throws JPKIMobileException {

            JPKILog.getInstance().outputMethodInfo(
                    "BTServer::ClientAsyncTask::onRecvRWAccessCommand: start");

            byte[] commandData = command.getCommandData();

            // The subcommand needs two bytes; a shorter payload becomes site 15.
            if (commandData.length < 2) {

                JPKILog.getInstance()
                        .outputMethodInfo(
                                "BTServer::ClientAsyncTask::onRecvRWAccessCommand: Abnormal end");
                throw new JPKIMobileException(
                        JPKIMobileErrorType.FAILED_SEND_BT,
                        CLASS_ERR_CODE,
                        15,
                        "invalid commandData length :" + commandData.length);
            }

            short sCmdData = (short) commandData[0];
            // Both bytes are signed: {0x00,0x00} gives 0, {0x01,(byte)0x80} gives 256 - 128 = 128,
            // and {(byte)0xFF,0x00} gives -256. Only 0 is handled.
            int cmdData = (int) (sCmdData << 8) + commandData[1];
            // RWAccessコマンド実行
            JPKICommand response = null ;

            // ICカードの挿入状態の問い合わせの場合
            if (cmdData == 0x0000) {

                response = onRecvICCardInsertState() ;

            }

            JPKILog.getInstance().outputMethodInfo(
                    "BTServer::ClientAsyncTask::onRecvRWAccessCommand: end");

            return response;
        }

        private JPKICommand onRecvICCardInsertState() {
            JPKILog.getInstance()
                    .outputMethodInfo(
                            "BTServer::ClientAsyncTask::onRecvICCardInsertState: start");

            // Whether NfcControl reports a card set becomes the whole reply.
            boolean isSetCard = NfcControl.getInstance().isCardSet();
            JPKILog.getInstance()
                    .outputInfo(
                            JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                            "BTServer::ClientAsyncTask::onRecvRWAccessCommand: Nfc isCardSet :"
                                    + isSetCard);

            JPKICommand command = new JPKICommand(isSetCard) ;

            JPKILog.getInstance()
                    .outputMethodInfo("BTServer::ClientAsyncTask::onRecvICCardInsertState: end");

            return command ;
        }

        /**
         * レスポンスを送信する
         *
         * @param response
         *            レスポンスデータ
         * @throws JPKIMobileException
         */
        private synchronized void sendCommand(JPKICommand response)
                throws JPKIMobileException {

            JPKILog.getInstance().outputMethodInfo(
                    "BTServer::ClientAsyncTask::sendCommand: start");

            try {

                byte[] sendByte = BTProtocolConverter.createMessage(response);

                mOs.write(sendByte);
                mOs.flush();

            } catch (IOException e) {

                JPKILog.getInstance().outputMethodInfo(
                        "BTServer::ClientAsyncTask::sendCommand: Abnormal end");

                throw new JPKIMobileException(
                        JPKIMobileErrorType.FAILED_SEND_BT,
                        CLASS_ERR_CODE,
                        13,
                        e);
            }

            JPKILog.getInstance().outputMethodInfo(
                    "BTServer::ClientAsyncTask::sendCommand: end");
        }

        /**
         * Input is closed before output, and each field is nulled after its close; a failure
         * closing the input skips the output and becomes site 14.
         */
        private void closeStream() throws JPKIMobileException {
            JPKILog.getInstance().outputMethodInfo(
                    "BTServer.ClientAsyncTask::closeStream: start");

            try {
                if (mIs != null) {
                    mIs.close();
                    mIs = null;
                }

                if (mOs != null) {
                    mOs.close();
                    mOs = null;
                }

            } catch (IOException e) {
                JPKILog.getInstance()
                        .outputMethodInfo(
                                "BTServer.ClientAsyncTask::closeStream: Abnormal end");

                throw new JPKIMobileException(
                        JPKIMobileErrorType.FAILED_CLOSE_BT,
                        CLASS_ERR_CODE,
                        14,
                        e);
            }

            JPKILog.getInstance().outputMethodInfo(
                    "BTServer.ClientAsyncTask::closeStream: end");
        }

    }

}
