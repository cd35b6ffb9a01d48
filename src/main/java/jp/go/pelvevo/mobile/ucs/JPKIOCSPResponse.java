/*
 * Parses a DER-encoded OCSP response into the JPKIASN1 node tree this class extends, and decides a
 * certificate's revocation result in chkOCSPResponse. Every accessor reaches the inner basic
 * response through getBasicOCSPResponce, which re-parses the embedded octet string on each call,
 * so no parsed subtree is kept between calls. chkOCSPResponse runs its checks in a fixed order:
 * response status, the response signature under the embedded responder certificate, and the nonce.
 * It then checks the responder certificate against the supplied CA certificate by issuer name,
 * signature, validity period and extensions, and checks the CA's BasicConstraints. Only after all
 * of these does getValidResult read the status value. A non-zero response status is returned as a
 * result; every later failing check throws JPKIMobileException carrying CLASS_ERR_CODE and a
 * per-step sub-code.
 */
package jp.go.pelvevo.mobile.ucs;

import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Set;

import jp.go.pelvevo.mobile.common.JPKIASN1;
import jp.go.pelvevo.mobile.common.JPKICertASN1;
import jp.go.pelvevo.mobile.common.JPKIObjectID;
import jp.go.pelvevo.mobile.crypt.JPKICrypt;
import jp.go.pelvevo.mobile.nfc.JPKISmartCardUtils;
import jp.go.pelvevo.mobile.utility.JPKIBaseActivity;
import jp.go.pelvevo.mobile.utility.JPKILog;
import jp.go.pelvevo.mobile.utility.JPKIMobileException;
import jp.go.pelvevo.mobile.utility.R;

/**
 * JPKI component OCSPレスポンス構造体でレスポンスから証明書失効ステータス判定処理を行う
 * 
 */
class JPKIOCSPResponse extends JPKIASN1 {

    /**
     * Passed as the second argument of every JPKIMobileException raised here, followed by a
     * sub-code from 1 to 15 that tells the failing step apart.
     */
    private static final int CLASS_ERR_CODE = 68;

    /**
     * Method OCSPレスポンスからOCSPレスポンス(status部分)を取得する
     * 
     * @return OCSPレスポンス部分
     */
    private JPKIASN1 getResponceStatus() {
        JPKILog.getInstance().outputMethodInfo("JPKIOCSPResponse::getResponceStatus: start");
        // The outer response's first child is the status node; chkOCSPResponse reads only the
        // first byte of its data.
        JPKIASN1 ResponceStatus = (JPKIASN1) this.getFirstChild();
        JPKILog.getInstance().outputMethodInfo("JPKIOCSPResponse::getResponceStatus: end");
        return ResponceStatus;
    }

    /**
     * Method OCSPレスポンスからOCSPレスポンス(responseBytes部分)を取得する
     * 
     * @return OCSPレスポンス部分
     */
    private JPKIASN1 getResponceBytes() {
        JPKILog.getInstance().outputMethodInfo("JPKIOCSPResponse::getResponceBytes: start");
        // The last child of the outer response is taken as the tagged response-bytes wrapper.
        // getBasicOCSPResponce descends from it, so every accessor below expects that element to
        // be present and last.
        JPKIASN1 ocspResponse = (JPKIASN1) this.getLastChild();
        JPKILog.getInstance().outputMethodInfo("JPKIOCSPResponse::getResponceBytes: end");
        return ocspResponse;
    }

    /**
     * Constructor
     * 
     * @param ocspRsp
     *            OCSPレスポンスDERバイト配列
     * @throws Exception
     */
    public JPKIOCSPResponse(byte[] ocspRsp) throws Exception {
        // The whole array is parsed into the node tree by the JPKIASN1 constructor; no OCSP layout
        // is checked here, and the accessors below assume that layout when they walk the tree.
        super(ocspRsp);
    }

    /**
     * OCSPレスポンスから失効ステータスを判定する
     * 
     * @param simpcadercbyte
     *            簡易CA証明書Der
     * @param nonceSend
     *            送信したnonceデータ
     * @return 失効ステータス情報JPKIUserCertCertStatus
     * @throws Exception
     */
    public JPKIUserCertCertStatus chkOCSPResponse(byte[] simpcadercbyte, byte[] nonceSend)
            throws Exception {
        // Stops at the first failure. The nonce and certificate checks run only after the response
        // signature has verified, and step 6.4 reads caCer, which is assigned in step 6.1, so the
        // blocks cannot be reordered freely. simpcadercbyte must be the DER of the CA certificate
        // expected to have issued the responder certificate.
        JPKILog.getInstance().outputMethodInfo("JPKIOCSPResponse::chkOCSPResponse: start");
        // 1. ocspStautsから、responseを取得する
        JPKIASN1 status = getResponceStatus();
        // data取出
        byte[] responseOneByte = status.getData();
        JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                "JPKIOCSPResponse::chkOCSPResponse status:" + responseOneByte[0]);
        // 2. 0と等しくない場合はエラーで戻る
        if (responseOneByte[0] != 0) {
            JPKIUserCertCertStatus returnStstus = new JPKIUserCertCertStatus(
                    -8, 0, responseOneByte[0]);
            JPKILog.getInstance().outputMethodInfo(
                    "JPKIOCSPResponse::chkOCSPResponse: Abnormal end");
            return returnStstus;
        }
        // 3. basicOCSPResponce から、tbsReponceData,signatureData(OCSP認可証明書)を取得する
        JPKIASN1 tbsResponceData = getSignatureTarget();
        // 署名対象部分抽出
        byte[] dataTobeSign = tbsResponceData.createDer();
        // 署名部分
        JPKIASN1 signatureData = getSignatureData();
        // The signature node is a BIT STRING, so its data begins with the unused-bits count byte,
        // which is handled just below.
        byte[] signature = signatureData.getData();
        // OCSP認可証明書
        byte[] auth2cert = getCVSCert().createDer();
        // 署名対象のアルゴリズム判定
        int algidflg = getOIDType();
        JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                "JPKIOCSPResponse::chkOCSPResponse :algidflg :" + algidflg);
        // signature[0]は"0"なので、取り除いて検証する
        byte[] sigVerifyBytes = new byte[signature.length - 1];
        System.arraycopy(signature, 1, sigVerifyBytes, 0, signature.length - 1);
        // do verify signature
        try {
            // 4. OCSP認可証明書で署名検証、失敗の場合はエラーで戻る
            if (!JPKICrypt.verify(dataTobeSign, algidflg, sigVerifyBytes,
                    JPKISmartCardUtils.getPubKey(auth2cert))) {
                JPKILog.getInstance().outputWarning(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                        "JPKIOCSPResponse::chkOCSPResponse: verify ocsp response signature failed.");
                throw new JPKIMobileException(
                        JPKIMobileException.JPKIMobileErrorType.CVS_FAILED_SIGN_VERIFY_SIG,
                        CLASS_ERR_CODE, 1,
                        JPKIBaseActivity.getCurrentActivity().getString(R.string.failed_verify));
            }
        } catch (Exception e) {
            // The catch covers every failure in the block, including the mismatch thrown just
            // above with sub-code 1, so callers receive sub-code 14 for a bad signature as well as
            // for a key or parsing error.
            JPKILog.getInstance().outputWarning(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                    "JPKIOCSPResponse::chkOCSPResponse: e.getMessage() :" + e.getMessage());
            JPKILog.getInstance().outputMethodInfo(
                    "JPKIOCSPResponse::chkOCSPResponse: Abnormal end");
            throw new JPKIMobileException(
                    JPKIMobileException.JPKIMobileErrorType.CVS_FAILED_SIGN_VERIFY_SIG,
                    CLASS_ERR_CODE,
                    14,
                    JPKIBaseActivity.getCurrentActivity().getString(R.string.failed_verify));
        }
        // 5.5 ヌンス値を確認する
        try {
            JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                    "JPKIOCSPResponse::chkOCSPResponse: Dump Nonce Comparison---");
            // Null comes back when the last response extension is not a nonce or has an empty
            // value; that null is then compared below.
            byte[] nonceRecv = getNonceValueOfResponce();
            // Both nonces are logged as comma-separated signed byte values only when a nonce was
            // received. The loop reads nonceSend.length, so a null nonceSend throws
            // NullPointerException here, which the catch turns into sub-code 3.
            if (nonceRecv != null) {
                StringBuffer sb = new StringBuffer();
                JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                        "JPKIOCSPResponse::chkOCSPResponse: " + "recieved:");
                for (int i = 0; i < nonceRecv.length; i++) {
                    sb.append(nonceRecv[i] + ",");
                }
                JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                        "JPKIOCSPResponse::chkOCSPResponse: " + new String(sb));

                sb = new StringBuffer();
                JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                        "JPKIOCSPResponse::chkOCSPResponse: " + "send:");
                for (int i = 0; i < nonceSend.length; i++) {
                    sb.append(nonceSend[i] + ",");
                }
                JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                        "JPKIOCSPResponse::chkOCSPResponse: " + new String(sb));
            }

            // Arrays.equals compares length and every byte and treats two nulls as equal, so a
            // response without a nonce passes only when nonceSend is also null. The sub-code 2
            // thrown here is replaced by 3 in the catch.
            if (!Arrays.equals(nonceSend, nonceRecv)) {
                JPKILog.getInstance().outputWarning(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                        "JPKIOCSPResponse::chkOCSPResponse: "
                                + "nonce different between send and recieve");
                throw new JPKIMobileException(
                        JPKIMobileException.JPKIMobileErrorType.CVS_FAILED_NONCE,
                        CLASS_ERR_CODE, 2, JPKIBaseActivity.getCurrentActivity()
                                .getResources().getString(R.string.cvs_failed_nonce));
            }
        } catch (Exception e) {
            JPKILog.getInstance().outputWarning(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                    "JPKIOCSPResponse::chkOCSPResponse: " + "nonce verify error.");
            JPKILog.getInstance().outputMethodInfo(
                    "JPKIOCSPResponse::chkOCSPResponse: Abnormal end");
            throw new JPKIMobileException(JPKIMobileException.JPKIMobileErrorType.CVS_FAILED_NONCE,
                    CLASS_ERR_CODE, 3, JPKIBaseActivity.getCurrentActivity()
                            .getResources().getString(R.string.cvs_failed_nonce));
        }
        // 6. 検証する
        // 6.1 OCSP認可証明書 issuer-subject相互チェック
        X509Certificate caCer;
        try {
            // caCer is declared outside the try so that step 6.4 can read it; this compiles
            // because every path out of the catch below throws.
            caCer = JPKISmartCardUtils.getCertAnalysis(simpcadercbyte);
            byte[] octet_cvscert = getCVSCert().createDer();
            X509Certificate cvscer = JPKISmartCardUtils.getCertAnalysis(octet_cvscert);
            // Both names come from getName(), so the check is exact equality of the two rendered
            // strings rather than a field-by-field comparison.
            String issuerName = cvscer.getIssuerX500Principal().getName();
            String subjectName = caCer.getSubjectX500Principal().getName();
            JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                    "JPKIOCSPResponse::chkOCSPResponse issuerName:" + issuerName);
            JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                    "JPKIOCSPResponse::chkOCSPResponse subjectName:" + subjectName);
            boolean result = subjectName.equals(issuerName);
            if (result == false) {
                JPKILog.getInstance().outputWarning(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                        "JPKIOCSPResponse::chkOCSPResponse: name chain unvalid");
                throw new JPKIMobileException(
                        JPKIMobileException.JPKIMobileErrorType.CVS_FAILED_CERT_VERYFY,
                        CLASS_ERR_CODE,
                        4,
                        JPKIBaseActivity.getCurrentActivity().getString(
                                R.string.cvs_failed_cert_veryfy));
            }
        } catch (Exception e) {
            JPKILog.getInstance().outputWarning(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                    "JPKIOCSPResponse::chkOCSPResponse: e.getMessage() :" + e.getMessage());
            JPKILog.getInstance().outputMethodInfo(
                    "JPKIOCSPResponse::chkOCSPResponse: Abnormal end");
            // A name mismatch (sub-code 4) and any parse error of either certificate both leave as
            // sub-code 5.
            throw new JPKIMobileException(
                    JPKIMobileException.JPKIMobileErrorType.CVS_FAILED_CERT_VERYFY,
                    CLASS_ERR_CODE, 5, JPKIBaseActivity.getCurrentActivity().getString(
                            R.string.cvs_failed_cert_veryfy));
        }

        // 6.2 OCSP認可証明書正当性をCACertの公開鍵を用いて検証する失敗の場合エラーで戻る
        X509Certificate cvscer;
        try {
            // The responder certificate is parsed again here, and cvscer, declared outside the
            // try, carries it into step 6.3.
            JPKIASN1 cvsCert = getCVSCert();
            cvscer = JPKISmartCardUtils.getCertAnalysis(cvsCert.createDer());
            // Unlike the response signature in step 4, getSignature returns the raw signature
            // value, so no leading byte is stripped.
            byte[] certSignature = cvscer.getSignature();
            // 失効判定に使用した証明書OIDタイプ取得
            int cert_algidflg = getCertOIDType(cvsCert);
            JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                    "JPKIOCSPResponse::chkOCSPResponse: certalgidflg:" + cert_algidflg);
            // The cast expects an RSA CA key. Any other key type throws ClassCastException, which
            // the catch reports as sub-code 7, the same sub-code that replaces 6 for a failed
            // verification.
            RSAPublicKey capub = (RSAPublicKey) JPKISmartCardUtils.getPubKey(simpcadercbyte);
            // getTBSCertificate returns the DER of the signed certificate body, which is the part
            // the CA signature covers.
            if (!JPKICrypt.verify(cvscer.getTBSCertificate(), cert_algidflg, certSignature, capub)) {
                JPKILog.getInstance().outputWarning(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                        "JPKIOCSPResponse::chkOCSPResponse: cvs cert signature not by CA");
                throw new JPKIMobileException(
                        JPKIMobileException.JPKIMobileErrorType.CVS_FAILED_CERT_VERYFY,
                        CLASS_ERR_CODE,
                        6,
                        JPKIBaseActivity.getCurrentActivity().getString(
                                R.string.cvs_failed_cert_veryfy));
            }
        } catch (Exception e) {
            JPKILog.getInstance().outputWarning(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                    "JPKIOCSPResponse::chkOCSPResponse: " + "veriry cvs cert signature error.");
            JPKILog.getInstance().outputMethodInfo(
                    "JPKIOCSPResponse::chkOCSPResponse: Abnormal end");
            throw new JPKIMobileException(
                    JPKIMobileException.JPKIMobileErrorType.CVS_FAILED_CERT_VERYFY,
                    CLASS_ERR_CODE, 7, JPKIBaseActivity.getCurrentActivity().getString(
                            R.string.cvs_failed_cert_veryfy));
        }

        // 6.3 OCSP認可証明書の有効性チェック等
        try {
            // Checks against the current time. An expired or not-yet-valid responder certificate
            // throws a CertificateException subclass, which the catch below reports as sub-code
            // 11.
            cvscer.checkValidity();

            // check to see if there is a 1.3.6.1.5.5.7.48.1.5
            Set<String> set = cvscer.getNonCriticalExtensionOIDs();
            // Only non-critical extensions are searched, so a no-check or extended key usage
            // extension marked critical counts as missing. A certificate with no non-critical
            // extensions takes the else branch.
            if (set != null) {
                // check to see if there is 1.3.6.1.5.5.7.48.1.5 in extends
                boolean found_ocsp_nocheck = false;
                // Searches for the OCSP no-check extension OID and stops at the first match;
                // without it the certificate is rejected.
                for (Iterator iterator = set.iterator(); iterator.hasNext();) {
                    String string = (String) iterator.next();
                    if (string.equals("1.3.6.1.5.5.7.48.1.5")) {
                        found_ocsp_nocheck = true;
                        break;
                    }
                }
                JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                        "JPKIOCSPResponse" + "::chkOCSPResponse: found_ocsp_nocheck:"
                                + found_ocsp_nocheck);
                if (found_ocsp_nocheck == false) {
                    JPKILog.getInstance().outputWarning(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                            "JPKIOCSPResponse::chkOCSPResponse: "
                                    + "not found 1.3.6.1.5.5.7.48.1.5 in cvs extends");
                    throw new JPKIMobileException(
                            JPKIMobileException.JPKIMobileErrorType.CVS_FAILED_CERT_VERYFY,
                            CLASS_ERR_CODE, 8, JPKIBaseActivity.getCurrentActivity()
                                    .getString(R.string.cvs_failed_cert_veryfy));
                }

                // check to see if there is 2.5.29.37 in extends
                boolean found_ext_keyusage = false;
                // Searches the same set again for the extended key usage extension OID; its value
                // is examined next.
                for (Iterator iterator = set.iterator(); iterator.hasNext();) {
                    String string = (String) iterator.next();
                    if (string.equals("2.5.29.37")) {
                        found_ext_keyusage = true;
                        break;
                    }
                }
                JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                        "JPKIOCSPResponse::chkOCSPResponse: found_ext_keyusage:"
                                + found_ext_keyusage);
                if (found_ext_keyusage == false) {
                    JPKILog.getInstance().outputWarning(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                            "JPKIOCSPResponse::chkOCSPResponse: "
                                    + "not found 2.5.29.37 in cvs extends");
                    JPKILog.getInstance().outputMethodInfo(
                            "JPKIOCSPResponse::chkOCSPResponse: Abnormal end");
                    throw new JPKIMobileException(
                            JPKIMobileException.JPKIMobileErrorType.CVS_FAILED_CERT_VERYFY,
                            CLASS_ERR_CODE, 9, JPKIBaseActivity.getCurrentActivity()
                                    .getString(R.string.cvs_failed_cert_veryfy));
                }

                // if there is 2.5.29.37, should determine the value and compare it with
                // "1.3.6.1.5.5.7.3.9"
                byte[] value = cvscer.getExtensionValue("2.5.29.37");
                // getExtensionValue returns the value still wrapped in an OCTET STRING. The first
                // parse yields that wrapper, and its content, the key-purpose sequence, is parsed
                // again on the next line.
                JPKIASN1 fullDer = new JPKIASN1(value);
                JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                        "JPKIOCSPResponse::chkOCSPResponse: " + "extValue.toDataString():"
                                + fullDer.toDataString());
                JPKIASN1 tmp = new JPKIASN1(fullDer.createDataDer());
                // Only the first key purpose in the sequence is compared, so the OCSP signing
                // purpose passes only when it is listed first.
                String oiddata = ((JPKIASN1) tmp.getFirstChild()).toDataString();
                JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                        "JPKIOCSPResponse::chkOCSPResponse: oiddata:" + oiddata);
                if (!oiddata.equals("1.3.6.1.5.5.7.3.9")) {
                    JPKILog.getInstance().outputWarning(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                            "JPKIOCSPResponse::chkOCSPResponse: "
                                    + "not found 1.3.6.1.5.5.7.3.9 in cvs extends");
                    throw new JPKIMobileException(
                            JPKIMobileException.JPKIMobileErrorType.CVS_FAILED_CERT_VERYFY,
                            CLASS_ERR_CODE, 10, JPKIBaseActivity.getCurrentActivity()
                                    .getString(R.string.cvs_failed_cert_veryfy));
                }
            } else {
                JPKILog.getInstance().outputWarning(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                        "JPKIOCSPResponse::chkOCSPResponse: "
                                + "no non-critical extensions in cvs cert");
                // Reuses sub-code 8, the same as a missing no-check extension. Both, along with 9
                // and 10, are replaced by 11 in the catch below.
                throw new JPKIMobileException(
                        JPKIMobileException.JPKIMobileErrorType.CVS_FAILED_CERT_VERYFY,
                        CLASS_ERR_CODE, 8, JPKIBaseActivity.getCurrentActivity()
                                .getString(R.string.cvs_failed_cert_veryfy));
            }
        } catch (Exception e) {
            JPKILog.getInstance().outputWarning(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                    "JPKIOCSPResponse::chkOCSPResponse: "
                            + "cvs cert period or extend valid error.");
            JPKILog.getInstance().outputMethodInfo(
                    "JPKIOCSPResponse::chkOCSPResponse: Abnormal end");
            throw new JPKIMobileException(
                    JPKIMobileException.JPKIMobileErrorType.CVS_FAILED_CERT_VERYFY,
                    CLASS_ERR_CODE, 11, JPKIBaseActivity.getCurrentActivity().getString(
                            R.string.cvs_failed_cert_veryfy));
        }

        // 6.4 CACertが中間CAでない場合 および BasicConstraints
        try {
            JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                    "JPKIOCSPResponse::chkOCSPResponse: CA BasicConstraints=" + caCer.getBasicConstraints());
            // getBasicConstraints returns -1 for a non-CA certificate, the path length limit for a
            // CA that has one, and Integer.MAX_VALUE for a CA without a limit; only the last
            // passes. Example: a CA with pathLen 0 returns 0 and is rejected.
            if (caCer.getBasicConstraints() != Integer.MAX_VALUE) {
                throw new JPKIMobileException(
                        JPKIMobileException.JPKIMobileErrorType.CVS_FAILED_CERT_VERYFY,
                        CLASS_ERR_CODE, 12, JPKIBaseActivity.getCurrentActivity()
                                .getString(R.string.cvs_failed_cert_veryfy));
            }
        } catch (JPKIMobileException e) {
            // Only JPKIMobileException is caught here, and it is rethrown with sub-code 15 in
            // place of 12.
            JPKILog.getInstance().outputWarning(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                    "JPKIOCSPResponse::chkOCSPResponse: CA BasicConstraints Error." + e);
            JPKILog.getInstance().outputMethodInfo(
                    "JPKIOCSPResponse::chkOCSPResponse: Abnormal end");
            throw new JPKIMobileException(
                    JPKIMobileException.JPKIMobileErrorType.CVS_FAILED_CERT_VERYFY,
                    CLASS_ERR_CODE, 15, JPKIBaseActivity.getCurrentActivity().getString(
                            R.string.cvs_failed_cert_veryfy));
        }

        // 7. 証明書失効ステータスを取得する
        JPKIUserCertCertStatus usercertstatus;
        int serverValidate;
        try {
            // getValidResult walks the basic response again; any exception on that path becomes
            // CVS_FAILED_ANALYZE with sub-code 13.
            serverValidate = getValidResult();
            JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                    "JPKIOCSPResponse::chkOCSPResponse:" + " serverValidate:" + serverValidate);
        } catch (Exception e) {
            JPKILog.getInstance().outputWarning(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                    "JPKIOCSPResponse::chkOCSPResponse:" + " getValidResult Error." + e);
            JPKILog.getInstance().outputMethodInfo(
                    "JPKIOCSPResponse::chkOCSPResponse: Abnormal end");
            throw new JPKIMobileException(
                    JPKIMobileException.JPKIMobileErrorType.CVS_FAILED_ANALYZE,
                    CLASS_ERR_CODE, 13, JPKIBaseActivity.getCurrentActivity().getString(
                            R.string.cvs_failed_analyze));
        }
        // 8. 証明書失効ステータスから証明書の有効無効を判定する
        JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                "JPKIOCSPResponse::chkOCSPResponse:" + " serverValidate:" + serverValidate);
        // Zero yields JPKIUserCertCertStatus(0, 0, 0). Any other value, for example 1, yields (-1,
        // 1, 0), so the raw value sits in the second argument either way.
        if (serverValidate != 0) {
            // 8.1 exception
            usercertstatus = new JPKIUserCertCertStatus(-1,
                    serverValidate, 0);
        } else {
            usercertstatus = new JPKIUserCertCertStatus(0,
                    serverValidate, 0);
        }
        JPKILog.getInstance().outputMethodInfo("JPKIOCSPResponse::chkOCSPResponse: end");
        return usercertstatus;
    }

    /**
     * Method 基本のOCSPレスポンスを取得する
     * 
     * @return OCSPレスポンス本体バイト
     * @throws Exception
     */
    public JPKIASN1 getBasicOCSPResponce() throws Exception {
        JPKILog.getInstance().outputMethodInfo("JPKIOCSPResponse::getBasicOCSPResponce: start");
        // The first child of the tagged wrapper is the response-bytes sequence. Because the whole
        // outer tree is walked and re-parsed on each call, every accessor that calls this pays
        // that cost again.
        JPKIASN1 octstring = (JPKIASN1) getResponceBytes().getFirstChild();
        JPKIASN1 octchild = (JPKIASN1) octstring.getFirstChild();
        // The first element of the sequence is skipped by taking its next sibling, the octet
        // string whose content is the basic response. That content is parsed as a new tree so the
        // caller gets its root node.
        octchild = (JPKIASN1) octchild.getNextSibling();
        // 中身のDERからJPKIASN1を作り直す
        JPKIASN1 tmp = new JPKIASN1(octchild.createDataDer());
        JPKILog.getInstance().outputMethodInfo("JPKIOCSPResponse::getBasicOCSPResponce: end");
        return tmp;
    }

    /**
     * Method 証明書有効性判定結果を返す
     * 
     * @return 証明書有効性
     * @throws Exception
     */
    public int getValidResult() throws Exception {
        JPKILog.getInstance().outputMethodInfo("JPKIOCSPResponse::getValidResult: start");
        // The descent follows a fixed path and checks no tag; tags are only logged, which is where
        // to look when a response has a different shape.
        JPKIASN1 tmp = getBasicOCSPResponce();
        // The first child of the basic response is the signed response data.
        tmp = ((JPKIASN1) tmp.getFirstChild());
        JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                "JPKIOCSPResponse::getValidResult: tmp.getFirstChild():" + tmp.getTagString());
        // Its last child; the next step steps back to the element before it.
        tmp = (JPKIASN1) tmp.getLastChild();
        JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                "JPKIOCSPResponse::getValidResult: tmp.getLastChild():" + tmp.getTagString());
        // The element just before the last child of the response data.
        tmp = (JPKIASN1) tmp.getPreviousSibling();
        JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                "JPKIOCSPResponse::getValidResult: tmp.getPreviousSibling():" + tmp.getTagString());
        // The first entry of that element, so only its first entry is ever read.
        tmp = (JPKIASN1) tmp.getFirstChild();
        JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                "JPKIOCSPResponse::getValidResult: tmp.getFirstChild():" + tmp.getTagString());
        // The last child of that first entry.
        tmp = (JPKIASN1) tmp.getLastChild();
        JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                "JPKIOCSPResponse::getValidResult: tmp.getLastChild():" + tmp.getTagString());
        // Two first-child steps follow, descending into that node's first nested element.
        tmp = (JPKIASN1) tmp.getFirstChild();
        JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                "JPKIOCSPResponse::getValidResult: tmp.getFirstChild():" + tmp.getTagString());
        tmp = (JPKIASN1) tmp.getFirstChild();
        JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                "JPKIOCSPResponse::getValidResult: tmp.getFirstChild():" + tmp.getTagString());
        // The last child at this depth holds the encoded value.
        tmp = (JPKIASN1) tmp.getLastChild();
        JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                "JPKIOCSPResponse::getValidResult: tmp.getLastChild():" + tmp.getTagString());
        // 中身のDERからJPKIASN1を作り直す
        tmp = new JPKIASN1(tmp.createDataDer());
        // The node's content is parsed again as DER, and its data bytes are converted by
        // JPKIOCSPUtil.bytesToInt into the int that chkOCSPResponse treats as valid only when it
        // is 0.
        byte[] value = tmp.getData();
        int valueInt = JPKIOCSPUtil.bytesToInt(value);
        JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                "JPKIOCSPResponse::getValidResult: valueInt:" + valueInt);
        JPKILog.getInstance().outputMethodInfo("JPKIOCSPResponse::getValidResult: end");
        return valueInt;
    }

    /**
     * Method OCSPレスポンスからヌンス値を取得する
     * 
     * @return ヌンス値
     * @throws Exception
     */
    private byte[] getNonceValueOfResponce() throws Exception {
        JPKILog.getInstance().outputMethodInfo("JPKIOCSPResponse::getNonceValueOfResponce: start");
        JPKIASN1 nonceData;
        try {
            // ヌンス
            JPKIASN1 basicResponse = getBasicOCSPResponce();
            // From the response data, three last-child steps are taken, so the nonce is looked for
            // only in the last entry at that depth.
            JPKIASN1 tmp = (JPKIASN1) basicResponse.getFirstChild();
            tmp = (JPKIASN1) tmp.getLastChild();
            tmp = ((JPKIASN1) ((JPKIASN1) tmp.getLastChild()).getLastChild());
            // The first child of that entry is its OID, compared below with the nonce extension
            // OID.
            JPKIASN1 nonceExt = (JPKIASN1) tmp.getFirstChild();
            // The value node's data is parsed once more as DER, and that inner node's data is what
            // is returned at the end. For example, a nested 16-byte octet string yields 16 bytes.
            nonceData = new JPKIASN1(((JPKIASN1) tmp.getLastChild()).getData());
            // ヌンスのOIDをチェックする
            if (nonceExt.toDataString() == null
                    || !nonceExt.toDataString().equals("1.3.6.1.5.5.7.48.1.2")) {
                JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                        "JPKIOCSPResponse::getNonceValueOfResponce: " + "oid error");
                JPKILog.getInstance().outputMethodInfo(
                        "JPKIOCSPResponse::getNonceValueOfResponce: end(null)");
                return null;
            }
            // ヌンスの値をチェックする
            if (nonceData.getDataLength() == 0 || nonceData.getData() == null) {
                // Either an OID mismatch or an empty value returns null rather than throwing,
                // leaving the decision to the comparison in chkOCSPResponse.
                JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                        "JPKIOCSPResponse::getNonceValueOfResponce: " + "value error");
                JPKILog.getInstance().outputMethodInfo(
                        "JPKIOCSPResponse::getNonceValueOfResponce: end(null)");
                return null;
            }
        } catch (Exception e) {
            JPKILog.getInstance().outputWarning(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                    "JPKIOCSPResponse::getNonceValueOfResponce: e.getMessage() :" + e.getMessage());
            JPKILog.getInstance().outputMethodInfo(
                    "JPKIOCSPResponse::getNonceValueOfResponce: Abnormal end");
            // Any other failure is logged and rethrown unchanged; chkOCSPResponse turns it into
            // sub-code 3.
            throw e;
        }
        JPKILog.getInstance().outputMethodInfo("JPKIOCSPResponse::getNonceValueOfResponce: end");
        return nonceData.getData();
    }

    /**
     * Method OCSPレスポンスからOCSP認可証明書(CVS Cert)を取得する
     * 
     * @return OCSP認可証明書
     * @throws Exception
     */
    private JPKIASN1 getCVSCert() throws Exception {
        JPKILog.getInstance().outputMethodInfo("JPKIOCSPResponse::getCVSCert: start");
        // Last child of the basic response, then its first child, then that node's first child:
        // the first certificate embedded with the response. Only that one certificate is used,
        // both for the response signature and for the CA checks.
        JPKIASN1 cvsCert = ((JPKIASN1) ((JPKIASN1) ((JPKIASN1) getBasicOCSPResponce().getLastChild())
                .getFirstChild()).getFirstChild());
        JPKILog.getInstance().outputMethodInfo("JPKIOCSPResponse::getCVSCert: end");
        return cvsCert;
    }

    /**
     * Method OCSP 署名対象部分JPKIASN1を取得する
     * 
     * @return OCSPbase response nodes
     * @throws Exception
     */
    public JPKIASN1 getSignatureTarget() throws Exception {
        JPKILog.getInstance().outputMethodInfo("JPKIOCSPResponse::getSignatureTarget: start");
        // The first child of the basic response is the signed response data; chkOCSPResponse
        // re-encodes it with createDer to get the bytes the signature covers.
        JPKIASN1 target = ((JPKIASN1) getBasicOCSPResponce().getFirstChild());
        JPKILog.getInstance().outputMethodInfo("JPKIOCSPResponse::getSignatureTarget: end");
        return target;
    }

    /**
     * Method OCSP 署名データJPKIASN1を取得する
     * 
     * @return OCSP署名データ
     * @throws Exception
     */
    public JPKIASN1 getSignatureData() throws Exception {
        JPKILog.getInstance().outputMethodInfo("JPKIOCSPResponse::getSignatureData: start");
        // The node just before the last child is taken as the signature, which assumes the
        // certificate element follows it, as getCVSCert also does.
        JPKIASN1 tmp = (JPKIASN1) getBasicOCSPResponce().getLastChild();
        tmp = (JPKIASN1) tmp.getPreviousSibling();
        JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                "JPKIOCSPResponse::getSignatureData: SIGNATURE TAG=" + tmp.getTagString());
        JPKILog.getInstance().outputMethodInfo("JPKIOCSPResponse::getSignatureData: end");
        return tmp;
    }

    /**
     * Method OCSPレスポンスかの署名に用いられているアルゴリズムOIDからOIDタイプを取得する
     * 
     * @return OIDタイプ
     * @throws Exception
     */
    public int getOIDType() throws Exception {
        JPKILog.getInstance().outputMethodInfo("JPKIOCSPResponse::getOIDType: start");
        // Takes the node after the response data, then its first child, whose data is the
        // signature algorithm OID, and converts it to dotted text.
        String oidstr = JPKIObjectID.derToOidString(((JPKIASN1) ((JPKIASN1) ((JPKIASN1) getBasicOCSPResponce()
                .getFirstChild()).getNextSibling()).getFirstChild()).getData());
        JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                "JPKIOCSPResponse::getOIDType: oidstr:" + oidstr);
        int rtn;
        // Only the sha256WithRSAEncryption OID maps to 32780. Every other OID, unknown ones
        // included, falls back to 32772, and the value is passed as the algorithm argument of
        // JPKICrypt.verify.
        if (oidstr.equals("1.2.840.113549.1.1.11")) {
            rtn = 32780;
        } else {
            rtn = 32772; // デフォルト
        }
        JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                "JPKIOCSPResponse::getOIDType: rtn:" + rtn);
        JPKILog.getInstance().outputMethodInfo("JPKIOCSPResponse::getOIDType: end");
        return rtn;
    }

    /**
     * Method OCSP認可証明書(CVS Cert)の署名に用いられているアルゴリズムOIDからOIDタイプを取得する
     * 
     * @param cvsCert
     *            OCSP認可証明書
     * @return OIDタイプ
     * @throws Exception
     */
    public int getCertOIDType(JPKIASN1 cvsCert) throws Exception {
        JPKILog.getInstance().outputMethodInfo("JPKIOCSPResponse::getCertOIDType: start");
        // Wraps the responder certificate node so its own signature algorithm node can be found.
        // That algorithm can differ from the one on the response, so it is read separately.
        JPKICertASN1 jpkiCertASN1 = new JPKICertASN1(cvsCert);
        JPKIASN1 asn1 = (JPKIASN1) jpkiCertASN1.getCertSignAlgoNode().getChildAt(0);
        // The algorithm node's first child holds the OID bytes, which are converted to dotted text
        // as in getOIDType.
        String oidstr = JPKIObjectID.derToOidString(asn1.getData());
        JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                "JPKIOCSPResponse::getCertOIDType: oidstr:" + oidstr);
        int rtn;
        // Same mapping as getOIDType: for example "1.2.840.113549.1.1.11" gives 32780 and
        // "1.2.840.113549.1.1.5" gives 32772.
        if (oidstr.equals("1.2.840.113549.1.1.11")) {
            rtn = 32780;
        } else {
            rtn = 32772; // デフォルト
        }
        JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                "JPKIOCSPResponse::getCertOIDType: rtn:" + rtn);
        JPKILog.getInstance().outputMethodInfo("JPKIOCSPResponse::getCertOIDType: end");
        return rtn;
    }
}
