package jp.go.pelvevo.mobile.ucs;

import jp.go.pelvevo.mobile.common.JPKIASN1;
import jp.go.pelvevo.mobile.utility.JPKILog;

/**
 * <pre>
 * 拡張（Extension）クラスです。
 * 
 * <b>用語説明</b>
 * 証明書には拡張項目（Extensions）と呼ばれる拡張領域が設けられています。
 * 
 * <b>処理概要</b>
 * 拡張クラスの各要素の値をセットします。
 * 
 * </pre>
 * 
 */
class JPKIExtension extends JPKIASN1 {
	// エラーコード（JPKIExtension=59）
	private static final int CLASS_ERR_CODE = 59;

	/**
	 * 証明書の拡張領域のID
	 */
	private JPKIASN1 extnId;

	/**
	 * クリティカル
	 */
	private JPKIASN1 critical;

	/**
	 * 拡張領域の値
	 */
	private JPKIASN1 extnValue;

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
	JPKIExtension() {

		// ログ出力
		JPKILog.getInstance().outputMethodInfo(
				"JPKIExtension::JPKIExtension: start");

		// 証明書の拡張領域のID
		this.extnId = null;

		// クリティカル
		this.critical = null;

		// 拡張領域の値
		this.extnValue = null;

		// SEQUENCEタグ
		setTag((byte) 0x30);

		// ログ出力
		JPKILog.getInstance().outputMethodInfo(
				"JPKIExtension::JPKIExtension: end");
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
	JPKIExtension(byte[] rawStream) throws Exception {
		// Only the setters assign extnId, critical and extnValue, so after parsing through this
		// constructor all three getters return null. The SEQUENCE tag is also left to the
		// superclass.
		super(rawStream);
	}

	/**
	 * クリティカルを返します。
	 * <p>
	 * <pre>
	 * @param なし
	 * @return 選択オブジェクト
	 * </pre>
	 */
	public JPKIASN1 getCritical() {

		return critical;
	}

	/**
	 * クリティカルをセットします。
	 * <p>
	 * <pre>
	 * @param obj 選択オブジェクト
	 * @return なし
	 * </pre>
	 */
	public void setCritical(JPKIASN1 obj) {

		// ログ出力
		JPKILog.getInstance().outputMethodInfo(
				"JPKIExtension::setCritical: start");

		// The field keeps the reference for getCritical. The insert below places the same object
		// in the encoded SEQUENCE.
		critical = obj;

		// Index 1 keeps critical between the ID (0) and the value (2), the field order of an
		// Extension SEQUENCE.
		insert(obj, 1);

		// ログ出力
		JPKILog.getInstance()
				.outputMethodInfo("JPKIExtension::setCritical: end");
	}

	/**
	 * 拡張領域の値を返します。
	 * <p>
	 * <pre>
	 * @param なし
	 * @return 選択オブジェクト
	 * </pre>
	 */
	public JPKIASN1 getExtnValue() {

		return extnValue;
	}

	/**
	 * 拡張領域の値をセットします。
	 * <p>
	 * <pre>
	 * @param obj 選択オブジェクト
	 * @return なし
	 * </pre>
	 */
	public void setExtnValue(JPKIASN1 obj) {

		// ログ出力
		JPKILog.getInstance().outputMethodInfo(
				"JPKIExtension::setExtnValue: start");

		extnValue = obj;

		// Index 2 puts the value last, after the ID (0) and critical (1).
		insert(obj, 2);

		// ログ出力
		JPKILog.getInstance().outputMethodInfo(
				"JPKIExtension::setExtnValue: end");
	}

	/**
	 * 証明書の拡張領域のIDを返します。
	 * <p>
	 * <pre>
	 * @param なし
	 * @return 選択オブジェクト
	 * </pre>
	 */
	public JPKIASN1 getExtnId() {

		return extnId;
	}

	/**
	 * 証明書の拡張領域のIDをセットします。
	 * <p>
	 * <pre>
	 * @param obj 選択オブジェクト
	 * @return なし
	 * </pre>
	 */
	public void setExtnId(JPKIASN1 obj) {

		// ログ出力
		JPKILog.getInstance().outputMethodInfo(
				"JPKIExtension::setExtnId: start");

		extnId = obj;

		// Index 0 puts the ID first in the SEQUENCE, ahead of critical (1) and extnValue (2).
		insert(obj, 0);

		// ログ出力
		JPKILog.getInstance().outputMethodInfo("JPKIExtension::setExtnId: end");
	}
}
