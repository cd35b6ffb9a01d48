/*
 * Defines the integer result codes for certificate path validation. 0 means success, 101 a path
 * construction error, and 2xx codes verification, revocation, policy, constraint and
 * unknown-status failures. 3xx codes cover algorithm rejection for the end entity or the CA, and
 * 9xx a rejected or timed-out request. The class holds only constants.
 */
package jp.go.pelvevo.mobile.ucs;

/**
 * 証明書パス検証状態クラス
 */
public class JPKIUserCertCertPathStatus {
	private final static int CLASS_ERR_CODE = 0x4e;

	/** 署名検証エラー種別：検証成功 */
	public final static int JPKI_CVS_GOOD = 0x00;
	/** 署名検証エラー種別：証明書パスの構築エラー */
	public final static int JPKI_CVS_INTERNAL_PATH_CONSTRUCTION_ERROR = 101;
	/** 署名検証エラー種別：検証失敗 */
	public final static int JPKI_CVS_SIGNATURE_VERIFICATION_FAILURE = 202;
	/** 署名検証エラー種別：証明書の失効 */
	public final static int JPKI_CVS_ONE_OR_MORE_CERTIFICATES_ARE_REVOKED = 203;
	/** 署名検証エラー種別：証明書ポリシーのエラー */
	public final static int JPKI_CVS_POLICY_MAPPING_ERROR = 204;
	/** 署名検証エラー種別：KeyUsageの不備 */
	public final static int JPKI_CVS_CONSTRAINTS_ERROR = 205;
	/** 署名検証エラー種別：証明書状態不明 */
	public final static int JPKI_CVS_CERTSTATUS_OF_OCSP_RESPONSE_IS_UNKNOWN = 206;
	/** 署名検証エラー種別：リクエストに対して処理できない */
	public final static int JPKI_CVS_REJECTED_A_REQUEST = 901;
	/** 署名検証エラー種別：リクエストの期限切れ */
	public final static int JPKI_CVS_VALIDATION_TIMEOUT = 902;
	/** 署名検証エラー種別：アルゴリズムの不一致（利用者） */
	public final static int JPKI_CVS_REJECTED_BY_ALGORITHM_EE = 301;
	/** 署名検証エラー種別：アルゴリズムの不一致（CA） */
	public final static int JPKI_CVS_REJECTED_BY_ALGORITHM_CA = 302;
}
