package app.asn1;

import app.log.JpkiProgressDialog;

/**
 * Holds a user certificate's display fields. All fields are final and stored exactly as passed,
 * without checks, so any of them may be null.
 */
public final class CertViewUser {
    public final String sex;
    public final String address;
    public final String expiryDate;
    public final String holderName;
    public final String serialNumber;
    public final String age;
    public final String issueDate;
    public final String issuerName;
    public final String birthDate;

    public CertViewUser(String holderName, String issueDate, String expiryDate, String issuerName, String serialNumber, String sex, String age, String address, String birthDate) {
        JpkiProgressDialog.getInstance().logVerbose("JPKICertViewUserBasic::JPKICertViewUserBasic: start");

        this.holderName = holderName;
        this.issueDate = issueDate;
        this.expiryDate = expiryDate;
        this.issuerName = issuerName;
        this.serialNumber = serialNumber;
        this.sex = sex;
        this.age = age;
        this.address = address;
        this.birthDate = birthDate;

        JpkiProgressDialog.getInstance().logVerbose("JPKICertViewUserBasic::JPKICertViewUserBasic: end");
    }
}
