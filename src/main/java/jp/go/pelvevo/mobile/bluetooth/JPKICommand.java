/*
 * Holds one protocol command, made of a CommandType and a raw body, and builds the fixed bodies
 * this side sends. CommandType maps the 16-bit type value in a message header to a constant.
 * BTProtocolConverter reads getCommandType and getCommandData to frame outgoing messages, and uses
 * the two-argument constructor to wrap a parsed one. The other constructors produce a CL_CHECK
 * body (version, revision and connect result), an ERROR body (from a string) or an RW_ACCESS body
 * (a card-reader flag).
 */
package jp.go.pelvevo.mobile.bluetooth;

import java.nio.ByteBuffer;

import jp.go.pelvevo.mobile.utility.JPKILog;
import jp.go.pelvevo.mobile.utility.JPKILog.LogLevelType;

/**
 * Commandオブジェクトを内包する。
 * 
 */
public class JPKICommand {

    /** クラスエラーコード */
    private static final int CLASS_ERR_CODE = 3;

    /** clConnectのバージョンとリビジョンの送信データサイズ */
    public static final int CLCONNECT_VER_REV_SIZE = 2;

    /** clConnectの結果の送信データサイズ */
    private static final int CL_CONNECT_RESULT_SIZE = 1;
    
    /** コネクト失敗時のメッセージ */
    private static final byte[] CONNECT_ERR = new byte[] {'P','R','O','T','O','C','O','L','E','R','R'};

    /**
     * PCからの決められたバイト列
     */
    public static final byte[] CHECK_FROM_PC = new byte[] { 'J', 'P', 'K', 'I',
            '-', 'C', 'L' };

    /** コマンドの種類 */
    public enum CommandType {
        /** ICカードのコマンド */
        IC_CARD((short) 0),
        /** ICカードリーダのコマンド */
        RW_ACCESS((short) 1),
        /** AndroidからPC側へのclConnectに対するリクエスト */
        CL_CHECK((short) 2),
        /** エラーコマンド 無線通信エラー発生時に発行 */
        ERROR((short) 0xE001);

        /**
         * This is the signed 16-bit value written to and read from the header. ERROR's 0xE001
         * becomes a negative short when cast, and it still matches because getShort also returns a
         * signed short built from the same two bytes.
         */
        private final short mCommandType;

        /**
         * コンストラクタ
         * 
         * @param commandType
         *            コマンド種別
         */
        private CommandType(short commandType) {
            mCommandType = commandType;
        }

        /**
         * コマンド種別を返す。
         * 
         * @return コマンド種別
         */
        public short getCommandType() {
            return mCommandType;
        }

        /**
         * コマンド種別から、CommandType型を返す。
         * 
         * @param commandType
         *            コマンド種別
         * @return CommandType型または、null
         */
        public static CommandType getEnum(short commandType) {
            // Scans every constant in declaration order and returns the first whose value equals
            // the argument. An unmatched value returns null, which callers such as parseMessage
            // must test for.
            for (CommandType client : CommandType.values()) {
                if (client.getCommandType() == commandType) {
                    return client;
                }
            }
            return null;
        }
    }

    /** 解析結果 */
    public enum ConnectResultType {
        /** 失敗 */
        FAILED,
        /** 成功 */
        SUCCESS,
        /** 失敗 パースに失敗したとき*/
        INVALID
    }

    /** ICカードリーダのコマンドでsetカードコマンド */
    public static final short RW_ACCESS_CMD_CHECK_SET_CARD = 0x0000;

    /** ICカードリーダのコマンドの送信データのサイズ */
    public static final int RW_CMD_DATA_SIZE = 3;
    
    /** ICカードリーダの受信データのサイズ */
    public static final int RW_RECV_CMD_DATA_SIZE = 2;

    /** コマンドの種類 */
    private CommandType mCommandType = CommandType.IC_CARD;

    /** コマンドの本文 */
    private byte[] mCommandData = null;

    /**
     * コマンドCL_CHECKのインスタンスを生成する。
     * 
     * @param version
     *            バージョン
     * @param revision
     *            リビジョン
     * @param resultType
     *            解析結果
     */
    public JPKICommand(byte version, byte revision, ConnectResultType resultType) {
        // Builds the CL_CHECK body. It holds a version byte and a revision byte, then either the
        // 11 bytes of CONNECT_ERR for INVALID or one byte holding the result's ordinal. For
        // example, version 1, revision 0 and SUCCESS give 01 00 01 (3 bytes), while INVALID gives
        // 13 bytes.
        JPKILog.getInstance().outputMethodInfo(
                "JPKICommand::JPKICommand: start");

        // 解析結果データ作成
        JPKILog.getInstance().outputInfo(
                LogLevelType.OUTPUT_ARGS_RETURN,
                "send data version :" + version + ", revision :" + revision
                        + ", resultType :" + resultType);
        mCommandType = CommandType.CL_CHECK;
        // dataLength first counts the result part (11 bytes or 1), and the two version and
        // revision bytes are added afterwards. The total must be exact, because array() returns
        // the whole backing array, including any bytes left unwritten as zeros.
        int dataLength = 0;
        if (resultType == ConnectResultType.INVALID) {
            dataLength = CONNECT_ERR.length;
        } else {
            ++dataLength;
        }
        JPKILog.getInstance().outputInfo(
                LogLevelType.OUTPUT_ARGS_RETURN,
                "JPKICommand::JPKICommand: CommandType :" + mCommandType);
        JPKILog.getInstance().outputInfo(
                LogLevelType.OUTPUT_ARGS_RETURN,
                "JPKICommand::JPKICommand: version :" + version + ", revision :" + revision
                + ", resultType :" + resultType);
        // バージョン情報とリビジョン分確保
        dataLength += CLCONNECT_VER_REV_SIZE;
        JPKILog.getInstance().outputInfo(LogLevelType.OUTPUT_ARGS_RETURN,
                "JPKICommand::JPKICommand: dataLength :" + dataLength);

        ByteBuffer buffer = ByteBuffer.allocate(dataLength);
        //バージョン情報とリビジョンをいれる。
        buffer.put(version);
        buffer.put(revision);
        if (resultType == ConnectResultType.INVALID) {
            buffer.put(CONNECT_ERR);
        } else {
            // The ordinal is the value sent: FAILED is 0 and SUCCESS is 1. Reordering the
            // ConnectResultType constants therefore changes the bytes on the wire.
            buffer.put((byte) resultType.ordinal());
        }
        mCommandData = buffer.array();
        JPKILog.getInstance().outputMethodInfo(
                "JPKICommand::JPKICommand: end");
    }

    /**
     * 解析エラーコマンドのインスタンスを生成する。
     * 
     * @param errDetailCode
     *            エラー詳細フラグ
     */
    public JPKICommand(String errDetailCode) {
        JPKILog.getInstance().outputMethodInfo(
                "JPKICommand::JPKICommand: start");

        // エラー詳細コードをコマンドデータにセット
        JPKILog.getInstance().outputInfo(LogLevelType.OUTPUT_ARGS_RETURN,
                "send data errDetailCode :" + errDetailCode);
        mCommandType = CommandType.ERROR;
        JPKILog.getInstance().outputInfo(
                LogLevelType.OUTPUT_ARGS_RETURN,
                "JPKICommand::JPKICommand: CommandType :" + mCommandType);
        // getBytes uses the platform default charset, so the body length is the encoded byte
        // count, not the character count. A null code throws NullPointerException here.
        mCommandData = errDetailCode.getBytes();

        JPKILog.getInstance().outputMethodInfo(
                "JPKICommand::JPKICommand: end");
    }

    /**
     * コンストラクタ
     * 
     * @param commandType
     *            コマンドの種類
     * @param commandData
     *            コマンドの本体
     */
    public JPKICommand(CommandType commandType, byte[] commandData) {
        JPKILog.getInstance().outputMethodInfo(
                "JPKICommand::JPKICommand: start");
        
        JPKILog.getInstance().outputInfo(LogLevelType.OUTPUT_ARGS_RETURN,
                "received data commandType :" + commandType);
        // Stores the given type and array reference as they are, with no check or copy. A null
        // type or body passes straight through, and later changes to the caller's array show up in
        // getCommandData.
        mCommandType = commandType;
        mCommandData = commandData;
        JPKILog.getInstance().outputMethodInfo(
                "JPKICommand::JPKICommand: end");
    }

    /**
     * ICカードリーダのコマンド検出か、カード挿入完了コマンドのインスタンスを生成する。
     * 
     * @param isSetCard
     *            カード挿入完了コマンドの場合
     */
    public JPKICommand(boolean isSetCard) {
        JPKILog.getInstance().outputMethodInfo(
                "JPKICommand::JPKICommand: start");

        JPKILog.getInstance().outputInfo(LogLevelType.OUTPUT_ARGS_RETURN,
                "send data issetCard :" + isSetCard);

        mCommandType = CommandType.RW_ACCESS;

        JPKILog.getInstance().outputInfo(
                LogLevelType.OUTPUT_ARGS_RETURN,
                "JPKICommand::JPKICommand: CommandType :" + mCommandType);
        JPKILog.getInstance().outputInfo(
                LogLevelType.OUTPUT_ARGS_RETURN,
                "JPKICommand::JPKICommand: isSetCard :" + isSetCard);
        JPKILog.getInstance().outputInfo(LogLevelType.OUTPUT_ARGS_RETURN,
                "JPKICommand::JPKICommand: dataLength :" + RW_CMD_DATA_SIZE);
        // 変数宣言
        ByteBuffer buffer = ByteBuffer.allocate(RW_CMD_DATA_SIZE);

        // コマンドを設定する
        buffer.putShort(RW_ACCESS_CMD_CHECK_SET_CARD);
        // カード挿入完了かどうかを設定する
        byte result = (byte) (isSetCard ? 1 : 0);
        // The body is always three bytes: the two-byte sub-command 0x0000 written big-endian, then
        // the flag. isSetCard true gives 00 00 01, and false gives 00 00 00.
        buffer.put(result);
        mCommandData = buffer.array();

        JPKILog.getInstance().outputMethodInfo(
                "JPKICommand::JPKICommand: end");
    }

    /**
     * コマンド種別を返す。
     * 
     * @return コマンドの種類
     */
    public CommandType getCommandType() {
        return mCommandType;
    }

    /**
     * 本文を返す。
     * 
     * @return コマンドの本文
     */
    public byte[] getCommandData() {
        // Returns the internal array itself, so a caller that modifies it changes this command's
        // body.
        return mCommandData;
    }
}
