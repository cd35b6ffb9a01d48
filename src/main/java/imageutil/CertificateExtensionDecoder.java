/*
 * Turns the extension list of a parsed certificate into display text, one CertDetailItem per
 * extension, by walking the ASN.1 tree through Asn1Node. decodeExtensions is the entry point: it
 * picks a decoder by extension name, each decoder first reads the criticality through
 * decodeCritical and then unwraps the OCTET STRING value, and a failed decoder falls back to
 * decodeUnknown's raw hex. Name-bearing extensions share decodeGeneralNames, which also fills the
 * public fields with personal attributes found in otherName entries, while decodeBasicConstraints
 * sets isCa. Decoders return 0 on success, -1 on an unexpected structure and -2 when an exception
 * is caught.
 */
package imageutil;

import android.support.v4.media.session.a_2;
import app.asn1.Asn1Node;
import app.asn1.CertDetailItem;
import app.asn1.JpkiCertAsn1;
import app.log.JpkiProgressDialog;
import app.asn1.name.Asn1Name;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.Vector;
import jp.go.pelvevo.mobile.utility.R;
import jpki.util.JpkiUtil;

/**
 * Results are kept as side effects of decoding. The public fields are only ever assigned in this
 * class and never reset, so an instance reused for a second certificate keeps any value the second
 * certificate does not overwrite.
 */
public final class CertificateExtensionDecoder {

    /**
     * Set to true by decodeBasicConstraints when the first element of the BasicConstraints
     * sequence reads TRUE; nothing here sets it back to false.
     */
    public boolean isCa = false;

    /**
     * These fields are filled by decodeGeneralNames from otherName entries whose type OID matches
     * one of the fixed identifiers there. Each holds the toDataString text of the entry's inner
     * value; the type is Object, but a String is what gets stored.
     */
    public Object name = null;
    public Object nameSubstitute = null;
    public Object address = null;
    public Object addressSubstitute = null;
    public Object birthDate = null;
    public Object gender = null;
    /**
     * Set from the first OU= line of the issuerAltName directory names through getUserBasicIssuer;
     * it is the empty string when no such line exists.
     */
    public Object userBasicIssuer = null;

    /**
     * Directory-name text gathered from the subjectAltName and issuerAltName extensions
     * respectively. Each is assigned only when that extension decodes with result 0.
     */
    public Object subjectAltNameText = null;
    public Object issuerAltNameText = null;

    /**
     * Splits text on the platform line separator and returns everything after the first token that
     * starts with "OU=" and has at least one more character. With "CN=x" and "OU=Unit" on separate
     * lines it returns "Unit". A bare "OU=" token is skipped, and the result is the empty string
     * when no token matches or an exception is caught.
     */
    public static String getUserBasicIssuer(String text) {
        JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeExtension::getUserBasicIssuer: start");
        String issuer = "";

        try {
            // StringTokenizer treats each character of the separator as a delimiter, so with a
            // two-character separator either character splits and empty tokens are never produced.
            StringTokenizer tokenizer = new StringTokenizer(text, System.getProperty("line.separator"));

            while (tokenizer.hasMoreTokens()) {
                String token = tokenizer.nextToken();
                if (token.length() > "OU=".length()) {
                    if (token.substring(0, "OU=".length()).equals("OU=")) {
                        issuer = token.substring(3);
                        break;
                    }
                }
            }
        } catch (Exception e) {
            JpkiProgressDialog.getInstance().logWarning("JPKICertDecodeExtension::getUserBasicIssuer: e.getMessage()=" + e.getMessage(), 3);
        }

        JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeExtension::getUserBasicIssuer: end");
        return issuer;
    }

    /**
     * Reads the criticality of one Extension sequence (extnID, optional critical BOOLEAN,
     * extnValue) and returns "critical TRUE" or "critical FALSE". An empty string means the node
     * is malformed: it has fewer than two children, or its middle child is not a BOOLEAN. Every
     * decoder treats the empty result as failure, so this check gates all extension decoding.
     */
    public static String decodeCritical(Asn1Node extension) {
        app.nfc.JpkiUtil.logAndGetLogger("JPKICertDecodeExtension::decodeExtCritical: start")
                .logInfo("JPKICertDecodeExtension::decodeExtCritical: asn1.getChildCount()=" + extension.getChildCount(), 3);
        StringBuffer result = new StringBuffer("");
        // Fewer than two children cannot hold both an extnID and an extnValue.
        if (extension.getChildCount() < 2) {
            JpkiProgressDialog.getInstance().logInfo("JPKICertDecodeExtension::decodeExtCritical: strRtn=" + result.toString(), 3);
            JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeExtension::decodeExtCritical: end");
            return result.toString();
        } else {
            boolean critical;
            // Three children means the optional critical flag is present at index 1. With exactly
            // two, the flag was omitted and the DER default of FALSE applies.
            if (extension.getChildCount() > 2) {
                critical = true;
                Asn1Node criticalNode = extension.getChildAt(1);
                JpkiProgressDialog.getInstance().logInfo("JPKICertDecodeExtension::decodeExtCritical: asn1_2.toDataString()=" + criticalNode.toDataString(), 3);
                // A middle child that is not a BOOLEAN means the node does not have the Extension
                // layout, and the empty string reports that.
                if (!criticalNode.getTagString().equals("BOOLEAN")) {
                    JpkiProgressDialog.getInstance().logInfo("JPKICertDecodeExtension::decodeExtCritical: strRtn=" + result.toString(), 3);
                    JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeExtension::decodeExtCritical: end");
                    return result.toString();
                }

                // Any BOOLEAN text other than "TRUE" counts as not critical.
                if (!criticalNode.toDataString().equals("TRUE")) {
                    critical = false;
                }
            } else {
                critical = false;
            }

            JpkiProgressDialog.getInstance().logInfo("JPKICertDecodeExtension::decodeExtCritical: bCritical=" + String.valueOf(critical), 3);
            result.append("critical ");
            if (critical) {
                result.append("TRUE");
            } else {
                result.append("FALSE");
            }

            JpkiProgressDialog.getInstance().logInfo("JPKICertDecodeExtension::decodeExtCritical: strRtn=" + result.toString(), 3);
            JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeExtension::decodeExtCritical: end");
            return result.toString();
        }
    }

    /**
     * Appends the criticality line, then handles each AuthorityKeyIdentifier field by its context
     * tag: [0] is the key identifier as hex, [1] is the issuer as general names, and [2] is the
     * serial number as hex. Other tags are ignored without error. This is an instance method
     * because decodeGeneralNames may write this object's fields.
     */
    public int decodeAuthorityKeyIdentifier(Asn1Node extension, StringBuffer buffer) {
        JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeExtension::decodeExtAuthorityKeyIdentifier: start");

        try {
            String critical = decodeCritical(extension);
            if (critical.equals("")) {
                JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeExtension::decodeExtAuthorityKeyIdentifier: end(-1)");
                return -1;
            }

            buffer.append(critical);
            // The extension value sits at index 2 when the critical flag is present and at index 1
            // otherwise. decodeCritical has already rejected nodes with fewer than two children,
            // so the index exists. Every decoder below repeats this pattern.
            int valueIndex = 1;
            if (extension.getChildCount() > 2) {
                valueIndex = 2;
            }

            Asn1Node octetString = extension.getChildAt(valueIndex);
            if (!octetString.getTagString().equals("OCTETSTRING")) {
                JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeExtension::decodeExtAuthorityKeyIdentifier: end(-1)");
                return -1;
            }

            // The OCTET STRING payload is itself DER, so it is parsed again as a new root node to
            // reach the inner structure.
            Asn1Node sequence = new Asn1Node(octetString.data);
            if (!sequence.getTagString().equals("SEQUENCE")) {
                JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeExtension::decodeExtAuthorityKeyIdentifier: end(-1)");
                return -1;
            }

            // Fields are matched by tag rather than position, so their order and absence do not
            // matter.
            for (int index = 0; index < sequence.getChildCount(); ++index) {
                Asn1Node child = sequence.getChildAt(index);
                if (child.getTagString().equals("[0]")) {
                    a_2.addViewStrInfo(buffer, "keyIdentifier=" + child.toDataHexString());
                } else if (child.getTagString().equals("[1]")) {
                    a_2.addViewStrInfo(buffer, "authorityCertIssuer:");
                    // A fresh buffer receives the directory names, so issuer names found here
                    // never reach subjectAltNameText or issuerAltNameText. A negative result
                    // aborts the whole extension.
                    if (decodeGeneralNames(child, buffer, new StringBuffer()) < 0) {
                        JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeExtension::decodeExtAuthorityKeyIdentifier: end(-1)");
                        return -1;
                    }
                } else if (child.getTagString().equals("[2]")) {
                    a_2.addViewStrInfo(buffer, "authorityCertSerialNumber=" + child.toDataHexString());
                }
            }
        } catch (Exception e) {
            // Any exception while walking the tree, such as a missing child, becomes -2 so that
            // decodeExtensions can fall back to raw hex.
            JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeExtension::decodeExtAuthorityKeyIdentifier: end(-2)");
            return -2;
        }

        JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeExtension::decodeExtAuthorityKeyIdentifier: end");
        return 0;
    }

    /**
     * Checks that the value decodes to a BIT STRING with at least one value byte after the
     * unused-bits byte, then lists the names of the set bits through decodeBitString in usageNames
     * order. For data 0x01 0x86, seven bits are used and bits 0, 5 and 6 are set, giving
     * digitalSignature, keyCertSign and cRLSign.
     */
    public static int decodeKeyUsage(Asn1Node extension, StringBuffer buffer) {
        JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeExtension::decodeExtKeyUsage: start");

        try {
            String critical = decodeCritical(extension);
            if (critical.equals("")) {
                JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeExtension::decodeExtKeyUsage: end(-1)");
                return -1;
            }

            buffer.append(critical);
            int valueIndex = 1;
            if (extension.getChildCount() > 2) {
                valueIndex = 2;
            }

            Asn1Node octetString = extension.getChildAt(valueIndex);
            if (!octetString.getTagString().equals("OCTETSTRING")) {
                JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeExtension::decodeExtKeyUsage: end(-1)");
                return -1;
            }

            Asn1Node bitString = new Asn1Node(octetString.data);
            if (!bitString.getTagString().equals("BITSTRING")) {
                JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeExtension::decodeExtKeyUsage: end(-1)");
                return -1;
            }

            byte[] bits = bitString.data;
            // decodeBitString reads data[0] and the first value byte without checks, so this
            // length test keeps it in bounds.
            if (bits.length < 2) {
                JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeExtension::decodeExtKeyUsage: end(-1)");
                return -1;
            }

            // Each array position is the bit number, so reordering the names changes which usage
            // each bit reports. Nine names let decodeBitString reach the top bit of the second
            // value byte.
            String[] usageNames = new String[]{"digitalSignature", "nonRepudiation", "keyEncipherment", "dataEncipherment", "keyAgreement", "keyCertSign", "cRLSign", "encipherOnly", "decipherOnly"};
            a_2.addViewStrInfo(buffer, decodeBitString(bitString, usageNames));
        } catch (Exception e) {
            JpkiProgressDialog.getInstance().logInfo("JPKICertDecodeExtension::decodeExtKeyUsage: e.getMessage()=" + e.getMessage(), 3);
            JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeExtension::decodeExtKeyUsage: end(-2)");
            return -2;
        }

        JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeExtension::decodeExtKeyUsage: end");
        return 0;
    }

    /**
     * Parses the value payload as DER and shows the inner node's content bytes as hex. Unlike the
     * other decoders, it does not check the inner tag.
     */
    public static int decodeSubjectKeyIdentifier(Asn1Node extension, StringBuffer buffer) {
        JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeExtension::decodeExtSubjectKeyIdentifier: start");

        try {
            String critical = decodeCritical(extension);
            if (critical.equals("")) {
                JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeExtension::decodeExtSubjectKeyIdentifier: end(-1)");
                return -1;
            }

            buffer.append(critical);
            int valueIndex = 1;
            if (extension.getChildCount() > 2) {
                valueIndex = 2;
            }

            Asn1Node octetString = extension.getChildAt(valueIndex);
            if (!octetString.getTagString().equals("OCTETSTRING")) {
                JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeExtension::decodeExtSubjectKeyIdentifier: end(-1)");
                return -1;
            }

            Asn1Node keyIdentifier = new Asn1Node(octetString.data);
            a_2.addViewStrInfo(buffer, keyIdentifier.toDataHexString());
        } catch (Exception e) {
            JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeExtension::decodeExtSubjectKeyIdentifier: end(-2)");
            return -2;
        }

        JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeExtension::decodeExtSubjectKeyIdentifier: end");
        return 0;
    }

    /**
     * Shared by subjectAltName and issuerAltName. The payload must be a SEQUENCE of general names,
     * which decodeGeneralNames renders into buffer while it collects directory-name text into
     * directoryNames for the caller.
     */
    public int decodeAlternativeName(Asn1Node extension, StringBuffer buffer, StringBuffer directoryNames) {
        JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeExtension::decodeExtAlternativeName: start");

        try {
            String critical = decodeCritical(extension);
            if (critical.equals("")) {
                JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeExtension::decodeExtAlternativeName: end(-1)");
                return -1;
            }

            buffer.append(critical);
            int valueIndex = 1;
            if (extension.getChildCount() > 2) {
                valueIndex = 2;
            }

            Asn1Node octetString = extension.getChildAt(valueIndex);
            if (!octetString.getTagString().equals("OCTETSTRING")) {
                JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeExtension::decodeExtAlternativeName: end(-1)");
                return -1;
            }

            Asn1Node sequence = new Asn1Node(octetString.data);
            if (sequence.getTagString().equals("SEQUENCE")) {
                if (decodeGeneralNames(sequence, buffer, directoryNames) < 0) {
                    JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeExtension::decodeExtAlternativeName: end(-1)");
                    return -1;
                }
            } else {
                JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeExtension::decodeExtAlternativeName: end(-1)");
                return -1;
            }
        } catch (Exception e) {
            JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeExtension::decodeExtAlternativeName: end(-2)");
            return -2;
        }

        JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeExtension::decodeExtAlternativeName: end");
        return 0;
    }

    /**
     * Shows the subject type and path length from the BasicConstraints sequence and sets isCa as a
     * side effect. The values default to "End Entity" and "None" when elements are absent, so an
     * empty sequence yields the two defaults with result 0.
     */
    public int decodeBasicConstraints(Asn1Node extension, StringBuffer buffer) {
        JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeExtension::decodeExtBasicConstraints: start");

        try {
            String critical = decodeCritical(extension);
            if (critical.equals("")) {
                JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeExtension::decodeExtBasicConstraints: end(-1)");
                return -1;
            }

            buffer.append(critical);
            int valueIndex = 1;
            if (extension.getChildCount() > 2) {
                valueIndex = 2;
            }

            Asn1Node octetString = extension.getChildAt(valueIndex);
            if (!octetString.getTagString().equals("OCTETSTRING")) {
                JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeExtension::decodeExtBasicConstraints: end(-1)");
                return -1;
            }

            Asn1Node sequence = new Asn1Node(octetString.data);
            if (!sequence.getTagString().equals("SEQUENCE")) {
                JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeExtension::decodeExtBasicConstraints: end(-1)");
                return -1;
            }

            StringBuffer subjectTypeLabel = new StringBuffer("Subject Type=");
            StringBuffer pathLengthLabel = new StringBuffer("Path Length Constraint=");
            String subjectType = "End Entity";
            String pathLength = "None";

            for (int index = 0; index < sequence.getChildCount(); ++index) {
                Asn1Node child = sequence.getChildAt(index);
                // Position, not tag, selects the field: the first child is read as the cA flag and
                // the second as the path length, and any later children are ignored.
                if (index == 0) {
                    if (child.toDataString().equals("TRUE")) {
                        subjectType = "CA";
                        this.isCa = true;
                    }
                } else if (index == 1) {
                    pathLength = child.toDataString();
                }
            }

            a_2.addViewStrInfo(buffer, subjectTypeLabel.toString() + subjectType);
            a_2.addViewStrInfo(buffer, pathLengthLabel.toString() + pathLength);
        } catch (Exception e) {
            JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeExtension::decodeExtBasicConstraints: end(-2)");
            return -2;
        }

        JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeExtension::decodeExtBasicConstraints: end");
        return 0;
    }

    /**
     * Writes each DistributionPoint under a numbered heading such as "[1]cRLDistributionPoints:".
     * Every point must be a SEQUENCE; inside it the [0] name, [1] reasons and [2] issuer fields
     * are decoded and other tags are skipped. Any nested failure returns -1 at once, leaving
     * partial text in buffer that decodeExtensions discards.
     */
    public int decodeCRLDistributionPoints(Asn1Node extension, StringBuffer buffer) {
        JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeExtension::decodeExtCRLDistributionPoints: start");

        try {
            String critical = decodeCritical(extension);
            if (critical.equals("")) {
                JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeExtension::decodeExtCRLDistributionPoints: end(-1)");
                return -1;
            }

            buffer.append(critical);
            int valueIndex = 1;
            if (extension.getChildCount() > 2) {
                valueIndex = 2;
            }

            Asn1Node octetString = extension.getChildAt(valueIndex);
            if (!octetString.getTagString().equals("OCTETSTRING")) {
                JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeExtension::decodeExtCRLDistributionPoints: end(-1)");
                return -1;
            }

            Asn1Node sequence = new Asn1Node(octetString.data);
            if (!sequence.getTagString().equals("SEQUENCE")) {
                JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeExtension::decodeExtCRLDistributionPoints: end(-1)");
                return -1;
            }

            for (int pointIndex = 0; pointIndex < sequence.getChildCount(); ++pointIndex) {
                a_2.addViewStrInfo(buffer, "[" + (pointIndex + 1) + "]cRLDistributionPoints:");
                Asn1Node point = sequence.getChildAt(pointIndex);
                JpkiProgressDialog.getInstance().logInfo("JPKICertDecodeExtension::decodeExtCRLDistributionPoints: workAsn1_3.getTagString()=" + point.getTagString(), 3);
                if (point.getTagString().equals("SEQUENCE")) {
                    for (int fieldIndex = 0; fieldIndex < point.getChildCount(); ++fieldIndex) {
                        Asn1Node field = point.getChildAt(fieldIndex);
                        String tag = field.getTagString();
                        if (tag.equals("[0]")) {
                            // An empty [0] field adds nothing and is not an error.
                            if (field.getChildCount() > 0) {
                                a_2.addViewStrInfo(buffer, "DistributionPointName:");
                                Asn1Node fullName = field.getChildAt(0);
                                // Only the fullName form, tagged [0], is accepted inside the
                                // distribution point name; any other choice ends decoding with -1.
                                if (!fullName.getTagString().equals("[0]")) {
                                    JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeExtension::decodeExtCRLDistributionPoints: end(-1)");
                                    return -1;
                                }

                                a_2.addViewStrInfo(buffer, "fullName:");
                                if (decodeGeneralNames(fullName, buffer, new StringBuffer("")) < 0) {
                                    JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeExtension::decodeExtCRLDistributionPoints: end(-1)");
                                    return -1;
                                }
                            }
                        } else if (tag.equals("[1]")) {
                            // This is the same two-byte minimum as in decodeKeyUsage, needed
                            // because decodeBitString indexes the first bytes directly.
                            byte[] bits = field.data;
                            if (bits.length < 2) {
                                JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeExtension::decodeExtCRLDistributionPoints: end(-1)");
                                return -1;
                            }

                            // Only seven reason names are listed, so decodeBitString stops after
                            // bit 6 even when the bit string carries more used bits.
                            String[] reasonNames = new String[]{"unused", "keyCompromise", "cACompromise", "affiliationChanged", "superseded", "cessationOfOperation", "certificateHold"};
                            a_2.addViewStrInfo(buffer, "reasons=" + decodeBitString(field, reasonNames));
                        } else if (tag.equals("[2]")) {
                            a_2.addViewStrInfo(buffer, "cRLIssuer:");
                            if (decodeGeneralNames(field, buffer, new StringBuffer("")) < 0) {
                                JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeExtension::decodeExtCRLDistributionPoints: end(-1)");
                                return -1;
                            }
                        }
                    }
                } else {
                    JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeExtension::decodeExtCRLDistributionPoints: end(-1)");
                    return -1;
                }
            }
        } catch (Exception e) {
            JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeExtension::decodeExtCRLDistributionPoints: end(-2)");
            return -2;
        }

        JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeExtension::decodeExtCRLDistributionPoints: end");
        return 0;
    }

    /**
     * Numbers each PolicyInformation element from 1 and requires it to be a SEQUENCE. Each element
     * then goes to decodeCertificatePolicy.
     */
    public static int decodeCertificatePolicies(Asn1Node extension, StringBuffer buffer) {
        JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeExtension::decodeExtCertificatePolicies: start");

        try {
            String critical = decodeCritical(extension);
            if (critical.equals("")) {
                JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeExtension::decodeExtCertificatePolicies: end(-1)");
                return -1;
            }

            buffer.append(critical);
            int valueIndex = 1;
            if (extension.getChildCount() > 2) {
                valueIndex = 2;
            }

            Asn1Node octetString = extension.getChildAt(valueIndex);
            if (!octetString.getTagString().equals("OCTETSTRING")) {
                JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeExtension::decodeExtCertificatePolicies: end(-1)");
                return -1;
            }

            Asn1Node sequence = new Asn1Node(octetString.data);
            if (!sequence.getTagString().equals("SEQUENCE")) {
                JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeExtension::decodeExtCertificatePolicies: end(-1)");
                return -1;
            }

            for (int index = 0; index < sequence.getChildCount(); ++index) {
                a_2.addViewStrInfo(buffer, "[" + (index + 1) + "]certificatePolicies:");
                Asn1Node policy = sequence.getChildAt(index);
                JpkiProgressDialog.getInstance().logInfo("JPKICertDecodeExtension::decodeExtCertificatePolicies: workAsn1_3.getTagString()=" + policy.getTagString(), 3);
                if (policy.getTagString().equals("SEQUENCE")) {
                    // Passing index + 1 makes the qualifier headings carry the same policy number
                    // as the heading written just above.
                    if (decodeCertificatePolicy(policy, index + 1, buffer) < 0) {
                        JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeExtension::decodeExtCertificatePolicies: end(-1)");
                        return -1;
                    }
                } else {
                    JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeExtension::decodeExtCertificatePolicies: end(-1)");
                    return -1;
                }
            }
        } catch (Exception e) {
            JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeExtension::decodeExtCertificatePolicies: end(-2)");
            return -2;
        }

        JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeExtension::decodeExtCertificatePolicies: end");
        return 0;
    }

    /**
     * Renders each GeneralName child by its context tag into a local nameText, which is appended
     * to buffer only after all children succeed. Tags [0], [1], [2], [4], [6], [7] and [8] are
     * handled. Any other tag, an otherName with fewer than two children, or a directoryName that
     * is not one SEQUENCE returns -1 and leaves buffer and directoryNames untouched. Fields such
     * as name and address are written during the walk, so they may already be set when the call
     * later fails.
     */
    public int decodeGeneralNames(Asn1Node generalNames, StringBuffer buffer, StringBuffer directoryNames) {
        JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeExtension::decodeExGeneralName: start");
        // Separate working buffers let a failure part-way through drop everything gathered in this
        // call.
        StringBuffer nameText = new StringBuffer();
        StringBuffer directoryText = new StringBuffer();
        int result = 0;

        for (int index = 0; index < generalNames.getChildCount(); ++index) {
            Asn1Node generalName = generalNames.getChildAt(index);
            String tag = generalName.getTagString();
            String label = "";
            // For otherName, child 0 is the type OID and child 1 is an explicit [0] wrapper around
            // the value. The OID chooses both the display label and which field receives the
            // value. An unrecognised OID is shown as "otherName:" followed by the OID and the
            // wrapper's bytes in hex.
            if (tag.equals("[0]")) {
                JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeExtension::decodeExOtherName: start");
                int childCount = generalName.getChildCount();
                // 2 stands for the address, which keeps the initial value
                int kind = 2;
                if (childCount >= 2) {
                    // Child 0's content bytes are converted to dotted OID form and compared
                    // exactly against the fixed identifiers below.
                    String oid = JpkiUtil.derToOidString(generalName.getChildAt(0).data);
                    if (oid.equals("1.2.392.200149.8.5.5.1")) {
                        label = "氏名 = ";
                        kind = 1;
                    } else if (oid.equals("1.2.392.200149.8.5.5.5")) {
                        label = "住所 = ";
                    } else if (oid.equals("1.2.392.200149.8.5.5.4")) {
                        label = "生年月日 = ";
                        kind = 3;
                    } else if (oid.equals("1.2.392.200149.8.5.5.3")) {
                        label = "性別 = ";
                        kind = 4;
                    } else if (oid.equals("1.2.392.200149.8.5.5.2")) {
                        label = "氏名代替文字の使用 = ";
                        kind = 5;
                    } else if (oid.equals("1.2.392.200149.8.5.5.6")) {
                        label = "住所代替文字の使用 = ";
                        kind = 6;
                    } else {
                        // kind 99 marks an unrecognised type. Its label stays empty because the
                        // OID is written into the value text instead.
                        a_2.addViewStrInfo(nameText, "otherName:");
                        kind = 99;
                    }

                    if (kind > 0) {
                        Asn1Node valueNode = generalName.getChildAt(1);
                        // A wrapper that is not [0], or that has no child, is skipped silently and
                        // still counts as success.
                        if (valueNode.getTagString().equals("[0]") && valueNode.getChildCount() > 0) {
                            String value = valueNode.getChildAt(0).toDataString();
                            if (kind != 99) {
                                switch (kind) {
                                    case 1:
                                        this.name = value;
                                        break;
                                    case 2:
                                        this.address = value;
                                        break;
                                    case 3:
                                        // The field keeps the value as decoded. Only the text
                                        // shown in nameText goes through
                                        // a_2.getStrDateOfBirth; the gender case below does the
                                        // same with a_2.getStrGender.
                                        this.birthDate = value;
                                        value = a_2.getStrDateOfBirth(value);
                                        break;
                                    case 4:
                                        this.gender = value;
                                        value = a_2.getStrGender(value);
                                        break;
                                    case 5:
                                        this.nameSubstitute = value;
                                        break;
                                    case 6:
                                        this.addressSubstitute = value;
                                        break;
                                    default:
                                        break;
                                }
                            } else {
                                // Showing the hex of valueNode.createDataDer() lets a value of an
                                // unknown type appear even when it is not readable text.
                                value = oid + " = " + Asn1Node.byteArrayToHexString(valueNode.createDataDer());
                            }

                            a_2.appendYenN(nameText);
                            nameText.append(label);
                            nameText.append(value);
                        }
                    }

                    JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeExtension::decodeExOtherName: end");
                    result = 0;
                } else {
                    JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeExtension::decodeExOtherName: end(-1)");
                    result = -1;
                }
            } else if (tag.equals("[1]")) {
                // rfc822Name, dNSName and URI values are shown as text, while [7] addresses are
                // shown as hex because their content is raw bytes.
                a_2.addViewStrInfo(nameText, "rfc822Name=" + generalName.toDataString());
            } else if (tag.equals("[2]")) {
                a_2.addViewStrInfo(nameText, "dNSName=" + generalName.toDataString());
            } else if (tag.equals("[4]")) {
                JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeExtension::decodeExDirectory: start");
                // A directoryName must wrap exactly one Name; zero or several children fail the
                // whole call.
                if (generalName.getChildCount() != 1) {
                    JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeExtension::decodeExDirectory: end(-1)");
                    result = -1;
                } else {
                    Asn1Node directory = generalName.getChildAt(0);
                    if (directory.getTagString().equals("SEQUENCE")) {
                        if (directory.getChildCount() > 0) {
                            a_2.addViewStrInfo(nameText, "directoryName:");
                            // Asn1Name yields the name strings, which are written from the last
                            // list entry to the first. The display order is therefore the reverse
                            // of the list order, and directoryText receives the same strings in
                            // the same order.
                            ArrayList nameList = new Asn1Name(directory, "").getNameList();

                            for (int nameIndex = nameList.size() - 1; nameIndex >= 0; --nameIndex) {
                                a_2.addViewStrInfo(nameText, (String) nameList.get(nameIndex));
                                a_2.addViewStrInfo(directoryText, (String) nameList.get(nameIndex));
                            }
                        }

                        JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeExtension::decodeExDirectory: end");
                        result = 0;
                    } else {
                        JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeExtension::decodeExDirectory: end(-1)");
                        result = -1;
                    }
                }
            } else if (tag.equals("[6]")) {
                a_2.addViewStrInfo(nameText, "uniformResourceIdentifier=" + generalName.toDataString());
            } else if (tag.equals("[7]")) {
                a_2.addViewStrInfo(nameText, "iPAddress=" + generalName.toDataHexString());
            } else {
                // Any tag not handled above, including [3] and [5], ends the call with -1 here.
                if (!tag.equals("[8]")) {
                    JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeExtension::decodeExGeneralName: end(-1)");
                    return -1;
                }

                // The registeredID content bytes are converted to dotted OID form.
                a_2.addViewStrInfo(nameText, "registeredID=" + JpkiUtil.derToOidString(generalName.data));
            }

            // result is set only by the [0] and [4] branches. Checking it on every pass stops the
            // loop as soon as an otherName or directoryName fails.
            if (result != 0) {
                JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeExtension::decodeExGeneralName: end(-1)");
                return -1;
            }
        }

        // Collected text is kept only when buffer already holds something. Every caller in this
        // class writes the criticality line first, so for those callers the text is always
        // appended.
        if (buffer.length() > 0) {
            a_2.appendYenN(buffer);
            buffer.append(nameText);
        }

        // Directory text is appended, not assigned, so several calls that share one directoryNames
        // buffer accumulate their text.
        if (directoryText.length() > 0) {
            directoryNames.append(directoryText);
        }

        JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeExtension::decodeExGeneralName: end");
        return result;
    }

    /**
     * Decodes one AccessDescription (accessMethod OID, accessLocation) and requires exactly two
     * children. The method is shown as "ocsp" for the OCSP OID and as a dotted OID otherwise. The
     * method child is then removed from the node passed in, which stays altered after the call, so
     * that decodeGeneralNames sees the access location as the only child; any non-zero result
     * there gives -1.
     */
    public int decodeAccessDescription(Asn1Node description, StringBuffer buffer) {
        JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeExtension::decodeAccessDiscription: start");
        if (description.getChildCount() != 2) {
            JpkiProgressDialog.getInstance().logWarning("decodeAccessDiscription is invalid", 3);
            JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeExtension::decodeAccessDiscription: end(-1)");
            return -1;
        } else {
            String accessMethod = JpkiUtil.derToOidString(description.getChildAt(0).data);
            if (accessMethod.equals("1.3.6.1.5.5.7.48.1")) {
                a_2.addViewStrInfo(buffer, "accessMethod=ocsp");
            } else {
                a_2.addViewStrInfo(buffer, "accessMethod=" + accessMethod);
            }

            // drop the accessMethod child so that only the accessLocation is decoded as a general name
            JpkiProgressDialog.getInstance().logVerbose("JPKITreeNode::remove: start");
            // The removal is done directly on the children Vector, and the removed node's parent
            // link is cleared as well.
            int childIndex = 0;
            JpkiProgressDialog.getInstance().logInfo("JPKITreeNode::remove: childIndex:" + childIndex, 3);
            if (description.getChildCount() <= 0) {
                throw new ArrayIndexOutOfBoundsException();
            } else {
                Vector children = description.children;
                Asn1Node removed = (Asn1Node) children.get(childIndex);
                children.remove(childIndex);
                removed.parent = null;
                JpkiProgressDialog.getInstance().logVerbose("JPKITreeNode::remove: end");
                // A throwaway buffer takes any directory names, so an access location never feeds
                // the alt-name fields.
                if (decodeGeneralNames(description, buffer, new StringBuffer("")) != 0) {
                    JpkiProgressDialog.getInstance().logWarning("checkAccessLocation is invalid", 3);
                    JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeExtension::decodeAccessDiscription: end(-1)");
                    return -1;
                } else {
                    JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeExtension::decodeAccessDiscription: end");
                    return 0;
                }
            }
        }
    }

    /**
     * Fallback for extensions that have no dedicated decoder or whose decoder failed. It writes
     * the criticality line and the whole OCTET STRING value as hex without parsing it. A -1 from
     * here is the only decoder failure that stops decodeExtensions.
     */
    public static int decodeUnknown(Asn1Node extension, StringBuffer buffer) {
        JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeExtension::decodeExtUnknown: start");

        try {
            String critical = decodeCritical(extension);
            if (critical.equals("")) {
                JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeExtension::decodeExtUnknown: end(-1)");
                return -1;
            }

            buffer.append(critical);
            int valueIndex = 1;
            if (extension.getChildCount() > 2) {
                valueIndex = 2;
            }

            Asn1Node octetString = extension.getChildAt(valueIndex);
            if (!octetString.getTagString().equals("OCTETSTRING")) {
                JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeExtension::decodeExtUnknown: end(-1)");
                return -1;
            }

            // Because the content is not parsed, any extension whose value node is an OCTET STRING
            // can be displayed this way.
            a_2.addViewStrInfo(buffer, octetString.toDataHexString());
        } catch (Exception e) {
            JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeExtension::decodeExtUnknown: end(-2)");
            return -2;
        }

        JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeExtension::decodeExtUnknown: end");
        return 0;
    }

    /**
     * Lists, in bit order, the names in bitNames whose bits are set in a DER BIT STRING, where
     * data[0] holds the count of unused trailing bits. Only the first two value bytes are ever
     * read, and the loop stops at whichever is smaller: the number of used bits or the number of
     * names. Callers must supply at least one value byte after data[0], or the array accesses
     * throw.
     */
    public static String decodeBitString(Asn1Node bitString, String[] bitNames) {
        JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeExtension::decodeExKeyInfo: start");
        byte[] data = bitString.data;
        // For data 0x07 0x80 there are 8 bits, of which 7 are unused, so usedBits is 1 and only
        // bitNames[0] can appear.
        int totalBits = (data.length - 1) * 8;
        // the first byte holds the number of unused bits
        int usedBits = totalBits - data[0];
        byte[] bits = new byte[data.length - 1];
        System.arraycopy(data, 1, bits, 0, data.length - 1);
        // current starts as the sign-extended first value byte. Only bit 7 is tested, so the extra
        // high bits from sign extension never matter.
        int current = bits[0];
        StringBuffer result = new StringBuffer();

        for (int bitIndex = 0; bitIndex < usedBits && bitIndex < bitNames.length; ++bitIndex) {
            // From bit 8 on, the second value byte is read. With at most nine names, only bit 8,
            // the top bit of that byte, is ever tested there.
            if (bitIndex > 7) {
                current = bits[1];
            }

            if ((current & 128) != 0) {
                a_2.appendComma(result);
                result.append(bitNames[bitIndex]);
            }

            // Shifting left moves the next bit into position 7 for the following test.
            current <<= 1;
        }

        JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeExtension::decodeExKeyInfo: end");
        return result.toString();
    }

    /**
     * Maps the listed X.509 extension OIDs to the string resource used as the item heading and
     * returns -1 for any other OID. decodeExtensions uses that -1 to choose the CertDetailItem
     * constructor that carries the OID text.
     */
    public static int getDispIdFromOid(String oid) {
        app.nfc.JpkiUtil.logAndGetLogger("JPKICertDecodeExtension::getDispIDFromOID: start")
                .logInfo("JPKICertDecodeExtension::getDispIDFromOID: OID=" + oid, 3);
        // The "unknown=-1" message is logged on every call, before the OID is checked.
        JpkiProgressDialog.getInstance().logInfo("JPKICertDecodeExtension::getDispIDFromOID: unknown=-1", 3);
        int dispId;
        if (oid.equals("2.5.29.35")) {
            dispId = R.string.cert_view_authority_key_id;
        } else if (oid.equals("2.5.29.15")) {
            dispId = R.string.cert_view_key_usage;
        } else if (oid.equals("2.5.29.17")) {
            dispId = R.string.cert_view_subject_alt_name;
        } else if (oid.equals("2.5.29.18")) {
            dispId = R.string.cert_view_issue_alt_name;
        } else if (oid.equals("2.5.29.19")) {
            dispId = R.string.cert_view_basic_constraints;
        } else if (oid.equals("2.5.29.31")) {
            dispId = R.string.cert_view_crl_distribution_points;
        } else if (oid.equals("2.5.29.32")) {
            dispId = R.string.cert_view_certificate_policies;
        } else if (oid.equals("2.5.29.14")) {
            dispId = R.string.cert_view_subject_key_id;
        } else if (oid.equals("2.5.29.37")) {
            dispId = R.string.cert_view_extended_key_usage;
        } else if (oid.equals("1.3.6.1.5.5.7.1.1")) {
            dispId = R.string.cert_view_authority_info_access;
        } else {
            dispId = -1;
        }

        JpkiProgressDialog.getInstance().logInfo("JPKICertDecodeExtension::getDispIDFromOID: rtn=" + dispId, 3);
        JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeExtension::getDispIDFromOID: end");
        return dispId;
    }

    /**
     * Shows the policy OID, then each qualifier under a "[policy,qualifier]" heading; the first
     * qualifier of the second policy is headed "[2,1]policyQualifiers:". A CPS qualifier shows its
     * second child as text, and a UserNotice is split into a notice reference and explicit text. A
     * qualifier with an unknown OID and a value returns -1. A policy with no children is accepted
     * with nothing written.
     */
    public static int decodeCertificatePolicy(Asn1Node policy, int policyNumber, StringBuffer buffer) {
        JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeExtension::decodeCertificatePolicy: start");
        if (policy.getChildCount() < 1) {
            JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeExtension::decodeCertificatePolicy: end(0)");
            return 0;
        }

        // Child 0 is the policy identifier; child 1, when present, must be the SEQUENCE of
        // qualifiers.
        a_2.addViewStrInfo(buffer, "policyIdentifier=" + JpkiUtil.derToOidString(policy.getChildAt(0).data));
        if (policy.getChildCount() > 1) {
            Asn1Node qualifiers = policy.getChildAt(1);
            if (!qualifiers.getTagString().equals("SEQUENCE")) {
                JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeExtension::decodeCertificatePolicy: end(-1)");
                return -1;
            }

            for (int index = 0; index < qualifiers.getChildCount(); ++index) {
                a_2.addViewStrInfo(buffer, "[" + policyNumber + "," + (index + 1) + "]policyQualifiers:");
                Asn1Node qualifier = qualifiers.getChildAt(index);
                if (!qualifier.getTagString().equals("SEQUENCE")) {
                    JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeExtension::decodeCertificatePolicy: end(-1)");
                    return -1;
                }

                JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeExtension::decodePolicyQualifier: start");
                // An empty qualifier is skipped, and the loop goes on to the next one.
                if (qualifier.getChildCount() < 1) {
                    JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeExtension::decodePolicyQualifier: end(0)");
                    continue;
                }

                String qualifierOid = JpkiUtil.derToOidString(qualifier.getChildAt(0).data);
                JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeExtension::decodePolicyQualifierId: start");
                String qualifierId;
                if (qualifierOid.equals("1.3.6.1.5.5.7.2.1")) {
                    qualifierId = "CPS";
                } else if (qualifierOid.equals("1.3.6.1.5.5.7.2.2")) {
                    qualifierId = "UserNotice";
                } else {
                    // An unknown qualifier OID is shown with an empty policyQualifierId value.
                    qualifierId = "";
                }

                JpkiProgressDialog.getInstance().logInfo("JPKICertDecodeExtension::decodePolicyQualifierId :strRtn=" + qualifierId, 3);
                JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeExtension::decodePolicyQualifierId: end");
                a_2.addViewStrInfo(buffer, "policyQualifierId=" + qualifierId);
                // A qualifier with only an id is complete, so the unknown-id rejection below
                // applies only when a value follows.
                if (qualifier.getChildCount() == 1) {
                    JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeExtension::decodePolicyQualifier: end(0)");
                    continue;
                }

                if (qualifierOid.equals("1.3.6.1.5.5.7.2.1")) {
                    a_2.addViewStrInfo(buffer, "qualifier=" + qualifier.getChildAt(1).toDataString());
                } else if (qualifierOid.equals("1.3.6.1.5.5.7.2.2")) {
                    a_2.addViewStrInfo(buffer, "qualifier:");
                    Asn1Node userNotice = qualifier.getChildAt(1);
                    // UserNotice has two optional members, so more than two children is malformed.
                    // Zero children writes nothing after the "qualifier:" heading.
                    if (userNotice.getChildCount() > 2) {
                        JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeExtension::decodePolicyQualifier: end(-1)");
                        JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeExtension::decodeCertificatePolicy: end(-1)");
                        return -1;
                    }

                    // With two children, the first must be the noticeRef SEQUENCE and the second
                    // the explicit text.
                    if (userNotice.getChildCount() == 2) {
                        Asn1Node noticeRef = userNotice.getChildAt(0);
                        if (!noticeRef.getTagString().equals("SEQUENCE")) {
                            JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeExtension::decodePolicyQualifier: end(-1)");
                            JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeExtension::decodeCertificatePolicy: end(-1)");
                            return -1;
                        }

                        if (decodeNoticeReference(noticeRef, buffer) < 0) {
                            JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeExtension::decodePolicyQualifier: end(-1)");
                            JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeExtension::decodeCertificatePolicy: end(-1)");
                            return -1;
                        }

                        a_2.addViewStrInfo(buffer, "explicitText=" + userNotice.getChildAt(1).toDataString());
                    } else if (userNotice.getChildCount() == 1) {
                        Asn1Node noticeContent = userNotice.getChildAt(0);
                        if (!noticeContent.getTagString().equals("SEQUENCE")) {
                            a_2.addViewStrInfo(buffer, "explicitText=" + noticeContent.toDataString());
                        } else if (decodeNoticeReference(noticeContent, buffer) < 0) {
                            JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeExtension::decodePolicyQualifier: end(-1)");
                            JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeExtension::decodeCertificatePolicy: end(-1)");
                            return -1;
                        }
                    }
                } else {
                    JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeExtension::decodePolicyQualifier: end(-1)");
                    JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeExtension::decodeCertificatePolicy: end(-1)");
                    return -1;
                }

                JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeExtension::decodePolicyQualifier: end");
            }
        }

        JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeExtension::decodeCertificatePolicy: end");
        return 0;
    }

    /**
     * Requires exactly two children, organization and noticeNumbers, with the numbers in a
     * SEQUENCE. It writes the organization text, then all numbers on one "noticeNumber=" line
     * joined through a_2.appendComma. An empty number sequence writes no number line but still
     * returns 0.
     */
    public static int decodeNoticeReference(Asn1Node noticeRef, StringBuffer buffer) {
        JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeExtension::decodePolicyQualifierNoticeRef: start");
        if (noticeRef.getChildCount() != 2) {
            JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeExtension::decodePolicyQualifierNoticeRef: end(-1)");
            return -1;
        } else {
            Asn1Node organization = noticeRef.getChildAt(0);
            a_2.addViewStrInfo(buffer, "organization=" + organization.toDataString());
            Asn1Node noticeNumbers = noticeRef.getChildAt(1);
            if (!noticeNumbers.getTagString().equals("SEQUENCE")) {
                JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeExtension::decodePolicyQualifierNoticeRef: end(-1)");
                return -1;
            } else {
                int numberCount = noticeNumbers.getChildCount();
                if (numberCount > 0) {
                    StringBuffer numberText = new StringBuffer("noticeNumber=");
                    Asn1Node firstNumber = noticeNumbers.getChildAt(0);
                    numberText.append(firstNumber.toDataString());

                    for (int index = 1; index < numberCount; ++index) {
                        Asn1Node number = noticeNumbers.getChildAt(index);
                        a_2.appendComma(numberText);
                        numberText.append(number.toDataString());
                    }

                    a_2.addViewStrInfo(buffer, numberText.toString());
                }

                JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeExtension::decodePolicyQualifierNoticeRef: end");
                return 0;
            }
        }
    }

    /**
     * Numbers each AccessDescription from 1 and decodes it with decodeAccessDescription. The first
     * non-zero result stops the loop with -1, and the descriptions of the freshly parsed payload
     * are altered by the child removal done there.
     */
    public int decodeAuthorityInfoAccess(Asn1Node extension, StringBuffer buffer) {
        JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeExtension::decodeExtAuthorityInfoAccess: start");

        try {
            String critical = decodeCritical(extension);
            if (critical.equals("")) {
                JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeExtension::decodeExtAuthorityInfoAccess: end(-1)");
                return -1;
            }

            buffer.append(critical);
            int valueIndex = 1;
            if (extension.getChildCount() > 2) {
                valueIndex = 2;
            }

            Asn1Node octetString = extension.getChildAt(valueIndex);
            if (!octetString.getTagString().equals("OCTETSTRING")) {
                JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeExtension::decodeExtAuthorityInfoAccess: end(-1)");
                return -1;
            }

            Asn1Node sequence = new Asn1Node(octetString.data);
            if (!sequence.getTagString().equals("SEQUENCE")) {
                JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeExtension::decodeExtAuthorityInfoAccess: end(-1)");
                return -1;
            }

            for (int index = 0; index < sequence.getChildCount(); ++index) {
                a_2.addViewStrInfo(buffer, "[" + (index + 1) + "]authorityInfoAccess:");
                Asn1Node description = sequence.getChildAt(index);
                if (this.decodeAccessDescription(description, buffer) != 0) {
                    JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeExtension::decodeExtAuthorityInfoAccess: end(-1)");
                    return -1;
                }
            }
        } catch (Exception e) {
            JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeExtension::decodeExtAuthorityInfoAccess: end(-2)");
            return -2;
        }

        JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeExtension::decodeExtAuthorityInfoAccess: end");
        return 0;
    }

    /**
     * The entry point walks certificate.extensionNames and certificate.extensionNodes in step,
     * decodes each non-null node and adds one CertDetailItem per node to items. When either list
     * is missing there are no extensions, so it returns 0 with items unchanged. A -1 from
     * decodeUnknown or any exception stops the pass and leaves already-added items in place.
     */
    public int decodeExtensions(JpkiCertAsn1 certificate, ArrayList<CertDetailItem> items) {
        JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeExtension::decodeExtensionInfo: start");

        try {
            ArrayList extensionNames = certificate.extensionNames;
            ArrayList extensionNodes = certificate.extensionNodes;
            if (extensionNames == null || extensionNodes == null) {
                JpkiProgressDialog.getInstance().logWarning("not Extensions", 3);
                JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeExtension::decodeExtensionInfo: end(0)");
                return 0;
            }

            // The names list sets the loop length, so extensionNodes must be at least as long; a
            // shorter list throws and the pass ends with -2.
            for (int index = 0; index < extensionNames.size(); ++index) {
                StringBuffer buffer = new StringBuffer();
                Asn1Node extension = (Asn1Node) extensionNodes.get(index);
                // A null node is skipped without adding an item.
                if (extension != null) {
                    String extensionName = (String) extensionNames.get(index);
                    // A successful decoder breaks out of this labelled block and keeps its text. A
                    // failed decoder or an unrecognised name falls through to the raw-hex fallback
                    // below.
                    decoded:
                    {
                        if (extensionName.equals("authorityKeyIdentifier")) {
                            if (this.decodeAuthorityKeyIdentifier(extension, buffer) == 0) {
                                break decoded;
                            }
                            JpkiProgressDialog.getInstance().logWarning("error on decoding AuthorityKeyIdentifier", 3);
                        } else if (extensionName.equals("keyUsage")) {
                            if (decodeKeyUsage(extension, buffer) == 0) {
                                break decoded;
                            }
                            JpkiProgressDialog.getInstance().logWarning("error on decoding KeyUsage", 3);
                        } else if (extensionName.equals("subjectAltName")) {
                            StringBuffer directoryNames = new StringBuffer("");
                            if (this.decodeAlternativeName(extension, buffer, directoryNames) == 0) {
                                // The alt-name fields are assigned only on success, so a failed
                                // decode leaves any earlier value in place.
                                this.subjectAltNameText = directoryNames.toString();
                                break decoded;
                            }
                            JpkiProgressDialog.getInstance().logWarning("error on decoding subjectAltName", 3);
                        } else if (extensionName.equals("issuerAltName")) {
                            StringBuffer directoryNames = new StringBuffer("");
                            if (this.decodeAlternativeName(extension, buffer, directoryNames) == 0) {
                                this.issuerAltNameText = directoryNames.toString();
                                // userBasicIssuer is taken from the issuer's directory names, not
                                // the subject's.
                                this.userBasicIssuer = getUserBasicIssuer(directoryNames.toString());
                                break decoded;
                            }
                            JpkiProgressDialog.getInstance().logWarning("error on decoding issuerAltName", 3);
                        } else if (extensionName.equals("basicConstraints")) {
                            if (this.decodeBasicConstraints(extension, buffer) == 0) {
                                break decoded;
                            }
                            JpkiProgressDialog.getInstance().logWarning("error on decoding basicConstraints", 3);
                        } else if (extensionName.equals("cRLDistributionPoints")) {
                            if (this.decodeCRLDistributionPoints(extension, buffer) == 0) {
                                break decoded;
                            }
                            JpkiProgressDialog.getInstance().logWarning("error on decoding cRLDistributionPoints", 3);
                        } else if (extensionName.equals("certificatePolicies")) {
                            if (decodeCertificatePolicies(extension, buffer) == 0) {
                                break decoded;
                            }
                            JpkiProgressDialog.getInstance().logWarning("error on decoding certificatePolicies", 3);
                        } else if (extensionName.equals("subjectKeyIdentifier")) {
                            if (decodeSubjectKeyIdentifier(extension, buffer) == 0) {
                                break decoded;
                            }
                            JpkiProgressDialog.getInstance().logWarning("error on decoding SubjectKeyIdentifier", 3);
                        } else if (extensionName.equals("extendedKeyUsage")) {
                            if (decodeExtendedKeyUsage(extension, buffer) == 0) {
                                break decoded;
                            }
                            JpkiProgressDialog.getInstance().logWarning("error on decoding extendedKeyUsage", 3);
                        } else if (extensionName.equals("authorityInfoAccess")) {
                            if (this.decodeAuthorityInfoAccess(extension, buffer) == 0) {
                                break decoded;
                            }
                            JpkiProgressDialog.getInstance().logWarning("error on decoding authorityInfoAccess", 3);
                        }

                        // unsupported or undecodable extensions are shown as raw data
                        buffer = new StringBuffer();
                        // buffer was replaced just above, so partial text from a failed decoder
                        // does not appear in the item.
                        if (decodeUnknown(extension, buffer) < 0) {
                            JpkiProgressDialog.getInstance().logWarning("error on decoding Unknown", 3);
                            JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeExtension::decodeExtensionInfo: end(-1)");
                            return -1;
                        }
                    }

                    // Child 0 of every extension is its extnID, whose OID picks the display
                    // heading.
                    String oid = JpkiUtil.derToOidString(extension.getChildAt(0).data);
                    int dispId = getDispIdFromOid(oid);
                    CertDetailItem item;
                    // For -1, the constructor that also takes the dotted OID text is used;
                    // recognised OIDs pass only the resource id and the text.
                    if (dispId == -1) {
                        item = new CertDetailItem(dispId, buffer.toString(), oid);
                    } else {
                        item = new CertDetailItem(buffer.toString(), dispId);
                    }

                    items.add(item);
                }
            }
        } catch (Exception e) {
            // Any exception, including one from a mis-sized or mis-typed list, ends the whole pass
            // with -2.
            JpkiProgressDialog.getInstance().logWarning(e.getMessage(), 3);
            JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeExtension::decodeExtensionInfo: end(-2)");
            return -2;
        }

        JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeExtension::decodeExtensionInfo: end");
        return 0;
    }

    /**
     * Lists the extended key usage OIDs, all joined on one line through a_2.appendComma. The eight
     * listed purpose OIDs become their short names, and any other OID stays in dotted form. An
     * empty sequence adds nothing after the criticality line.
     */
    public static int decodeExtendedKeyUsage(Asn1Node extension, StringBuffer buffer) {
        JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeExtension::decodeExtExtendedKeyUsage: start");

        try {
            String critical = decodeCritical(extension);
            if (critical.equals("")) {
                JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeExtension::decodeExtExtendedKeyUsage: end(-1)");
                return -1;
            }

            buffer.append(critical);
            int valueIndex = 1;
            if (extension.getChildCount() > 2) {
                valueIndex = 2;
            }

            Asn1Node octetString = extension.getChildAt(valueIndex);
            if (!octetString.getTagString().equals("OCTETSTRING")) {
                JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeExtension::decodeExtExtendedKeyUsage: end(-1)");
                return -1;
            }

            Asn1Node sequence = new Asn1Node(octetString.data);
            if (!sequence.getTagString().equals("SEQUENCE")) {
                JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeExtension::decodeExtExtendedKeyUsage: end(-1)");
                return -1;
            }

            JpkiProgressDialog.getInstance().logInfo("JPKICertDecodeExtension::decodeExtExtendedKeyUsage :workAsn1_2.getChildCount()=" + sequence.getChildCount(), 3);
            StringBuffer usages = new StringBuffer();

            // Each element's content bytes are turned into a dotted OID without checking that the
            // element is tagged as an object identifier.
            for (int index = 0; index < sequence.getChildCount(); ++index) {
                Asn1Node usageNode = sequence.getChildAt(index);
                String usage = JpkiUtil.derToOidString(usageNode.data);
                // Matching is exact on the dotted string, so only these eight values are renamed.
                if (usage.equals("1.3.6.1.5.5.7.3.1")) {
                    usage = "serverAuth";
                } else if (usage.equals("1.3.6.1.5.5.7.3.2")) {
                    usage = "clientAuth";
                } else if (usage.equals("1.3.6.1.5.5.7.3.3")) {
                    usage = "codeSigning";
                } else if (usage.equals("1.3.6.1.5.5.7.3.4")) {
                    usage = "emailProtection";
                } else if (usage.equals("1.3.6.1.5.5.7.3.5")) {
                    usage = "ipsecEndSystem";
                } else if (usage.equals("1.3.6.1.5.5.7.3.6")) {
                    usage = "ipsecTunnel";
                } else if (usage.equals("1.3.6.1.5.5.7.3.7")) {
                    usage = "ipsecUser";
                } else if (usage.equals("1.3.6.1.5.5.7.3.8")) {
                    usage = "timeStamping";
                }

                a_2.appendComma(usages);
                usages.append(usage);
            }

            if (usages.length() > 0) {
                a_2.addViewStrInfo(buffer, usages.toString());
            }
        } catch (Exception e) {
            JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeExtension::decodeExtExtendedKeyUsage: end(-2)");
            return -2;
        }

        JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeExtension::decodeExtExtendedKeyUsage: end");
        return 0;
    }
}
