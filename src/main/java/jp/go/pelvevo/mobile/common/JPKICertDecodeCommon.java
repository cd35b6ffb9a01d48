/*
 * Static helpers that turn decoded certificate fields into display text and fingerprints. The
 * append helpers build a StringBuffer of entries. They add a comma or the platform line separator
 * only once the buffer already holds text, so the first entry never gets a leading separator, and
 * addViewStrInfo builds on appendYenN. getStrGender, getStrDateOfBirth and getAlternativeName map
 * coded fields to Japanese labels; getStrDateOfBirth relies on getIntegerValue returning 0 on
 * failure to stop early. makeFingerPrint and getBitStringHexValue produce hex strings through
 * JPKIASN1.byteArrayToHexString, and no state is kept between calls.
 */
package jp.go.pelvevo.mobile.common;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import jp.go.pelvevo.mobile.utility.JPKILog;

/**
 * 証明書のデコード共通クラス
 */
public class JPKICertDecodeCommon {

    /**
     * @name 定数
     * @{
     */
    /**
     * MD5
     */
    public static final String JPKI_CERT_FINGERPRINT_MD5     = "MD5";
    /**
     * SHA-1
     */
    public static final String JPKI_CERT_FINGERPRINT_SHA1    = "SHA-1";
    /**
     * SHA-256
     */
    public static final String JPKI_CERT_FINGERPRINT_SHA_256 = "SHA-256";
    /**
     * フィンガープリント文字数(SHA-256)
     */
    public static final int    JPKI_CERT_FINGERPRINT_STRINGLEN_SHA_256 = 64;
    /**
     * @}
     */

    /**
     * @name プライベート関数
     * @{
     */
    /**
     * コンストラクタ
     */
    private JPKICertDecodeCommon() {
        // The constructor is private and only logs start and end, so the class is used purely
        // through its static members.
        JPKILog.getInstance().outputMethodInfo("JPKICertDecodeCommon::JPKICertDecodeCommon: start");
        JPKILog.getInstance().outputMethodInfo("JPKICertDecodeCommon::JPKICertDecodeCommon: end");

    }
    /**
     * @}
     */

    /**
     *
     * @param builder 【入出力】連結先文字列
     */
    public static void appendComma(StringBuffer builder) {
        JPKILog.getInstance().outputMethodInfo("JPKICertDecodeCommon::appendComma: start");
        // The comma goes only between entries: an empty buffer stays empty, so a caller appending
        // "a" then "b" after this call gets "a,b" rather than ",a,b".
        if(builder.length() > 0) {
            builder.append(",");
        }
        JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                "JPKICertDecodeCommon::appendComma: str :"+builder.toString());
        JPKILog.getInstance().outputMethodInfo("JPKICertDecodeCommon::appendComma: end");
    }

    /**
     * @param builder 【入出力】連結先文字列
     */
    public static void appendYenN(StringBuffer builder) {
        JPKILog.getInstance().outputMethodInfo("JPKICertDecodeCommon::appendYenN: start");
        if(builder.length() > 0) {
            // Uses the platform line separator rather than a fixed character, so line endings
            // follow the runtime; it is skipped on an empty buffer for the same reason as in
            // appendComma.
            builder.append(System.getProperty("line.separator"));
        }
        JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                "JPKICertDecodeCommon::appendYenN: str :"+builder.toString());
        JPKILog.getInstance().outputMethodInfo("JPKICertDecodeCommon::appendYenN: end");
    }

    /**
     * @param builder  【入出力】連結先文字列
     * @param strView  表示文字列
     */
    public static void addViewStrInfo(StringBuffer builder, String strView) {

        JPKILog.getInstance().outputMethodInfo("JPKICertDecodeCommon::addViewStrInfo: start");
        JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                "JPKICertDecodeCommon::addViewStrInfo: strView :"+strView);
        JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                "JPKICertDecodeCommon::addViewStrInfo: strView.length():"+strView.length());
        JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                "JPKICertDecodeCommon::addViewStrInfo: strDetail :"+builder.toString());

        // An empty strView adds nothing, not even a separator. Otherwise the text goes on a new
        // line, or starts the buffer if it was empty; for example, buffer "A" and strView "B" give
        // "A", a line separator, then "B". A null strView throws NullPointerException already at
        // the length log above.
        if(strView.length() > 0) {
            JPKICertDecodeCommon.appendYenN(builder);
            builder.append(strView);

        }
        JPKILog.getInstance().outputMethodInfo("JPKICertDecodeCommon::addViewStrInfo: end");
    }

    /**
     * 性別を取得する
     *
     * @param strGender 性別
     */
    public static String getStrGender(String strGender) {
        JPKILog.getInstance().outputMethodInfo("JPKICertDecodeCommon::getStrGender: start");

        JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                "JPKICertDecodeCommon::getStrGender: strGender :"+strGender);

        // Codes other than 1, 2 and 3 pass through unchanged, so an unknown code is shown as it
        // is; a null argument throws NullPointerException at the first equals call.
        String strRtn = strGender;

        if(strGender.equals("1")) {
            strRtn = "男";
        } else if(strGender.equals("2")) {
            strRtn = "女";
        } else if(strGender.equals("3")) {
            strRtn = "不明";
        }

        JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                "JPKICertDecodeCommon::getStrGender: strRtn :"+strRtn);

        JPKILog.getInstance().outputMethodInfo("JPKICertDecodeCommon::getStrGender: end");
        return strRtn;
    }

    /**
     * 生年月日を取得する
     *
     * @param strDateOfBirth 生年月日
     */
    public static String getStrDateOfBirth(String strDateOfBirth) {
        JPKILog.getInstance().outputMethodInfo("JPKICertDecodeCommon::getStrDateOfBirth: start");
        JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                "JPKICertDecodeCommon::getStrDateOfBirth: strDateOfBirth :"+strDateOfBirth);

        // Expects nine characters: one era digit, a four-digit Western year, a two-character month
        // and a two-character day, giving an era date such as "319850101" becoming 昭和60年1月1日. Each
        // early exit returns whatever has been built so far, and a wrong length returns the empty
        // string.
        StringBuffer strBuf = new StringBuffer("");

        //形式のチェック(9文字ではない)
        if(strDateOfBirth.length() != 9) {

            //制御ログ:WARNINGレベル出力
            JPKILog.getInstance().outputWarning(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                    "error at DateOfBirth is not 9 characters");

            //処理終了ログ：INFOレベル出力
            JPKILog.getInstance().outputMethodInfo(
                    "JPKICertDecodeCommon::getStrDateOfBirth: Abnormal end");

            return strBuf.toString();
        }

        String str;

        //年の取得
        str = strDateOfBirth.substring(0, 1);
        // A non-numeric year becomes 0 from getIntegerValue and is not rejected, so the era offset
        // below is then subtracted from 0.
        int nYear = JPKICertDecodeCommon.getIntegerValue(strDateOfBirth.substring(1, 5));

        JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                "JPKICertDecodeCommon::getStrDateOfBirth: str:"+str);

        // Each era digit subtracts the Western year just before that era's first year, so its
        // first year comes out as 1; for example, era 4 with year 1989 gives 1989 - 1988 = 1,
        // printed as 元. The year is used as given for whichever era digit is present.
        if(str.equals("1")) {
            strBuf.append("明治");
            nYear = nYear - 1867;
        }
        else if(str.equals("2")) {
            strBuf.append("大正");
            nYear = nYear - 1911;
        }
        else if(str.equals("3")) {
            strBuf.append("昭和");
            nYear = nYear - 1925;
        }
        else if(str.equals("4")) {
            strBuf.append("平成");
            nYear = nYear - 1988;
        }
        // "5"のみ
        else if(str.equals("5")){
            strBuf.append("令和");
            nYear = nYear - 2018;

        }else{
            // An era digit outside 1 to 5 returns the still-empty buffer, so the caller gets ""
            // just as for a wrong length.
            JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                    "JPKICertDecodeCommon::getStrDateOfBirth: strRtn:"+strBuf.toString());

            JPKILog.getInstance().outputMethodInfo("JPKICertDecodeCommon::getStrDateOfBirth: end");
            return strBuf.toString();
        }

        JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                "JPKICertDecodeCommon::getStrDateOfBirth: nYear:"+nYear);

        // Year 1 of an era is written as 元 instead of the digit.
        if(nYear == 1) {
            strBuf.append("元");
        } else {
            strBuf.append(nYear);
        }
        strBuf.append("年");

        //月の取得
        str = strDateOfBirth.substring(5, 7);

        JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                "JPKICertDecodeCommon::getStrDateOfBirth: str:"+str);

        // Month codes A1 to A4 stand for a season instead of a numeric month, and they add no 月
        // suffix.
        if(str.equals("A1")) {
            strBuf.append("春");
        } else if(str.equals("A2")) {
            strBuf.append("夏");
        } else if(str.equals("A3")) {
            strBuf.append("秋");
        } else if(str.equals("A4")){
            strBuf.append("冬");
        } else {
            // The int conversion drops leading zeros, so "01" becomes 1月; values above 12 are
            // appended as they are. A value that fails to parse gives 0 and, like any value of 0
            // or below, ends the method with only era and year, for example 昭和60年.
            int nMonth = JPKICertDecodeCommon.getIntegerValue(str);

            JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                    "JPKICertDecodeCommon::getStrDateOfBirth: nMonth:"+nMonth);

            if(nMonth <= 0) {
                JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                        "JPKICertDecodeCommon::getStrDateOfBirth: strRtn:"+strBuf.toString());

                JPKILog.getInstance().outputMethodInfo("JPKICertDecodeCommon::getStrDateOfBirth: end");
                return strBuf.toString();
            }
            strBuf.append(nMonth);

            strBuf.append("月");
        }

        //日の取得
        str = strDateOfBirth.substring(7);
        JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                "JPKICertDecodeCommon::getStrDateOfBirth: str:"+str);

        // The day field is everything from index 7, which the length check limits to two
        // characters; A1 to A3 give a third of the month (上旬, 中旬, 下旬) instead of a day number.
        if(str.equals("A1")) {
            strBuf.append("上旬");
        }
        else if(str.equals("A2")) {
            strBuf.append("中旬");
        }
        else if(str.equals("A3")) {
            strBuf.append("下旬");
        }
        else {
            int nDay = JPKICertDecodeCommon.getIntegerValue(str);
            JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                    "JPKICertDecodeCommon::getStrDateOfBirth: nDay:"+nDay);
            // As with the month, a day that parses to 0 or below stops here, returning era, year
            // and month without a day, for example 昭和60年1月.
            if(nDay <= 0) {
                JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                        "JPKICertDecodeCommon::getStrDateOfBirth: strRtn:"+strBuf.toString());

                JPKILog.getInstance().outputMethodInfo("JPKICertDecodeCommon::getStrDateOfBirth: end");
                return strBuf.toString();
            }
            strBuf.append(nDay);

            strBuf.append("日");
        }
        JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                "JPKICertDecodeCommon::getStrDateOfBirth: strRtn:"+strBuf.toString());

        JPKILog.getInstance().outputMethodInfo("JPKICertDecodeCommon::getStrDateOfBirth: end");

        return strBuf.toString();
    }

    /**
     * 数値に変換する
     *
     * @param strNum 数値の文字列
     */
    public static int getIntegerValue(String strNum) {
        JPKILog.getInstance().outputMethodInfo("JPKICertDecodeCommon::getIntegerValue: start");
        int nRtn;

        JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                "JPKICertDecodeCommon::getIntegerValue: strNum :"+strNum);

        // Any parse failure, including null, empty or non-digit text and values outside the int
        // range, yields 0, so callers cannot tell "0" from bad input; getStrDateOfBirth treats 0
        // as invalid. A leading sign is accepted, so "-5" gives -5.
        try {
            nRtn = Integer.parseInt(strNum);
        } catch (Exception e) {

            JPKILog.getInstance().outputWarning(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                    "JPKICertDecodeCommon::getIntegerValue: e.getMessage():"+e.getMessage());

            JPKILog.getInstance().outputMethodInfo("JPKICertDecodeCommon::getIntegerValue: Abnormal end");
            return 0;
        }
        JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                "JPKICertDecodeCommon::getIntegerValue: nRtn :"+nRtn);

        JPKILog.getInstance().outputMethodInfo("JPKICertDecodeCommon::getIntegerValue: end");
        return nRtn;
    }

    /**
     * 指定文字数で切り取った文字列を取得する
     *
     * @param str 文字列
     * @param nOffset 開始位置
     * @param nMaxLen 文字数
     */
    public static String cutString(String str, int nOffset, int nMaxLen) {
        JPKILog.getInstance().outputMethodInfo("JPKICertDecodeCommon::cutString: start");
        JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                "JPKICertDecodeCommon::cutString: str :"+str);
        JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                "JPKICertDecodeCommon::cutString: nOffset :"+nOffset);
        JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                "JPKICertDecodeCommon::cutString: nMaxLen :"+nMaxLen);

        // The whole input is returned whenever the requested range cannot be cut: a negative
        // offset, a negative length, or a range running past the end.
        String strRtn = str;

        if (nOffset < 0) {
            JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                    "JPKICertDecodeCommon::cutString: strRtn :"+strRtn);

            JPKILog.getInstance().outputMethodInfo("JPKICertDecodeCommon::cutString: end");
            return strRtn;
        }

        if (nMaxLen < 0) {
            JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                    "JPKICertDecodeCommon::cutString: strRtn :"+strRtn);

            JPKILog.getInstance().outputMethodInfo("JPKICertDecodeCommon::cutString: end");
            return strRtn;
        }

        // The test nMaxLen + nOffset - 1 < length is the same as end index <= length. For example,
        // "ABCDE" with offset 1 and length 3 gives "BCD"; offset 3 with length 3 ends at 6, past
        // 5, and returns "ABCDE" whole; length 0 with an offset up to the length gives "".
        if (nMaxLen + nOffset - 1 < str.length()) {
            strRtn = str.substring(nOffset, nMaxLen + nOffset);
        }
        JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                "JPKICertDecodeCommon::cutString: strRtn :"+strRtn);

        JPKILog.getInstance().outputMethodInfo("JPKICertDecodeCommon::cutString: end");
        return strRtn;
    }

    /**
     * 代替文字を取得する
     *
     * @param strAlt 代替文字ビットリスト文字列
     * @param strName 氏名or住所
     * @param nMaxLen 最大文字数
     */
    public static String getAlternativeName(String strAlt, String strName, int nMaxLen) {
        JPKILog.getInstance().outputMethodInfo("JPKICertDecodeCommon::getAlternativeName: start");
        JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                "JPKICertDecodeCommon::getAlternativeName: strAlt :"+strAlt);
        JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                "JPKICertDecodeCommon::getAlternativeName: strAlt.length():"+strAlt.length());
        JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                "JPKICertDecodeCommon::getAlternativeName: strName :"+strName);
        JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                "JPKICertDecodeCommon::getAlternativeName: strName.length():"+strName.length());
        JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                "JPKICertDecodeCommon::getAlternativeName: nMaxLen :"+nMaxLen);

        // strAlt is a flag string with one character per character of strName. Only the first
        // nMaxLen flags are read, and the loop also stops at the end of strName, so the shortest
        // of the three limits the scan.
        int nLen = strAlt.length();
        JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                "JPKICertDecodeCommon::getAlternativeName: nLen:"+nLen);

        if (nLen > nMaxLen) {
            nLen = nMaxLen;
        }

        StringBuffer strBuf  = new StringBuffer("");

        for(int i = 0; i < nLen; i++) {
            if(i >= strName.length()) {
                break;
            }
            // Only the character '1' marks a flagged position, and any other character is ignored;
            // for example, strAlt "010" with strName "ABC" collects 「B」.
            if(strAlt.charAt(i) == '1') {
                strBuf.append("「" + strName.substring(i, i+1) + "」");
            }
        }
        JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                "JPKICertDecodeCommon::getAlternativeName: strRtn.length():"+strBuf.length());

        // The suffix is added only when at least one character was flagged, so the example above
        // ends as 「B」は代替文字です。. With no flags the result is "", as for an empty strAlt or nMaxLen
        // 0.
        if(strBuf.length() > 0) {
            strBuf.append("は代替文字です。");
        }
        JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                "JPKICertDecodeCommon::getAlternativeName: strRtn:"+strBuf.toString());

        JPKILog.getInstance().outputMethodInfo("JPKICertDecodeCommon::getAlternativeName: end");
        return strBuf.toString();
    }

    /**
     * フィンガープリントを作成する
     *
     * @param pbFileName フィンガープリントを作成するファイル(バイト列)
     * @param strAlgo    使用するハッシュアルゴリズム
     */
    public static String makeFingerPrint(byte[] pbFileName, String strAlgo) {
        JPKILog.getInstance().outputMethodInfo("JPKICertDecodeCommon::makeFingerPrint: start");
        JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                "JPKICertDecodeCommon::makeFingerPrint: strAlgo :"+strAlgo);

        JPKILog.getInstance().debugOutputBinaryData("certFile", pbFileName);

        try {
            // The algorithm name is passed straight to MessageDigest, so the class constants MD5,
            // SHA-1 and SHA-256 are the intended inputs. An unsupported name lands in the catch
            // below, and the method returns "" instead of throwing.
            MessageDigest messageDigest = MessageDigest.getInstance(strAlgo);

            messageDigest.update(pbFileName);
            byte[] digest = messageDigest.digest();
            String strDigest = new String(JPKIASN1.byteArrayToHexString(digest));

            JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                    "JPKICertDecodeCommon::makeFingerPrint: strDigest :"+strDigest);
            JPKILog.getInstance().outputMethodInfo("JPKICertDecodeCommon::makeFingerPrint: end");

            return strDigest;
        } catch (NoSuchAlgorithmException e) {

            JPKILog.getInstance().outputWarning(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                    "JPKICertDecodeCommon::makeFingerPrint: e.getMessage() :"+e.getMessage());
        }
        // Reached only after NoSuchAlgorithmException; the empty string is the failure value
        // callers see.
        String strRtn = "";
        JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                "JPKICertDecodeCommon::makeFingerPrint: strDigest :"+strRtn);

        JPKILog.getInstance().outputMethodInfo("JPKICertDecodeCommon::makeFingerPrint: end");
        return strRtn;

    }

    /**
     * ビット文字列から不要な最後のビットを除外して16進数表現の文字列を取得する
     *
     * @param bBitString ビット文字列
     */
    public static String getBitStringHexValue(byte[] bBitString) {
        JPKILog.getInstance().outputMethodInfo("JPKICertDecodeCommon::getBitStringHexValue: start");
        JPKILog.getInstance().debugOutputBinaryData("bBitString", bBitString);
        JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                "JPKICertDecodeCommon::getBitStringHexValue: bBitString.length:"+bBitString.length);

        String strRtn = "";

        // Byte 0 is read as the number of unused bits at the end of the last byte, and the
        // remaining bytes are the data. With only that count byte, or an empty array, there is no
        // data and "" is returned.
        if(bBitString.length <= 1) {
            JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                    "JPKICertDecodeCommon::getBitStringHexValue: strRtn :"+strRtn);

            JPKILog.getInstance().outputMethodInfo("JPKICertDecodeCommon::getBitStringHexValue: end");
            return strRtn;
        }

        // bMask[n] keeps the top 8 - n bits of a byte and clears its n low bits; index 0 keeps the
        // whole byte.
        byte[] bMask = new byte[] {
                (byte)(0xFF),
                (byte)(0xFE),
                (byte)(0xFC),
                (byte)(0xF8),
                (byte)(0xF0),
                (byte)(0xE0),
                (byte)(0xC0),
                (byte)(0x80)
        };

        byte bUnUseBit = bBitString[0];
        JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                "JPKICertDecodeCommon::getBitStringHexValue: nUnUseBit :"+bUnUseBit);

        // Counts outside 0 to 7 cannot index bMask. Java bytes are signed, so a leading byte of
        // 0x80 or above reads as negative and also returns "" here.
        if(bUnUseBit < 0 || bUnUseBit > 7) {
            JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                    "JPKICertDecodeCommon::getBitStringHexValue: strRtn :"+strRtn);

            JPKILog.getInstance().outputMethodInfo("JPKICertDecodeCommon::getBitStringHexValue: end");
            return strRtn;
        }

        byte bLast = bBitString[bBitString.length - 1];
        // For example, input {0x03, 0xAB, 0xCF} has 3 unused bits and mask 0xF8, and 0xCF & 0xF8 =
        // 0xC8, so the bytes AB C8 go to the hex conversion.
        byte cMask = (byte)( bMask[bUnUseBit] & bLast);

        byte[] bNewBitString = new byte[bBitString.length - 1];
        System.arraycopy(bBitString, 1, bNewBitString, 0, bBitString.length - 1);
        // The copy drops the count byte, and the last data byte is then replaced by its masked
        // value so unused bits never reach the hex output.
        bNewBitString[bNewBitString.length - 1] = cMask;
        JPKILog.getInstance().debugOutputBinaryData("bNewBitString", bNewBitString);

        strRtn = new String(JPKIASN1.byteArrayToHexString(bNewBitString));
        JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                "JPKICertDecodeCommon::getBitStringHexValue: strRtn :"+strRtn);

        JPKILog.getInstance().outputMethodInfo("JPKICertDecodeCommon::getBitStringHexValue: end");
        return strRtn;
    }

    /**
     * @name 定数
     * @{
     */
    /**
     * クラスエラーコード
     */
    private static final int CLASS_ERR_CODE = 47;
    /**
     * @}
     */

}
