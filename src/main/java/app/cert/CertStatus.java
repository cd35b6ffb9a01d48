package app.cert;

/**
 * @file CertStatus.java
 * @brief ユーザー証明書の検証ステータス
 */
public final class CertStatus {

	//クラスエラーコード
	private static final int CLASS_ERR_CODE = 79;

	// 検証OK
	public static final int JPKI_CVS_OK = 0;
	// 検証エラー
	public static final int JPKI_CVS_NG = -1;
	/**
	 *  レスポンスステータスエラー
	 */
	public static final int JPKI_CVS_RESSTATUS_NG = -8;

	/**
	 * 証明書ステータス
	 */
	public final int certStatus;
	/**
	 * 証明書パスステータス
	 */
	public final int certPathStatus;
	/**
	 * レスポンスステータス
	 */
	public final int responseStatus;

	/**
	 * コンストラクター<br>
	 * ユーザー証明書の検証ステータスを生成する。
	 * @param certStatus 証明書ステータス
	 * @param certPathStatus 証明書パスステータス
	 * @param responseStatus レスポンスステータス
	 */
	public CertStatus(int certStatus, int certPathStatus, int responseStatus){
        // The three codes are stored as passed, with no range check. Each getter treats 0 as
        // normal and any other value as an error, so callers must test all three separately.
        this.certStatus = certStatus;
        this.certPathStatus = certPathStatus;
        this.responseStatus = responseStatus;
	}
	/**
	 * 証明書ステータスを取得する。<br>
	 * 	0:正常<br>
	 * 	0以外:エラー状態
	 * @return 証明書ステータス
	 */
	public int getCertStatus(){
		return certStatus;
	}
    
	/**
	 * 証明書パスステータス取得を取得する。<br>
	 * 0:正常<br>
	 * 0以外:エラー状態
	 * @return 証明書パスステータス
	 */
	public int getCertPathStatus(){
		return certPathStatus;
	}

	/**
	 *  レスポンスステータスを取得する。<br>
	 * 	0:正常<br>
	 * 	0以外:エラー状態
	 * @return レスポンスステータス
	 */
	public int getResponseStatus(){
		return responseStatus;
	}
}
