package jp.go.pelvevo.mobile.ucs;

import jp.go.pelvevo.mobile.common.JPKIASN1;

/**
 * <pre>
 * JPKIGeneralNameクラスです。
 * 
 * <b>処理概要</b>
 * GeneralNameのASN.1構造を扱います。
 * </pre>
 * 
 */
class JPKIGeneralName extends JPKIASN1 {
	// エラーコード（JPKIGeneralName=60）
	private static final int CLASS_ERR_CODE = 60;

	/**
	 * コンストラクタです。
	 * <p>
	 * <pre>
	 * @param なし
	 * @return なし
	 * @throws 例外が発生した場合<br>
	 * 無し
	 * </pre>
	 */
	JPKIGeneralName() {

	}

	/**
	 * コンストラクタです。
	 * <p>
	 * <pre>
	 * @param rawStream ASN.1構造を基本符号化規則によりエンコードされたバイナリデータ
	 * @return なし
	 * @throws Exception 例外が発生した場合
	 * </pre>
	 */
	JPKIGeneralName(byte[] rawStream) throws Exception {

		// JPKIASN1 does all decoding. This class adds no fields or parsing of its own.
		super(rawStream);

	}
}
