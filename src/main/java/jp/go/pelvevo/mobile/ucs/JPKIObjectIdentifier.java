package jp.go.pelvevo.mobile.ucs;

import jp.go.pelvevo.mobile.common.JPKIASN1;

/**
 * ASN.1 OBJECT
 * 
 * 
 * オブジェクト識別子
 * 
 */
class JPKIObjectIdentifier extends JPKIASN1
{
	private final static int CLASS_ERR_CODE = 0x40;

	/**
	 * コンストラクタ
	 * 
	 */
	JPKIObjectIdentifier()
	{
		// 0x06 is the ASN.1 OBJECT IDENTIFIER tag; callers fill in the value with setDataString in
		// dotted form.
		this.setTag((byte) 0x06);
	}

	/**
	 * DERバイナリ指定コンストラクタ<br>
	 * 
	 * <p>
	 * DERバイナリから JPKIObject を構築します。<br>
	 * 内部にA1～A3タグの構造部分(複合型)が含まれる場合、 このコンストラクタが利用されます。
	 * </p>
	 * 
	 * @param bData DERバイナリ
	 * @throws Exception エラーが発生した場合、本例外が通知されます。
	 */
	JPKIObjectIdentifier(byte[] bData) throws Exception
	{
		super(bData);
	}
}
