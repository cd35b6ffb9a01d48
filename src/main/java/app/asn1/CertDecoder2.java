/*
 * Turns an already-parsed X.509 certificate (JpkiCertAsn1) into display rows and a few summary
 * fields. decodeBasicInfo drives the work: it calls the static decoders for version, serial,
 * signature algorithm, issuer, both validity dates, subject and public key in that order. It
 * appends one CertDetailItem per field to the caller's list and stops at the first decoder that
 * reports a negative code. decodeIssuer must run before the subject common-name split, because it
 * sets certType from the issuer's O and OU entries and that value picks which split applies. The
 * instance fields carry results out of a decodeBasicInfo call, and a later call on the same object
 * overwrites only the fields it reaches.
 */
package app.asn1;

import android.support.v4.media.session.a_2;

import app.asn1.name.Asn1Name;
import app.log.JpkiProgressDialog;
import jpki.util.JpkiUtil;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import jp.go.pelvevo.mobile.R;

public final class CertDecoder2 {
    /**
     * Maps the certificate's zero-based version integer to its label: 0 to V1, 1 to V2, 2 to V3.
     * decodeVersion falls back to the bare number for any other key.
     */
    public static final CertSparseArray VERSION_NAMES;

    /**
     * Set by decodeIssuer only when the issuer carries O=JPKI or O=JPKI-TEST: 2 when an
     * authentication OU is also present, 3 for a signature OU, and 1 otherwise. For other issuers
     * it keeps its earlier value, which is 0 on a fresh instance, so none of the common-name
     * splits in decodeBasicInfo run.
     */
    public int certType;
    public String commonName;
    public String commonNameAuth;
    public String commonNameExt;
    public String commonNameSign;
    /**
     * True when decodeIssuer returned 1, that is, when the issuer name contains one of the two
     * JPKI organisation entries.
     */
    public boolean jpkiIssuer;
    /**
     * validTo and validFrom hold the Japanese-era form of notAfter and notBefore, such as
     * 令和5年4月2日, while the detail rows get the full Gregorian form with time of day.
     */
    public String validTo;
    /**
     * subjectName and issuerName hold the titled attr=value entries joined by decodeSubject, the
     * same text that is shown in the subject and issuer rows.
     */
    public String subjectName;
    public String issuerName;
    public String validFrom;

    static {
        CertSparseArray sparseArray = new CertSparseArray();
        VERSION_NAMES = sparseArray;
        sparseArray.append(0, "V1");
        VERSION_NAMES.append(1, "V2");
        VERSION_NAMES.append(2, "V3");
    }

    /**
     * Returns 0 when every field decoded, -1 when a sub-decoder returned a negative code, and -2
     * when any exception escaped, including exceptions from the common-name splits or from
     * decodeVersion. Rows appended before a failure stay in itemsList, so a caller that sees a
     * negative result holds a partial list.
     */
    public final int decodeBasicInfo(JpkiCertAsn1 certasn1, ArrayList<CertDetailItem> itemsList) {
        JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeBasic::decodeBasicInfo: start");
        try {
            // issuerUniqueId and subjectUniqueId are optional in X.509 and are null-checked before
            // use below; version goes to decodeVersion, which handles null itself.
            Asn1Node version = certasn1.version;
            Asn1Node signature = certasn1.signatureAlgorithm;
            Asn1Name issuer = certasn1.issuer;
            Asn1Node cValidity = certasn1.validity;
            Asn1Name subject = certasn1.subject;
            Asn1Node cSubjectPublicKeyInfo = certasn1.subjectPublicKeyInfo;
            Asn1Node cIssuerUniqueID = certasn1.issuerUniqueId;
            Asn1Node cSubjectUniqueID = certasn1.subjectUniqueId;

            // item names are given as string resource ids
            setDetailItems(R.string.cert_view_version, decodeVersion(version), itemsList);

            // Serial number row: the INTEGER's content bytes written as hex by toDataHexString.
            setDetailItems(R.string.cert_view_serial_number,
                    certasn1.serialNumber.toDataHexString(),
                    itemsList);

            StringBuffer algorithm_s = new StringBuffer();
            if (decodeSignature(signature, algorithm_s) < 0) {
                JpkiProgressDialog.getInstance().logWarning("JPKICertDecodeBasic::decodeBasicInfo: error at decoding signature", 3);
                JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeBasic::decodeBasicInfo: Abnormal end");
                return -1;
            }
            setDetailItems(R.string.cert_view_signature, algorithm_s.toString(), itemsList);
            StringBuffer orgName_s2 = new StringBuffer();
            StringBuffer commonName_s3 = new StringBuffer();
            // Only 0 and 1 are accepted as results. decodeIssuer also sets certType as a side
            // effect, and the common-name step further down depends on it.
            int iss = decodeIssuer(issuer, orgName_s2, commonName_s3);
            if (iss == 0) {
                jpkiIssuer = false;
            } else if (iss == 1) {
                jpkiIssuer = true;
            } else {
                JpkiProgressDialog.getInstance().logWarning("JPKICertDecodeBasic::decodeBasicInfo: error at decoding issuer", 3);
                JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeBasic::decodeBasicInfo: Abnormal end");
                return -1;
            }
            // The issuer row and issuerName use the titled entries, such as O=JPKI, not the
            // untitled values.
            setDetailItems(R.string.cert_view_issuer, commonName_s3.toString(), itemsList);
            issuerName = commonName_s3.toString();

            StringBuffer wjhNotBefore_s5 = new StringBuffer();
            StringBuffer ajdNotBefore_s6 = new StringBuffer();
            // Validity is a SEQUENCE of notBefore then notAfter, hence children 0 and 1.
            // decodeValidity fills its first buffer with the era form and its second with the
            // Gregorian form.
            int num = decodeValidity(cValidity.getChildAt(0), wjhNotBefore_s5, ajdNotBefore_s6);
            if (num < 0) {
                JpkiProgressDialog.getInstance().logWarning("JPKICertDecodeBasic::decodeBasicInfo: error at decoding Validity(notBefore)", 3);
                JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeBasic::decodeBasicInfo: Abnormal end");
                return -1;
            }
            setDetailItems(R.string.cert_view_not_before, ajdNotBefore_s6.toString(), itemsList);
            validFrom = wjhNotBefore_s5.toString();

            StringBuffer wjhNotAfter_s8 = new StringBuffer();
            StringBuffer ajdNotAfter_s9 = new StringBuffer();
            num = decodeValidity(cValidity.getChildAt(1), wjhNotAfter_s8, ajdNotAfter_s9);
            if (num < 0) {
                JpkiProgressDialog.getInstance().logWarning("JPKICertDecodeBasic::decodeBasicInfo: error at decoding Validity(notAfter)", 3);
                JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeBasic::decodeBasicInfo: Abnormal end");
                return -1;
            }
            setDetailItems(R.string.cert_view_not_after, ajdNotAfter_s9.toString(), itemsList);
            validTo = wjhNotAfter_s8.toString();

            StringBuffer subjectNoTitle_s = new StringBuffer();
            StringBuffer subject_s = new StringBuffer();
            // decodeSubject has no result code, so this step can fail only by throwing.
            decodeSubject(subject, subjectNoTitle_s, subject_s);

            setDetailItems(R.string.cert_view_subject, subject_s.toString(), itemsList);
            subjectName = subject_s.toString();

            StringBuffer commonName_s4 = new StringBuffer();
            StringBuffer commonNameExt_s5 = new StringBuffer();
            // The split is chosen by certType: 3 (signature) yields three pieces, 2
            // (authentication) yields two, and 1 (other JPKI) yields a 14-character name and a
            // one-character series. Each split reads the first CN= entry of the subject.
            if (certType == 3) {
                StringBuffer commonNameSign_s6 = new StringBuffer();
                decodeUserCertCommonNameSign(subject, commonName_s4, commonNameSign_s6, commonNameExt_s5);
                commonName = commonName_s4.toString();
                commonNameExt = commonNameExt_s5.toString();
                commonNameSign = commonNameSign_s6.toString();
            } else if (certType == 2) {
                StringBuffer commonNameAuth_s7 = new StringBuffer();
                decodeUserCertCommonNameAuth(subject, commonNameAuth_s7, commonNameExt_s5);
                commonNameAuth = commonNameAuth_s7.toString();
                commonNameExt = commonNameExt_s5.toString();
            } else if (certType == 1) {
                decodeUserCertCommonName(subject, commonName_s4, commonNameExt_s5);
                // For type 1 the fields are updated only when the split produced text, so a
                // subject with no CN entry leaves earlier values in place.
                if (commonName_s4.length() > 0) {
                    commonName = commonName_s4.toString();
                }
                if (commonNameExt_s5.length() > 0) {
                    commonNameExt = commonNameExt_s5.toString();
                }
            }

            StringBuffer algorithmStr_s7 = new StringBuffer();
            StringBuffer publicKey_s8 = new StringBuffer();
            // Either negative code from the key decoder, -1 for a wrong structure or -2 for an
            // exception, ends this call with -1.
            if (decodeSubjectPublicKeyInfo(cSubjectPublicKeyInfo, algorithmStr_s7, publicKey_s8) < 0) {
                JpkiProgressDialog.getInstance().logWarning("JPKICertDecodeBasic::decodeBasicInfo: error at decoding subjectPublicKeyInfo", 3);
                JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeBasic::decodeBasicInfo: Abnormal end");
                return -1;
            }
            setDetailItems(R.string.cert_view_subject_pub_key_info, publicKey_s8.toString(), itemsList);

            if (cIssuerUniqueID != null) {
                // Unique IDs are BIT STRINGs and are shown as hex through
                // a_2.getBitStringHexValue. A row appears only when the field exists.
                setDetailItems(R.string.cert_view_issuer_unique_id, a_2.getBitStringHexValue(cIssuerUniqueID.data), itemsList);
            }
            if (cSubjectUniqueID != null) {
                setDetailItems(R.string.cert_view_subject_unique_id, a_2.getBitStringHexValue(cSubjectUniqueID.data), itemsList);
            }
        } catch (Exception e) {
            JpkiProgressDialog.getInstance().logWarning("JPKICertDecodeBasic::decodeBasicInfo: e.getMessage():" + e.getMessage(), 3);
            JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeBasic::decodeBasicInfo: Abnormal end");
            return -2;
        }
        JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeBasic::decodeBasicInfo: end");
        return 0;
    }

    /**
     * Fills orgName and commonName exactly as decodeSubject does, then scans the titled entries
     * for exact string matches. Any JPKI organisation entry makes the result 1 and sets certType;
     * the authentication OU wins over the signature OU when both occur. Entry order does not
     * matter, but matching is case- and space-sensitive.
     */
    public final int decodeIssuer(Asn1Name dir, StringBuffer orgName, StringBuffer commonName) {
        JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeBasic::decodeIssuer: start");
        decodeSubject(dir, orgName, commonName);

        int jpkiFlag = 0;
        int jpkiAuth = 0;
        int jpkiSign = 0;

        ArrayList<String> nameList = dir.getNameList();
        for (int i = 0; i < nameList.size(); ++i) {
            if (nameList.get(i).equals("O=JPKI")) {
                jpkiFlag = 1;
            } else if (nameList.get(i).equals("O=JPKI-TEST")) {
                jpkiFlag = 1;
            } else if (nameList.get(i).equals("OU=JPKI for user authentication")) {
                jpkiAuth = 1;
            } else if (nameList.get(i).equals("OU=JPKI for digital signature")) {
                jpkiSign = 1;
            }
        }

        if (jpkiFlag != 0) {
            if (jpkiAuth != 0) {
                certType = 2;
            } else if (jpkiSign != 0) {
                certType = 3;
            } else {
                certType = 1;
            }
            JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeBasic::decodeIssuer: Abnormal end");
            return 1;
        }

        JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeBasic::decodeIssuer: end");
        return 0;
    }

    /**
     * Appends one row. The text lands in CertDetailItem's itemName and the resource id in
     * itemCode, and itemValue stays null (see that class's two-argument constructor).
     */
    public static void setDetailItems(int resId, String text, ArrayList<CertDetailItem> itemsList) {
        JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeBasic::setDetailItems: start");

        itemsList.add(new CertDetailItem(text, resId));

        JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeBasic::setDetailItems: end");
    }

    /**
     * Maps a dotted OID string to a readable algorithm name for the five OIDs listed. Any other
     * OID comes back unchanged in its dotted form.
     */
    public static String getAlgorithmString(String path) {
        JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeBasic::getAlgorithmString: start");

        String algorithm = path;
        if (path.equals("1.2.840.113549.1.1.2")) {
            algorithm = "md2withRSAEncryption";
        } else if (path.equals("1.2.840.113549.1.1.4")) {
            algorithm = "md5withRSAEncryption";
        } else if (path.equals("1.2.840.113549.1.1.5")) {
            algorithm = "Sha-1WithRSAEncryption";
        } else if (path.equals("1.2.840.113549.1.1.11")) {
            algorithm = "Sha-256WithRSAEncryption";
        } else if (path.equals("1.2.840.113549.1.1.1")) {
            algorithm = "rsaEncryption";
        }
        JpkiProgressDialog.getInstance().logInfo("JPKICertDecodeBasic::getAlgorithmString: algorithm:" + algorithm, 3);

        JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeBasic::getAlgorithmString: end");
        return algorithm;
    }

    /**
     * Reads an AlgorithmIdentifier SEQUENCE whose first child is the OID, converted from DER
     * content bytes to dotted text by JpkiUtil.derToOidString. Parameters in later children are
     * ignored. Returns -1 with the buffer untouched when the SEQUENCE is empty, and otherwise
     * returns 0 after appending the name.
     */
    public static int decodeSignature(Asn1Node signature, StringBuffer algorithm) {
        JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeBasic::decodeSignature: start");
        if (signature.getChildCount() < 1) {
            JpkiProgressDialog.getInstance().logWarning("JPKICertDecodeBasic::decodeSignature: error at decoding signature", 3);
            JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeBasic::decodeSignature: Abnormal end");
            return -1;
        }

        String path = JpkiUtil.derToOidString((signature.getChildAt(0)).data);
        algorithm.append(getAlgorithmString(path));

        JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeBasic::decodeSignature: end");
        return 0;
    }

    /**
     * Builds two strings from one name: orgName from the untitled values and commonName from the
     * titled attr=value entries. Both are walked from the last entry to the first, with
     * a_2.appendComma or a_2.appendYenN called on the buffer before each value. The two lists are
     * indexed together, so they must have the same length. Nothing is cleared, so the text follows
     * whatever the buffers already hold.
     */
    public static void decodeSubject(Asn1Name dir, StringBuffer orgName, StringBuffer commonName) {
        JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeBasic::decodeSubject: start");

        // names without their attribute titles, built on first use
        JpkiProgressDialog.getInstance().logVerbose("JPKIDirASN1::getNameListNoTitle: start");
        JpkiProgressDialog.getInstance().logInfo("JPKIDirASN1::getNameListNoTitle: nameListNoTitle==null:" + (dir.nameListNoTitle == null), 3);
        // The untitled list is created on first use and kept on the Asn1Name, so later calls reuse
        // it.
        if (dir.nameListNoTitle == null) {
            dir.createNameListNoTitle();
        }
        JpkiProgressDialog.getInstance().logVerbose("JPKIDirASN1::getNameListNoTitle: end");
        ArrayList<String> nameListNoTitle = dir.nameListNoTitle;
        ArrayList<String> nameList = dir.getNameList();
        for (int i = nameListNoTitle.size() - 1; i >= 0; --i) {
            a_2.appendComma(orgName);
            orgName.append(nameListNoTitle.get(i));
            a_2.appendYenN(commonName);
            commonName.append(nameList.get(i));
        }

        JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeBasic::decodeSubject: end");
    }

    /**
     * Expects SubjectPublicKeyInfo to have exactly two children: the AlgorithmIdentifier and the
     * BIT STRING key. publicKey receives the whole BIT STRING as hex. algorithm receives the
     * algorithm name plus a key size when one can be worked out. Returns -1 on a wrong structure
     * and -2 on any exception.
     */
    public static int decodeSubjectPublicKeyInfo(Asn1Node subjectPublicKeyInfo, StringBuffer algorithm, StringBuffer publicKey) {
        JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeBasic::decodeSubjectPublicKeyInfo: start");
        try {
            if (subjectPublicKeyInfo.getChildCount() != 2) {
                JpkiProgressDialog.getInstance().logWarning("JPKICertDecodeBasic::decodeSubjectPublicKeyInfo: chilld count of subjectPublicKeyInfo is not 2", 3);
                JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeBasic::decodeSubjectPublicKeyInfo: Abnormal end");
                return -1;
            }

            Asn1Node node = subjectPublicKeyInfo.getChildAt(0);
            Asn1Node node2 = subjectPublicKeyInfo.getChildAt(1);
            if (node.getChildCount() < 1) {
                JpkiProgressDialog.getInstance().logWarning("JPKICertDecodeBasic::decodeSubjectPublicKeyInfo: algorithm(SEQUENCE) doesn't have any child", 3);
                JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeBasic::decodeSubjectPublicKeyInfo: Abnormal end");
                return -1;
            }

            StringBuffer result = new StringBuffer(getAlgorithmString(JpkiUtil.derToOidString((node.getChildAt(0)).data)));
            String keyStr = a_2.getBitStringHexValue(node2.data);
            int keySize = -1;
            // A BIT STRING's first content byte counts unused bits, so it is dropped and the rest
            // is parsed as DER. For an RSA key the result is the SEQUENCE of modulus and exponent.
            byte[] derKey = new byte[node2.data.length - 1];
            System.arraycopy(node2.data, 1, derKey, 0, derKey.length);
            Asn1Node asn1Node = new Asn1Node(derKey);
            if (asn1Node.getTagString().equals("SEQUENCE")
                    && asn1Node.getChildCount() > 0) {
                Asn1Node child = asn1Node.getChildAt(0);
                if (child.getTagString().equals("INTEGER")) {
                    // Key size comes from the first INTEGER, the modulus: content length minus one
                    // byte, times 8, minus the first byte. A 2048-bit modulus has 257 content
                    // bytes with a leading 0x00, so (257 - 1) * 8 - 0 = 2048. A key whose inner
                    // value is not such a SEQUENCE keeps -1 and gets no size suffix.
                    keySize = (child.getDataLength() - 1) * 8 - child.data[0];
                }
            }
            if (keySize > -1) {
                // For example, this produces rsaEncryption(2048bits).
                result.append("(" + keySize + "bits)");
            }
            algorithm.append(result.toString());
            publicKey.append(keyStr);
        } catch (Exception e) {
            JpkiProgressDialog.getInstance().logWarning("JPKICertDecodeBasic::decodeSubjectPublicKeyInfo: e.getMessage():" + e.getMessage(), 3);
            JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeBasic::decodeSubjectPublicKeyInfo: Abnormal end");
            return -2;
        }

        JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeBasic::decodeSubjectPublicKeyInfo: end");
        return 0;
    }

    /**
     * Takes the first titled entry that begins with CN=. If its value has 15 or more characters,
     * the first 14 go to commonName and the 15th alone to commonNameSeries, and anything after the
     * 15th is dropped. A shorter value goes whole into commonName and leaves commonNameSeries
     * empty. With no CN entry, both buffers are left unchanged.
     */
    public static void decodeUserCertCommonName(Asn1Name dir, StringBuffer commonName, StringBuffer commonNameSeries) {
        JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeBasic::decodeUserCertCommonName: start");

        String cnStr = "";

        ArrayList<String> nameList = dir.getNameList();
        int i = 0;
        while (true) {
            if (i >= nameList.size()) {
                break;
            } else if (nameList.get(i).length() > 2 && nameList.get(i).substring(0, 3).equals("CN=")) {
                cnStr = nameList.get(i).substring(3);
                break;
            } else {
                ++i;
            }
        }

        if (cnStr.length() > 0) {
            if (cnStr.length() >= 15) {
                commonName.append(cnStr.substring(0, 14));
                commonNameSeries.append(cnStr.substring(14, 15));
            } else {
                commonName.append(cnStr);
            }
        }

        JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeBasic::decodeUserCertCommonName: end");
    }

    /**
     * Uses the same CN search as decodeUserCertCommonName but a fixed split: characters 0 to 13 go
     * to commonName and 14 to 22 to commonNameSeries. A CN value shorter than 23 characters makes
     * substring throw, and decodeBasicInfo turns that into -2.
     */
    public static void decodeUserCertCommonNameAuth(Asn1Name dir, StringBuffer commonName, StringBuffer commonNameSeries) {
        JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeBasic::decodeUserCertCommonNameAuth: start");

        String str = "";

        ArrayList<String> nameList = dir.getNameList();
        int i = 0;
        while (true) {
            if (i >= nameList.size()) {
                break;
            } else if (nameList.get(i).length() > 2 && nameList.get(i).substring(0, 3).equals("CN=")) {
                str = nameList.get(i).substring(3);
                break;
            } else {
                ++i;
            }
        }

        if (str.length() > 0) {
            commonName.append(str.substring(0, 14));
            commonNameSeries.append(str.substring(14, 23));
        }

        JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeBasic::decodeUserCertCommonNameAuth: end");
    }

    /**
     * Splits the first CN value three ways: characters 0 to 13 go to commonName, 14 to 18 to
     * commonNamePart1, and 19 to 27 to commonNameSeries. decodeBasicInfo stores the middle piece
     * in commonNameSign and the last in commonNameExt. The value needs at least 28 characters, or
     * substring throws.
     */
    public static void decodeUserCertCommonNameSign(Asn1Name dir, StringBuffer commonName, StringBuffer commonNamePart1, StringBuffer commonNameSeries) {
        JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeBasic::decodeUserCertCommonNameSign: start");

        String str = "";

        ArrayList<String> nameList = dir.getNameList();
        int i = 0;
        while (true) {
            if (i >= nameList.size()) {
                break;
            } else if (nameList.get(i).length() > 2 && nameList.get(i).substring(0, 3).equals("CN=")) {
                str = nameList.get(i).substring(3);
                break;
            } else {
                ++i;
            }
        }

        if (str.length() > 0) {
            commonName.append(str.substring(0, 14));
            commonNamePart1.append(str.substring(14, 19));
            commonNameSeries.append(str.substring(19, 28));
        }

        JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeBasic::decodeUserCertCommonNameSign: end");
    }

    /**
     * The version node is the explicit wrapper whose first child is the INTEGER, and a null or
     * empty wrapper gives an empty string. The INTEGER's data string is parsed as a decimal
     * number: "2" becomes V3, while 5 is shown as "5". Non-numeric text throws
     * NumberFormatException to the caller.
     */
    public static String decodeVersion(Asn1Node version) {
        JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeBasic::decodeVersion: start");

        String strVersion = "";
        if (version != null && version.getChildCount() > 0) {
            Asn1Node child = version.getChildAt(0);
            String versionStr = child.toDataString();

            JpkiProgressDialog.getInstance().logInfo("JPKICertDecodeBasic::decodeVersion: version:" + versionStr, 3);

            int version_i = Integer.valueOf(versionStr);
            if (VERSION_NAMES.indexOfKey(version_i) >= 0) {
                strVersion = (String) VERSION_NAMES.get(version_i);
            } else {
                strVersion = Integer.toString(version_i);
            }
        }

        JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeBasic::decodeVersion: end");
        return strVersion;
    }

    /**
     * Converts one Time node into two strings: validityFull gets the Gregorian date and time in
     * Tokyo time, and validityJp gets the date in the Japanese era. Returns -1 for an unsupported
     * tag, a too-short string or a year before 1868, -2 for any exception, and 0 otherwise. Both
     * buffers are appended to and never cleared.
     */
    public static int decodeValidity(Asn1Node node, StringBuffer validityJp, StringBuffer validityFull) {
        JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeBasic::decodeValidity: start");
        try {
            String timeStr = node.toDataString();
            String s = "";
            // UTCTime needs at least 12 characters (YYMMDDHHMMSS), and text past 13 characters is
            // cut, which keeps a trailing Z. The pattern reads the 12 digits and the ParsePosition
            // parse stops there, so the Z is not required. Two-digit years follow
            // SimpleDateFormat's sliding century window.
            if (node.getTagString().equals("UTCTIME")) {
                if (timeStr.length() < 12) {
                    JpkiProgressDialog.getInstance().logWarning("JPKICertDecodeBasic::decodeValidity: UTCTIME： character is not 12", 3);
                    JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeBasic::decodeValidity: Abnormal end");
                    return -1;
                }

                s = "yyMMddHHmmss";
                if (timeStr.length() > 13) {
                    timeStr = timeStr.substring(0, 13);
                }
            } else if (node.getTagString().equals("GENERALIZEDTIME")) {
                if (timeStr.length() < 14) {
                    JpkiProgressDialog.getInstance().logWarning("JPKICertDecodeBasic::decodeValidity: GENERALIZEDTIME： character is not 14", 3);
                    JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeBasic::decodeValidity: Abnormal end");
                    return -1;
                }

                // GeneralizedTime is handled the same way with a four-digit year: at least 14
                // characters, cut to 15.
                s = "yyyyMMddHHmmss";
                if (timeStr.length() > 15) {
                    timeStr = timeStr.substring(0, 15);
                }
            } else {
                JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeBasic::decodeValidity: Abnormal end");
                return -1;
            }

            SimpleDateFormat format = new SimpleDateFormat(s);
            // Certificate times are UTC, so parsing uses GMT; the calendar is then switched to
            // Asia/Tokyo so the fields read below are Japanese local time. Example: 230401200000Z
            // parses as 2023-04-01 20:00 GMT and reads back as 2023, April 2, 05:00:00.
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            // Text the pattern cannot read makes parse return null. setTime then throws, and the
            // catch returns -2.
            Date date = format.parse(timeStr, new ParsePosition(0));
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            calendar.setTime(date);
            calendar.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
            int year = calendar.get(Calendar.YEAR);
            // Calendar.MONTH is zero-based, hence the +1.
            int month = 1 + calendar.get(Calendar.MONTH);
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int min = calendar.get(Calendar.MINUTE);
            int second = calendar.get(Calendar.SECOND);
            // The era table below starts at Meiji, so earlier years are rejected instead of
            // getting a non-positive era year.
            if (year < 1868) {
                JpkiProgressDialog.getInstance().logWarning("JPKICertDecodeBasic::decodeValidity: Validity：date before[MEIJI]", 3);
                JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeBasic::decodeValidity: Abnormal end");
                return -1;
            }

            // Month, day and hour are unpadded while minute and second get a leading zero, giving
            // 2023年4月2日5時00分00秒 for the example above.
            validityFull.append(year);
            validityFull.append("年");
            validityFull.append(month);
            validityFull.append("月");
            validityFull.append(day);
            validityFull.append("日");
            validityFull.append(hour);
            validityFull.append("時");
            if (min < 10) validityFull.append("0");
            validityFull.append(min);
            validityFull.append("分");
            if (second < 10) validityFull.append("0");
            validityFull.append(second);
            validityFull.append("秒");
            JpkiProgressDialog.getInstance().logInfo("JPKICertDecodeBasic::decodeValidity: A.D. " + validityFull.toString(), 3);

            // Builds a yyyyMMdd number such as 20230402, so each era boundary is a single integer
            // comparison against the last day of the previous era.
            StringBuffer formattedMonth = new StringBuffer(Integer.toString(year));
            if (month < 10) formattedMonth.append("0");
            formattedMonth.append(month);
            if (day < 10) formattedMonth.append("0");
            formattedMonth.append(day);

            int formattedDate = Integer.parseInt(formattedMonth.toString());
            int formattedYear;
            // 20230402 passes every bound up to 20190430 and lands in Reiwa: 2023 - 2018 = 5,
            // giving 令和5年4月2日. Each offset is the Gregorian year just before that era's first
            // year.
            if (formattedDate <= 19120729) {
                formattedYear = year - 1867;
                validityJp.append("明治");
            } else if (formattedDate <= 19261224) {
                formattedYear = year - 1911;
                validityJp.append("大正");
            } else if (formattedDate <= 19890107) {
                formattedYear = year - 1925;
                validityJp.append("昭和");
            } else if (formattedDate <= 20190430) {
                formattedYear = year - 1988;
                validityJp.append("平成");
            } else {
                formattedYear = year - 2018;
                validityJp.append("令和");
            }

            // The first year of an era is written 元 instead of 1; for example, 2019-05-01 gives
            // 令和元年5月1日.
            if (formattedYear == 1) {
                validityJp.append("元");
            } else {
                validityJp.append(formattedYear);
            }
            validityJp.append("年");
            validityJp.append(month);
            validityJp.append("月");
            validityJp.append(day);
            validityJp.append("日");
            JpkiProgressDialog.getInstance().logInfo("JPKICertDecodeBasic::decodeValidity: Japanese calender : " + validityJp.toString(), 3);
        } catch (Exception e) {
            JpkiProgressDialog.getInstance().logWarning("JPKICertDecodeBasic::decodeValidity: e.getMessage():" + e.getMessage(), 3);
            JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeBasic::decodeValidity: Abnormal end");
            return -2;
        }

        JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeBasic::decodeValidity: end");
        return 0;
    }
}
