package jp.go.pelvevo.mobile.ucs;

/**
 * <pre>
 * OCSPの固定値の定数クラスです。
 * 
 * <b>処理概要</b>
 * OCSPで使用するオブジェクト識別子の値を取得します。
 * </pre>
 * 
 */
class JPKIOCSPConst {
	// エラーコード（JPKIOCSPConst=65）
	private static final int CLASS_ERR_CODE = 65;

	/**
	 * CVSデフォルト
	 */
	public static String DEFAULT_URL = "https://cvs2.pelvevo.go.jp";

	// オブジェクト識別子
	// ###############################################################################

	/**
	 * sha1
	 */
	public static final String OID_OIWSEC_SHA1 = "1.3.14.3.2.26";

	/**
	 * sha256
	 */
	public static final String OID_OIWSEC_SHA256 = "2.16.840.1.101.3.4.2.1";

	/**
	 * sha1WithRSAEncryption
	 */
	public static final String OID_SHA1_RSA = "1.2.840.113549.1.1.5";

	/**
	 * sha256WithRSAEncryption
	 */
	public static final String OID_SHA256_RSA = "1.2.840.113549.1.1.11";

	/**
	 * id-ce-authorityKeyIdentifie
	 */
	public static final String OID_AUTHORITY_KEY_IDENTIFIER = "2.5.29.1";

	/**
	 * id-ce-authorityKeyIdentifie2
	 */
	public static final String OID_AUTHORITY_KEY_IDENTIFIER2 = "2.5.29.35";

	/**
	 * RSA_md5
	 */
	public static final String OID_RSA_MD5 = "1.2.840.113549.2.5";

	// ハッシュ・暗号アルゴリズム
	// ###############################################################################

	/**
	 * sha1
	 */
	public static final int JPKI_HASH_ALGO_SHA1 = 0;

	/**
	 * md5
	 */
	public static final int JPKI_HASH_ALGO_MD5 = 1;

	/**
	 * sha256
	 */
	public static final int JPKI_HASH_ALGO_SHA256 = 2;

	// ResponderID選択
	// ###############################################################################

	/**
	 * ResponderID選択
	 */
	public static final int JPKI_KEY_KEYDENTIFIER = 1;

	/**
	 * ResponderID選択
	 */
	public static final int JPKI_KEY_SUBJECT = 2;
}
