/*
 * Checks a parsed DER node tree against the X.509 certificate layout and keeps references to the
 * TBSCertificate fields it finds. The constructor walks the children of the TBSCertificate
 * sequence in one pass. Its position index shifts by one when the optional version is absent, and
 * it accepts the optional issuerUniqueID, subjectUniqueID and extensions only in that order. Each
 * extension is recorded in two parallel lists, one holding a name chosen by its OID and one
 * holding its node. Any structural mismatch throws the exception built by
 * JpkiUtil.newLoggedException, so no object is returned unless every check passes.
 */
package app.asn1;

import app.asn1.name.Asn1Name;
import app.log.JpkiProgressDialog;
import app.nfc.JpkiUtil;
import java.util.ArrayList;

public final class JpkiCertAsn1
{
    /**
     * Stays null when the optional [0] version element is absent.
     */
    public Asn1Node version = null;
    public Asn1Node serialNumber = null;
    public Asn1Node signatureAlgorithm = null;
    public Asn1Name issuer = null;
    public Asn1Node validity = null;
    public Asn1Name subject = null;
    public Asn1Node subjectPublicKeyInfo = null;
    /**
     * issuerUniqueId, subjectUniqueId and extensions stay null unless their optional element
     * appears after subjectPublicKeyInfo.
     */
    public Asn1Node issuerUniqueId = null;
    public Asn1Node subjectUniqueId = null;
    /**
     * Holds the inner SEQUENCE of the [3] wrapper, not the wrapper itself.
     */
    public Asn1Node extensions = null;
    /**
     * extensionNames has the same length and order as extensionNodes, so index j of each list
     * refers to the j-th extension. Both lists stay null when the certificate has no extensions
     * element.
     */
    public ArrayList extensionNames = null;
    public ArrayList extensionNodes = null;

    public JpkiCertAsn1(final Asn1Node asn1Node) throws Exception {
        JpkiProgressDialog.getInstance().logVerbose("JPKICertASN1:JPKICertASN1: start");
        // 48 is the DER tag byte 0x30, a constructed SEQUENCE. A certificate must be one and must
        // have exactly three children: TBSCertificate, signatureAlgorithm and signatureValue.
        if (asn1Node.tag != 48) {
            throw JpkiUtil.newLoggedException("JPKICertASN1:JPKICertASN1: Abnormal end", "error Format Certificate");
        }
        if (asn1Node.getChildCount() != 3) {
            throw JpkiUtil.newLoggedException("JPKICertASN1:JPKICertASN1: Abnormal end", "error Format under Certificate");
        }
        final Asn1Node tbsCertificate = asn1Node.getChildAt(0);
        if (tbsCertificate.tag != 48) {
            throw JpkiUtil.newLoggedException("JPKICertASN1:JPKICertASN1: Abnormal end", "error Format TBSCertificate");
        }
        // n records the last optional field seen (1 for issuerUniqueID, 2 for subjectUniqueID, 3
        // for extensions) to enforce their order. offset becomes 1 when version is missing, so
        // that i + offset still names each field by its position in the full layout.
        int n = 0;
        int offset = 0;
        for (int i = 0; i < tbsCertificate.getChildCount(); ++i) {
            final Asn1Node element = tbsCertificate.getChildAt(i);
            // With version present, child 1 is at position 1, serialNumber. Without version, child
            // 0 is the serial and child 1 maps to position 2, signatureAlgorithm.
            switch (i + offset) {
                case 0: {
                    // -96 is the signed byte 0xA0, the context-specific constructed [0] tag that
                    // wraps version; 2 is INTEGER.
                    if (element.tag == -96) {
                        this.version = element;
                        break;
                    }
                    if (element.tag != 2) {
                        throw JpkiUtil.newLoggedException("JPKICertASN1:JPKICertASN1: Abnormal end", "error format version or serialNumber");
                    }
                    this.serialNumber = element;
                    // no version field: the following fields sit one index earlier
                    offset = 1;
                    break;
                }
                // Reached only when version was present, because a missing version sets offset and
                // skips this position.
                case 1: {
                    if (element.tag == 2) {
                        this.serialNumber = element;
                        break;
                    }
                    throw JpkiUtil.newLoggedException("JPKICertASN1:JPKICertASN1: Abnormal end", "Not found serialNumber");
                }
                case 2: {
                    if (element.tag == 48) {
                        this.signatureAlgorithm = element;
                        break;
                    }
                    throw JpkiUtil.newLoggedException("JPKICertASN1:JPKICertASN1: Abnormal end", "Not found signature");
                }
                case 3: {
                    if (element.tag == 48) {
                        this.issuer = new Asn1Name(element, "issuer");
                        break;
                    }
                    throw JpkiUtil.newLoggedException("JPKICertASN1:JPKICertASN1: Abnormal end", "Not found issuer");
                }
                case 4: {
                    if (element.tag != 48) {
                        throw JpkiUtil.newLoggedException("JPKICertASN1:JPKICertASN1: Abnormal end", "Not found validity");
                    }
                    // Validity must hold exactly two children, the notBefore and notAfter times;
                    // their contents are not checked here.
                    if (element.getChildCount() != 2) {
                        throw JpkiUtil.newLoggedException("JPKICertASN1:JPKICertASN1: Abnormal end", "error format validity");
                    }
                    this.validity = element;
                    element.getChildAt(0);
                    element.getChildAt(1);
                    break;
                }
                case 5: {
                    if (element.tag == 48) {
                        this.subject = new Asn1Name(element, "subject");
                        break;
                    }
                    throw JpkiUtil.newLoggedException("JPKICertASN1:JPKICertASN1: Abnormal end", "Not found subject");
                }
                case 6: {
                    if (element.tag != 48) {
                        throw JpkiUtil.newLoggedException("JPKICertASN1:JPKICertASN1: Abnormal end", "Not found subjectPublicKeyInfo");
                    }
                    this.subjectPublicKeyInfo = element;
                    break;
                }
                // Positions 7 and above are the optional trailing fields, and the tag decides
                // which one each element is.
                default: {
                    // optional fields must appear in order: issuerUniqueID, subjectUniqueID, extensions
                    switch (element.tag) {
                        // -127 is 0x81, the primitive [1] tag. n must still be 0, so a second
                        // issuerUniqueID, or one after a later optional field, is rejected.
                        case -127: {
                            if (n >= 1) {
                                throw JpkiUtil.newLoggedException("JPKICertASN1:JPKICertASN1: Abnormal end", "Invalid position issuerUniqueID");
                            }
                            this.issuerUniqueId = element;
                            n = 1;
                            break;
                        }
                        // -126 is 0x82, the primitive [2] tag, and it is allowed only while n is
                        // below 2.
                        case -126: {
                            if (n >= 2) {
                                throw JpkiUtil.newLoggedException("JPKICertASN1:JPKICertASN1: Abnormal end", "Invalid position subjectUniqueID");
                            }
                            this.subjectUniqueId = element;
                            n = 2;
                            break;
                        }
                        // -93 is 0xA3, the constructed [3] wrapper, which must hold exactly one
                        // child: the SEQUENCE of extensions.
                        case -93: {
                            if (n >= 3) {
                                throw JpkiUtil.newLoggedException("JPKICertASN1:JPKICertASN1: Abnormal end", "Invalid position extensions");
                            }
                            if (element.getChildCount() != 1) {
                                throw JpkiUtil.newLoggedException("JPKICertASN1:JPKICertASN1: Abnormal end", "error Format Extensions");
                            }
                            this.extensions = element.getChildAt(0);
                            JpkiProgressDialog.getInstance().logVerbose("JPKICertASN1:certExtensionsInfo: start");
                            this.extensionNames = new ArrayList<>();
                            this.extensionNodes = new ArrayList<>();
                            for (int j = 0; j < this.extensions.getChildCount(); ++j) {
                                final Asn1Node extension = this.extensions.getChildAt(j);
                                // Each extension must start with an OBJECT IDENTIFIER (tag 6). Its
                                // critical flag and value are not inspected here.
                                if (extension.getChildCount() < 1) {
                                    JpkiProgressDialog.getInstance().logInfo("JPKICertASN1:certExtensionsInfo: nRtn=-1", 3);
                                    JpkiProgressDialog.getInstance().logVerbose("JPKICertASN1:certExtensionsInfo: cert error end");
                                    throw JpkiUtil.newLoggedException("JPKICertASN1:JPKICertASN1: Abnormal end", "error Format Extensions");
                                }
                                final Asn1Node extnId = extension.getChildAt(0);
                                if (extnId.tag != 6) {
                                    JpkiProgressDialog.getInstance().logInfo("JPKICertASN1:certExtensionsInfo: nRtn=-1", 3);
                                    JpkiProgressDialog.getInstance().logVerbose("JPKICertASN1:certExtensionsInfo: cert error end");
                                    throw JpkiUtil.newLoggedException("JPKICertASN1:JPKICertASN1: Abnormal end", "error Format Extensions");
                                }
                                final String oid = extnId.toDataString();
                                // Known OIDs get their X.509 extension name, and any other OID is
                                // recorded as unknown. Every extension is kept, so the two lists
                                // always grow together.
                                if (oid.equals("2.5.29.35")) {
                                    this.extensionNames.add("authorityKeyIdentifier");
                                    this.extensionNodes.add(extension);
                                }
                                else if (oid.equals("2.5.29.15")) {
                                    this.extensionNames.add("keyUsage");
                                    this.extensionNodes.add(extension);
                                }
                                else if (oid.equals("2.5.29.17")) {
                                    this.extensionNames.add("subjectAltName");
                                    this.extensionNodes.add(extension);
                                }
                                else if (oid.equals("2.5.29.18")) {
                                    this.extensionNames.add("issuerAltName");
                                    this.extensionNodes.add(extension);
                                }
                                else if (oid.equals("2.5.29.19")) {
                                    this.extensionNames.add("basicConstraints");
                                    this.extensionNodes.add(extension);
                                }
                                else if (oid.equals("2.5.29.31")) {
                                    this.extensionNames.add("cRLDistributionPoints");
                                    this.extensionNodes.add(extension);
                                }
                                else if (oid.equals("2.5.29.32")) {
                                    this.extensionNames.add("certificatePolicies");
                                    this.extensionNodes.add(extension);
                                }
                                else if (oid.equals("2.5.29.14")) {
                                    this.extensionNames.add("subjectKeyIdentifier");
                                    this.extensionNodes.add(extension);
                                }
                                else if (oid.equals("2.5.29.37")) {
                                    this.extensionNames.add("extendedKeyUsage");
                                    this.extensionNodes.add(extension);
                                }
                                else if (oid.equals("1.3.6.1.5.5.7.1.1")) {
                                    this.extensionNames.add("authorityInfoAccess");
                                    this.extensionNodes.add(extension);
                                }
                                else {
                                    this.extensionNames.add("unknown");
                                    this.extensionNodes.add(extension);
                                }
                            }
                            JpkiProgressDialog.getInstance().logInfo("JPKICertASN1:certExtensionsInfo: nRtn=0", 3);
                            JpkiProgressDialog.getInstance().logVerbose("JPKICertASN1:certExtensionsInfo: end");
                            // Setting n to 3 rejects any later element, because each optional tag
                            // requires n to be below its own number and any other tag throws.
                            n = 3;
                            break;
                        }
                        default: {
                            throw JpkiUtil.newLoggedException("JPKICertASN1:JPKICertASN1: Abnormal end", "error Format under TBSCertificate");
                        }
                    }
                    break;
                }
            }
        }
        // A TBSCertificate that ends before position 6 leaves subjectPublicKeyInfo null and fails
        // here, because the loop itself never checks for missing required fields.
        if (this.subjectPublicKeyInfo == null) {
            throw JpkiUtil.newLoggedException("JPKICertASN1:JPKICertASN1: Abnormal end", "error Format under TBSCertificate");
        }
        // The outer signatureAlgorithm must be a SEQUENCE and the signatureValue a BIT STRING (tag
        // 3); their contents are not compared with the inner signature algorithm.
        if (asn1Node.getChildAt(1).tag != 48) {
            throw JpkiUtil.newLoggedException("JPKICertASN1:JPKICertASN1: Abnormal end", "error Format signatureAlgorithm");
        }
        if (asn1Node.getChildAt(2).tag != 3) {
            throw JpkiUtil.newLoggedException("JPKICertASN1:JPKICertASN1: Abnormal end", "error Format signatureValue");
        }
        JpkiProgressDialog.getInstance().logVerbose("JPKICertASN1:JPKICertASN1: end");
    }

    @Override
    public final String toString() {
        // Returns a fixed label whatever the field contents are.
        return "Certificate";
    }

}
