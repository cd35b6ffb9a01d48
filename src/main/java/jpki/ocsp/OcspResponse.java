/*
 * Checks a DER-parsed OCSP response against the nonce sent in the request and against a CA
 * certificate, and builds small extension-shaped nodes. checkResponse drives the work in a fixed
 * order. It reads the response status, then uses getBasicOcspResponse to reparse the embedded
 * basic response and verifies its signature with the key of the certificate from getCvsCert. It
 * then compares getNonceValue with the sent nonce, ties that certificate to the CA (checking its
 * structure with getCertOidType), and maps getValidResult to a CertStatus. The int constructor and
 * the setExtn* methods lay out nodes like an X.509 Extension, and createSignatureByIcData signs
 * the DER of such a node; all navigation relies on fixed child positions.
 */
package jpki.ocsp;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import app.asn1.Asn1Node;
import app.log.JpkiProgressDialog;
import app.nfc.JpkiUtil;
import app.smartcard.JpkiSmartCardUtils;
import app.ui.JpkiBaseActivity;
import app.ui.JpkiException;
import app.cert.CertStatus;
import jp.go.pelvevo.mobile.R;

/**
 * Inherits the tree navigation (first, last, sibling and indexed children), the tag and data
 * fields and the DER encoders from Asn1Node, so every method here only walks and checks positions
 * in that tree.
 */
public final class OcspResponse extends Asn1Node {
    public OcspResponse() {
    }

    /**
     * Parses the DER bytes through the base-class constructor; checkResponse expects the top node
     * to be the OCSPResponse SEQUENCE, whose first child is responseStatus and last child the
     * responseBytes wrapper.
     */
    public OcspResponse(byte[] bArr) throws Exception {
        super(bArr);
    }

    /**
     * Creates a node with only its tag set: 5 gives an OBJECT IDENTIFIER (6), 6 gives an OCTET
     * STRING (4), and 2 or any other value gives a SEQUENCE (48). For example, new OcspResponse(7)
     * falls to the default branch and gets tag 48.
     */
    public OcspResponse(int i) {
        super();
        switch (i) {
            case 2:
                JpkiProgressDialog.getInstance().logVerbose("JPKIExtension::JPKIExtension: start");
                this.tag = (byte) 48;
                JpkiProgressDialog.getInstance().logVerbose("JPKIExtension::JPKIExtension: end");
                return;
            case 5:
                this.tag = (byte) 6;
                return;
            case 6:
                this.tag = (byte) 4;
                return;
            default:
                this.tag = (byte) 48;
                return;
        }
    }

    /**
     * Checks that the node has the shape of an X.509 Certificate (a SEQUENCE of tbsCertificate,
     * signatureAlgorithm and signatureValue) and walks the tbsCertificate fields in order,
     * throwing a logged exception at the first unexpected tag or count. It returns 32780 when the
     * signatureAlgorithm OID is 1.2.840.113549.1.1.11 and 32772 for any other OID. checkResponse
     * passes this result to verify as the algorithm selector for the CVS certificate signature.
     */
    public static int getCertOidType(Asn1Node asn1Node) throws Exception {
        JpkiUtil.logPair("JPKIOCSPResponse::getCertOIDType: start", "JPKICertASN1:JPKICertASN1: start");
        if (asn1Node.tag != 48) {
            throw JpkiUtil.newLoggedException("JPKICertASN1:JPKICertASN1: Abnormal end", "error Format Certificate");
        }
        if (asn1Node.getChildCount() != 3) {
            throw JpkiUtil.newLoggedException("JPKICertASN1:JPKICertASN1: Abnormal end", "error Format under Certificate");
        }
        Asn1Node childAt = asn1Node.getChildAt(0);
        if (childAt.tag != 48) {
            throw JpkiUtil.newLoggedException("JPKICertASN1:JPKICertASN1: Abnormal end", "error Format TBSCertificate");
        }
        // i is an offset added to the child index so that a missing optional version shifts the
        // later fields by one. i2 records the last optional trailing field seen (1 issuerUniqueID,
        // 2 subjectUniqueID, 3 extensions), so each can appear at most once and only in that
        // order.
        int i = 0;
        int i2 = 0;
        for (int i3 = 0; i3 < childAt.getChildCount(); i3++) {
            Asn1Node childAt2 = childAt.getChildAt(i3);
            // Example without a version: child 0 is an INTEGER, so i becomes 1. Child 1 then lands
            // on case 2 (signature), child 5 on case 6 (subjectPublicKeyInfo), and child 6 on the
            // default branch. With the version present, i stays 0 and child 6 is
            // subjectPublicKeyInfo.
            switch (i3 + i) {
                case 0:
                    byte b = childAt2.tag;
                    // Tag -96 is the context-specific constructed [0] (0xA0) holding the explicit
                    // version; it is accepted without looking inside.
                    if (b != -96) {
                        if (b == 2) {
                            // no version field, so the position is shifted by one
                            i = 1;
                            break;
                        } else {
                            throw JpkiUtil.newLoggedException("JPKICertASN1:JPKICertASN1: Abnormal end", "error format version or serialNumber");
                        }
                    }
                    break;
                case 1:
                    if (childAt2.tag != 2) {
                        throw JpkiUtil.newLoggedException("JPKICertASN1:JPKICertASN1: Abnormal end", "Not found serialNumber");
                    }
                    break;
                case 2:
                    if (childAt2.tag != 48) {
                        throw JpkiUtil.newLoggedException("JPKICertASN1:JPKICertASN1: Abnormal end", "Not found signature");
                    }
                    break;
                case 3:
                    if (childAt2.tag != 48) {
                        throw JpkiUtil.newLoggedException("JPKICertASN1:JPKICertASN1: Abnormal end", "Not found issuer");
                    }
                    JpkiUtil.logAndGetLogger("JPKIDirASN1::JPKIDirASN1: start").logInfo("JPKIDirASN1::JPKIDirASN1: dir:" + childAt2, 3);
                    JpkiProgressDialog.getInstance().logInfo("JPKIDirASN1::JPKIDirASN1: name:" + "issuer", 3);
                    JpkiProgressDialog.getInstance().logVerbose("JPKIDirASN1::JPKIDirASN1: end");
                    break;
                case 4:
                    if (childAt2.tag != 48) {
                        throw JpkiUtil.newLoggedException("JPKICertASN1:JPKICertASN1: Abnormal end", "Not found validity");
                    }
                    // Validity must hold exactly two children, notBefore and notAfter; their
                    // contents are not examined here.
                    if (childAt2.getChildCount() != 2) {
                        throw JpkiUtil.newLoggedException("JPKICertASN1:JPKICertASN1: Abnormal end", "error format validity");
                    }
                    childAt2.getChildAt(0);
                    childAt2.getChildAt(1);
                    break;
                case 5:
                    if (childAt2.tag != 48) {
                        throw JpkiUtil.newLoggedException("JPKICertASN1:JPKICertASN1: Abnormal end", "Not found subject");
                    }
                    JpkiUtil.logAndGetLogger("JPKIDirASN1::JPKIDirASN1: start").logInfo("JPKIDirASN1::JPKIDirASN1: dir:" + childAt2, 3);
                    JpkiProgressDialog.getInstance().logInfo("JPKIDirASN1::JPKIDirASN1: name:" + "subject", 3);
                    JpkiProgressDialog.getInstance().logVerbose("JPKIDirASN1::JPKIDirASN1: end");
                    break;
                case 6:
                    if (childAt2.tag != 48) {
                        throw JpkiUtil.newLoggedException("JPKICertASN1:JPKICertASN1: Abnormal end", "Not found subjectPublicKeyInfo");
                    }
                    break;
                // Any child after subjectPublicKeyInfo must be [1] issuerUniqueID (-127), [2]
                // subjectUniqueID (-126) or [3] extensions (-93), or the check fails. Example:
                // issuerUniqueID followed by extensions moves i2 from 1 to 3 and passes, while
                // extensions followed by issuerUniqueID finds i2 == 3 and throws.
                default:
                    byte b2 = childAt2.tag;
                    if (b2 == -127) {
                        if (i2 >= 1) {
                            throw JpkiUtil.newLoggedException("JPKICertASN1:JPKICertASN1: Abnormal end", "Invalid position issuerUniqueID");
                        }
                        i2 = 1;
                        break;
                    } else {
                        if (b2 == -126) {
                            if (i2 >= 2) {
                                throw JpkiUtil.newLoggedException("JPKICertASN1:JPKICertASN1: Abnormal end", "Invalid position subjectUniqueID");
                            }
                            i2 = 2;
                            break;
                        } else {
                            if (b2 != -93) {
                                throw JpkiUtil.newLoggedException("JPKICertASN1:JPKICertASN1: Abnormal end", "error Format under TBSCertificate");
                            }
                            if (i2 >= 3) {
                                throw JpkiUtil.newLoggedException("JPKICertASN1:JPKICertASN1: Abnormal end", "Invalid position extensions");
                            }
                            // The [3] wrapper must contain exactly one SEQUENCE of Extension
                            // entries. Each entry needs at least one child, and its first child
                            // must be tagged OBJECT IDENTIFIER, otherwise the whole certificate
                            // check fails.
                            if (childAt2.getChildCount() != 1) {
                                throw JpkiUtil.newLoggedException("JPKICertASN1:JPKICertASN1: Abnormal end", "error Format Extensions");
                            }
                            Asn1Node childAt5 = childAt2.getChildAt(0);
                            JpkiProgressDialog.getInstance().logVerbose("JPKICertASN1:certExtensionsInfo: start");
                            ArrayList arrayList = new ArrayList();
                            ArrayList arrayList2 = new ArrayList();
                            for (int i4 = 0; i4 < childAt5.getChildCount(); i4++) {
                                Asn1Node childAt6 = childAt5.getChildAt(i4);
                                if (childAt6.getChildCount() < 1 || childAt6.getChildAt(0).tag != 6) {
                                    JpkiUtil.logWithLevel(3, "JPKICertASN1:certExtensionsInfo: nRtn=-1", "JPKICertASN1:certExtensionsInfo: cert error end");
                                    throw JpkiUtil.newLoggedException("JPKICertASN1:JPKICertASN1: Abnormal end", "error Format Extensions");
                                }
                                // The OID is matched against a set of known extension identifiers
                                // and recorded by name. Unrecognized OIDs are recorded as
                                // "unknown" instead of rejected, so an unknown extension never
                                // fails this check.
                                String dataString = childAt6.getChildAt(0).toDataString();
                                if (dataString.equals("2.5.29.35")) {
                                    arrayList.add("authorityKeyIdentifier");
                                    arrayList2.add(childAt6);
                                } else if (dataString.equals("2.5.29.15")) {
                                    arrayList.add("keyUsage");
                                    arrayList2.add(childAt6);
                                } else if (dataString.equals("2.5.29.17")) {
                                    arrayList.add("subjectAltName");
                                    arrayList2.add(childAt6);
                                } else if (dataString.equals("2.5.29.18")) {
                                    arrayList.add("issuerAltName");
                                    arrayList2.add(childAt6);
                                } else if (dataString.equals("2.5.29.19")) {
                                    arrayList.add("basicConstraints");
                                    arrayList2.add(childAt6);
                                } else if (dataString.equals("2.5.29.31")) {
                                    arrayList.add("cRLDistributionPoints");
                                    arrayList2.add(childAt6);
                                } else if (dataString.equals("2.5.29.32")) {
                                    arrayList.add("certificatePolicies");
                                    arrayList2.add(childAt6);
                                } else if (dataString.equals("2.5.29.14")) {
                                    arrayList.add("subjectKeyIdentifier");
                                    arrayList2.add(childAt6);
                                } else if (dataString.equals("2.5.29.37")) {
                                    arrayList.add("extendedKeyUsage");
                                    arrayList2.add(childAt6);
                                } else if (dataString.equals("1.3.6.1.5.5.7.1.1")) {
                                    arrayList.add("authorityInfoAccess");
                                    arrayList2.add(childAt6);
                                } else {
                                    arrayList.add("unknown");
                                    arrayList2.add(childAt6);
                                }
                            }
                            JpkiUtil.logWithLevel(3, "JPKICertASN1:certExtensionsInfo: nRtn=0", "JPKICertASN1:certExtensionsInfo: end");
                            i2 = 3;
                            break;
                        }
                    }
            }
        }
        // These checks on signatureAlgorithm (SEQUENCE) and signatureValue (BIT STRING, tag 3) run
        // only after the whole tbsCertificate walk has passed.
        if (asn1Node.getChildAt(1).tag != 48) {
            throw JpkiUtil.newLoggedException("JPKICertASN1:JPKICertASN1: Abnormal end", "error Format signatureAlgorithm");
        }
        if (asn1Node.getChildAt(2).tag != 3) {
            throw JpkiUtil.newLoggedException("JPKICertASN1:JPKICertASN1: Abnormal end", "error Format signatureValue");
        }
        JpkiProgressDialog.getInstance().logVerbose("JPKICertASN1:JPKICertASN1: end");
        // The OID comes from the first child of signatureAlgorithm, the algorithm field of the
        // AlgorithmIdentifier; any parameters are ignored.
        String oidString = jpki.util.JpkiUtil.derToOidString(asn1Node.getChildAt(1).getChildAt(0).data);
        JpkiProgressDialog.getInstance().logInfo("JPKIOCSPResponse::getCertOIDType: oidstr:" + oidString, 3);
        int i5 = oidString.equals("1.2.840.113549.1.1.11") ? 32780 : 32772;
        JpkiProgressDialog.getInstance().logInfo("JPKIOCSPResponse::getCertOIDType: rtn:" + i5, 3);
        JpkiProgressDialog.getInstance().logVerbose("JPKIOCSPResponse::getCertOIDType: end");
        return i5;
    }

    /**
     * Encodes the node to DER and signs those bytes through signWithMechanism. j selects the
     * mechanism: 2 gives 32780 and every other value gives 32772. A JpkiException from encoding or
     * signing is replaced by a new JpkiException with codes 0x49, 0x47, 1 that keeps only the
     * original message.
     */
    public static byte[] createSignatureByIcData(OcspResponse ocspResponse, long j) throws JpkiException {
        JpkiUtil.logAndGetLogger("JPKIOptionalSignature::creatSignatureByICData: start").logInfo("JPKIOptionalSignature::creatSignatureByICData: algo:" + j, 3);
        byte[] signWithMechanism;
        try {
            byte[] createDer = ocspResponse.createDer();
            int i = 2 == j ? 32780 : 32772;
            JpkiProgressDialog.getInstance().logInfo("JPKIOptionalSignature::creatSignatureByICData: algID:" + i, 3);
            signWithMechanism = jpki.util.JpkiUtil.signWithMechanism(i, createDer);
        } catch (JpkiException e) {
            JpkiProgressDialog.getInstance().logVerbose("JPKIOptionalSignature::creatSignatureByICData: Abnormal end");
            throw new JpkiException(0x49, 0x47, 1, e.getMessage());
        }
        JpkiProgressDialog.getInstance().getClass();
        JpkiProgressDialog.getInstance().logVerbose("JPKIOptionalSignature::creatSignatureByICData: end");
        return signWithMechanism;
    }

    /**
     * ＣＶＳ証明書を取得
     *
     * @return ＣＶＳ証明書
     * @throws Exception
     */
    public Asn1Node getCvsCert() throws Exception {
        JpkiProgressDialog.getInstance().logVerbose("JPKIOCSPResponse::getCVSCert: start");
        // Takes the last field of the basic response (the certs wrapper), then the SEQUENCE inside
        // it, then that sequence's first certificate. Each call reparses the basic response
        // through getBasicOcspResponse, and checkResponse calls this more than once.
        Asn1Node lastChild = getBasicOcspResponse().getLastChild().getFirstChild().getFirstChild();
        JpkiProgressDialog.getInstance().logVerbose("JPKIOCSPResponse::getCVSCert: end");
        return lastChild;
    }

    /**
     * ＯＣＳＰオプションよりnonce値を取得
     *
     * @return nonce
     * @throws Exception
     */
    public byte[] getNonceValue() throws Exception {
        JpkiProgressDialog.getInstance().logVerbose("JPKIOCSPResponse::getNonceValueOfResponce: start");
        try {
            // Path: tbsResponseData (the first child of the basic response), then its last child
            // (the responseExtensions wrapper), then the SEQUENCE inside it, then the last
            // Extension in that sequence. Only this last extension is examined, so a nonce placed
            // earlier in the list yields null.
            Asn1Node lastChild = getBasicOcspResponse().getFirstChild().getLastChild().getLastChild().getLastChild();
            Asn1Node firstChild = lastChild.getFirstChild();
            Asn1Node lastChild2 = lastChild.getLastChild();
            // The extnValue OCTET STRING holds a further DER element. Parsing its content and
            // returning that element's data strips both wrappers and leaves the raw nonce bytes.
            Asn1Node asn1Node = new Asn1Node(lastChild2.data);
            // Any extension OID other than 1.3.6.1.5.5.7.48.1.2 at that position returns null.
            // checkResponse then treats null as a mismatch unless the sent nonce is also null.
            if (firstChild.toDataString() == null || !firstChild.toDataString().equals("1.3.6.1.5.5.7.48.1.2")) {
                JpkiProgressDialog.getInstance().logInfo("JPKIOCSPResponse::getNonceValueOfResponce: oid error", 3);
                JpkiProgressDialog.getInstance().logVerbose("JPKIOCSPResponse::getNonceValueOfResponce: end(null)");
                return null;
            }
            // An empty nonce value is reported as null rather than as an empty array.
            if (asn1Node.getDataLength() == 0 || asn1Node.data == null) {
                JpkiProgressDialog.getInstance().logInfo("JPKIOCSPResponse::getNonceValueOfResponce: value error", 3);
                JpkiProgressDialog.getInstance().logVerbose("JPKIOCSPResponse::getNonceValueOfResponce: end(null)");
                return null;
            }
            JpkiProgressDialog.getInstance().logVerbose("JPKIOCSPResponse::getNonceValueOfResponce: end");
            return asn1Node.data;
        } catch (Exception e) {
            // Navigation errors, such as a response without the expected extension nesting, are
            // logged and rethrown unchanged; checkResponse turns them into its nonce error.
            JpkiProgressDialog.getInstance().logWarning("JPKIOCSPResponse::getNonceValueOfResponce: e.getMessage() :" + e.getMessage(), 3);
            JpkiProgressDialog.getInstance().logVerbose("JPKIOCSPResponse::getNonceValueOfResponce: Abnormal end");
            throw e;
        }
    }

    /**
     * 検証結果を獲得
     * @return 検証結果
     * @throws Exception
     */
    public int getValidResult() throws Exception {
        // Walks from tbsResponseData to the element before its last child, that element's first
        // entry, the entry's last field, the first item inside it twice, and that item's last
        // child. With the usual response layout, this is the extnValue of the first extension of
        // the first SingleResponse.
        JpkiProgressDialog.getInstance().logVerbose("JPKIOCSPResponse::getValidResult: start");
        Asn1Node asn1Node = getBasicOcspResponse().getFirstChild();
        JpkiProgressDialog.getInstance().logInfo("JPKIOCSPResponse::getValidResult: tmp.getFirstChild():" + asn1Node.getTagString(), 3);
        Asn1Node lastChild = asn1Node.getLastChild();
        JpkiProgressDialog.getInstance().logInfo("JPKIOCSPResponse::getValidResult: tmp.getLastChild():" + lastChild.getTagString(), 3);
        Asn1Node previousSibling = lastChild.getPreviousSibling();
        JpkiProgressDialog.getInstance().logInfo("JPKIOCSPResponse::getValidResult: tmp.getPreviousSibling():" + previousSibling.getTagString(), 3);
        Asn1Node firstChild = previousSibling.getFirstChild();
        JpkiProgressDialog.getInstance().logInfo("JPKIOCSPResponse::getValidResult: tmp.getFirstChild():" + firstChild.getTagString(), 3);
        Asn1Node lastChild2 = firstChild.getLastChild();
        JpkiProgressDialog.getInstance().logInfo("JPKIOCSPResponse::getValidResult: tmp.getLastChild():" + lastChild2.getTagString(), 3);
        Asn1Node firstChild2 = lastChild2.getFirstChild();
        JpkiProgressDialog.getInstance().logInfo("JPKIOCSPResponse::getValidResult: tmp.getFirstChild():" + firstChild2.getTagString(), 3);
        Asn1Node firstChild3 = firstChild2.getFirstChild();
        JpkiProgressDialog.getInstance().logInfo("JPKIOCSPResponse::getValidResult: tmp.getFirstChild():" + firstChild3.getTagString(), 3);
        Asn1Node lastChild3 = firstChild3.getLastChild();
        JpkiProgressDialog.getInstance().logInfo("JPKIOCSPResponse::getValidResult: tmp.getLastChild():" + lastChild3.getTagString(), 3);
        // createDataDer gives the content octets of the node reached above. Parsing them as DER
        // and taking data unwraps one more element, whose content bytes are turned into the
        // integer result.
        byte[] bArr = new Asn1Node(lastChild3.createDataDer()).data;
        JpkiUtil.logAndGetLogger("JPKIOCSPUtil::bytesToInt: start").logInfo("JPKIOCSPUtil::bytesToInt: in.length:" + bArr.length, 3);
        int length = bArr.length;
        // An empty value cannot be converted and is reported as a decode failure with codes 0x32,
        // 0x45, 0xc.
        if (length == 0) {
            JpkiProgressDialog.getInstance().logVerbose("JPKIOCSPUtil::bytesToInt: Abnormal end");
            throw new JpkiException(0x32, 0x45, 0xc, JpkiBaseActivity.currentActivity.getString(R.string.failed_decode_cert));
        }
        // one or two unsigned bytes, big-endian
        int i;
        // Negative bytes are made unsigned by adding 256, so 0xFF (-1) gives 255. For two or more
        // bytes only the first two are combined: {0x01, 0x02} gives 1*256+2 = 258, and any third
        // byte is ignored.
        if (length == 1) {
            byte b = bArr[0];
            int i2 = b < 0 ? b + 256 : b;
            JpkiProgressDialog.getInstance().logVerbose("JPKIOCSPUtil::bytesToInt: end");
            i = i2;
        } else {
            int b2 = bArr[0];
            if (b2 < 0) {
                b2 += 256;
            }
            int b3 = bArr[1];
            if (b3 < 0) {
                b3 += 256;
            }
            JpkiProgressDialog.getInstance().logVerbose("JPKIOCSPUtil::bytesToInt: end");
            i = (b2 * 256) + b3;
        }
        JpkiProgressDialog.getInstance().logInfo("JPKIOCSPResponse::getValidResult: valueInt:" + i, 3);
        JpkiProgressDialog.getInstance().logVerbose("JPKIOCSPResponse::getValidResult: end");
        return i;
    }

    /**
     * Places the node at child index 1, the critical position in an Extension laid out as extnID,
     * critical, extnValue. setExtnId uses index 0 and setExtnValue index 2, matching that field
     * order.
     */
    public void setCritical(Asn1Node asn1Node) {
        JpkiProgressDialog.getInstance().logVerbose("JPKIExtension::setCritical: start");
        insert(asn1Node, 1);
        JpkiProgressDialog.getInstance().logVerbose("JPKIExtension::setCritical: end");
    }

    /**
     * Places the extnID node, typically an OID-tagged node from the int constructor, at child
     * index 0.
     */
    public void setExtnId(OcspResponse ocspResponse) {
        JpkiProgressDialog.getInstance().logVerbose("JPKIExtension::setExtnId: start");
        insert(ocspResponse, 0);
        JpkiProgressDialog.getInstance().logVerbose("JPKIExtension::setExtnId: end");
    }

    /**
     * Places the extnValue node at child index 2, after extnID and critical.
     */
    public void setExtnValue(Asn1Node asn1Node) {
        JpkiProgressDialog.getInstance().logVerbose("JPKIExtension::setExtnValue: start");
        insert(asn1Node, 2);
        JpkiProgressDialog.getInstance().logVerbose("JPKIExtension::setExtnValue: end");
    }

    /**
     * 獲得されたOCSP Response と Request information（「nonce」）をチェックする
     */
    public CertStatus checkResponse(byte[] bArr, byte[] bArr2) throws Exception {
        // bArr is the DER of the CA certificate and bArr2 the nonce sent in the request. A
        // non-zero responseStatus is returned as CertStatus(-8, 0, status) rather than thrown.
        // Every later failure throws a JpkiException whose third code names the step after the
        // catch blocks rewrap it: 0xe signature, 3 nonce, 5 name chain, 7 CVS signature, 0xb
        // validity or extensions, 0xf CA constraints, 0xd status value.
        JpkiProgressDialog.getInstance().logVerbose("JPKIOCSPResponse::chkOCSPResponse: start");
        JpkiProgressDialog.getInstance().logVerbose("JPKIOCSPResponse::getResponceStatus: start");
        Asn1Node firstChild = getFirstChild();
        JpkiProgressDialog.getInstance().logVerbose("JPKIOCSPResponse::getResponceStatus: end");
        // responseStatus is an ENUMERATED whose first content byte is the status, and 0 means
        // successful. For example, status 3 returns CertStatus(-8, 0, 3) before any signature
        // work.
        byte[] bArr3 = firstChild.data;
        JpkiProgressDialog.getInstance().logInfo("JPKIOCSPResponse::chkOCSPResponse status:" + ((int) bArr3[0]), 3);
        byte b = bArr3[0];
        if (b != 0) {
            CertStatus certStatus = new CertStatus(-8, 0, b);
            JpkiProgressDialog.getInstance().logVerbose("JPKIOCSPResponse::chkOCSPResponse: Abnormal end");
            return certStatus;
        }
        JpkiProgressDialog.getInstance().logVerbose("JPKIOCSPResponse::getSignatureTarget: start");
        Asn1Node firstChild2 = getBasicOcspResponse().getFirstChild();
        JpkiProgressDialog.getInstance().logVerbose("JPKIOCSPResponse::getSignatureTarget: end");
        // The signed data is the DER re-encoding of tbsResponseData, taken from a freshly parsed
        // basic response.
        byte[] createDer = firstChild2.createDer();
        JpkiProgressDialog.getInstance().logVerbose("JPKIOCSPResponse::getSignatureData: start");
        // The signature BIT STRING is the element just before the basic response's last child, the
        // certs field.
        Asn1Node previousSibling = getBasicOcspResponse().getLastChild().getPreviousSibling();
        JpkiProgressDialog.getInstance().logInfo("JPKIOCSPResponse::getSignatureData: SIGNATURE TAG=" + previousSibling.getTagString(), 3);
        JpkiProgressDialog.getInstance().logVerbose("JPKIOCSPResponse::getSignatureData: end");
        byte[] bArr4 = previousSibling.data;
        byte[] createDer2 = getCvsCert().createDer();
        JpkiProgressDialog.getInstance().logVerbose("JPKIOCSPResponse::getOIDType: start");
        // The algorithm selector comes from signatureAlgorithm, the sibling after tbsResponseData.
        // OID 1.2.840.113549.1.1.11 gives 32780 and any other gives 32772, the same mapping
        // getCertOidType uses for certificates.
        String dERToOIDString = jpki.util.JpkiUtil.derToOidString(getBasicOcspResponse().getFirstChild().getNextSibling().getFirstChild().data);
        JpkiProgressDialog.getInstance().logInfo("JPKIOCSPResponse::getOIDType: oidstr:" + dERToOIDString, 3);
        int i = dERToOIDString.equals("1.2.840.113549.1.1.11") ? 32780 : 32772;
        JpkiProgressDialog.getInstance().logInfo("JPKIOCSPResponse::getOIDType: rtn:" + i, 3);
        JpkiProgressDialog.getInstance().logVerbose("JPKIOCSPResponse::getOIDType: end");
        JpkiUtil.logInt("JPKIOCSPResponse::chkOCSPResponse :algidflg :", i, JpkiProgressDialog.getInstance(), 3);
        // drop the leading unused-bits byte of the BIT STRING
        byte[] bArr5 = new byte[bArr4.length - 1];
        System.arraycopy(bArr4, 1, bArr5, 0, bArr4.length - 1);
        try {
            // The response signature is checked with the public key of the certificate embedded in
            // the response itself. That certificate is tied to the CA only by the later
            // issuer-name, signature, validity and extension checks.
            if (!jpki.util.JpkiUtil.verify(i, JpkiSmartCardUtils.getPubKey(createDer2), createDer, bArr5)) {
                JpkiProgressDialog.getInstance().logWarning("JPKIOCSPResponse::chkOCSPResponse: verify ocsp response signature failed.", 3);
                throw new JpkiException(0x4e, 0x44, 1, JpkiBaseActivity.currentActivity.getString(R.string.failed_verify));
            }
        } catch (Exception e7) {
            // Any exception in this block, including the JpkiException thrown just above for a
            // false verify, ends as a JpkiException with codes 0x4e, 0x44, 0xe.
            JpkiProgressDialog.getInstance().logWarning("JPKIOCSPResponse::chkOCSPResponse: e.getMessage() :" + e7.getMessage(), 3);
            JpkiProgressDialog.getInstance().logVerbose("JPKIOCSPResponse::chkOCSPResponse: Abnormal end");
            throw new JpkiException(0x4e, 0x44, 0xe, JpkiBaseActivity.currentActivity.getString(R.string.failed_verify));
        }
        try {
            JpkiProgressDialog.getInstance().logInfo("JPKIOCSPResponse::chkOCSPResponse: Dump Nonce Comparison---", 3);
            // The received and sent nonces are logged byte by byte as signed decimals, but only
            // when a nonce was received. bArr2 is dereferenced here, so a null sent nonce fails
            // through the catch below.
            byte[] nonceValue = getNonceValue();
            if (nonceValue != null) {
                StringBuffer stringBuffer = new StringBuffer();
                JpkiProgressDialog.getInstance().logInfo("JPKIOCSPResponse::chkOCSPResponse: recieved:", 3);
                for (int i2 = 0; i2 < nonceValue.length; i2++) {
                    stringBuffer.append(((int) nonceValue[i2]) + ",");
                }
                JpkiProgressDialog.getInstance().logInfo("JPKIOCSPResponse::chkOCSPResponse: " + new String(stringBuffer), 3);
                StringBuffer stringBuffer2 = new StringBuffer();
                JpkiProgressDialog.getInstance().logInfo("JPKIOCSPResponse::chkOCSPResponse: send:", 3);
                for (int i3 = 0; i3 < bArr2.length; i3++) {
                    stringBuffer2.append(((int) bArr2[i3]) + ",");
                }
                JpkiProgressDialog.getInstance().logInfo("JPKIOCSPResponse::chkOCSPResponse: " + new String(stringBuffer2), 3);
            }
            // Arrays.equals requires equal length and content, and two nulls compare equal. Any
            // mismatch, like every other error in this block, ends with codes 0x4d, 0x44, 3.
            if (!Arrays.equals(bArr2, nonceValue)) {
                JpkiProgressDialog.getInstance().logWarning("JPKIOCSPResponse::chkOCSPResponse: nonce different between send and recieve", 3);
                throw new JpkiException(0x4d, 0x44, 2, JpkiBaseActivity.currentActivity.getResources().getString(R.string.cvs_failed_nonce));
            }
        } catch (Exception e6) {
            JpkiProgressDialog.getInstance().logWarning("JPKIOCSPResponse::chkOCSPResponse: nonce verify error.", 3);
            JpkiProgressDialog.getInstance().logVerbose("JPKIOCSPResponse::chkOCSPResponse: Abnormal end");
            throw new JpkiException(0x4d, 0x44, 3, JpkiBaseActivity.currentActivity.getResources().getString(R.string.cvs_failed_nonce));
        }
        X509Certificate parseCertificate;
        try {
            // Name chaining: the CVS certificate's issuer name must equal the CA certificate's
            // subject name as strings from getName(). Any parse error or mismatch ends with codes
            // 0x48, 0x44, 5.
            parseCertificate = JpkiSmartCardUtils.parseCertificate(bArr);
            String name = JpkiSmartCardUtils.parseCertificate(getCvsCert().createDer()).getIssuerX500Principal().getName();
            String name2 = parseCertificate.getSubjectX500Principal().getName();
            JpkiProgressDialog.getInstance().logInfo("JPKIOCSPResponse::chkOCSPResponse issuerName:" + name, 3);
            JpkiProgressDialog.getInstance().logInfo("JPKIOCSPResponse::chkOCSPResponse subjectName:" + name2, 3);
            if (!name2.equals(name)) {
                JpkiProgressDialog.getInstance().logWarning("JPKIOCSPResponse::chkOCSPResponse: name chain unvalid", 3);
                throw new JpkiException(0x48, 0x44, 4, JpkiBaseActivity.currentActivity.getString(R.string.cvs_failed_cert_veryfy));
            }
        } catch (Exception e5) {
            JpkiProgressDialog.getInstance().logWarning("JPKIOCSPResponse::chkOCSPResponse: e.getMessage() :" + e5.getMessage(), 3);
            JpkiProgressDialog.getInstance().logVerbose("JPKIOCSPResponse::chkOCSPResponse: Abnormal end");
            throw new JpkiException(0x48, 0x44, 5, JpkiBaseActivity.currentActivity.getString(R.string.cvs_failed_cert_veryfy));
        }
        X509Certificate parseCertificate2;
        try {
            Asn1Node cvsCert = getCvsCert();
            // The CVS certificate's signature over its TBSCertificate is verified with the CA
            // public key, using the algorithm chosen by getCertOidType. That call also rejects a
            // CVS certificate whose structure fails its checks, and every failure here ends with
            // code 7.
            parseCertificate2 = JpkiSmartCardUtils.parseCertificate(cvsCert.createDer());
            byte[] signature = parseCertificate2.getSignature();
            int certOidType = getCertOidType(cvsCert);
            JpkiProgressDialog.getInstance().logInfo("JPKIOCSPResponse::chkOCSPResponse: certalgidflg:" + certOidType, 3);
            if (!jpki.util.JpkiUtil.verify(certOidType, JpkiSmartCardUtils.getPubKey(bArr), parseCertificate2.getTBSCertificate(), signature)) {
                JpkiProgressDialog.getInstance().logWarning("JPKIOCSPResponse::chkOCSPResponse: cvs cert signature not by CA", 3);
                throw new JpkiException(0x48, 0x44, 6, JpkiBaseActivity.currentActivity.getString(R.string.cvs_failed_cert_veryfy));
            }
        } catch (Exception e4) {
            JpkiProgressDialog.getInstance().logWarning("JPKIOCSPResponse::chkOCSPResponse: veriry cvs cert signature error.", 3);
            JpkiProgressDialog.getInstance().logVerbose("JPKIOCSPResponse::chkOCSPResponse: Abnormal end");
            throw new JpkiException(0x48, 0x44, 7, JpkiBaseActivity.currentActivity.getString(R.string.cvs_failed_cert_veryfy));
        }
        try {
            // checkValidity compares against the current time. An expired or not-yet-valid CVS
            // certificate throws and ends with code 0xb, the same code the extension checks below
            // produce.
            parseCertificate2.checkValidity();
            // Both critical and non-critical extensions are searched. When the certificate has no
            // extensions the set is empty, and the checks below fail.
            Set<String> extensionOIDs = new HashSet<String>();
            if (parseCertificate2.getNonCriticalExtensionOIDs() != null) {
                extensionOIDs.addAll(parseCertificate2.getNonCriticalExtensionOIDs());
            }
            if (parseCertificate2.getCriticalExtensionOIDs() != null) {
                extensionOIDs.addAll(parseCertificate2.getCriticalExtensionOIDs());
            }
            if (extensionOIDs != null) {
                Iterator<String> it = extensionOIDs.iterator();
                boolean z = false;
                while (true) {
                    if (it.hasNext()) {
                        // The CVS certificate must carry the OCSP no-check extension
                        // 1.3.6.1.5.5.7.48.1.5, whether it is marked critical or not.
                        if (it.next().equals("1.3.6.1.5.5.7.48.1.5")) {
                            z = true;
                            break;
                        }
                    } else {
                        break;
                    }
                }
                JpkiProgressDialog.getInstance().logInfo("JPKIOCSPResponse::chkOCSPResponse: found_ocsp_nocheck:" + z, 3);
                if (!z) {
                    JpkiProgressDialog.getInstance().logWarning("JPKIOCSPResponse::chkOCSPResponse: not found 1.3.6.1.5.5.7.48.1.5 in cvs extends", 3);
                    throw new JpkiException(0x48, 0x44, 8, JpkiBaseActivity.currentActivity.getString(R.string.cvs_failed_cert_veryfy));
                }
                Iterator<String> it2 = extensionOIDs.iterator();
                boolean z2 = false;
                while (true) {
                    if (it2.hasNext()) {
                        if (it2.next().equals("2.5.29.37")) {
                            z2 = true;
                            break;
                        }
                    } else {
                        z2 = false;
                        break;
                    }
                }
                JpkiProgressDialog.getInstance().logInfo("JPKIOCSPResponse::chkOCSPResponse: found_ext_keyusage:" + z2, 3);
                if (!z2) {
                    JpkiProgressDialog.getInstance().logWarning("JPKIOCSPResponse::chkOCSPResponse: not found 2.5.29.37 in cvs extends", 3);
                    JpkiProgressDialog.getInstance().logVerbose("JPKIOCSPResponse::chkOCSPResponse: Abnormal end");
                    throw new JpkiException(0x48, 0x44, 9, JpkiBaseActivity.currentActivity.getString(R.string.cvs_failed_cert_veryfy));
                }
                // getExtensionValue returns extnValue still wrapped in its OCTET STRING, and
                // createDataDer on that node yields the ExtendedKeyUsage SEQUENCE. Only the first
                // KeyPurposeId in that sequence is compared with 1.3.6.1.5.5.7.3.9.
                byte[] extensionValue = parseCertificate2.getExtensionValue("2.5.29.37");
                Asn1Node asn1Node = new Asn1Node(extensionValue);
                JpkiProgressDialog.getInstance().logInfo("JPKIOCSPResponse::chkOCSPResponse: extValue.toDataString():" + asn1Node.toDataString(), 3);
                String dataString = new Asn1Node(asn1Node.createDataDer()).getFirstChild().toDataString();
                JpkiProgressDialog.getInstance().logInfo("JPKIOCSPResponse::chkOCSPResponse: oiddata:" + dataString, 3);
                if (!dataString.equals("1.3.6.1.5.5.7.3.9")) {
                    JpkiProgressDialog.getInstance().logWarning("JPKIOCSPResponse::chkOCSPResponse: not found 1.3.6.1.5.5.7.3.9 in cvs extends", 3);
                    throw new JpkiException(0x48, 0x44, 10, JpkiBaseActivity.currentActivity.getString(R.string.cvs_failed_cert_veryfy));
                }
            }
        } catch (Exception e3) {
            JpkiProgressDialog.getInstance().logWarning("JPKIOCSPResponse::chkOCSPResponse: cvs cert period or extend valid error.", 3);
            JpkiProgressDialog.getInstance().logVerbose("JPKIOCSPResponse::chkOCSPResponse: Abnormal end");
            throw new JpkiException(0x48, 0x44, 0xb, JpkiBaseActivity.currentActivity.getString(R.string.cvs_failed_cert_veryfy));
        }
        try {
            // X509Certificate.getBasicConstraints returns Integer.MAX_VALUE for a CA with no path
            // length limit and -1 for a non-CA. Any other value, such as a path length of 0,
            // throws code 0xc, which the catch replaces with 0xf; only JpkiException is caught
            // here.
            JpkiProgressDialog.getInstance().logInfo("JPKIOCSPResponse::chkOCSPResponse: CA BasicConstraints=" + parseCertificate.getBasicConstraints(), 3);
            if (parseCertificate.getBasicConstraints() != Integer.MAX_VALUE) {
                throw new JpkiException(0x48, 0x44, 0xc, JpkiBaseActivity.currentActivity.getString(R.string.cvs_failed_cert_veryfy));
            }
        } catch (JpkiException e2) {
            JpkiProgressDialog.getInstance().logWarning("JPKIOCSPResponse::chkOCSPResponse: CA BasicConstraints Error." + e2, 3);
            JpkiProgressDialog.getInstance().logVerbose("JPKIOCSPResponse::chkOCSPResponse: Abnormal end");
            throw new JpkiException(0x48, 0x44, 0xf, JpkiBaseActivity.currentActivity.getString(R.string.cvs_failed_cert_veryfy));
        }
        int validResult;
        try {
            // A failure to reach or convert the status value, including an empty value, ends with
            // codes 0x47, 0x44, 0xd.
            validResult = getValidResult();
            JpkiProgressDialog.getInstance().logInfo("JPKIOCSPResponse::chkOCSPResponse: serverValidate:" + validResult, 3);
        } catch (Exception e) {
            JpkiProgressDialog.getInstance().logWarning("JPKIOCSPResponse::chkOCSPResponse: getValidResult Error." + e, 3);
            JpkiProgressDialog.getInstance().logVerbose("JPKIOCSPResponse::chkOCSPResponse: Abnormal end");
            throw new JpkiException(0x47, 0x44, 0xd, JpkiBaseActivity.currentActivity.getString(R.string.cvs_failed_analyze));
        }
        JpkiUtil.logInt("JPKIOCSPResponse::chkOCSPResponse: serverValidate:", validResult, JpkiProgressDialog.getInstance(), 3);
        // A value of 0 gives CertStatus(0, 0, 0) and any other value v gives CertStatus(-1, v, 0).
        // For example, bytes 01 02 give 258 and CertStatus(-1, 258, 0).
        CertStatus certStatus2 = validResult != 0 ? new CertStatus(-1, validResult, 0) : new CertStatus(0, validResult, 0);
        JpkiProgressDialog.getInstance().logVerbose("JPKIOCSPResponse::chkOCSPResponse: end");
        return certStatus2;
    }

    /**
     * The top node's last child is the responseBytes wrapper. Its first child is the ResponseBytes
     * SEQUENCE, whose first child is responseType and whose next sibling is the response OCTET
     * STRING. That OCTET STRING's content is parsed again as DER, so each call returns a new
     * BasicOCSPResponse tree, and the responseType OID is not checked.
     */
    public Asn1Node getBasicOcspResponse() throws Exception {
        JpkiProgressDialog.getInstance().logVerbose("JPKIOCSPResponse::getBasicOCSPResponce: start");
        JpkiProgressDialog.getInstance().logVerbose("JPKIOCSPResponse::getResponceBytes: start");
        Asn1Node lastChild = getLastChild();
        JpkiProgressDialog.getInstance().logVerbose("JPKIOCSPResponse::getResponceBytes: end");
        Asn1Node lastChild2 = lastChild.getFirstChild().getFirstChild();
        Asn1Node asn1Node = new Asn1Node(lastChild2.getNextSibling().createDataDer());
        JpkiProgressDialog.getInstance().logVerbose("JPKIOCSPResponse::getBasicOCSPResponce: end");
        return asn1Node;
    }
}
