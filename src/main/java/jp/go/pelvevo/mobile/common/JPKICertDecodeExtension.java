/*
 * Turns the extension list of a parsed certificate into display items and collects some of its
 * values into fields. decodeExtensionInfo walks the parallel extension name and value lists from
 * JPKICertASN1. It dispatches each entry by name to a decoder for that extension type and adds one
 * JPKICertDetailItems per non-null value to the caller's list. Every decoder reads the critical
 * flag through decodeExtCritical first, then reparses the OCTET STRING payload as a new JPKIASN1
 * and writes readable lines into a StringBuffer; GeneralNames found in several extensions go
 * through decodeExGeneralName and its otherName and directoryName helpers. When a decoder fails,
 * or the name is not recognised, decodeExtUnknown replaces the text with the critical flag plus a
 * hex dump. Decoding also fills the instance fields behind the getters (person attributes from
 * otherName, the CA flag, alternative-name directory text), so the getters only show what
 * decodeExtensionInfo has already processed on this instance.
 */
package jp.go.pelvevo.mobile.common;

import java.util.ArrayList;
import java.util.StringTokenizer;

import jp.go.pelvevo.mobile.utility.JPKILog;
import jp.go.pelvevo.mobile.utility.JPKILog.LogLevelType;
import jp.go.pelvevo.mobile.utility.R;

/**
 * 証明書表示画面(拡張エリア)デコード共通クラス<br>
 * <p>
 * 証明書表示画面(拡張エリア)に関するデコードを共通で行う<br>
 */
public class JPKICertDecodeExtension {
    // Extension OID定数(拡張エリア)
    private static final String JPKI_EXT_OID_AUTHORITYKEYIDENTIFIER = "2.5.29.35" ; // 電子証明書拡張エリア OID：AuthorityKeyIdentifier
    private static final String JPKI_EXT_OID_KEYUSAGE = "2.5.29.15" ; // 同上：KeyUsage
    private static final String JPKI_EXT_OID_SUBJECTALTNAME = "2.5.29.17" ; // 同上：SubjectAltName
    /**
     * Issuer alternative name extension OID, used only to pick its display label in
     * getDispIDFromOID.
     */
    private static final String JPKI_EXT_OID_ISSUERALTNAME = "2.5.29.18" ;
    private static final String JPKI_EXT_OID_BASICCONSTRAINTS = "2.5.29.19" ; // 同上：BasicConstraints
    private static final String JPKI_EXT_OID_CRLDISTRIBUTIONPOINTS = "2.5.29.31" ; // 同上：CRLDistributionPoints
    private static final String JPKI_EXT_OID_CERTIFICATEPOLICIES = "2.5.29.32" ; // 同上：CertificatePolicies
    private static final String JPKI_EXT_OID_SUBJECTKEYIDENTIFIER = "2.5.29.14" ; // 同上：SubjectKeyIdentifier
    private static final String JPKI_EXT_OID_EXTENDEDKEYUSAGE = "2.5.29.37" ; // 同上：ExtendedKeyUsage
    private static final String JPKI_EXT_OID_AUTHORITYINFOACCESS = "1.3.6.1.5.5.7.1.1" ; // 同上：AuthorityInfoAccess

    // 拡張領域の詳細
    private static final String JPKI_EXT_OID_COMMONNAME = "1.2.392.200149.8.5.5.1" ;
    /**
     * Together with the common-name OID above, these are the six otherName type OIDs that
     * decodeExOtherName stores into the Basic fields with a label. Any other otherName OID is
     * shown as its dotted form plus a hex dump.
     */
    private static final String JPKI_EXT_OID_SUBSTITUTECHARACTEROFCOMMONNAME = "1.2.392.200149.8.5.5.2" ;
    private static final String JPKI_EXT_OID_GENDER = "1.2.392.200149.8.5.5.3" ;
    private static final String JPKI_EXT_OID_DATEOFBIRTH = "1.2.392.200149.8.5.5.4" ;
    private static final String JPKI_EXT_OID_ADDRESS = "1.2.392.200149.8.5.5.5" ;
    private static final String JPKI_EXT_OID_SUBSTITUTECHARACTEROFADDRESS = "1.2.392.200149.8.5.5.6" ;

    // Extended Key Usageのデコード内容
    private static final String JPKI_OID_EXKEYUSAGE_SERVERAUTH = "1.3.6.1.5.5.7.3.1" ; // serverAuth
    private static final String JPKI_OID_EXKEYUSAGE_CLIENTAUTH = "1.3.6.1.5.5.7.3.2" ; // clientAuth
    private static final String JPKI_OID_EXKEYUSAGE_CODESIGNING = "1.3.6.1.5.5.7.3.3" ; // codeSigning
    private static final String JPKI_OID_EXKEYUSAGE_EMAILPROTECTION = "1.3.6.1.5.5.7.3.4" ; // emailProtection
    private static final String JPKI_OID_EXKEYUSAGE_IPSECENDSYSTEM = "1.3.6.1.5.5.7.3.5" ; // ipsecEndSystem
    private static final String JPKI_OID_EXKEYUSAGE_IPSECTUNNEL = "1.3.6.1.5.5.7.3.6" ; // ipsecTunnel
    private static final String JPKI_OID_EXKEYUSAGE_IPSECUSER = "1.3.6.1.5.5.7.3.7" ; // ipsecUser
    private static final String JPKI_OID_EXKEYUSAGE_TIMESTAMPING = "1.3.6.1.5.5.7.3.8" ; // timeStamping
    /**
     * Short names that decodeExtExtendedKeyUsage shows in place of the matching purpose OIDs
     * above. An OID outside the list keeps its dotted form.
     */
    private static final String JPKI_VIEW_EXKEYUSAGE_SERVERAUTH = "serverAuth" ; // serverAuth
    private static final String JPKI_VIEW_EXKEYUSAGE_CLIENTAUTH = "clientAuth" ; // clientAuth
    private static final String JPKI_VIEW_EXKEYUSAGE_CODESIGNING = "codeSigning" ; // codeSigning
    private static final String JPKI_VIEW_EXKEYUSAGE_EMAILPROTECTION = "emailProtection" ; // emailProtection
    private static final String JPKI_VIEW_EXKEYUSAGE_IPSECENDSYSTEM = "ipsecEndSystem" ; // ipsecEndSystem
    private static final String JPKI_VIEW_EXKEYUSAGE_IPSECTUNNEL = "ipsecTunnel" ; // ipsecTunnel
    private static final String JPKI_VIEW_EXKEYUSAGE_IPSECUSER = "ipsecUser" ; // ipsecUser
    private static final String JPKI_VIEW_EXKEYUSAGE_TIMESTAMPING = "timeStamping" ; // timeStamping

    // Auth. Info. Accessのデコード内容
    private static final String JPKI_OID_AUTHORITYINFOACCESS_OCSP = "1.3.6.1.5.5.7.48.1" ; // Auth.
                                                                                   // Info.
                                                                                   // Access
                                                                                   // OCSP
    private static final String JPKI_VIEW_AUTHORITYINFOACCESS_OCSP = "ocsp" ; // Auth.
                                                                              // Info.
                                                                              // OCSP

    // Certificate Policiesのデコード内容
    private static final String JPKI_OID_PLICY_CPS = "1.3.6.1.5.5.7.2.1" ; // Certificate
                                                                            // Policies
                                                                            // CPS
    private static final String JPKI_OID_PLICY_USERNOTICE = "1.3.6.1.5.5.7.2.2" ; // Certificate
                                                                                   // Policies
                                                                                   // User
                                                                                   // Notice
    private static final String JPKI_VIEW_PLICY_CPS = "CPS" ; // Certificate Policies
                                                              // CPS
    private static final String JPKI_VIEW_PLICY_USERNOTICE = "UserNotice" ; // Certificate
                                                                            // Policies
                                                                            // User
                                                                            // Notice
    private static final int CLASS_ERR_CODE = 48 ; // クラスのメソッドエラーコード

    /**
     * 証明書詳細デコード設定メンバ.<br>
     * Basic_ユーザ名(S)
     */
    private String mBasicUserName = "" ;
    /**
     * 証明書詳細デコード設定メンバ.<br>
     * Basic_住所
     */
    private String mBasicAddress = "" ;
    /**
     * 証明書詳細デコード設定メンバ.<br>
     * Basic_生年月日
     */
    private String mBasicDateOfBirth = "" ;
    /**
     * 証明書詳細デコード設定メンバ.<br>
     * Basic_性別
     */
    private String mBasicGender = "" ;
    /**
     * 証明書詳細デコード設定メンバ.<br>
     * Basic_代替ユーザ名
     */
    private String mBasicSubUserName = "" ;
    /**
     * 証明書詳細デコード設定メンバ.<br>
     * Basic_代替住所
     */
    private String mBasicSubAddress = "" ;
    /**
     * 証明書詳細デコード設定メンバ.<br>
     * Basic_認証局名
     */
    private String mBasicIssuerAltName = "" ;
    /**
     * CA証明書フラグ
     */
    private boolean mCACert = false ;
    /**
     * Basic_電子証明書OU名<br>
     * <p>
     * 電子証明書画面のBasic項目にてOU名を表示
     */
    private String mSubjectAltNameBasic = "" ;
    /**
     * Basic_認証局OU名<br>
     * <p>
     * 電子証明書画面のBasic項目にて認証局OUを表示
     */
    private String mIssuerAltNameBasic = "" ;

    /**
     * BERデコード画面表示情報作成処理
     * 
     * @param asn
     *            BERデコードASN1セット
     * @param disp
     *            BERデコード画面表示情報(OUT)
     * @return エラーコード<br>
     *         0:処理成功<br>
     *         -1:処理失敗<br>
     *         -2:例外発生<br>
     */
    public int decodeExtensionInfo(JPKICertASN1 asn, ArrayList disp) {

        // Reassigned for every extension before its display item is built; null means no extension
        // has been labelled yet.
        String strOid = null ;
        int iDispID = -1 ;
        JPKILog.getInstance().outputMethodInfo(
            "JPKICertDecodeExtension::decodeExtensionInfo: start") ;
        // Reset to true at the top of each iteration; false means this extension's text must come
        // from decodeExtUnknown instead of its own decoder.
        boolean bRtn = true ;
        try {

            // Names and ASN.1 values are paired by index: keys.get(i) names the extension whose
            // full Extension SEQUENCE is values.get(i).
            ArrayList keys = asn.getExtKeys() ;
            ArrayList values = asn.getExtValues() ;

            // A certificate without extension lists counts as success and adds nothing to disp.
            if (keys == null || values == null) {
                JPKILog.getInstance().outputWarning(LogLevelType.OUTPUT_ARGS_RETURN,
                    "not Extensions") ;
                JPKILog.getInstance().outputMethodInfo(
                    "JPKICertDecodeExtension::decodeExtensionInfo: end(0)") ;
                return 0 ;
            }

            // Each pass adds at most one display item. An exception anywhere aborts the loop with
            // -2, and items already added stay in disp.
            for (int i = 0; i < keys.size(); i++) {
                bRtn = true ;
                // A fresh buffer per extension, so text from one extension never carries into the
                // next item.
                StringBuffer str = new StringBuffer() ;
                JPKIASN1 workAsn = (JPKIASN1)values.get(i) ;
                // A null value entry is skipped and produces no display item.
                if (workAsn == null) {
                    continue ;
                }

                String keyStr = (String)keys.get(i) ;

                // Dispatch is by the name string, while the label chosen below comes from the OID
                // inside the value; the two lookups are independent of each other.
                if (keyStr.equals("authorityKeyIdentifier")) {
                    if (decodeExtAuthorityKeyIdentifier(workAsn, str) != 0) {
                        JPKILog
                            .getInstance()
                            .outputWarning(LogLevelType.OUTPUT_ARGS_RETURN,
                                "error on decoding AuthorityKeyIdentifier") ;
                        bRtn = false ;
                    }
                } else if (keyStr.equals("keyUsage")) {
                    // Every branch follows the same contract: 0 keeps str as the display text, and
                    // any other result marks the extension for the hex fallback below.
                    if (decodeExtKeyUsage(workAsn, str) != 0) {
                        JPKILog.getInstance().outputWarning(LogLevelType.OUTPUT_ARGS_RETURN,
                            "error on decoding KeyUsage") ;
                        bRtn = false ;
                    }
                } else if (keyStr.equals("subjectAltName")) {
                    // subAltName collects only the directoryName lines. It becomes
                    // mSubjectAltNameBasic only when the whole extension decoded, so a failed
                    // decode keeps the previous value.
                    StringBuffer subAltName = new StringBuffer("") ;
                    if (decodeExtAlternativeName(workAsn, str, subAltName) != 0) {
                        JPKILog.getInstance().outputWarning(LogLevelType.OUTPUT_ARGS_RETURN,
                            "error on decoding subjectAltName") ;
                        bRtn = false ;
                    } else {
                        mSubjectAltNameBasic = subAltName.toString() ;

                    }
                } else if (keyStr.equals("issuerAltName")) {
                    // Same as subjectAltName. In addition, getUserBasicIssuer pulls the first OU=
                    // line into mBasicIssuerAltName; e.g. directory lines C=XX and OU=Sample give
                    // Sample.
                    StringBuffer issuerAltName = new StringBuffer("") ;
                    if (decodeExtAlternativeName(workAsn, str, issuerAltName) != 0) {
                        JPKILog.getInstance().outputWarning(LogLevelType.OUTPUT_ARGS_RETURN,
                            "error on decoding issuerAltName") ;
                        bRtn = false ;
                    } else {
                        mIssuerAltNameBasic = issuerAltName.toString() ;
                        mBasicIssuerAltName = getUserBasicIssuer(issuerAltName.toString()) ;
                    }
                } else if (keyStr.equals("basicConstraints")) {
                    // Besides writing text, this decoder sets mCACert when the constraints mark a
                    // CA.
                    if (decodeExtBasicConstraints(workAsn, str) != 0) {
                        JPKILog.getInstance()
                            .outputWarning(LogLevelType.OUTPUT_ARGS_RETURN, "error on decoding basicConstraints") ;
                        bRtn = false ;
                    }
                } else if (keyStr.equals("cRLDistributionPoints")) {
                    if (decodeExtCRLDistributionPoints(workAsn, str) != 0) {
                        JPKILog.getInstance()
                            .outputWarning(LogLevelType.OUTPUT_ARGS_RETURN,
                                "error on decoding cRLDistributionPoints") ;
                        bRtn = false ;
                    }
                } else if (keyStr.equals("certificatePolicies")) {
                    if (decodeExtCertificatePolicies(workAsn, str) != 0) {
                        JPKILog.getInstance()
                            .outputWarning(LogLevelType.OUTPUT_ARGS_RETURN, "error on decoding certificatePolicies") ;
                        bRtn = false ;
                    }
                } else if (keyStr.equals("subjectKeyIdentifier")) {
                    if (decodeExtSubjectKeyIdentifier(workAsn, str) != 0) {
                        JPKILog.getInstance().outputWarning(LogLevelType.OUTPUT_ARGS_RETURN,
                            "error on decoding SubjectKeyIdentifier") ;
                        bRtn = false ;
                    }
                } else if (keyStr.equals("extendedKeyUsage")) {
                    if (decodeExtExtendedKeyUsage(workAsn, str) != 0) {
                        JPKILog.getInstance()
                            .outputWarning(LogLevelType.OUTPUT_ARGS_RETURN, "error on decoding extendedKeyUsage") ;
                        bRtn = false ;
                    }
                } else if (keyStr.equals("authorityInfoAccess")) {
                    if (decodeExtAuthorityInfoAccess(workAsn, str) != 0) {
                        JPKILog.getInstance().outputWarning(LogLevelType.OUTPUT_ARGS_RETURN,
                            "error on decoding authorityInfoAccess") ;
                        bRtn = false ;
                    }
                } else {
                    // An unrecognised name is not an error by itself: it takes the same hex-dump
                    // path as a failed decode.
                    bRtn = false ;
                }

                // Replacing str discards any partial text a failed decoder wrote. decodeExtUnknown
                // then writes the critical flag and the raw payload in hex. Only a negative result
                // here stops the whole method with -1, and items already added stay in disp.
                if (bRtn == false) {
                    str = new StringBuffer() ;
                    if (decodeExtUnknown(workAsn, str) < 0) {
                        JPKILog.getInstance().outputWarning(LogLevelType.OUTPUT_ARGS_RETURN,
                            "error on decoding Unknown") ;
                        JPKILog.getInstance().outputMethodInfo(
                            "JPKICertDecodeExtension::decodeExtensionInfo: end(-1)") ;
                        return -1 ;
                    }
                }

                // 表示情報セット
                JPKIASN1 asn1_3 = (JPKIASN1)workAsn.getChildAt(0) ;
                // Child 0 of an Extension SEQUENCE is its OID. getData gives the DER content
                // bytes, which derToOidString turns into dotted form such as 2.5.29.15.
                strOid = JPKIObjectID.derToOidString(asn1_3.getData()) ;
                // -1 is the result for OIDs that have no label resource.
                iDispID = getDispIDFromOID(strOid, -1) ;
                JPKICertDetailItems item ;
                // An unlabelled extension also gets its OID string, so the item can still be
                // identified; labelled ones get only the resource ID and the text.
                if (iDispID == -1) {
                    item = new JPKICertDetailItems(iDispID, str.toString(), strOid) ;
                } else {
                    item = new JPKICertDetailItems(iDispID, str.toString()) ;
                }
                disp.add(item) ;
            }

        } catch (Exception e) {
            // Any runtime failure lands here, such as a cast or index error on malformed data, and
            // only the exception message is logged.
            JPKILog.getInstance().outputWarning(LogLevelType.OUTPUT_ARGS_RETURN, e.getMessage()) ;
            JPKILog.getInstance().outputMethodInfo(
                "JPKICertDecodeExtension::decodeExtensionInfo: end(-2)") ;
            return -2 ;
        }
        JPKILog.getInstance().outputMethodInfo("JPKICertDecodeExtension::decodeExtensionInfo: end") ;
        return 0 ;

    }

    /**
     * 対応表示ID取得処理（strOid->nDispID）
     * 
     * @param strOid
     * @param iDef
     * @return iDef(unknownの場合)
     */
    private int getDispIDFromOID(String strOid, int iDef) {
        JPKILog.getInstance().outputMethodInfo("JPKICertDecodeExtension::getDispIDFromOID: start") ;
        JPKILog.getInstance().outputInfo(LogLevelType.OUTPUT_ARGS_RETURN,
            "JPKICertDecodeExtension::getDispIDFromOID: OID=" + strOid) ;
        JPKILog.getInstance().outputInfo(LogLevelType.OUTPUT_ARGS_RETURN,
            "JPKICertDecodeExtension::getDispIDFromOID: unknown=" + iDef) ;

        // Starts as the caller's default so that an unmatched OID falls through unchanged.
        int iRtn = iDef ;

        if (strOid.equals(JPKI_EXT_OID_AUTHORITYKEYIDENTIFIER)) {
            iRtn = R.string.cert_view_authority_key_id ;
        } else if (strOid.equals(JPKI_EXT_OID_KEYUSAGE)) {
            iRtn = R.string.cert_view_key_usage ;
        } else if (strOid.equals(JPKI_EXT_OID_SUBJECTALTNAME)) {
            iRtn = R.string.cert_view_subject_alt_name ;
        } else if (strOid.equals(JPKI_EXT_OID_ISSUERALTNAME)) {
            iRtn = R.string.cert_view_issue_alt_name ;
        } else if (strOid.equals(JPKI_EXT_OID_BASICCONSTRAINTS)) {
            iRtn = R.string.cert_view_basic_constraints ;
        } else if (strOid.equals(JPKI_EXT_OID_CRLDISTRIBUTIONPOINTS)) {
            iRtn = R.string.cert_view_crl_distribution_points ;
        } else if (strOid.equals(JPKI_EXT_OID_CERTIFICATEPOLICIES)) {
            iRtn = R.string.cert_view_certificate_policies ;
        } else if (strOid.equals(JPKI_EXT_OID_SUBJECTKEYIDENTIFIER)) {
            iRtn = R.string.cert_view_subject_key_id ;
        } else if (strOid.equals(JPKI_EXT_OID_EXTENDEDKEYUSAGE)) {
            iRtn = R.string.cert_view_extended_key_usage ;
        } else if (strOid.equals(JPKI_EXT_OID_AUTHORITYINFOACCESS)) {
            iRtn = R.string.cert_view_authority_info_access ;
        }
        JPKILog.getInstance().outputInfo(LogLevelType.OUTPUT_ARGS_RETURN,
            "JPKICertDecodeExtension::getDispIDFromOID: rtn=" + iRtn) ;
        JPKILog.getInstance().outputMethodInfo("JPKICertDecodeExtension::getDispIDFromOID: end") ;
        return iRtn ;

    }

    /**
     * Critical情報デコード処理
     * 
     * @param asn1
     *            Extension項目ASN1セット
     * @return デコード後文字列(Criticalなし、不正タグの場合は空文字)
     */
    private String decodeExtCritical(JPKIASN1 asn1) {
        // Reads the optional critical BOOLEAN of an Extension SEQUENCE laid out as OID, optional
        // BOOLEAN, OCTET STRING. The returned text also serves as a validity check: every caller
        // treats an empty result as a malformed extension and returns -1.
        JPKILog.getInstance().outputMethodInfo("JPKICertDecodeExtension::decodeExtCritical: start") ;

        JPKILog.getInstance().outputInfo(LogLevelType.OUTPUT_ARGS_RETURN,
            "JPKICertDecodeExtension::decodeExtCritical: asn1.getChildCount()=" + asn1.getChildCount()) ;

        StringBuffer str = new StringBuffer("") ;
        // Fewer than two children cannot hold both the OID and the payload, so the empty string
        // signals malformed input.
        if (asn1.getChildCount() < 2) {
            // Criticalなし
            JPKILog.getInstance().outputInfo(LogLevelType.OUTPUT_ARGS_RETURN,
                "JPKICertDecodeExtension::decodeExtCritical: strRtn=" + str.toString()) ;
            JPKILog.getInstance().outputMethodInfo("JPKICertDecodeExtension::decodeExtCritical: end") ;
            return str.toString() ;
        }
        // Critical有り
        boolean bCritical = false ;
        // With exactly two children the BOOLEAN was omitted, and the DER default FALSE is
        // reported. With more than two, child 1 must be the BOOLEAN.
        if (asn1.getChildCount() > 2) {
            // デフォルト値以外
            JPKIASN1 asn1_2 = (JPKIASN1)asn1.getChildAt(1) ;
            JPKILog.getInstance().outputInfo(LogLevelType.OUTPUT_ARGS_RETURN,
                "JPKICertDecodeExtension::decodeExtCritical: asn1_2.toDataString()="
                    + asn1_2.toDataString()) ;
            // Any other tag in the middle slot makes the whole extension invalid through the empty
            // result.
            if (!asn1_2.getTagString().equals("BOOLEAN")) {
                // 不正タグ
                JPKILog.getInstance().outputInfo(LogLevelType.OUTPUT_ARGS_RETURN,
                    "JPKICertDecodeExtension::decodeExtCritical: strRtn=" + str.toString()) ;
                JPKILog.getInstance().outputMethodInfo("JPKICertDecodeExtension::decodeExtCritical: end") ;
                return str.toString() ;
            }
            // The flag is judged by its decoded text, so only a data string of exactly TRUE marks
            // the extension critical.
            if (asn1_2.toDataString().equals("TRUE")) {
                bCritical = true ;
            }
        }
        JPKILog.getInstance().outputInfo(LogLevelType.OUTPUT_ARGS_RETURN,
            "JPKICertDecodeExtension::decodeExtCritical: bCritical=" + bCritical) ;
        // Example: three children with a TRUE BOOLEAN give critical TRUE, and two children give
        // critical FALSE.
        str.append("critical ") ;
        if (bCritical) {
            str.append("TRUE") ;
        } else {
            str.append("FALSE") ;
        }
        JPKILog.getInstance().outputInfo(LogLevelType.OUTPUT_ARGS_RETURN,
            "JPKICertDecodeExtension::decodeExtCritical: strRtn=" + str.toString()) ;
        JPKILog.getInstance().outputMethodInfo("JPKICertDecodeExtension::decodeExtCritical: end") ;
        return str.toString() ;
    }

    /**
     * AuthorityKeyIdentifierデコード処理
     * 
     * @param asn1
     *            Extension項目ASN1セット
     * @param strRtn
     *            デコード後文字列(OUT)
     * @return 0:処理成功 -1:処理失敗 -2:例外発生
     */
    private int decodeExtAuthorityKeyIdentifier(JPKIASN1 asn1, StringBuffer strRtn) {
        // Decodes AuthorityKeyIdentifier after the critical prefix. The OCTET STRING payload must
        // parse as a SEQUENCE whose tagged members [0], [1] and [2] become the keyIdentifier,
        // authorityCertIssuer and authorityCertSerialNumber lines.
        JPKILog.getInstance().outputMethodInfo(
            "JPKICertDecodeExtension::decodeExtAuthorityKeyIdentifier: start") ;
        try {
            // Same prologue as every decoder here: empty critical text means a malformed
            // Extension, so -1 lets decodeExtensionInfo fall back to the hex dump.
            String str = decodeExtCritical(asn1) ;
            if (str.equals("")) {
                JPKILog.getInstance().outputMethodInfo(
                    "JPKICertDecodeExtension::decodeExtAuthorityKeyIdentifier: end(-1)") ;
                return -1 ;
            }
            strRtn.append(str) ;

            // OCTETSTRING
            int iIdx = 1 ;
            // The payload sits at index 2 when a critical BOOLEAN is present and at index 1
            // otherwise, which mirrors the child-count rule in decodeExtCritical.
            if (asn1.getChildCount() > 2) {
                iIdx = 2 ;
            }
            JPKIASN1 asn1_2 = (JPKIASN1)asn1.getChildAt(iIdx) ;
            if (!asn1_2.getTagString().equals("OCTETSTRING")) {
                JPKILog.getInstance().outputMethodInfo(
                    "JPKICertDecodeExtension::decodeExtAuthorityKeyIdentifier: end(-1)") ;
                return -1 ;
            }
            // The OCTET STRING content is itself DER, so its bytes are parsed again as a new ASN.1
            // tree.
            JPKIASN1 asn1_2_1 = new JPKIASN1(asn1_2.getData()) ;
            if (!asn1_2_1.getTagString().equals("SEQUENCE")) {
                JPKILog.getInstance().outputMethodInfo(
                    "JPKICertDecodeExtension::decodeExtAuthorityKeyIdentifier: end(-1)") ;
                return -1 ;
            }

            // SEQUENCE
            for (int i = 0; i < asn1_2_1.getChildCount(); i++) {
                // Members are recognised by tag alone; untagged members or other tags are skipped
                // without error.
                JPKIASN1 asn1_2_1_1 = (JPKIASN1)asn1_2_1.getChildAt(i) ;
                if (asn1_2_1_1.getTagString().equals("[0]")) {
                    JPKICertDecodeCommon.addViewStrInfo(strRtn, "keyIdentifier="
                        + asn1_2_1_1.toDataHexString()) ;
                } else if (asn1_2_1_1.getTagString().equals("[1]")) {
                    JPKICertDecodeCommon.addViewStrInfo(strRtn, "authorityCertIssuer:") ;
                    // str1 only receives directoryName text and is not used afterwards; the
                    // readable issuer names go into strRtn.
                    StringBuffer str1 = new StringBuffer() ;
                    if (decodeExGeneralName(asn1_2_1_1, strRtn, str1) < 0) {
                        JPKILog.getInstance().outputMethodInfo(
                            "JPKICertDecodeExtension::decodeExtAuthorityKeyIdentifier: end(-1)") ;
                        return -1 ;
                    }
                } else if (asn1_2_1_1.getTagString().equals("[2]")) {
                    // The serial number is shown as the hex of the element's data, with no integer
                    // conversion.
                    JPKICertDecodeCommon.addViewStrInfo(strRtn, "authorityCertSerialNumber="
                        + asn1_2_1_1.toDataHexString()) ;
                }
            }
        } catch (Exception e) {
            JPKILog.getInstance().outputMethodInfo(
                "JPKICertDecodeExtension::decodeExtAuthorityKeyIdentifier: end(-2)") ;
            return -2 ;
        }
        JPKILog.getInstance().outputMethodInfo(
            "JPKICertDecodeExtension::decodeExtAuthorityKeyIdentifier: end") ;
        return 0 ;
    }

    /**
     * KeyUsageデコード処理
     * 
     * @param asn1
     *            Extension項目ASN1セット
     * @param strRtn
     *            デコード後文字列(OUT)
     * @return 0:処理成功 -1:処理失敗 -2:例外発生
     */
    private int decodeExtKeyUsage(JPKIASN1 asn1, StringBuffer strRtn) {
        // Decodes KeyUsage. The OCTET STRING payload must be a BIT STRING whose bits, most
        // significant first, name the usages in the order of strAryInfo.
        JPKILog.getInstance().outputMethodInfo("JPKICertDecodeExtension::decodeExtKeyUsage: start") ;
        try {
            String str = decodeExtCritical(asn1) ;
            if (str.equals("")) {
                JPKILog.getInstance().outputMethodInfo(
                    "JPKICertDecodeExtension::decodeExtKeyUsage: end(-1)") ;
                return -1 ;
            }
            strRtn.append(str) ;

            // OCTETSTRING
            int iIdx = 1 ;
            if (asn1.getChildCount() > 2) {
                iIdx = 2 ;
            }
            JPKIASN1 asn1_2 = (JPKIASN1)asn1.getChildAt(iIdx) ;
            if (!asn1_2.getTagString().equals("OCTETSTRING")) {
                JPKILog.getInstance().outputMethodInfo(
                    "JPKICertDecodeExtension::decodeExtKeyUsage: end(-1)") ;
                return -1 ;
            }
            JPKIASN1 asn1_2_1 = new JPKIASN1(asn1_2.getData()) ;

            // BITSTRING
            if (!asn1_2_1.getTagString().equals("BITSTRING")) {
                JPKILog.getInstance().outputMethodInfo(
                    "JPKICertDecodeExtension::decodeExtKeyUsage: end(-1)") ;
                return -1 ;
            }
            // The content needs the unused-bit count byte plus at least one bit byte;
            // decodeExKeyInfo reads the second byte unconditionally, so this guard keeps it in
            // range.
            if (asn1_2_1.getData().length < 2) {
                JPKILog.getInstance().outputMethodInfo(
                    "JPKICertDecodeExtension::decodeExtKeyUsage: end(-1)") ;
                return -1 ;
            }

            // キービットチェック
            String[] strAryInfo =
                new String[]{"digitalSignature", "nonRepudiation", "keyEncipherment",
                    "dataEncipherment", "keyAgreement", "keyCertSign", "cRLSign", "encipherOnly",
                    "decipherOnly"} ;
            // Example: content bytes 0x05 0xA0 give 8 - 5 = 3 usable bits. 0xA0 sets bits 0 and 2,
            // so digitalSignature and keyEncipherment are written, joined through appendComma.
            str = decodeExKeyInfo(asn1_2_1, strAryInfo) ;
            JPKICertDecodeCommon.addViewStrInfo(strRtn, str) ;
        } catch (Exception e) {
            // Only the exception message is logged; the -2 result sends decodeExtensionInfo to the
            // hex fallback.
            JPKILog.getInstance().outputInfo(LogLevelType.OUTPUT_ARGS_RETURN,
                "JPKICertDecodeExtension::decodeExtKeyUsage: e.getMessage()=" + e.getMessage()) ;

            JPKILog.getInstance().outputMethodInfo(
                "JPKICertDecodeExtension::decodeExtKeyUsage: end(-2)") ;
            return -2 ;
        }
        JPKILog.getInstance().outputMethodInfo("JPKICertDecodeExtension::decodeExtKeyUsage: end") ;
        return 0 ;
    }

    /**
     * ビット列情報デコード処理
     * 
     * @param asn1
     *            BITSTRING項目ASN1セット
     * @param strAryInfo
     *            キービットインデクスからの情報配列
     * @return decode後文字列
     */
    private String decodeExKeyInfo(JPKIASN1 asn1, String[] strAryInfo) {
        // Turns BIT STRING content into names. Byte 0 is the count of unused trailing bits, the
        // rest are the bits, and each set bit i contributes strAryInfo[i].
        JPKILog.getInstance().outputMethodInfo(
            "JPKICertDecodeExtension::decodeExKeyInfo: start") ;
        byte[] data = asn1.getData() ;
        // 先頭バイトは未使用ビット数
        int iBtLen = (data.length - 1) * 8 ;
        // Usable bits are 8 per bit byte minus the unused count; e.g. three content bytes with
        // data[0] = 7 give 16 - 7 = 9 bits.
        iBtLen = iBtLen - data[0] ;
        // Drops the leading count byte so btData holds only bit bytes. Callers check for at least
        // two content bytes, so btData[0] exists.
        byte[] btData = new byte[data.length - 1] ;
        System.arraycopy(data, 1, btData, 0, data.length - 1) ;

        int iBitIdx = 0 ;
        byte btBit = btData[0] ;
        StringBuffer strRtn = new StringBuffer() ;

        // Stops at whichever ends first, the usable bits or the name table, so padding bits and
        // bits beyond the table are ignored. The tables passed here have nine and seven names, so
        // at most the first two bit bytes are read.
        while (iBitIdx < iBtLen && iBitIdx < strAryInfo.length) {
            // From bit 8 on the second byte is used. With the tables passed here only bit 8 gets
            // this far, and it then tests the top bit of btData[1].
            if (iBitIdx > 7) {
                btBit = btData[1] ;
            }
            // The top bit is tested and the byte is then shifted left, so bit 0 of the BIT STRING
            // is the most significant bit of the first byte.
            if ((btBit & (byte)0x80) != 0) {
                JPKICertDecodeCommon.appendComma(strRtn) ;
                strRtn.append(strAryInfo[iBitIdx]) ;
            }
            btBit = (byte)(btBit << 1) ;

            iBitIdx++ ;
        }

        JPKILog.getInstance().outputMethodInfo("JPKICertDecodeExtension::decodeExKeyInfo: end") ;
        return strRtn.toString() ;
    }

    /**
     * AlternativeNameデコード処理
     * 
     * @param asn1
     *            Extension項目ASN1セット
     * @param strRtn
     *            デコード後文字列(OUT)
     * @param altName
     *            directoryName文字列(OUT)
     * @return 0:処理成功 -1:処理失敗 -2:例外発生
     */
    private int decodeExtAlternativeName(JPKIASN1 asn1, StringBuffer strRtn, StringBuffer altName) {
        // Shared by subjectAltName and issuerAltName. After the critical prefix, the payload must
        // parse as a GeneralNames SEQUENCE; its readable lines are appended to strRtn and its
        // directoryName lines to altName.
        JPKILog.getInstance().outputMethodInfo(
            "JPKICertDecodeExtension::decodeExtAlternativeName: start") ;
        try {
            String str = decodeExtCritical(asn1) ;
            if (str.equals("")) {
                JPKILog.getInstance().outputMethodInfo(
                    "JPKICertDecodeExtension::decodeExtAlternativeName: end(-1)") ;
                return -1 ;
            }
            strRtn.append(str) ;

            // OCTETSTRING
            int iIdx = 1 ;
            if (asn1.getChildCount() > 2) {
                iIdx = 2 ;
            }
            JPKIASN1 asn1_2 = (JPKIASN1)asn1.getChildAt(iIdx) ;
            if (!asn1_2.getTagString().equals("OCTETSTRING")) {
                JPKILog.getInstance().outputMethodInfo(
                    "JPKICertDecodeExtension::decodeExtAlternativeName: end(-1)") ;
                return -1 ;
            }
            JPKIASN1 asn1_2_1 = new JPKIASN1(asn1_2.getData()) ;
            if (!asn1_2_1.getTagString().equals("SEQUENCE")) {
                JPKILog.getInstance().outputMethodInfo(
                    "JPKICertDecodeExtension::decodeExtAlternativeName: end(-1)") ;
                return -1 ;
            }

            // GeneralName
            if (decodeExGeneralName(asn1_2_1, strRtn, altName) < 0) {
                JPKILog.getInstance().outputMethodInfo(
                    "JPKICertDecodeExtension::decodeExtAlternativeName: end(-1)") ;
                return -1 ;
            }
        } catch (Exception e) {
            JPKILog.getInstance().outputMethodInfo(
                "JPKICertDecodeExtension::decodeExtAlternativeName: end(-2)") ;
            return -2 ;
        }
        JPKILog.getInstance().outputMethodInfo(
            "JPKICertDecodeExtension::decodeExtAlternativeName: end") ;
        return 0 ;
    }

    /**
     * BasicConstraintsデコード処理
     * 
     * @param asn1
     *            Extension項目ASN1セット
     * @param strRtn
     *            デコード後文字列(OUT)
     * @return 0:処理成功 -1:処理失敗 -2:例外発生
     */
    private int decodeExtBasicConstraints(JPKIASN1 asn1, StringBuffer strRtn) {
        // Decodes BasicConstraints into a Subject Type line and a Path Length Constraint line,
        // reading the members of the inner SEQUENCE by position.
        JPKILog.getInstance().outputMethodInfo(
            "JPKICertDecodeExtension::decodeExtBasicConstraints: start") ;
        try {
            String str = decodeExtCritical(asn1) ;
            if (str.equals("")) {
                JPKILog.getInstance().outputMethodInfo(
                    "JPKICertDecodeExtension::decodeExtBasicConstraints: end(-1)") ;
                return -1 ;
            }
            strRtn.append(str) ;

            // OCTETSTRING
            int iIdx = 1 ;
            if (asn1.getChildCount() > 2) {
                iIdx = 2 ;
            }
            JPKIASN1 asn1_2 = (JPKIASN1)asn1.getChildAt(iIdx) ;
            if (!asn1_2.getTagString().equals("OCTETSTRING")) {
                JPKILog.getInstance().outputMethodInfo(
                    "JPKICertDecodeExtension::decodeExtBasicConstraints: end(-1)") ;
                return -1 ;
            }
            JPKIASN1 asn1_2_1 = new JPKIASN1(asn1_2.getData()) ;
            if (!asn1_2_1.getTagString().equals("SEQUENCE")) {
                JPKILog.getInstance().outputMethodInfo(
                    "JPKICertDecodeExtension::decodeExtBasicConstraints: end(-1)") ;
                return -1 ;
            }
            // subject Type
            StringBuffer strSubjectTypeRtn = new StringBuffer("Subject Type=") ;
            // These defaults stand for an empty SEQUENCE: End Entity and None.
            String strSubjectType = "End Entity" ;
            StringBuffer strPathLenRtn = new StringBuffer("Path Length Constraint=") ;
            String strPathLen = "None" ;
            // SEQUENCE
            for (int i = 0; i < asn1_2_1.getChildCount(); i++) {
                JPKIASN1 asn1_2_1_1 = (JPKIASN1)asn1_2_1.getChildAt(i) ;
                // Position 0 is read as the cA flag and position 1 as the path length, both
                // through their data text; e.g. members TRUE and 0 give Subject Type=CA and Path
                // Length Constraint=0.
                switch (i) {
                case 0: // subject Type
                    if (asn1_2_1_1.toDataString().equals("TRUE")) {
                        strSubjectType = "CA" ;
                        // mCACert is only ever set to true; nothing in this class clears it, so it
                        // stays true for the life of the instance once a CA constraint has been
                        // seen.
                        mCACert = true ;
                    }
                    break ;
                case 1: // Path Len.
                    strPathLen = asn1_2_1_1.toDataString() ;
                    break ;
                }
            }
            strSubjectTypeRtn.append(strSubjectType) ;
            JPKICertDecodeCommon.addViewStrInfo(strRtn, strSubjectTypeRtn.toString()) ;
            strPathLenRtn.append(strPathLen) ;
            JPKICertDecodeCommon.addViewStrInfo(strRtn, strPathLenRtn.toString()) ;
        } catch (Exception e) {
            JPKILog.getInstance().outputMethodInfo(
                "JPKICertDecodeExtension::decodeExtBasicConstraints: end(-2)") ;
            return -2 ;
        }
        JPKILog.getInstance().outputMethodInfo(
            "JPKICertDecodeExtension::decodeExtBasicConstraints: end") ;
        return 0 ;
    }

    /**
     * CRLDistributionPointsデコード処理
     * 
     * @param asn1
     *            Extension項目ASN1セット
     * @param strRtn
     *            デコード後文字列(OUT)
     * @return 0:処理成功 -1:処理失敗 -2:例外発生
     */
    private int decodeExtCRLDistributionPoints(JPKIASN1 asn1, StringBuffer strRtn) {
        // Decodes CRLDistributionPoints. Each DistributionPoint SEQUENCE gets a numbered header
        // plus lines for its [0] distributionPoint, [1] reasons and [2] cRLIssuer members; any
        // other member tag is skipped.
        JPKILog.getInstance().outputMethodInfo(
            "JPKICertDecodeExtension::decodeExtCRLDistributionPoints: start") ;
        try {
            String str = decodeExtCritical(asn1) ;
            if (str.equals("")) {
                JPKILog.getInstance().outputMethodInfo(
                    "JPKICertDecodeExtension::decodeExtCRLDistributionPoints: end(-1)") ;
                return -1 ;
            }
            strRtn.append(str) ;

            // OCTETSTRING
            int iIdx = 1 ;
            if (asn1.getChildCount() > 2) {
                iIdx = 2 ;
            }
            JPKIASN1 asn1_1 = (JPKIASN1)asn1.getChildAt(iIdx) ;
            if (!asn1_1.getTagString().equals("OCTETSTRING")) {
                JPKILog.getInstance().outputMethodInfo(
                    "JPKICertDecodeExtension::decodeExtCRLDistributionPoints: end(-1)") ;
                return -1 ;
            }
            JPKIASN1 workAsn1_2 = new JPKIASN1(asn1_1.getData()) ;
            if (!workAsn1_2.getTagString().equals("SEQUENCE")) {
                JPKILog.getInstance().outputMethodInfo(
                    "JPKICertDecodeExtension::decodeExtCRLDistributionPoints: end(-1)") ;
                return -1 ;
            }

            // CRLDistributionPoint(DISTRIBUTION POINT)
            for (int i = 0; i < workAsn1_2.getChildCount(); i++) {
                // Headers are numbered from 1; e.g. the second point is labelled
                // [2]cRLDistributionPoints:.
                JPKICertDecodeCommon.addViewStrInfo(strRtn, "[" + (i + 1)
                    + "]cRLDistributionPoints:") ;
                JPKIASN1 workAsn1_3 = (JPKIASN1)workAsn1_2.getChildAt(i) ;

                JPKILog.getInstance().outputInfo(
                    LogLevelType.OUTPUT_ARGS_RETURN,
                    "JPKICertDecodeExtension::decodeExtCRLDistributionPoints: workAsn1_3.getTagString()="
                        + workAsn1_3.getTagString()) ;
                JPKIASN1 workAsn1_4 = null ;
                // A non-SEQUENCE entry fails the whole extension, which then falls back to the hex
                // dump.
                if (!workAsn1_3.getTagString().equals("SEQUENCE")) {
                    JPKILog.getInstance().outputMethodInfo(
                        "JPKICertDecodeExtension::decodeExtCRLDistributionPoints: end(-1)") ;
                    return -1 ;
                }
                for (int j = 0; j < workAsn1_3.getChildCount(); j++) {
                    workAsn1_4 = (JPKIASN1)workAsn1_3.getChildAt(j) ;
                    String strTag = workAsn1_4.getTagString() ;
                    if (strTag.equals("[0]")) {
                        // distributionPoint
                        if (workAsn1_4.getChildCount() > 0) {
                            // Reached only when [0] has content; an empty [0] writes nothing and
                            // is accepted.
                            JPKICertDecodeCommon.addViewStrInfo(strRtn, "DistributionPointName:") ;
                            // fullName
                            JPKIASN1 workAsn1_5 = (JPKIASN1)workAsn1_4.getChildAt(0) ;
                            // Only the fullName choice tagged [0] is decoded; any other tag in
                            // this position returns -1.
                            if (!workAsn1_5.getTagString().equals("[0]")) {
                                JPKILog
                                    .getInstance()
                                    .outputMethodInfo(
                                        "JPKICertDecodeExtension::decodeExtCRLDistributionPoints: end(-1)") ;
                                return -1 ;
                            }
                            JPKICertDecodeCommon.addViewStrInfo(strRtn, "fullName:") ;
                            StringBuffer strTmp = new StringBuffer("") ;
                            // fullName holds GeneralNames directly, so the [0] node is passed as
                            // the list. The directoryName text collected in strTmp is discarded.
                            if (decodeExGeneralName(workAsn1_5, strRtn, strTmp) < 0) {
                                JPKILog
                                    .getInstance()
                                    .outputMethodInfo(
                                        "JPKICertDecodeExtension::decodeExtCRLDistributionPoints: end(-1)") ;
                                return -1 ;
                            }
                        }
                    } else if (strTag.equals("[1]")) {
                        // reasons
                        if (workAsn1_4.getData().length < 2) {
                            JPKILog.getInstance().outputMethodInfo(
                                "JPKICertDecodeExtension::decodeExtCRLDistributionPoints: end(-1)") ;
                            return -1 ;
                        }
                        // 理由ビット情報を取得
                        String[] strAryInfo =
                            new String[]{"unused", "keyCompromise", "cACompromise",
                                "affiliationChanged", "superseded", "cessationOfOperation",
                                "certificateHold"} ;
                        // The reason flags reuse the bit decoder with bit 0 named unused. Example:
                        // content bytes 0x01 0x60 give 8 - 1 = 7 usable bits, and bits 1 and 2 are
                        // set, so reasons= lists keyCompromise and cACompromise joined through
                        // appendComma.
                        str = decodeExKeyInfo(workAsn1_4, strAryInfo) ;
                        JPKICertDecodeCommon.addViewStrInfo(strRtn, "reasons=" + str) ;
                    } else if (strTag.equals("[2]")) {
                        // cRLIssuer
                        JPKICertDecodeCommon.addViewStrInfo(strRtn, "cRLIssuer:") ;
                        // GeneralNames
                        StringBuffer strTmp = new StringBuffer("") ;
                        // cRLIssuer is an implicitly tagged GeneralNames list, decoded the same
                        // way as fullName.
                        if (decodeExGeneralName(workAsn1_4, strRtn, strTmp) < 0) {
                            JPKILog
                                .getInstance()
                                .outputMethodInfo(
                                    "JPKICertDecodeExtension::decodeExtCRLDistributionPoints: end(-1)") ;
                            return -1 ;
                        }
                    }
                }

            }
        } catch (Exception e) {
            JPKILog.getInstance().outputMethodInfo(
                "JPKICertDecodeExtension::decodeExtCRLDistributionPoints: end(-2)") ;
            return -2 ;
        }
        JPKILog.getInstance().outputMethodInfo(
            "JPKICertDecodeExtension::decodeExtCRLDistributionPoints: end") ;
        return 0 ;
    }

    /**
     * CertificatePoliciesデコード処理
     * <p>
     * Extension情報項目のCertificatePolicies区分を解析する
     * </p>
     * 
     * @param asn1
     *            Extension項目ASN1セット
     * @param strRtn
     *            デコード後文字列(OUT)
     * @return 0:処理成功 -1:処理失敗 -2:例外発生
     */
    private int decodeExtCertificatePolicies(JPKIASN1 asn1, StringBuffer strRtn) {
        // Decodes CertificatePolicies. Each PolicyInformation SEQUENCE gets a numbered header and
        // is expanded by decodeCertificatePolicy; a -1 from any malformed policy or qualifier
        // fails the whole extension.
        JPKILog.getInstance().outputMethodInfo(
            "JPKICertDecodeExtension::decodeExtCertificatePolicies: start") ;
        try {
            String str = decodeExtCritical(asn1) ;
            if (str.equals("")) {
                JPKILog.getInstance().outputMethodInfo(
                    "JPKICertDecodeExtension::decodeExtCertificatePolicies: end(-1)") ;
                return -1 ;
            }
            strRtn.append(str) ;

            // OCTETSTRING
            int iIdx = 1 ;
            if (asn1.getChildCount() > 2) {
                iIdx = 2 ;
            }
            JPKIASN1 asn1_1 = (JPKIASN1)asn1.getChildAt(iIdx) ;
            if (!asn1_1.getTagString().equals("OCTETSTRING")) {
                JPKILog.getInstance().outputMethodInfo(
                    "JPKICertDecodeExtension::decodeExtCertificatePolicies: end(-1)") ;
                return -1 ;
            }
            JPKIASN1 workAsn1_2 = new JPKIASN1(asn1_1.getData()) ;
            if (!workAsn1_2.getTagString().equals("SEQUENCE")) {
                JPKILog.getInstance().outputMethodInfo(
                    "JPKICertDecodeExtension::decodeExtCertificatePolicies: end(-1)") ;
                return -1 ;
            }

            // CertificatePolicies(PolicyInformation)
            for (int i = 0; i < workAsn1_2.getChildCount(); i++) {
                JPKICertDecodeCommon.addViewStrInfo(strRtn, "[" + (i + 1)
                    + "]certificatePolicies:") ;
                JPKIASN1 workAsn1_3 = (JPKIASN1)workAsn1_2.getChildAt(i) ;

                JPKILog.getInstance().outputInfo(
                    LogLevelType.OUTPUT_ARGS_RETURN,
                    "JPKICertDecodeExtension::decodeExtCertificatePolicies: workAsn1_3.getTagString()="
                        + workAsn1_3.getTagString()) ;
                if (!workAsn1_3.getTagString().equals("SEQUENCE")) {
                    JPKILog.getInstance().outputMethodInfo(
                        "JPKICertDecodeExtension::decodeExtCertificatePolicies: end(-1)") ;
                    return -1 ;
                }
                // The 1-based policy number is passed down, so qualifier headers read like
                // [2,1]policyQualifiers: for the first qualifier of the second policy.
                if (decodeCertificatePolicy(workAsn1_3, i + 1, strRtn) < 0) {
                    JPKILog.getInstance().outputMethodInfo(
                        "JPKICertDecodeExtension::decodeExtCertificatePolicies: end(-1)") ;
                    return -1 ;
                }
            }
        } catch (Exception e) {
            JPKILog.getInstance().outputMethodInfo(
                "JPKICertDecodeExtension::decodeExtCertificatePolicies: end(-2)") ;
            return -2 ;
        }
        JPKILog.getInstance().outputMethodInfo(
            "JPKICertDecodeExtension::decodeExtCertificatePolicies: end") ;
        return 0 ;
    }

    /**
     * PolicyInformationデコード処理
     * 
     * @param asn1
     *            PolicyInformation項目ASN1セット
     * @param iIdx
     *            表示用ポリシー番号
     * @param strRtn
     *            デコード後文字列(OUT)
     * @return 0:処理成功 -1:処理失敗
     */
    private int decodeCertificatePolicy(JPKIASN1 asn1, int iIdx, StringBuffer strRtn) {
        // Writes the policy OID and then each entry of the optional qualifier SEQUENCE. An empty
        // PolicyInformation is accepted and writes nothing.
        JPKILog.getInstance().outputMethodInfo(
            "JPKICertDecodeExtension::decodeCertificatePolicy: start") ;
        // OID
        if (asn1.getChildCount() < 1) {
            JPKILog.getInstance().outputMethodInfo(
                "JPKICertDecodeExtension::decodeCertificatePolicy: end(0)") ;
            return 0 ;
        }
        JPKIASN1 asn1_1 = (JPKIASN1)asn1.getChildAt(0) ;
        // Child 0 is the policy OID, shown in dotted form without any name lookup.
        String strOID = JPKIObjectID.derToOidString(asn1_1.getData()) ;
        JPKICertDecodeCommon.addViewStrInfo(strRtn, "policyIdentifier=" + strOID) ;

        // Qualifiers are optional; when present they must be a SEQUENCE whose entries are
        // SEQUENCEs too.
        if (asn1.getChildCount() > 1) {
            JPKIASN1 workAsn1_2 = (JPKIASN1)asn1.getChildAt(1) ;
            if (!workAsn1_2.getTagString().equals("SEQUENCE")) {
                JPKILog.getInstance().outputMethodInfo(
                    "JPKICertDecodeExtension::decodeCertificatePolicy: end(-1)") ;
                return -1 ;
            }
            for (int i = 0; i < workAsn1_2.getChildCount(); i++) {
                JPKICertDecodeCommon.addViewStrInfo(strRtn, "[" + iIdx + "," + (i + 1)
                    + "]policyQualifiers:") ;
                JPKIASN1 workAsn1_3 = (JPKIASN1)workAsn1_2.getChildAt(i) ;
                if (!workAsn1_3.getTagString().equals("SEQUENCE")) {
                    JPKILog.getInstance().outputMethodInfo(
                        "JPKICertDecodeExtension::decodeCertificatePolicy: end(-1)") ;
                    return -1 ;
                }
                if (decodePolicyQualifier(workAsn1_3, strRtn) < 0) {
                    JPKILog.getInstance().outputMethodInfo(
                        "JPKICertDecodeExtension::decodeCertificatePolicy: end(-1)") ;
                    return -1 ;
                }
            }
        }
        JPKILog.getInstance().outputMethodInfo("JPKICertDecodeExtension::decodeCertificatePolicy: end") ;
        return 0 ;
    }

    /**
     * ポリシー補足情報取得処理
     * <p>
     * ポリシー補足項目のOID、内容部分のデータ取得処理
     * </p>
     * 
     * @param asn1
     *            ポリシー補足項目ASN1セット
     * @param strRtn
     *            デコード後文字列(OUT)
     * @return 0:処理成功 -1:処理失敗
     */
    private int decodePolicyQualifier(JPKIASN1 asn1, StringBuffer strRtn) {
        // Writes the qualifier type name, then the qualifier body: the text of a CPS qualifier, or
        // the optional noticeRef and explicitText of a UserNotice. Any other qualifier OID returns
        // -1 after policyQualifierId= has been written with an empty name; decodeExtensionInfo
        // then discards that text for the hex dump.
        JPKILog.getInstance().outputMethodInfo(
            "JPKICertDecodeExtension::decodePolicyQualifier: start") ;
        // OID
        if (asn1.getChildCount() < 1) {
            JPKILog.getInstance().outputMethodInfo(
                "JPKICertDecodeExtension::decodePolicyQualifier: end(0)") ;
            return 0 ;
        }
        JPKIASN1 asn1_1 = (JPKIASN1)asn1.getChildAt(0) ;
        String strOID = JPKIObjectID.derToOidString(asn1_1.getData()) ;
        String strRtn_1 = decodePolicyQualifierId(strOID) ;
        JPKICertDecodeCommon.addViewStrInfo(strRtn, "policyQualifierId=" + strRtn_1) ;

        // 内容
        if (asn1.getChildCount() == 1) {
            // A qualifier holding only its OID is complete with just the policyQualifierId line.
            JPKILog.getInstance().outputMethodInfo(
                "JPKICertDecodeExtension::decodePolicyQualifier: end(0)") ;
            return 0 ;
        }

        // A CPS body is shown as its data text after qualifier=.
        if (strOID.equals(JPKI_OID_PLICY_CPS)) {
            JPKICertDecodeCommon.addViewStrInfo(strRtn, "qualifier="
                + ((JPKIASN1)asn1.getChildAt(1)).toDataString()) ;
        } else if (strOID.equals(JPKI_OID_PLICY_USERNOTICE)) {
            JPKICertDecodeCommon.addViewStrInfo(strRtn, "qualifier:") ;
            // userNotice
            JPKIASN1 asn1_2 = (JPKIASN1)asn1.getChildAt(1) ;
            // A UserNotice has at most two members, noticeRef then explicitText, so more than two
            // is rejected.
            if (asn1_2.getChildCount() > 2) {
                JPKILog.getInstance().outputMethodInfo(
                    "JPKICertDecodeExtension::decodePolicyQualifier: end(-1)") ;
                return -1 ;
            } else if (asn1_2.getChildCount() == 2) {
                // With two members the first must be the noticeRef SEQUENCE and the second is
                // taken as the explicitText.
                JPKIASN1 workAsn1_2 = (JPKIASN1)asn1_2.getChildAt(0) ;
                if (!workAsn1_2.getTagString().equals("SEQUENCE")) {
                    JPKILog.getInstance().outputMethodInfo(
                        "JPKICertDecodeExtension::decodePolicyQualifier: end(-1)") ;
                    return -1 ;
                }
                if (decodePolicyQualifierNoticeRef(workAsn1_2, strRtn) < 0) {
                    JPKILog.getInstance().outputMethodInfo(
                        "JPKICertDecodeExtension::decodePolicyQualifier: end(-1)") ;
                    return -1 ;
                }
                workAsn1_2 = (JPKIASN1)asn1_2.getChildAt(1) ;
                JPKICertDecodeCommon.addViewStrInfo(strRtn, "explicitText="
                    + workAsn1_2.toDataString()) ;
            } else if (asn1_2.getChildCount() == 1) {
                // With one member the tag decides: a SEQUENCE is a noticeRef, anything else is
                // explicitText. With zero members only the qualifier: label is written.
                JPKIASN1 workAsn1_2 = (JPKIASN1)asn1_2.getChildAt(0) ;
                if (workAsn1_2.getTagString().equals("SEQUENCE")) {
                    if (decodePolicyQualifierNoticeRef(workAsn1_2, strRtn) < 0) {
                        JPKILog.getInstance().outputMethodInfo(
                            "JPKICertDecodeExtension::decodePolicyQualifier: end(-1)") ;
                        return -1 ;
                    }
                } else {
                    JPKICertDecodeCommon.addViewStrInfo(strRtn, "explicitText="
                        + workAsn1_2.toDataString()) ;
                }
            }
        } else {
            // 規定OID以外はエラー
            JPKILog.getInstance().outputMethodInfo(
                "JPKICertDecodeExtension::decodePolicyQualifier: end(-1)") ;
            return -1 ;
        }

        JPKILog.getInstance().outputMethodInfo("JPKICertDecodeExtension::decodePolicyQualifier: end") ;
        return 0 ;
    }

    /**
     * ポリシー補足情報ID取得処理<br>
     * <p>
     * ポリシー補足情報IDのID名称を表すOID対応文字列を取得します。
     * </p>
     * 
     * @param strOid
     *            ポリシー補足IDのOID
     * @return 名称文字列<br>
     *         空文字：規定OID以外<br>
     */
    private String decodePolicyQualifierId(String strOid) {

        // Returns CPS or UserNotice for the two known qualifier OIDs and an empty string for any
        // other; decodePolicyQualifier rejects the other OIDs separately.
        JPKILog.getInstance().outputMethodInfo(
            "JPKICertDecodeExtension::decodePolicyQualifierId: start") ;
        String strRtn = "" ;
        if (strOid.equals(JPKI_OID_PLICY_CPS)) {
            strRtn = JPKI_VIEW_PLICY_CPS ;
        } else if (strOid.equals(JPKI_OID_PLICY_USERNOTICE)) {
            strRtn = JPKI_VIEW_PLICY_USERNOTICE ;
        }
        JPKILog.getInstance().outputInfo(LogLevelType.OUTPUT_ARGS_RETURN,
            "JPKICertDecodeExtension::decodePolicyQualifierId :strRtn=" + strRtn) ;
        JPKILog.getInstance().outputMethodInfo(
            "JPKICertDecodeExtension::decodePolicyQualifierId: end") ;
        return strRtn ;
    }

    /**
     * ポリシー補足NoticeRef取得処理
     * 
     * @param asn1
     *            NoticeReference項目ASN1セット
     * @param strRtn
     *            デコード後文字列(OUT)
     * @return 0:処理成功 -1:処理失敗
     */
    private int decodePolicyQualifierNoticeRef(JPKIASN1 asn1, StringBuffer strRtn) {
        // Expects exactly an organization and a SEQUENCE of notice numbers. It writes an
        // organization line and, when numbers exist, one noticeNumber= line holding all of them.
        JPKILog.getInstance().outputMethodInfo(
            "JPKICertDecodeExtension::decodePolicyQualifierNoticeRef: start") ;
        if (asn1.getChildCount() != 2) {
            JPKILog.getInstance().outputMethodInfo(
                "JPKICertDecodeExtension::decodePolicyQualifierNoticeRef: end(-1)") ;
            return -1 ;
        }
        JPKIASN1 asn1_1 = (JPKIASN1)asn1.getChildAt(0) ;
        JPKICertDecodeCommon.addViewStrInfo(strRtn, "organization=" + asn1_1.toDataString()) ;

        JPKIASN1 workAsn1_2 = (JPKIASN1)asn1.getChildAt(1) ;
        // noticeNumbers must be a SEQUENCE even when it is empty; an empty one adds no line.
        if (!workAsn1_2.getTagString().equals("SEQUENCE")) {
            JPKILog.getInstance().outputMethodInfo(
                "JPKICertDecodeExtension::decodePolicyQualifierNoticeRef: end(-1)") ;
            return -1 ;
        }
        if (workAsn1_2.getChildCount() > 0) {
            // noticeNumber
            StringBuffer sbNoticeNo = new StringBuffer("noticeNumber=") ;
            // The first number is appended directly and each later one after appendComma, so the
            // numbers are joined in order on a single line.
            sbNoticeNo.append(((JPKIASN1)workAsn1_2.getChildAt(0)).toDataString()) ;
            for (int i = 1; i < workAsn1_2.getChildCount(); i++) {
                JPKIASN1 workAsn1_3 = (JPKIASN1)workAsn1_2.getChildAt(i) ;
                JPKICertDecodeCommon.appendComma(sbNoticeNo) ;
                sbNoticeNo.append(workAsn1_3.toDataString()) ;
            }
            JPKICertDecodeCommon.addViewStrInfo(strRtn, sbNoticeNo.toString()) ;
        }
        JPKILog.getInstance().outputMethodInfo(
            "JPKICertDecodeExtension::decodePolicyQualifierNoticeRef: end") ;
        return 0 ;
    }

    /**
     * SubjectKeyIdentifierデコード処理
     * 
     * @param asn1
     *            Extension項目ASN1セット
     * @param strRtn
     *            デコード後文字列(OUT)
     * @return 0:処理成功 -1:処理失敗 -2:例外発生
     */
    private int decodeExtSubjectKeyIdentifier(JPKIASN1 asn1, StringBuffer strRtn) {
        // Decodes SubjectKeyIdentifier. The OCTET STRING payload is parsed as one inner element,
        // and that element's data is shown as a single hex line.
        JPKILog.getInstance().outputMethodInfo(
            "JPKICertDecodeExtension::decodeExtSubjectKeyIdentifier: start") ;
        try {
            String str = decodeExtCritical(asn1) ;
            if (str.equals("")) {
                JPKILog.getInstance().outputMethodInfo(
                    "JPKICertDecodeExtension::decodeExtSubjectKeyIdentifier: end(-1)") ;
                return -1 ;
            }
            strRtn.append(str) ;

            // OCTETSTRING
            int iIdx = 1 ;
            if (asn1.getChildCount() > 2) {
                iIdx = 2 ;
            }
            JPKIASN1 asn1_1 = (JPKIASN1)asn1.getChildAt(iIdx) ;
            if (!asn1_1.getTagString().equals("OCTETSTRING")) {
                JPKILog.getInstance().outputMethodInfo(
                    "JPKICertDecodeExtension::decodeExtSubjectKeyIdentifier: end(-1)") ;
                return -1 ;
            }
            // The inner tag is not checked; whatever element the payload holds has its data shown
            // in hex.
            JPKIASN1 asn1_1_1 = new JPKIASN1(asn1_1.getData()) ;

            // HEX文字列
            JPKICertDecodeCommon.addViewStrInfo(strRtn, asn1_1_1.toDataHexString()) ;
        } catch (Exception e) {
            JPKILog.getInstance().outputMethodInfo(
                "JPKICertDecodeExtension::decodeExtSubjectKeyIdentifier: end(-2)") ;
            return -2 ;
        }
        JPKILog.getInstance().outputMethodInfo(
            "JPKICertDecodeExtension::decodeExtSubjectKeyIdentifier: end") ;
        return 0 ;
    }

    /**
     * ExtendedKeyUsageデコード処理
     * 
     * @param asn1
     *            Extension項目ASN1セット
     * @param strRtn
     *            デコード後文字列(OUT)
     * @return 0:処理成功 -1:処理失敗 -2:例外発生
     */
    private int decodeExtExtendedKeyUsage(JPKIASN1 asn1, StringBuffer strRtn) {
        // Decodes ExtendedKeyUsage. Each OID in the payload SEQUENCE is replaced by its short name
        // when it is one of the eight known purposes, otherwise kept in dotted form, and all are
        // joined into one line.
        JPKILog.getInstance().outputMethodInfo(
            "JPKICertDecodeExtension::decodeExtExtendedKeyUsage: start") ;
        try {
            String str = decodeExtCritical(asn1) ;
            if (str.equals("")) {
                JPKILog.getInstance().outputMethodInfo(
                    "JPKICertDecodeExtension::decodeExtExtendedKeyUsage: end(-1)") ;
                return -1 ;
            }
            strRtn.append(str) ;

            // OCTETSTRING
            int iIdx = 1 ;
            if (asn1.getChildCount() > 2) {
                iIdx = 2 ;
            }
            JPKIASN1 asn1_1 = (JPKIASN1)asn1.getChildAt(iIdx) ;
            if (!asn1_1.getTagString().equals("OCTETSTRING")) {
                JPKILog.getInstance().outputMethodInfo(
                    "JPKICertDecodeExtension::decodeExtExtendedKeyUsage: end(-1)") ;
                return -1 ;
            }
            JPKIASN1 workAsn1_2 = new JPKIASN1(asn1_1.getData()) ;
            if (!workAsn1_2.getTagString().equals("SEQUENCE")) {
                JPKILog.getInstance().outputMethodInfo(
                    "JPKICertDecodeExtension::decodeExtExtendedKeyUsage: end(-1)") ;
                return -1 ;
            }
            // ExtendedKeyUsage(SEQUENCE)
            JPKILog.getInstance().outputInfo(
                LogLevelType.OUTPUT_ARGS_RETURN,
                "JPKICertDecodeExtension::decodeExtExtendedKeyUsage :workAsn1_2.getChildCount()="
                    + workAsn1_2.getChildCount()) ;

            StringBuffer strWork = new StringBuffer() ;
            for (int i = 0; i < workAsn1_2.getChildCount(); i++) {
                JPKIASN1 workAsn1_3 = (JPKIASN1)workAsn1_2.getChildAt(i) ;
                // e.g. 1.3.6.1.5.5.7.3.2 becomes clientAuth, while an unlisted OID is shown as is.
                String strOid = JPKIObjectID.derToOidString(workAsn1_3.getData()) ;
                if (strOid.equals(JPKI_OID_EXKEYUSAGE_SERVERAUTH)) {
                    strOid = JPKI_VIEW_EXKEYUSAGE_SERVERAUTH ;
                } else if (strOid.equals(JPKI_OID_EXKEYUSAGE_CLIENTAUTH)) {
                    strOid = JPKI_VIEW_EXKEYUSAGE_CLIENTAUTH ;
                } else if (strOid.equals(JPKI_OID_EXKEYUSAGE_CODESIGNING)) {
                    strOid = JPKI_VIEW_EXKEYUSAGE_CODESIGNING ;
                } else if (strOid.equals(JPKI_OID_EXKEYUSAGE_EMAILPROTECTION)) {
                    strOid = JPKI_VIEW_EXKEYUSAGE_EMAILPROTECTION ;
                } else if (strOid.equals(JPKI_OID_EXKEYUSAGE_IPSECENDSYSTEM)) {
                    strOid = JPKI_VIEW_EXKEYUSAGE_IPSECENDSYSTEM ;
                } else if (strOid.equals(JPKI_OID_EXKEYUSAGE_IPSECTUNNEL)) {
                    strOid = JPKI_VIEW_EXKEYUSAGE_IPSECTUNNEL ;
                } else if (strOid.equals(JPKI_OID_EXKEYUSAGE_IPSECUSER)) {
                    strOid = JPKI_VIEW_EXKEYUSAGE_IPSECUSER ;
                } else if (strOid.equals(JPKI_OID_EXKEYUSAGE_TIMESTAMPING)) {
                    strOid = JPKI_VIEW_EXKEYUSAGE_TIMESTAMPING ;
                }
                JPKICertDecodeCommon.appendComma(strWork) ;
                strWork.append(strOid) ;
            }
            // An empty SEQUENCE adds no line, leaving only the critical text.
            if (strWork.length() > 0) {
                JPKICertDecodeCommon.addViewStrInfo(strRtn, strWork.toString()) ;
            }
        } catch (Exception e) {
            JPKILog.getInstance().outputMethodInfo(
                "JPKICertDecodeExtension::decodeExtExtendedKeyUsage: end(-2)") ;
            return -2 ;
        }
        JPKILog.getInstance().outputMethodInfo(
            "JPKICertDecodeExtension::decodeExtExtendedKeyUsage: end") ;
        return 0 ;
    }

    /**
     * AuthorityInfoAccessデコード処理
     * 
     * @param asn1
     *            Extension項目ASN1セット
     * @param strRtn
     *            デコード後文字列(OUT)
     * @return 0:処理成功 -1:処理失敗 -2:例外発生
     */
    private int decodeExtAuthorityInfoAccess(JPKIASN1 asn1, StringBuffer strRtn) {
        // Decodes AuthorityInfoAccess. Each AccessDescription gets a numbered header and is
        // expanded by decodeAccessDiscription; any nonzero result fails the whole extension.
        JPKILog.getInstance().outputMethodInfo(
            "JPKICertDecodeExtension::decodeExtAuthorityInfoAccess: start") ;
        try {
            String str = decodeExtCritical(asn1) ;
            if (str.equals("")) {
                JPKILog.getInstance().outputMethodInfo(
                    "JPKICertDecodeExtension::decodeExtAuthorityInfoAccess: end(-1)") ;
                return -1 ;
            }
            strRtn.append(str) ;

            // OCTETSTRING
            int iIdx = 1 ;
            if (asn1.getChildCount() > 2) {
                iIdx = 2 ;
            }
            JPKIASN1 asn1_1 = (JPKIASN1)asn1.getChildAt(iIdx) ;
            if (!asn1_1.getTagString().equals("OCTETSTRING")) {
                JPKILog.getInstance().outputMethodInfo(
                    "JPKICertDecodeExtension::decodeExtAuthorityInfoAccess: end(-1)") ;
                return -1 ;
            }
            JPKIASN1 workAsn1_2 = new JPKIASN1(asn1_1.getData()) ;
            if (!workAsn1_2.getTagString().equals("SEQUENCE")) {
                JPKILog.getInstance().outputMethodInfo(
                    "JPKICertDecodeExtension::decodeExtAuthorityInfoAccess: end(-1)") ;
                return -1 ;
            }

            for (int i = 0; i < workAsn1_2.getChildCount(); i++) {
                JPKICertDecodeCommon.addViewStrInfo(strRtn, "[" + (i + 1)
                    + "]authorityInfoAccess:") ;
                JPKIASN1 workAsn1_3 = (JPKIASN1)workAsn1_2.getChildAt(i) ;
                if (this.decodeAccessDiscription(workAsn1_3, strRtn) != 0) {
                    JPKILog.getInstance().outputMethodInfo(
                        "JPKICertDecodeExtension::decodeExtAuthorityInfoAccess: end(-1)") ;
                    return -1 ;
                }
            }

        } catch (Exception e) {
            JPKILog.getInstance().outputMethodInfo(
                "JPKICertDecodeExtension::decodeExtAuthorityInfoAccess: end(-2)") ;
            return -2 ;
        }
        JPKILog.getInstance().outputMethodInfo(
            "JPKICertDecodeExtension::decodeExtAuthorityInfoAccess: end") ;
        return 0 ;
    }

    /**
     * accessMethod取得処理 <br>
     * <p>
     * AuthorityInfoAccessのaccessMethodを取得する
     * </p>
     * 
     * @param asn1_1
     *            AccessDiscriptionのデコード対象
     * @param strRtn
     *            表示用文字列(OUT)
     * @return 0:正常終了 -1:失敗
     */
    private int decodeAccessDiscription(JPKIASN1 asn1_1, StringBuffer strRtn) {
        // Expects exactly an accessMethod OID and an accessLocation. The method is shown as ocsp
        // for the OCSP OID or in dotted form otherwise, and the location is decoded as a
        // GeneralName.
        JPKILog.getInstance().outputMethodInfo(
            "JPKICertDecodeExtension::decodeAccessDiscription: start") ;
        if (asn1_1.getChildCount() != 2) {
            JPKILog.getInstance().outputWarning(LogLevelType.OUTPUT_ARGS_RETURN,
                "decodeAccessDiscription is invalid") ;
            JPKILog.getInstance().outputMethodInfo(
                "JPKICertDecodeExtension::decodeAccessDiscription: end(-1)") ;
            return -1 ;
        }
        // OID
        JPKIASN1 workAsn1_2 = (JPKIASN1)asn1_1.getChildAt(0) ;
        // Any OID other than OCSP, for instance a CA-issuers method, is shown as its dotted
        // string.
        String strOID = JPKIObjectID.derToOidString(workAsn1_2.getData()) ;
        if (strOID.equals(JPKI_OID_AUTHORITYINFOACCESS_OCSP)) {
            JPKICertDecodeCommon.addViewStrInfo(strRtn, "accessMethod="
                + JPKI_VIEW_AUTHORITYINFOACCESS_OCSP) ;
        } else {
            JPKICertDecodeCommon.addViewStrInfo(strRtn, "accessMethod=" + strOID) ;
        }
        // accessLocation
        asn1_1.remove(0) ;
        StringBuffer str1 = new StringBuffer("") ;
        // The remove(0) just before drops the OID child from this node, so decodeExGeneralName
        // sees the accessLocation as its only child; left in place, the OID's tag would reach the
        // unsupported-tag branch and return -1. str1 collects directoryName text that is not used.
        if (JPKICertDecodeExtension.this.decodeExGeneralName(asn1_1, strRtn, str1) != 0) {
            JPKILog.getInstance().outputWarning(LogLevelType.OUTPUT_ARGS_RETURN,
                "checkAccessLocation is invalid") ;
            JPKILog.getInstance().outputMethodInfo(
                "JPKICertDecodeExtension::decodeAccessDiscription: end(-1)") ;
            return -1 ;
        }
        JPKILog.getInstance().outputMethodInfo(
            "JPKICertDecodeExtension::decodeAccessDiscription: end") ;
        return 0 ;

    }

    /**
     * 未知のExtensionデコード処理
     * 
     * @param asn1
     *            Extension項目ASN1セット
     * @param strRtn
     *            デコード後文字列(OUT)
     * @return 0:処理成功 -1:処理失敗 -2:例外発生
     */
    private int decodeExtUnknown(JPKIASN1 asn1, StringBuffer strRtn) {
        // Fallback text for any extension: the critical text followed by the OCTET STRING content
        // in hex, without parsing it. It still needs a well-formed Extension, and a -1 or -2 here
        // makes decodeExtensionInfo stop with -1.
        JPKILog.getInstance()
            .outputMethodInfo("JPKICertDecodeExtension::decodeExtUnknown: start") ;
        try {
            String str = decodeExtCritical(asn1) ;
            if (str.equals("")) {
                JPKILog.getInstance().outputMethodInfo(
                    "JPKICertDecodeExtension::decodeExtUnknown: end(-1)") ;
                return -1 ;
            }
            strRtn.append(str) ;
            // OCTETSTRING
            int iIdx = 1 ;
            if (asn1.getChildCount() > 2) {
                iIdx = 2 ;
            }
            // Unlike the other decoders the payload is not reparsed, so content of any shape can
            // be shown.
            JPKIASN1 asn1_1 = (JPKIASN1)asn1.getChildAt(iIdx) ;
            if (!asn1_1.getTagString().equals("OCTETSTRING")) {
                JPKILog.getInstance().outputMethodInfo(
                    "JPKICertDecodeExtension::decodeExtUnknown: end(-1)") ;
                return -1 ;
            }
            // HEX文字列
            JPKICertDecodeCommon.addViewStrInfo(strRtn, asn1_1.toDataHexString()) ;
        } catch (Exception e) {
            JPKILog.getInstance().outputMethodInfo(
                "JPKICertDecodeExtension::decodeExtUnknown: end(-2)") ;
            return -2 ;
        }
        JPKILog.getInstance().outputMethodInfo("JPKICertDecodeExtension::decodeExtUnknown: end") ;
        return 0 ;
    }

    /**
     * GeneralNamesデコード処理
     * 
     * @param asn1
     *            GeneralNames項目ASN1セット
     * @param strRtn
     *            デコード後文字列(OUT)
     * @param subjectAltName
     *            directoryName文字列(OUT)
     * @return 0:処理成功 -1:処理失敗
     */
    private int decodeExGeneralName(JPKIASN1 asn1, StringBuffer strRtn, StringBuffer subjectAltName) {
        // Renders each GeneralName child of asn1 by its context tag into a local buffer,
        // collecting directoryName text separately. Both buffers are committed only after every
        // child succeeded, so a failure leaves strRtn and subjectAltName untouched. Tags [3] and
        // [5], like any other unlisted tag, return -1.
        JPKILog.getInstance().outputMethodInfo(
            "JPKICertDecodeExtension::decodeExGeneralName: start") ;
        // Only otherName and directoryName set iRtn. It is checked after each child, so the final
        // return is 0 whenever the loop completes.
        int iRtn = 0 ;

        StringBuffer strName = new StringBuffer() ;
        StringBuffer strNameforDir = new StringBuffer() ;
        for (int i = 0; i < asn1.getChildCount(); i++) {
            JPKIASN1 asn1_1 = (JPKIASN1)asn1.getChildAt(i) ;
            String strTag = asn1_1.getTagString() ;
            // The context tags carry the value implicitly, so [1], [2] and [6] are shown as data
            // text, [7] in hex, and [8] converted to a dotted OID.
            if (strTag.equals("[0]")) {
                // otherName [0]
                iRtn = decodeExOtherName(asn1_1, strName) ;
            } else if (strTag.equals("[1]")) {
                // rfc822Name [1]
                JPKICertDecodeCommon.addViewStrInfo(strName, "rfc822Name="
                    + asn1_1.toDataString()) ;
            } else if (strTag.equals("[2]")) {
                // dNSName [2]
                JPKICertDecodeCommon.addViewStrInfo(strName, "dNSName=" + asn1_1.toDataString()) ;
            } else if (strTag.equals("[4]")) {
                // directoryName [4]
                iRtn = decodeExDirectory(asn1_1, strName, strNameforDir) ;
            } else if (strTag.equals("[6]")) {
                // uniformResourceIdentifier [6]
                JPKICertDecodeCommon.addViewStrInfo(strName, "uniformResourceIdentifier="
                    + asn1_1.toDataString()) ;
            } else if (strTag.equals("[7]")) {
                // iPAddress [7]
                JPKICertDecodeCommon.addViewStrInfo(strName, "iPAddress="
                    + asn1_1.toDataHexString()) ;
            } else if (strTag.equals("[8]")) {
                // registeredID [8]
                JPKICertDecodeCommon.addViewStrInfo(strName, "registeredID="
                    + JPKIObjectID.derToOidString(asn1_1.getData())) ;
            } else {
                JPKILog.getInstance().outputMethodInfo(
                    "JPKICertDecodeExtension::decodeExGeneralName: end(-1)") ;
                return -1 ;
            }
            // otherName values may already have been stored in the Basic fields even when a later
            // child fails here.
            if (iRtn != 0) {
                JPKILog.getInstance().outputMethodInfo(
                    "JPKICertDecodeExtension::decodeExGeneralName: end(-1)") ;
                return -1 ;
            }
        }

        // Names are appended after appendYenN only when strRtn already has text. Every caller here
        // has first written a critical prefix or a label, so strRtn is never empty at this point.
        if (strRtn.length() > 0) {
            JPKICertDecodeCommon.appendYenN(strRtn) ;
            strRtn.append(strName) ;
        }
        // Directory lines are appended, not assigned, so the caller's buffer gathers them across
        // calls; each caller here passes a fresh buffer.
        if (strNameforDir.length() > 0) {
            subjectAltName.append(strNameforDir) ;
        }

        JPKILog.getInstance().outputMethodInfo("JPKICertDecodeExtension::decodeExGeneralName: end") ;
        return iRtn ;
    }

    /**
     * otherNameデコード処理
     * 
     * @param asn1
     *            otherName項目ASN1セット
     * @param strRtn
     *            デコード後文字列(OUT)
     * @return 0:処理成功 -1:処理失敗
     */
    private int decodeExOtherName(JPKIASN1 asn1, StringBuffer strRtn) {
        // Decodes an otherName, which needs both a type OID and a value. Six known OIDs store
        // their raw value in the Basic fields and write a labelled line. Any other OID writes
        // otherName: followed by the dotted OID and the hex of the tagged value.
        JPKILog.getInstance().outputMethodInfo("JPKICertDecodeExtension::decodeExOtherName: start") ;
        if (asn1.getChildCount() < 2) {
            JPKILog.getInstance().outputMethodInfo(
                "JPKICertDecodeExtension::decodeExOtherName: end(-1)") ;
            return -1 ;
        }
        JPKIASN1 asn1_1 = (JPKIASN1)asn1.getChildAt(0) ;
        String strOid = JPKIObjectID.derToOidString(asn1_1.getData()) ;
        int iType = 0 ;
        String strWrite = "" ;

        // The OID picks both the label and the field to fill. iType 1 to 6 selects the case below,
        // and 99 marks an unknown type.
        if (strOid.equals(JPKI_EXT_OID_COMMONNAME)) {
            iType = 1 ;
            strWrite = "氏名 = " ;
        } else if (strOid.equals(JPKI_EXT_OID_ADDRESS)) {
            iType = 2 ;
            strWrite = "住所 = " ;
        } else if (strOid.equals(JPKI_EXT_OID_DATEOFBIRTH)) {
            iType = 3 ;
            strWrite = "生年月日 = " ;
        } else if (strOid.equals(JPKI_EXT_OID_GENDER)) {
            iType = 4 ;
            strWrite = "性別 = " ;
        } else if (strOid.equals(JPKI_EXT_OID_SUBSTITUTECHARACTEROFCOMMONNAME)) {
            iType = 5 ;
            strWrite = "氏名代替文字の使用 = " ;
        } else if (strOid.equals(JPKI_EXT_OID_SUBSTITUTECHARACTEROFADDRESS)) {
            iType = 6 ;
            strWrite = "住所代替文字の使用 = " ;
        } else {
            // 以外
            iType = 99 ;
            JPKICertDecodeCommon.addViewStrInfo(strRtn, "otherName:") ;
        }

        if (iType > 0) {
            // Child 1 is the [0] wrapper, and its first child holds the value. A wrapper with
            // another tag or no content writes no value line and still returns 0, leaving the
            // field unchanged.
            asn1_1 = (JPKIASN1)asn1.getChildAt(1) ;
            // [0]以外、または内容が空の場合は出力しない
            if (asn1_1.getTagString().equals("[0]") && asn1_1.getChildCount() > 0) {

                JPKIASN1 workAsn1_2 = (JPKIASN1)asn1_1.getChildAt(0) ;
                String strWork = workAsn1_2.toDataString() ;
                if (iType != 99) {
                    // 99以外（規定OID）
                    switch (iType) {
                    case 1:
                        // Fields are overwritten by each matching otherName, from whichever
                        // GeneralNames list it appears in, so the last one decoded wins.
                        mBasicUserName = strWork ;
                        break ;
                    case 2:
                        mBasicAddress = strWork ;
                        break ;
                    case 3:
                        mBasicDateOfBirth = strWork ;
                        // The field keeps the raw value; only the display text is converted
                        // through getStrDateOfBirth.
                        strWork = JPKICertDecodeCommon.getStrDateOfBirth(strWork) ;
                        break ;
                    case 4:
                        mBasicGender = strWork ;
                        // As with the date, the field keeps the raw value and only the displayed
                        // text goes through getStrGender.
                        strWork = JPKICertDecodeCommon.getStrGender(strWork) ;
                        break ;
                    case 5:
                        mBasicSubUserName = strWork ;
                        break ;
                    case 6:
                        mBasicSubAddress = strWork ;
                        break ;
                    default:
                        break ;
                    }
                    // e.g. a name value X is shown as the name label immediately followed by X.
                    strWork = strWrite + strWork ;

                } else {
                    // Unknown types show the [0] element re-encoded by createDataDer, in hex,
                    // after the dotted OID and an equals sign.
                    strWork = strOid + " = "
                        + JPKIASN1.byteArrayToHexString(asn1_1.createDataDer()) ;
                }

                // Each value line is preceded by appendYenN; an unknown type's otherName: label is
                // written before it.
                JPKICertDecodeCommon.appendYenN(strRtn) ;
                strRtn.append(strWork) ;
            }
        }
        JPKILog.getInstance().outputMethodInfo("JPKICertDecodeExtension::decodeExOtherName: end") ;
        return 0 ;
    }

    /**
     * directoryNameデコード処理
     * 
     * @param asn1
     *            directoryName項目ASN1セット
     * @param strRtn
     *            デコード後文字列(OUT)
     * @param strNameforDir
     *            directoryName文字列(OUT)
     * @return 0:処理成功 -1:処理失敗
     */
    private int decodeExDirectory(JPKIASN1 asn1, StringBuffer strRtn, StringBuffer strNameforDir) {
        // A directoryName must wrap exactly one Name SEQUENCE. JPKIDirASN1 splits it into entries,
        // which are written in reverse list order to both the display buffer and the directory
        // buffer. An empty Name writes nothing and succeeds.
        JPKILog.getInstance().outputMethodInfo("JPKICertDecodeExtension::decodeExDirectory: start") ;
        int iRtn = 0 ;
        if (asn1.getChildCount() != 1) {
            JPKILog.getInstance().outputMethodInfo(
                "JPKICertDecodeExtension::decodeExDirectory: end(-1)") ;
            return -1 ;
        }
        JPKIASN1 workAsn1_2 = (JPKIASN1)asn1.getChildAt(0) ;
        if (!workAsn1_2.getTagString().equals("SEQUENCE")) {
            JPKILog.getInstance().outputMethodInfo(
                "JPKICertDecodeExtension::decodeExDirectory: end(-1)") ;
            return -1 ;
        }

        if (workAsn1_2.getChildCount() > 0) {
            JPKICertDecodeCommon.addViewStrInfo(strRtn, "directoryName:") ;
            JPKIDirASN1 dirAsn1 = new JPKIDirASN1(workAsn1_2, "") ;
            ArrayList nameList = dirAsn1.getNameList() ;

            // Walking down from the last index reverses the order returned by getNameList. The
            // same lines become mSubjectAltNameBasic and feed the OU search in getUserBasicIssuer.
            for (int idx = nameList.size() - 1; idx >= 0; idx--) {
                JPKICertDecodeCommon.addViewStrInfo(strRtn, (String)nameList.get(idx)) ;
                JPKICertDecodeCommon.addViewStrInfo(strNameforDir, (String)nameList.get(idx)) ;
            }
        }
        JPKILog.getInstance().outputMethodInfo("JPKICertDecodeExtension::decodeExDirectory: end") ;
        return iRtn ;
    }

    /**
     * ユーザー向け情報表示用 認証局OU情報の取得<br>
     * <p>
     * 証明書表示画面のBasicエリアに表示する認証局OUの情報
     * を取得する。
     * </p>
     * 
     * @return 認証局用DN文字列（OU）
     */
    private String getUserBasicIssuer(String issuer) {
        // Scans directory text line by line and returns what follows OU= on the first line that
        // starts with it, or an empty string if no line does.
        JPKILog.getInstance().outputMethodInfo(
            "JPKICertDecodeExtension::getUserBasicIssuer: start") ;
        String rtnStr = "" ;
        try {

            String line = System.getProperty("line.separator") ;
            // StringTokenizer treats each character of the separator as a delimiter, so with a
            // two-character separator either character splits and empty lines are skipped.
            StringTokenizer tokenizer = new StringTokenizer(issuer, line) ;

            // 改行毎に取り出し
            while (tokenizer.hasMoreTokens()) {
                String element = tokenizer.nextToken() ;
                // 取り出した情報がOU=で始まる場合
                if (element.length() > 3 && element.substring(0, 3).equals("OU=")) {
                    rtnStr = element.substring(3) ;
                    break ;
                }
            }

        } catch (Exception e) {
            // A failure only logs a warning, and whatever rtnStr held is returned.
            JPKILog.getInstance().outputWarning(LogLevelType.OUTPUT_ARGS_RETURN,
                "JPKICertDecodeExtension::getUserBasicIssuer: e.getMessage()=" + e.getMessage()) ;
        }
        JPKILog.getInstance().outputMethodInfo(
            "JPKICertDecodeExtension::getUserBasicIssuer: end") ;
        return rtnStr ;
    }

    /**
     * CA証明書フラグ取得処理
     * 
     * @return true:CA証明書 false:CA証明書でない
     */
    public boolean isCA() {
        // True once this instance has decoded a BasicConstraints whose first member reads TRUE; it
        // is never reset.
        return mCACert ;
    }

    /**
     * Basic_ユーザ名を返す
     * 
     * @return Basic_ユーザ名
     */
    public String getBasicUserName() {
        // Raw value of the last name otherName decoded from any GeneralNames list, or empty if
        // none was seen.
        return mBasicUserName ;
    }

    /**
     * Basic_住所を返す
     * 
     * @return Basic_住所
     */
    public String getBasicAddress() {
        // Raw value of the last address otherName decoded, or empty if none was seen.
        return mBasicAddress ;
    }

    /**
     * Basic_生年月日を返す
     * 
     * @return Basic_生年月日
     */
    public String getBasicDateOfBirth() {
        // Raw date-of-birth value as stored, before getStrDateOfBirth formatting.
        return mBasicDateOfBirth ;
    }

    /**
     * Basic_性別を返す
     * 
     * @return Basic_性別
     */
    public String getBasicGender() {
        // Raw gender value as stored, before getStrGender conversion.
        return mBasicGender ;
    }

    /**
     * Basic_代替ユーザ名を返す
     * 
     * @return Basic_代替ユーザ名
     */
    public String getBasicSubUserName() {
        // Raw value of the last substitute-name otherName decoded, or empty if none was seen.
        return mBasicSubUserName ;
    }

    /**
     * Basic_代替住所を返す
     * 
     * @return Basic_代替住所
     */
    public String getBasicSubAddress() {
        // Raw value of the last substitute-address otherName decoded, or empty if none was seen.
        return mBasicSubAddress ;
    }

    /**
     * Basic_認証局名を返す
     * 
     * @return Basic_認証局名
     */
    public String getBasicIssuerAltName() {
        // Text after OU= from the issuerAltName directory lines, updated only when issuerAltName
        // decodes successfully.
        return mBasicIssuerAltName ;
    }

    /**
     * Basic_電子証明書OU名を返す
     * <p>
     * ユーザー向け情報表示用 SubjectAltNameの取得
     * </p>
     * 
     * @return SubjectAltName
     */
    public String getSubjectAltNameBasic() {
        // All directoryName lines of the last subjectAltName that decoded successfully, in the
        // order decodeExDirectory writes them.
        return mSubjectAltNameBasic ;
    }

    /**
     * Basic_認証局OU名を返す
     * <p>
     * ユーザー向け情報表示用 IssuerAltNameの取得
     * </p>
     * 
     * @return IssuerAltName
     */
    public String getIssuerAltNameBasic() {
        // All directoryName lines of the last issuerAltName that decoded successfully;
        // getBasicIssuerAltName holds the OU part of the same text.
        return mIssuerAltNameBasic ;
    }

}
