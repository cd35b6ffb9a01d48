/*
 * Runs a single-instance Bluetooth RFCOMM server that lets one client at a time reach the NFC card
 * reader. getInstance lazily creates the shared object. startServer checks that Bluetooth and NFC
 * are enabled, opens the listening server socket, starts card detection and launches an
 * AcceptAsyncTask. startClientTask takes an accepted socket and runs a ClientAsyncTask for it on
 * the thread-pool executor. The public state field moves from NONE through INIT, START_NFC and
 * CONNECTING to CONNECTED, and stopServer passes through DISCONNECTING back to NONE; startServer
 * does nothing unless the state is NONE, so stopServer or shutdownServer, which logs instead of
 * throwing, must run before the server can be started again.
 */
package app.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.util.UUID;

import jp.go.pelvevo.mobile.R;
import jp.go.pelvevo.mobile.pclink.PcLinkActivity;

import app.log.JpkiProgressDialog;

import app.nfc.JpkiUtil;
import app.smartcard.CardReader;
import app.ui.JpkiBaseActivity;
import app.ui.JpkiException;

/**
 * BtServer(Bluetoothサーバ通信クラス)
 *
 */
public final class BtServer
{
    /* 状態 */
    private static final int STATE_NONE = 1;
    private static final int STATE_INIT = 2;
    private static final int STATE_START_NFC = 3;
    private static final int STATE_CONNECTING = 4;
    private static final int STATE_CONNECTED = 5;
    private static final int STATE_DISCONNECTING = 6;
    static final int STATE_ERROR = 7;

    /* instance */
    public static BtServer instance = null;

    /* 現在のBluetoothの状態 */
    public int state;

    /* メンバ変数 */

    // ブルートゥースアダプタ
    public BluetoothAdapter adapter;

    // サーバソケット
    public BluetoothServerSocket serverSocket;

    // Accept非同期タスク
    public AcceptAsyncTask acceptTask;

    // クライアント非同期タスク
    public ClientAsyncTask clientTask;

    /**
     * UUID(Universally Unique Identifier:全世界で一意の規格)
     */
    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");


    /**
     * BluetoothServer のシングルトン
     *
     * @return BtServer
     */
    public static BtServer getInstance()
    {
        // Creates the object only on the first call; every later call returns the same one, so all
        // callers share its adapter, socket, tasks and state.
        if (instance == null)
        {
            // メンバ変数を初期化
            BtServer server = new BtServer();
            server.adapter = null;
            server.serverSocket = null;
            server.acceptTask = null;
            server.clientTask = null;
            // Starting in STATE_NONE is what lets the first startServer call pass its guard.
            server.state = STATE_NONE;
            instance = server;
        }
        return instance;
    }

    /**
     * ClientAsyncTaskを起動する。<br>
     *
     * @param server BtServer
     * @param socket BluetoothSocket
     */
    public static void startClientTask(BtServer server, BluetoothSocket socket)
    {
        JpkiProgressDialog.getInstance().logVerbose("BTServer::startClientTask: start");

        // Stateを更新する
        server.state = STATE_CONNECTED;
        JpkiProgressDialog.getInstance().logInfo("BTServer::startClientTask: state :" + JpkiUtil.stateName(server.state), Log.DEBUG);

        // クライアント用非同期スレッド起動
        if (socket != null)
        {
            // Only one client session runs at a time: a task is created when none exists or the
            // previous one was cancelled, which is how ClientAsyncTask ends; otherwise the new
            // socket is closed at once.
            if (server.clientTask == null || server.clientTask.isCancelled())
            {
                // クライアント非同期タスクを生成する。
                try
                {
                    server.clientTask = new ClientAsyncTask(socket);
                }
                catch (JpkiException e)
                {
                    // The constructor failed to open the socket streams, so the socket is closed,
                    // the error is shown, and the listener is stopped, which returns the state to
                    // NONE.
                    closeClientSocket(socket);
                    // エラーダイアログ表示
                    JpkiBaseActivity.showErrorDialog(e);
                    server.shutdownServer();
                    return;
                }

                // クライアント非同期タスク実行
                server.clientTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                JpkiProgressDialog.getInstance().logInfo("BTServer::startClientTask: current Activity : " + JpkiBaseActivity.currentActivity.getClass().getName(), Log.DEBUG);
                // The PcLinkActivity message code 1 is sent here when a session starts;
                // ClientAsyncTask.onCancelled sends 2 when it ends.
                if (JpkiBaseActivity.currentActivity instanceof PcLinkActivity)
                {
                    PcLinkActivity activity = (PcLinkActivity)JpkiBaseActivity.currentActivity;
                    activity.updatePcLinkStateMessage(1);
                }
            }
            else
            {
                // A session is already running, so this connection is refused by closing its
                // socket.
                closeClientSocket(socket);
            }
        }

        JpkiProgressDialog.getInstance().logVerbose("BTServer::startClientTask: end");
    }

    /**
     * クライアントソケットを閉じる
     *
     * @param socket ソケット
     */
    private static void closeClientSocket(BluetoothSocket socket)
    {
        // Close failures are only logged, so callers carry on with their cleanup regardless.
        try
        {
            socket.close();
        }
        catch (IOException e)
        {
            JpkiProgressDialog.getInstance().logError("failed close bluetooth socket", e);
        }
    }

    /**
     * Bluetoothが有効か判定する
     *
     * @return true: Bluetooth有効, false: Bluetooth無効または存在しない
     */
    public static boolean isBluetoothEnabled()
    {
        JpkiProgressDialog.getInstance().logVerbose("BTServer::isEnableBluetooth: start");
        // Bluetoothが使えるか・有効になっているかをチェックする
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        // BTが無効または存在しない場合はfalse
        boolean result = (btAdapter != null && btAdapter.isEnabled()) ? true : false;

        JpkiUtil.logBoolAndMessage("BTServer::isEnableBluetooth: return:", result, JpkiProgressDialog.getInstance(), Log.DEBUG, "BTServer::isEnableBluetooth: end");

        return result;
    }

    /**
     * ローカルSocketによる通信サービスのリッスンを行う
     *
     * @return 成功ならTRUE
     * @throws JpkiException 失敗理由
     */
    public boolean startServer() throws JpkiException
    {
        JpkiUtil.logAndGetLogger("BTServer::onStartServer: start").logInfo("BTServer::onStartServer: state :" + JpkiUtil.stateName(state), Log.DEBUG);
        // まだリッスンしていない場合のみリッスンする
        if (state != STATE_NONE)
        {
            JpkiUtil.logWithLevel(Log.DEBUG, "BTServer::onStartServer: state is not NONE", "BTServer::onStartServer: end");
            return true;
        }

        // ステータス更新(STATE_INIT)
        state = STATE_INIT;
        JpkiProgressDialog.getInstance().logInfo("BTServer::onStartServer: state :" + JpkiUtil.stateName(state), Log.DEBUG);

        boolean isReturn = true;

        // BluetoothAdapterを取得する
        adapter = BluetoothAdapter.getDefaultAdapter();

        // BT有効チェック
        if (!isBluetoothEnabled())
        {
            // Bluetoothが無効な場合
            JpkiProgressDialog.getInstance().logVerbose("BTServer::onStartServer: Abnormal end");
            // Bluetooth is checked before NFC, so with both off the Bluetooth error is the one
            // reported.
            throw new JpkiException(3, 2, 1, JpkiBaseActivity.currentActivity.getResources().getString(R.string.BPERROR_PCLINK_LAUNCH_FAILED));
        }

        // NFCイネーブルチェック
        if (!CardReader.instance.isNfcEnabled())
        {
            // NFCが無効な場合
            JpkiProgressDialog.getInstance().logVerbose("BTServer::onStartServer: Abnormal end");
            throw new JpkiException(13, 2, 2, JpkiBaseActivity.currentActivity.getResources().getString(R.string.ABNORMAL_READER_NFC));
        }

        // BluetoothSocket作成(Local)
        try
        {
            // Registers an RFCOMM service record named BTServer under SPP_UUID; clients find and
            // connect to this server by that UUID.
            serverSocket = adapter.listenUsingRfcommWithServiceRecord("BTServer", SPP_UUID);
        }
        catch (IOException e)
        {
            // クライアントからの接続の待ち受け失敗
            JpkiProgressDialog.getInstance().logVerbose("BTServer::onStartServer: Abnormal end");
            throw new JpkiException(3, 2, 3, e);
        }

        // ステータス更新(STATE_START_NFC)
        state = STATE_START_NFC;
        JpkiProgressDialog.getInstance().logInfo("BTServer::onStartServer: state :" + JpkiUtil.stateName(state), Log.DEBUG);

        // カード検知開始
        CardReader.instance.startDetection();

        // 非同期スレッド起動(リスン)
        BtServer.getInstance().startAcceptTask();

        JpkiProgressDialog.getInstance().logInfo("BTServer::onStartServer: result:" + isReturn, Log.DEBUG);
        JpkiProgressDialog.getInstance().logVerbose("BTServer::onStartServer: end");
        return isReturn;
    }

    /**
     * ローカルSocketによる通信サービスのリッスンを停止する
     *
     * @throws JpkiException 停止時のエラー
     */
    public void stopServer() throws JpkiException
    {
        // Only the adapter reference and the accept task are released here; serverSocket and
        // clientTask keep their values.
        JpkiProgressDialog.getInstance().logVerbose("BTServer::onShutdownServer: start");
        // DISCONNECTING marks the teardown in progress and lasts only until the end of this
        // method.
        state = STATE_DISCONNECTING;
        JpkiProgressDialog.getInstance().logInfo("BTServer::onShutdownServer: state :" + JpkiUtil.stateName(state), Log.DEBUG);

        // アダプタ参照を破棄する
        if (adapter != null)
        {
            adapter = null;
        }

        // Acceptスレッドを停止する
        if (acceptTask != null)
        {
            // A task that has already finished is not stopped again; in both cases the reference
            // is dropped below.
            if (acceptTask.getStatus() != AsyncTask.Status.FINISHED)
            {
                acceptTask.stop();
            }
        }

        acceptTask = null;
        // Back in NONE with no accept task, the server can be started again by startServer.
        state = STATE_NONE;
        JpkiProgressDialog.getInstance().logInfo("BTServer::onShutdownServer: state :" + JpkiUtil.stateName(state), Log.DEBUG);
        JpkiProgressDialog.getInstance().logVerbose("BTServer::onShutdownServer: end");
    }

    /**
     * サーバを停止する<br>
     *
     */
    public void shutdownServer()
    {
        // Wraps stopServer for callers that cannot handle JpkiException: failures are logged and
        // not rethrown, and bRet only feeds the closing log line.
        JpkiProgressDialog.getInstance().logVerbose("BTServer::shutdownServer: start");

        boolean bRet;

        try
        {
            // BluetoothServer停止
            stopServer();

            bRet = true;
        }
        catch (JpkiException jpkiException)
        {
            JpkiProgressDialog.getInstance().logError("BTServer::shutdownServer error", jpkiException);

            bRet = false;
        }

        JpkiUtil.logBoolAndMessage("BTServer::shutdownServer: return : ", bRet, JpkiProgressDialog.getInstance(), Log.DEBUG, "BTServer::shutdownServer: end");

    }

    //////////////////////////////////////////////////////////////////////

    // Accept 非同期スレッド開始メソッド
    private void startAcceptTask()
    {
        JpkiProgressDialog.getInstance().logVerbose("BTServer::startAcceptTask: start");
        // CONNECTING replaces the START_NFC state set by startServer and holds until
        // startClientTask sets CONNECTED or stopServer resets it.
        state = STATE_CONNECTING;
        // A new task is only built when none exists or the old one has FINISHED; a task still
        // pending or running is left alone, so this method never starts a second accept task
        // beside a live one.
        JpkiProgressDialog.getInstance().logInfo("BTServer::startAcceptTask: state :" + JpkiUtil.stateName(state), Log.DEBUG);

        // Acceptスレッドが生成されていなければ新規作成
        if (acceptTask == null
            || acceptTask.getStatus() == AsyncTask.Status.FINISHED
        )
        {
            // 非同期スレッド生成
            AcceptAsyncTask task = new AcceptAsyncTask(0);
            task.server = null;
            JpkiProgressDialog.getInstance().logVerbose("BTServer::AcceptAsyncTask::AcceptAsyncTask : start");
            // Links the task back to this server before it runs.
            task.server = this;
            JpkiProgressDialog.getInstance().logVerbose("BTServer::AcceptAsyncTask::AcceptAsyncTask : end");
            // Stored before execution starts so stopServer can find and stop the task.
            acceptTask = task;

            // 非同期スレッド実行
            acceptTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        JpkiProgressDialog.getInstance().logVerbose("BTServer::startAcceptTask: end");
    }
}
