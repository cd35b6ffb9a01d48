/*
 * Holds summary fields of a certificate that is not a user certificate and renders them as a
 * labelled text block. The constructor picks the fingerprint slot and its algorithm id from the
 * fingerprint's length. toFileString then reads that id to choose which fingerprint to print.
 */
package app.asn1;

import app.log.JpkiProgressDialog;

public final class CertViewOther {
    public final String holderName;
    public final String issueDate;
    public final String expiryDate;
    public final String issuerName;
    /**
     * The constructor sets only one of the two fingerprint fields; the other stays null.
     */
    public String fingerPrintSha1;
    public String fingerPrintSha256;
    public final int algorithmId;

    public CertViewOther(String holderName, String issueDate, String expiryDate, String issuerName, String fingerPrint) {
        JpkiProgressDialog.getInstance().logVerbose("JPKICertViewOtherBasic::JPKICertViewOtherBasic: start");

        int i;

        this.holderName = holderName;
        this.issueDate = issueDate;
        this.expiryDate = expiryDate;
        this.issuerName = issuerName;

        JpkiProgressDialog.getInstance().logInfo("JPKICertViewOtherBasic::JPKICertViewOtherBasic: fingerPrintLength:" + fingerPrint.length(), 3);

        // A 64-character fingerprint is filed as SHA-256; every other length, including an empty
        // string, is filed as SHA-1. fingerPrint must not be null, since its length is read first.
        if (64 == fingerPrint.length()) {
            i = 32780; // CALG_SHA_256
            fingerPrintSha256 = fingerPrint;
        } else {
            i = 32772; // CALG_SHA1
            fingerPrintSha1 = fingerPrint;
        }
        algorithmId = i;

        JpkiProgressDialog.getInstance().logInfo("JPKICertViewOtherBasic::JPKICertViewOtherBasic: algID:" + algorithmId, 3);

        JpkiProgressDialog.getInstance().logVerbose("JPKICertViewOtherBasic::JPKICertViewOtherBasic: end");
    }

    /**
     * Writes subject, issue date, expiry date and issuer, each as a bracketed Japanese heading
     * line, then a value line, then a blank line. Only mode 0 adds the fingerprint section; any
     * other mode ends after the issuer. A null field prints as the text "null".
     */
    public final String toFileString(int mode) {
        JpkiProgressDialog.getInstance().logVerbose("JPKICertViewOtherBasic::getFileStr: start");
        StringBuffer s = new StringBuffer();
        String lineSeparator = System.getProperty("line.separator");
        s.append(lineSeparator);
        s.append(lineSeparator);
        s.append("[主体者]");
        s.append(lineSeparator);
        s.append(holderName);
        s.append(lineSeparator);
        s.append(lineSeparator);
        s.append("[発行年月日]");
        s.append(lineSeparator);
        s.append(issueDate);
        s.append(lineSeparator);
        s.append(lineSeparator);
        s.append("[有効期間の満了日]");
        s.append(lineSeparator);
        s.append(expiryDate);
        s.append(lineSeparator);
        s.append(lineSeparator);
        s.append("[発行者]");
        s.append(lineSeparator);
        s.append(issuerName);
        s.append(lineSeparator);

        if (0 == mode) {
            s.append(lineSeparator);
            // The id set by the constructor decides the heading and the field, so the printed
            // fingerprint is always the one that was stored.
            if (32780 == algorithmId) {
                s.append("[sha256フィンガープリント]");
                s.append(lineSeparator);
                s.append(fingerPrintSha256);
            } else {
                s.append("[sha1フィンガープリント]");
                s.append(lineSeparator);
                s.append(fingerPrintSha1);
            }
            s.append(lineSeparator);

        }

        JpkiProgressDialog.getInstance().logVerbose("JPKICertViewOtherBasic::getFileStr: end");
        return s.toString();
    }
}
