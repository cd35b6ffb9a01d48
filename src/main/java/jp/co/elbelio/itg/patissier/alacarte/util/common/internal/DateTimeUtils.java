package jp.co.elbelio.itg.patissier.alacarte.util.common.internal;

import android.annotation.TargetApi;
import android.os.Build;
import android.text.format.DateFormat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import jp.co.elbelio.itg.patissier.alacarte.util.application.ApplicationLocale;

/**
 * 時間・日付に対するユーティリティクラスです。
 */
@TargetApi(Build.VERSION_CODES.DONUT)
public final class DateTimeUtils {

    private DateTimeUtils() {
    }

    /**
     * 日付時刻構造を変換します
     *
     * @param date
     *            変換元となる日付
     * @return 日付時刻構造
     */
    public static Calendar convert(final Date date) {
        // The new Calendar uses the default time zone and locale, and only the instant is taken
        // from date, so fields such as DATE are read in that zone.
        final Calendar now = Calendar.getInstance();
        now.setTimeInMillis(date.getTime());

        return now;
    }

    /**
     * 日付を変換します
     *
     * @param cal
     *            変換元となる日付時刻構造
     * @return 日付
     */
    public static Date convert(final Calendar cal) {
        // Returns the same instant; the Calendar's time zone is not carried by the Date.
        return cal.getTime();
    }

    /**
     * 日付と時刻を指定したフォーマットで文字列に変換します。
     *
     * @param format フォーマット
     * @param cal 日付と時刻
     * @return 変換後
     */
    public static String format(final String format, final Calendar cal) {
        // Formatting goes through Android's DateFormat with the default locale, while parsing uses
        // SimpleDateFormat with the application locale. A pattern letter such as 'kk' must mean
        // the same in both for formatted text to parse back to the same time. The result is a
        // CharSequence, hence the cast.
        return (String)DateFormat.format(format, cal);
    }

    /**
     * 日付と時刻を指定したフォーマットで文字列に変換します。
     *
     * @param format フォーマット
     * @param date 日付と時刻
     * @return 変換後
     */
    public static String format(final String format, final Date date) {
        return (String)DateFormat.format(format, date);
    }

    /**
     * アプリケーションの{@link java.util.Locale}(未設定の場合はデフォルト)を用いて、与えられた日付と時刻を{@link java.util.Calendar}型として解析(parse)します。
     *
     * @param format フォーマット
     * @param regulation 解析対象の文字列
     * @return Calendar型の日付と時刻
     */
    public static Calendar parseToCalendar(final String format, final String regulation) {
        return convert(parseToDate(format, regulation));
    }

    /**
     * アプリケーションの{@link java.util.Locale}(未設定の場合はデフォルト)を用いて、与えられた日付と時刻を{@link java.util.Date}型として解析(parse)します
     *
     * @param format フォーマット
     * @param regulation 解析対象の文字列
     * @return Date型の日付と時刻
     */
    public static Date parseToDate(final String format, final String regulation) {
        try {
            // SimpleDateFormat is lenient unless told otherwise, so out-of-range fields roll over
            // (month 13 becomes month 1 of the following year). parse(String) may also stop before
            // the end of the text, leaving trailing characters unchecked.
            return createSimpleDateFormat(format).parse(regulation);
        } catch (final ParseException e) {
            // Every parse failure surfaces as an unchecked IllegalArgumentException with no
            // message or cause attached.
            throw new IllegalArgumentException();
        }
    }

    /**
     * 日付を整形してyyyyMMddの文字列に変換します。
     *
     * @param cal
     *            整形対象の日付時刻構造
     * @return yyyyMMddの文字列
     */
    public static String formatDate(final Calendar cal) {
        return formatDate(convert(cal));
    }

    /**
     * 日付を整形してyyyyMMddの文字列に変換します。
     *
     * @param date
     *            整形対象の日付
     * @return yyyyMMddの文字列
     */
    public static String formatDate(final Date date) {
        return format("yyyyMMdd", date);
    }

    /**
     * yyyyMMddを日付時刻構造に変換します。
     *
     * @param string
     *            yyyyMMddの文字列
     * @return 日付時刻構造
     */
    public static Calendar parseDateToCalendar(final String string) {
        return convert(parseDateToDate(string));
    }

    /**
     * yyyyMMddを日付に変換します。
     *
     * @param string
     *            yyyyMMddの文字列
     * @return 日付
     */
    public static Date parseDateToDate(final String string) {
        return parseToDate("yyyyMMdd", string);
    }

    /**
     * 日付を整形してyyyy/MM/ddの文字列に変換します。
     *
     * @param cal
     *            整形対象の日付時刻構造
     * @return yyyy/MM/ddの文字列
     */
    public static String formatDateSlash(final Calendar cal) {
        return formatDateSlash(convert(cal));
    }

    /**
     * 日付を整形してyyyy/MM/ddの文字列に変換します。
     *
     * @param date
     *            整形対象の日付
     * @return yyyy/MM/ddの文字列
     */
    public static String formatDateSlash(final Date date) {
        return format("yyyy/MM/dd", date);
    }

    /**
     * yyyy/MM/ddを日付時刻構造に変換します。
     *
     * @param string
     *            yyyy/MM/ddの文字列
     * @return 日付時刻構造
     */
    public static Calendar parseDateSlashToCalendar(final String string) {
        return convert(parseDateSlashToDate(string));
    }

    /**
     * yyyy/MM/ddを日付に変換します。
     *
     * @param string
     *            yyyy/MM/ddの文字列
     * @return 日付
     */
    public static Date parseDateSlashToDate(final String string) {
        return parseToDate("yyyy/MM/dd", string);
    }

    /**
     * 日付・時刻を整形してyyyyMMddkkmmssの文字列に変換します。
     *
     * @param cal
     *            整形対象の日付時刻構造
     * @return yyyyMMddkkmmssの文字列
     */
    public static String formatDateTime(final Calendar cal) {
        return formatDateTime(convert(cal));
    }

    /**
     * 日付・時刻を整形してyyyyMMddkkmmssの文字列に変換します。
     *
     * @param date
     *            整形対象の日付
     * @return yyyyMMddkkmmssの文字列
     */
    public static String formatDateTime(final Date date) {
        return format("yyyyMMddkkmmss", date);
    }

    /**
     * yyyyMMddkkmmssを日付時刻構造に変換します。
     *
     * @param string
     *            yyyyMMddkkmmssの文字列
     * @return 日付時刻構造
     */
    public static Calendar parseDateTimeToCalendar(final String string) {
        return convert(parseDateTimeToDate(string));
    }

    /**
     * yyyyMMddkkmmssを日付に変換します。
     *
     * @param string
     *            yyyyMMddkkmmssの文字列
     * @return 日付
     */
    public static Date parseDateTimeToDate(final String string) {
        return parseToDate("yyyyMMddkkmmss", string);
    }

    /**
     * 日付を整形してyyyy/MM/dd kk:mm:ssの文字列に変換します。
     *
     * @param cal
     *            整形対象の日付時刻構造
     * @return yyyy/MM/dd kk:mm:ssの文字列
     */
    public static String formatDateSlashTimeColon(final Calendar cal) {
        return formatDateSlashTimeColon(convert(cal));
    }

    /**
     * 日付を整形してyyyy/MM/dd kk:mm:ssの文字列に変換します。
     *
     * @param date
     *            整形対象の日付
     * @return yyyy/MM/dd kk:mm:ssの文字列
     */
    public static String formatDateSlashTimeColon(final Date date) {
        return format("yyyy/MM/dd kk:mm:ss", date);
    }

    /**
     * yyyy/MM/dd kk:mm:ssを日付時刻構造に変換します。
     *
     * @param string
     *            yyyy/MM/dd kk:mm:ssの文字列
     * @return 日付時刻構造
     */
    public static Calendar parseDateSlashTimeColonToCalendar(final String string) {
        return convert(parseDateSlashTimeColonToDate(string));
    }

    /**
     * yyyy/MM/dd kk:mm:ssを日付に変換します。
     *
     * @param string
     *            yyyy/MM/dd kk:mm:ssの文字列
     * @return 日付
     */
    public static Date parseDateSlashTimeColonToDate(final String string) {
        return parseToDate("yyyy/MM/dd kk:mm:ss", string);
    }

    /**
     * 日付・時刻を整形して秒を取り除いた後、yyyyMMddkkmmの文字列に変換します。
     *
     * @param cal
     *            整形対象の日付時刻構造
     * @return yyyyMMddkkmmの文字列
     */
    public static String formatDateTimeRemoveSec(final Calendar cal) {
        return formatDateTimeRemoveSec(convert(cal));
    }

    /**
     * 日付・時刻を整形して秒を取り除いた後、yyyyMMddkkmmの文字列に変換します。
     *
     * @param date
     *            整形対象の日付
     * @return yyyyMMddkkmmの文字列
     */
    public static String formatDateTimeRemoveSec(final Date date) {
        return format("yyyyMMddkkmm", date);
    }

    /**
     * yyyyMMddkkmmを日付時刻構造に変換します。
     *
     * @param string
     *            yyyyMMddkkmmの文字列
     * @return 日付時刻構造
     */
    public static Calendar parseDateTimeRemoveSecToCalendar(final String string) {
        return convert(parseDateTimeRemoveSecToDate(string));
    }

    /**
     * yyyyMMddkkmmを日付に変換します。
     *
     * @param string
     *            yyyyMMddkkmmの文字列
     * @return 日付
     */
    public static Date parseDateTimeRemoveSecToDate(final String string) {
        return parseToDate("yyyyMMddkkmm", string);
    }

    /**
     * 時刻を整形してkkmmssの文字列に変換します。
     *
     * @param cal
     *            整形対象の日付時刻構造
     * @return kkmmssの文字列
     */
    public static String formatTime(final Calendar cal) {
        return formatTime(convert(cal));
    }

    /**
     * 時刻を整形してkkmmssの文字列に変換します。
     *
     * @param date
     *            整形対象の日付
     * @return kkmmssの文字列
     */
    public static String formatTime(final Date date) {
        return format("kkmmss", date);
    }

    /**
     * 時刻を整形してkk:mm:ssの文字列に変換します。
     *
     * @param cal
     *            整形対象の日付時刻構造
     * @return kk:mm:ssの文字列
     */
    public static String formatTimeColon(final Calendar cal) {
        return formatTimeColon(convert(cal));
    }

    /**
     * 時刻を整形してkk:mm:ssの文字列に変換します。
     *
     * @param date 整形対象の日付
     * @return kk:mm:ssの文字列
     */
    public static String formatTimeColon(final Date date) {
        return format("kk:mm:ss", date);
    }

    /**
     * 時刻を整形してkk:mmの文字列に変換します。
     * 秒は無視されます。
     *
     * @param cal
     *            整形対象の日付時刻構造
     * @return kk:mmの文字列
     */
    public static String formatTimeColonRemoveSec(final Calendar cal) {
        return formatTimeColonRemoveSec(convert(cal));
    }

    /**
     * 時刻を整形してkk:mmの文字列に変換します。
     * 秒は無視されます。
     *
     * @param date
     *            整形対象の日付
     * @return kk:mmの文字列
     */
    public static String formatTimeColonRemoveSec(final Date date) {
        return format("kk:mm", date);
    }

    /**
     * 次の日の日付時刻構造を取得します。
     *
     * @param current
     *            現在の日付時刻
     * @return 次の日の日付時刻
     */
    public static Calendar getNextDate(final Calendar current) {
        final Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(current.getTimeInMillis());
        // Calendar is lenient, so day 31 + 1 resolves to day 1 of the following month instead of
        // failing.
        cal.set(Calendar.DATE, cal.get(Calendar.DATE) + 1);
        // The result is midnight at the start of the next day, not the same clock time.
        return clearTime(cal);
    }

    /**
     * 次の日の日付を取得します。
     *
     * @param current
     *            現在の日付時刻
     * @return 次の日の日付
     */
    public static Date getNextDate(final Date current) {
        return convert(getNextDate(convert(current)));
    }

    /**
     * 前の日の日付時刻構造を取得します。
     *
     * @param current
     *            現在の日付時刻
     * @return 前の日の日付時刻
     */
    public static Calendar getPrevDate(final Calendar current) {
        final Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(current.getTimeInMillis());
        // Day 1 - 1 gives day 0, which resolves to the last day of the previous month.
        cal.set(Calendar.DATE, cal.get(Calendar.DATE) - 1);
        return clearTime(cal);
    }

    /**
     * 前の日の日付を取得します。
     *
     * @param current
     *            現在の日付時刻
     * @return 前の日の日付
     */
    public static Date getPrevDate(final Date current) {
        return convert(getPrevDate(convert(current)));
    }

    /**
     * 現在の月の最終日の日付時刻構造を取得します。
     *
     * @param current
     *            現在の日付時刻
     * @return 現在の月の最終日
     */
    public static Calendar getLastDateOfMonth(final Calendar current) {
        final Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(current.getTimeInMillis());
        // December (MONTH 11) + 1 becomes MONTH 12, which resolves to January of the next year.
        // DATE must be set to 1 in the same pass. Set fields are resolved together at the next
        // read, so a day 31 never pushes a 30-day target month one month further.
        cal.set(Calendar.MONTH, cal.get(Calendar.MONTH) + 1);
        cal.set(Calendar.DATE, 1);
        // One day before the 1st of the next month is the last day of this month, e.g. day 28 or
        // 29 for February. It is returned with the time cleared.
        return getPrevDate(cal);
    }

    /**
     * 現在の月の最終日の日付を取得します。
     *
     * @param current
     *            現在の日付時刻
     * @return 現在の月の最終日
     */
    public static Date getLastDateOfMonth(final Date current) {
        return convert(getLastDateOfMonth(convert(current)));
    }

    /**
     * 与えられた日付時刻構造から時刻を削除(時・分・秒・ミリ秒を0にする)します。
     *
     * @param current
     *            日付時刻
     * @return 時・分・秒・ミリ秒を0の日付時刻
     */
    public static Calendar clearTime(final Calendar current) {
        // Works on a copy, so the caller's Calendar is left unchanged.
        final Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(current.getTimeInMillis());
        // Uses HOUR_OF_DAY rather than HOUR, so the result is midnight regardless of the AM/PM
        // field.
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }

    /**
     * 与えられた日付から時刻を削除(時・分・秒・ミリ秒を0にする)します。
     *
     * @param current
     *            日付時刻
     * @return 時・分・秒・ミリ秒を0の日付時刻
     */
    public static Date clearTime(final Date current) {
        return convert(clearTime(convert(current)));
    }

    private static SimpleDateFormat createSimpleDateFormat(final String pattern) {
        // A fresh SimpleDateFormat per call means no instance is shared between threads.
        final Locale locale = ApplicationLocale.getInstance().getLocale();

        // Falls back to the default locale when the application locale is not set.
        if (locale != null) {
            return new SimpleDateFormat(pattern, locale);
        }

        return new SimpleDateFormat(pattern, Locale.getDefault());
    }

}
