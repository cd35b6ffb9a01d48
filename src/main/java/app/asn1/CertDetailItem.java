/*
 * Holds one label-and-value row for the certificate detail view.
 */
package app.asn1;

import app.log.JpkiProgressDialog;
import app.nfc.JpkiUtil;

public final class CertDetailItem {
    public final int itemCode;
    public final String itemName;
    public String itemValue = null;

    public CertDetailItem(int i, String itemName, String itemValue) {
        JpkiProgressDialog.getInstance().logVerbose("JPKICertDetailItems::JPKICertDetailItems: start");

        itemCode = i;
        this.itemName = itemName;
        this.itemValue = itemValue;

        JpkiProgressDialog.getInstance().logVerbose("JPKICertDetailItems::JPKICertDetailItems: end");
    }

    /**
     * CertDecoder2.setDetailItems uses this constructor: the decoded text arrives as itemName, the
     * string resource id as itemCode, and itemValue is left null.
     */
    public CertDetailItem(String itemName, int i) {
        this(i, itemName, null);
        JpkiUtil.logPair("JPKICertDetailItems::JPKICertDetailItems: start", "JPKICertDetailItems::JPKICertDetailItems: end");
    }
}
