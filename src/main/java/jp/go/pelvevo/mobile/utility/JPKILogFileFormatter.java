/*
 * Formats each java.util.logging record as a single line of local timestamp, zero-padded thread
 * ID, level name and the message resolved by formatMessage.
 */
package jp.go.pelvevo.mobile.utility;

import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * ログファイル出力用Formatter
 * 
 * 
 */
public class JPKILogFileFormatter extends Formatter {

    @Override
    public synchronized String format(LogRecord lr) {
        StringBuilder builder = new StringBuilder();

        // yyyy/MM/dd HH:mm:ss.SSS(スレッドID(8桁Fill0)) Level:メッセージ
        builder.append(String.format("%tY/%<tm/%<td %<tT.%<tL",
                lr.getMillis()));// 時刻
        // The thread ID is padded to eight digits, so 42 becomes "(00000042)", and every record
        // ends with a newline.
        builder.append("("
                + String.format("%08d", lr.getThreadID())
                + ")" + " " + lr.getLevel().toString() + ": " + formatMessage(lr)
                + "\n");

        return builder.toString();
    }
}
