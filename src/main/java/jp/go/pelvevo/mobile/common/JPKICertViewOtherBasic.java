package jp.go.pelvevo.mobile.common;

import jp.go.pelvevo.mobile.utility.JPKILog;

/**
 * CA証明書・利用者以外の証明書の基本情報
 */
public class JPKICertViewOtherBasic {

	/** ライブラリ内エラーコード */
	private static final int CLASS_ERR_CODE = 115;

	/** CA証明書(0:CA証明書) */
	public static final int JPKI_VIEW_FILE_CA			= 0;
	/** その他の証明書(1:利用者以外の証明書) */
	public static final int JPKI_VIEW_FILE_OTHER		= 1;
	/** 利用者証明書(2:利用者証明書) */
	public static final int JPKI_VIEW_FILE_USER			= 2;

	/** 主体者 */
	private String m_subject;
	/** 発行年月日 */
	private String m_notBefore;
	/** 満了日 */
	private String m_notAfter;
	/** 発行者 */
	private String m_issuer;
	/** フィンガープリント(sha256) */
	private String m_sha256;
	/** アルゴリズムID */
	private int m_algid;
	/** フィンガープリント(sha1) */
	private String m_sha1;
	/** フィンガープリント(md5) */
	private String m_md5;

	/**
	 * コンストラクタ
	 * <p>
	 * @param		subject			主体者
	 * @param		notBefore		発行年月日
	 * @param		notAfter		満了日
	 * @param		issure			発行者
	 * @param		fingerPrint 	フィンガープリント
	 * @param		fingerPrintmd5 	フィンガープリント(md5)
	 */
	public JPKICertViewOtherBasic(String subject, String notBefore, String notAfter, String issure, String fingerPrint, String fingerPrintmd5) {
		JPKILog.getInstance().outputMethodInfo("JPKICertViewOtherBasic::JPKICertViewOtherBasic: start");

		m_subject = subject;
		m_notBefore = notBefore;
		m_notAfter = notAfter;
		m_issuer = issure;

		// Fingerprint length picks the algorithm. Exactly 64 characters (32 digest bytes written
		// as hex) is kept as SHA-256, and any other length is kept as SHA-1. Only one of m_sha256
		// and m_sha1 is set; the other stays null. A null fingerPrint throws NullPointerException
		// here.
		JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "JPKICertViewOtherBasic::JPKICertViewOtherBasic: fingerPrintLength:" + fingerPrint.length());
		//SHA256
		if (64 == fingerPrint.length()) {
			m_sha256 = fingerPrint;
			m_algid = 32780;	// SHA256
		}
		else {
			m_sha1 = fingerPrint;
			m_algid = 32772;	// SHA1
		}
		JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "JPKICertViewOtherBasic::JPKICertViewOtherBasic: algID:" + m_algid);

		m_md5 = fingerPrintmd5;

		JPKILog.getInstance().outputMethodInfo("JPKICertViewOtherBasic::JPKICertViewOtherBasic: end");
	}

	/**
	 * 主体者を取得
	 * <p>
	 * @return		String		主体者
	 */
	public String getSubject() {
		return m_subject;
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
	 * フィンガープリント(SHA1)を取得
	 * <p>
	 * @return		String		フィンガープリント(SHA1)
	 */
	public String getSHA1() {
		return m_sha1;
	}

	/**
	 * フィンガープリント(SHA256)を取得
	 * <p>
	 * @return		String		フィンガープリント(SHA256)
	 */
	public String getSHA256() {
		return m_sha256;
	}

	/**
	 * フィンガープリント(md5)を取得
	 * <p>
	 * @return		String		フィンガープリント(md5)
	 */
	public String getMD5() {
		return m_md5;
	}

	/**
	 * ファイル出力用文字列を作成
	 * <p>
	 * @param		type		証明書種別 0:CA証明書 1:その他証明書
	 * @return		String		ファイル出力用文字列
	 */
	public String getFileStr(int type) {
		// Layout: the text starts with two line separators. Each section is then a blank line, a
		// bracketed header line and a value line. A null field is written as the text "null".
		JPKILog.getInstance().outputMethodInfo("JPKICertViewOtherBasic::getFileStr: start");

		StringBuffer buf = new StringBuffer();
		String lineSeparator = System.getProperty("line.separator");

		buf.append(lineSeparator);
		buf.append(lineSeparator);
		buf.append("[主体者]");
		buf.append(lineSeparator);
		buf.append(m_subject);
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

		// Only type 0 adds a fingerprint section. Types 1, 2 and any other value stop after the
		// issuer. m_algid, set once in the constructor, decides which of the two hashes is
		// written.
		if (type == JPKI_VIEW_FILE_CA){	// 0:CA証明書

			buf.append(lineSeparator);

			if (m_algid == 32780){
				buf.append("[sha256フィンガープリント]");
				buf.append(lineSeparator);
				buf.append(m_sha256);
			}
			else {
				buf.append("[sha1フィンガープリント]");
				buf.append(lineSeparator);
				buf.append(m_sha1);
			}

			buf.append(lineSeparator);

		}

		JPKILog.getInstance().outputMethodInfo("JPKICertViewOtherBasic::getFileStr: end");
		return buf.toString();
	}
}
