/*
 * Keeps a per-app history of signing ("S") and user-authentication ("A") certificates in memory
 * and mirrors it to a private text file. The file's first line holds the reminder flag ("1" or
 * "0"), and each later line holds one entry as dcClass,serialNumber,notAfter,openTime. initSetting
 * fills the in-memory state from the file. The synchronized save, delete and flag-update methods
 * change memory first and then rewrite the whole file through writeFile. File reads and writes are
 * guarded by a non-blocking OS lock on a separate lock file, so a busy lock makes them fail at
 * once rather than wait. The query methods read only the in-memory lists and sort entries by how
 * their notAfter day relates to a given base day.
 */
package jp.go.pelvevo.mobile.updatereminder;

import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import jp.go.pelvevo.mobile.utility.JPKIBaseActivity;
import jp.go.pelvevo.mobile.utility.JPKILog;
import jp.go.pelvevo.mobile.utility.JPKIMobileCommon;
import jp.go.pelvevo.mobile.utility.JPKIMobileException;
import jp.go.pelvevo.mobile.utility.R;

/**
 * 証明書更新時期通知履歴ファイル操作クラス 証明書更新時期通知履歴ファイルの初期化・読込・保存・情報保持を行う。
 */
public class CertificateHistoryFileController {

    /** 制御クラスインスタンス */
    private static final CertificateHistoryFileController mInstance = new CertificateHistoryFileController();

    /** 証明書更新時期通知履歴情報 署名用電子証明書一覧保持用リスト */
    private List<CertificateHistoryInfo> mSignCertificateHistoryInfoList;
    /** 証明書更新時期通知履歴情報 利用者証明用電子証明書一覧保持用リスト */
    private List<CertificateHistoryInfo> mAuthCertificateHistoryInfoList;
    /** 証明書更新時期通知履歴ファイル通知機能有効のフラグ( true:通知機能 有効 / false:通知機能 無効 ) */
    private boolean mReminderEnabled;
    /** 基準日 */
    private Date mBaseDate;

    /** 証明書更新時期通知履歴情報リスト最大件数 */
    private static final int MAX_SIZE_HISTORY_INFO_LIST = 10;
    /** シリアル番号 桁数制限 */
    private static final int MAX_LENGTH_SERIALNUMBER = 80;
    /** タイムゾーン指定 */
    private static final String TIMEZONE = "Asia/Tokyo";
    /** 通知機能 有効判定値 */
    private static final String REMINDERENABLED_ENABLE = "1";
    /** 通知機能 無効判定値 */
    private static final String REMINDERENABLED_DISABLE = "0";
    /** 証明書種別の値 署名用電子証明書 */
    private static final String DCCLASS_SIGN = "S";
    /** 証明書種別の値 利用者証明用電子証明書 */
    private static final String DCCLASS_AUTH = "A";
    /** 証明書種別表示 署名用電子証明書 */
    private static final String DISPLAY_STR_DCCLASS_SIGN = "署名用";
    /** 証明書種別表示 利用者証明用電子証明書 */
    private static final String DISPLAY_STR_DCCLASS_AUTH = "利用者証明用";
    /** 証明書更新時期通知履歴情報の項目数 */
    protected static final int HISTORY_INFO_ITEM_COUNT = 4;
    /** 証明書更新時期通知履歴情報の項目区切り値 */
    private static final String HISTORY_INFO_SEP = ",";
    /** 証明書更新時期通知履歴ファイルを格納ディレクトリ名 */
    private static final String CERTIFICATE_HISTORY_FILE_DIR = "jpki";
    /** 証明書更新時期通知履歴ファイルをファイル名 */
    private static final String CERTIFICATE_HISTORY_FILE_NAME = "jpki.dc_list";
    /** ロックファイル名 */
    private static final String LOCKFILE_NAME = "file_lock.lock";
    /** 日付フォーマット ファイル格納用 */
    private static final String FMTSTR_OPEN_TIME = "yyyy-MM-dd HH:mm:ss";
    /** 日付フォーマット 計算用 */
    private static final String FMTSTR_NOT_AFTER = "yyyy-MM-dd";
    /** 例外エラーコード 証明書更新時期通知履歴情報不正 */
    private static final int CLASS_ERR_CODE = 24;

    /**
     * インスタンスを生成します
     */
    private CertificateHistoryFileController() {

        // Stays null until initSetting gets past loading or a caller uses setBaseDate, so
        // getBaseDate can return null on a fresh instance.
        mBaseDate = null;
        // Mirrors the file's first line. It is false until a loaded file says "1" or
        // updateReminderEnabled/setReminderEnabled sets it.
        mReminderEnabled = false;
        // Holds only entries whose dcClass is exactly "S", at most MAX_SIZE_HISTORY_INFO_LIST (10)
        // of them. loadFile and insertCertificateHistoryToTarget keep that cap, and writeFile
        // writes this list before the auth list.
        mSignCertificateHistoryInfoList = new ArrayList<CertificateHistoryInfo>();
        // Same role as the sign list for entries whose dcClass is exactly "A", with its own cap of
        // 10, so the file can hold up to 20 entries in all.
        mAuthCertificateHistoryInfoList = new ArrayList<CertificateHistoryInfo>();

    }

    /**
     * 制御クラスインスタンスを返します。
     * 
     * @return CertificateHistoryFileConrollerクラスのインスタンス
     */
    public static CertificateHistoryFileController getInstance() {

        // Created eagerly when the class loads, so every caller shares the same lists, flag and
        // base date, and a change made through one caller is seen by all.
        return mInstance;

    }

    /**
     * 初期化 証明書更新時期通知履歴ファイルの内容を読み込み、管理情報を保持する。 ファイル未作成の場合は読み込みを行わない。
     * 
     * @param context
     *            Activityコンテキスト
     * @return 処理実行結果
     */
    public boolean initSetting(Context context) {

        JPKILog.getInstance().outputMethodInfo("CertificateHistoryFileController::initSetting: start");
        boolean result = true;

        // 証明書一覧情報保持用フィールドを初期化
        mReminderEnabled = false;
        // Fresh lists replace the old ones before loading, so calling initSetting again does not
        // append the file's entries a second time. With no file, the controller starts empty with
        // the reminder off.
        mSignCertificateHistoryInfoList = new ArrayList<CertificateHistoryInfo>();
        mAuthCertificateHistoryInfoList = new ArrayList<CertificateHistoryInfo>();

        // 証明書更新時期通知履歴ファイルの存在確認
        if (this.isExists(context)) {
            // 証明書更新時期通知履歴ファイルから証明書情報を読み込み
            if (!this.loadFile(context)) {
                // loadFile fails when the lock is busy or an I/O error occurs. The early return
                // leaves mBaseDate unchanged (null on a first run), and any entries read before an
                // I/O error stay in the lists.
                result = false;
                JPKILog.getInstance()
                        .outputError(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                                "CertificateHistoryFileController::initSetting: loadFile Failed Return Value:"
                                        + result, null);
                JPKILog.getInstance().outputMethodInfo("CertificateHistoryFileController::initSetting: end");
                return result;
            }
        }

        // TimeZone時刻を現在時刻及び比較日時に設定
        mBaseDate = Calendar.getInstance(TimeZone.getTimeZone(TIMEZONE)).getTime();
        // Reaching here means no file existed or it loaded fully. mBaseDate now holds the current
        // instant; the zone only affects how a formatter later turns it into a day.
        JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                "CertificateHistoryFileController::initSetting: Return Value :" + String.valueOf(result));
        JPKILog.getInstance().outputMethodInfo("CertificateHistoryFileController::initSetting: end");
        return result;

    }

    /**
     * 証明書更新時期通知履歴ファイル読み込み 証明書更新時期通知履歴ファイルから、有効時期通知フラグ及び証明書更新時期通知履歴情報を読み込む。
     * 
     * @param context
     *            Activityコンテキスト
     * @return 処理実行結果
     */
    private boolean loadFile(Context context) {

        JPKILog.getInstance().outputMethodInfo("CertificateHistoryFileController::loadFile: start");
        // Stays false unless the lock is obtained and the whole file is read and closed without an
        // IOException, so a true return means the lists reflect the file.
        boolean result = false;
        // 排他ロック
        FileLock lockObj = this.execFileLock(context);

        // The lock is taken before the try so that the finally always releases it. execFileUnLock
        // does nothing for a null lock, which covers the busy case.
        try {
            // ロック有り
            if (lockObj == null) {
                // tryLock does not wait. If another holder has the lock, loading is abandoned at
                // once, and the flag and lists keep the state initSetting just reset.
                JPKILog.getInstance()
                        .outputError(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                                "CertificateHistoryFileController::loadFile: LockFile Already Locked", null);
            } else {
                // The same path, app-private directory "jpki" plus the history file name, is built
                // in isExists, createMinoVelFile and writeFile, so all four read and write one
                // file.
                File historyFile = new File(context.getDir(CERTIFICATE_HISTORY_FILE_DIR, Context.MODE_PRIVATE),
                        CERTIFICATE_HISTORY_FILE_NAME);
                JPKILog.getInstance()
                        .outputInfo(
                                JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                                "CertificateHistoryFileController::loadFile: historyFilePath :"
                                        + historyFile.getAbsolutePath());
                FileReader historyFileReader = new FileReader(historyFile);
                BufferedReader historyBuffer = new BufferedReader(historyFileReader);

                // The inner finally closes both readers even when readLine throws. The IOException
                // then still reaches the outer catch and the method returns false.
                try {
                    // 証明書履歴ファイルからデータを読み込み
                    String line;
                    // 01行目は通知機能フラグ
                    line = historyBuffer.readLine();
                    // A zero-length file counts as reminder disabled. Because line is null, the
                    // loop below does not run and the lists stay empty.
                    if (line == null) {
                        // 証明書更新時期通知履歴ファイルが空のためなにもしない
                        JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                                "CertificateHistoryFileController::loadFile: historyFile is Empty");
                        // 通知機能を無効にする
                        mReminderEnabled = false;
                    } else {
                        // Any first-line value other than "1" or "0" leaves the flag as it was,
                        // which after initSetting's reset is false.
                        JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                                "CertificateHistoryFileController::loadFile: historyFile Line 1 Value :" + line);
                        // 証明書更新時期通知機能の値をフィールドに設定
                        if (REMINDERENABLED_ENABLE.equals(line)) {
                            mReminderEnabled = true;
                        } else if (REMINDERENABLED_DISABLE.equals(line)) {
                            mReminderEnabled = false;
                        }
                    }
                    // Reads lines two onward until end of file. The break stops at end of file,
                    // and each bad line is only logged and skipped, so one bad line does not stop
                    // the rest from loading.
                    while (line != null) {
                        line = historyBuffer.readLine();
                        if (line == null) {
                            break;
                        }
                        JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                                "CertificateHistoryFileController::loadFile: historyFile Line 2 And More Value :" + line);
                        // 証明書更新時期通知履歴情報を読み込み
                        String[] fileHistoryInfoArray = line.split(HISTORY_INFO_SEP);
                        // 項目数4個の場合のみ読み出し
                        if (HISTORY_INFO_ITEM_COUNT == fileHistoryInfoArray.length) {
                            // String.split drops trailing empty strings, so a line whose last
                            // field is empty yields three parts and is rejected. A blank line
                            // yields one part and is rejected too. Fields that pass are stored as
                            // read, without historyInfoFormatCheck.
                            CertificateHistoryInfo historyInfo = new CertificateHistoryInfo();
                            historyInfo.setDcClass(fileHistoryInfoArray[0]);
                            historyInfo.setSerialNumber(fileHistoryInfoArray[1]);
                            historyInfo.setNotAfter(fileHistoryInfoArray[2]);
                            historyInfo.setOpenTime(fileHistoryInfoArray[3]);
                            // The class is compared exactly and case-sensitively. A four-field
                            // line with any other dcClass, such as "s", is read but placed in
                            // neither list, so the next writeFile leaves it out of the file.
                            if (DCCLASS_SIGN.equals(historyInfo.getDcClass())) {
                                // 署名用電子証明書の場合
                                if (MAX_SIZE_HISTORY_INFO_LIST > mSignCertificateHistoryInfoList.size()) {
                                    // Once a class already has ten entries, later lines of that
                                    // class are dropped in file order, so the first ten in the
                                    // file are kept and the next writeFile leaves the rest out.
                                    mSignCertificateHistoryInfoList.add(historyInfo);
                                }
                            } else if (DCCLASS_AUTH.equals(historyInfo.getDcClass())) {
                                // 利用者証明用電子証明書の場合
                                if (MAX_SIZE_HISTORY_INFO_LIST > mAuthCertificateHistoryInfoList.size()) {
                                    mAuthCertificateHistoryInfoList.add(historyInfo);
                                }
                            }
                        } else {
                            // 証明書更新時期通知履歴情報不正エラーのメッセージ生成
                            JPKIMobileException jpkiException = new JPKIMobileException(
                                    JPKIMobileException.JPKIMobileErrorType.INVALID_HISTORY_INFO,
                                    CLASS_ERR_CODE,
                                    15,
                                    JPKIBaseActivity.getCurrentActivity().getResources()
                                            .getString(R.string.invalid_updatereminder_history_info_msg));
                            // ログ出力
                            JPKILog.getInstance()
                                    .outputInfo(
                                            JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                                            "CertificateHistoryFileController::loadFile: item count="
                                                    + fileHistoryInfoArray.length);
                            // The exception is built only so that its error type, class code 24,
                            // detail code 15 and message get logged. It is never thrown, and
                            // loading goes on with the next line.
                            JPKILog.getInstance().outputError(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                                    "CertificateHistoryFileController::loadFile: invalid CertificateHistoryInfo", jpkiException);
                        }
                    }
                } finally {
                    // バッファクローズ
                    historyBuffer.close();
                    historyFileReader.close();
                }
                // Reached only after the loop ended and both readers closed cleanly, so result
                // becomes true only on a complete read.
                result = true;
            }

        } catch (FileNotFoundException fntException) {
            // FileNotFoundException is a subclass of IOException, so it has to be caught first to
            // get its own log message. It covers the file vanishing between isExists and the open.
            JPKILog.getInstance().outputError(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                    "CertificateHistoryFileController::loadFile: historyFileNotFound", fntException);
        } catch (IOException ioException) {
            JPKILog.getInstance().outputError(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                    "CertificateHistoryFileController::loadFile: IOERROR Occured", ioException);
        } finally {
            // ファイルロック解除
            this.execFileUnLock(lockObj);
        }
        // The return value feeds initSetting, which returns it unchanged when it is false.
        JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                "CertificateHistoryFileController::loadFile: Return Value :" + String.valueOf(result));
        JPKILog.getInstance().outputMethodInfo("CertificateHistoryFileController::loadFile: end");
        return result;

    }

    /**
     * 証明書更新時期通知履歴ファイル存在チェック 証明書更新時期通知履歴ファイルが存在するかチェックする。
     * 
     * @param context
     *            Activityコンテキスト
     * @return 処理実行結果 true:ファイルが存在する
     */
    public boolean isExists(Context context) {

        // Checks only whether the path exists, without taking the lock. Context.getDir creates the
        // "jpki" directory if it is absent, so even this check can create that directory.
        JPKILog.getInstance().outputMethodInfo("CertificateHistoryFileController::isExists: start");
        // 証明書更新時期通知履歴ファイルの存在確認
        File historyFile = new File(context.getDir(CERTIFICATE_HISTORY_FILE_DIR, Context.MODE_PRIVATE),
                CERTIFICATE_HISTORY_FILE_NAME);
        JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                "CertificateHistoryFileController::isExists: historyFilePath :" + historyFile.getAbsolutePath());
        // ファイル存在確認
        boolean isExistsResult = historyFile.exists();
        JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                "CertificateHistoryFileController::isExists: Return Value(isExists Result) :"
                        + String.valueOf(isExistsResult));
        JPKILog.getInstance().outputMethodInfo("CertificateHistoryFileController::isExists: end");
        return isExistsResult;

    }

    /**
     * 証明書更新時期通知履歴ファイル作成
     * 
     * @param context
     *            Activityコンテキスト
     * @return 処理実行結果 true:正常完了 / false:異常発生(ファイル書き込み失敗)
     */
    public synchronized boolean createMinoVelFile(Context context) {

        JPKILog.getInstance().outputMethodInfo("CertificateHistoryFileController::createMinoVelFile: start");
        // Returns false only when creating or writing the new file throws an IOException. An
        // existing file counts as success.
        boolean result = false;
        try {
            File historyFile = new File(context.getDir(CERTIFICATE_HISTORY_FILE_DIR, Context.MODE_PRIVATE),
                    CERTIFICATE_HISTORY_FILE_NAME);
            JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                    "CertificateHistoryFileController::createMinoVelFile: historyFilePath :"
                            + historyFile.getAbsolutePath());
            // An existing file is left untouched and result is still true. A new file gets only
            // the "0" flag line, which loadFile reads as reminder disabled with empty lists. No
            // file lock is taken here, unlike writeFile.
            if (!isExists(context)) {
                // FileWriter creates the file or truncates an existing one. The existence check
                // above is what keeps it from wiping existing history.
                FileWriter historyFileWriter = new FileWriter(historyFile);
                BufferedWriter historyBuffer = new BufferedWriter(historyFileWriter);

                // The finally closes the writers even when write or flush throws. The IOException
                // then reaches the catch and result stays false.
                try {
                    historyBuffer.write(REMINDERENABLED_DISABLE);
                    historyBuffer.newLine();

                    // 書き込みデータをフラッシュ
                    historyBuffer.flush();
                } finally {
                    // バッファクローズ
                    historyBuffer.close();
                    historyFileWriter.close();
                }
            }
            // In-memory state is not touched here. Only the file on disk is created.
            result = true;
        } catch (IOException ioException) {
            JPKILog.getInstance().outputError(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                    "CertificateHistoryFileController::createMinoVelFile: IOERROR Occured", ioException);
        }
        JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                "CertificateHistoryFileController::createMinoVelFile: Return Value :" + String.valueOf(result));
        JPKILog.getInstance().outputMethodInfo("CertificateHistoryFileController::createMinoVelFile: end");
        return result;
    }

    /**
     * 有効期限一覧取得 有効期限が基準日から引数月以内に収まる証明書一覧を取得する。
     * 
     * @param context
     *            Activityコンテキスト
     * @param baseDate
     *            基準日
     * @param month
     *            月
     * @return 有効期限一覧
     */
    public List<CertificateHistoryInfo> getNotAfterList(Context context, Date baseDate, int month) {

        JPKILog.getInstance().outputMethodInfo("CertificateHistoryFileController::getNotAfterList: start");
        // Builds a new list of sign matches followed by auth matches, using the same month window
        // for both. The elements are the stored objects themselves, so changing a returned entry
        // changes the controller's state and what writeFile later saves.
        List<CertificateHistoryInfo> sumList = new ArrayList<CertificateHistoryInfo>();

        // 署名用電子証明書一覧を取得
        List<CertificateHistoryInfo> signList = this.getNotAfterListFromTarget(context,
                mSignCertificateHistoryInfoList, baseDate, month);
        // 利用者証明用電子証明書一覧を取得
        List<CertificateHistoryInfo> authList = this.getNotAfterListFromTarget(context,
                mAuthCertificateHistoryInfoList, baseDate, month);

        sumList.addAll(signList);
        sumList.addAll(authList);

        JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                "CertificateHistoryFileController::getNotAfterList: Return Value :" + sumList.toString());
        JPKILog.getInstance().outputMethodInfo("CertificateHistoryFileController::getNotAfterList: end");

        return sumList;

    }

    /**
     * 有効期限一覧取得セット部 引数のsourceListから、有効期限の引数月前から有効期限までの間に基準日が含まれるCertificateHistoryInfoを抽出し、 返値のリストにセットする。
     * 
     * @param context
     *            Activityコンテキスト
     * @param sourceList
     *            証明書更新時期通知履歴情報リスト
     * @param baseDate
     *            基準日
     * @param month
     *            月
     * @return 抽出した証明書一覧
     */
    private List<CertificateHistoryInfo> getNotAfterListFromTarget(Context context,
            List<CertificateHistoryInfo> sourceList, Date baseDate, int month) {

        JPKILog.getInstance().outputMethodInfo("CertificateHistoryFileController::getNotAfterListFromTarget: start");
        // The Calendar uses the default time zone, as do the SimpleDateFormat instances below, so
        // every day boundary in this method follows the device's zone.
        Calendar cal = Calendar.getInstance();
        List<CertificateHistoryInfo> targetList = new ArrayList<CertificateHistoryInfo>();

        // The base date is formatted to yyyy-MM-dd and parsed back, which drops the time of day. A
        // base of 23:59 on some day becomes midnight of that day, comparable with notAfter values,
        // which also parse to midnight.
        SimpleDateFormat format = new SimpleDateFormat(FMTSTR_NOT_AFTER, java.util.Locale.JAPAN);
        // 基準日からコンバート
        String baseDateStr = format.format(baseDate);
        Date baseDate2 = null;
        try {
            // If this reparse fails, the outer catch is reached before any entry is examined and
            // the returned list is empty.
            baseDate2 = format.parse(baseDateStr);
            // An entry whose notAfter fails to parse is logged and skipped, and the scan goes on.
            for (CertificateHistoryInfo certInfo : sourceList) {
                // A new formatter is made for each entry, and the entry's stored notAfter string
                // is parsed as yyyy-MM-dd.
                SimpleDateFormat format2 = new SimpleDateFormat(FMTSTR_NOT_AFTER, java.util.Locale.JAPAN);
                String notAfterStr = certInfo.getNotAfter();
                Date notAfterDate;
                try {
                    notAfterDate = format2.parse(notAfterStr);
                } catch (ParseException parseException) {
                    JPKILog.getInstance().outputError(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                            "CertificateHistoryFileController::getNotAfterListFromTarget: Format Error", parseException);
                    continue;
                }
                // 証明書更新時期通知機能の基準期限
                cal.setTime(notAfterDate);
                // The window runs from month months before notAfter up to notAfter, both ends
                // inclusive. For example, notAfter on March 31 with month 3 gives December 31 of
                // the year before. Calendar clamps the day, so May 31 minus 3 months gives the
                // last day of February. Month 0 matches only the notAfter day, and a negative
                // month puts the start after notAfter, so nothing matches.
                cal.add(Calendar.MONTH, month * -1);
                // 有効期限の引数月前~有効期限
                if (((baseDate2.compareTo(cal.getTime())) >= 0) && (baseDate2.compareTo(notAfterDate)) <= 0) {
                    // 基準日が有効期限の引数月前から有効期限までの間
                    targetList.add(certInfo);
                }
            }
        } catch (ParseException parseException) {
            // Only the reparse of the formatted base date can land here. Per-entry parse errors
            // are handled inside the loop.
            JPKILog.getInstance().outputError(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                    "CertificateHistoryFileController::getNotAfterListFromTarget: Format Error", parseException);
        }

        // The list holds references to the stored entries, in the order of the source list.
        JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                "CertificateHistoryFileController::getNotAfterListFromTarget: Return Value :" + targetList.toString());
        JPKILog.getInstance().outputMethodInfo("CertificateHistoryFileController::getNotAfterListFromTarget: end");

        return targetList;

    }

    /**
     * 超過したリスト取得 有効期限が基準日を超過した証明書一覧を取得する。
     * 
     * @param context
     *            Activityコンテキスト
     * @param baseDate
     *            基準日
     * @return 基準日超過した証明書一覧
     */
    public List<CertificateHistoryInfo> getAfterList(Context context, Date baseDate) {

        JPKILog.getInstance().outputMethodInfo("CertificateHistoryFileController::getAfterList: start");
        // Sign entries come first, then auth entries, and the elements are the stored objects, not
        // copies. An entry whose notAfter equals the base day is not included here; with a month
        // of 0 or more, getNotAfterList returns it.
        List<CertificateHistoryInfo> sumList = new ArrayList<CertificateHistoryInfo>();

        // 署名用電子証明書一覧を取得
        List<CertificateHistoryInfo> signList = this.getAfterListFromTarget(context, mSignCertificateHistoryInfoList,
                baseDate);
        // 利用者証明用電子証明書一覧を取得
        List<CertificateHistoryInfo> authList = this.getAfterListFromTarget(context, mAuthCertificateHistoryInfoList,
                baseDate);

        sumList.addAll(signList);
        sumList.addAll(authList);

        JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                "CertificateHistoryFileController::getAfterList: Return Value :" + sumList.toString());
        JPKILog.getInstance().outputMethodInfo("CertificateHistoryFileController::getAfterList: end");

        return sumList;

    }

    /**
     * 超過したリスト取得セット部
     * 
     * @param context
     *            Activityコンテキスト
     * @param sourceList
     *            証明書更新時期通知履歴情報リスト(署名用・利用者証明用)
     * @param baseDate
     *            基準日
     * @return 基準日超過した証明書一覧(署名用・利用者証明用)
     */
    private List<CertificateHistoryInfo> getAfterListFromTarget(Context context,
            List<CertificateHistoryInfo> sourceList, Date baseDate) {

        JPKILog.getInstance().outputMethodInfo("CertificateHistoryFileController::getAfterListFromTarget: start");
        // Unlike getNotAfterListFromTarget, this method parses nothing. It compares strings
        // directly, so it also handles entries whose notAfter would not parse.
        List<CertificateHistoryInfo> targetList = new ArrayList<CertificateHistoryInfo>();
        for (CertificateHistoryInfo certInfo : sourceList) {
            SimpleDateFormat format = new SimpleDateFormat(FMTSTR_NOT_AFTER, java.util.Locale.JAPAN);
            // The base date is formatted to yyyy-MM-dd in the default zone and compared
            // lexicographically with the stored text. This orders days correctly only when both
            // are zero-padded yyyy-MM-dd. For example, base "…-04-01" against notAfter "…-03-31"
            // differs first at '4' versus '3', gives a positive result, and the entry is added.
            // Equal strings give 0 and are excluded.
            String notAfterStr = certInfo.getNotAfter();

            // 証明書更新時期通知機能の基準日時
            // 有効期限が基準日を超過
            if (format.format(baseDate).compareTo(notAfterStr) > 0) {
                // compareToが正の場合は、基準日の日時は有効期限より後=超過
                targetList.add(certInfo);
            }
        }

        // The returned list holds references to the stored entries, in source-list order.
        JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                "CertificateHistoryFileController::getAfterListFromTarget: Return Value :" + targetList.toString());
        JPKILog.getInstance().outputMethodInfo("CertificateHistoryFileController::getAfterListFromTarget: end");

        return targetList;

    }

    /**
     * 有効期間通知機能の通知フラグ更新 証明書更新時期通知機能の状態をstateの値に更新する。
     * 
     * @param context
     *            Activityコンテキスト
     * @param state
     *            ReminderEnabled状態値
     * @return 処理結果 true:正常完了 / false:異常発生(ファイル書き込み失敗)
     */
    public synchronized boolean updateReminderEnabled(Context context, boolean state) {

        JPKILog.getInstance().outputMethodInfo("CertificateHistoryFileController::updateReminderEnabled: start");
        // Memory is changed before the write. If writeFile fails because the lock is busy or an
        // I/O error occurs, the flag keeps the new state while the file keeps the old one, and
        // false is returned.
        boolean result = true;

        // 証明書更新時期通知機能の状態をメモリに設定
        mReminderEnabled = state;

        // ファイルに書き込み実施
        result = this.writeFile(context);

        JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                "CertificateHistoryFileController::updateReminderEnabled: Return Value :" + String.valueOf(result));
        JPKILog.getInstance().outputMethodInfo("CertificateHistoryFileController::updateReminderEnabled: end");

        return result;

    }

    /**
     * 証明書更新時期通知履歴情報保存
     * 
     * @param context
     *            Activityコンテキスト
     * @param certificateHistoryInfo
     *            格納する証明書情報
     * @return 処理結果 true:正常完了 / false:異常発生(ファイル書き込み失敗)
     * @throws JPKIMobileException
     *             入力項目整合性チェックエラー
     */
    public synchronized boolean saveMinoVel(Context context, CertificateHistoryInfo certificateHistoryInfo)
            throws JPKIMobileException {

        JPKILog.getInstance().outputMethodInfo("CertificateHistoryFileController::saveMinoVel: start");
        // The five-item check runs first and throws JPKIMobileException before any state changes
        // when the input is null or a field is malformed. Both branches below end in writeFile, so
        // the boolean reports only the file write.
        boolean result = true;

        // 保存情報の項目値チェック
        this.historyInfoFormatCheck(certificateHistoryInfo, new boolean[] { true, true, true, true, true });

        // 証明書更新時期通知履歴ファイル上に既に同一キーが存在する場合は処理を分岐
        if (this.existSameCertificateFile(context, certificateHistoryInfo.getDcClass(),
                certificateHistoryInfo.getSerialNumber())) {
            // 同一キーが存在する場合は、openTime項目の更新を行う

            result = this.updateCertificateHistoryOpenTime(context, certificateHistoryInfo.getDcClass(),
                    certificateHistoryInfo.getSerialNumber(), certificateHistoryInfo.getOpenTime());
        } else {
            // A key not found in its class list is inserted, which may evict the oldest entries of
            // that class when it already holds ten.
            result = this.insertCertificateHistory(context, certificateHistoryInfo);
        }

        JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                "CertificateHistoryFileController::saveMinoVel: Return Value :" + String.valueOf(result));
        JPKILog.getInstance().outputMethodInfo("CertificateHistoryFileController::saveMinoVel: end");
        return result;

    }

    /**
     * 証明書更新時期通知履歴情報の項目整合性チェック
     * 
     * @param obj
     *            証明書更新時期通知履歴情報
     * @param checkItem
     *            処理対象項目
     * @throws JPKIMobileException
     *             入力項目整合性チェックエラー
     */
    private void historyInfoFormatCheck(CertificateHistoryInfo obj, boolean[] checkItem) throws JPKIMobileException {

        // Checks run in order: object, dcClass, serialNumber, notAfter, openTime. The first
        // failure throws JPKIMobileException with class code 24 and a detail code from 1 to 14
        // that follows the order of the checks.
        JPKILog.getInstance().outputMethodInfo("CertificateHistoryFileController::historyInfoFormatCheck: start");

        // inputed check item
        final int IDX_ALL = 0;
        // These are positions in checkItem, so callers must pass an array of at least five
        // booleans. Each true entry turns on that group of checks.
        final int IDX_DCCLASS = 1;
        final int IDX_SERIALNUMBER = 2;
        final int IDX_NOTAFTER = 3;
        final int IDX_OPENTIME = 4;

        // object check
        if (checkItem[IDX_ALL] == true) {
            // This null check runs only when index 0 is true. Callers that pass false there, such
            // as deleteCertificateHistory, must supply a non-null object, because the getters
            // below are called on it.
            if (obj == null) {
                JPKILog.getInstance().outputMethodInfo(
                        "CertificateHistoryFileController::historyInfoFormatCheck: Abnormal end");
                throw new JPKIMobileException(JPKIMobileException.JPKIMobileErrorType.INVALID_HISTORY_INFO,
                        CLASS_ERR_CODE,
                        1,
                        JPKIBaseActivity
                                .getCurrentActivity()
                                .getResources()
                                .getString(
                                        R.string.exception_updatereminder_log_historyinfo_null));
            }
        }
        // dcClass check
        if (checkItem[IDX_DCCLASS] == true) {
            // dcClass is rejected when it is null (code 2), empty (code 3), or neither letter
            // (code 4).
            String dcClass = obj.getDcClass();
            if (dcClass == null) {
                JPKILog.getInstance().outputMethodInfo(
                        "CertificateHistoryFileController::historyInfoFormatCheck: Abnormal end");
                throw new JPKIMobileException(JPKIMobileException.JPKIMobileErrorType.INVALID_HISTORY_INFO,
                        CLASS_ERR_CODE, 2,
                        JPKIBaseActivity.getCurrentActivity().getResources()
                                .getString(R.string.exception_updatereminder_log_dcclass_null));
            }
            if (dcClass.isEmpty()) {
                JPKILog.getInstance().outputMethodInfo(
                        "CertificateHistoryFileController::historyInfoFormatCheck: Abnormal end");
                throw new JPKIMobileException(JPKIMobileException.JPKIMobileErrorType.INVALID_HISTORY_INFO,
                        CLASS_ERR_CODE, 3,
                        JPKIBaseActivity.getCurrentActivity().getResources()
                                .getString(R.string.exception_updatereminder_log_dcclass_empty));
            }
            // Both sides are lowercased with Locale.US, so "s" and "a" pass as well as "S" and
            // "A". Every later branch in this class compares the exact uppercase letters.
            if (!dcClass.toLowerCase(java.util.Locale.US).equals(DCCLASS_SIGN.toLowerCase(java.util.Locale.US))
                    && !dcClass.toLowerCase(java.util.Locale.US).equals(DCCLASS_AUTH.toLowerCase(java.util.Locale.US))) {
                JPKILog.getInstance().outputMethodInfo(
                        "CertificateHistoryFileController::historyInfoFormatCheck: Abnormal end");
                throw new JPKIMobileException(JPKIMobileException.JPKIMobileErrorType.INVALID_HISTORY_INFO,
                        CLASS_ERR_CODE, 4,
                        JPKIBaseActivity
                                .getCurrentActivity()
                                .getResources()
                                .getString(
                                        R.string.exception_updatereminder_log_dcclass_invalidformat));
            }
        }
        // serialnumber
        if (checkItem[IDX_SERIALNUMBER] == true) {
            // serialNumber is rejected when it is null (5), empty (6), not hex (7), or longer than
            // 80 characters (8).
            String serialNumber = obj.getSerialNumber();
            if (serialNumber == null) {
                JPKILog.getInstance().outputMethodInfo(
                        "CertificateHistoryFileController::historyInfoFormatCheck: Abnormal end");
                throw new JPKIMobileException(JPKIMobileException.JPKIMobileErrorType.INVALID_HISTORY_INFO,
                        CLASS_ERR_CODE, 5,
                        JPKIBaseActivity.getCurrentActivity().getResources()
                                .getString(R.string.exception_updatereminder_log_serialnumber_null));
            }
            if (serialNumber.isEmpty()) {
                JPKILog.getInstance().outputMethodInfo(
                        "CertificateHistoryFileController::historyInfoFormatCheck: Abnormal end");
                throw new JPKIMobileException(JPKIMobileException.JPKIMobileErrorType.INVALID_HISTORY_INFO,
                        CLASS_ERR_CODE, 6,
                        JPKIBaseActivity.getCurrentActivity().getResources()
                                .getString(R.string.exception_updatereminder_log_serialnumber_empty));
            }
            // The empty check above means isHexValueStr never sees an empty string, which it would
            // otherwise accept because its loop would not run.
            if (!this.isHexValueStr(serialNumber)) {
                JPKILog.getInstance().outputMethodInfo(
                        "CertificateHistoryFileController::historyInfoFormatCheck: Abnormal end");
                throw new JPKIMobileException(JPKIMobileException.JPKIMobileErrorType.INVALID_HISTORY_INFO,
                        CLASS_ERR_CODE, 7,
                        JPKIBaseActivity
                                .getCurrentActivity()
                                .getResources()
                                .getString(
                                        R.string.exception_updatereminder_log_serialnumber_invalidformat));
            }
            // The length limit is inclusive: 80 characters pass and 81 fail with code 8. Any mix
            // of upper- and lowercase hex counts the same.
            if (serialNumber.length() > MAX_LENGTH_SERIALNUMBER) {
                JPKILog.getInstance().outputMethodInfo(
                        "CertificateHistoryFileController::historyInfoFormatCheck: Abnormal end");
                throw new JPKIMobileException(JPKIMobileException.JPKIMobileErrorType.INVALID_HISTORY_INFO,
                        CLASS_ERR_CODE, 8,
                        JPKIBaseActivity
                                .getCurrentActivity()
                                .getResources()
                                .getString(
                                        R.string.exception_updatereminder_log_serialnumber_too_long));
            }
        }
        // notAfter
        if (checkItem[IDX_NOTAFTER] == true) {
            String notAfter = obj.getNotAfter();
            if (notAfter == null) {
                JPKILog.getInstance().outputMethodInfo(
                        "CertificateHistoryFileController::historyInfoFormatCheck: Abnormal end");
                throw new JPKIMobileException(JPKIMobileException.JPKIMobileErrorType.INVALID_HISTORY_INFO,
                        CLASS_ERR_CODE, 9,
                        JPKIBaseActivity.getCurrentActivity().getResources()
                                .getString(R.string.exception_updatereminder_log_notafter_null));
            }
            if (notAfter.isEmpty()) {
                JPKILog.getInstance().outputMethodInfo(
                        "CertificateHistoryFileController::historyInfoFormatCheck: Abnormal end");
                throw new JPKIMobileException(JPKIMobileException.JPKIMobileErrorType.INVALID_HISTORY_INFO,
                        CLASS_ERR_CODE, 10,
                        JPKIBaseActivity.getCurrentActivity().getResources()
                                .getString(R.string.exception_updatereminder_log_notafter_empty));
            }
            // SimpleDateFormat is lenient by default, and parse(String) needs only a leading
            // match. This therefore checks that the text begins with something parsable as
            // yyyy-MM-dd, and the parsed value is thrown away.
            SimpleDateFormat format = new SimpleDateFormat(FMTSTR_NOT_AFTER, java.util.Locale.JAPAN);
            try {
                format.parse(notAfter);
            } catch (ParseException e) {
                JPKILog.getInstance().outputMethodInfo(
                        "CertificateHistoryFileController::historyInfoFormatCheck: Abnormal end");
                throw new JPKIMobileException(JPKIMobileException.JPKIMobileErrorType.INVALID_HISTORY_INFO,
                        CLASS_ERR_CODE, 11,
                        JPKIBaseActivity
                                .getCurrentActivity()
                                .getResources()
                                .getString(
                                        R.string.exception_updatereminder_log_notafter_invalidformat));
            }
        }
        // openTime
        if (checkItem[IDX_OPENTIME] == true) {
            String openTime = obj.getOpenTime();
            if (openTime == null) {
                JPKILog.getInstance().outputMethodInfo(
                        "CertificateHistoryFileController::historyInfoFormatCheck: Abnormal end");
                throw new JPKIMobileException(JPKIMobileException.JPKIMobileErrorType.INVALID_HISTORY_INFO,
                        CLASS_ERR_CODE, 12,
                        JPKIBaseActivity.getCurrentActivity().getResources()
                                .getString(R.string.exception_updatereminder_log_opentime_null));
            }
            if (openTime.isEmpty()) {
                JPKILog.getInstance().outputMethodInfo(
                        "CertificateHistoryFileController::historyInfoFormatCheck: Abnormal end");
                throw new JPKIMobileException(JPKIMobileException.JPKIMobileErrorType.INVALID_HISTORY_INFO,
                        CLASS_ERR_CODE, 13,
                        JPKIBaseActivity.getCurrentActivity().getResources()
                                .getString(R.string.exception_updatereminder_log_opentime_empty));
            }
            // openTime must parse with yyyy-MM-dd HH:mm:ss, the same pattern
            // insertCertificateHistoryToTarget uses to find the oldest entry.
            SimpleDateFormat format = new SimpleDateFormat(FMTSTR_OPEN_TIME, java.util.Locale.JAPAN);
            try {
                format.parse(openTime);
            } catch (ParseException e) {
                JPKILog.getInstance().outputMethodInfo(
                        "CertificateHistoryFileController::historyInfoFormatCheck: Abnormal end");
                throw new JPKIMobileException(JPKIMobileException.JPKIMobileErrorType.INVALID_HISTORY_INFO,
                        CLASS_ERR_CODE, 14,
                        JPKIBaseActivity
                                .getCurrentActivity()
                                .getResources()
                                .getString(
                                        R.string.exception_updatereminder_log_opentime_invalidformat));
            }

        }
        // Reaching here means every enabled check passed. The object is not modified.
        JPKILog.getInstance().outputMethodInfo("CertificateHistoryFileController::historyInfoFormatCheck: end");
    }

    /**
     * serialnumberの整合性チェック
     * 
     * @param serial
     *            シリアル番号
     * @return 処理結果 true:チェックOK
     */
    private boolean isHexValueStr(String serial) {

        JPKILog.getInstance().outputMethodInfo("CertificateHistoryFileController::isHexValueStr: start");
        // Only these sixteen characters are accepted, after the input has been lowercased.
        final String HEXCHAR_BUFFER = "0123456789abcdef";
        // Lowercasing with Locale.US makes 'A' to 'F' acceptable without a locale-specific case
        // mapping. For example, "0A1f" becomes "0a1f" and passes, while "0x1F" fails at 'x'.
        serial = serial.toLowerCase(java.util.Locale.US);
        // check
        int len = serial.length();
        // Returns false at the first character not found in the hex set. Reaching the end of the
        // loop means every character is valid.
        for (int i = 0; i < len; i++) {
            if (HEXCHAR_BUFFER.indexOf(serial.charAt(i)) == -1) {
                JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                        "CertificateHistoryFileController::isHexValueStr: Return Value :false");
                JPKILog.getInstance().outputMethodInfo("CertificateHistoryFileController::isHexValueStr: end");
                return false;
            }
        }
        JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                "CertificateHistoryFileController::isHexValueStr: Return Value :true");
        JPKILog.getInstance().outputMethodInfo("CertificateHistoryFileController::isHexValueStr: end");
        return true;
    }

    /**
     * 同一証明書存在チェック 引数の証明書情報と同一の証明書が証明書更新時期通知履歴情報に保存されているかチェックする。
     * 
     * @param context
     *            Activityコンテキスト
     * @param dcClass
     *            証明書種別
     * @param serialNumber
     *            シリアル番号
     * @return 処理実行結果 true: 同一キーが存在した場合
     */
    private boolean existSameCertificateFile(Context context, String dcClass, String serialNumber) {

        // Picks the list to search by the exact class letter. saveMinoVel uses the result to
        // choose between updating openTime and inserting a new entry.
        JPKILog.getInstance().outputMethodInfo("CertificateHistoryFileController::existSameCertificateFile: start");
        // Stays true when dcClass is neither "S" nor "A" exactly. The format check lowercases
        // before comparing, so "s" or "a" reach here. saveMinoVel then takes the update path,
        // which matches no stored entry but still rewrites the file.
        boolean hasSameFile = true;
        // 証明書種別に応じてチェック対象リストの変更
        if (DCCLASS_SIGN.equals(dcClass)) {
            // dcClassが"S"の場合、署名用電子証明書一覧情報からチェック
            hasSameFile = this.existSameCertificateFileInTarget(context, dcClass, serialNumber,
                    mSignCertificateHistoryInfoList);
        } else if (DCCLASS_AUTH.equals(dcClass)) {
            // dcClassが"A"の場合、利用者証明用電子証明書一覧情報からチェック
            hasSameFile = this.existSameCertificateFileInTarget(context, dcClass, serialNumber,
                    mAuthCertificateHistoryInfoList);
        }
        // The logged value is what saveMinoVel branches on.
        JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                "CertificateHistoryFileController::existSameCertificateFile: Return Value :"
                        + String.valueOf(hasSameFile));
        JPKILog.getInstance().outputMethodInfo("CertificateHistoryFileController::existSameCertificateFile: end");

        return hasSameFile;

    }

    /**
     * 同一証明書存在チェック対象部分 引数の証明書が引数の証明書リストに存在するかチェックする。
     * 
     * @param context
     *            Activityコンテキスト
     * @param dcClass
     *            証明書種別
     * @param serialNumber
     *            シリアル番号
     * @param tergetList
     *            対象リスト
     * @return 処理実行結果 true: 同一キーが存在した場合
     */
    private boolean existSameCertificateFileInTarget(Context context, String dcClass, String serialNumber,
            List<CertificateHistoryInfo> tergetList) {

        JPKILog.getInstance().outputMethodInfo(
                "CertificateHistoryFileController::existSameCertificateFileInTarget: start");
        // Starts true and is returned at the first entry that matches both class and serial. The
        // match uses String.equals and is case-sensitive, so "0a" does not match a stored "0A",
        // and saveMinoVel would insert a second entry for it.
        boolean result = true;
        for (CertificateHistoryInfo fileHistoryInfoData : tergetList) {
            if (dcClass.equals(fileHistoryInfoData.getDcClass())) {
                if (serialNumber.equals(fileHistoryInfoData.getSerialNumber())) {
                    JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                            "CertificateHistoryFileController::existSameCertificateFileInTarget: Return Value :"
                                    + String.valueOf(true));
                    JPKILog.getInstance().outputMethodInfo(
                            "CertificateHistoryFileController::existSameCertificateFileInTarget: end");
                    return result;
                }
            }
        }
        // Reached when nothing matched, including when the list is empty.
        result = false;
        JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                "CertificateHistoryFileController::existSameCertificateFileInTarget: Return Value :"
                        + String.valueOf(result));
        JPKILog.getInstance().outputMethodInfo(
                "CertificateHistoryFileController::existSameCertificateFileInTarget: end");
        return result;

    }

    /**
     * 証明書更新時期通知履歴情報保存更新部
     * 
     * @param context
     *            Activityコンテキスト
     * @param dcClass
     *            証明書種別
     * @param serialNumber
     *            シリアル番号
     * @param openTime
     *            利用日時
     * @return 処理実行結果 true:処理完了 / false:証明書情報ファイルの更新失敗時
     */
    private boolean updateCertificateHistoryOpenTime(Context context, String dcClass, String serialNumber,
            String openTime) {

        JPKILog.getInstance().outputMethodInfo(
                "CertificateHistoryFileController::updateCertificateHistoryOpenTime: start");
        // Overwritten by writeFile, which runs whether or not any entry matched, so the file is
        // rewritten in every case.
        boolean result = true;
        // 証明書種別に応じてチェック対象リストの変更
        if (DCCLASS_SIGN.equals(dcClass)) {
            // dcClassが"S"の場合、署名用電子証明書一覧に更新
            this.updateCertificateHistoryOpenTimeToTarget(context, dcClass, serialNumber, openTime,
                    mSignCertificateHistoryInfoList);
        } else if (DCCLASS_AUTH.equals(dcClass)) {
            // dcClassが"A"の場合、利用者証明用電子証明書一覧に更新
            this.updateCertificateHistoryOpenTimeToTarget(context, dcClass, serialNumber, openTime,
                    mAuthCertificateHistoryInfoList);
        }

        // ファイルに書き込み実施
        result = this.writeFile(context);

        JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                "CertificateHistoryFileController::updateCertificateHistoryOpenTime: Return Value :" + result);
        JPKILog.getInstance().outputMethodInfo(
                "CertificateHistoryFileController::updateCertificateHistoryOpenTime: end");
        return result;

    }

    /**
     * 証明書更新時期通知履歴情報保存更新部分
     * 
     * @param context
     *            Activityコンテキスト
     * @param dcClass
     *            証明書種別
     * @param serialNumber
     *            シリアル番号
     * @param openTime
     *            利用日時
     * @param tergetList
     *            対象リスト
     */
    private void updateCertificateHistoryOpenTimeToTarget(Context context, String dcClass, String serialNumber,
            String openTime, List<CertificateHistoryInfo> tergetList) {

        // Every matching entry gets the new openTime, not just the first. On this path only
        // openTime changes; the notAfter of the incoming info is not stored.
        JPKILog.getInstance().outputMethodInfo(
                "CertificateHistoryFileController::updateCertificateHistoryOpenTimeToTarget: start");
        // 渡されたリスト内のデータを更新
        for (CertificateHistoryInfo fileHistoryInfoData : tergetList) {
            if (dcClass.equals(fileHistoryInfoData.getDcClass())) {
                if (serialNumber.equals(fileHistoryInfoData.getSerialNumber())) {
                    // The stored object is changed in place, so lists previously returned by the
                    // query methods show the new time too.
                    fileHistoryInfoData.setOpenTime(openTime);
                }
            }
        }

        JPKILog.getInstance().outputMethodInfo(
                "CertificateHistoryFileController::updateCertificateHistoryOpenTimeToTarget: end");
    }


    /**
     * 証明書更新時期通知履歴情報挿入
     * 
     * @param context
     *            Activityコンテキスト
     * @param certificateHistoryInfo
     *            挿入する証明書情報
     * @return 処理実行結果 true:処理完了 / false:証明書情報ファイルの挿入失敗時
     */
    private boolean insertCertificateHistory(Context context, CertificateHistoryInfo certificateHistoryInfo) {

        JPKILog.getInstance().outputMethodInfo(
                "CertificateHistoryFileController::insertCertificateHistory: start");
        // Overwritten by writeFile below, so the return reflects the write even if the insert step
        // did not add the entry.
        boolean result = true;

        // 証明書種別に応じてチェック対象リストの変更
        if (DCCLASS_SIGN.equals(certificateHistoryInfo.getDcClass())) {
            // dcClassが"S"の場合、署名用電子証明書一覧に挿入
            this.insertCertificateHistoryToTarget(context, certificateHistoryInfo,
                    mSignCertificateHistoryInfoList);
        } else if (DCCLASS_AUTH.equals(certificateHistoryInfo.getDcClass())) {
            // dcClassが"A"の場合、利用者証明用電子証明書一覧に挿入
            this.insertCertificateHistoryToTarget(context, certificateHistoryInfo,
                    mAuthCertificateHistoryInfoList);
        }

        // ファイルに書き込み実施
        result = this.writeFile(context);

        // A false value here means the file was not rewritten, although the in-memory list may
        // already hold the new entry.
        JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "CertificateHistoryFileController::insertCertificateHistory: Return Value :" + result);
        JPKILog.getInstance().outputMethodInfo("CertificateHistoryFileController::insertCertificateHistory: end");
        return result;
    }

    /**
     * 証明書更新時期通知履歴情報挿入部分
     * 
     * @param context
     *            Activityコンテキスト
     * @param certificateHistoryInfo
     *            挿入する証明書情報
     * @param tergetList
     *            対象リスト
     */
    private void insertCertificateHistoryToTarget(Context context,
            CertificateHistoryInfo certificateHistoryInfo, List<CertificateHistoryInfo> tergetList) {

        // Below ten entries the new one is simply appended. At ten, the entries with the earliest
        // openTime are removed first, then the new one is appended.
        JPKILog.getInstance().outputMethodInfo(
                "CertificateHistoryFileController::insertCertificateHistoryToTarget: start");
        // データ一覧が既に最大数に達している場合、一番古いデータ削除とデータ挿入
        if (tergetList.size() < MAX_SIZE_HISTORY_INFO_LIST) {
            // データ一覧が最大数未満の場合は、データ挿入
            tergetList.add(certificateHistoryInfo);
        } else {
            // データ一覧が既に最大数に達している場合、一番古いデータ削除とデータ挿入
            SimpleDateFormat format = new SimpleDateFormat(FMTSTR_OPEN_TIME, java.util.Locale.JAPAN);
            // Both formatters use the openTime pattern. One parses the seed entry, the other each
            // entry in the scan.
            SimpleDateFormat format2 = new SimpleDateFormat(FMTSTR_OPEN_TIME, java.util.Locale.JAPAN);
            try {
                // 最古日時の初期化
                Date max = format.parse(tergetList.get(0).getOpenTime());
                // Seeded with the first entry. max holds the earliest openTime seen so far, and
                // oldestRecordInfo the entry that has it.
                CertificateHistoryInfo oldestRecordInfo = tergetList.get(0);
                List<CertificateHistoryInfo> deletedList = new ArrayList<CertificateHistoryInfo>();
                Date target;
                // Only a strictly earlier time replaces the current pick, so among ties the first
                // one in list order is kept.
                for (CertificateHistoryInfo fileHistoryInfoData : tergetList) {
                    // 対象日時の取得
                    target = format2.parse(fileHistoryInfoData.getOpenTime());
                    // maxとtargetを比較
                    if (max.compareTo(target) > 0) {
                        // targetの方が古い場合は最古データとして保持
                        oldestRecordInfo = fileHistoryInfoData;
                        // The compare is greater than zero only when target is earlier than max,
                        // so max moves back in time.
                        max = target;
                    }
                }
                // 指定したopentimeの証明書履歴情報のみをtergetListから削除する
                for (CertificateHistoryInfo fileHistoryInfoData : tergetList) {
                    // Removes every entry whose openTime string equals the oldest one, not just
                    // one. If two entries share the earliest time, both go and the list drops from
                    // 10 to 8, then to 9 after the add.
                    if (oldestRecordInfo.getOpenTime().equals(fileHistoryInfoData.getOpenTime())) {
                        deletedList.add(fileHistoryInfoData);
                    }
                }
                // tergetListからdeletedListを一括削除
                tergetList.removeAll(deletedList);
                // The new entry goes at the end. writeFile keeps list order, so the newest entry
                // is written last within its class.
                tergetList.add(certificateHistoryInfo);
            } catch (ParseException parseException) {
                // Stored openTimes come from the file without validation. If any of them fails to
                // parse, the list is left as it was and the new entry is not added, yet the caller
                // still writes the file.
                JPKILog.getInstance().outputError(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                        "CertificateHistoryFileController::insertCertificateHistoryToTarget: Format Error OpenTime ",
                        parseException);
            }
        }

        JPKILog.getInstance().outputMethodInfo(
                "CertificateHistoryFileController::insertCertificateHistoryToTarget: end");

    }

    /**
     * 証明書更新時期通知履歴情報削除 指定されたキーリストを引数とし、証明書更新時期通知履歴情報から削除する。
     * 
     * @param context
     *            Activityコンテキスト
     * @param certificateInfoList
     *            証明書情報リスト
     * @return 処理実行結果 true:処理完了 / false:証明書情報ファイルの削除失敗時
     */
    public synchronized boolean deleteCertificateHistory(Context context,
            List<CertificateHistoryInfo> certificateInfoList) throws JPKIMobileException {

        JPKILog.getInstance().outputMethodInfo("CertificateHistoryFileController::deleteCertificateHistory: start");
        // Set only from writeFile, so it reports the file write and not whether anything was
        // removed.
        boolean result;

        // 項目値チェック実施
        boolean[] checkItems = new boolean[] { false, true, true, false, false };
        // Every element is checked for dcClass and serialNumber before any removal, so an invalid
        // element throws with memory unchanged. The list and its elements must be non-null,
        // because index 0 of checkItems is false.
        for (CertificateHistoryInfo chInfo : certificateInfoList) {
            this.historyInfoFormatCheck(chInfo, checkItems);
        }

        // Keys with no stored match are ignored. A lowercase class that passed the check matches
        // neither branch and removes nothing.
        for (CertificateHistoryInfo fileHistoryInfoData : certificateInfoList) {
            // 証明書種別に応じてチェック対象リストの変更
            if (DCCLASS_SIGN.equals(fileHistoryInfoData.getDcClass())) {
                // dcClassが"S"の場合、署名用電子証明書一覧から削除
                this.deleteCertificateHistoryToTarget(context, fileHistoryInfoData,
                        mSignCertificateHistoryInfoList);
            } else if (DCCLASS_AUTH.equals(fileHistoryInfoData.getDcClass())) {
                // dcClassが"A"の場合、利用者証明用電子証明書一覧から削除
                this.deleteCertificateHistoryToTarget(context, fileHistoryInfoData,
                        mAuthCertificateHistoryInfoList);
            }
        }
        // ファイルに書き込み実施
        result = this.writeFile(context);

        // The file is rewritten even when nothing was removed. If the write fails, the removals
        // stay in memory while the file keeps the old entries.
        JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                "CertificateHistoryFileController::deleteCertificateHistory: Return Value :" + result);
        JPKILog.getInstance().outputMethodInfo("CertificateHistoryFileController::deleteCertificateHistory: end");
        return result;
    }

    /**
     * 証明書更新時期通知履歴情報削除部分
     * 
     * @param context
     *            Activityコンテキスト
     * @param fileHistoryInfoData
     *            削除したい証明書情報
     * @param tergetList
     *            対象リスト
     */
    private void deleteCertificateHistoryToTarget(Context context, CertificateHistoryInfo fileHistoryInfoData,
            List<CertificateHistoryInfo> tergetList) {

        // Removes every entry matching both class and serial exactly (case-sensitive), so a serial
        // stored more than once is fully removed.
        JPKILog.getInstance().outputMethodInfo(
                "CertificateHistoryFileController::deleteCertificateHistoryToTarget: start");
        // 指定キーのデータをリストから削除
        List<CertificateHistoryInfo> deletedList = new ArrayList<CertificateHistoryInfo>();
        // Matches are gathered first and removed in one removeAll after the loop, because removing
        // inside the for-each would throw ConcurrentModificationException.
        for (CertificateHistoryInfo fileHistoryInfoTmp : tergetList) {
            if (fileHistoryInfoData.getDcClass().equals(fileHistoryInfoTmp.getDcClass())) {
                if (fileHistoryInfoData.getSerialNumber().equals(fileHistoryInfoTmp.getSerialNumber())) {
                    deletedList.add(fileHistoryInfoTmp);
                }
            }
        }
        // tergetListからdeletedListを一括削除
        tergetList.removeAll(deletedList);

        JPKILog.getInstance().outputMethodInfo(
                "CertificateHistoryFileController::deleteCertificateHistoryToTarget: end");
    }

    /**
     * ファイル書き込み メモリ上の情報を証明書更新時期通知履歴ファイルに書き込む。
     * 
     * @param context
     *            Activityコンテキスト
     * @return 処理実行結果 true:処理完了 / false:ファイル書き込み失敗時
     */
    private boolean writeFile(Context context) {

        JPKILog.getInstance().outputMethodInfo("CertificateHistoryFileController::writeFile: start");
        // Becomes true only after the lock is held and the file is fully written and closed.
        boolean result = false;
        // 排他ロック
        FileLock lockObj = this.execFileLock(context);

        try {
            // ロック有り
            if (lockObj == null) {
                // A busy lock means nothing is written and false is returned, while memory keeps
                // any change the caller already made.
                JPKILog.getInstance()
                        .outputError(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                                "CertificateHistoryFileController::writeFile: LockFile Already Locked", null);
            } else {
                File historyFile = new File(context.getDir(CERTIFICATE_HISTORY_FILE_DIR, Context.MODE_PRIVATE),
                        CERTIFICATE_HISTORY_FILE_NAME);
                JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                        "CertificateHistoryFileController::writeFile: historyFilePath :" + historyFile.getAbsolutePath());
                // FileWriter truncates the file, so every write rebuilds it from the current
                // memory state and nothing from the old file survives.
                FileWriter historyFileWriter = new FileWriter(historyFile);
                BufferedWriter historyBuffer = new BufferedWriter(historyFileWriter);

                try {
                    // メモリ上の情報を出力
                    // 1行目は通知機能を書き込み
                    String writeStr = REMINDERENABLED_DISABLE;
                    // true becomes "1" and false becomes "0", the two values loadFile recognises
                    // on the first line.
                    if (mReminderEnabled == true) {
                        writeStr = REMINDERENABLED_ENABLE;
                    }
                    historyBuffer.write(writeStr);
                    historyBuffer.newLine();
                    // 2行目以降が証明書更新時期通知履歴情報
                    // 署名用電子証明書
                    for (CertificateHistoryInfo fileHistoryInfoData : mSignCertificateHistoryInfoList) {
                        // Produces the four-field comma form that loadFile splits back, for
                        // example "S,0A1F,<notAfter>,<openTime>". The strings are inserted as they
                        // are.
                        String certificateHistoryInfoStr = MessageFormat.format("{0},{1},{2},{3}",
                                fileHistoryInfoData.getDcClass(), fileHistoryInfoData.getSerialNumber(),
                                fileHistoryInfoData.getNotAfter(), fileHistoryInfoData.getOpenTime());
                        historyBuffer.write(certificateHistoryInfoStr);
                        historyBuffer.newLine();
                    }
                    // 利用者証明用電子証明書
                    for (CertificateHistoryInfo fileHistoryInfoData : mAuthCertificateHistoryInfoList) {
                        // Auth entries follow sign entries. loadFile sorts lines by class anyway,
                        // so this order affects only the file's layout.
                        String certificateHistoryInfoStr = MessageFormat.format("{0},{1},{2},{3}",
                                fileHistoryInfoData.getDcClass(), fileHistoryInfoData.getSerialNumber(),
                                fileHistoryInfoData.getNotAfter(), fileHistoryInfoData.getOpenTime());
                        historyBuffer.write(certificateHistoryInfoStr);
                        historyBuffer.newLine();
                    }

                    // 書き込みデータをフラッシュ
                    historyBuffer.flush();
                } finally {
                    // バッファクローズ
                    historyBuffer.close();
                    historyFileWriter.close();
                }
                // Set only after flush and both closes succeeded.
                result = true;
            }

        } catch (FileNotFoundException fntException) {
            // Caught before IOException because it is a subclass. An open failure leaves result
            // false and the lock is still released in the finally.
            JPKILog.getInstance().outputError(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                    "CertificateHistoryFileController::writeFile: historyFileNotFound", fntException);
        } catch (IOException ioException) {
            JPKILog.getInstance().outputError(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                    "CertificateHistoryFileController::writeFile: IOERROR Occured", ioException);
        } finally {
            // ファイルロック解除
            this.execFileUnLock(lockObj);
        }
        JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                "CertificateHistoryFileController::writeFile: Return Value :" + String.valueOf(result));
        JPKILog.getInstance().outputMethodInfo("CertificateHistoryFileController::writeFile: end");
        return result;
    }

    /**
     * 証明書更新時期通知履歴情報表示用変換 証明書情報を引数とし、画面表示用の文字列配列に変換した値を返却する。
     * 
     * @param certificateHistoryInfo
     *            証明書情報
     * @return 変換後の文字列配列
     */
    public String[] convertDispInfo(CertificateHistoryInfo certificateHistoryInfo) {

        // Any JPKIMobileException raised inside the try, including from the check, makes the
        // method return four empty strings instead of throwing.
        JPKILog.getInstance().outputMethodInfo("CertificateHistoryFileController::convertDispInfo: start");
        // 返却用文字配列
        String[] cvtInfo = { "", "", "", "" };

        // The full five-item check runs first, so a null object or a malformed field ends up in
        // the catch below.
        try {

            // 引数チェック
            this.historyInfoFormatCheck(certificateHistoryInfo, new boolean[] { true, true, true, true, true });
            // Only the exact letters "S" and "A" are mapped to display text.
            String dcClass = null;
            if (DCCLASS_SIGN.equals(certificateHistoryInfo.getDcClass())) {
                // 証明種別が"S"の場合は、DISPLAY_STR_DCCLASS_SIGN("署名用")に変換
                dcClass = DISPLAY_STR_DCCLASS_SIGN;
            } else if (DCCLASS_AUTH.equals(certificateHistoryInfo.getDcClass())) {
                // 証明種別が"A"の場合は、DISPLAY_STR_DCCLASS_AUTH("利用者証明用")に変換
                dcClass = DISPLAY_STR_DCCLASS_AUTH;
            }
            // The serial is passed through unchanged. The hyphens are then stripped from notAfter,
            // turning yyyy-MM-dd into eight digits for JPKIMobileCommon.convertSeirekiToWarekiYMD.
            String serialNumber = certificateHistoryInfo.getSerialNumber();
            // X年Y月Z日フォーマットに変換
            String notAfter = JPKIMobileCommon.convertSeirekiToWarekiYMD(certificateHistoryInfo.getNotAfter()
                    .replace("-", ""));
            String openTime = certificateHistoryInfo.getOpenTime();

            // The order is class label, serial, converted notAfter, openTime, the same order as
            // the fields of a file line.
            cvtInfo = new String[] { dcClass, serialNumber, notAfter, openTime };
        } catch (JPKIMobileException e) {
            // 履歴情報エラーの場合は、デフォルト設定(空文字列)返却で処理継続
        }

        // When the check failed, cvtInfo still holds the four empty strings it was initialised
        // with.
        JPKILog.getInstance().outputInfo(
                JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                "CertificateHistoryFileController::convertDispInfo: Return Value :" + cvtInfo[0] + "," + cvtInfo[1]
                        + "," + cvtInfo[2] + "," + cvtInfo[3]);
        JPKILog.getInstance().outputMethodInfo("CertificateHistoryFileController::convertDispInfo: end");
        return cvtInfo;

    }

    /**
     * ファイル排他ロック実行
     * 
     * @param context
     *            Activityコンテキスト
     * @return 処理実行結果 lockオブジェクト
     */
    private FileLock execFileLock(Context context) {

        JPKILog.getInstance().outputMethodInfo("CertificateHistoryFileController::execFileLock: start");
        // Stays null on any failure. Callers treat null as "lock busy" and skip their file
        // operation.
        FileLock lockObj = null;

        try {
            // The lock file is separate from the history file, so the lock can be held while
            // writeFile truncates and rewrites the history file.
            File lockFile = new File(context.getDir(CERTIFICATE_HISTORY_FILE_DIR, Context.MODE_PRIVATE),
                    LOCKFILE_NAME);
            // Opening the stream creates or truncates the lock file. Its contents are never read;
            // only the lock on it matters.
            FileOutputStream lockFileOs = new FileOutputStream(lockFile);
            try {
                // tryLock returns immediately, giving null when another program holds an
                // overlapping lock, and asks for an exclusive lock on the whole file.
                lockObj = lockFileOs.getChannel().tryLock();
            } finally {
                // On success the stream stays open, because closing it would close the channel and
                // release the lock. execFileUnLock closes the channel later.
                if (lockObj == null) {
                    lockFileOs.close();
                }
            }
            // ロックファイルが存在しない場合やファイルロック失敗の場合
        } catch (FileNotFoundException fntException) {
            // An open failure is only logged, and the method returns null.
            JPKILog.getInstance().outputError(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                    "CertificateHistoryFileController::execFileLock: LockFile Not Exists", fntException);
        } catch (IOException ioException) {
            // ファイルロックに失敗する場合
            JPKILog.getInstance().outputError(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                    "CertificateHistoryFileController::execFileLock: IOERROR Occured FileLock", ioException);
        }

        JPKILog.getInstance().outputMethodInfo("CertificateHistoryFileController::execFileLock: end");
        // The returned lock keeps its channel open until it is passed to execFileUnLock.
        return lockObj;

    }

    /**
     * ファイル排他ロックを解除する
     * 
     * @param lockObj
     *            ロックオブジェクト
     */
    private void execFileUnLock(FileLock lockObj) {

        JPKILog.getInstance().outputMethodInfo("CertificateHistoryFileController::execFileUnLock: start");
        // Any IOException from release or close is only logged, so callers never see an unlock
        // failure.
        try {
            // 排他ロックあり
            if (null != lockObj) {

                // ロック解除
                lockObj.release();
                // FileChannelクローズ
                FileChannel lockFileChannel = lockObj.channel();
                {
                    // The channel is closed after release so that the stream opened in
                    // execFileLock does not stay open after each file operation.
                    if (null != lockFileChannel) {
                        lockFileChannel.close();
                    }
                }
            }
        } catch (IOException ioException) {
            // ファイルロック解除に失敗する場合
            JPKILog.getInstance().outputError(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                    "CertificateHistoryFileController::execFileUnLock: IOERROR Occured FileUnLock", ioException);
        }
        JPKILog.getInstance().outputMethodInfo("CertificateHistoryFileController::execFileUnLock: end");
    }

    // ↓↓↓プロパティ取得/セット 設定値情報値情報↓↓↓
    // 証明書更新時期通知機能有効フラグ
    public boolean getReminderEnabled() {

        // Reads memory only, which reflects the file as of the last load or successful write.
        return this.mReminderEnabled;

    }

    public void setReminderEnabled(boolean reminderEnabled) {

        // Changes memory only. Unlike updateReminderEnabled it writes nothing, so the value
        // reaches the file only at the next writeFile.
        this.mReminderEnabled = reminderEnabled;

    }

    // 基準日
    public Date getBaseDate() {

        // Returns null until initSetting gets past loading or setBaseDate has been called.
        return this.mBaseDate;

    }

    public void setBaseDate(Date baseDate) {

        // Any later initSetting that gets past loading replaces this value with the current
        // instant.
        this.mBaseDate = baseDate;

    }
}
