/*
 * Turns each log record into one line: the date and time to milliseconds, the thread ID
 * zero-padded to eight digits in parentheses, the level name, and then the message with its
 * parameters substituted by formatMessage.
 */
package app.ui;

import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * ログフォーマッタ
 */
public final class LogFormatter extends Formatter {

    // コンストラクタ
    public LogFormatter(){
        super();
    }

    // フォーマッタオーバーライド
    @Override
    public final synchronized String format(LogRecord rec) {
        StringBuilder sb = new StringBuilder();
        // For example, thread ID 12 appears as "(00000012)".
        sb.append(String.format("%tY/%<tm/%<td %<tT.%<tL", rec.getMillis()))
            .append("("+(String.format("%08d", rec.getThreadID())+")"))
            .append(" "+rec.getLevel().toString()+": ")
            .append(formatMessage(rec))
            .append("\n");
		return sb.toString();
	}
}
