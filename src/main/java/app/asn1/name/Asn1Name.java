package app.asn1.name;

import java.util.ArrayList;

import app.asn1.Asn1Node;
import app.log.JpkiProgressDialog;

/**
 * A distinguished name (SEQUENCE of SETs of type and value) read as text entries in DER order:
 * "CN=..." in nameList and the bare values in nameListNoTitle. Both lists are built on first use.
 */
public final class Asn1Name {
    public final Asn1Node name;
    public ArrayList<String> nameList = null;
    public ArrayList<String> nameListNoTitle = null;

    public Asn1Name(Asn1Node name, String label) {
        JpkiProgressDialog.getInstance().logVerbose("JPKIDirASN1::JPKIDirASN1: start");
        JpkiProgressDialog.getInstance().logInfo("JPKIDirASN1::JPKIDirASN1: name:" + label, 3);
        this.name = name;
        JpkiProgressDialog.getInstance().logVerbose("JPKIDirASN1::JPKIDirASN1: end");
    }

    public ArrayList<String> getNameList() {
        if (nameList == null) {
            createNameListNoTitle();
        }
        return nameList;
    }

    /**
     * Fills both lists. An attribute type without a short name is written as its dotted OID.
     */
    public void createNameListNoTitle() {
        nameList = new ArrayList<>();
        nameListNoTitle = new ArrayList<>();
        for (int i = 0; i < name.getChildCount(); i++) {
            Asn1Node set = name.getChildAt(i);
            for (int j = 0; j < set.getChildCount(); j++) {
                Asn1Node attribute = set.getChildAt(j);
                String type = attribute.getChildAt(0).toDataString();
                String value = attribute.getChildAt(1).toDataString();
                if (type.equals("2.5.4.3")) {
                    type = "CN";
                } else if (type.equals("2.5.4.6")) {
                    type = "C";
                } else if (type.equals("2.5.4.7")) {
                    type = "L";
                } else if (type.equals("2.5.4.8")) {
                    type = "ST";
                } else if (type.equals("2.5.4.10")) {
                    type = "O";
                } else if (type.equals("2.5.4.11")) {
                    type = "OU";
                }
                nameList.add(type + "=" + value);
                nameListNoTitle.add(value);
            }
        }
    }
}
