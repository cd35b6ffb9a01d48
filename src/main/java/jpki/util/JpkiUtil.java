/*
 * Provides the hashing and DigestInfo wrapping used for signing and verifying on the card,
 * conversion between dotted OID strings and DER content bytes, user messages for revoke-server
 * result codes, and construction of a signed OCSP request. The sign and verify paths share one
 * chain: JpkiSmartCardUtils.getDigest hashes the data, getDigestWithOid adds the DigestInfo
 * header, and the result goes to JpkiSmartCardUtils.sign or verify. The ByDigest variants enter
 * that chain after the hashing step. createOcspRequest assembles an Asn1Node tree, passes its
 * tbsRequest to OcspResponse.createSignatureByIcData, and attaches a fresh random nonce to the
 * returned node. All methods are static and log through the JpkiProgressDialog singleton, and the
 * error and message paths read localized strings through JpkiBaseActivity.currentActivity, which
 * must be set.
 */
package jpki.util;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Enumeration;
import java.util.StringTokenizer;

import app.asn1.Asn1Node;
import app.log.JpkiProgressDialog;
import app.smartcard.JpkiSmartCardUtils;
import app.ui.JpkiBaseActivity;
import app.ui.JpkiException;

import jpki.ocsp.CertificateData;
import jpki.ocsp.OcspResponse;
import jpki.ocsp.OcspRequestNode;
import jpki.ocsp.SingleRequestExtensions;
import jp.go.pelvevo.mobile.R;

/**
 * The app's own part of an R8-merged class: object identifiers (JPKIObjectID), digests, signing and
 * verifying on the card (JPKICrypt), the revoke result message and the OCSP request builder. The
 * library-only members stay in JpkiUtilLibraryParts.java, out of the build.
 */
public final class JpkiUtil {

    /**
     * Hashes data for the given mechanism, wraps the hash in its DigestInfo header and has it
     * signed through signByDigest; with 32772 (SHA-1) a 20-byte hash becomes 35 bytes before
     * signing. A null data throws JpkiException with the invalid-target message instead of
     * reaching the card. For a mechanism that getDigestWithOid does not handle, the wrapped digest
     * is null, and signByDigest receives that null.
     */
    public static byte[] signWithMechanism(int targetMechanism, byte[] data) throws JpkiException {
        JpkiProgressDialog.getInstance().logVerbose("JPKICrypt::sign: start");

        app.nfc.JpkiUtil.logInt("JPKICrypt::sign: mechanism:", targetMechanism, JpkiProgressDialog.getInstance(), 3);

        if (data == null) {
            // 署名対象データが有りません
            JpkiProgressDialog.getInstance().logVerbose("JPKICrypt::sign: Abnormal end");
            throw new JpkiException(66, 36, 1, JpkiBaseActivity.currentActivity.getResources().getString(R.string.exception_invalid_sign_target));
        }

        byte[] retBytes = signByDigest(targetMechanism, getDigestWithOid(targetMechanism, JpkiSmartCardUtils.getDigest(targetMechanism, data)));

        JpkiProgressDialog.getInstance().logVerbose("JPKICrypt::sign: end");
        return retBytes;
    }

    /**
     * Signs an already prepared digest, normally the wrapped bytes from getDigestWithOid, by
     * passing it to JpkiSmartCardUtils.sign with first argument 1; targetMechanism appears only in
     * the log. authSignByDigest makes the same call with 2, and that argument is the only
     * difference between the two signing paths.
     */
    public static byte[] signByDigest(int targetMechanism, byte[] digest) throws JpkiException {
        JpkiProgressDialog.getInstance().logVerbose("JPKICrypt::signByDigest: start");

        app.nfc.JpkiUtil.logInt("JPKICrypt::signByDigest: mechanism:", targetMechanism, JpkiProgressDialog.getInstance(), 3);

        byte[] retBytes = JpkiSmartCardUtils.sign(1, digest);

        JpkiProgressDialog.getInstance().logVerbose("JPKICrypt::signByDigest: end");
        return retBytes;
    }

    /**
     * Follows the same flow as signWithMechanism, but the wrapped digest goes to authSignByDigest,
     * and a null data is reported with detail code 2 rather than 1.
     */
    public static byte[] authSign(int targetMechanism, byte[] data) throws JpkiException {
        JpkiProgressDialog.getInstance().logVerbose("JPKICrypt::authSign: start");

        app.nfc.JpkiUtil.logInt("JPKICrypt::authSign: mechanism:", targetMechanism, JpkiProgressDialog.getInstance(), 3);

        if (data == null) {
            // 署名対象データが有りません
            JpkiProgressDialog.getInstance().logVerbose("JPKICrypt::authSign: Abnormal end");
            throw new JpkiException(66, 36, 2, JpkiBaseActivity.currentActivity.getResources().getString(R.string.exception_invalid_sign_target));
        }

        byte[] retBytes = authSignByDigest(targetMechanism, getDigestWithOid(targetMechanism, JpkiSmartCardUtils.getDigest(targetMechanism, data)));

        JpkiProgressDialog.getInstance().logVerbose("JPKICrypt::authSign: end");
        return retBytes;
    }

    /**
     * Passes the digest unchanged to JpkiSmartCardUtils.sign with first argument 2, the
     * counterpart of signByDigest; no wrapping or length check happens here.
     */
    public static byte[] authSignByDigest(int targetMechanism, byte[] digest) throws JpkiException {
        JpkiProgressDialog.getInstance().logVerbose("JPKICrypt::authSignByDigest: start");

        app.nfc.JpkiUtil.logInt("JPKICrypt::authSignByDigest: mechanism:", targetMechanism, JpkiProgressDialog.getInstance(), 3);

        byte[] retBytes = JpkiSmartCardUtils.sign(2, digest);

        JpkiProgressDialog.getInstance().logVerbose("JPKICrypt::authSignByDigest: end");
        return retBytes;
    }

    /**
     * Recomputes the hash of data and wraps it exactly as the signing path does, so the bytes
     * checked against signature match what signWithMechanism sent to the card;
     * JpkiSmartCardUtils.verify produces the boolean. A null pubKey is not rejected here: it is
     * only left out of the log and is passed on as is.
     */
    public static boolean verify(int targetMechanism, RSAPublicKey pubKey, byte[] data, byte[] signature) throws JpkiException {
        JpkiProgressDialog.getInstance().logVerbose("JPKICrypt::verify: start");

        JpkiProgressDialog.getInstance().logInfo("JPKICrypt::verify: mechanism:" + targetMechanism, 3);
        if (pubKey != null) {
            JpkiProgressDialog.getInstance().logInfo("JPKICrypt::verify: pubKey:" + pubKey.toString(), 3);
        }

        boolean retFlag = JpkiSmartCardUtils.verify(targetMechanism, pubKey, getDigestWithOid(targetMechanism, JpkiSmartCardUtils.getDigest(targetMechanism, data)), signature);

        JpkiProgressDialog.getInstance().logVerbose("JPKICrypt::verify: end");
        return retFlag;
    }

    /**
     * Entry for callers that already hold the digest: unlike verify, no DigestInfo prefix is
     * added, so the digest must already be in the form JpkiSmartCardUtils.verify expects for the
     * mechanism.
     */
    public static boolean verifyByDigest(int targetMechanism, RSAPublicKey pubKey, byte[] digest, byte[] signature) throws JpkiException {
        JpkiProgressDialog.getInstance().logVerbose("JPKICrypt::verifyByDigest: start");

        JpkiProgressDialog.getInstance().logInfo("JPKICrypt::verifyByDigest: mechanism:" + targetMechanism, 3);
        if (pubKey != null) {
            JpkiProgressDialog.getInstance().logInfo("JPKICrypt::verifyByDigest: pubKey:" + pubKey.toString(), 3);
        }

        boolean retFlag = JpkiSmartCardUtils.verify(targetMechanism, pubKey, digest, signature);

        JpkiProgressDialog.getInstance().logVerbose("JPKICrypt::verifyByDigest: end");
        return retFlag;
    }

    /**
     * Builds the DigestInfo-prefixed hash for the two handled mechanisms and returns null
     * otherwise. For mechanism 32780, a 32-byte hash gives a 51-byte array (prefix, then hash). A
     * 51-byte input is copied unchanged into a new array. Any other length, such as 20, leaves the
     * length at 0, so null is returned. Mechanisms other than 32780 and 32772, and a null digest
     * (treated as length 0), also yield null.
     */
    public static byte[] getDigestWithOid(int mechanism, byte[] digest) {
        JpkiProgressDialog.getInstance().logVerbose("JPKICrypt::getDigestWithOID: start");

        app.nfc.JpkiUtil.logInt("JPKICrypt::getDigestWithOID: mechanism:", mechanism, JpkiProgressDialog.getInstance(), 3);

        // Stays 0 unless a case below recognises the hash length, and 0 is the signal to return
        // null.
        int digestWithOidLength = 0;
        int hashLength;

        if (digest != null) {
            hashLength = digest.length;
        } else {
            hashLength = 0;
        }

        app.nfc.JpkiUtil.logInt("hashLength: ", hashLength, JpkiProgressDialog.getInstance(), 3);

        byte[] digestWithOid = null;
        byte[] hashOid;
        if (mechanism == 32780) {
            // SHA-256: a bare 32-byte hash gets its DigestInfo prefix, a 51-byte one already has it
            if (hashLength == 32) {
                hashOid = JpkiSmartCardUtils.SHA256_DIGEST_INFO_PREFIX;
                // 51 is 19 prefix bytes plus 32 hash bytes. The buffer below is sized to exactly
                // this, so the prefix constant has to be 19 bytes long or the second put
                // overflows.
                digestWithOidLength = 51;
            } else {
                if (hashLength == 51) {
                    digestWithOidLength = hashLength;
                }
                hashOid = null;
            }
        } else if (mechanism != 32772) {
            hashOid = null;
        } else {
            // SHA-1: a bare 20-byte hash gets its DigestInfo prefix, a 35-byte one already has it
            if (hashLength == 20) {
                hashOid = JpkiSmartCardUtils.SHA1_DIGEST_INFO_PREFIX;
                // 35 is 15 prefix bytes plus 20 hash bytes, with the same sizing rule as the
                // SHA-256 case.
                digestWithOidLength = 35;
            } else {
                if (hashLength == 35) {
                    digestWithOidLength = hashLength;
                }
                hashOid = null;
            }
        }

        app.nfc.JpkiUtil.logInt("digestWithOidLength: ", digestWithOidLength, JpkiProgressDialog.getInstance(), 3);

        // Fills the fresh buffer in the order prefix, then hash; without a prefix the result is
        // just a copy of the already wrapped input. array() returns the whole backing array, which
        // is full because the capacity equals the written length.
        if (digestWithOidLength > 0) {
            ByteBuffer byteBuffer = ByteBuffer.allocate(digestWithOidLength);
            if (hashOid != null) {
                byteBuffer.put(hashOid);
            }
            if (digest != null) {
                byteBuffer.put(digest);
            }
            digestWithOid = byteBuffer.array();
        }

        JpkiProgressDialog.getInstance().logVerbose("JPKICrypt::getDigestWithOID: end");
        return digestWithOid;
    }

    /**
     * Decodes DER object identifier content bytes, without tag and length, to dotted form.
     * Example: {0x2A, 0x86, 0x48} gives 42 / 40 = 1 and 42 % 40 = 2. Then 0x86 adds 6 and, with
     * its high bit set, continues the arc, and 0x48 makes (6 << 7) + 72 = 840, giving "1.2.840". A
     * null input returns the empty string, while an empty array, or content whose last byte has
     * the high bit set, returns null.
     */
    public static String derToOidString(byte[] der) {
        JpkiProgressDialog.getInstance().logVerbose("JPKIObjectID:derToOidString: start");
        StringBuffer buffer = new StringBuffer();
        if (der == null) {
            app.nfc.JpkiUtil.logWithLevel(3, "JPKIObjectID:derToOidString: return:", "JPKIObjectID:derToOidString: end");
            return "";
        }
        JpkiProgressDialog.getInstance().logInfo("JPKIObjectID:derToOidString: der.length:" + der.length, 3);
        // A non-empty array always yields at least the first two arcs; {0x2B} alone gives "1.3".
        if (der.length > 0) {
            // the first byte holds the first two arcs
            buffer.append(String.valueOf(der[0] / 40));
            buffer.append(".");
            buffer.append(String.valueOf(der[0] % 40));
            int length = der.length;
            int index = 1;
            if (length > 1) {
                // A last byte with the high bit set means the final arc never ends, so the whole
                // value is rejected before any later arc is appended.
                if (der[der.length - 1] < 0) {
                    app.nfc.JpkiUtil.logWithLevel(3, "JPKIObjectID:derToOidString: return: null", "JPKIObjectID:derToOidString: end(null)");
                    return null;
                }
                // Accumulates base-128 digits: each byte adds its low 7 bits, a negative byte
                // (high bit set) continues the arc, and a non-negative byte ends it, appends it
                // and resets the accumulator.
                int arc = 0;
                for (; index < der.length; index++) {
                    // Shifting 0 leaves 0, so skipping the shift while arc is 0 gives the same
                    // value for the first digit of each arc.
                    if (arc != 0) {
                        arc <<= 7;
                    }
                    byte current = der[index];
                    arc += current & 0x7f;
                    if (current >= 0) {
                        buffer.append(".");
                        buffer.append(String.valueOf(String.valueOf(arc)));
                        arc = 0;
                    }
                }
            }
            JpkiProgressDialog.getInstance().logInfo("JPKIObjectID:derToOidString: return:" + buffer.toString(), 3);
            JpkiProgressDialog.getInstance().logVerbose("JPKIObjectID:derToOidString: end");
            return buffer.toString();
        }
        app.nfc.JpkiUtil.logWithLevel(3, "JPKIObjectID:derToOidString: return: null", "JPKIObjectID:derToOidString: end(null)");
        return null;
    }

    /**
     * Turns a revoke-server result code into dialog text: a code-specific message, the code in
     * parentheses, a blank line, then guidance. Only 607, 608, 611, 652, 654, 655, 657, 658 and
     * 663 carry their own guidance; every other code gets revoke_error_msg1. For example, 607
     * yields the revoked message, "(607)", a blank line and revoke_error_msg4.
     */
    public static String getSendRevokeMessage(int resultCode) {
        app.nfc.JpkiUtil.logInt("RevokeLogicBase::getSendRevokeMessage: resultCode :", resultCode,
                app.nfc.JpkiUtil.logAndGetLogger("RevokeLogicBase::getSendRevokeMessage: start"), 3);
        String guidance = null;
        String message;
        switch (resultCode) {
            case 600:
                message = JpkiBaseActivity.currentActivity.getString(R.string.jpki_server_verify_error_str);
                break;
            case 601:
                message = JpkiBaseActivity.currentActivity.getString(R.string.jpki_server_apply_error_str);
                break;
            case 602:
                message = JpkiBaseActivity.currentActivity.getString(R.string.jpki_server_expired_error_str);
                break;
            case 603:
                message = JpkiBaseActivity.currentActivity.getString(R.string.jpki_server_data_error_str);
                break;
            case 604:
                message = JpkiBaseActivity.currentActivity.getString(R.string.jpki_server_issuer_error_str);
                break;
            case 605:
                message = JpkiBaseActivity.currentActivity.getString(R.string.jpki_server_validity_error_str);
                break;
            case 606:
                message = JpkiBaseActivity.currentActivity.getString(R.string.jpki_server_ocsp_error_str);
                break;
            case 607:
                message = JpkiBaseActivity.currentActivity.getString(R.string.jpki_server_revoked_error_str);
                guidance = JpkiBaseActivity.currentActivity.getString(R.string.revoke_error_msg4);
                break;
            case 608:
                message = JpkiBaseActivity.currentActivity.getString(R.string.jpki_server_applyed_error_str);
                guidance = JpkiBaseActivity.currentActivity.getString(R.string.revoke_error_msg2);
                break;
            case 609:
                message = JpkiBaseActivity.currentActivity.getString(R.string.jpki_server_db_error_str);
                break;
            case 610:
                message = JpkiBaseActivity.currentActivity.getString(R.string.jpki_server_pw_lock_error_str);
                break;
            case 611:
                message = JpkiBaseActivity.currentActivity.getString(R.string.jpki_server_jam_error_str);
                guidance = JpkiBaseActivity.currentActivity.getString(R.string.revoke_error_msg5);
                break;
            case 612:
                message = JpkiBaseActivity.currentActivity.getString(R.string.jpki_server_other_error_str);
                break;
            case 620:
                message = JpkiBaseActivity.currentActivity.getString(R.string.jpki_server_unspecified_cert_error_str);
                break;
            case 621:
                message = JpkiBaseActivity.currentActivity.getString(R.string.jpki_server_cert_owner_unmatch_str);
                break;
            case 652:
                message = JpkiBaseActivity.currentActivity.getString(R.string.jpki_server_signed_expired_error_str);
                guidance = JpkiBaseActivity.currentActivity.getString(R.string.revoke_error_msg6);
                break;
            case 654:
                message = JpkiBaseActivity.currentActivity.getString(R.string.jpki_server_signed_issuer_error_str);
                guidance = JpkiBaseActivity.currentActivity.getString(R.string.revoke_error_msg6);
                break;
            case 655:
                message = JpkiBaseActivity.currentActivity.getString(R.string.jpki_server_signed_validity_error_str);
                guidance = JpkiBaseActivity.currentActivity.getString(R.string.revoke_error_msg6);
                break;
            case 656:
                message = JpkiBaseActivity.currentActivity.getString(R.string.jpki_server_signed_ocsp_error_str);
                break;
            case 657:
                message = JpkiBaseActivity.currentActivity.getString(R.string.jpki_server_signed_revoked_error_str);
                guidance = JpkiBaseActivity.currentActivity.getString(R.string.revoke_error_msg7);
                break;
            case 658:
                message = JpkiBaseActivity.currentActivity.getString(R.string.jpki_server_signed_applyed_error_str);
                guidance = JpkiBaseActivity.currentActivity.getString(R.string.revoke_error_msg8);
                break;
            case 663:
                message = JpkiBaseActivity.currentActivity.getString(R.string.jpki_server_signed_certificate_hold_str);
                guidance = JpkiBaseActivity.currentActivity.getString(R.string.revoke_error_msg9);
                break;
            // The only code whose message is shown without its number; it has no guidance of its
            // own, so it ends with revoke_error_msg1.
            case 707:
                message = JpkiBaseActivity.currentActivity.getString(R.string.jpki_confirm_result_msg_http_not_acccess_err);
                break;
            // Unlisted codes fall back to the same text as 612 but keep their own number, so 999
            // gives the other-error text followed by "(999)" and the default guidance.
            default:
                message = JpkiBaseActivity.currentActivity.getString(R.string.jpki_server_other_error_str);
                break;
        }
        // Guidance stays null for codes without a line of their own, and null selects the generic
        // revoke_error_msg1.
        String detail = guidance == null ? JpkiBaseActivity.currentActivity.getString(R.string.revoke_error_msg1) : guidance;
        // every code except 707 is appended to the message
        String resultMessage = (resultCode != 707 ? message + "(" + resultCode + ")" : message) + "\n\n" + detail;
        JpkiProgressDialog.getInstance().logInfo("RevokeLogicBase::getSendRevokeMessage: resultMessage :" + resultMessage, 3);
        JpkiProgressDialog.getInstance().logVerbose("RevokeLogicBase::getSendRevokeMessage: end");
        return resultMessage;
    }

    /**
     * Builds a signed OCSP request for targetCert. Its parts are: a CertID from the target's
     * issuer name, authority key identifier and serial number; two critical single-request
     * extensions carrying the raw targetCert and caCert bytes; a requestor name from
     * requestorCert's subject; a 32-byte random nonce; and a signature over tbsRequest.
     * hashAlgorithm must be 0 or 2. It selects the signature algorithm but not the CertID hash,
     * which is SHA-1 in both cases. Checked failures throw JpkiException with detail 1, 2, 3, 7, 8
     * or 9, while an exception inside the signature block is rethrown as is.
     */
    public static OcspRequestNode createOcspRequest(byte[] targetCert, byte[] caCert, byte[] requestorCert, long hashAlgorithm) throws Exception {
        JpkiProgressDialog.getInstance().logVerbose("JPKIOCSPUtil::createOCSPRequest: start");
        OcspRequestNode ocspRequest;
        CertificateData target;
        Asn1Node targetExtensions;
        CertificateData requestor;
        try {
            ocspRequest = new OcspRequestNode();
            JpkiProgressDialog.getInstance().logVerbose("JPKIOCSPRequest::JPKIOCSPRequest: start");
            // Tag 48 (0x30) is the DER SEQUENCE tag. The outer node gets its two children only at
            // the end, and its nonce stays null until then.
            ocspRequest.tag = 48;
            ocspRequest.nonce = null;
            JpkiProgressDialog.getInstance().logVerbose("JPKIOCSPRequest::JPKIOCSPRequest: end");
            // Any exception while parsing any of the three certificates surfaces as detail code 1;
            // targetExtensions and requestor feed the CertID and requestor steps below.
            target = new CertificateData(targetCert);
            targetExtensions = target.extensions;
            new CertificateData(caCert);
            requestor = new CertificateData(requestorCert);
        } catch (Exception e) {
            JpkiProgressDialog.getInstance().logWarning("JPKIOCSPUtil::createOCSPRequest: create ocspRequest error. " + e, 3);
            JpkiProgressDialog.getInstance().logVerbose("JPKIOCSPUtil::createOCSPRequest: Abnormal end");
            throw new JpkiException(73, 69, 1, JpkiBaseActivity.currentActivity.getString(R.string.cvs_failed_create_req));
        }
        if (targetCert == null || targetCert.length == 0) {
            JpkiProgressDialog.getInstance().logWarning("JPKIOCSPUtil::createOCSPRequest: create ocspRequest error. 1", 3);
            JpkiProgressDialog.getInstance().logVerbose("JPKIOCSPUtil::createOCSPRequest: Abnormal end");
            throw new JpkiException(73, 69, 2, JpkiBaseActivity.currentActivity.getString(R.string.cvs_failed_create_req));
        }
        // This check admits only 0, 1 or 2 (detail 3 otherwise), and the next one also rejects 1
        // (detail 7), so only 0 and 2 pass both.
        if (hashAlgorithm != 0L && hashAlgorithm != 2L && hashAlgorithm != 1L) {
            JpkiProgressDialog.getInstance().logWarning("JPKIOCSPUtil::createOCSPRequest: create ocspRequest error. 2", 3);
            JpkiProgressDialog.getInstance().logVerbose("JPKIOCSPUtil::createOCSPRequest: Abnormal end");
            throw new JpkiException(73, 69, 3, JpkiBaseActivity.currentActivity.getString(R.string.cvs_failed_create_req));
        }
        if (hashAlgorithm != 0L && hashAlgorithm != 2L) {
            JpkiProgressDialog.getInstance().logWarning("JPKIOCSPUtil::createOCSPRequest: create ocspRequest error. unknown hash algorithm", 3);
            JpkiProgressDialog.getInstance().logVerbose("JPKIOCSPUtil::createOCSPRequest: Abnormal end");
            throw new JpkiException(73, 69, 7, JpkiBaseActivity.currentActivity.getString(R.string.cvs_failed_create_req));
        }

        // CertID.hashAlgorithm: SHA-1 with NULL parameters
        String hashOid = new String("1.3.14.3.2.26");
        Asn1Node algorithmOid = new OcspResponse(5);
        algorithmOid.setDataString(hashOid);
        // The algorithm identifier holds the OID followed by a NULL node (tag 5) and becomes child
        // 0 of the CertID.
        Asn1Node hashAlgorithmId = new OcspResponse(0);
        hashAlgorithmId.insert(algorithmOid, 0);
        Asn1Node nullParameter = new Asn1Node();
        nullParameter.tag = 5;
        hashAlgorithmId.add(nullParameter);
        // CertID children are inserted at fixed indices 0 to 3 in the order hashAlgorithm,
        // issuerNameHash, issuerKeyHash, serialNumber.
        Asn1Node certId = new OcspResponse();
        JpkiProgressDialog.getInstance().logVerbose("JPKICertID::JPKICertID: start");
        certId.tag = 48;
        JpkiProgressDialog.getInstance().logVerbose("JPKICertID::JPKICertID: end");
        JpkiProgressDialog.getInstance().logVerbose("JPKICertID::setHashAlgorithm: start");
        certId.insert(hashAlgorithmId, 0);
        JpkiProgressDialog.getInstance().logVerbose("JPKICertID::setHashAlgorithm: end");

        // targetCert is parsed again with the platform X.509 factory to obtain the DER-encoded
        // issuer name; a parse error here gives detail 8.
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        ByteArrayInputStream stream = new ByteArrayInputStream(targetCert);
        X509Certificate certificate;
        try {
            certificate = (X509Certificate) factory.generateCertificate(stream);
        } catch (CertificateException e) {
            JpkiProgressDialog.getInstance().logWarning("JPKIOCSPUtil::createOCSPRequest: Encodeing of CACertificate is Invalid.", 3);
            JpkiProgressDialog.getInstance().logWarning("JPKIOCSPUtil::createOCSPRequest: create ocspRequest IssuerNameHash error.", 3);
            JpkiProgressDialog.getInstance().logVerbose("JPKIOCSPUtil::createOCSPRequest: Abnormal end");
            throw new JpkiException(73, 69, 8, JpkiBaseActivity.currentActivity.getString(R.string.cvs_failed_create_req));
        }
        // The target certificate's issuer name, as DER bytes from X500Principal.getEncoded, is the
        // input hashed for issuerNameHash.
        byte[] issuerName = certificate.getIssuerX500Principal().getEncoded();

        // CertID.issuerNameHash; the issuer name is always hashed with algorithm 0 (SHA-1)
        JpkiProgressDialog.getInstance().logVerbose("JPKIOCSPUtil::createHashData: start");
        // Fixed at 0 whatever hashAlgorithm is, so the digest is SHA-1, consistent with the SHA-1
        // OID placed in CertID.hashAlgorithm above.
        long nameHashAlgorithm = 0L;
        Asn1Node issuerNameHash;
        if (issuerName == null) {
            JpkiProgressDialog.getInstance().logWarning("JPKIOCSPUtil::createHashData: Error:input param object==null.", 3);
            JpkiProgressDialog.getInstance().logVerbose("JPKIOCSPUtil::createHashData: Abnormal end");
            issuerNameHash = null;
        } else if (nameHashAlgorithm != 0L && nameHashAlgorithm != 2L && nameHashAlgorithm != 1L) {
            JpkiProgressDialog.getInstance().logWarning("JPKIOCSPUtil::createHashData: unknown hash algorithm.", 3);
            JpkiProgressDialog.getInstance().logVerbose("JPKIOCSPUtil::createHashData: Abnormal end");
            issuerNameHash = null;
        } else {
            try {
                MessageDigest messageDigest;
                if (nameHashAlgorithm == 0L) {
                    messageDigest = MessageDigest.getInstance("SHA-1");
                } else if (nameHashAlgorithm == 2L) {
                    messageDigest = MessageDigest.getInstance("SHA-256");
                } else {
                    messageDigest = MessageDigest.getInstance("MD5");
                }
                messageDigest.update(issuerName);
                byte[] nameHash = messageDigest.digest();
                issuerNameHash = new OcspResponse(6);
                issuerNameHash.data = nameHash;
                JpkiProgressDialog.getInstance().logVerbose("JPKIOCSPUtil::createHashData: end");
            } catch (Exception e) {
                JpkiProgressDialog.getInstance().logWarning("JPKIOCSPUtil::createHashData: e.getMessage() :" + e.getMessage(), 3);
                JpkiProgressDialog.getInstance().logVerbose("JPKIOCSPUtil::createHashData: Abnormal end");
                issuerNameHash = null;
            }
        }
        JpkiProgressDialog.getInstance().logVerbose("JPKICertID::setIssuerNameHash: start");
        certId.insert(issuerNameHash, 1);
        JpkiProgressDialog.getInstance().logVerbose("JPKICertID::setIssuerNameHash: end");

        // look for the authority key identifier extension (old OID first, then the current one)
        JpkiProgressDialog.getInstance().logVerbose("JPKICertificateField::findAuthKey: start");
        // Two breadth-first enumerations over the same extensions tree are created up front so
        // that the second search starts again from the top; it runs only when the first finds no
        // node whose string form is 2.5.29.1.
        Enumeration elements = targetExtensions.breadthFirstEnumeration();
        Enumeration fallbackElements = targetExtensions.breadthFirstEnumeration();
        Asn1Node extension = null;
        boolean found;
        while (true) {
            if (!elements.hasMoreElements()) {
                found = false;
                break;
            }
            extension = (Asn1Node) elements.nextElement();
            JpkiProgressDialog.getInstance().logInfo("JPKICertificateField::findAuthKey: tmp.toDataString() :" + extension.toDataString(), 5);
            if (extension.toDataString() != null && extension.toDataString().equals("2.5.29.1")) {
                found = true;
                break;
            }
        }
        if (!found) {
            while (fallbackElements.hasMoreElements()) {
                extension = (Asn1Node) fallbackElements.nextElement();
                JpkiProgressDialog.getInstance().logInfo("JPKICertificateField::findAuthKey: tmp.toDataString() :" + extension.toDataString(), 5);
                if (extension.toDataString() != null && extension.toDataString().equals("2.5.29.35")) {
                    found = true;
                    break;
                }
            }
        }
        JpkiProgressDialog.getInstance().logInfo("JPKICertificateField::findAuthKey: found :" + found, 5);
        Asn1Node authorityKey;
        if (found) {
            // The matched node is the extension's OID, so the key identifier value comes from the
            // sibling after it. When nothing matched, extension still refers to the last node
            // visited, but it is ignored because found is false.
            authorityKey = extension.getNextSibling();
            JpkiProgressDialog.getInstance().logInfo("JPKICertificateField::findAuthKey: tmp : not null", 5);
        } else {
            JpkiProgressDialog.getInstance().logInfo("JPKICertificateField::findAuthKey: tmp : null", 5);
            authorityKey = null;
        }
        JpkiProgressDialog.getInstance().logVerbose("JPKICertificateField::findAuthKey: end");
        // A target certificate without an authority key identifier extension cannot give an
        // issuerKeyHash and stops here with detail 9.
        if (authorityKey == null) {
            JpkiProgressDialog.getInstance().logWarning("JPKIOCSPUtil::createOCSPRequest: create ocspRequest IssuerKeyHash error.", 3);
            JpkiProgressDialog.getInstance().logVerbose("JPKIOCSPUtil::createOCSPRequest: Abnormal end");
            throw new JpkiException(73, 69, 9, JpkiBaseActivity.currentActivity.getString(R.string.cvs_failed_create_req));
        }
        // CertID.issuerKeyHash: the key identifier without its 4 leading header bytes
        byte[] keyIdentifier = authorityKey.createDataDer();
        // For a 24-byte encoding the key hash is its last 20 bytes; an encoding shorter than 4
        // bytes makes the size negative and throws NegativeArraySizeException.
        byte[] keyHash = new byte[keyIdentifier.length - 4];
        System.arraycopy(keyIdentifier, 4, keyHash, 0, keyIdentifier.length - 4);
        Asn1Node issuerKeyHash = new OcspResponse(6);
        issuerKeyHash.data = keyHash;
        JpkiProgressDialog.getInstance().logVerbose("JPKICertID::setIssuerKeyHash: start");
        certId.insert(issuerKeyHash, 2);
        JpkiProgressDialog.getInstance().logVerbose("JPKICertID::setIssuerKeyHash: end");
        // A new node is built from the DER encoding of target's serial number node, so the CertID
        // holds its own node rather than one from target's tree.
        Asn1Node targetSerial = target.serialNumber;
        Asn1Node serialNumber = new OcspResponse(targetSerial.createDer());
        JpkiProgressDialog.getInstance().logInfo("JPKIOCSPUtil::createOCSPRequest: serialNumber:" + serialNumber.toDataString(), 3);
        JpkiProgressDialog.getInstance().logVerbose("JPKICertID::setSerialNumber: start");
        certId.insert(serialNumber, 3);
        JpkiProgressDialog.getInstance().logVerbose("JPKICertID::setSerialNumber: end");

        SingleRequestExtensions singleExtensions = new SingleRequestExtensions();
        JpkiProgressDialog.getInstance().logVerbose("JPKISingleRequestExtensions::JPKISingleRequestExtensions: start");
        // Tag -96 is the byte 0xA0, context-specific constructed [0], wrapping the single-request
        // extensions.
        singleExtensions.tag = -96;
        JpkiProgressDialog.getInstance().logVerbose("JPKISingleRequestExtensions::JPKISingleRequestExtensions: end");
        JpkiProgressDialog.getInstance().logVerbose("JPKISingleRequestExtensions::creatSingleRequestExtensions: start");
        // {-1} is the byte 0xFF, DER BOOLEAN TRUE, so both extensions below are marked critical;
        // both critical nodes share this one array.
        byte[] criticalTrue = {-1};
        // Each extension combines an OID node, a BOOLEAN node (tag 1) and an OCTET STRING node
        // (tag 4) whose data field is the certificate array passed in, assigned directly.
        Asn1Node targetCertValue = new Asn1Node();
        targetCertValue.tag = 4;
        targetCertValue.data = targetCert;
        Asn1Node targetCritical = new Asn1Node();
        targetCritical.tag = 1;
        targetCritical.data = criticalTrue;
        OcspResponse targetExtnId = new OcspResponse(5);
        targetExtnId.setDataString("1.2.392.200010.10.1");
        (singleExtensions.targetCertExtension = new OcspResponse(2)).setExtnId(targetExtnId);
        singleExtensions.targetCertExtension.setCritical(targetCritical);
        singleExtensions.targetCertExtension.setExtnValue(targetCertValue);
        Asn1Node caCertValue = new Asn1Node();
        caCertValue.tag = 4;
        caCertValue.data = caCert;
        Asn1Node caCritical = new Asn1Node();
        caCritical.tag = 1;
        caCritical.data = criticalTrue;
        OcspResponse caExtnId = new OcspResponse(5);
        caExtnId.setDataString("1.2.392.200010.10.3");
        (singleExtensions.caCertExtension = new OcspResponse(2)).setExtnId(caExtnId);
        singleExtensions.caCertExtension.setCritical(caCritical);
        singleExtensions.caCertExtension.setExtnValue(caCertValue);
        // Both extensions go into one SEQUENCE, target first and CA second, and that sequence is
        // the only child of the [0] wrapper.
        Asn1Node extensionSequence = new Asn1Node();
        singleExtensions.extensionSequence = extensionSequence;
        extensionSequence.tag = 48;
        extensionSequence.add(singleExtensions.targetCertExtension);
        singleExtensions.extensionSequence.add(singleExtensions.caCertExtension);
        singleExtensions.add(singleExtensions.extensionSequence);
        JpkiProgressDialog.getInstance().logVerbose("JPKISingleRequestExtensions::creatSingleRequestExtensions: end");

        // One Request SEQUENCE holds the CertID and its extensions, and it is the only entry in
        // requestList, so the request covers exactly one certificate.
        Asn1Node singleRequest = new Asn1Node();
        singleRequest.tag = 48;
        singleRequest.add(certId);
        singleRequest.add(singleExtensions);
        Asn1Node requestList = new Asn1Node();
        requestList.tag = 48;
        requestList.add(singleRequest);

        // requestorName is tag -95 (0xA1, [1]) and holds a directoryName tagged -92 (0xA4, [4]),
        // which contains a node rebuilt from the DER of requestorCert's subject.
        Asn1Node requestorName = new OcspResponse();
        requestorName.tag = -95;
        JpkiProgressDialog.getInstance().logVerbose("JPKIRequestorName::createRequestor: start");
        Asn1Node directoryName = new Asn1Node();
        directoryName.tag = -92;
        requestorName.add(directoryName);
        Asn1Node requestorSubject = requestor.subject;
        directoryName.add(new OcspResponse(requestorSubject.createDer()));
        JpkiProgressDialog.getInstance().logVerbose("JPKIRequestorName::createRequestor: end");

        // requestExtensions is tagged -94 (0xA2, [2]). Its nonce field receives the random bytes,
        // and that same array is later assigned to the outer request, so the returned node exposes
        // the value sent.
        OcspRequestNode requestExtensions = new OcspRequestNode();
        requestExtensions.nonce = null;
        requestExtensions.tag = -94;
        JpkiProgressDialog.getInstance().logVerbose("JPKIRequestExtensions::creatRequestExtensions: start");
        byte[] nonceCritical = {-1};
        // 32 bytes from a new SecureRandom on every call, so two requests built from the same
        // certificates still differ.
        byte[] nonce = new byte[32];
        new SecureRandom().nextBytes(nonce);
        requestExtensions.nonce = nonce;
        Asn1Node nonceOctets = new OcspResponse(6);
        nonceOctets.data = nonce;
        Asn1Node nonceValue = new OcspResponse(6);
        // The nonce is encoded once through nonceOctets.createDer, and that encoding becomes
        // nonceValue's data. The extension value therefore holds an already encoded nonce, not the
        // 32 raw bytes; 1.3.6.1.5.5.7.48.1.2 is the OCSP nonce extension OID.
        nonceValue.data = nonceOctets.createDer();
        OcspResponse nonceExtnId = new OcspResponse(5);
        nonceExtnId.setDataString("1.3.6.1.5.5.7.48.1.2");
        Asn1Node nonceCriticalNode = new Asn1Node();
        nonceCriticalNode.tag = 1;
        nonceCriticalNode.data = nonceCritical;
        OcspResponse nonceExtension = new OcspResponse(2);
        nonceExtension.setExtnId(nonceExtnId);
        nonceExtension.setCritical(nonceCriticalNode);
        nonceExtension.setExtnValue(nonceValue);
        Asn1Node nonceSequence = new Asn1Node();
        nonceSequence.tag = 48;
        nonceSequence.add(nonceExtension);
        requestExtensions.add(nonceSequence);
        JpkiProgressDialog.getInstance().logVerbose("JPKIRequestExtensions::creatRequestExtensions: end");
        byte[] requestNonce = requestExtensions.nonce;

        // tbsRequest gets requestorName, requestList and requestExtensions at indices 0, 1 and 2,
        // and it must be complete before it is handed to createSignatureByIcData below.
        OcspResponse tbsRequest = new OcspResponse();
        JpkiProgressDialog.getInstance().logVerbose("JPKITbsRequest::JPKITbsRequest: start");
        tbsRequest.tag = 48;
        JpkiProgressDialog.getInstance().logVerbose("JPKITbsRequest::JPKITbsRequest: end");
        JpkiProgressDialog.getInstance().logVerbose("JPKITbsRequest::setRequestorName: start");
        tbsRequest.insert(requestorName, 0);
        JpkiProgressDialog.getInstance().logVerbose("JPKITbsRequest::setRequestorName: end");
        JpkiProgressDialog.getInstance().logVerbose("JPKITbsRequest::setRequestList: start");
        tbsRequest.insert(requestList, 1);
        JpkiProgressDialog.getInstance().logVerbose("JPKITbsRequest::setRequestList: end");
        JpkiProgressDialog.getInstance().logVerbose("JPKITbsRequest::setRequestExtentions: start");
        tbsRequest.insert(requestExtensions, 2);
        JpkiProgressDialog.getInstance().logVerbose("JPKITbsRequest::setRequestExtentions: end");
        JpkiProgressDialog.getInstance().logInfo("JPKIOCSPUtil::createOCSPRequest: make tbsRequest completed", 3);

        Asn1Node optionalSignature = new OcspResponse();
        JpkiProgressDialog.getInstance().logVerbose("JPKIOptionalSignature::JPKIOptionalSignature: start");
        optionalSignature.tag = -96;
        app.nfc.JpkiUtil.logPair("JPKIOptionalSignature::JPKIOptionalSignature: end",
                "JPKIOptionalSignature::createOptionalSignature: start");
        try {
            // certs is a [0] node wrapping a SEQUENCE that holds the parsed requestor certificate
            // node itself, not a re-encoded copy.
            Asn1Node certs = new Asn1Node();
            certs.tag = -96;
            Asn1Node certSequence = new Asn1Node();
            certSequence.tag = 48;
            certSequence.add(requestor);
            certs.add(certSequence);
            JpkiProgressDialog.getInstance().logInfo("JPKIOptionalSignature::createOptionalSignature: make certs of optionalSignature completed.", 3);
            // hashAlgorithm is passed through to the signer, and the same value picks the
            // algorithm OID below.
            byte[] signature = OcspResponse.createSignatureByIcData(tbsRequest, hashAlgorithm);
            // BIT STRING content: a leading 0 (no unused bits) followed by the signature
            int bitStringLength = signature.length + 1;
            // For a 256-byte signature the BIT STRING content is 257 bytes.
            byte[] bitString = new byte[bitStringLength];
            bitString[0] = 0;
            for (int i = 0; i < signature.length; i++) {
                bitString[i + 1] = signature[i];
            }
            JpkiProgressDialog.getInstance().logInfo("JPKIOptionalSignature::createOptionalSignature: SIGNATURE LENGTH=" + signature.length, 3);
            JpkiProgressDialog.getInstance().logInfo("JPKIOptionalSignature::createOptionalSignature: REAL SIGNATURE BIT STRING LENGTH=" + bitStringLength, 3);
            Asn1Node signatureBits = new Asn1Node();
            signatureBits.tag = 3;
            signatureBits.data = bitString;
            Asn1Node signatureOid = new OcspResponse(5);
            // 2 selects sha256WithRSAEncryption; 0, the only other value that passes the checks,
            // selects sha1WithRSAEncryption.
            if (hashAlgorithm == 2L) {
                signatureOid.setDataString("1.2.840.113549.1.1.11");
            } else {
                signatureOid.setDataString("1.2.840.113549.1.1.5");
            }
            Asn1Node signatureNull = new Asn1Node();
            signatureNull.tag = 5;
            Asn1Node signatureAlgorithm = new OcspResponse(0);
            signatureAlgorithm.add(signatureOid);
            signatureAlgorithm.add(signatureNull);
            // The signature SEQUENCE is ordered algorithm, BIT STRING, certs, and it is the only
            // child of the [0] optionalSignature node.
            Asn1Node signatureSequence = new Asn1Node();
            signatureSequence.tag = 48;
            signatureSequence.add(signatureAlgorithm);
            signatureSequence.add(signatureBits);
            signatureSequence.add(certs);
            optionalSignature.add(signatureSequence);
        } catch (Exception e) {
            JpkiProgressDialog.getInstance().logWarning("JPKIOptionalSignature::createOptionalSignature: e.getMessage():" + e.getMessage(), 3);
            JpkiProgressDialog.getInstance().logVerbose("JPKIOptionalSignature::createOptionalSignature: Abnormal end");
            throw e;
        }
        JpkiProgressDialog.getInstance().logVerbose("JPKIOptionalSignature::createOptionalSignature: end");
        JpkiProgressDialog.getInstance().logInfo("JPKIOCSPUtil::createOCSPRequest: make optionalSignature completed", 3);

        JpkiProgressDialog.getInstance().logVerbose("JPKIOCSPRequest::setTbsRequest: start");
        // tbsRequest and optionalSignature are attached to the outer node, and the nonce is set,
        // only after every step has succeeded; an earlier exception therefore returns no partly
        // built request.
        ocspRequest.insert(tbsRequest, 0);
        JpkiProgressDialog.getInstance().logVerbose("JPKIOCSPRequest::setTbsRequest: end");
        JpkiProgressDialog.getInstance().logVerbose("JPKIOCSPRequest::setOptionalSignature: start");
        ocspRequest.insert(optionalSignature, 1);
        JpkiProgressDialog.getInstance().logVerbose("JPKIOCSPRequest::setOptionalSignature: end");
        ocspRequest.nonce = requestNonce;
        app.nfc.JpkiUtil.logWithLevel(3, "JPKIOCSPUtil::createOCSPRequest: make ocspRequest completed",
                "JPKIOCSPUtil::createOCSPRequest: end");
        return ocspRequest;
    }

    /**
     * Encodes a dotted OID string into DER content bytes, the reverse of derToOidString. For
     * "1.2.840": 1 gives {40} and 2 makes it {42}. Then 840, being over 127, takes 2 bytes: 840 &
     * 0x7f = 72 (0x48) goes last and 6 | 0x80 = 0x86 goes first, and {0x86, 0x48} is joined on
     * through Asn1Node.derCombine. A non-numeric arc rethrows NumberFormatException, an empty
     * string returns null, and a single arc gives {value * 40}.
     */
    public static byte[] oidStringToDer(String oid) {
        JpkiProgressDialog.getInstance().logVerbose("JPKIObjectID:oidStringToDer: start");
        StringTokenizer tokenizer = new StringTokenizer(oid, ".");
        JpkiProgressDialog.getInstance().logInfo("JPKIObjectID:oidStringToDer: st.hasMoreTokens():" + tokenizer.hasMoreTokens(), 3);
        byte[] result = null;
        boolean firstByte = true;
        while (tokenizer.hasMoreTokens()) {
            int value;
            try {
                value = Integer.valueOf(tokenizer.nextToken());
                JpkiProgressDialog.getInstance().logInfo("JPKIObjectID:oidStringToDer: val:" + value, 3);
            } catch (NumberFormatException e) {
                JpkiProgressDialog.getInstance().logVerbose("JPKIObjectID:oidStringToDer: Abnormal end");
                throw e;
            }
            JpkiProgressDialog.getInstance().logInfo("JPKIObjectID:oidStringToDer: top_flg:" + firstByte, 3);
            // the first two arcs share one byte: first * 40 + second
            if (firstByte) {
                JpkiProgressDialog.getInstance().logInfo("JPKIObjectID:oidStringToDer: ret:" + result, 3);
                if (result == null) {
                    JpkiProgressDialog.getInstance().logInfo("JPKIObjectID::oidStringToDer: ret != null", 3);
                    // The first arc is stored times 40 and the loop continues without clearing
                    // firstByte, so the second token lands in the same byte; "1.3" gives 40 + 3 =
                    // 43.
                    result = new byte[]{(byte) (value * 40)};
                    continue;
                }
                JpkiProgressDialog.getInstance().logInfo("JPKIObjectID::oidStringToDer: ret == null", 3);
                result[0] += (byte) value;
                firstByte = false;
                continue;
            }
            byte[] encoded;
            // The byte count is the number of 7-bit groups. The limits 127, 16383, 2097151 and
            // 268435455 are 2^7-1, 2^14-1, 2^21-1 and 2^28-1, so values up to 127 take 1 byte and
            // anything above 2^28-1 takes 5.
            if (value > 268435455) {
                encoded = new byte[5];
            } else if (value > 2097151) {
                encoded = new byte[4];
            } else if (value > 16383) {
                encoded = new byte[3];
            } else if (value > 127) {
                encoded = new byte[2];
            } else {
                encoded = new byte[1];
            }
            JpkiProgressDialog.getInstance().logInfo("JPKIObjectID:oidStringToDer: ent:" + encoded, 3);
            // base-128 digits, high bit set on all but the last
            for (int i = encoded.length - 1; i >= 0; i--) {
                // Filled from the last byte backwards with the low 7 bits of value, shifting by 7
                // each step; after the byte cast, OR-ing with 0xffffff80 sets just 0x80, the
                // continuation flag.
                byte digit = encoded[i] = (byte) (value & 0x7f);
                if (i != encoded.length - 1) {
                    encoded[i] = (byte) (digit | 0xffffff80);
                }
                value >>= 7;
            }
            result = Asn1Node.derCombine(result, encoded);
            JpkiProgressDialog.getInstance().logInfo("JPKIObjectID:oidStringToDer: ret:" + result, 3);
        }
        JpkiProgressDialog.getInstance().logVerbose("JPKIObjectID:oidStringToDer: end");
        return result;
    }
}
