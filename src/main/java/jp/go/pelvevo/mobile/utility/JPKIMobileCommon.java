/*
 * Static helpers that turn an eight-digit Gregorian date into a Japanese era date string and
 * render a certificate's serial number as uppercase hexadecimal.
 */
package jp.go.pelvevo.mobile.utility;

import jp.go.pelvevo.mobile.nfc.JPKISmartCardUtils;
import jp.go.pelvevo.mobile.utility.JPKIMobileException.JPKIMobileErrorType;

/**
 * JPKIMobile用共通クラス
 * 
 */
public class JPKIMobileCommon {

	private static final int CLASS_ERR_CODE          = 84;
    // 16進数
    private static final char[] HEX = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

    // 上位ディレクトリのパス
    public static final String UPPER_DIRECTORY_PATH = "..";

    // 「明治」の年計算用基準年
    private static final int M_CALCULATE_WAREKINEN_MEISI    = 1867;
    // 「大正」の年計算用基準年
    private static final int M_CALCULATE_WAREKINEN_TAISYOU  = 1911;
    // 「昭和」の年計算用基準年
    private static final int M_CALCULATE_WAREKINEN_SYOUWA   = 1925;
    // 「平成」の年計算用基準年
    private static final int M_CALCULATE_WAREKINEN_HEISEI   = 1988;
    // 「令和」の年計算用基準年
    private static final int M_CALCULATE_WAREKINEN_KAIGEN   = 2018;

    // 明治最終日
    private static final int M_LASTDAY_MEISI    = 19120729;
    // 大正最終日
    private static final int M_LASTDAY_TAISYOU  = 19261224;
    // 昭和最終日
    private static final int M_LASTDAY_SYOUWA   = 19890107;
    // 平成最終日
    private static final int M_LASTDAY_HEISEI   = 20190430;

	/**
	 * 8桁の年月日（西暦）を和暦へ変換する
	 *
	 * @param ymd YYYYMMDD（西暦）
	 * @return 元号○年○月○日（和暦）
	 */
	public static String convertSeirekiToWarekiYMD(String ymd) {
		StringBuilder wareki = new StringBuilder();
		// The input must be at least eight digits. A shorter string throws
		// StringIndexOutOfBoundsException and a non-digit throws NumberFormatException.
		int year = Integer.parseInt(ymd.substring(0, 4));
		int month = Integer.parseInt(ymd.substring(4, 6));
		int day = Integer.parseInt(ymd.substring(6, 8));
		int ymdInt = Integer.parseInt(ymd);

		// The era is chosen by comparing the whole YYYYMMDD as one integer against each era's
		// inclusive last day, then subtracting that era's base year. For example, 19890108 is past
		// 19890107 but within 20190430, so it becomes 1989 − 1988 = 1 of 平成.
		if (ymdInt <= M_LASTDAY_MEISI) {
			// 明治
			year -= M_CALCULATE_WAREKINEN_MEISI;
			wareki.append("明治");

		} else if (ymdInt <= M_LASTDAY_TAISYOU) {
			// 大正
			year -= M_CALCULATE_WAREKINEN_TAISYOU;
			wareki.append("大正");

		} else if (ymdInt <= M_LASTDAY_SYOUWA) {
			// 昭和
			year -= M_CALCULATE_WAREKINEN_SYOUWA;
			wareki.append("昭和");

		} else if (ymdInt <= M_LASTDAY_HEISEI) {
			// 平成
			year -= M_CALCULATE_WAREKINEN_HEISEI;
			wareki.append("平成");

		} else {
			// 令和
			year -= M_CALCULATE_WAREKINEN_KAIGEN;
			wareki.append("令和");

		}

		// Year 1 is written as 元. Month and day are not zero-padded, so "20190501" becomes
		// 令和元年5月1日.
		if (year == 1) {
			wareki.append("元");
		} else {
			wareki.append(year);
		}
		wareki.append("年").append(month).append("月").append(day).append("日");
		return wareki.toString();
	}

	/**
	 * シリアル番号取得
	 * 
	 * @param cert 証明書
	 * @return シリアル番号
	 * @throws JPKIMobileException
	 */
	public static String getSerialNumber(byte[] cert)
			throws JPKIMobileException {
		JPKILog.getInstance().outputMethodInfo("JPKIMobileCommon::getSerialNumber: start");
		StringBuffer result = new StringBuffer();
		// A null certificate throws with detail code 1 and a message read through the current
		// activity.
		if (cert == null) {
			JPKILog.getInstance().outputMethodInfo("JPKIMobileCommon::getSerialNumber: Abnormal end");
			throw new JPKIMobileException(
					JPKIMobileErrorType.FAILED_LOAD_CERT,
					CLASS_ERR_CODE,
					1,
					JPKIBaseActivity.getCurrentActivity().getString(
							R.string.failed_load_cert));
		}
		// 証明書のシリアル番号を取得し、16進数に変換する
		byte[] serialNummber = JPKISmartCardUtils.getCertAnalysis(
				cert).getSerialNumber().toByteArray();
		for (byte n : serialNummber) {
			// Masking maps the signed byte to 0–255, written as two hex digits with the high
			// nibble first. For example, byte −1 gives "FF" and byte 10 gives "0A".
			int value = n & 0xff;
			result.append(HEX[value / 16]);
			result.append(HEX[value % 16]);
		}
		JPKILog.getInstance().outputMethodInfo("JPKIMobileCommon::getSerialNumber: end");
		return result.toString();
	}
}
