/*
 * Carries a password change's outcome from ChangePasswordLoader to its caller: a success flag, the
 * password type that failed, and the exception; on success the type is 0 and the exception null.
 */
package app.password;

import app.log.JpkiProgressDialog;

import app.ui.JpkiException;

public final class ChangePasswordResult {
    public boolean result = false;
    public int errorChangePasswordType = 0;
    public JpkiException jpkiException = null;

    public ChangePasswordResult(boolean result, int errorChangePasswordType, JpkiException jpkiException) {
        JpkiProgressDialog.getInstance().logVerbose("ChangePasswordCommon::ChangePasswordResult::ChangePasswordResult : start");
        this.result = result;
        this.errorChangePasswordType = errorChangePasswordType;
        this.jpkiException = jpkiException;
        JpkiProgressDialog.getInstance().logVerbose("ChangePasswordCommon::ChangePasswordResult::ChangePasswordResult : end");
    }
}
