package app.detail;

import java.util.ArrayList;

import app.log.JpkiProgressDialog;

/**
 * The detail view of a certificate: its detail items and fingerprints (JPKICertViewDetail). A
 * 64-character fingerprint is SHA-256, any other is SHA-1; only the matching field is set.
 */
public final class CertDetailInfo {
    public final ArrayList items;
    public String sha1;
    public String sha256;
    public final String md5;

    public CertDetailInfo(String fingerPrint, String md5FingerPrint, ArrayList items) {
        JpkiProgressDialog.getInstance().logVerbose("JPKICertViewDetail::JPKICertViewDetail: start");
        this.items = items;
        if (fingerPrint.length() == 64) {
            this.sha256 = fingerPrint;
        } else {
            this.sha1 = fingerPrint;
        }
        this.md5 = md5FingerPrint;
        JpkiProgressDialog.getInstance().logVerbose("JPKICertViewDetail::JPKICertViewDetail: end");
    }
}
