/*
 * Builds an empty OCTET STRING node (tag 0x04); its content comes later through setData.
 */
package jp.go.pelvevo.mobile.ucs;

import jp.go.pelvevo.mobile.common.JPKIASN1;

/**
 * ASN.1 OBJECT
 * 
 * 
 * オクテット文字列
 * 
 */
class JPKIOctetString extends JPKIASN1
{
	@SuppressWarnings("unused")
	private final static int CLASS_ERR_CODE = 0x46;

	/**
	 * コンストラクタ
	 * 
	 */
	public JPKIOctetString()
	{
		this.setTag((byte) 0x04);
	}
}
