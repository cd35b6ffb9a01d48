/*
 * Keeps a bounded history of certificate records in an app-private text file and in two in-memory
 * lists split by type "S" and "A", all held by one shared instance. initialize clears the flag and
 * both lists and reloads them from the file. Each mutator (insertHistory, updateOpenTime,
 * setReminderEnabled, deleteHistory) changes the lists first and then rewrites the whole file with
 * saveToFile. Reads and writes both take an exclusive lock on a separate lock file, and return
 * false at once if they cannot get it. Static helpers do the per-list work, the field checks run
 * before deletion, and the selection of records near or past their notAfter date.
 */
package app.minovel;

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
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

import jp.go.pelvevo.mobile.certview.ElviRioUserCertActivity;
import app.log.JpkiProgressDialog;
import app.nfc.JpkiUtil;
import app.ui.JpkiBaseActivity;
import app.ui.JpkiException;
import jp.go.pelvevo.mobile.R;

public final class CertificateHistoryFileController {

    /**
     * Name of the history file inside the app-private directory "jpki". Its first line is the
     * reminder flag and each later line holds one record.
     */
    private static final String HISTORY_FILE_NAME = "jpki.dc_list";
    /**
     * Separate file used only for locking. Its content is never read, and opening it to take the
     * lock empties it.
     */
    private static final String LOCK_FILE_NAME = "file_lock.lock";
    /**
     * Cap for each type's list. On load, lines past the cap are dropped; on insert, the records
     * with the earliest openTime make room.
     */
    private static final int MAX_HISTORY_SIZE = 10;

    /**
     * Shared instance. The flag and history lists below belong to it, so every caller sees the
     * same state.
     */
    public static final CertificateHistoryFileController instance = new CertificateHistoryFileController();

    /**
     * Set to the current instant only when initialize succeeds; a failed load leaves the earlier
     * value.
     */
    public Date lastInitTime = null;

    /**
     * Saved to the file's first line as "1" or "0".
     */
    public boolean reminderEnabled = false;
    /**
     * Holds only MinoVelItem records of type "S". aHistory holds those of type "A".
     */
    public ArrayList sHistory = new ArrayList();
    public ArrayList aHistory = new ArrayList();

    /**
     * Resets the flag and replaces both lists before loading, so records from an earlier load
     * never remain. A missing history file is not an error: the lists stay empty and true is
     * returned. If loading fails, false is returned, lastInitTime is not updated, and the lists
     * may hold the records read before the failure.
     */
    public final boolean initialize(Context ctxt) {
        JpkiProgressDialog.getInstance().logVerbose("CertificateHistoryFileController::initSetting: start");

        this.reminderEnabled = false;
        this.sHistory = new ArrayList();
        this.aHistory = new ArrayList();

        // Checked before loadFile because a missing file would otherwise end as a
        // FileNotFoundException and a false result there.
        if (historyFileExists(ctxt)) {
            boolean result = loadFile(ctxt);

            if (!result) {
                JpkiProgressDialog.getInstance().logError("CertificateHistoryFileController::initSetting: loadFile Failed Return Value:false", null);
                JpkiProgressDialog.getInstance().logVerbose("CertificateHistoryFileController::initSetting: end");
                return false;
            }
        }

        // Calendar.getTime gives the current instant; the Tokyo zone affects only calendar fields,
        // not the stored Date.
        Calendar date = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"));

        this.lastInitTime = date.getTime();

        JpkiUtil.logWithLevel(3, "CertificateHistoryFileController::initSetting: Return Value :true", "CertificateHistoryFileController::initSetting: end");
        return true;
    }

    /**
     * Rewrites the whole history file from memory: the flag line first, then all S records, then
     * all A records, each in list order. Returns false without touching the file when the lock
     * cannot be taken, and false after an I/O error. The finally block releases the lock in every
     * case.
     */
    public final boolean saveToFile(Context context) {

        boolean result = false;
        JpkiProgressDialog logger = JpkiProgressDialog.getInstance();
        logger.logVerbose("CertificateHistoryFileController::writeFile: start");
        FileLock lock = acquireFileLock(context);
        try {
            if (lock == null) {
                logger.logError("CertificateHistoryFileController::writeFile: LockFile Already Locked", null);

            } else {
                // Same directory and name as historyFileExists and loadFile use; all three must
                // agree for a saved file to be found again.
                File dir = context.getDir("jpki", Context.MODE_PRIVATE);
                File file = new File(dir, HISTORY_FILE_NAME);
                logger.logInfo("CertificateHistoryFileController::writeFile: historyFilePath :" + file.getAbsolutePath(), 3);

                // FileWriter opened this way truncates the existing file, so every save replaces
                // the previous content entirely.
                FileWriter fstream = new FileWriter(file);
                BufferedWriter out = new BufferedWriter(fstream);

                try {
                    String flagReminder = this.reminderEnabled ? "1" : "0";
                    out.write(flagReminder);
                    out.newLine();

                    MinoVelItem sfmt;
                    // The loop's update step writes the line break, so every record line ends with
                    // a newline, the last one included. On load, readLine does not turn that final
                    // break into an extra record.
                    for (Iterator itemS = this.sHistory.iterator(); itemS.hasNext(); out.newLine()) {
                        sfmt = (MinoVelItem) itemS.next();
                        // Fields are joined with commas and nothing is escaped, so a field that
                        // contains a comma splits into more than four parts and loadFile skips the
                        // line.
                        out.write(MessageFormat.format("{0},{1},{2},{3}", sfmt.type, sfmt.fingerprint, sfmt.notAfter, sfmt.openTime));
                    }

                    // A records follow all S records. loadFile sorts lines back into lists by
                    // their type field, not by their position.
                    for (Iterator itemA = this.aHistory.iterator(); itemA.hasNext(); out.newLine()) {
                        sfmt = (MinoVelItem) itemA.next();
                        out.write(MessageFormat.format("{0},{1},{2},{3}", sfmt.type, sfmt.fingerprint, sfmt.notAfter, sfmt.openTime));
                    }

                    out.flush();
                } finally {
                    // Closing the buffered writer also closes fstream, so the second close has no
                    // further effect.
                    out.close();
                    fstream.close();
                }
                result = true;
            }
        } catch (FileNotFoundException e) {
            logger.logError("CertificateHistoryFileController::writeFile: historyFileNotFound", e);

        } catch (IOException e) {
            logger.logError("CertificateHistoryFileController::writeFile: IOERROR Occured", e);

        } finally {
            // Runs even when the lock is null, because releaseFileLock ignores null.
            releaseFileLock(lock);
        }

        JpkiUtil.logBoolAndMessage("CertificateHistoryFileController::writeFile: Return Value :", result, logger, 3, "CertificateHistoryFileController::writeFile: end");

        return result;
    }

    /**
     * Only tests for existence and takes no lock. Context.getDir creates the "jpki" directory if
     * it is absent.
     */
    public static boolean historyFileExists(Context context) {
        JpkiProgressDialog logger = JpkiProgressDialog.getInstance();
        logger.logVerbose("CertificateHistoryFileController::isExists: start");
        File dir = context.getDir("jpki", Context.MODE_PRIVATE);
        File file = new File(dir, HISTORY_FILE_NAME);
        logger.logInfo("CertificateHistoryFileController::isExists: historyFilePath :" + file.getAbsolutePath(), 3);

        boolean exists = file.exists();

        JpkiUtil.logBoolAndMessage("CertificateHistoryFileController::isExists: Return Value(isExists Result) :", exists, logger, 3, "CertificateHistoryFileController::isExists: end");
        return exists;
    }

    /**
     * Opens the lock file, creating or truncating it, and asks for an exclusive lock without
     * waiting. Returns the lock on success, or null if another holder has it or the file cannot be
     * opened. On null the stream is closed here. On success it stays open until releaseFileLock
     * closes the lock's channel.
     */
    public static FileLock acquireFileLock(Context context) {
        JpkiProgressDialog logger = JpkiProgressDialog.getInstance();
        logger.logVerbose("CertificateHistoryFileController::execFileLock: start");
        FileLock lock = null;
        FileOutputStream os = null;

        try {
            File dir = context.getDir("jpki", Context.MODE_PRIVATE);
            File file = new File(dir, LOCK_FILE_NAME);

            os = new FileOutputStream(file);
            FileChannel channel = os.getChannel();
            // tryLock returns null at once, instead of blocking, when another program holds an
            // overlapping lock.
            lock = channel.tryLock();
        } catch (FileNotFoundException e) {
            logger.logError("CertificateHistoryFileController::execFileLock: LockFile Not Exists", e);
        } catch (IOException e) {
            logger.logError("CertificateHistoryFileController::execFileLock: IOERROR Occured FileLock", e);
        }

        // Without a lock nothing else would close this stream, so it is closed here to free the
        // file descriptor.
        if (lock == null && os != null) {
            try {
                os.close();
            } catch (IOException e) {
                logger.logError("CertificateHistoryFileController::execFileLock: IOERROR Occured FileLock", e);
            }
        }

        logger.logVerbose("CertificateHistoryFileController::execFileLock: end");
        return lock;
    }

    /**
     * Releases the lock and closes its channel, which also closes the stream opened in
     * acquireFileLock. A null lock, as returned when locking fails, is ignored.
     */
    public static void releaseFileLock(FileLock lock) {
        JpkiProgressDialog logger = JpkiProgressDialog.getInstance();
        logger.logVerbose("CertificateHistoryFileController::execFileUnLock: start");
        if (lock != null) {
            try {
                lock.release();
                FileChannel channel = lock.channel();
                if (channel != null) {
                    channel.close();
                }
            } catch (IOException e) {
                logger.logError("CertificateHistoryFileController::execFileUnLock: IOERROR Occured FileUnLock", e);
            }
        }

        logger.logVerbose("CertificateHistoryFileController::execFileUnLock: end");
    }

    /**
     * Reads the history file under the lock into the flag and lists that initialize has just
     * emptied. Returns true once the file has been read to the end, even if some lines were
     * skipped. Returns false when the lock is busy, the file cannot be opened, or a read fails.
     */
    private boolean loadFile(Context context) {
        boolean result = false;
        JpkiProgressDialog logger = JpkiProgressDialog.getInstance();
        logger.logVerbose("CertificateHistoryFileController::loadFile: start");
        FileLock lock = acquireFileLock(context);
        try {
            if (lock == null) {
                logger.logError("CertificateHistoryFileController::loadFile: LockFile Already Locked", null);

            } else {
                File dir = context.getDir("jpki", Context.MODE_PRIVATE);
                File file = new File(dir, HISTORY_FILE_NAME);
                logger.logInfo("CertificateHistoryFileController::loadFile: historyFilePath :" + file.getAbsolutePath(), 3);

                FileReader fstream = new FileReader(file);
                BufferedReader in = new BufferedReader(fstream);

                try {
                    // The first line holds the reminder flag
                    String csv;
                    // An empty file has no flag line and no records, so the flag stays false.
                    if ((csv = in.readLine()) == null) {
                        logger.logInfo("CertificateHistoryFileController::loadFile: historyFile is Empty", 3);
                        this.reminderEnabled = false;
                    } else {
                        logger.logInfo("CertificateHistoryFileController::loadFile: historyFile Line 1 Value :" + csv, 3);
                        // Any first-line value other than "1" or "0" leaves the flag unchanged,
                        // which is false after initialize.
                        if ("1".equals(csv)) {
                            this.reminderEnabled = true;
                        } else if ("0".equals(csv)) {
                            this.reminderEnabled = false;
                        }
                    }

                    // Each following line is "type,fingerprint,notAfter,openTime"
                    while ((csv = in.readLine()) != null) {
                        logger.logInfo("CertificateHistoryFileController::loadFile: historyFile Line 2 And More Value :" + csv, 3);
                        // String.split drops trailing empty parts. So "S,0a1f,d,t" gives four
                        // parts and loads, "S,0a1f,d," gives three and is skipped, and a line with
                        // an extra comma gives five and is skipped too.
                        String[] strary = csv.split(",");
                        if (strary.length != 4) {
                            // The exception is built only to be logged and is never thrown, so
                            // loading goes on with the next line.
                            JpkiException jex = new JpkiException(17, 24, 15, JpkiBaseActivity.currentActivity.getResources().getString(R.string.invalid_updatereminder_history_info_msg));
                            logger.logInfo("CertificateHistoryFileController::loadFile: item count=" + strary.length, 3);
                            logger.logError("CertificateHistoryFileController::loadFile: invalid CertificateHistoryInfo", jex);
                        } else {
                            MinoVelItem csstr = new MinoVelItem();
                            csstr.type = strary[0];
                            csstr.fingerprint = strary[1];
                            csstr.notAfter = strary[2];
                            csstr.openTime = strary[3];
                            // Only the first ten records of each type, in file order, are kept.
                            // Later records and records of any other type are dropped without a
                            // log entry. No field is checked for format here.
                            if ("S".equals(csstr.type)) {
                                if (this.sHistory.size() < MAX_HISTORY_SIZE) {
                                    this.sHistory.add(csstr);
                                }
                            } else if ("A".equals(csstr.type) && this.aHistory.size() < MAX_HISTORY_SIZE) {
                                this.aHistory.add(csstr);
                            }
                        }
                    }
                } finally {
                    in.close();
                    fstream.close();
                }
                result = true;
            }
        } catch (FileNotFoundException e) {
            logger.logError("CertificateHistoryFileController::loadFile: historyFileNotFound", e);
            result = false;

        } catch (IOException e) {
            logger.logError("CertificateHistoryFileController::loadFile: IOERROR Occured", e);
            result = false;

        } finally {
            releaseFileLock(lock);
        }

        JpkiUtil.logBoolAndMessage("CertificateHistoryFileController::loadFile: Return Value :", result, logger, 3, "CertificateHistoryFileController::loadFile: end");

        return result;
    }

    /**
     * Adds the record to the list for its type, then rewrites the file. No duplicate check is done
     * here; existsSameCertificate answers that. A type other than "S" or "A" adds nothing but
     * still rewrites the file. If saveToFile fails, the in-memory list keeps the new record, so
     * memory and file differ until the next successful save.
     */
    public final boolean insertHistory(ElviRioUserCertActivity ctxt, MinoVelItem addItem) {
        JpkiProgressDialog.getInstance().logVerbose("CertificateHistoryFileController::insertCertificateHistory: start");

        if ("S".equals(addItem.type)) {
            insertHistoryEntry(addItem, this.sHistory);
        } else if ("A".equals(addItem.type)) {
            insertHistoryEntry(addItem, this.aHistory);
        }

        boolean result = saveToFile(ctxt);
        JpkiUtil.logBoolAndMessage("CertificateHistoryFileController::insertCertificateHistory: Return Value :", result, JpkiProgressDialog.getInstance(), 3, "CertificateHistoryFileController::insertCertificateHistory: end");
        return result;
    }

    /**
     * Appends while the list holds fewer than ten records. At ten, it finds the earliest openTime,
     * removes every record whose openTime string equals that one, then appends the new record.
     * Example: ten records in which two share the earliest time lose both, leaving nine after the
     * append. If any openTime fails to parse, nothing is removed and the new record is not added.
     */
    public static void insertHistoryEntry(MinoVelItem item, ArrayList targetList) {
        JpkiProgressDialog logger = JpkiProgressDialog.getInstance();
        logger.logVerbose("CertificateHistoryFileController::insertCertificateHistoryToTarget: start");

        if (targetList.size() < MAX_HISTORY_SIZE) {
            targetList.add(item);
        } else {
            // The list is full: drop the entries with the oldest open time
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPAN);
            SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPAN);

            try {
                Date minDate = sdf.parse(((MinoVelItem) targetList.get(0)).openTime);
                MinoVelItem minItem = (MinoVelItem) targetList.get(0);
                ArrayList<MinoVelItem> deleteItemList = new ArrayList<>();

                for (Object o : targetList) {
                    MinoVelItem targetItem = (MinoVelItem) o;
                    Date targetDate = sdf2.parse(targetItem.openTime);
                    // Only a strictly earlier date replaces the minimum, so on ties the first such
                    // record in list order is kept as minItem.
                    if (minDate.compareTo(targetDate) > 0) {
                        minDate = targetDate;
                        minItem = targetItem;
                    }
                }
                for (Object o : targetList) {
                    MinoVelItem targetItem = (MinoVelItem) o;
                    // Records are matched by exact string, not by parsed Date, so two different
                    // spellings of the same instant count as different.
                    if (minItem.openTime.equals(targetItem.openTime)) {
                        deleteItemList.add(targetItem);
                    }
                }
                // The removals are collected first and applied here, because removing inside the
                // for-each loop would throw ConcurrentModificationException.
                targetList.removeAll(deleteItemList);
                targetList.add(item);
            } catch (ParseException e) {
                logger.logError("CertificateHistoryFileController::insertCertificateHistoryToTarget: Format Error OpenTime ", e);
            }

        }

        logger.logVerbose("CertificateHistoryFileController::insertCertificateHistoryToTarget: end");
    }

    /**
     * Sets openTime on every record of the given type whose fingerprint matches, then rewrites the
     * file whether or not any record matched. The new openTime is stored as given, without a
     * format check; insertHistoryEntry parses it later once the list is full.
     */
    public final boolean updateOpenTime(ElviRioUserCertActivity ctxt, String type, String fingerprint, String openTime) {
        JpkiProgressDialog.getInstance().logVerbose("CertificateHistoryFileController::updateCertificateHistoryOpenTime: start");

        if ("S".equals(type)) {
            setOpenTimeInList(type, fingerprint, openTime, this.sHistory);
        } else if ("A".equals(type)) {
            setOpenTimeInList(type, fingerprint, openTime, this.aHistory);
        }

        boolean result = saveToFile(ctxt);
        JpkiUtil.logBoolAndMessage("CertificateHistoryFileController::updateCertificateHistoryOpenTime: Return Value :", result, JpkiProgressDialog.getInstance(), 3, "CertificateHistoryFileController::updateCertificateHistoryOpenTime: end");
        return result;
    }

    /**
     * Updates every match, not just the first, so duplicates end with the same openTime. type and
     * fingerprint must be non-null, since equals is called on them.
     */
    public static void setOpenTimeInList(String type, String fingerprint, String openTime, ArrayList targetList) {
        JpkiProgressDialog.getInstance().logVerbose("CertificateHistoryFileController::updateCertificateHistoryOpenTimeToTarget: start");

        for (Iterator it = targetList.iterator(); it.hasNext(); ) {
            MinoVelItem targetItem = (MinoVelItem) it.next();
            if (type.equals(targetItem.type) && fingerprint.equals(targetItem.fingerprint)) {
                targetItem.openTime = openTime;
            }
        }

        JpkiProgressDialog.getInstance().logVerbose("CertificateHistoryFileController::updateCertificateHistoryOpenTimeToTarget: end");
    }

    /**
     * Synchronized on the instance, like deleteHistory; the other mutators are not. The flag
     * changes in memory before the save, so it stays changed even when false is returned.
     */
    public final synchronized boolean setReminderEnabled(Context context, boolean enabled) {
        JpkiProgressDialog.getInstance().logVerbose("CertificateHistoryFileController::updateReminderEnabled: start");
        this.reminderEnabled = enabled;
        boolean result = saveToFile(context);
        JpkiProgressDialog.getInstance().logInfo("CertificateHistoryFileController::updateReminderEnabled: Return Value :" + result, 3);
        JpkiProgressDialog.getInstance().logVerbose("CertificateHistoryFileController::updateReminderEnabled: end");
        return result;
    }

    /**
     * Searches the list for the given type for a record with the same fingerprint. Any type other
     * than "S" or "A" returns true, the same answer as a match.
     */
    public final boolean existsSameCertificate(String certType, String hexVal) {
        JpkiProgressDialog.getInstance().logVerbose("CertificateHistoryFileController::existSameCertificateFile: start");
        boolean result;
        if ("S".equals(certType)) {
            result = containsSameCertificate(certType, hexVal, this.sHistory);
        } else if ("A".equals(certType)) {
            result = containsSameCertificate(certType, hexVal, this.aHistory);
        } else {
            result = true;
        }

        JpkiUtil.logBoolAndMessage("CertificateHistoryFileController::existSameCertificateFile: Return Value :", result, JpkiProgressDialog.getInstance(), 3, "CertificateHistoryFileController::existSameCertificateFile: end");
        return result;
    }

    /**
     * Linear scan that returns at the first match; an empty list gives false. Both arguments must
     * be non-null, because equals is called on them.
     */
    public static boolean containsSameCertificate(String certType, String fingerprint, ArrayList targetList) {
        JpkiProgressDialog logger = JpkiProgressDialog.getInstance();
        logger.logVerbose("CertificateHistoryFileController::existSameCertificateFileInTarget: start");

        boolean result = false;
        Iterator it = targetList.iterator();

        while (it.hasNext()) {
            MinoVelItem targetItem = (MinoVelItem) it.next();
            if (certType.equals(targetItem.type) && fingerprint.equals(targetItem.fingerprint)) {
                result = true;
                JpkiUtil.logWithLevel(3, "CertificateHistoryFileController::existSameCertificateFileInTarget: Return Value :true", "CertificateHistoryFileController::existSameCertificateFileInTarget: end");
                return result;
            }
        }

        JpkiUtil.logWithLevel(3, "CertificateHistoryFileController::existSameCertificateFileInTarget: Return Value :false", "CertificateHistoryFileController::existSameCertificateFileInTarget: end");
        return result;
    }

    /**
     * Validates every item before removing any, so a JpkiException from one invalid item leaves
     * both lists and the file unchanged. Then each item removes all records with its type and
     * fingerprint. The file is rewritten once at the end, even when nothing matched.
     */
    public final synchronized boolean deleteHistory(Context context, ArrayList deleteItem) throws JpkiException {
        JpkiProgressDialog.getInstance().logVerbose("CertificateHistoryFileController::deleteCertificateHistory: start");
        // Only the type and the fingerprint are checked
        boolean[] flags = new boolean[]{false, true, true, false, false};

        for (Iterator it = deleteItem.iterator(); it.hasNext(); ) {
            MinoVelItem targetItem = (MinoVelItem) it.next();
            checkHistoryFormat(targetItem, flags);
        }

        boolean result;
        for (Iterator it = deleteItem.iterator(); it.hasNext(); ) {
            MinoVelItem targetItem = (MinoVelItem) it.next();
            if ("S".equals(targetItem.type)) {
                removeHistoryEntries(targetItem, this.sHistory);
            } else if ("A".equals(targetItem.type)) {
                removeHistoryEntries(targetItem, this.aHistory);
            }
        }

        result = saveToFile(context);
        JpkiProgressDialog.getInstance().logInfo("CertificateHistoryFileController::deleteCertificateHistory: Return Value :" + result, 3);
        JpkiProgressDialog.getInstance().logVerbose("CertificateHistoryFileController::deleteCertificateHistory: end");
        return result;
    }

    /**
     * Removes every record whose type and fingerprint equal the reference's; notAfter and openTime
     * are ignored. Matches are collected first, so the list is not changed while it is being
     * iterated.
     */
    public static void removeHistoryEntries(MinoVelItem referenceItem, ArrayList targetList) {
        JpkiProgressDialog.getInstance().logVerbose("CertificateHistoryFileController::deleteCertificateHistoryToTarget: start");
        ArrayList<MinoVelItem> deleteItemList = new ArrayList();
        Iterator it = targetList.iterator();

        while (it.hasNext()) {
            MinoVelItem targetItem = (MinoVelItem) it.next();
            if (referenceItem.type.equals(targetItem.type) && referenceItem.fingerprint.equals(targetItem.fingerprint)) {
                deleteItemList.add(targetItem);
            }
        }

        targetList.removeAll(deleteItemList);
        JpkiProgressDialog.getInstance().logVerbose("CertificateHistoryFileController::deleteCertificateHistoryToTarget: end");
    }

    /**
     * True when every character is a hex digit in either case. The string is lowercased with
     * Locale.US first, so no locale-specific case rule applies. Example: "0A1f" passes and "0x1F"
     * fails on 'x'. An empty string passes because the loop never runs, which is why
     * checkHistoryFormat rejects empty values first.
     */
    private static boolean isHexValueStr(String value) {
        JpkiProgressDialog logger = JpkiProgressDialog.getInstance();
        logger.logVerbose("CertificateHistoryFileController::isHexValueStr: start");
        String lower = value.toLowerCase(Locale.US);
        int length = lower.length();
        for (int i = 0; i < length; i++) {
            if ("0123456789abcdef".indexOf(lower.charAt(i)) == -1) {
                logger.logInfo("CertificateHistoryFileController::isHexValueStr: Return Value :false", 3);
                logger.logVerbose("CertificateHistoryFileController::isHexValueStr: end");
                return false;
            }
        }
        logger.logInfo("CertificateHistoryFileController::isHexValueStr: Return Value :true", 3);
        logger.logVerbose("CertificateHistoryFileController::isHexValueStr: end");
        return true;
    }

    /**
     * Checks only the fields whose flag is set: index 0 the item for null, 1 type, 2 fingerprint,
     * 3 notAfter, 4 openTime. The checks run in that order and stop at the first failure. Each
     * failure throws a JpkiException whose third argument counts up from 1 to 14 and whose message
     * comes from the current activity's resources.
     */
    public static void checkHistoryFormat(MinoVelItem item, boolean[] needCheckInfo) throws JpkiException {
        JpkiProgressDialog logger = JpkiProgressDialog.getInstance();
        logger.logVerbose("CertificateHistoryFileController::historyInfoFormatCheck: start");

        if (needCheckInfo[0] && item == null) {
            logger.logVerbose("CertificateHistoryFileController::historyInfoFormatCheck: Abnormal end");
            throw new JpkiException(17, 24, 1, JpkiBaseActivity.currentActivity.getResources().getString(R.string.exception_updatereminder_log_historyinfo_null));
        } else {
            if (needCheckInfo[1]) {
                if (item.type == null) {
                    logger.logVerbose("CertificateHistoryFileController::historyInfoFormatCheck: Abnormal end");
                    throw new JpkiException(17, 24, 2, JpkiBaseActivity.currentActivity.getResources().getString(R.string.exception_updatereminder_log_dcclass_null));
                }

                if (item.type.isEmpty()) {
                    logger.logVerbose("CertificateHistoryFileController::historyInfoFormatCheck: Abnormal end");
                    throw new JpkiException(17, 24, 3, JpkiBaseActivity.currentActivity.getResources().getString(R.string.exception_updatereminder_log_dcclass_empty));
                }

                // The comparison ignores case, so "s" and "a" pass here as well as "S" and "A".
                if (!item.type.toLowerCase(Locale.US).equals(String.valueOf("S").toLowerCase(Locale.US)) && !item.type.toLowerCase(Locale.US).equals(String.valueOf("A").toLowerCase(Locale.US))) {
                    logger.logVerbose("CertificateHistoryFileController::historyInfoFormatCheck: Abnormal end");
                    throw new JpkiException(17, 24, 4, JpkiBaseActivity.currentActivity.getResources().getString(R.string.exception_updatereminder_log_dcclass_invalidformat));
                }
            }

            if (needCheckInfo[2]) {
                if (item.fingerprint == null) {
                    logger.logVerbose("CertificateHistoryFileController::historyInfoFormatCheck: Abnormal end");
                    throw new JpkiException(17, 24, 5, JpkiBaseActivity.currentActivity.getResources().getString(R.string.exception_updatereminder_log_serialnumber_null));
                }

                if (item.fingerprint.isEmpty()) {
                    logger.logVerbose("CertificateHistoryFileController::historyInfoFormatCheck: Abnormal end");
                    throw new JpkiException(17, 24, 6, JpkiBaseActivity.currentActivity.getResources().getString(R.string.exception_updatereminder_log_serialnumber_empty));
                }

                // Order matters: the hex test accepts an empty string, so emptiness must be
                // rejected before it. Length is checked last and allows at most 80 characters.
                if (!isHexValueStr(item.fingerprint)) {
                    logger.logVerbose("CertificateHistoryFileController::historyInfoFormatCheck: Abnormal end");
                    throw new JpkiException(17, 24, 7, JpkiBaseActivity.currentActivity.getResources().getString(R.string.exception_updatereminder_log_serialnumber_invalidformat));
                }

                if (item.fingerprint.length() > 80) {
                    logger.logVerbose("CertificateHistoryFileController::historyInfoFormatCheck: Abnormal end");
                    throw new JpkiException(17, 24, 8, JpkiBaseActivity.currentActivity.getResources().getString(R.string.exception_updatereminder_log_serialnumber_too_long));
                }
            }

            if (needCheckInfo[3]) {
                if (item.notAfter == null) {
                    logger.logVerbose("CertificateHistoryFileController::historyInfoFormatCheck: Abnormal end");
                    throw new JpkiException(17, 24, 9, JpkiBaseActivity.currentActivity.getResources().getString(R.string.exception_updatereminder_log_notafter_null));
                }

                if (item.notAfter.isEmpty()) {
                    logger.logVerbose("CertificateHistoryFileController::historyInfoFormatCheck: Abnormal end");
                    throw new JpkiException(17, 24, 10, JpkiBaseActivity.currentActivity.getResources().getString(R.string.exception_updatereminder_log_notafter_empty));
                }

                // Only parseability is checked. SimpleDateFormat.parse(String) reads from the
                // start of the text, ignores any trailing text, and is lenient by default.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.JAPAN);

                try {
                    sdf.parse(item.notAfter);
                } catch (ParseException e) {
                    logger.logVerbose("CertificateHistoryFileController::historyInfoFormatCheck: Abnormal end");
                    throw new JpkiException(17, 24, 11, JpkiBaseActivity.currentActivity.getResources().getString(R.string.exception_updatereminder_log_notafter_invalidformat));
                }
            }

            if (needCheckInfo[4]) {
                if (item.openTime == null) {
                    logger.logVerbose("CertificateHistoryFileController::historyInfoFormatCheck: Abnormal end");
                    throw new JpkiException(17, 24, 12, JpkiBaseActivity.currentActivity.getResources().getString(R.string.exception_updatereminder_log_opentime_null));
                }

                if (item.openTime.isEmpty()) {
                    logger.logVerbose("CertificateHistoryFileController::historyInfoFormatCheck: Abnormal end");
                    throw new JpkiException(17, 24, 13, JpkiBaseActivity.currentActivity.getResources().getString(R.string.exception_updatereminder_log_opentime_empty));
                }

                // Uses the same pattern that insertHistoryEntry parses, so a record that passes
                // here can take part in the search for the earliest entry.
                SimpleDateFormat sdfx = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPAN);

                try {
                    sdfx.parse(item.openTime);
                } catch (ParseException e) {
                    logger.logVerbose("CertificateHistoryFileController::historyInfoFormatCheck: Abnormal end");
                    throw new JpkiException(17, 24, 14, JpkiBaseActivity.currentActivity.getResources().getString(R.string.exception_updatereminder_log_opentime_invalidformat));
                }
            }

            logger.logVerbose("CertificateHistoryFileController::historyInfoFormatCheck: end");
        }
    }

    /**
     * Returns the near-expiry records of both types, S records before A records, each group in
     * list order.
     */
    public final ArrayList getNotAfterList(Date today) {
        JpkiProgressDialog.getInstance().logVerbose("CertificateHistoryFileController::getNotAfterList: start");

        ArrayList resultList = new ArrayList();
        ArrayList erilyList1 = getNotAfterListFromTarget(this.sHistory, today);
        ArrayList erilyList2 = getNotAfterListFromTarget(this.aHistory, today);
        resultList.addAll(erilyList1);
        resultList.addAll(erilyList2);

        JpkiProgressDialog.getInstance().logInfo("CertificateHistoryFileController::getNotAfterList: Return Value :" + resultList.toString(), 3);
        JpkiProgressDialog.getInstance().logVerbose("CertificateHistoryFileController::getNotAfterList: end");
        return resultList;
    }

    /**
     * Returns records for which today lies between three months before notAfter and notAfter
     * itself. Records whose notAfter cannot be parsed are skipped.
     */
    public static ArrayList getNotAfterListFromTarget(ArrayList targetList, Date today) {
        JpkiProgressDialog logger = JpkiProgressDialog.getInstance();
        logger.logVerbose("CertificateHistoryFileController::getNotAfterListFromTarget: start");

        Calendar calendar = Calendar.getInstance();
        ArrayList result = new ArrayList();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.JAPAN);
        // Formatting and reparsing today drops the time of day, so nDate is midnight and a
        // notAfter equal to today still counts.
        String nowDate = simpleDateFormat.format(today);

        try {
            Date nDate = simpleDateFormat.parse(nowDate);
            Iterator it = targetList.iterator();

            // Collect entries whose expiry lies within the next three months
            while (it.hasNext()) {
                MinoVelItem targetItem = (MinoVelItem) it.next();
                // A record with an unparsable notAfter is logged and skipped, and the loop goes on.
                Date notAfterDate;
                try {
                    notAfterDate = new SimpleDateFormat("yyyy-MM-dd", Locale.JAPAN).parse(targetItem.notAfter);
                } catch (ParseException e) {
                    logger.logError("CertificateHistoryFileController::getNotAfterListFromTarget: Format Error", e);
                    continue;
                }
                calendar.setTime(notAfterDate);
                // Field 2 is Calendar.MONTH, so this moves back three months, clamping the day
                // when the target month is shorter. Example: day 31 of month 7 gives day 30 of
                // month 4 as the start of the window.
                calendar.add(2, -3);
                Date compareDate = calendar.getTime();
                // Both ends of the window are inclusive.
                if (nDate.compareTo(compareDate) >= 0 && nDate.compareTo(notAfterDate) <= 0) {
                    result.add(targetItem);
                }
            }
        } catch (ParseException e) {
            logger.logError("CertificateHistoryFileController::getNotAfterListFromTarget: Format Error", e);
        }

        logger.logInfo("CertificateHistoryFileController::getNotAfterListFromTarget: Return Value :" + result.toString(), 3);
        logger.logVerbose("CertificateHistoryFileController::getNotAfterListFromTarget: end");
        return result;
    }

    /**
     * Returns records whose notAfter is strictly before today, comparing "yyyy-MM-dd" strings. The
     * strings order like dates only when notAfter is zero-padded in that same form. A record that
     * expires today is not included.
     */
    public static ArrayList getAfterListFromTarget(ArrayList targetList, Date today) {
        JpkiProgressDialog logger = JpkiProgressDialog.getInstance();
        logger.logVerbose("CertificateHistoryFileController::getAfterListFromTarget: start");
        ArrayList result = new ArrayList();

        MinoVelItem targetItem;

        for (Iterator it = targetList.iterator(); it.hasNext(); ) {
            targetItem = (MinoVelItem) it.next();
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.JAPAN);
            String nowDate = simpleDateFormat.format(today);
            if (nowDate.compareTo(targetItem.notAfter) > 0) {
                result.add(targetItem);
            }
        }

        logger.logInfo("CertificateHistoryFileController::getAfterListFromTarget: Return Value :" + result.toString(), 3);
        logger.logVerbose("CertificateHistoryFileController::getAfterListFromTarget: end");
        return result;
    }
}
