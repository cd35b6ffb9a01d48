/*
 * Builds the DER encoding of an AlgorithmIdentifier, a SEQUENCE that holds an algorithm object
 * identifier and, when addNullNode is called, a NULL parameters element. setAlgorithm puts the OID
 * at position 0, so it comes first whatever the call order.
 */
package jp.go.pelvevo.mobile.ucs;

import jp.go.pelvevo.mobile.common.JPKIASN1;

/**
 * AlgorithmIdentifierオブジェクトクラス.
 *
 */
class JPKIAlgorithmIdentifier extends JPKIASN1 {
	/** クラス定義番号 */
	private static final int CLASS_ERR_CODE				= 40;
	/** Class  AlgorithmIdentifier::parameters（0x05） */
	private byte[] parameters;
	
	// -----------------------------------------------
	//	コンストラクタ
	// -----------------------------------------------
	/** コンストラクタ */
	JPKIAlgorithmIdentifier() {
		// SEQUENCE
		setTag((byte) 48);
	}

	// -----------------------------------------------
	//	セット関数
	// -----------------------------------------------
	/** algorithmのセット */
	public void setAlgorithm(JPKIObjectIdentifier o) throws Exception {
		// Position 0 keeps the OID ahead of any parameters node already added with addNullNode.
		insert(o, 0);
	}

	/** parameters(NULL)の追加 */
	public void addNullNode() {
		JPKIASN1 child;
		
		// The NULL child is given only a tag and no content, so its encoding carries no value
		// bytes.
		child = new JPKIASN1();
		// NULL
		child.setTag((byte) 5);
		// Appended after any existing children, so it follows the OID.
		add(child);
	}

}
