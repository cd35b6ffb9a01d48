package jp.go.pelvevo.mobile.ucs;

import jp.go.pelvevo.mobile.common.JPKIASN1;
import jp.go.pelvevo.mobile.utility.JPKILog;

/**
 * ASN.1 OBJECT
 * 
 * 
 * シリアルナンバー型
 * 
 */
class JPKISerialNumber extends JPKIASN1
{
	private final static int CLASS_ERR_CODE = 0x4a;

	/**
	 * コンストラクタ
	 * 
	 */
	public JPKISerialNumber()
	{
		// 0x02 is the ASN.1 INTEGER tag.
		this.setTag((byte) 0x02);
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
	public JPKISerialNumber(byte[] bData) throws Exception
	{
		super(bData);
	}

	/**
	 * 数字(String)での比較
	 * 
	 * @param strCompareSerialNumber 比較文字列
	 * @return true:一致 / false:不一致
	 */
	public boolean compareSerialNumberString(String strCompareSerialNumber)
	{
		JPKILog.getInstance().outputMethodInfo("JPKISerialNumber::compareSerialNumberString: start");
		// This is an exact string match against toDataString, so the argument must use the same
		// text form. A null argument throws NullPointerException.
		if (strCompareSerialNumber.equals(this.toDataString()))
		{
			JPKILog.getInstance().outputMethodInfo("JPKISerialNumber::compareSerialNumberString: end(true)");
			return true;
		} else
		{
			JPKILog.getInstance().outputMethodInfo("JPKISerialNumber::compareSerialNumberString: end(false)");
			return false;
		}
	}
}
