/*
 * Provides an app-wide logger and a modal progress dialog through one class whose three fields
 * mean different things per instance. The shared instance from getInstance uses dialog as a lock
 * object, logger as a java.util.logging Logger and messageType as a verbosity threshold. configure
 * creates that Logger and releaseLogger tears it down; until configure runs, messages go to
 * Android Logcat. An instance built with 3 instead holds a ProgressDialog in dialog, the showing
 * activity in logger and the wait-message choice in messageType, and show2 must run before
 * dismiss2.
 */
package app.log;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;

import enums.BtStateMapper;
import app.nfc.JpkiUtil;
import app.nfc.KeyDismissListener;
import app.ui.JpkiBaseActivity;
import app.ui.JpkiException;
import app.ui.LogFormatter;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import jp.go.pelvevo.mobile.R;

/**
 * The singleton from getInstance logs, and instances made with argument 3 show the progress
 * dialog. (The merged colour-parsing part lives in JpkiProgressDialogLibraryParts, out of the build.)
 */
public final class JpkiProgressDialog {
    /**
     * Filled lazily by getInstance with a logger-role instance, through which every role reaches
     * logging.
     */
    public static JpkiProgressDialog instance = null;
    // The fields serve two roles: logger (lock / logger / level) and progress dialog
    // (dialog / activity / message type).
    public Object dialog;
    public Object logger;
    public int messageType;

    /**
     * Closes and detaches every handler, including the log file, then clears the field so a later
     * configure call builds the logger again. Logger.getLogger returns one logger per name, so the
     * handlers are removed from that shared object.
     */
    public final void releaseLogger() {
        synchronized (this.dialog) {
            if (this.logger != null) {
                Handler[] handlers = ((Logger) this.logger).getHandlers();
                for (int i = 0; i < handlers.length; i++) {
                    handlers[i].close();
                    ((Logger) this.logger).removeHandler(handlers[i]);
                }
                this.logger = null;
            }
        }
    }

    public void attachFileHandler(Context context, Logger logger) {
        // A threshold of 1 means logging is off, so no file is created.
        if (this.messageType != 1) {
            try {
                // Each call names a new file with a fourteen-digit year-to-second timestamp.
                String format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.JAPAN).format(new Date());
                File externalFilesDir = context.getExternalFilesDir(null);
                // The handler is only added when the directory exists or could be created.
                if (externalFilesDir != null && (externalFilesDir.exists() || externalFilesDir.mkdirs())) {
                    // The true flag appends if that name already exists; an IOException here is
                    // swallowed, leaving the logger usable without a file handler.
                    Handler fileHandler = new FileHandler(externalFilesDir.getAbsolutePath() + "/XJUZJPKIMobile" + format + ".log", true);
                    fileHandler.setFormatter(new LogFormatter());
                    logger.addHandler(fileHandler);
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * Undoes show2 by closing the dialog, dropping it and clearing the window flag show2 set on
     * the activity still held in logger. It must follow show2, since it casts both fields set
     * there.
     */
    public final void dismiss2() {
        getInstance().logVerbose("JPKIProgressDialog::dismiss: start");
        ((ProgressDialog) this.dialog).dismiss();
        this.dialog = null;
        ((JpkiBaseActivity) this.logger).getWindow().clearFlags(128);
        getInstance().logVerbose("JPKIProgressDialog::dismiss: end");
    }

    /**
     * Acts only while no logger exists, so the threshold cannot change until releaseLogger runs.
     */
    public final void configure(Context context, int i) {
        if (((Logger) this.logger) == null) {
            // Picks the highest level whose ordinal does not exceed the requested one.
            int i2 = 1;
            // For example, if the states map to 10, 20 and 30 and i is 25, the loop keeps the 20
            // state and stops at 30; an i of 5 breaks at once and leaves the default 1, which
            // turns logging off.
            for (int i3 : BtStateMapper.getStates(5)) {
                int ordinal = JpkiUtil.getTimeout(i3);
                if (ordinal == i) {
                    i2 = i3;
                    break;
                } else if (ordinal > i) {
                    break;
                } else {
                    i2 = i3;
                }
            }
            this.messageType = i2;
            Logger logger;
            synchronized (this.dialog) {
                logger = Logger.getLogger("XJUZJPKIMobile");
                // Keeps records out of parent handlers, so output goes only to the file handler
                // attached below.
                logger.setUseParentHandlers(false);
                // A threshold of 1 disables the logger, and attachFileHandler then skips the file
                // as well.
                logger.setLevel(this.messageType != 1 ? Level.ALL : Level.OFF);
                attachFileHandler(context, logger);
            }
            // Assigned after the lock is released; log reads this field to choose between the
            // Logger and Logcat.
            this.logger = logger;
        }
    }

    /**
     * Code 1 is never logged. Once a logger exists, a message passes only if its code maps no
     * higher than the configured threshold; before configure, every other code is printed to
     * Logcat.
     */
    public void log(int i, Level level, String str, Exception exception) {
        if (i != 1) {
            if (((Logger) this.logger) == null || JpkiUtil.getTimeout(i) <= JpkiUtil.getTimeout(this.messageType)) {
                if (exception != null) {
                    StringBuilder stringBuilder = new StringBuilder();
                    if (!(str == null || str.isEmpty())) {
                        stringBuilder.append(str).append("\n");
                    }
                    if (exception.getMessage() != null) {
                        stringBuilder.append(exception.getMessage()).append("\n");
                    }
                    if (exception instanceof JpkiException) {
                        JpkiException jpkiException = (JpkiException) exception;
                        int i2 = jpkiException.majorCode;
                        stringBuilder.append("ErrorCode : " + JpkiUtil.formatErrorCode(i2) + "\n");
                        stringBuilder.append("DetailCode : ").append(jpkiException.getDetailCode()).append("\nMessage : ").append(JpkiUtil.getMessageText(i2)).append("\n");
                    }
                    // When a cause exists, only its stack trace is written and the outer
                    // exception's frames are left out.
                    StackTraceElement[] stackTrace = exception.getCause() != null ? exception.getCause().getStackTrace() : exception.getStackTrace();
                    int length = stackTrace.length;
                    for (int i3 = 0; i3 < length; i3++) {
                        StackTraceElement stackTraceElement = stackTrace[i3];
                        stringBuilder.append('\t').append(stackTraceElement.toString()).append("\n");
                    }
                    str = stringBuilder.toString();
                }
                synchronized (this.dialog) {
                    if (((Logger) this.logger) != null) {
                        ((Logger) this.logger).log(level, str);
                    } else {
                        // SEVERE and WARNING map to Logcat's error and warning priorities; every
                        // other level prints as info.
                        int i4 = 4;
                        if (level == Level.SEVERE) {
                            i4 = 6;
                        } else if (level == Level.WARNING) {
                            i4 = 5;
                        }
                        Log.println(i4, "JPKIMobile", str);
                    }
                }
            }
        }
    }

    /**
     * Errors use code 3, and log appends the exception details.
     */
    public final void logError(String str, Exception exception) {
        log(3, Level.SEVERE, str, exception);
    }

    public final void logInfo(String str, int i) {
        log(i, Level.INFO, str, null);
    }

    /**
     * Verbose messages use code 2, so they appear only when the threshold maps at least as high as
     * code 2.
     */
    public final void logVerbose(String str) {
        log(2, Level.INFO, str, null);
    }

    public final void logWarning(String str, int i) {
        log(i, Level.WARNING, str, null);
    }

    /**
     * On a dialog instance this makes show2 choose the IC card access text, so it must be called
     * before show2 to take effect.
     */
    public final void setSilentMessage() {
        getInstance().logVerbose("JPKIProgressDialog::setMessageType: start");
        this.messageType = 1;
        getInstance().logVerbose("JPKIProgressDialog::setMessageType: end");
    }

    /**
     * Keeps the activity in the logger field for dismiss2, holds the screen on while the dialog
     * shows, and builds a spinner dialog that outside touches cannot cancel.
     */
    public final void show2(JpkiBaseActivity jpkiBaseActivity, String str) {
        JpkiUtil.logAndGetLogger("JPKIProgressDialog::show: start").logVerbose("JPKIProgressDialog::show title :" + str);
        this.logger = jpkiBaseActivity;
        ((JpkiBaseActivity) this.logger).getWindow().addFlags(128);
        this.dialog = new ProgressDialog((JpkiBaseActivity) this.logger);
        ((ProgressDialog) this.dialog).setTitle(str);
        // Type 0 shows the general wait text and 1 the IC card text; any other value leaves the
        // dialog without a message.
        switch (this.messageType) {
            case 0:
                ((ProgressDialog) this.dialog).setMessage(JpkiBaseActivity.currentActivity.getResources().getString(R.string.progress_dialog_wait_message));
                break;
            case 1:
                ((ProgressDialog) this.dialog).setMessage(JpkiBaseActivity.currentActivity.getResources().getString(R.string.progress_dialog_wait_message_ic_card_access));
                break;
        }
        ((ProgressDialog) this.dialog).setProgressStyle(0);
        ((ProgressDialog) this.dialog).setCanceledOnTouchOutside(false);
        ((ProgressDialog) this.dialog).setOnKeyListener(new KeyDismissListener(1));
        ((ProgressDialog) this.dialog).show();
        getInstance().logVerbose("JPKIProgressDialog::show: end");
    }

    public static JpkiProgressDialog getInstance() {
        if (instance == null) {
            // Argument 2 takes the default constructor branch, so the shared instance starts in
            // the logger role with no Logger yet.
            instance = new JpkiProgressDialog(2);
        }
        return instance;
    }

    /**
     * Only 3 gives the dialog role with the general wait message; any other value gives the logger
     * role with a fresh lock object and a threshold of 1.
     */
    public JpkiProgressDialog(int i) {
        switch (i) {
            case 3:
                this.dialog = null;
                this.logger = null;
                this.messageType = 0;
                return;
            default:
                this.messageType = 1;
                this.dialog = new Object();
                this.logger = null;
                return;
        }
    }

    /**
     * Leaves dialog and logger null and messageType 0, so without a lock object it suits only the
     * dialog role.
     */
    public JpkiProgressDialog() {}
}
