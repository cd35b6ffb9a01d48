/*
 * Carries the outcome of an XML-building load: the produced bytes and the JpkiException raised
 * while making them. Either may be null.
 */
package app.pelvevo.loader;

import app.log.JpkiProgressDialog;
import app.nfc.JpkiUtil;
import app.ui.JpkiException;

public final class RevokeResult {
    public JpkiException exception;
    public byte[] loadResult;

    /**
     * CreateXmlLoader passes a null exception on success, and on failure the exception together
     * with whatever bytes loadResult already held.
     */
    public RevokeResult(byte[] rawXMLData, JpkiException mobileException) {
        this.loadResult = null;
        this.exception = null;
        JpkiProgressDialog.getInstance().logVerbose("RevokeCommon::CreateRevokeResult::CreateRevokeResult : start");
        this.loadResult = rawXMLData;
        this.exception = mobileException;
        JpkiProgressDialog.getInstance().logVerbose("RevokeCommon::CreateRevokeResult::CreateRevokeResult : end");
    }

    /**
     * Returns the stored array itself, so changes made by the caller show up here as well.
     */
    public final byte[] getXmlData() {
        JpkiUtil.logPair("RevokeCommon::CreateRevokeResult::getRevokeXmlData : start", "RevokeCommon::CreateRevokeResult::getRevokeXmlData : end");
        return this.loadResult;
    }

    public final JpkiException getException() {
        JpkiUtil.logPair("RevokeCommon::CreateRevokeResult::getJPKIMobileException : start", "RevokeCommon::CreateRevokeResult::getJPKIMobileException : end");
        return this.exception;
    }
}
