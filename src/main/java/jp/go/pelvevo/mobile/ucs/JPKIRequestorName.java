package jp.go.pelvevo.mobile.ucs;

import jp.go.pelvevo.mobile.common.JPKIASN1;
import jp.go.pelvevo.mobile.utility.JPKILog;

/**
 * ASN.1 OBJECT
 * 
 * 
 * 
 * RFC2560 requestorName; EXPLICIT GeneralName(コンポーネント)参照
 * 
 */
class JPKIRequestorName extends JPKIASN1
{
	@SuppressWarnings("unused")
	private final static int CLASS_ERR_CODE = 0x49;

	/**
	 * コンストラクタ
	 * 
	 */
	public JPKIRequestorName()
	{
		// 0xA1 is the [1] EXPLICIT tag for TBSRequest.requestorName.
		this.setTag((byte) 0xA1);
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
	public JPKIRequestorName(byte[] bData) throws Exception
	{
		super(bData);
	}

	/**
	 * 要求者名作成
	 * 
	 * @param certField   公開鍵証明書フィールド
	 * @throws Exception 内部エラー
	 */
	public void createRequestor(JPKICertificateField certField) throws Exception
	{
		JPKILog.getInstance().outputMethodInfo("JPKIRequestorName::createRequestor: start");
		// GeneralName[4] を作成
		JPKIASN1 fGenName4 = new JPKIASN1();
		// 0xA4 is the directoryName choice of GeneralName. It wraps the subject Name taken from
		// the certificate, which is re-parsed from its DER.
		fGenName4.setTag((byte) 0xa4);
		this.add(fGenName4);

		JPKIASN1 fDirName = certField.findSuject();

		fGenName4.add(new JPKIGeneralName(fDirName.createDer()));
		JPKILog.getInstance().outputMethodInfo("JPKIRequestorName::createRequestor: end");
	}
}
