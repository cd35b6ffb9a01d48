package jp.go.pelvevo.mobile.ucs;

/**
 * @file JPKIUserCertResponseStatus.java
 * @brief レスポンスステータス
 */
public class JPKIUserCertResponseStatus {

	// クラスエラーコード
	private static final int CLASS_ERR_CODE = 80;

	/**
	 * 成功
	 */
	public static final int JPKI_CVS_RESSTATUS_SUCCESSFUL = 0;
	/**
	 * 要求不正
	 */
	public static final int JPKI_CVS_RESSTATUS_MALFORMEDREQUEST = 1;
	/**
	 * 内部エラー
	 */
	public static final int JPKI_CVS_RESSTATUS_INTERNALERROR = 2;
	/**
	 * 再試行要求
	 */
	public static final int JPKI_CVS_RESSTATUS_TRYLATER = 3;
	/**
	 * 署名必要
	 */
	public static final int JPKI_CVS_RESSTATUS_SIGREQUIRED = 5;
	/**
	 * 認可失敗
	 */
	public static final int JPKI_CVS_RESSTATUS_UNAUTHORIZED = 6;

}
