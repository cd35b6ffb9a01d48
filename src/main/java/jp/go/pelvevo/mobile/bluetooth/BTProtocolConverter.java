/*
 * Converts between the Bluetooth wire format and JPKICommand objects. A message is a 6-byte
 * header, holding a 2-byte command type and then a 4-byte body length, both big-endian as
 * ByteBuffer uses by default, followed by exactly that many body bytes. parseMessage checks and
 * splits an incoming array, and createMessage builds the same layout from a command, so a command
 * with a type known to CommandType.getEnum survives the round trip. Each failed check throws
 * JPKIMobileException with its own detail number and a message taken from the current activity's
 * resources.
 */
package jp.go.pelvevo.mobile.bluetooth;

import java.nio.ByteBuffer;

import jp.go.pelvevo.mobile.bluetooth.JPKICommand.CommandType;
import jp.go.pelvevo.mobile.utility.JPKIBaseActivity;
import jp.go.pelvevo.mobile.utility.JPKILog;
import jp.go.pelvevo.mobile.utility.JPKILog.LogLevelType;
import jp.go.pelvevo.mobile.utility.JPKIMobileException;
import jp.go.pelvevo.mobile.utility.JPKIMobileException.JPKIMobileErrorType;
import jp.go.pelvevo.mobile.utility.R;

/**
 * Bluetooth通信プロトコルの変換を行う。
 * 
 */
public class BTProtocolConverter {

    /** クラスエラーコード */
    private static final int CLASS_ERR_CODE = 1;

    /** ヘッダ領域のサイズ */
    public static final int HEADER_CAPACITY = 6;

    /** コマンドのメッセージ長部の開始位置 */
    public static final int CMD_DATA_LENGTH_OFFSET = 2;

    /**
     * メッセージをパースしコマンドを返す。
     * 
     * @param message
     *            受信したメッセージのバイト配列
     * @return Commandオブジェクト
     * @throws jp.go.pelvevo.mobile.utility.JPKIMobileException
     *             &Lt;不正なBluetoothプロトコルのパース失敗&Gt;<br/>
     *             定めたプロトコルに合致しない場合 <br/>
     */
    public static JPKICommand parseMessage(byte[] message)
            throws JPKIMobileException {
        JPKILog.getInstance()
                .outputMethodInfo("BTProtocolConverter::parseMessage: start");

        // コマンド長のバリデーションチェック
        if (message == null || message.length < HEADER_CAPACITY) {
            // A null array, or one shorter than the header, cannot hold the type and length
            // fields. It is refused with detail number 1 before any ByteBuffer read, so no read
            // can underflow.
            JPKILog.getInstance().outputMethodInfo(
                    "BTProtocolConverter::parseMessage: " + "Abnormal end");
            throw new JPKIMobileException(
                    JPKIMobileErrorType.INVALID_BT_PROTOCOL_PARSE, CLASS_ERR_CODE, 1, JPKIBaseActivity.getCurrentActivity().getResources()
                            .getString(R.string.exception_invalid_command_length));
        } else {
            JPKILog.getInstance().debugOutputBinaryData(
                    "JPKICommand parsed binary data", message);
        }

        // wrap starts reading at position 0 and each read advances the position. The reads must
        // therefore follow the header layout: type first, then length, then body.
        ByteBuffer buffer = ByteBuffer.wrap(message);
        short commandTypeValue = buffer.getShort();
        // getShort reads two bytes big-endian, so 00 02 gives 2, which is CL_CHECK. A value that
        // no constant carries makes getEnum return null, and that case throws with detail number
        // 2.
        CommandType commandType = CommandType.getEnum(commandTypeValue);
        JPKILog.getInstance().outputInfo(LogLevelType.OUTPUT_ARGS_RETURN,
                "BTProtocolConverter::parseMessage: commandType :" + commandType);
        if (commandType == null) {
            JPKILog.getInstance().outputMethodInfo(
                    "BTProtocolConverter::parseMessage: " + "Abnormal end");
            throw new JPKIMobileException(
                    JPKIMobileErrorType.INVALID_BT_PROTOCOL_PARSE, CLASS_ERR_CODE, 2, JPKIBaseActivity.getCurrentActivity().getResources()
                            .getString(R.string.exception_invalid_command_type));
        }

        // The equality check below forces this value to equal message.length - 6. A negative value
        // would need a total under 6 bytes, which was already refused. A value near
        // Integer.MAX_VALUE wraps to a negative sum that never matches, so the array allocation
        // always gets a size of 0 or more.
        int commandDataLength = buffer.getInt();
        JPKILog.getInstance().outputInfo(LogLevelType.OUTPUT_ARGS_RETURN,
                "BTProtocolConverter::parseMessage: commandDataLength :"
                        + message.length);
        if (message.length != commandDataLength + HEADER_CAPACITY) {
            JPKILog.getInstance().outputMethodInfo(
                    "BTProtocolConverter::parseMessage: " + "Abnormal end");
            throw new JPKIMobileException(
                    JPKIMobileErrorType.INVALID_BT_PROTOCOL_PARSE, CLASS_ERR_CODE, 3,
                    JPKIBaseActivity.getCurrentActivity().getResources()
                            .getString(R.string.exception_invalid_command_length));
        }

        // Because the length was matched, exactly commandDataLength bytes remain and get cannot
        // underflow. A message of exactly 6 bytes yields an empty body.
        byte[] commandData = new byte[commandDataLength];
        buffer.get(commandData);

        JPKICommand recive = new JPKICommand(commandType, commandData);
        JPKILog.getInstance().outputMethodInfo(
                "BTProtocolConverter::parseMessage: end");
        return recive;
    }

    /**
     * Commandから通信用のバイト配列を返す。
     * 
     * @param command
     *            送信するCommand
     * @return 送信するバイト配列
     * @throws jp.go.pelvevo.mobile.utility.JPKIMobileException
     *             &Lt;Bluetooth送信失敗&Gt;<br/>
     *             引数がnullの場合 <br/>
     */
    public static byte[] createMessage(JPKICommand command)
            throws JPKIMobileException {
        JPKILog.getInstance()
                .outputMethodInfo("BTProtocolConverter::createMessage: start");

        // argmentのバリーデーションチェック
        if (command == null) {

            // A null command throws with detail number 4, and no header is built.
            JPKILog.getInstance().outputMethodInfo(
                    "BTProtocolConverter::createMessage: Abnormal end");
            throw new JPKIMobileException(JPKIMobileErrorType.FAILED_SEND_BT,
                    CLASS_ERR_CODE, 4, JPKIBaseActivity.getCurrentActivity().getResources()
                            .getString(R.string.exception_invalid_null_argment));
        }
        int commandDataLength = command.getCommandData().length;
        // The buffer is sized to the exact total, so the three puts fill it and array() is the
        // whole message. For example, a 3-byte CL_CHECK body gives 9 bytes: 00 02 00 00 00 03,
        // then the body.
        ByteBuffer buffer = ByteBuffer.allocate(HEADER_CAPACITY
                + commandDataLength);

        buffer.putShort(command.getCommandType().getCommandType());
        buffer.putInt(commandDataLength);
        buffer.put(command.getCommandData());

        JPKILog.getInstance().debugOutputBinaryData(
                "JPKICommand created binary data", buffer.array());
        JPKILog.getInstance().outputMethodInfo(
                "BTProtocolConverter::createMessage: end");
        return buffer.array();
    }
}
