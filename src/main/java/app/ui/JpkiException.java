/*
 * Carries a three-part error code alongside the usual message or cause, and logs itself as an
 * error as soon as it is constructed, whether or not it is ever thrown.
 */
package app.ui;

import app.log.JpkiProgressDialog;

public final class JpkiException extends Exception {
    public final int majorCode;

    public final int minorCode;

    public final int subCode;
    public JpkiException(int majorErrorCode, int minorErrorCode, int subErrorCode, String message) {
        super(message);
        majorCode = majorErrorCode;
        minorCode = minorErrorCode;
        subCode = subErrorCode;
        JpkiProgressDialog.getInstance().logError(message, this);
    }

    public JpkiException(int majorErrorCode, int minorErrorCode, int subErrorCode, Exception cause) {
        super(cause);
        majorCode = majorErrorCode;
        minorCode = minorErrorCode;
        subCode = subErrorCode;
        JpkiProgressDialog.getInstance().logError(cause.getMessage(), this);
    }

    public final String getDetailCode(){
        // The major code is left out, and minor and sub become four hex digits each: minor 99 and
        // sub 4 give "00630004".
        return String.format("%04X%04X",minorCode,subCode);
    }

    public final String getCauseClassName() {
        if(getCause() == null) {
            return "";
        }
        return getCause().getClass().getName();
    }
}
