/*
 * Turns the to-be-signed part of a parsed X.509 certificate into display items and a set of cached
 * summary strings. decodeBasicInfo is the entry point: it walks version, serial number, signature
 * algorithm, issuer, validity, subject, public key and the optional unique IDs in that order,
 * adding one JPKICertDetailItems per field to the caller's list through setDetailItems. Along the
 * way it fills instance fields that the getters expose, so the getters return decoded values only
 * after decodeBasicInfo has run. The issuer step must come before the common-name split, because
 * decodeIssuer records the card certificate type that decides how the subject CN is cut into issue
 * time, sequence number, random word and terminal signature. Validity times are converted from GMT
 * to Asia/Tokyo and rendered both with Western years and with Japanese era years.
 */
package jp.go.pelvevo.mobile.common;

import android.util.SparseArray;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import jp.go.pelvevo.mobile.utility.JPKILog;
import jp.go.pelvevo.mobile.utility.R;

/**
 * 証明書の基本情報デコードクラス(jp.go.pelvevo.mobile.common.JPKICertDecodeBasic)<br>
 * <p>
 * X.509証明書の基本情報をデコードする。<br>
 *
 *
 */
public class JPKICertDecodeBasic {

    /**
     * バージョン番号配列。
     */
    private static final SparseArray<String> VERSION_NAME = new SparseArray<String>() {
        {
            // Keys are the raw integer from the version field, which X.509 counts from zero, so 0
            // displays as V1 and 2 as V3; decodeVersion falls back to the plain number for any
            // other key.
            append(0, "V1");
            append(1, "V2");
            append(2, "V3");
        }
    };

    /**
     * 公開鍵アルゴリズム(RSA)のOID。
     */
    private static final String JPKI_OID_ALGO_RSA = "1.2.840.113549.1.1.1";

    /**
     * SHA256RSA署名アルゴリズムのOID。
     */
    private static final String JPKI_OID_ALGO_SHA256 = "1.2.840.113549.1.1.11";

    /**
     * SHA1RSA署名アルゴリズムのOID。
     */
    private static final String JPKI_OID_ALGO_SHA1 = "1.2.840.113549.1.1.5";

    /**
     * MD5RSA署名アルゴリズムのOID。
     */
    private static final String JPKI_OID_ALGO_MD5 = "1.2.840.113549.1.1.4";

    /**
     * MD2RSA署名アルゴリズムのOID。
     */
    private static final String JPKI_OID_ALGO_MD2 = "1.2.840.113549.1.1.2";

    /**
     * 公開鍵アルゴリズムの表示文字列(RSA)。
     */
    private static final String JPKI_SIMPLE_PUBLICKEY_RSA = "rsaEncryption";

    /**
     * SHA256RSA署名アルゴリズムの表示文字列。
     */
    public static final String JPKI_SIMPLE_SIGNATURE_SHA256RSA = "Sha-256WithRSAEncryption";

    /**
     * SHA1RSA署名アルゴリズムの表示文字列。
     */
    public static final String JPKI_SIMPLE_SIGNATURE_SHA1RSA = "Sha-1WithRSAEncryption";

    /**
     * MD5RSA署名アルゴリズムの表示文字列。
     */
    private static final String JPKI_SIMPLE_SIGNATURE_MD5RSA = "md5withRSAEncryption";

    /**
     * MD2RSA署名アルゴリズムの表示文字列。
     */
    private static final String JPKI_SIMPLE_SIGNATURE_MD2RSA = "md2withRSAEncryption";

    /**
     * 発行組織の表示文字列(JPKIの場合)。
     */
    private static final String JPKI_BASIC_USERCERT_JPKI = "O=JPKI";

    /**
     * 発行組織の表示文字列(JPKI-TESTの場合)。
     */
    private static final String JPKI_BASIC_USERCERT_JPKI_TEST = "O=JPKI-TEST";

    /**
     * 発行組織(JPKI-TESTの場合もあり)が「OU=JPKI for user authentication」の場合。
     */
    private static final String JPKI_BASIC_USERCERT_JPKI_AUTH = "OU=JPKI for user authentication";

    /**
     * 発行組織(JPKI-TESTの場合もあり)が「OU=JPKI for digital signature」の場合。
     */
    private static final String JPKI_BASIC_USERCERT_JPKI_SIGN = "OU=JPKI for digital signature";

    /**
     * 該当証明書が住基ICの場合。（証明書種別）
     */
    public static final int IS_CERT_TYPE_JUKI = 1;

    /**
     * 該当証明書が公的個人認証ICで利用者認証用の場合。（証明書種別）
     */
    public static final int IS_CERT_TYPE_BANGO_AUTH = 2;

    /**
     * 該当証明書が公的個人認証ICで電子署名用の場合。（証明書種別）
     */
    public static final int IS_CERT_TYPE_BANGO_SIGN = 3;

    /**
     * 該当証明書が住基IC・公的個人認証IC以外の場合。（証明書種別）
     */
    public static final int IS_CERT_TYPE_OTHER = 0;

    /**
     * クラスのエラーコード。
     */
    private static final int CLASS_ERR_CODE = 46;

    /**
     * 証明書が公的個人認証ICの利用者証明書の場合true、それ以外はfalse
     */
    private boolean mUserCert = false;

    /**
     * 該当証明書が利用者証明書の場合、以下が設定される。
     * 該当証明書が住基ICの場合：IS_CERT_TYPE_JUKI
     * 該当証明書が公的個人認証ICで用途が利用者認証用の場合：IS_CERT_TYPE_BANGO_AUTH
     * 該当証明書が公的個人認証ICで用途が電子署名用の場合：IS_CERT_TYPE_BANGO_SIGN
     * 上記以外の場合：IS_CERT_TYPE_OTHER
     */
    private int mUserCertType = 0;

    /**
     * 有効期間(開始日)の文字列(和暦)。
     */
    private String mNotBefore = "";

    /**
     * 有効期間(終了日)の文字列(和暦)。
     */
    private String mNotAfter = "";

    /**
     * 証明書の宛名。
     */
    private String mSubject = "";

    /**
     * 証明書の発行者。
     */
    private String mIssuer = "";

    /**
     * 証明書の発行時刻の文字列。（コモンネームからデコードされた情報）
     */
    private String mIssuerApplyTransTime = "";

    /**
     * 証明書取得時の端末署名の文字列。（コモンネームからデコードされた情報）
     */
    private String mAcceptTerminalSign = "";

    /**
     * 証明書取得時のシーケンス番号の文字列。（コモンネームからデコードされた情報）
     */
    private String mSequenceNo = "";

    /**
     * 証明書取得時のランダムワードの文字列。（コモンネームからデコードされた情報）
     */
    private String mRandomWord = "";

    /**
     * 証明書表示項目の1項目を生成し、リストに追加する。
     *
     * @param id 項目タイトルのリソースID
     * @param value 項目値
     * @param outputItems リスト
     */
    void setDetailItems(int id, String value,
                               ArrayList outputItems) {

        JPKILog.getInstance().outputMethodInfo("JPKICertDecodeBasic::setDetailItems: start");

        // Items are appended in call order, so the display order is fixed by the sequence of
        // setDetailItems calls in decodeBasicInfo; the list is raw-typed, so nothing checks its
        // element type at compile time.
        outputItems.add(new JPKICertDetailItems(id, value));

        JPKILog.getInstance().outputMethodInfo("JPKICertDecodeBasic::setDetailItems: end");

    }

    /**
     * 証明書の基本情報のデコード処理。
     *
     * @param certBodyASN1 証明書
     * @param outputItems 表示項目の出力先リスト
     * @return int 0:正常終了、-1:デコードエラー、-2:例外発生
     */
    public int decodeBasicInfo(JPKICertASN1 certBodyASN1, ArrayList outputItems) {

        JPKILog.getInstance().outputMethodInfo("JPKICertDecodeBasic::decodeBasicInfo: start");

        // ret also serves as the final return value; on the normal path its last assignment is the
        // public-key result, which can only be 0 once the check after that call has passed.
        int ret = 0;

        try {

            String outputData = "";

            // version
            outputData = decodeVersion(certBodyASN1.getVersionNode());
            // A missing or childless version node yields an empty value rather than V1;
            // non-numeric version text throws NumberFormatException, which the catch below turns
            // into -2.
            setDetailItems(R.string.cert_view_version, outputData, outputItems);

            // シリアル番号
            outputData = certBodyASN1.getSerialNumberASN1().toDataHexString();
            // The serial number is shown as the hex text produced by the ASN.1 node and is not
            // interpreted as an integer.
            setDetailItems(R.string.cert_view_serial_number , outputData, outputItems);

            // 署名アルゴリズム
            JPKIASN1 signAlgoNode = certBodyASN1.getTBSCertSignAlgoNode();
            StringBuffer strBuf = new StringBuffer();
            // An unknown signature OID is not an error, because getAlgorithmString passes it
            // through as dotted text; only an AlgorithmIdentifier without children makes this step
            // fail.
            ret = decodeSignature(signAlgoNode, strBuf);
            if (ret < 0) {
                JPKILog.getInstance().outputWarning(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                "JPKICertDecodeBasic::decodeBasicInfo: error at decoding signature");

                // Items already added before this point stay in outputItems, so on -1 the caller
                // holds a partial list.
                ret = -1;
                JPKILog.getInstance().outputMethodInfo("JPKICertDecodeBasic::decodeBasicInfo: Abnormal end");

                return ret;
            }
            outputData = strBuf.toString();
            setDetailItems(R.string.cert_view_signature, outputData, outputItems);

            // 発行者
            JPKIDirASN1 issuerDirASN1 = certBodyASN1.getIssuerDirASN1();

            StringBuffer issuerBuf = new StringBuffer();
            StringBuffer issuerBufTitleMode = new StringBuffer();

            // Besides filling both text buffers, decodeIssuer sets mUserCertType when the issuer
            // names the JPKI organisation; only the newline-separated issuerBuf is used afterwards
            // and the comma form is dropped.
            int retCode = decodeIssuer(issuerDirASN1, issuerBufTitleMode, issuerBuf);

            // mUserCert mirrors the result: 1 means O=JPKI or O=JPKI-TEST was found among the
            // issuer entries, 0 means neither was.
            if ( retCode == 0 ) {
                mUserCert = false;
            } else if ( retCode == 1 ) {
                mUserCert = true;
            } else {
                JPKILog.getInstance().outputWarning(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                "JPKICertDecodeBasic::decodeBasicInfo: error at decoding issuer");

                ret = -1;
                JPKILog.getInstance().outputMethodInfo("JPKICertDecodeBasic::decodeBasicInfo: Abnormal end");

                return ret;
            }

            outputData = issuerBuf.toString();
            setDetailItems(R.string.cert_view_issuer, outputData, outputItems);

            // mIssuer stores the same newline-separated text that was just added as the issuer
            // item.
            mIssuer = issuerBuf.toString();

            // 有効期間(開始日：notBefore)
            JPKIASN1 validityASN1 = (JPKIASN1)certBodyASN1.getValidity().getChildAt(0);
            // Child 0 of the Validity SEQUENCE is notBefore and child 1 is notAfter, following the
            // X.509 field order.
            StringBuffer validityBufTitleMode = new StringBuffer();
            StringBuffer validityBuf = new StringBuffer();
            // decodeValidity writes the Western form with time into validityBuf and the era form
            // without time into validityBufTitleMode; the list gets the first, mNotBefore keeps
            // the second.
            ret = decodeValidity(validityASN1, validityBufTitleMode, validityBuf);
            if (ret < 0) {
                JPKILog.getInstance().outputWarning(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                "JPKICertDecodeBasic::decodeBasicInfo: error at decoding Validity(notBefore)");

                ret = -1;
                JPKILog.getInstance().outputMethodInfo("JPKICertDecodeBasic::decodeBasicInfo: Abnormal end");

                return ret;
            }
            outputData = validityBuf.toString();
            setDetailItems(R.string.cert_view_not_before, outputData, outputItems);

            mNotBefore = validityBufTitleMode.toString();

            // 有効期間(終了日：notAfter)
            validityASN1 = (JPKIASN1)certBodyASN1.getValidity().getChildAt(1);
            // Fresh buffers are needed because decodeValidity only appends; reusing the notBefore
            // buffers would concatenate both dates into one string.
            validityBufTitleMode = new StringBuffer();
            validityBuf = new StringBuffer();
            ret = decodeValidity(validityASN1, validityBufTitleMode, validityBuf);
            if (ret < 0) {
                JPKILog.getInstance().outputWarning(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                "JPKICertDecodeBasic::decodeBasicInfo: error at decoding Validity(notAfter)");

                ret = -1;
                JPKILog.getInstance().outputMethodInfo("JPKICertDecodeBasic::decodeBasicInfo: Abnormal end");

                return ret;
            }
            outputData = validityBuf.toString();
            setDetailItems(R.string.cert_view_not_after, outputData, outputItems);

            // Like mNotBefore, mNotAfter keeps the era form, so the getters return dates without a
            // time while the list item shows the time.
            mNotAfter = validityBufTitleMode.toString();

            // 宛名
            JPKIDirASN1 subjectDirASN1 = certBodyASN1.getSubjectDirASN1();

            StringBuffer subjectBuf = new StringBuffer();
            StringBuffer subjectBufTitleMode = new StringBuffer();

            // decodeSubject always returns 0, so this result is not checked; the value is
            // overwritten later by the public-key step.
            ret = decodeSubject(subjectDirASN1, subjectBufTitleMode, subjectBuf);

            setDetailItems(R.string.cert_view_subject, subjectBuf.toString(), outputItems);

            // mSubject keeps the newline-separated form, the same string shown in the list, while
            // the comma form built in subjectBufTitleMode is dropped.
            mSubject = subjectBuf.toString();

            // 証明書種別に応じてコモンネームを分解
            StringBuffer transTime = new StringBuffer();
            StringBuffer acceptTerminalSign = new StringBuffer();
            // certType is whatever mUserCertType holds after decodeIssuer; that method writes it
            // only when the issuer has O=JPKI or O=JPKI-TEST, otherwise the field keeps its
            // current value (IS_CERT_TYPE_OTHER on a new instance) and no CN split takes place.
            int certType = getCardCertType();

            // For the signing certificate a non-empty CN must be at least 28 characters long; a
            // shorter one makes substring throw StringIndexOutOfBoundsException, which the outer
            // catch reports as -2.
            if ( certType == IS_CERT_TYPE_BANGO_SIGN ) {
                StringBuffer seqNo = new StringBuffer();

                decodeUserCertCommonNameSign(subjectDirASN1, transTime,
                seqNo, acceptTerminalSign);

                mIssuerApplyTransTime = transTime.toString();
                mAcceptTerminalSign = acceptTerminalSign.toString();
                mSequenceNo = seqNo.toString();

            } else if ( certType == IS_CERT_TYPE_BANGO_AUTH ) {
                // A non-empty authentication CN must hold at least 23 characters, 14 for the
                // random word and 9 for the terminal signature, or the split throws and the method
                // returns -2.
                StringBuffer randomWord = new StringBuffer();

                decodeUserCertCommonNameAuth(subjectDirASN1, randomWord,
                acceptTerminalSign);

                mRandomWord = randomWord.toString();
                mAcceptTerminalSign = acceptTerminalSign.toString();

            } else if ( certType == IS_CERT_TYPE_JUKI ) {
                // 発行時刻と端末署名を取得
                decodeUserCertCommonName(subjectDirASN1, transTime, acceptTerminalSign);

                // Only non-empty results overwrite the fields, so a missing CN leaves them at
                // their current values instead of clearing them.
                if ( transTime.length() > 0 ) {
                    mIssuerApplyTransTime = transTime.toString();
                }

                if ( acceptTerminalSign.length() > 0 ) {
                    mAcceptTerminalSign = acceptTerminalSign.toString();
                }
            }

            // 公開鍵
            JPKIASN1 subjectPublicKeyInfoASN1 = certBodyASN1.getSubjectPublicKeyInfo();

            StringBuffer subjectPublicKeyInfoBufTitleMode = new StringBuffer();
            StringBuffer subjectPublicKeyInfoBuf = new StringBuffer();

            // Only the hex key text in subjectPublicKeyInfoBuf reaches the list; the algorithm
            // name with key size built in subjectPublicKeyInfoBufTitleMode is not used here.
            ret = decodeSubjectPublicKeyInfo(
            subjectPublicKeyInfoASN1, subjectPublicKeyInfoBufTitleMode,
            subjectPublicKeyInfoBuf);

            if (ret < 0) {
                JPKILog.getInstance().outputWarning(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                "JPKICertDecodeBasic::decodeBasicInfo: error at decoding subjectPublicKeyInfo");

                ret = -1;
                JPKILog.getInstance().outputMethodInfo("JPKICertDecodeBasic::decodeBasicInfo: Abnormal end");

                return ret;
            }

            outputData = subjectPublicKeyInfoBuf.toString();
            setDetailItems(R.string.cert_view_subject_pub_key_info, outputData, outputItems);

            // 発行者一意識別子(issuerUniqueID)
            JPKIASN1 issuerUniqueIDASN1 = certBodyASN1.getIssuerUniqueID();

            // issuerUniqueID and subjectUniqueID are optional in X.509, so these items are added
            // only when the node exists, and the number of items varies between certificates.
            if ( issuerUniqueIDASN1 != null ) {
                byte[] issuerUniqueIDData = issuerUniqueIDASN1.getData();
                // Unique IDs are BIT STRINGs, so their hex text comes from the same BIT STRING
                // helper used for the public key.
                String issuerUniqueIDHexStr = JPKICertDecodeCommon.getBitStringHexValue(issuerUniqueIDData);
                setDetailItems(R.string.cert_view_issuer_unique_id, issuerUniqueIDHexStr, outputItems);
            }

            // 宛名一意識別子(subjectUniqueID)
            JPKIASN1 subjectUniqueIDASN1 = certBodyASN1.getSubjectUniqueID();

            if ( subjectUniqueIDASN1 != null ) {
                byte[] subjectUniqueIDData = subjectUniqueIDASN1.getData();
                String subjectUniqueIDHexStr = JPKICertDecodeCommon.getBitStringHexValue(subjectUniqueIDData);
                setDetailItems(R.string.cert_view_subject_unique_id, subjectUniqueIDHexStr, outputItems);
            }

        } catch (Exception e) {

            JPKILog.getInstance().outputWarning(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
            "JPKICertDecodeBasic::decodeBasicInfo: e.getMessage():" + e.getMessage() );

            // -2 covers any exception from the steps above, such as number parsing or CN substring
            // calls; items and fields already set before the failure are left as they are.
            ret = -2;
            JPKILog.getInstance().outputMethodInfo("JPKICertDecodeBasic::decodeBasicInfo: Abnormal end");

            return ret;
        }

        JPKILog.getInstance().outputMethodInfo("JPKICertDecodeBasic::decodeBasicInfo: end");

        return ret;
    }

    /**
     * バージョン番号の復号処理。
     *
     *
     * @param node バージョン番号
     * @return String 復号結果
     */
    private String decodeVersion(JPKIASN1 node) {

        JPKILog.getInstance().outputMethodInfo("JPKICertDecodeBasic::decodeVersion: start");

        String tmp = "";

        // X.509 leaves out the version field for v1 certificates; here an absent node gives an
        // empty string, not V1.
        if (node != null && node.getChildCount() > 0) {
            String versionStr = ((JPKIASN1)node.getChildAt(0)).toDataString();
            JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                "JPKICertDecodeBasic::decodeVersion: version:" + versionStr );
            // The first child's data text is parsed as a decimal int; Integer.valueOf throws on
            // non-numeric text, and the exception propagates to decodeBasicInfo.
            int versionNum = Integer.valueOf(versionStr);
            if (VERSION_NAME.indexOfKey(versionNum) >= 0) {
                tmp = VERSION_NAME.get(versionNum);
            } else {
                tmp = Integer.toString(versionNum);
            }
        }

        JPKILog.getInstance().outputMethodInfo("JPKICertDecodeBasic::decodeVersion: end");

        return tmp;
    }

    /**
     * 証明書の署名アルゴリズムの復号処理。
     *
     * @param node 署名アルゴリズム
     * @param strBuf アルゴリズム名の出力先
     * @return int 0:正常終了、-1:デコードエラー
     */
    private int decodeSignature(JPKIASN1 node, StringBuffer strBuf) {

        JPKILog.getInstance().outputMethodInfo("JPKICertDecodeBasic::decodeSignature: start");

        // The AlgorithmIdentifier needs at least its OID child; any parameters in a second child
        // are ignored.
        if ( node.getChildCount() < 1 ) {
            JPKILog.getInstance().outputWarning(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                "JPKICertDecodeBasic::decodeSignature: error at decoding signature");

            JPKILog.getInstance().outputMethodInfo("JPKICertDecodeBasic::decodeSignature: Abnormal end");

            return -1;
        }

        JPKIASN1 signOIDNode = (JPKIASN1)node.getChildAt(0);
        // The DER content bytes of the OID are turned into dotted text, then mapped to a display
        // name where one is known.
        String oidStr = JPKIObjectID.derToOidString(signOIDNode.getData());
        oidStr = getAlgorithmString(oidStr);
        strBuf.append(oidStr);

        JPKILog.getInstance().outputMethodInfo("JPKICertDecodeBasic::decodeSignature: end");

        return 0;
    }

    /**
     * OIDを判定し、公開鍵又は証明書の署名アルゴリズムのアルゴリズム名を求める。
     *
     * @param oidPKStr OID文字列（公開鍵又は証明書の署名アルゴリズム）
     * @return アルゴリズム名
     */
    private String getAlgorithmString(String oidPKStr) {

        JPKILog.getInstance().outputMethodInfo("JPKICertDecodeBasic::getAlgorithmString: start");

        // Starting from the input means any OID not in the table below is returned unchanged as
        // its dotted string.
        String ret = oidPKStr;

        // 署名アルゴリズム
        if (ret.equals(JPKI_OID_ALGO_MD2)) {
            // The four signature OIDs and the RSA key OID share one table, so this method serves
            // both decodeSignature and decodeSubjectPublicKeyInfo.
            ret = JPKI_SIMPLE_SIGNATURE_MD2RSA;
        // 署名アルゴリズム
        } else if (ret.equals(JPKI_OID_ALGO_MD5)) {
            ret = JPKI_SIMPLE_SIGNATURE_MD5RSA;
        // 署名アルゴリズム
        } else if (ret.equals(JPKI_OID_ALGO_SHA1)) {
            ret = JPKI_SIMPLE_SIGNATURE_SHA1RSA;
        // 署名アルゴリズム
        } else if (ret.equals(JPKI_OID_ALGO_SHA256)) {
            ret = JPKI_SIMPLE_SIGNATURE_SHA256RSA;
        // 公開鍵アルゴリズム
        } else if (ret.equals(JPKI_OID_ALGO_RSA)) {
            ret = JPKI_SIMPLE_PUBLICKEY_RSA;
        }

        JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
            "JPKICertDecodeBasic::getAlgorithmString: algorithm:" + ret );

        JPKILog.getInstance().outputMethodInfo("JPKICertDecodeBasic::getAlgorithmString: end");

        return ret;
    }

    /**
     * 証明書の発行者の復号処理。
     *
     * @param dirASN1 発行者
     * @param strBufTitleMode 発行者(カンマ区切り)の出力先
     * @param strBuf 発行者(改行区切り)の出力先
     * @return int 0:公的個人認証・住基IC以外、1:公的個人認証・住基IC
     */
    private int decodeIssuer(JPKIDirASN1 dirASN1, StringBuffer strBufTitleMode, StringBuffer strBuf) {

        JPKILog.getInstance().outputMethodInfo("JPKICertDecodeBasic::decodeIssuer: start");

        int ret = 0;
        boolean blJPKI = false;
        boolean blJPKIAuth = false;
        boolean blJPKISign = false;

        // Issuer text is built by the same routine as the subject, so both use the same ordering
        // and separators.
        decodeSubject(dirASN1, strBufTitleMode, strBuf);

        ArrayList nameList = dirASN1.getNameList();

        // 「O=JPKI」又は「O=JPKI-TEST」が存在するかを判定。
        for (int i=0; i<nameList.size(); i++) {
            // Matching is exact and case-sensitive on the whole type=value entry, so an entry with
            // any extra text around JPKI does not count.
            if ((((String)nameList.get(i)).equals(JPKI_BASIC_USERCERT_JPKI)) || (((String)nameList.get(i)).equals(JPKI_BASIC_USERCERT_JPKI_TEST))) {
                blJPKI = true;
            }

            // OU flags are collected whatever the O entry is, but they matter only when blJPKI is
            // set.
            if (((String)nameList.get(i)).equals(JPKI_BASIC_USERCERT_JPKI_AUTH)) {
                blJPKIAuth = true;
            } else if (((String)nameList.get(i)).equals(JPKI_BASIC_USERCERT_JPKI_SIGN)) {
                blJPKISign = true;
            }
        }

        // 「O=JPKI」又は「O=JPKI-TEST」が存在すれば公的個人認証ICと判定する。
        if (blJPKI) {
             // Authentication is tested first, so an issuer carrying both OU entries is classified
             // as IS_CERT_TYPE_BANGO_AUTH.
             if (blJPKIAuth) {
                 mUserCertType = IS_CERT_TYPE_BANGO_AUTH;
             } else if (blJPKISign) {
                 mUserCertType = IS_CERT_TYPE_BANGO_SIGN;
             } else {
                 // どちらのOUも存在しない場合は住基ICとする
                 mUserCertType = IS_CERT_TYPE_JUKI;
             }
            // Returning 1 marks a JPKI issuer; without O=JPKI or O=JPKI-TEST the method returns 0
            // and leaves mUserCertType untouched.
            ret = 1;

            JPKILog.getInstance().outputMethodInfo("JPKICertDecodeBasic::decodeIssuer: Abnormal end");

            return ret;
        }

        JPKILog.getInstance().outputMethodInfo("JPKICertDecodeBasic::decodeIssuer: end");

        return ret;
    }

    // 有効期限の年表記計算用の各元号最終日
    // ・平成は2019年4月30日まで（以降は令和に変わるものとし）
    // 大正最終日
    private static final int mLastDayTaisyou = 19261224;
    // 昭和最終日
    private static final int mLastDaySyouwa = 19890107;
    // 平成最終日
    private static final int mLastDayHeisei = 20190430;
    // 明治最終日
    private static final int mLastDayMeisi = 19120729;

    /**
     * 証明書の有効期間の復号処理。
     *
     * 以下の簡易処理とする
     * ・1868年未満のデータはエラーとする
     * ・平成は2019年4月30日まで（以降は令和に変わるものとし）
     *
     *
     * @param validityASN1 有効期間
     * @param strBufTitleMode 有効期間（和暦）
     * @param strBuf 有効期間（西暦）
     * @return int 0:正常終了、-1:形式エラー、-2:例外発生
     */
    private int decodeValidity(
    JPKIASN1 validityASN1, StringBuffer strBufTitleMode, StringBuffer strBuf) {

        JPKILog.getInstance().outputMethodInfo("JPKICertDecodeBasic::decodeValidity: start");

        int ret = 0;

        try {

            String temp2 = validityASN1.toDataString();

            String pattern = "";
            // The tag picks the parse pattern; any tag other than UTCTIME or GENERALIZEDTIME
            // returns -1 without a warning being logged.
            if ( validityASN1.getTagString().equals( "UTCTIME" ) ) {
                // UTC形式
                // 12桁未満の場合は未サポートなのでエラーとする
                if ( temp2.length() < 12 ) {
                    JPKILog.getInstance().outputWarning(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                    "JPKICertDecodeBasic::decodeValidity: UTCTIME：" +
                    " character is not 12");

                    ret = -1;
                    JPKILog.getInstance().outputMethodInfo("JPKICertDecodeBasic::decodeValidity: Abnormal end");

                    return ret;
                }

                // 13桁までに切り詰める
                if ( temp2.length() > 13 ) {
                    // UTCTime is 12 digits plus a zone designator, so 13 characters keep the
                    // trailing Z; parsing with a ParsePosition reads only what the 12-digit
                    // pattern covers, so the Z is never interpreted.
                    temp2 = temp2.substring( 0, 13 );
                }

                pattern = mTimeFormatGMT_UTC;

            } else if ( validityASN1.getTagString().equals( "GENERALIZEDTIME" ) ) {
                // GeneralizedTime形式
                // 14桁未満はエラーとする
                if ( temp2.length() < 14 ) {
                    JPKILog.getInstance().outputWarning(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                     "JPKICertDecodeBasic::decodeValidity: GENERALIZEDTIME：" +
                     " character is not 14");

                    ret = -1;
                    JPKILog.getInstance().outputMethodInfo("JPKICertDecodeBasic::decodeValidity: Abnormal end");

                    return ret;
                }

                // 15桁までに切り詰める
                if ( temp2.length() > 15 ) {
                    // GeneralizedTime keeps 14 digits plus one zone character; fractional seconds
                    // after that are cut off before parsing.
                    temp2 = temp2.substring( 0, 15 );
                }

                pattern = mTimeFormatGMT_GENERAL;

            } else {
                ret = -1;
                JPKILog.getInstance().outputMethodInfo("JPKICertDecodeBasic::decodeValidity: Abnormal end");

                return ret;
            }

            // With the yy pattern, SimpleDateFormat resolves a two-digit year to the century that
            // puts it within 80 years before or 20 years after the time the formatter is created.
            SimpleDateFormat formatter = new SimpleDateFormat(pattern);
            // Certificate times are in UTC, so the formatter parses in GMT; the device's default
            // zone would otherwise shift the parsed instant.
            formatter.setTimeZone(TimeZone.getTimeZone(mTimeZone_GMT));

            ParsePosition pos = new ParsePosition(0);
            // On unparsable text parse returns null instead of throwing; cal.setTime(null) then
            // throws NullPointerException, which the catch turns into -2.
            Date dateVal = formatter.parse(temp2, pos);

            // 表記形式を変換
            // GMT → JST
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(mTimeZone_GMT));
            cal.setTime(dateVal);
            // Changing the zone keeps the instant and recomputes the fields in JST, nine hours
            // ahead: 15:00:00 GMT reads back as 0:00:00 on the next day.
            cal.setTimeZone(TimeZone.getTimeZone(mTimeZone_JST));

            // 年／月／日／時／分／秒を取得
            int year  = cal.get(Calendar.YEAR);
            int month = cal.get(Calendar.MONTH)+ 1; // 0ベースのため+1
            int day   = cal.get(Calendar.DATE);
            int hour  = cal.get(Calendar.HOUR_OF_DAY);
            int minute = cal.get(Calendar.MINUTE);
            int second = cal.get(Calendar.SECOND);

            // 明治より前はエラーとする
            if ( year < 1868 ) {
                JPKILog.getInstance().outputWarning(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                "JPKICertDecodeBasic::decodeValidity: Validity：" +
                "date before[MEIJI]");

                ret = -1;
                JPKILog.getInstance().outputMethodInfo("JPKICertDecodeBasic::decodeValidity: Abnormal end");

                return ret;
            }

            // 西暦も出力する
            strBuf.append(year);
            strBuf.append("年");
            strBuf.append(month);
            strBuf.append("月");
            strBuf.append(day);
            strBuf.append("日");
            strBuf.append(hour);
            strBuf.append("時");
            // The hour is not padded but minute and second are, so 9:05:03 becomes 9時05分03秒; month
            // and day are not padded in this form either.
            if (minute < 10) {
                strBuf.append("0");
            }
            strBuf.append(minute);
            strBuf.append("分");
            if (second < 10) {
                strBuf.append("0");
            }
            strBuf.append(second);
            strBuf.append("秒");

            JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
            "JPKICertDecodeBasic::decodeValidity: A.D. " + strBuf.toString() );

            // 元号変換処理実行
            int lastDayOfTheEra = 0; // 元号の最終日
            // The date is built as a yyyyMMdd integer so it can be compared numerically with the
            // era constants: the day after mLastDayHeisei, 20190501, exceeds it and falls into the
            // last branch.
            StringBuffer sb = new StringBuffer( Integer.toString(year) );
            String monthStr = "";
            String dayStr = "";
            // 月は一桁のものは頭位置補0表記に編集
            if ( month < 10 ) {
                monthStr = "0" + month;
            } else {
                monthStr = Integer.toString(month);
            }
            // 同上
            if ( day < 10 ) {
                dayStr = "0" + day;
            } else {
                dayStr = Integer.toString(day);
            }
            // 日付数値化
            lastDayOfTheEra = Integer.parseInt( sb.append(monthStr).append(dayStr).toString() );

            // Bounds are inclusive last days checked from oldest to newest, and each offset is the
            // era's first year minus one, so 1989 after mLastDaySyouwa gives 1989 - 1988 = 1.
            if ( lastDayOfTheEra <= mLastDayMeisi ) {
                year = year - 1867;
                strBufTitleMode.append("明治");
            } else if ( lastDayOfTheEra <= mLastDayTaisyou ) {
                year = year - 1911;
                strBufTitleMode.append("大正");
            } else if ( lastDayOfTheEra <= mLastDaySyouwa ) {
                year = year - 1925;
                strBufTitleMode.append("昭和");
            } else if ( lastDayOfTheEra <= mLastDayHeisei ) {
                year = year - 1988;
                strBufTitleMode.append("平成");
            } else {
                year = year - 2018;
                strBufTitleMode.append("令和");
            }

            // Year 1 of an era is written as 元 instead of 1, so the day after mLastDaySyouwa reads
            // 平成元年1月8日.
            if ( year == 1 ) {
                strBufTitleMode.append("元");
            } else {
                strBufTitleMode.append(year);
            }

            strBufTitleMode.append("年");
            // The era form carries no time and no zero padding on month and day.
            strBufTitleMode.append(month);
            strBufTitleMode.append("月");
            strBufTitleMode.append(day);
            strBufTitleMode.append("日");

            JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
            "JPKICertDecodeBasic::decodeValidity: Japanese calender : " + strBufTitleMode.toString() );

        } catch (Exception e) {
            JPKILog.getInstance().outputWarning(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
            "JPKICertDecodeBasic::decodeValidity: e.getMessage():" + e.getMessage() );

            // Besides parse failures, this also covers the NullPointerException from an unparsable
            // time; the buffers may already hold partial text, but decodeBasicInfo discards them
            // on any negative result.
            ret = -2;
            JPKILog.getInstance().outputMethodInfo("JPKICertDecodeBasic::decodeValidity: Abnormal end");

            return ret;
        }

        JPKILog.getInstance().outputMethodInfo("JPKICertDecodeBasic::decodeValidity: end");

        return ret;
    }

    /**
     * 証明書の宛名の復号処理。
     *
     * @param dirASN1 宛名
     * @param strBufTitleMode 宛名(カンマ区切り)の出力先
     * @param strBuf 宛名(改行区切り)の出力先
     * @return int 0
     */
    private int decodeSubject(JPKIDirASN1 dirASN1, StringBuffer strBufTitleMode, StringBuffer strBuf) {

        JPKILog.getInstance().outputMethodInfo("JPKICertDecodeBasic::decodeSubject: start");

        // Both lists are read with the same index, so getNameList must have at least as many
        // entries as getNameListNoTitle.
        ArrayList nameList = dirASN1.getNameList();
        ArrayList nameListTitleMode = dirASN1.getNameListNoTitle();

        // Walking from the last entry to the first reverses the stored order, so the last name in
        // the lists is printed first in both buffers.
        for (int i=nameListTitleMode.size()-1; i>=0; i--) {
            // The comma-form buffer takes entries from the no-title list, and the newline-form
            // buffer takes the full entries from getNameList.
            JPKICertDecodeCommon.appendComma(strBufTitleMode);
            strBufTitleMode.append((String)nameListTitleMode.get(i));

            JPKICertDecodeCommon.appendYenN(strBuf);
            strBuf.append((String)nameList.get(i));
        }

        JPKILog.getInstance().outputMethodInfo("JPKICertDecodeBasic::decodeSubject: end");

        return 0;
    }

    /**
     * コモンネームの復号処理(住基ICの場合のみ)。
     *
     * @param dirASN1 DN
     * @param strBufIssuerTrans 発行時刻の出力先
     * @param strBufAcceptTerminalSign 端末署名の出力先
     * @return int 0
     */
    private int decodeUserCertCommonName(JPKIDirASN1 dirASN1,
    StringBuffer strBufIssuerTrans,
    StringBuffer strBufAcceptTerminalSign) {

        JPKILog.getInstance().outputMethodInfo("JPKICertDecodeBasic::decodeUserCertCommonName: start");

        ArrayList nameList = dirASN1.getNameList();

        // コモンネームの部分文字列を取得。
        String commonName = "";

        // Only the first entry beginning with CN= is used; entries of two characters or fewer are
        // skipped so that substring(0, 3) cannot run past the end.
        for (int i=0; i<nameList.size(); i++) {
            String tmpDn = (String)nameList.get(i);
            if ( tmpDn.length() > 2 ) {
                String dnTop3 = tmpDn.substring(0, 3);

                if ( dnTop3.equals("CN=") ) {
                    // DNの上3桁が「CN=」＝コモンネーム
                    commonName = tmpDn.substring(3);
                    break;
                }
            }
        }

        // With 15 or more characters the first 14 are the issue time, the 15th is the terminal
        // signature and the rest is ignored; a shorter CN goes entirely into the issue-time buffer
        // and leaves the signature empty.
        if ( commonName.length() > 0 ) {
            if ( commonName.length() >= 15 ) {
                // 発行時刻表記部分
                strBufIssuerTrans.append( commonName.substring( 0, 14));
                // 端末署名部分
                strBufAcceptTerminalSign.append( commonName.substring( 14, 15 ));
            } else {
                strBufIssuerTrans.append( commonName );
            }

        }

        JPKILog.getInstance().outputMethodInfo("JPKICertDecodeBasic::decodeUserCertCommonName: end");

        return 0;
    }

    /**
     * コモンネームの復号処理(公的個人認証ICの電子署名用証明書の場合)。
     *
     * @param dirASN1 DN
     * @param strBufIssuerTrans 発行時刻の出力先
     * @param strBufSeselectNo シーケンス番号の出力先
     * @param strBufAcceptTerminalSign 端末署名の出力先
     */
    private void decodeUserCertCommonNameSign(JPKIDirASN1 dirASN1,
    StringBuffer strBufIssuerTrans,
    StringBuffer strBufSeselectNo,
    StringBuffer strBufAcceptTerminalSign) {

        JPKILog.getInstance().outputMethodInfo("JPKICertDecodeBasic::decodeUserCertCommonNameSign: start");

        ArrayList nameList = dirASN1.getNameList();

        // コモンネームの部分文字列を取得。
        String commonName = "";

        for (int i=0; i<nameList.size(); i++) {
            String tmpDn = (String)nameList.get(i);
            if ( tmpDn.length() > 2 ) {
                String dnTop3 = tmpDn.substring(0, 3);

                if ( dnTop3.equals("CN=") ) {
                    // DNの上3桁が「CN=」＝コモンネーム
                    commonName = tmpDn.substring(3);
                    break;
                }
            }
        }

        // Fixed offsets split the CN: characters 0 to 13 are the issue time, 14 to 18 the sequence
        // number and 19 to 27 the terminal signature; a non-empty CN under 28 characters throws
        // StringIndexOutOfBoundsException to the caller.
        if ( commonName.length() > 0 ) {
            strBufIssuerTrans.append( commonName.substring( 0, 14 ) );  // 発行時刻表記部分
            strBufSeselectNo.append( commonName.substring( 14, 19 ) );  // シーケンス番号
            strBufAcceptTerminalSign.append( commonName.substring( 19, 28 ) );  // 端末署名
        }

        JPKILog.getInstance().outputMethodInfo("JPKICertDecodeBasic::decodeUserCertCommonNameSign: end");

        return;
    }

    /**
     * コモンネームの復号処理(公的個人認証ICの利用者認証用証明書の場合)。
     *
     * @param dirASN1 DN
     * @param strBufRandomWord ランダムワードの出力先
     * @param strBufAcceptTerminalSign 端末署名の出力先
     */
    private void decodeUserCertCommonNameAuth(JPKIDirASN1 dirASN1,
    StringBuffer strBufRandomWord,
    StringBuffer strBufAcceptTerminalSign) {

        JPKILog.getInstance().outputMethodInfo("JPKICertDecodeBasic::decodeUserCertCommonNameAuth: start");

        ArrayList nameList = dirASN1.getNameList();

        // コモンネームの部分文字列を取得。
        String commonName = "";

        for (int i=0; i<nameList.size(); i++) {
            String tmpDn = (String)nameList.get(i);
            if ( tmpDn.length() > 2 ) {
                String dnTop3 = tmpDn.substring(0, 3);

                if ( dnTop3.equals("CN=") ) {
                    // DNの上3桁が「CN=」＝コモンネーム
                    commonName = tmpDn.substring(3);
                    break;
                }
            }
        }

        // Characters 0 to 13 go to the random word and 14 to 22 to the terminal signature; a
        // non-empty CN under 23 characters throws to the caller, and a missing CN leaves both
        // buffers empty.
        if ( commonName.length() > 0 ) {
            strBufRandomWord.append( commonName.substring( 0, 14 ) );  // ランダムワード部分
            strBufAcceptTerminalSign.append( commonName.substring( 14, 23 ) );  // 端末署名
        }

        JPKILog.getInstance().outputMethodInfo("JPKICertDecodeBasic::decodeUserCertCommonNameAuth: end");

    }

    /**
     * 証明書の「公開鍵情報」の復号処理。
     *
     * @param subjectPublicKeyInfoASN1 「公開鍵情報」
     * @param strBufTitleMode 「公開鍵情報」の「アルゴリズム」
     * @param strBuf 「公開鍵情報」の「公開鍵」
     * @return int 0:正常終了、-1:失敗、-2:例外発生
     */
    private int decodeSubjectPublicKeyInfo(JPKIASN1 subjectPublicKeyInfoASN1, StringBuffer strBufTitleMode,
        StringBuffer strBuf) {

        JPKILog.getInstance().outputMethodInfo("JPKICertDecodeBasic::decodeSubjectPublicKeyInfo: start");

        int ret = 0;

        try {
            //subjectPublicKeyInfoASN1 の childCount は 2 固定
            //  algorithm (JPKIASN1：SEQUENCE)
            //  subjectPublicKey (JPKIASN1：BIT STRING)
            // のはず

            if ( subjectPublicKeyInfoASN1.getChildCount() != 2 ) {
                JPKILog.getInstance().outputWarning(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                "JPKICertDecodeBasic::decodeSubjectPublicKeyInfo: chilld count of subjectPublicKeyInfo is not 2");

                ret = -1;
                JPKILog.getInstance().outputMethodInfo("JPKICertDecodeBasic::decodeSubjectPublicKeyInfo: Abnormal end");

                return ret;
            }

            // Child 0 is the AlgorithmIdentifier SEQUENCE and child 1 the subjectPublicKey BIT
            // STRING; the count check above makes sure both exist.
            JPKIASN1 algorithmNode = (JPKIASN1)subjectPublicKeyInfoASN1.getChildAt(0);

            if ( algorithmNode.getChildCount() < 1 ) {
                JPKILog.getInstance().outputWarning(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                "JPKICertDecodeBasic::decodeSubjectPublicKeyInfo: algorithm(SEQUENCE) doesn't have any child");

                ret = -1;
                JPKILog.getInstance().outputMethodInfo("JPKICertDecodeBasic::decodeSubjectPublicKeyInfo: Abnormal end");

                return ret;
            }

            // Only the algorithm OID is read; any algorithm parameters are ignored.
            JPKIASN1 algorithmIdentifierNode = (JPKIASN1)algorithmNode.getChildAt(0);

            // アルゴリズム(algorithm)部分を表記
            StringBuffer algorithmValueTitleModeBuf =
            new StringBuffer(getAlgorithmString(JPKIObjectID.derToOidString(algorithmIdentifierNode.getData())));

            // 公開鍵(subjectPublicKey)部分はBITSTRING型で入っており、中身の取り出しにはちょっとした処理が必要
            JPKIASN1 subjectPublicKeyNode = (JPKIASN1)subjectPublicKeyInfoASN1.getChildAt(1);

            // 公開鍵の16進文字列
            String subjectPublicKeyStr = JPKICertDecodeCommon.getBitStringHexValue(subjectPublicKeyNode.getData());

            // BIT STRINGの先頭1バイト（未使用ビット数）を取り除く
            byte[] tmpBytes = subjectPublicKeyNode.getData();
            // The first content byte of a BIT STRING is the unused-bits count, so the key's own
            // DER starts at offset 1; empty data gives a negative array size, which the catch
            // reports as -2.
            byte[] publicKeyDerBytes = new byte[tmpBytes.length-1];
            System.arraycopy(tmpBytes, 1, publicKeyDerBytes, 0, tmpBytes.length-1);

            // 公開鍵のDERデータを解析
            JPKIASN1 derPktNode = new JPKIASN1(publicKeyDerBytes);

            // RSA公開鍵の先頭INTEGERから鍵長を求める
            int keySize = -1;

            // keySizeの取得
            if ((derPktNode.getTagString().equals("SEQUENCE")) && (derPktNode.getChildCount() > 0)) {
                // For an RSA key, the PKCS#1 RSAPublicKey SEQUENCE starts with the modulus
                // INTEGER, whose length gives the key size.
                JPKIASN1 pubExpNode = (JPKIASN1)derPktNode.getChildAt(0);

                if ((pubExpNode.getTagString().equals("INTEGER"))) {
                    // Worked example: a 2048-bit modulus is encoded as 257 content bytes with a
                    // leading 0x00, giving 8 × 256 − 0 = 2048.
                    keySize = (((8 * (pubExpNode.getDataLength() - 1)) - ((int)pubExpNode.getData()[0])));
                }
            }

            // When the key is not a SEQUENCE starting with an INTEGER, keySize stays -1 and only
            // the algorithm name is written, e.g. rsaEncryption instead of
            // rsaEncryption(2048bits).
            if ( keySize > -1 ) {
                algorithmValueTitleModeBuf.append("(" + keySize + "bits)");
            }

            strBufTitleMode.append(algorithmValueTitleModeBuf.toString());
            strBuf.append(subjectPublicKeyStr);

        } catch (Exception e) {
            JPKILog.getInstance().outputWarning(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
            "JPKICertDecodeBasic::decodeSubjectPublicKeyInfo: e.getMessage():" + e.getMessage() );

            ret = -2;
            JPKILog.getInstance().outputMethodInfo("JPKICertDecodeBasic::decodeSubjectPublicKeyInfo: Abnormal end");

            return ret;
        }

        JPKILog.getInstance().outputMethodInfo("JPKICertDecodeBasic::decodeSubjectPublicKeyInfo: end");

        return ret;
    }

    /**
     * 有効期間の時刻表記パターン定数（GeneralizedTime）
     */
    private static final String mTimeFormatGMT_GENERAL = "yyyyMMddHHmmss";

    /**
     * 有効期間の時刻表記パターン定数（UTCTime）
     */
    private static final String mTimeFormatGMT_UTC = "yyMMddHHmmss";

    /**
     * 有効期間の時刻表記タイムゾーン（GMT）
     */
    private static final String mTimeZone_GMT = "GMT";

    /**
     * 有効期間の時刻表記タイムゾーン（JST）
     */
    private static final String mTimeZone_JST = "Asia/Tokyo";

    /**
     * 証明書が公的個人認証ICの利用者証明書の場合true、それ以外はfalseを取得。
     *
     * @return 証明書が公的個人認証ICの利用者証明書の場合true、それ以外はfalse
     */
    public boolean isUserCert() {
        // true only after decodeBasicInfo found O=JPKI or O=JPKI-TEST in the issuer; false before
        // any decode.
        return mUserCert;
    }

    /**
     * 証明書の用途を取得。
     *
     * @return 利用者証明書の使い分け
     */
    public int getCardCertType() {
        // Holds one of the IS_CERT_TYPE_ constants, meaningful only once decodeBasicInfo has
        // passed its issuer step.
        return mUserCertType;
    }

    // 項目個別値取得メソッド群

    /**
     * 有効期間(開始日)の文字列(和暦)を取得。
     *
     * @return 有効期間(開始日)の文字列(和暦)
     */
    public String getNotBeforeBasic() {
        // Era-style date without a time; empty until a notBefore value has been decoded
        // successfully.
        return mNotBefore;
    }

    /**
     * 有効期間(終了日)の文字列(和暦)を取得。
     *
     * @return 有効期間(終了日)の文字列(和暦)
     */
    public String getNotAfterBasic() {
        return mNotAfter;
    }

    /**
     * 証明書の宛名を取得。
     *
     * @return 証明書の宛名
     */
    public String getSubjectBasic() {
        // Newline-separated subject built by decodeSubject, with the last name entry first.
        return mSubject;
    }

    /**
     * 証明書の発行者を取得。
     *
     * @return 証明書の発行者
     */
    public String getIssuerBasic() {
        return mIssuer;
    }

    /**
     * 発行時刻表示項目の値を取得する。
     *
     * @return 発行時刻表示項目の値
     */
    public String getIssuerApplyTransTime() {
        // Filled only for IS_CERT_TYPE_BANGO_SIGN and IS_CERT_TYPE_JUKI; stays empty for the other
        // types.
        return mIssuerApplyTransTime;
    }

    /**
     * 端末署名の値を取得する。
     *
     * @return 端末署名の値
     */
    public String getAcceptTerminalSign() {
        // Holds nine characters for the two JPKI card types, and one character for
        // IS_CERT_TYPE_JUKI when its CN is at least 15 characters long.
        return mAcceptTerminalSign;
    }

    /**
     * シーケンス番号表記項目の値を取得する。
     *
     * @return シーケンス番号表記項目の値
     */
    public String getSequenceNo() {
        // Set only for IS_CERT_TYPE_BANGO_SIGN, as the five characters at CN positions 14 to 18.
        return mSequenceNo;
    }

    /**
     * ランダムワード表記項目の値を取得する。
     *
     * @return ランダムワード表記項目の値
     */
    public String getRandomWord() {
        // Set only for IS_CERT_TYPE_BANGO_AUTH, from the first 14 characters of the CN.
        return mRandomWord;
    }

}
