/*
 * Serves one connected Bluetooth client on a background thread, relaying its requests to the
 * shared CardReader. doInBackground calls receiveCommand until the task is cancelled; each call
 * reads one frame (a 2-byte type code, a 4-byte big-endian payload length, then the payload),
 * picks a handler by the mapped type and writes back one reply. handleClConnect checks version,
 * revision and tag and connects to the card, handleRwAccess reports whether a card is present, and
 * handleIcCardCommand passes a payload to the card and returns its answer. A JpkiException from
 * receiveCommand makes doInBackground call endThread, which cancels the task; the streams are then
 * closed, and onCancelled closes the socket, disconnects the card and updates PcLinkActivity.
 */
package app.bluetooth;

import android.bluetooth.BluetoothSocket;
import android.os.AsyncTask;
import android.support.v4.media.session.a_2;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

import jp.go.pelvevo.mobile.R;
import jp.go.pelvevo.mobile.pclink.PcLinkActivity;

import app.log.JpkiProgressDialog;

import app.nfc.JpkiUtil;
import app.smartcard.CardReader;
import enums.BtStateMapper;
import app.ui.JpkiBaseActivity;
import app.ui.JpkiException;

/**
 * ClientAsyncTask
 * Bluetoothクライアントとのコマンド送受信を行う
 *
 */
public final class ClientAsyncTask extends AsyncTask<Void, Void, Boolean>
{
    // CL接続要求の判定結果
    private static final int CL_RESULT_NG = 1;
    /**
     * Internal results of handleClConnect: for OK and NG the byte sent to the client is
     * BtStateMapper.mapType of the value, while PROTOCOL_ERROR sends PROLOGUE_BYTES in place of a
     * result byte.
     */
    private static final int CL_RESULT_OK = 2;
    private static final int CL_RESULT_PROTOCOL_ERROR = 3;

    /**
     * The socket and its two streams belong to this task: closeStream and endThread close the
     * streams, and onCancelled closes the socket.
     */
    public BluetoothSocket m_socket = null;
    public InputStream m_input_stream = null;
    public OutputStream m_output_stream = null;

    /**
     * Filled from the PCLINK_VERSION and PCLINK_REVISION resources in the constructor and echoed
     * in every CL connect reply.
     */
    public byte m_version = 0;
    public byte m_revision = 0;

    /**
     * False while receiveCommand waits for a message header and true once the full header has
     * arrived; doInBackground shows an error dialog only when it is true, so a read failure
     * between messages, such as the client hanging up, ends the session silently.
     */
    public boolean m_is_receiving = true;

    /**
     * コンストラクタ <br>
     *
     * @param socket Socket
     * @throws JpkiException JPKIエラー
     *
     */
    public ClientAsyncTask(BluetoothSocket socket) throws JpkiException
    {
        JpkiProgressDialog.getInstance().logVerbose("BTServer::ClientAsyncTask::ClientAsyncTask : start");

        m_socket = socket;

        // Byte.decode accepts decimal, 0x-prefixed hex or leading-zero octal text and throws
        // NumberFormatException, not JpkiException, if the text is not a number in -128..127.
        m_version = Byte.decode(JpkiBaseActivity.currentActivity.getResources().getString(R.string.PCLINK_VERSION));
        m_revision = Byte.decode(JpkiBaseActivity.currentActivity.getResources().getString(R.string.PCLINK_REVISION));

        try
        {
            // Both streams are opened up front; an IOException becomes a JpkiException, on which
            // startClientTask closes the socket and stops the server.
            m_input_stream = m_socket.getInputStream();
            m_output_stream = m_socket.getOutputStream();
        }
        catch (IOException e)
        {
            JpkiProgressDialog.getInstance().logVerbose("BTServer::ClientAsyncTask::ClientAsyncTask : Abnormal end");
            // エラーダイアログ表示(Socket取得失敗)
            throw new JpkiException(3, 2, 6, e);
        }

        JpkiProgressDialog.getInstance().logVerbose("BTServer::ClientAsyncTask::ClientAsyncTask : end");
    }

    /**
     * バックグラウンドでコマンド受信を繰り返し、終了時にストリームを閉じる
     *
     * @return 成功ならtrue
     */
    @Override
    public Boolean doInBackground(Void... params)
    {
        JpkiProgressDialog.getInstance().logVerbose("BTServer::ClientAsyncTask::doInBackground: start");

        boolean isSuccess = true;
        // Each pass handles exactly one request and its reply; the loop condition only changes
        // through cancellation, which endThread triggers after the first JpkiException.
        while (!isCancelled())
        {
            // メッセージ受信
            // エラー検出時は終了する
            try
            {
                receiveCommand();
            }
            catch (JpkiException jpkiException)
            {
                if (m_is_receiving)
                {
                    // エラーダイアログ表示(受信終了時のダイアログ抑止)
                    JpkiBaseActivity.showErrorDialog(jpkiException);
                }
                // endThread cancels the task, so the while condition fails on the next check and a
                // single error ends the whole session.
                endThread();
                isSuccess = false;
            }
        }

        try
        {
            // Runs after every session, normal or failed; endThread does not clear m_input_stream,
            // so an input stream it already closed is closed again here.
            closeStream();
        }
        catch (JpkiException jpkiException)
        {
            JpkiBaseActivity.showErrorDialog(jpkiException);
            isSuccess = false;
        }

        JpkiUtil.logBoolAndMessage("BTServer::ClientAsyncTask::doInBackground: result :",
                                   isSuccess,
                                   JpkiProgressDialog.getInstance(), Log.DEBUG,
                                   "BTServer::ClientAsyncTask::doInBackground: end");
        // As the task has been cancelled by now, AsyncTask calls onCancelled on the main thread
        // instead of onPostExecute, so onPostExecute does not receive this value.
        return isSuccess;
    }

    /**
     * 中断時にソケットを閉じ、カードとの接続を終了する<br>
     *
     */
    @Override
    public void onCancelled()
    {
        // A socket close failure is reported but does not stop the card disconnect and the screen
        // update that follow.
        super.onCancelled();
        JpkiProgressDialog.getInstance().logVerbose("BTServer::ClientAsyncTask::onCancelled: start");

        try
        {
            if (m_socket != null)
            {
                m_socket.close();
                m_socket = null;
            }
        }
        catch (IOException e)
        {
            // エラーダイアログ表示(Socket解放失敗)
            JpkiBaseActivity.showErrorDialog(new JpkiException(6, 2, 7, e));
        }

        // NFC接続終了
        CardReader.instance.disconnect();

        if (JpkiBaseActivity.currentActivity instanceof PcLinkActivity)
        {
            PcLinkActivity currentActivity = (PcLinkActivity)JpkiBaseActivity.currentActivity;
            currentActivity.updatePcLinkStateMessage(2);
        }

        JpkiProgressDialog.getInstance().logVerbose("BTServer::ClientAsyncTask::onCancelled: end");
    }

    /**
     * ストリームを閉じる
     *
     * @throws JpkiException クライアントとのストリームの解放エラー
     */
    public void closeStream() throws JpkiException
    {
        JpkiProgressDialog.getInstance().logVerbose("BTServer.ClientAsyncTask::closeStream: start");
        try
        {
            // The input stream is closed first; if that throws, the output stream is not closed
            // and both fields keep their values.
            if (m_input_stream != null)
            {
                m_input_stream.close();
                m_input_stream = null;
            }
            if (m_output_stream != null)
            {
                m_output_stream.close();
                m_output_stream = null;
            }
        }
        catch (IOException e)
        {
            JpkiProgressDialog.getInstance().logVerbose("BTServer.ClientAsyncTask::closeStream: Abnormal end");
            // エラーダイアログ表示(切断時にクライアントとのストリーム解放失敗)
            throw new JpkiException(6, 2, 14, e);
        }
        JpkiProgressDialog.getInstance().logVerbose("BTServer.ClientAsyncTask::closeStream: end");
    }

    /**
     * 受信ストリームを閉じ、タスクを中断する。<br>
     */
    public void endThread()
    {
        JpkiProgressDialog.getInstance().logVerbose("BTServer::ClientAsyncTask::endThread: start");

        // 受信ストリームを閉じる
        if (m_input_stream != null)
        {
            // A close failure is only logged so that the cancel below is still reached.
            try
            {
                m_input_stream.close();
            }
            catch (IOException e)
            {
                // クライアントとのストリーム解放失敗
                // エラーをログ出力のみ行い（ユーザへ通知しない）、処理は継続する
                JpkiProgressDialog.getInstance().logError("failed to close input stream", e);
            }
        }

        // cancel(true) marks the task cancelled and interrupts its thread; doInBackground sees
        // isCancelled on its next loop check.
        this.cancel(true);
        JpkiProgressDialog.getInstance().logVerbose("BTServer::ClientAsyncTask::endThread: end");
    }

    /**
     * コマンドを受信し、処理結果を送信する。<br>
     *
     * @throws JpkiException 受信、コマンド処理、送信のエラー
     *
     */
    public void receiveCommand() throws JpkiException
    {
        JpkiUtil.logPair("BTServer::ClientAsyncTask::doReceiveCommand: start",
                         "BTServer::ClientAsyncTask::receiveData: start");

        // ヘッドデータ受信
        byte[] jpkiHead = new byte[1 + 1 + 4];

        // 受信終了時のダイアログ抑止用フラグ
        m_is_receiving = false;

        // read may return fewer bytes than asked, so it is repeated until all 6 header bytes are
        // in; -1 at end of stream is turned into an IOException so both failures share one error
        // path.
        int jpkiHeadSize = 0; // JPKIヘッドのサイズ
        while (jpkiHeadSize < jpkiHead.length)
        {
            try
            {
                int readSize = m_input_stream.read(jpkiHead, jpkiHeadSize, jpkiHead.length - jpkiHeadSize);
                if (readSize < 0)
                {
                    throw new IOException("end of stream");
                }
                jpkiHeadSize += readSize;
            }
            catch (IOException e)
            {
                JpkiProgressDialog.getInstance().logVerbose("BTServer::ClientAsyncTask::receiveData: Abnormal end");
                // クライアントとの接続中にブルートゥースデータ受信失敗
                throw new JpkiException(4, 2, 9, e);
            }
        }
        m_is_receiving = true;

        // JPKIデータ長取得
        int dataLen = ByteBuffer.wrap(jpkiHead).getInt(2);
        // The length is bytes 2 to 5 of the header, big-endian as ByteBuffer reads by default;
        // values with the top bit set, such as FF FF FF FF giving -1, are rejected, while 0 is
        // allowed and means an empty payload.
        if (dataLen < 0)
        {
            JpkiProgressDialog.getInstance().logVerbose("BTServer::ClientAsyncTask::receiveData: Abnormal end");
            // クライアントから受信したJPKIデータ長が無効
            String errorMes = JpkiBaseActivity.currentActivity.getResources().getString(R.string.BPERROR_BTDATA_COMMUNICATION_FAILED);
            throw new JpkiException(4, 2, 10, errorMes);
        }

        // JPKIデータ受信
        ByteArrayOutputStream jpkiDataStream = new ByteArrayOutputStream();
        // Reads go through a buffer of at most 4096 bytes, so a 10000-byte payload takes at least
        // three reads of 4096, 4096 and 1808; for a zero length the buffer is empty and the loop
        // is skipped.
        byte[] chunk = new byte[Math.min(dataLen, 4096)];

        int jpkiDataSize = 0; // JPKIデータのサイズ
        while (jpkiDataSize < dataLen)
        {
            int readSize;
            try
            {
                // Never asks for more than the bytes still owed, so the start of the next message
                // stays in the stream.
                readSize = m_input_stream.read(chunk, 0, Math.min(chunk.length, dataLen - jpkiDataSize));
                if (readSize < 0)
                {
                    throw new IOException("end of stream");
                }
            }
            catch (IOException e)
            {
                JpkiProgressDialog.getInstance().logVerbose("BTServer::ClientAsyncTask::receiveData: Abnormal end");
                // クライアントとの接続中にブルートゥースデータ受信失敗
                throw new JpkiException(4, 2, 11, e);
            }
            jpkiDataStream.write(chunk, 0, readSize);
            jpkiDataSize += readSize;
        }
        byte[] jpkiData = jpkiDataStream.toByteArray();

        // Header and payload are joined back into one frame so the parsing below reads the type
        // and length from the front again.
        ByteBuffer jpkiBuf = ByteBuffer.allocate(jpkiHead.length + jpkiData.length);
        jpkiBuf.put(jpkiHead);
        jpkiBuf.put(jpkiData);
        JpkiProgressDialog.getInstance().logVerbose("BTServer::ClientAsyncTask::receiveData: end");
        jpkiData = jpkiBuf.array();
        byte[] data = jpkiData;

        // プロトコルの変換
        JpkiProgressDialog.getInstance().logVerbose("BTProtocolConverter::parseMessage: start");
        if (data == null || data.length < jpkiHead.length)
        {
            JpkiProgressDialog.getInstance().logVerbose("BTProtocolConverter::parseMessage: Abnormal end");
            String errorMes = JpkiBaseActivity.currentActivity.getResources().getString(R.string.BPERROR_BTDATA_COMMUNICATION_FAILED);
            throw new JpkiException(2, 1, 1, errorMes);
        }

        // コマンド種別の識別
        ByteBuffer messageBuf = ByteBuffer.wrap(data);
        // The first two header bytes are compared with JpkiUtil.getSecretId of each value from
        // BtStateMapper.typeValues(4); the first match becomes commandType, and 0 means none
        // matched.
        short typeCode = messageBuf.getShort();
        int commandType = 0;
        for (int type : BtStateMapper.typeValues(4))
        {
            if (JpkiUtil.getSecretId(type) == typeCode)
            {
                commandType = type;
                break;
            }
        }
        JpkiProgressDialog.getInstance().logInfo("BTProtocolConverter::parseMessage: commandType :" + JpkiUtil.cardTypeName(commandType), Log.DEBUG);
        // Errors up to this point are thrown before the try block below, so no reply is sent to
        // the client for bad reads, lengths or unknown types; the session simply ends.
        if (commandType == 0)
        {
            JpkiProgressDialog.getInstance().logVerbose("BTProtocolConverter::parseMessage: Abnormal end");
            String errorMes = JpkiBaseActivity.currentActivity.getResources().getString(R.string.exception_invalid_command_type);
            throw new JpkiException(2, 1, 2, errorMes);
        }

        // コマンドデータ長の確認
        int commandDataLength = messageBuf.getInt();
        JpkiProgressDialog.getInstance().logInfo("BTProtocolConverter::parseMessage: commandDataLength :" + data.length, Log.DEBUG);
        if (data.length != commandDataLength + jpkiHead.length)
        {
            JpkiProgressDialog.getInstance().logVerbose("BTProtocolConverter::parseMessage: Abnormal end");
            String errorMes = JpkiBaseActivity.currentActivity.getResources().getString(R.string.BPERROR_BTDATA_COMMUNICATION_FAILED);
            throw new JpkiException(2, 1, 3, errorMes);
        }
        // Copies exactly the payload, which starts right after the 6 header bytes already consumed
        // by getShort and getInt.
        byte[] commandData = new byte[commandDataLength];
        messageBuf.get(commandData);
        JpkiCommand command = new JpkiCommand(commandType, commandData);

        JpkiUtil.logAndGetLogger("BTProtocolConverter::parseMessage: end").logInfo("BTServer::ClientAsyncTask::doReceiveCommand: CommandType :" + JpkiUtil.cardTypeName(command.commandType), Log.DEBUG);

        JpkiCommand sendCommand = null;
        JpkiException sendJpkiException = null;

        try
        {
            // mapType selects the handler: 1 card presence, 0 card command pass-through, 2 connect
            // request; any other value throws inside the try so the client gets an error reply.
            switch (BtStateMapper.mapType(command.commandType))
            {
                case 1: // カード挿入通知受信
                    sendCommand = handleRwAccess(command);
                    break;

                case 0: // ICカードコマンド受信
                    sendCommand = handleIcCardCommand(command);
                    break;

                case 2: // CL接続要求受信
                    sendCommand = handleClConnect(command);
                    break;

                default: // 無効なコマンド種別

                    // Bluetoothから受信した送信電文種別が無効
                    String errorMessage = JpkiBaseActivity.currentActivity.getResources().getString(R.string.exception_bt_receive);
                    throw new JpkiException(2, 2, 12, errorMessage);
            }
        }
        catch (JpkiException command_e)
        {
            // The reply is a TYPE_ERROR command whose data is the exception's detail code encoded
            // with the platform default charset.
            String errCode = command_e.getDetailCode();
            sendCommand = new JpkiCommand();
            JpkiUtil.logAndGetLogger("JPKICommand::JPKICommand: start").logInfo("send data errDetailCode :" + errCode, Log.DEBUG);
            sendCommand.commandType = JpkiCommand.TYPE_ERROR;
            JpkiProgressDialog.getInstance().logInfo("JPKICommand::JPKICommand: CommandType :" + JpkiUtil.cardTypeName(JpkiCommand.TYPE_ERROR), Log.DEBUG);
            sendCommand.commandData = errCode.getBytes();
            JpkiProgressDialog.getInstance().logVerbose("JPKICommand::JPKICommand: end");

            // エラーフラグのセット
            sendJpkiException = command_e;
        }
        // 送信電文が存在する場合、データを送信する
        if (sendCommand != null)
        {
            // sendCommand is null only when handleRwAccess meets an unsupported subcommand, in
            // which case nothing is sent and the loop waits for the next message; otherwise the
            // write and flush happen while holding this task's monitor.
            synchronized (ClientAsyncTask.this)
            {
                JpkiProgressDialog.getInstance().logVerbose("BTServer::ClientAsyncTask::sendCommand: start");
                try
                {
                    // The bytes returned by a_2.createMessage are written, and flush pushes them
                    // out before the next read blocks.
                    byte[] msg = a_2.createMessage(sendCommand);
                    m_output_stream.write(msg);
                    m_output_stream.flush();
                }
                catch (IOException e)
                {
                    JpkiProgressDialog.getInstance().logVerbose("BTServer::ClientAsyncTask::sendCommand: Abnormal end");
                    // A send failure throws here and replaces any handler error that was waiting
                    // to be rethrown.
                    throw new JpkiException(5, 2, 13, e);
                }
                JpkiProgressDialog.getInstance().logVerbose("BTServer::ClientAsyncTask::sendCommand: end");
            }
        }

        // After an error reply has gone out the handler's exception is rethrown, so the client is
        // told first and then doInBackground ends the session.
        if (sendJpkiException != null)
        {
            JpkiProgressDialog.getInstance().logVerbose("BTServer::ClientAsyncTask::doReceiveCommand: Abnormal end");
            throw sendJpkiException;
        }
        JpkiProgressDialog.getInstance().logVerbose("BTServer::ClientAsyncTask::doReceiveCommand: end");
    }

    /**
     * ICカードコマンド受信時の処理を行う。<br>
     *
     * @param command JpkiCommand
     * @return 送信データ(JpkiCommand)
     * @throws JpkiException
     */
    private static JpkiCommand handleIcCardCommand(JpkiCommand command) throws JpkiException
    {
        JpkiProgressDialog.getInstance().logVerbose("BTServer::ClientAsyncTask::onRecvICCardCommand: start");
        // The payload is passed to the card unchanged and the card's answer is returned as a
        // TYPE_UW_DATA reply; an exception from transmit becomes an error reply in receiveCommand.
        byte[] cardAnswer = CardReader.instance.transmit(command.commandData);

        // コマンド生成
        JpkiCommand sendCommand = new JpkiCommand(JpkiCommand.TYPE_UW_DATA, cardAnswer);

        JpkiProgressDialog.getInstance().logVerbose("BTServer::ClientAsyncTask::onRecvICCardCommand: end");
        return sendCommand;
    }

    /**
     * カード確認コマンド受信時の処理を行う。<br>
     *
     * @param command JpkiCommand
     * @return 送信データ(JpkiCommand)
     * @throws JpkiException
     */
    public static JpkiCommand handleRwAccess(JpkiCommand command) throws JpkiException
    {
        JpkiProgressDialog.getInstance().logVerbose("BTServer::ClientAsyncTask::onRecvRWAccessCommand: start");

        // カードの挿入確認のみ行う

        byte[] commandData = command.commandData;
        int dataSize = commandData.length;

        // At least the 2-byte subcommand must be present; shorter data throws, which
        // receiveCommand turns into an error reply.
        if (dataSize < 2)
        {
            JpkiProgressDialog.getInstance().logVerbose("BTServer::ClientAsyncTask::onRecvRWAccessCommand: Abnormal end");
            // CardCheckCommandの送信電文フォーマットエラー
            throw new JpkiException(5, 2, 15, "invalid commandData length :" + dataSize);
        }

        // コマンド種別の識別
        short op2 = (short)((short)(commandData[0]) << 8);
        // Each byte is sign-extended before combining: 00 00 gives 0, the only subcommand handled,
        // while 01 00 gives 256 and 00 FF gives -1 rather than 255.
        short subCommandType = (short)(op2 + (short)(commandData[1]));

        JpkiCommand sendCommand = null;
        switch (subCommandType)
        {
            case 0:

                // カード挿入状態通知(Sub Command Type:0) 受信

                // カード挿入確認
                JpkiProgressDialog.getInstance().logVerbose("BTServer::ClientAsyncTask::onRecvICCardInsertState: start");
                boolean isSetCard = CardReader.instance.isCardSet();
                JpkiProgressDialog.getInstance().logInfo("BTServer::ClientAsyncTask::onRecvRWAccessCommand: Nfc isCardSet :" + isSetCard, Log.DEBUG);

                sendCommand = new JpkiCommand();

                // 送信データ定義
                JpkiUtil.logAndGetLogger("JPKICommand::JPKICommand: start").logInfo("send data issetCard :" + isSetCard, Log.DEBUG);

                sendCommand.commandType = JpkiCommand.TYPE_RW_ACCESS;

                JpkiProgressDialog.getInstance().logInfo("JPKICommand::JPKICommand: CommandType :" + "RW_ACCESS", Log.DEBUG);
                JpkiProgressDialog.getInstance().logInfo("JPKICommand::JPKICommand: isSetCard :" + isSetCard, Log.DEBUG);

                // サブコマンド種別 2byte + 挿入状態 1byte
                int dataLength = 2 + 1;
                JpkiProgressDialog.getInstance().logInfo("JPKICommand::JPKICommand: dataLength :" + dataLength, Log.DEBUG);

                // The 3-byte reply echoes the subcommand big-endian and adds 1 if a card is
                // present, 0 if not; a present card gives 00 00 01.
                ByteBuffer rwaccessResBuf = ByteBuffer.allocate(dataLength);
                rwaccessResBuf.putShort(subCommandType);
                rwaccessResBuf.put((byte)(isSetCard ? 1 : 0));

                sendCommand.commandData = rwaccessResBuf.array();

                JpkiUtil.logPair("JPKICommand::JPKICommand: end", "BTServer::ClientAsyncTask::onRecvICCardInsertState: end");
                break;

            // Unsupported subcommands leave sendCommand null, so receiveCommand sends no reply.
            default:
                // サブコマンド種別が未サポート
        }

        JpkiProgressDialog.getInstance().logVerbose("BTServer::ClientAsyncTask::onRecvRWAccessCommand: end");
        return sendCommand;
    }

    /**
     * CL接続要求受信時の処理を行う。<br>
     *
     * @param command JpkiCommand
     * @return 送信データ(JpkiCommand)
     */
    public JpkiCommand handleClConnect(JpkiCommand command)
    {
        JpkiUtil.logPair("BTServer::ClientAsyncTask::onRecvCLConnectCommand: start",
                         "BTServer::ClientAsyncTask::checkCLConnectCommand: start");

        byte[] packet = command.commandData;
        int packetSize = packet.length;

        int receiveResultType = CL_RESULT_OK;

        // Needs version, revision and the 7 tag bytes, so at least 9 bytes; shorter packets get NG
        // rather than a protocol error.
        if (packetSize < (2 + JpkiCommand.JPKI_TAG_BYTES.length))
        {
            // CL接続要求の送信電文長不足
            receiveResultType = CL_RESULT_NG;
        }
        else
        {
            byte version = packet[0];
            byte revision = packet[1];
            // The tag is every byte after the revision, so trailing bytes after the expected tag
            // also fail the tag comparison below.
            byte[] tag = Arrays.copyOfRange(packet, 2, packet.length);
            byte expectedVersion = Byte.decode(JpkiBaseActivity.currentActivity.getResources().getString(R.string.PCLINK_VERSION));
            byte expectedRevision = Byte.decode(JpkiBaseActivity.currentActivity.getResources().getString(R.string.PCLINK_REVISION));

            // バージョンチェック
            if (version != expectedVersion || revision != expectedRevision)
            {
                receiveResultType = CL_RESULT_PROTOCOL_ERROR;
            }
            else
            {
                // 送受信しているバージョンを保存しておく
                m_version = version;
                m_revision = revision;
                receiveResultType = CL_RESULT_OK;
            }

            // タグチェック
            if (!Arrays.equals(tag, JpkiCommand.JPKI_TAG_BYTES))
            {
                receiveResultType = CL_RESULT_PROTOCOL_ERROR;
            }
        }
        JpkiProgressDialog.getInstance().logVerbose("BTServer::ClientAsyncTask::checkCLConnectCommand: end");

        int sendResultType = receiveResultType;
        // The card is connected only when the request was valid; a failed connect downgrades OK to
        // NG, and invalid requests never touch the card.
        if (sendResultType == CL_RESULT_OK && !CardReader.instance.connect())
        {
            // カードと接続できない場合
            sendResultType = CL_RESULT_NG;
        }

        // The reply carries this server's version and revision, which equal the client's only when
        // the version check passed.
        byte version = m_version;
        byte revision = m_revision;

        JpkiCommand sendCommand = new JpkiCommand();

        // 送信データ定義 version 1byte + revision 1byte + resultType 1byte (プロトコルエラー時はエラー文字列)

        JpkiUtil.logAndGetLogger("JPKICommand::JPKICommand: start").logInfo("send data version :" + version + ", revision :" + revision + ", resultType :" + JpkiUtil.resultName(sendResultType), Log.DEBUG);

        sendCommand.commandType = JpkiCommand.TYPE_CL_CHECK;

        // The data is 3 bytes for OK or NG; for a protocol error the result byte is replaced by
        // the 11 PROLOGUE_BYTES, giving 13.
        int dataLength = 1 + 1 + ((sendResultType == CL_RESULT_PROTOCOL_ERROR) ? JpkiCommand.PROLOGUE_BYTES.length : 1);
        JpkiProgressDialog.getInstance().logInfo("JPKICommand::JPKICommand: CommandType :" + "CL_CHECK", Log.DEBUG);
        JpkiProgressDialog.getInstance().logInfo("JPKICommand::JPKICommand: version :" + version + ", revision :" + revision + ", resultType :" + JpkiUtil.resultName(sendResultType), Log.DEBUG);
        JpkiProgressDialog.getInstance().logInfo("JPKICommand::JPKICommand: dataLength :" + dataLength, Log.DEBUG);

        ByteBuffer clConnResBuf = ByteBuffer.allocate(dataLength);
        clConnResBuf.put(version);
        clConnResBuf.put(revision);
        if (sendResultType == CL_RESULT_PROTOCOL_ERROR)
        {
            // バージョンまたはタグが異なる場合、プロトコルエラーを示す文字列を送信する
            clConnResBuf.put(JpkiCommand.PROLOGUE_BYTES);
        }
        else
        {
            // The internal result is mapped through BtStateMapper.mapType and cast to byte,
            // keeping only its low 8 bits.
            clConnResBuf.put((byte)BtStateMapper.mapType(sendResultType));
        }
        sendCommand.commandData = clConnResBuf.array();

        JpkiUtil.logPair("JPKICommand::JPKICommand: end", "BTServer::ClientAsyncTask::onRecvCLConnectCommand: end");
        return sendCommand;
    }

}
