/*
 * Builds the CertID SEQUENCE that identifies one certificate by hash algorithm, issuer name hash,
 * issuer key hash and serial number. Each setter inserts its element at a fixed position from 0 to
 * 3, so the encoded order is set by the index and not by when the setter is called. Every method
 * brackets its work with start and end log lines.
 */
package jp.go.pelvevo.mobile.ucs;

import jp.go.pelvevo.mobile.common.JPKIASN1;
import jp.go.pelvevo.mobile.utility.JPKILog;

/**
 * 証明書IDデータクラス.
 *
 */
class JPKICertID extends JPKIASN1 {
	/** クラス定義番号 */
	private static final int CLASS_ERR_CODE		= 50;

	// -----------------------------------------------
	//	コンストラクタ
	// -----------------------------------------------
	/** コンストラクタ */
	JPKICertID() {
		// 48 is 0x30, the tag byte for a constructed SEQUENCE.
		JPKILog.getInstance().outputMethodInfo("JPKICertID::JPKICertID: start");
		// SEQUENCE
		setTag((byte) 48);
		JPKILog.getInstance().outputMethodInfo("JPKICertID::JPKICertID: end");
	}
	
	// -----------------------------------------------
	//	セット関数
	// -----------------------------------------------
	/** hashAlgorithmのセット */
	public void setHashAlgorithm(JPKIAlgorithmIdentifier o) throws Exception {
		JPKILog.getInstance().outputMethodInfo("JPKICertID::setHashAlgorithm: start");
		// Position 0 makes hashAlgorithm the first element of the sequence.
		insert(o, 0);
		JPKILog.getInstance().outputMethodInfo("JPKICertID::setHashAlgorithm: end");
	}

	/** issuerNameHashのセット */
	public void setIssuerNameHash(JPKIOctetString o) throws Exception {
		JPKILog.getInstance().outputMethodInfo("JPKICertID::setIssuerNameHash: start");
		// Position 1 places issuerNameHash directly after hashAlgorithm.
		insert(o, 1);
		JPKILog.getInstance().outputMethodInfo("JPKICertID::setIssuerNameHash: end");
	}

	/** issuerKeyHashのセット */
	public void setIssuerKeyHash(JPKIOctetString o) throws Exception {
		JPKILog.getInstance().outputMethodInfo("JPKICertID::setIssuerKeyHash: start");
		// Position 2 places issuerKeyHash after the issuer name hash.
		insert(o, 2);
		JPKILog.getInstance().outputMethodInfo("JPKICertID::setIssuerKeyHash: end");
	}
	
	/** serialNumberのセット */
	public void setSerialNumber(JPKISerialNumber o) throws Exception {
		JPKILog.getInstance().outputMethodInfo("JPKICertID::setSerialNumber: start");
		// Position 3 makes serialNumber the last of the four elements.
		insert(o, 3);
		JPKILog.getInstance().outputMethodInfo("JPKICertID::setSerialNumber: end");
	}
}
