package app.detail;

import java.util.ArrayList;

import app.asn1.CertDetailItem;
import app.log.JpkiProgressDialog;
import app.ui.JpkiBaseActivity;

/**
 * The detail view of a certificate: its detail items and fingerprints (JPKICertViewDetail). A
 * 64-character fingerprint is SHA-256, any other is SHA-1; only the matching field is set.
 */
public final class CertDetailInfo {
    public final ArrayList items;
    public String sha1;
    public String sha256;

    public CertDetailInfo(String fingerPrint, String md5FingerPrint, ArrayList items) {
        JpkiProgressDialog.getInstance().logVerbose("JPKICertViewDetail::JPKICertViewDetail: start");
        this.items = items;
        if (fingerPrint.length() == 64) {
            this.sha256 = fingerPrint;
        } else {
            this.sha1 = fingerPrint;
        }
        JpkiProgressDialog.getInstance().logVerbose("JPKICertViewDetail::JPKICertViewDetail: end");
    }

    /**
     * The text of a detail file (JPKICertViewDetail.getFileStr): for each item a blank line,
     * [title] and its text, then the fingerprint of the length given. Titles are read from the
     * current screen's resources.
     */
    public final String toFileString() {
        JpkiProgressDialog.getInstance().logVerbose("JPKICertViewDetail::getFileStr: start");
        StringBuffer strFileInfo = new StringBuffer();
        String strRet = System.getProperty("line.separator");
        strFileInfo.append(strRet);
        for (int i = 0; i < items.size(); i++) {
            CertDetailItem detailItem = (CertDetailItem) items.get(i);
            strFileInfo.append(strRet);
            strFileInfo.append("[" + JpkiBaseActivity.currentActivity.getResources().getString(detailItem.itemCode) + "]");
            strFileInfo.append(strRet);
            strFileInfo.append(detailItem.itemName);
            strFileInfo.append(strRet);
        }
        strFileInfo.append(strRet);
        if (sha256 != null) {
            strFileInfo.append("[sha256フィンガープリント]");
            strFileInfo.append(strRet);
            strFileInfo.append(sha256);
        } else {
            strFileInfo.append("[sha1フィンガープリント]");
            strFileInfo.append(strRet);
            strFileInfo.append(sha1);
        }
        strFileInfo.append(strRet);
        JpkiProgressDialog.getInstance().logVerbose("JPKICertViewDetail::getFileStr: end");
        return strFileInfo.toString();
    }
}
