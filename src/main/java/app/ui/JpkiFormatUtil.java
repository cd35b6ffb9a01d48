/*
 * Formats values for display: an eight-digit Gregorian date string becomes a Japanese era date,
 * and a certificate's serial number becomes upper-case hex. The serial method parses the
 * certificate bytes through JpkiSmartCardUtils and looks up each half-byte in hexDigits.
 */
package app.ui;

import app.log.JpkiProgressDialog;

import app.smartcard.JpkiSmartCardUtils;

import java.security.cert.X509Certificate;

import jp.go.pelvevo.mobile.R;

// JPKITUtilクラス定義
public abstract class JpkiFormatUtil {
    // 定数定義
    public static final char[] hexDigits = {
            '0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
    };

    // 和暦に変換する
    // return 和暦形式の日付
    // 例：令和元年5月1日
    public static String formatJapaneseEraDate(String gregorianDateString) {
        // The input must begin with yyyyMMdd digits and parse as an int as a whole. A string
        // shorter than eight characters throws StringIndexOutOfBoundsException, and any non-digit
        // throws NumberFormatException.
        StringBuilder strBuffer = new StringBuilder();
        // 西暦の年月日を取得
        int year = Integer.parseInt(gregorianDateString.substring(0, 4));
        int month = Integer.parseInt(gregorianDateString.substring(4, 6));
        int day = Integer.parseInt(gregorianDateString.substring(6, 8));
        // 和暦の年月日に変換
        int gregorianDate = Integer.parseInt(gregorianDateString);
        if (gregorianDate <= 19120729) {
            // 明治
            year = year - 1867;
            strBuffer.append("明治");
        } else if (gregorianDate <= 19261224) {
            // 大正
            year = year - 1911;
            strBuffer.append("大正");
        } else if (gregorianDate <= 19890107) {
            // 昭和
            year = year - 1925;
            strBuffer.append("昭和");
        } else if (gregorianDate <= 20190430) {
            // 平成
            year = year - 1988;
            strBuffer.append("平成");
        } else {
            // 令和
            year = year - 2018;
            strBuffer.append("令和");
        }
        // The first year of an era is written 元 instead of 1. Month and day are appended as ints,
        // so "07" appears as 7.
        if (year == 1) {
            strBuffer.append("元");
        } else {
            strBuffer.append(year);
        }
        strBuffer.append("年");
        strBuffer.append(month);
        strBuffer.append("月");
        strBuffer.append(day);
        strBuffer.append("日");
        return strBuffer.toString();
    }

    // シリアルナンバー変換処理
    // 証明書のシリアルナンバーを16進数の文字列にする
    // serialNumberByteArray 証明書のバイト配列
    // return シリアルナンバー
    public static String getSerialNumber2(byte[] serialNumberByteArray) throws JpkiException {
        // ロガー出力
        JpkiProgressDialog.getInstance().logVerbose("JPKIMobileCommon::getSerialNumber: start");

        StringBuffer serialNumberString = new StringBuffer();
        X509Certificate x509Certificate = null;

        // A null array throws JpkiException whose message is read through currentActivity, which
        // therefore must be set.
        if (serialNumberByteArray == null) {
            // ロガー出力
            JpkiProgressDialog.getInstance().logVerbose(
                    "JPKIMobileCommon::getSerialNumber: Abnormal end");
            throw new JpkiException(
                    49, 84, 1, JpkiBaseActivity.currentActivity.getString(R.string.failed_load_cert));
        }
        // 証明書のバイト列から証明書インスタンス作成
        x509Certificate = JpkiSmartCardUtils.parseCertificate(serialNumberByteArray);
        // BigInteger型からバイト列として取得
        byte[] bvalue = null;

        // バイト型をシリアルナンバーに変換
        bvalue = x509Certificate.getSerialNumber().toByteArray();
        // toByteArray gives the minimal two's-complement bytes, so a serial of 200 yields 0x00
        // 0xC8 and the string "00C8".
        for (byte b : bvalue) {
            // Masking keeps negative bytes in range. Byte 0x8A (-118) gives 0x80 / 16 = 8 and 0x0A
            // = 10, written as "8A".
            serialNumberString.append(hexDigits[(b & 0xf0) / 16]);
            serialNumberString.append(hexDigits[(b & 0x0f) % 16]);
        }

        // ロガー出力
        JpkiProgressDialog.getInstance().logVerbose("JPKIMobileCommon::getSerialNumber: end");
        return serialNumberString.toString();
    }
}
