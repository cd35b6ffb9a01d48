package jp.go.pelvevo.mobile.utility;

import java.util.logging.Level;

import app.log.JpkiProgressDialog;

/**
 * The older logging calls (JPKILog.getInstance().outputXxx) handed on to the one logger,
 * app.log.JpkiProgressDialog.
 */
public final class JPKILog {
    private static JPKILog mInstance = null;

    /**
     * Log levels; level is the logger's level number (1..5, see JpkiProgressDialog.configure).
     */
    public enum LogLevelType {
        NO_OUTPUT(1),
        OUTPUT_ARGS_RETURN(3);

        private final int level;

        LogLevelType(int level) {
            this.level = level;
        }

        /** The value a LOG_LEVEL setting gives for this level. */
        public int getLogLevel() {
            return app.nfc.JpkiUtil.getTimeout(level);
        }
    }

    public static JPKILog getInstance() {
        if (mInstance == null) {
            mInstance = new JPKILog();
        }
        return mInstance;
    }

    public void outputMethodInfo(String message) {
        JpkiProgressDialog.getInstance().logVerbose(message);
    }

    public void outputInfo(LogLevelType type, String message) {
        JpkiProgressDialog.getInstance().logInfo(message, type.level);
    }

    public void outputWarning(LogLevelType type, String message) {
        JpkiProgressDialog.getInstance().logWarning(message, type.level);
    }

    public void outputError(LogLevelType type, String message, Exception exception) {
        JpkiProgressDialog.getInstance().log(type.level, Level.SEVERE, message, exception);
    }
}
