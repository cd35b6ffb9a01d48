package android.support.v4.media.session;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import app.asn1.Asn1Node;
import app.asn1.CertDecoder;
import app.log.JpkiProgressDialog;
import app.ui.JpkiBaseActivity;
import app.ui.JpkiException;
import jp.go.pelvevo.mobile.utility.R;

/**
 * The obfuscator's holder of the app's own static helpers, under the name the callers use. The
 * certificate decoding helpers are JPKICertDecodeCommon's and UserCertService.decodeCert's, in the
 * call forms of the current code.
 */
public final class a_2 {

    /**
     * Appends a comma only when the builder already holds text (JPKICertDecodeCommon.appendComma).
     */
    public static void b(StringBuffer builder) {
        JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeCommon::appendComma: start");
        if (builder.length() > 0) {
            builder.append(",");
        }
        JpkiProgressDialog.getInstance().logInfo("JPKICertDecodeCommon::appendComma: str :" + builder.toString(), 3);
        JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeCommon::appendComma: end");
    }

    /**
     * Appends the platform line separator only after existing text (JPKICertDecodeCommon.appendYenN).
     */
    public static void c(StringBuffer builder) {
        JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeCommon::appendYenN: start");
        if (builder.length() > 0) {
            builder.append(System.getProperty("line.separator"));
        }
        JpkiProgressDialog.getInstance().logInfo("JPKICertDecodeCommon::appendYenN: str :" + builder.toString(), 3);
        JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeCommon::appendYenN: end");
    }

    /**
     * Adds one display line; an empty line adds nothing (JPKICertDecodeCommon.addViewStrInfo).
     */
    public static void a(StringBuffer builder, String strView) {
        JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeCommon::addViewStrInfo: start");
        JpkiProgressDialog.getInstance().logInfo("JPKICertDecodeCommon::addViewStrInfo: strView :" + strView, 3);
        if (strView.length() > 0) {
            c(builder);
            builder.append(strView);
        }
        JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeCommon::addViewStrInfo: end");
    }

    /**
     * Gender code 1, 2 or 3 as its text; any other value is returned unchanged
     * (JPKICertDecodeCommon.getStrGender).
     */
    public static String I(String strGender) {
        JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeCommon::getStrGender: start");
        String strRtn = strGender;
        if (strGender.equals("1")) {
            strRtn = "男";
        } else if (strGender.equals("2")) {
            strRtn = "女";
        } else if (strGender.equals("3")) {
            strRtn = "不明";
        }
        JpkiProgressDialog.getInstance().logInfo("JPKICertDecodeCommon::getStrGender: strRtn :" + strRtn, 3);
        JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeCommon::getStrGender: end");
        return strRtn;
    }

    /**
     * Birth date "EYYYYMMDD" (era digit, western year, month, day) as era text, e.g. "319640101"
     * gives 昭和39年1月1日; months A1-A4 are seasons and days A1-A3 are parts of the month
     * (JPKICertDecodeCommon.getStrDateOfBirth). Any other length gives "".
     */
    public static String H(String strDateOfBirth) {
        JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeCommon::getStrDateOfBirth: start");
        StringBuffer strBuf = new StringBuffer("");
        if (strDateOfBirth.length() != 9) {
            JpkiProgressDialog.getInstance().logWarning("error at DateOfBirth is not 9 characters", 3);
            JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeCommon::getStrDateOfBirth: Abnormal end");
            return strBuf.toString();
        }
        String str = strDateOfBirth.substring(0, 1);
        int nYear = getIntegerValue(strDateOfBirth.substring(1, 5));
        if (str.equals("1")) {
            strBuf.append("明治");
            nYear = nYear - 1867;
        } else if (str.equals("2")) {
            strBuf.append("大正");
            nYear = nYear - 1911;
        } else if (str.equals("3")) {
            strBuf.append("昭和");
            nYear = nYear - 1925;
        } else if (str.equals("4")) {
            strBuf.append("平成");
            nYear = nYear - 1988;
        } else if (str.equals("5")) {
            strBuf.append("令和");
            nYear = nYear - 2018;
        } else {
            JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeCommon::getStrDateOfBirth: end");
            return strBuf.toString();
        }
        if (nYear == 1) {
            strBuf.append("元");
        } else {
            strBuf.append(nYear);
        }
        strBuf.append("年");

        str = strDateOfBirth.substring(5, 7);
        if (str.equals("A1")) {
            strBuf.append("春");
        } else if (str.equals("A2")) {
            strBuf.append("夏");
        } else if (str.equals("A3")) {
            strBuf.append("秋");
        } else if (str.equals("A4")) {
            strBuf.append("冬");
        } else {
            int nMonth = getIntegerValue(str);
            if (nMonth <= 0) {
                JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeCommon::getStrDateOfBirth: end");
                return strBuf.toString();
            }
            strBuf.append(nMonth);
            strBuf.append("月");
        }

        str = strDateOfBirth.substring(7);
        if (str.equals("A1")) {
            strBuf.append("上旬");
        } else if (str.equals("A2")) {
            strBuf.append("中旬");
        } else if (str.equals("A3")) {
            strBuf.append("下旬");
        } else {
            int nDay = getIntegerValue(str);
            if (nDay <= 0) {
                JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeCommon::getStrDateOfBirth: end");
                return strBuf.toString();
            }
            strBuf.append(nDay);
            strBuf.append("日");
        }
        JpkiProgressDialog.getInstance().logInfo("JPKICertDecodeCommon::getStrDateOfBirth: strRtn:" + strBuf.toString(), 3);
        JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeCommon::getStrDateOfBirth: end");
        return strBuf.toString();
    }

    /**
     * A number, or 0 when the text is not one (JPKICertDecodeCommon.getIntegerValue).
     */
    private static int getIntegerValue(String strNum) {
        try {
            return Integer.parseInt(strNum);
        } catch (Exception e) {
            JpkiProgressDialog.getInstance().logWarning("JPKICertDecodeCommon::getIntegerValue: e.getMessage():" + e.getMessage(), 3);
            return 0;
        }
    }

    /**
     * The first nMaxLen characters when the text is at least that long, otherwise the text itself
     * (JPKICertDecodeCommon.cutString with offset 0).
     */
    public static String r(String str, int nMaxLen) {
        JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeCommon::cutString: start");
        String strRtn = str;
        if (nMaxLen >= 0 && nMaxLen - 1 < str.length()) {
            strRtn = str.substring(0, nMaxLen);
        }
        JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeCommon::cutString: end");
        return strRtn;
    }

    /**
     * The characters of strName whose flag in strAlt is '1', as 「x」…は代替文字です。, or "" when none
     * is flagged (JPKICertDecodeCommon.getAlternativeName).
     */
    public static String A(int nMaxLen, String strAlt, String strName) {
        JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeCommon::getAlternativeName: start");
        int nLen = strAlt.length();
        if (nLen > nMaxLen) {
            nLen = nMaxLen;
        }
        StringBuffer strBuf = new StringBuffer("");
        for (int i = 0; i < nLen; i++) {
            if (i >= strName.length()) {
                break;
            }
            if (strAlt.charAt(i) == '1') {
                strBuf.append("「" + strName.substring(i, i + 1) + "」");
            }
        }
        if (strBuf.length() > 0) {
            strBuf.append("は代替文字です。");
        }
        JpkiProgressDialog.getInstance().logInfo("JPKICertDecodeCommon::getAlternativeName: strRtn:" + strBuf.toString(), 3);
        JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeCommon::getAlternativeName: end");
        return strBuf.toString();
    }

    /**
     * The digest of the whole data as uppercase hex, or "" when the algorithm is missing
     * (JPKICertDecodeCommon.makeFingerPrint).
     */
    public static String P(String strAlgo, byte[] data) {
        JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeCommon::makeFingerPrint: start");
        try {
            MessageDigest messageDigest = MessageDigest.getInstance(strAlgo);
            messageDigest.update(data);
            String strDigest = Asn1Node.byteArrayToHexString(messageDigest.digest());
            JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeCommon::makeFingerPrint: end");
            return strDigest;
        } catch (NoSuchAlgorithmException e) {
            JpkiProgressDialog.getInstance().logWarning("JPKICertDecodeCommon::makeFingerPrint: e.getMessage() :" + e.getMessage(), 3);
        }
        JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeCommon::makeFingerPrint: end");
        return "";
    }

    /**
     * BIT STRING content (unused-bit count, then data) as hex with the unused bits cleared
     * (JPKICertDecodeCommon.getBitStringHexValue).
     */
    public static String C(byte[] bBitString) {
        JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeCommon::getBitStringHexValue: start");
        if (bBitString.length <= 1 || bBitString[0] < 0 || bBitString[0] > 7) {
            JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeCommon::getBitStringHexValue: end");
            return "";
        }
        byte[] bNewBitString = new byte[bBitString.length - 1];
        System.arraycopy(bBitString, 1, bNewBitString, 0, bBitString.length - 1);
        bNewBitString[bNewBitString.length - 1] &= (byte) (0xFF << bBitString[0]);
        String strRtn = Asn1Node.byteArrayToHexString(bNewBitString);
        JpkiProgressDialog.getInstance().logVerbose("JPKICertDecodeCommon::getBitStringHexValue: end");
        return strRtn;
    }

    /**
     * Decodes a certificate; a negative result of decodeCertFile throws (UserCertService.decodeCert).
     */
    public static CertDecoder t(byte[] cert) throws JpkiException {
        JpkiProgressDialog.getInstance().logVerbose("UserCertService::decodeCert: start");
        CertDecoder certDecode = new CertDecoder();
        if (certDecode.decodeCertFile(cert) < 0) {
            // 証明書の解析に失敗しました
            throw new JpkiException(50, 81, 5,
                    JpkiBaseActivity.currentActivity.getResources().getString(R.string.exception_failed_decode_cert));
        }
        JpkiProgressDialog.getInstance().logVerbose("UserCertService::decodeCert: end");
        return certDecode;
    }

    /**
     * Base64 text on one line, as the portal page takes it between quotes.
     */
    public static String i0(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
