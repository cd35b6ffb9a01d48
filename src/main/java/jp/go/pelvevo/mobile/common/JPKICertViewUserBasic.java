package jp.go.pelvevo.mobile.common;

import jp.go.pelvevo.mobile.utility.JPKILog;

/**
 * 利用者証明書の基本情報
 */
public class JPKICertViewUserBasic {

	/** ライブラリ内エラーコード */
	private static final int CLASS_ERR_CODE = 114;

	/** 氏名 */
	private String m_commonName;
	/** 住所 */
	private String m_address;
	/** 生年月日 */
	private String m_dateOfBirth;
	/** 性別 */
	private String m_gender;
	/** 氏名(外字置換結果) */
	private String m_substituteCharacterOfName;
	/** 住所(外字置換結果) */
	private String m_substituteCharacterOfAddress;
	/** 発行年月日 */
	private String m_notBefore;
	/** 満了日 */
	private String m_notAfter;
	/** 発行者 */
	private String m_issuer;

	/**
	 * コンストラクタ
	 * <p>
	 * @param		commonName							氏名
	 * @param		address								住所
	 * @param		dateOfBirth 						生年月日
	 * @param		gender								性別
	 * @param		substituteCharacterOfName 			氏名(外字置換結果)
	 * @param		substituteCharacterOfAddress 		住所(外字置換結果)
	 * @param		notBefore							発行年月日
	 * @param		notAfter							満了日
	 * @param		issuer								発行者
	 */
	JPKICertViewUserBasic(String commonName, String address, String dateOfBirth, String gender, String substituteCharacterOfName, String substituteCharacterOfAddress,
		String notBefore, String notAfter, String issuer) {
		// Package-private, so instances are only created inside jp.go.pelvevo.mobile.common. Values
		// are stored as given, with no checks.
		JPKILog.getInstance().outputMethodInfo("JPKICertViewUserBasic::JPKICertViewUserBasic: start");

		m_commonName = commonName;
		m_address = address;
		m_dateOfBirth = dateOfBirth;
		m_gender = gender;
		m_substituteCharacterOfName = substituteCharacterOfName;
		m_substituteCharacterOfAddress = substituteCharacterOfAddress;
		m_notBefore = notBefore;
		m_notAfter = notAfter;
		m_issuer = issuer;

		JPKILog.getInstance().outputMethodInfo("JPKICertViewUserBasic::JPKICertViewUserBasic: end");
	}

	/**
	 * 氏名を取得
	 * <p>
	 * @return		String		氏名
	 */
	public String getCommonName() {
		return m_commonName;
	}

	/**
	 * 氏名(外字置換結果)を取得
	 * <p>
	 * @return		String		氏名(外字置換結果)
	 */
	public String getSubstituteCharacterOfName() {
		return m_substituteCharacterOfName;
	}

	/**
	 * 生年月日を取得
	 * <p>
	 * @return		String		生年月日
	 */
	public String getDateOfBirth() {
		return m_dateOfBirth;
	}

	/**
	 * 性別を取得
	 * <p>
	 * @return		String		性別
	 */
	public String getGender() {
		return m_gender;
	}

	/**
	 * 住所を取得
	 * <p>
	 * @return		String		住所
	 */
	public String getAddress() {
		return m_address;
	}

	/**
	 * 住所(外字置換結果)を取得
	 * <p>
	 * @return		String		住所(外字置換結果)
	 */
	public String getSubstituteCharacterOfAddress() {
		return m_substituteCharacterOfAddress;
	}

	/**
	 * 発行年月日を取得
	 * <p>
	 * @return		String		発行年月日
	 */
	public String getNotBefore() {
		return m_notBefore;
	}

	/**
	 * 満了日を取得
	 * <p>
	 * @return		String		満了日
	 */
	public String getNotAfter() {
		return m_notAfter;
	}

	/**
	 * 発行者を取得
	 * <p>
	 * @return		String		発行者
	 */
	public String getIssuer() {
		return m_issuer;
	}

	/**
	 * ファイル出力用文字列を作成
	 * <p>
	 * @return		String		ファイル出力用文字列
	 */
	public String getFileStr() {
		// Sections are written as name, date of birth, gender, address, notBefore, notAfter,
		// issuer. This differs from the field order. The text starts with two line separators and
		// ends with one.
		JPKILog.getInstance().outputMethodInfo("JPKICertViewUserBasic::getFileStr: start");

		StringBuffer buf = new StringBuffer();
		String lineSeparator = System.getProperty("line.separator");

		buf.append(lineSeparator);
		buf.append(lineSeparator);
		buf.append("[氏名]");
		buf.append(lineSeparator);
		buf.append(m_commonName);
		// The substituted-character form of the name goes on its own line only when it is
		// non-empty. Both substitute fields must be non-null here, or length() throws
		// NullPointerException. An empty string just leaves the line out.
		if (m_substituteCharacterOfName.length() > 0) {
			buf.append(lineSeparator);
			buf.append(m_substituteCharacterOfName);
		}

		buf.append(lineSeparator);
		buf.append(lineSeparator);
		buf.append("[生年月日]");
		buf.append(lineSeparator);
		buf.append(m_dateOfBirth);
		buf.append(lineSeparator);
		buf.append(lineSeparator);
		buf.append("[性別]");
		buf.append(lineSeparator);
		buf.append(m_gender);
		buf.append(lineSeparator);
		buf.append(lineSeparator);
		buf.append("[住所]");
		buf.append(lineSeparator);
		buf.append(m_address);
		// The address follows the same rule: its substitute line appears only when non-empty.
		if (m_substituteCharacterOfAddress.length() > 0) {
			buf.append(lineSeparator);
			buf.append(m_substituteCharacterOfAddress);
		}
		buf.append(lineSeparator);
		buf.append(lineSeparator);
		buf.append("[発行年月日]");
		buf.append(lineSeparator);
		buf.append(m_notBefore);
		buf.append(lineSeparator);
		buf.append(lineSeparator);
		buf.append("[有効期間の満了日]");
		buf.append(lineSeparator);
		buf.append(m_notAfter);
		buf.append(lineSeparator);
		buf.append(lineSeparator);
		buf.append("[発行者]");
		buf.append(lineSeparator);
		buf.append(m_issuer);
		buf.append(lineSeparator);

		JPKILog.getInstance().outputMethodInfo("JPKICertViewUserBasic::getFileStr: end");
		return buf.toString();
	}
}
