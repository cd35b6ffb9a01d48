/*
 * Wraps one card certificate. The constructor parses the bytes, rejects a certificate outside its
 * validity period at the server-supplied time, reads the certificate type and fills the holder
 * fields according to that type. Types 1 and 3 take trimmed address, birth date, gender and name
 * from the decoded basic data. Type 2 takes only the certificate serial number, and any other type
 * leaves all five fields null. The constructor then calls getPerfCode and logs a readable birth
 * date with the other values. The static tables map prefecture codes 1 to 47 to search strings and
 * display names, and the static sign method routes a challenge to one of two signing calls by
 * certificate type.
 */
package app.asn1;

import app.log.JpkiProgressDialog;
import app.pelvevo.online.TaggedHolder;
import app.smartcard.JpkiSmartCardUtils;
import app.ui.JpkiException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import keyset.JpkiUserCertBasicData;
import jp.go.pelvevo.mobile.R;

public final class JpkiCard
{
    /**
     * Indexed by prefecture code, and the code found by substring match here is also the index
     * into prefectureNames. getPerfCode scans only indices 1 through 47, so index 0 and the
     * trailing null at index 48 are never searched.
     */
    public static final String[] prefectureRomaji = {"", "hokkaido", "aomori-ken", "iwate-ken", "miyagi-ken", "akita-ken",
            "yamagata-ken", "fukushima-ken", "ibaraki-ken", "tochigi-ken", "gunma-ken", "saitama-ken", "chiba-ken",
            "tokyo-to", "kanagawa-ken", "niigata-ken", "toyama-ken", "ishikawa-ken", "fukui-ken", "yamanashi-ken",
            "nagano-ken", "gifu-ken", "shizuoka-ken", "aichi-ken", "mie-ken", "shiga-ken", "kyoto-fu", "osaka-fu",
            "hyogo-ken", "nara-ken", "wakayama-ken", "tottori-ken", "shimane-ken", "okayama-ken", "hiroshima-ken",
            "yamaguchi-ken", "tokushima-ken", "kagawa-ken", "ehime-ken", "kochi-ken", "fukuoka-ken", "saga-ken",
            "nagasaki-ken", "kumamoto-ken", "oita-ken", "miyazaki-ken", "kagoshima-ken", "okinawa-ken", null};
    /**
     * Parallel to prefectureRomaji, so the same code gives the display name. getPerfName2 returns
     * the index-0 string for any code outside 1 to 47, so the null at index 48 is never returned.
     */
    public static final String[] prefectureNames = {"\u4e0d\u660e", "\u5317\u6d77\u9053", "\u9752\u68ee\u770c", "\u5ca9\u624b\u770c",
            "\u5bae\u57ce\u770c", "\u79cb\u7530\u770c", "\u5c71\u5f62\u770c", "\u798f\u5cf6\u770c",
            "\u8328\u57ce\u770c", "\u6803\u6728\u770c", "\u7fa4\u99ac\u770c", "\u57fc\u7389\u770c",
            "\u5343\u8449\u770c", "\u6771\u4eac\u90fd", "\u795e\u5948\u5ddd\u770c", "\u65b0\u6f5f\u770c",
            "\u5bcc\u5c71\u770c", "\u77f3\u5ddd\u770c", "\u798f\u4e95\u770c", "\u5c71\u68a8\u770c",
            "\u9577\u91ce\u770c", "\u5c90\u961c\u770c", "\u9759\u5ca1\u770c", "\u611b\u77e5\u770c",
            "\u4e09\u91cd\u770c", "\u6ecb\u8cc0\u770c", "\u4eac\u90fd\u5e9c", "\u5927\u962a\u5e9c",
            "\u5175\u5eab\u770c", "\u5948\u826f\u770c", "\u548c\u6b4c\u5c71\u770c", "\u9ce5\u53d6\u770c",
            "\u5cf6\u6839\u770c", "\u5ca1\u5c71\u770c", "\u5e83\u5cf6\u770c", "\u5c71\u53e3\u770c",
            "\u5fb3\u5cf6\u770c", "\u9999\u5ddd\u770c", "\u611b\u5a9b\u770c", "\u9ad8\u77e5\u770c",
            "\u798f\u5ca1\u770c", "\u4f50\u8cc0\u770c", "\u9577\u5d0e\u770c", "\u718a\u672c\u770c",
            "\u5927\u5206\u770c", "\u5bae\u5d0e\u770c", "\u9e7f\u5150\u5cf6\u770c", "\u6c96\u7e04\u770c", null};
    public byte[] cardData = null;
    public final byte[] certBytes;
    public final X509Certificate certificate;
    /**
     * Read from a separate decoding of certBytes, not from the X509Certificate. It decides which
     * holder fields are filled, which text getPerfCode searches, and which key sign uses when a
     * caller passes it in.
     */
    public final int certType;
    /**
     * For types 1 and 3, address, dateOfBirth, gender and name are trimmed values and serialNumber
     * is empty. For type 2 the four holder fields are empty strings and serialNumber is set. For
     * any other type all five are null.
     */
    public final String address;
    public final String dateOfBirth;
    public final String gender;
    public final String name;
    public final String serialNumber;

    /**
     * Every final field must be definitely assigned, which is why each branch of the type check
     * below assigns all five holder fields, even when they carry no data.
     */
    public JpkiCard(final byte[] certBytes) throws JpkiException {
        JpkiProgressDialog.getInstance().logVerbose("JPKICard::JPKICard: start");
        this.certBytes = certBytes;
        this.certificate = JpkiSmartCardUtils.parseCertificate(certBytes);
        // The check time comes from the online server's date rather than directly from the
        // system clock.
        final Date now = TaggedHolder.getInstance().fetchServerDate();
        try {
            // checkValidity throws one of two exceptions. Each is wrapped in a JpkiException with
            // its own first and third arguments, so expired and not-yet-valid certificates carry
            // distinct codes.
            this.certificate.checkValidity(now);
        } catch (CertificateExpiredException e) {
            throw new JpkiException(82, 118, 1, e);
        } catch (CertificateNotYetValidException e) {
            throw new JpkiException(83, 118, 2, e);
        }
        JpkiProgressDialog.getInstance().logVerbose("UserCertService::getCardCertType: start");
        // Only basicInfo.certType of the decoded result is kept; the holder data for types 1 and 3
        // is decoded again just below.
        final int type = android.support.v4.media.session.a_2.decodeCert(certBytes).basicInfo.certType;
        JpkiProgressDialog.getInstance().logInfo("UserCertService::getCardCertType: certType" + type, 3);
        JpkiProgressDialog.getInstance().logVerbose("UserCertService::getCardCertType: end");
        this.certType = type;
        if (this.certType == 1 || this.certType == 3) {
            JpkiProgressDialog.getInstance().logInfo("call UserCertService.getBasicData()", 3);
            final JpkiUserCertBasicData basicData = android.support.v4.media.session.a_2.getBasicData(certBytes);
            JpkiProgressDialog.getInstance().logInfo("call JPKIUserCertBasicData.getAddress()", 3);
            this.address = basicData.getAddress().trim();
            JpkiProgressDialog.getInstance().logInfo("call JPKIUserCertBasicData.getDateOfBirth()", 3);
            this.dateOfBirth = basicData.getDateOfBirth().trim();
            JpkiProgressDialog.getInstance().logInfo("call JPKIUserCertBasicData.getGender()", 3);
            this.gender = basicData.getGender().trim();
            JpkiProgressDialog.getInstance().logInfo("call JPKIUserCertBasicData.getName()", 3);
            this.name = basicData.getName().trim();
            this.serialNumber = "";
        }
        else if (this.certType == 2) {
            this.address = "";
            this.dateOfBirth = "";
            this.gender = "";
            this.name = "";
            // BigInteger.toString renders the serial in base 10.
            this.serialNumber = this.certificate.getSerialNumber().toString();
        }
        else {
            // other certificate types carry no holder data
            this.address = null;
            this.dateOfBirth = null;
            this.gender = null;
            this.name = null;
            this.serialNumber = null;
        }
        // This call must stay after the type branches, because getPerfCode reads certType,
        // certBytes and certificate, and all of them are assigned above. The code is used here
        // only for logging, together with its name.
        final int perfCode = this.getPerfCode();
        JpkiProgressDialog.getInstance().logInfo("code=" + perfCode + ", perf name=" + getPerfName2(perfCode), 3);
        JpkiProgressDialog.getInstance().logInfo("name =" + this.name, 3);
        JpkiProgressDialog.getInstance().logVerbose("JPKICard::getBirth: start");
        String birth = "";
        final String birthData = this.dateOfBirth;
        // Only a nine-character value that is not all zeros is formatted. Type 2's empty string
        // and other types' null fall to the else branch and log an empty result. A non-digit in
        // the first five characters makes Integer.parseInt throw NumberFormatException out of the
        // constructor.
        if (birthData != null && birthData.length() == 9 && !birthData.equals("000000000")) {
            // era digit, four-digit year, two-digit month, two-digit day
            final int era = Integer.parseInt(birthData.substring(0, 1));
            // Characters 1 to 4 hold a Western year, which is converted below to a year within the
            // era. For example, 319640101 has era 3 and year 1964, which gives era year 39.
            int year = Integer.parseInt(birthData.substring(1, 5));
            // Used in place of the number when the era year works out to 1. For 419890108, 1989
            // minus 1988 is 1, so this marker is written instead of the digit.
            final String firstYear = "\u5143";
            // 1 = Meiji, 2 = Taisho, 3 = Showa, 4 = Heisei, otherwise Western calendar
            if (era == 1) {
                // Each offset is the Western year just before the era's first year, so the era's
                // first year maps to 1.
                year -= 1867;
                birth = "\u660e\u6cbb" + (year != 1 ? "" + year : firstYear) + "\u5e74";
            }
            else if (era == 2) {
                year -= 1911;
                birth = "\u5927\u6b63" + (year != 1 ? "" + year : firstYear) + "\u5e74";
            }
            else if (era == 3) {
                year -= 1925;
                birth = "\u662d\u548c" + (year != 1 ? "" + year : firstYear) + "\u5e74";
            }
            else if (era == 4) {
                year -= 1988;
                birth = "\u5e73\u6210" + (year != 1 ? "" + year : firstYear) + "\u5e74";
            }
            else {
                // Any era digit other than 1 to 4, including 0, keeps the four-digit Western year
                // unchanged after its own prefix.
                birth = "\u897f\u66a6" + year + "\u5e74";
            }
            final String month = birthData.substring(5, 7);
            // A month of 00 adds nothing. The codes A1 to A4 append fixed words instead of a
            // number. Otherwise a leading zero is dropped, so 01 becomes 1, before the month
            // suffix is added.
            if (!month.equals("00")) {
                if (month.equals("A1")) {
                    birth = birth + "\u6625";
                }
                else if (month.equals("A2")) {
                    birth = birth + "\u590f";
                }
                else if (month.equals("A3")) {
                    birth = birth + "\u79cb";
                }
                else if (month.equals("A4")) {
                    birth = birth + "\u51ac";
                }
                else if (month.substring(0, 1).equals("0")) {
                    birth = birth + month.substring(1, 2) + "\u6708";
                }
                else {
                    birth = birth + month + "\u6708";
                }
            }
            final String day = birthData.substring(7, 9);
            // The day follows the same scheme, with A1 to A3 as its special codes. For 319640101
            // the result is the era-3 prefix, 39 and the year suffix, then 1 with the month suffix
            // and 1 with the day suffix.
            if (!day.equals("00")) {
                if (day.equals("A1")) {
                    birth = birth + "\u4e0a\u65ec";
                }
                else if (day.equals("A2")) {
                    birth = birth + "\u4e2d\u65ec";
                }
                else if (day.equals("A3")) {
                    birth = birth + "\u4e0b\u65ec";
                }
                else if (day.substring(0, 1).equals("0")) {
                    birth = birth + day.substring(1, 2) + "\u65e5";
                }
                else {
                    birth = birth + day + "\u65e5";
                }
            }
            JpkiProgressDialog.getInstance().logInfo("JPKICard::getBirth: return =" + birth, 3);
            JpkiProgressDialog.getInstance().logVerbose("JPKICard::getBirth: end");
        }
        else {
            JpkiProgressDialog.getInstance().logInfo("JPKICard::getBirth: return = ", 3);
        }
        JpkiProgressDialog.getInstance().logInfo("date of birth=" + birth, 3);
        JpkiProgressDialog.getInstance().logInfo("JPKICard::getBirthData: return = " + this.dateOfBirth, 3);
        JpkiProgressDialog.getInstance().logInfo("data of birth data=" + this.dateOfBirth, 3);
        // getGender maps the raw code to a display string; the next line logs the raw code itself.
        JpkiProgressDialog.getInstance().logInfo("gender=" + this.getGender(), 3);
        JpkiProgressDialog.getInstance().logInfo("gender data=" + this.gender, 3);
        JpkiProgressDialog.getInstance().logInfo("address=" + this.address, 3);
        JpkiProgressDialog.getInstance().logInfo("name=" + this.name, 3);
        JpkiProgressDialog.getInstance().logInfo("serial number=" + this.serialNumber, 3);
        JpkiProgressDialog.getInstance().logVerbose("JPKICard::JPKICard: end");
    }

    /**
     * Returns the display name for codes 1 to 47. Any other value, including the 0 that
     * getPerfCode returns when nothing matches, gives the index-0 string.
     */
    public static String getPerfName2(int code) {
        JpkiProgressDialog.getInstance().logVerbose("JPKICard::getPerfName: start");
        if (code < 1 || code > 47) {
            JpkiProgressDialog.getInstance().logInfo("JPKICard::getPerfName: return \u4e0d\u660e", 3);
            return "\u4e0d\u660e";
        }
        JpkiProgressDialog.getInstance().logInfo("JPKICard getPerfName(int cod) return =" + JpkiCard.prefectureNames[code], 3);
        JpkiProgressDialog.getInstance().logVerbose("JPKICard::getPerfName: end");
        return JpkiCard.prefectureNames[code];
    }
    
    /**
     * Type 2 (authentication) signs with the authentication key through authSignByDigest and type
     * 3 (signing) with the signing key through signByDigest. Both digest the challenge with the
     * same constant. Every other type returns null.
     */
    public static byte[] sign(final int certType, final byte[] byChallenge) throws app.ui.JpkiException {
        JpkiProgressDialog.getInstance().logVerbose("JPKICard::sign: start");
        byte[] byteSignature = null;
        if (certType != 2) {
            if (certType == 3) {
                // The challenge is digested first, and only that digest is passed to the signing
                // call; the authentication branch below does the same.
                byteSignature = jpki.util.JpkiUtil.signByDigest(32780, jpki.util.JpkiUtil.getDigestWithOid(32780, byChallenge));
            }
        }
        else {
            byteSignature = jpki.util.JpkiUtil.authSignByDigest(32780, jpki.util.JpkiUtil.getDigestWithOid(32780, byChallenge));
        }
        JpkiProgressDialog.getInstance().logVerbose("JPKICard::sign: end");
        return byteSignature;
    }
    
    /**
     * Maps the raw code 1 or 2 to one of two fixed strings. Anything else gives the same string as
     * prefectureNames[0], including the empty string for type 2 and null for other types; null is
     * safe here because equals is called on the literal.
     */
    public final String getGender() {
        JpkiProgressDialog.getInstance().logVerbose("JPKICard::getGender: start");
        final String gender = this.gender;
        if ("1".equals(gender)) {
            JpkiProgressDialog.getInstance().logInfo("JPKICard::getGender: return = \u7537", 3);
            return "\u7537";
        }
        if ("2".equals(gender)) {
            JpkiProgressDialog.getInstance().logInfo("JPKICard::getGender: return = \u5973", 3);
            return "\u5973";
        }
        JpkiProgressDialog.getInstance().logInfo("JPKICard::getGender: return = \u4e0d\u660e", 3);
        JpkiProgressDialog.getInstance().logVerbose("JPKICard::getGender: end");
        return "\u4e0d\u660e";
    }
    
    /**
     * Lower-cases one search text, tests each prefectureRomaji entry against it in order, and
     * returns the first index that occurs. Types 2 and 3 search the CRL distribution points item
     * of the decoded detail view, and type 1 searches the issuer DN. Any other type searches an
     * empty string, so no name can occur and the result is 0.
     */
    public final int getPerfCode() throws app.ui.JpkiException {
        JpkiProgressDialog.getInstance().logVerbose("JPKICard::getPerfCode: start");
        String str_common = "";
        if (this.certType == 2 || this.certType == 3) {
            JpkiProgressDialog.getInstance().logVerbose("UserCertService::getCRLDistributionpoints: start");
            final ArrayList<CertDetailItem> certDetailList = android.support.v4.media.session.a_2.decodeCert(this.certBytes).getDetailViewInfo().items;
            String str_1 = "";
            for (int i = 0; i < certDetailList.size(); ++i) {
                // Items are matched by itemCode against the string resource id for CRL
                // distribution points, and only the first match is used. If no item matches, the
                // search text stays empty and the result is 0.
                if (R.string.cert_view_crl_distribution_points == certDetailList.get(i).itemCode) {
                    str_1 = certDetailList.get(i).itemName;
                    break;
                }
            }
            JpkiProgressDialog.getInstance().logInfo("UserCertService::getCRLDistributionpoints: crlDistributionPointsStr" + str_1, 3);
            JpkiProgressDialog.getInstance().logVerbose("UserCertService::getCRLDistributionpoints: end");
            str_common = str_1.toLowerCase();
        }
        else if (this.certType == 1) {
            str_common = this.certificate.getIssuerDN().toString().toLowerCase();
        }
        // The loop stops at 47, so the null at index 48 is never passed to indexOf. When several
        // names occur, the lowest code wins. For example, text containing tokyo-to returns 13
        // unless an entry with a lower index also occurs.
        for (int i = 1; i <= 47; ++i) {
            if (str_common.indexOf(JpkiCard.prefectureRomaji[i]) >= 0) {
                JpkiProgressDialog.getInstance().logInfo("JPKICard::getPerfCode: return = " + i, 3);
                JpkiProgressDialog.getInstance().logVerbose("JPKICard::getPerfCode: end");
                return i;
            }
        }
        JpkiProgressDialog.getInstance().logInfo("JPKICard::getPerfCode: return = 0", 3);
        JpkiProgressDialog.getInstance().logVerbose("JPKICard::getPerfCode: end");
        return 0;
    }
}
