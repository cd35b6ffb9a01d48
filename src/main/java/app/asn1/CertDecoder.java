/*
 * Decodes a certificate from raw bytes and turns the result into view objects for display.
 * decodeCertFile must run first: it builds an ASN.1 tree, wraps it in a JpkiCertAsn1, and lets the
 * basic-field decoder and the extension decoder read from it, both given the shared items list. It
 * then picks a fingerprint hash from the algorithm name at a fixed position in that list.
 * getCertType classifies the certificate from flags those decoders hold, and the three view
 * getters branch on that class and on basicInfo.certType to choose which fields to show. Failures
 * caught in these methods are logged and reported as -1 or null rather than thrown.
 */
package app.asn1;

import app.detail.CertDetailInfo;
import imageutil.CertificateExtensionDecoder;

import java.util.ArrayList;
import jp.go.pelvevo.mobile.R;

public final class CertDecoder {
    /**
     * Numeric code for the fingerprint hash; decodeCertFile sets one value in the SHA-256 case and
     * the constructor default otherwise.
     */
    public int hashAlgorithm;
    public CertDecoder2 basicInfo;
    public CertificateExtensionDecoder subjectInfo;
    /**
     * Ordered detail rows given to both decoders; the view methods read it by position, so index 2
     * is expected to carry the algorithm name checked in decodeCertFile, and at least six rows
     * must exist.
     */
    public ArrayList items;
    public Asn1Node asn1Tree;
    /**
     * Set only after the tree parses; stays null if tree building failed.
     */
    public JpkiCertAsn1 verifier;
    /**
     * SHA-256 or SHA-1 fingerprint of the whole input bytes, depending on the algorithm row; null
     * until a decode reaches that step.
     */
    public String fingerprint;
    public String fingerprintMd5;

    public CertDecoder() {
        // Starts at the same code the SHA-1 branch of decodeCertFile assigns, so an undecoded
        // instance reports that algorithm.
        this.hashAlgorithm = 32772;
        this.basicInfo = null;
        this.subjectInfo = null;
        this.items = null;
        this.asn1Tree = null;
        this.verifier = null;
        this.fingerprint = null;
        this.fingerprintMd5 = null;
        
        // Every text field starts empty rather than null, so the length checks and string handling
        // in the view getters work even before decoding fills them.
        CertDecoder2 certDecoder2 = new CertDecoder2();
        certDecoder2.jpkiIssuer = false;
        certDecoder2.certType = 0;
        certDecoder2.validFrom = "";
        certDecoder2.validTo = "";
        certDecoder2.subjectName = "";
        certDecoder2.issuerName = "";
        certDecoder2.commonName = "";
        certDecoder2.commonNameExt = "";
        certDecoder2.commonNameSign = "";
        certDecoder2.commonNameAuth = "";
        this.basicInfo = certDecoder2;
        
        // Same empty defaults for the extension fields; isCa false means getCertType falls through
        // to the issuer flag unless extension decoding sets it.
        CertificateExtensionDecoder certificateExtensionDecoder = new CertificateExtensionDecoder();
        certificateExtensionDecoder.name = "";
        certificateExtensionDecoder.address = "";
        certificateExtensionDecoder.birthDate = "";
        certificateExtensionDecoder.gender = "";
        certificateExtensionDecoder.nameSubstitute = "";
        certificateExtensionDecoder.addressSubstitute = "";
        certificateExtensionDecoder.userBasicIssuer = "";
        certificateExtensionDecoder.isCa = false;
        certificateExtensionDecoder.subjectAltNameText = "";
        certificateExtensionDecoder.issuerAltNameText = "";
        this.subjectInfo = certificateExtensionDecoder;
        
        ArrayList arrayList = new ArrayList<>();
        this.items = arrayList;
    }

    /**
     * Runs the steps in a fixed order, each using the previous one's output: tree, verifier, basic
     * fields, extensions, then fingerprints. Returns 0 on success and -1 at the first failing
     * step, leaving fields set by earlier steps in place.
     */
    public final int decodeCertFile(byte[] bArr) {
        app.log.JpkiProgressDialog.getInstance().logVerbose("JPKICertDecode::decodeCertFile: start");
        try {
            app.log.JpkiProgressDialog.getInstance().logInfo("cert analyze start", 3);
            try {
                app.log.JpkiProgressDialog.getInstance().logInfo("asn1 making tree start", 3);
                // A parse exception here stops the decode before either decoder touches items.
                this.asn1Tree = new Asn1Node(bArr);
                app.log.JpkiProgressDialog.getInstance().logInfo("asn1 making tree end", 3);
            } catch (Exception e) {
                app.log.JpkiProgressDialog.getInstance().logWarning("JPKICertDecode::decodeCertFile: e.getMessage():" + e.getMessage(), 3);
                app.log.JpkiProgressDialog.getInstance().logWarning("asn1 making tree failed", 3);
                app.log.JpkiProgressDialog.getInstance().logVerbose("JPKICertDecode::decodeCertFile: Abnormal end");
                return -1;
            }
            try {
                app.log.JpkiProgressDialog.getInstance().logInfo("cert verify start", 3);
                // Built from the tree just parsed; both decoders below read through this object.
                this.verifier = new JpkiCertAsn1(this.asn1Tree);
                app.log.JpkiProgressDialog.getInstance().logInfo("cert verify end", 3);
            } catch (Exception e) {
                app.log.JpkiProgressDialog.getInstance().logWarning("JPKICertDecode::decodeCertFile: e.getMessage():" + e.getMessage(), 3);
                app.log.JpkiProgressDialog.getInstance().logWarning("cert verify failed", 3);
                app.log.JpkiProgressDialog.getInstance().logVerbose("JPKICertDecode::decodeCertFile: Abnormal end");
                return -1;
            }
            app.log.JpkiProgressDialog.getInstance().logInfo("basic data analyze start", 3);
            // Basic fields are decoded before extensions; a negative result from either aborts
            // with -1.
            if (this.basicInfo.decodeBasicInfo(this.verifier, this.items) < 0) {
                app.log.JpkiProgressDialog.getInstance().logWarning("basic data analyze failed", 3);
                app.log.JpkiProgressDialog.getInstance().logVerbose("JPKICertDecode::decodeCertFile: Abnormal end");
                return -1;
            }
            app.log.JpkiProgressDialog.getInstance().logInfo("basic data analyze end", 3);
            app.log.JpkiProgressDialog.getInstance().logInfo("extentions data analyze start", 3);
            if (this.subjectInfo.decodeExtensions(this.verifier, this.items) < 0) {
                app.log.JpkiProgressDialog.getInstance().logWarning("extentions data analyze failed", 3);
                app.log.JpkiProgressDialog.getInstance().logVerbose("JPKICertDecode::decodeCertFile: Abnormal end");
                return -1;
            }
            app.log.JpkiProgressDialog.getInstance().logInfo("extentions data analyze end", 3);
            // Index 2 of items is taken as the algorithm row; with fewer than three rows the get
            // throws and the outer catch returns -1.
            ArrayList arrayList = new ArrayList(1);
            arrayList.add(this.items.get(2));
            // Only this exact, case-sensitive name selects SHA-256; any other name, including
            // another spelling of the same algorithm, falls back to SHA-1.
            if (((CertDetailItem) arrayList.get(0)).itemName.equals("Sha-256WithRSAEncryption")) {
                this.hashAlgorithm = 32780;
                this.fingerprint = android.support.v4.media.session.a_2.makeFingerPrint("SHA-256", bArr);
            } else {
                this.hashAlgorithm = 32772;
                this.fingerprint = android.support.v4.media.session.a_2.makeFingerPrint("SHA-1", bArr);
            }
            // MD5 is always computed as well, whichever hash the main fingerprint used.
            this.fingerprintMd5 = android.support.v4.media.session.a_2.makeFingerPrint("MD5", bArr);
            app.log.JpkiProgressDialog.getInstance().logInfo("cert analyze end", 3);
        } catch (Exception e) {
            app.log.JpkiProgressDialog.getInstance().logWarning("JPKICertDecode::decodeCertFile: e.getMessage():" + e.getMessage(), 3);
            app.log.JpkiProgressDialog.getInstance().logWarning("cert analyze failed", 3);
            app.log.JpkiProgressDialog.getInstance().logVerbose("JPKICertDecode::decodeCertFile: Abnormal end");
            return -1;
        }
        app.log.JpkiProgressDialog.getInstance().logVerbose("JPKICertDecode::decodeCertFile: end");
        return 0;
    }

    /**
     * Classifies with a fixed precedence: the CA flag from the extensions wins over the issuer
     * flag from the basic fields, so a certificate with both set yields 1.
     */
    public final int getCertType() {
        app.log.JpkiProgressDialog.getInstance().logVerbose("JPKICertDecode::getCertType: start");
        if (this.subjectInfo.isCa) {
            app.nfc.JpkiUtil.logWithLevel(3, "CertType is JPKI_CERTFILETYPE_CA", "JPKICertDecode::getCertType: end");
            return 1;//JPKI_CERTFILETYPE_CA
        }
        if (this.basicInfo.jpkiIssuer) {
            app.nfc.JpkiUtil.logWithLevel(3, "CertType is JPKI_CERTFILETYPE_USER", "JPKICertDecode::getCertType: end");
            return 0;//JPKI_CERTFILETYPE_USER
        }
        app.nfc.JpkiUtil.logWithLevel(3, "CertType is JPKI_CERTFILETYPE_OTHER", "JPKICertDecode::getCertType: end");
        return 2;//JPKI_CERTFILETYPE_OTHER
    }
    
    /**
     * Builds the detail rows: the first six items always, then for user certificates rows chosen
     * by basicInfo.certType followed by items from index 7 on. For example, with ten items and
     * certType 2 the result is rows 0 to 5, two inserted rows, then rows 7 to 9, eleven in all; a
     * non-user certificate with ten items gets all ten unchanged. A user certificate with a
     * certType other than 1, 2 or 3 just loses row 6. Fewer than six items throws and yields null.
     */
    public final CertDetailInfo getDetailViewInfo() {
        CertDecoder2 certDecoder2 = this.basicInfo;
        app.log.JpkiProgressDialog.getInstance().logVerbose("JPKICertDecode::getDetailViewInfo: start");
        try {
            ArrayList arrayList = new ArrayList();
            for (int i = 0; i < 6; i++) {
                arrayList.add(this.items.get(i));
            }
            if (getCertType() == 0) {
                int i2 = certDecoder2.certType;
                if (i2 == 3) {
                    arrayList.add(new CertDetailItem(certDecoder2.commonName, R.string.cert_view_pub_trans_time));
                    arrayList.add(new CertDetailItem(certDecoder2.commonNameSign, R.string.cert_view_sequence_number));
                    arrayList.add(new CertDetailItem(certDecoder2.commonNameExt, R.string.cert_view_recep_terminal_sign));
                } else if (i2 == 2) {
                    arrayList.add(new CertDetailItem(certDecoder2.commonNameAuth, R.string.cert_view_random_char));
                    arrayList.add(new CertDetailItem(certDecoder2.commonNameExt, R.string.cert_view_recep_terminal_sign));
                } else if (i2 == 1) {
                    arrayList.add(new CertDetailItem(certDecoder2.commonName, R.string.cert_view_pub_trans_time));
                    arrayList.add(new CertDetailItem(certDecoder2.commonNameExt, R.string.cert_view_recep_terminal_sign));
                }
                // Starts at 7, so the row at index 6 never appears for user certificates.
                for (int i3 = 7; i3 < this.items.size(); i3++) {
                    arrayList.add(this.items.get(i3));
                }
            } else {
                for (int i4 = 6; i4 < this.items.size(); i4++) {
                    arrayList.add(this.items.get(i4));
                }
            }
            app.log.JpkiProgressDialog.getInstance().logInfo("JPKICertDecode::getDetailViewInfo: mFingerPrintSHA1or256 : " + this.fingerprint, 3);
            // Both fingerprints are passed as they stand; if decodeCertFile never reached the hash
            // step they are null.
            return new CertDetailInfo(this.fingerprint, this.fingerprintMd5, arrayList);
        } catch (Exception e) {
            app.log.JpkiProgressDialog.getInstance().logWarning("JPKICertDecode::getDetailViewInfo: e.getMessage():" + e.getMessage(), 3);
            return null;
        } finally {
            app.log.JpkiProgressDialog.getInstance().logVerbose("JPKICertDecode::getDetailViewInfo: end");
        }
    }
    
    /**
     * Returns the summary view for every certificate except a user one whose basicInfo.certType is
     * 3 or 1, which getUserBasicViewInfo covers instead; CA certificates take this path.
     */
    public final CertViewOther getOtherBasicViewInfo() {
        CertificateExtensionDecoder certificateExtensionDecoder = this.subjectInfo;
        app.log.JpkiProgressDialog.getInstance().logVerbose("JPKICertDecode::getOtherBasicViewInfo: start");
        try {
            int certType = getCertType();
            CertDecoder2 certDecoder2 = this.basicInfo;
            int i;
            // True for CA and other types, and for user types with any other certType, for example
            // a user certificate with certType 2.
            if (certType != 0 || ((i = certDecoder2.certType) != 3 && i != 1)) {
                String str = (String) certificateExtensionDecoder.subjectAltNameText;
                // An empty alternative name falls back to the subject name from the basic fields;
                // the issuer below falls back the same way.
                if (str.length() < 1) {
                    str = certDecoder2.subjectName;
                    app.log.JpkiProgressDialog.getInstance().logInfo("SubjectAltName in nothing", 3);
                }
                String str2 = (String) certificateExtensionDecoder.issuerAltNameText;
                if (str2.length() < 1) {
                    str2 = certDecoder2.issuerName;
                    app.log.JpkiProgressDialog.getInstance().logInfo("IssuerAltName is nothing", 3);
                }
                app.log.JpkiProgressDialog.getInstance().logInfo("JPKICertDecode::getOtherBasicViewInfo: strSubject : " + str, 3);
                app.log.JpkiProgressDialog.getInstance().logInfo("JPKICertDecode::getOtherBasicViewInfo: mBasicInfo.getNotBeforeBasic() : " + certDecoder2.validFrom, 3);
                app.log.JpkiProgressDialog.getInstance().logInfo("JPKICertDecode::getOtherBasicViewInfo: mBasicInfo.getNotAfterBasic() : " + certDecoder2.validTo, 3);
                app.log.JpkiProgressDialog.getInstance().logInfo("JPKICertDecode::getOtherBasicViewInfo: strIssuer : " + str2, 3);
                app.log.JpkiProgressDialog.getInstance().logInfo("JPKICertDecode::getOtherBasicViewInfo: mFingerPrintSHA1or256 : " + this.fingerprint, 3);
                CertViewOther certViewOther = new CertViewOther(str, certDecoder2.validFrom, certDecoder2.validTo, str2, this.fingerprint);
                app.log.JpkiProgressDialog.getInstance().logVerbose("JPKICertDecode::getOtherBasicViewInfo: end");
                return certViewOther;
            }
            // Reached only for a user certificate with certType 3 or 1.
            app.log.JpkiProgressDialog.getInstance().logWarning("CertType is User Sign", 3);
            app.log.JpkiProgressDialog.getInstance().logVerbose("JPKICertDecode::getOtherBasicViewInfo: Abnormal end");
            return null;
        } catch (Exception e) {
            app.log.JpkiProgressDialog.getInstance().logWarning("JPKICertDecode::getOtherBasicViewInfo: e.getMessage():" + e.getMessage(), 3);
            app.log.JpkiProgressDialog.getInstance().logVerbose("JPKICertDecode::getOtherBasicViewInfo: end");
            return null;
        }
    }

    /**
     * Counterpart of getOtherBasicViewInfo: only a user certificate with certType 3 or 1 gets a
     * view; every other case returns null.
     */
    public final CertViewUser getUserBasicViewInfo() {
        CertDecoder2 certDecoder2 = this.basicInfo;
        CertificateExtensionDecoder certificateExtensionDecoder = this.subjectInfo;
        app.log.JpkiProgressDialog.getInstance().logVerbose("JPKICertDecode::getUserBasicViewInfo: start");
        try {
            if (getCertType() == 0) {
                int i = certDecoder2.certType;
                if (i == 3 || i == 1) {
                    // Name and address are cut to the limits 100 and 200; the same limits go to
                    // getAlternativeName together with each substitute and its primary value.
                    String name = android.support.v4.media.session.a_2.cutString((String) certificateExtensionDecoder.name, 100);
                    String address = android.support.v4.media.session.a_2.cutString((String) certificateExtensionDecoder.address, 200);
                    String str = (String) certificateExtensionDecoder.userBasicIssuer;
                    // Birth date and gender go through helper formatters rather than being shown
                    // as stored.
                    String dateOfBirth = android.support.v4.media.session.a_2.getStrDateOfBirth((String) certificateExtensionDecoder.birthDate);
                    String gender = android.support.v4.media.session.a_2.getStrGender((String) certificateExtensionDecoder.gender);
                    String subName = android.support.v4.media.session.a_2.getAlternativeName(100, (String) certificateExtensionDecoder.nameSubstitute, (String) certificateExtensionDecoder.name);
                    String subAddress = android.support.v4.media.session.a_2.getAlternativeName(200, (String) certificateExtensionDecoder.addressSubstitute, (String) certificateExtensionDecoder.address);
                    app.log.JpkiProgressDialog.getInstance().logInfo("JPKICertDecode::getUserBasicViewInfo: strName : " + name, 3);
                    app.log.JpkiProgressDialog.getInstance().logInfo("JPKICertDecode::getUserBasicViewInfo: strAddress : " + address, 3);
                    app.log.JpkiProgressDialog.getInstance().logInfo("JPKICertDecode::getUserBasicViewInfo: strDateOfBirth : " + dateOfBirth, 3);
                    app.log.JpkiProgressDialog.getInstance().logInfo("JPKICertDecode::getUserBasicViewInfo: strGender : ".concat(gender), 3);
                    app.log.JpkiProgressDialog.getInstance().logInfo("JPKICertDecode::getUserBasicViewInfo: strSubName : " + subName, 3);
                    app.log.JpkiProgressDialog.getInstance().logInfo("JPKICertDecode::getUserBasicViewInfo: strSubAddress : " + subAddress, 3);
                    app.log.JpkiProgressDialog.getInstance().logInfo("JPKICertDecode::getUserBasicViewInfo: mBasicInfo.getNotBeforeBasic() : " + certDecoder2.validFrom, 3);
                    app.log.JpkiProgressDialog.getInstance().logInfo("JPKICertDecode::getUserBasicViewInfo: mBasicInfo.getNotAfterBasic() : " + certDecoder2.validTo, 3);
                    app.log.JpkiProgressDialog.getInstance().logInfo("JPKICertDecode::getUserBasicViewInfo: strIssuer : " + str, 3);
                    CertViewUser certViewUser = new CertViewUser(name, address, dateOfBirth, gender, subName, subAddress, certDecoder2.validFrom, certDecoder2.validTo, str);
                    app.log.JpkiProgressDialog.getInstance().logVerbose("JPKICertDecode::getUserBasicViewInfo: end");
                    return certViewUser;
                }
            }
            app.log.JpkiProgressDialog.getInstance().logWarning("CertType is not User Sign", 3);
            app.log.JpkiProgressDialog.getInstance().logVerbose("JPKICertDecode::getUserBasicViewInfo: Abnormal end");
            return null;
        } catch (Exception e) {
            app.log.JpkiProgressDialog.getInstance().logWarning("JPKICertDecode::getUserBasicViewInfo: e.getMessage():" + e.getMessage(), 3);
            app.log.JpkiProgressDialog.getInstance().logVerbose("JPKICertDecode::getUserBasicViewInfo: end");
            return null;
        }
    }
}
