package app.asn1;

import app.log.JpkiProgressDialog;

/**
 * Holds a user certificate's display fields. All fields are final and stored exactly as passed,
 * without checks, so any of them may be null.
 */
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
}
