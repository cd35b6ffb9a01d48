/*
 * Carries the decoded personal and validity fields of a user certificate and formats them as a
 * labelled text block. The constructor stores the values and toFileString only reads them. The
 * output order is therefore fixed by toFileString, not by the constructor's parameter order.
 */
package app.asn1;

import app.log.JpkiProgressDialog;

public final class CertViewUser {
    public final String name;
    public final String address;
    public final String dateOfBirth;
    public final String gender;
    public final String substituteCharacterOfName;
    public final String substituteCharacterOfAddress;
    public final String notBefore;
    public final String notAfter;
    public final String issuer;

    /**
     * Arguments are stored unchanged. The two substitute-character values may be null or empty,
     * and toFileString treats either as absent.
     */
    public CertViewUser(String name, String address, String dateOfBirth, String gender, String substituteCharacterOfName, String substituteCharacterOfAddress, String notBefore, String notAfter, String issuer) {
        JpkiProgressDialog.getInstance().logVerbose("JPKICertViewUserBasic::JPKICertViewUserBasic: start");

        this.name = name;
        this.address = address;
        this.dateOfBirth = dateOfBirth;
        this.gender = gender;
        this.substituteCharacterOfName = substituteCharacterOfName;
        this.substituteCharacterOfAddress = substituteCharacterOfAddress;
        this.notBefore = notBefore;
        this.notAfter = notAfter;
        this.issuer = issuer;

        JpkiProgressDialog.getInstance().logVerbose("JPKICertViewUserBasic::JPKICertViewUserBasic: end");
    }

    /**
     * The text of a basic-info file (JPKICertViewUserBasic.getFileStr): name, date of birth,
     * gender, address, notBefore, notAfter, issuer. A substitute line follows the name or the
     * address only when it is non-empty.
     */
    public final String toFileString() {
        JpkiProgressDialog.getInstance().logVerbose("JPKICertViewUserBasic::getFileStr: start");
        StringBuffer buf = new StringBuffer();
        // The system line separator is used throughout: two of them open the text, and one blank
        // line separates each section from the next.
        String lineSeparator = System.getProperty("line.separator");
        buf.append(lineSeparator);
        buf.append(lineSeparator);
        buf.append("[氏名]");
        buf.append(lineSeparator);
        buf.append(name);
        // A substitute value sits on its own line directly under the name, inside the same
        // section. A null or empty value adds nothing, not even a blank line.
        if (substituteCharacterOfName != null && substituteCharacterOfName.length() > 0) {
            buf.append(lineSeparator);
            buf.append(substituteCharacterOfName);
        }
        buf.append(lineSeparator);
        buf.append(lineSeparator);
        buf.append("[生年月日]");
        buf.append(lineSeparator);
        buf.append(dateOfBirth);
        buf.append(lineSeparator);
        buf.append(lineSeparator);
        buf.append("[性別]");
        buf.append(lineSeparator);
        buf.append(gender);
        buf.append(lineSeparator);
        buf.append(lineSeparator);
        buf.append("[住所]");
        buf.append(lineSeparator);
        // Unlike the substitute values, name, address and the other fields are not checked, so a
        // null one is written as the text "null" by StringBuffer.append.
        buf.append(address);
        if (substituteCharacterOfAddress != null && substituteCharacterOfAddress.length() > 0) {
            buf.append(lineSeparator);
            buf.append(substituteCharacterOfAddress);
        }
        buf.append(lineSeparator);
        buf.append(lineSeparator);
        buf.append("[発行年月日]");
        buf.append(lineSeparator);
        buf.append(notBefore);
        buf.append(lineSeparator);
        buf.append(lineSeparator);
        buf.append("[有効期間の満了日]");
        buf.append(lineSeparator);
        buf.append(notAfter);
        buf.append(lineSeparator);
        buf.append(lineSeparator);
        buf.append("[発行者]");
        buf.append(lineSeparator);
        buf.append(issuer);
        // The text ends with the issuer and one separator, with no trailing blank line.
        buf.append(lineSeparator);
        JpkiProgressDialog.getInstance().logVerbose("JPKICertViewUserBasic::getFileStr: end");
        return buf.toString();
    }
}
