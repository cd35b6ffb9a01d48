/*
 * Builds the requestExtensions field of a TBS request: a [2] wrapper around a SEQUENCE holding one
 * OCSP nonce extension. creatRequestExtensions draws 32 random bytes, keeps them for
 * getNonceValue, and packs them into the extension value. An instance made from DER bytes has no
 * nonce until creatRequestExtensions runs.
 */
package jp.go.pelvevo.mobile.ucs;

import java.security.SecureRandom;

import jp.go.pelvevo.mobile.common.JPKIASN1;
import jp.go.pelvevo.mobile.utility.JPKILog;

/**
 * ASN.1 OBJECT
 * 
 * 
 * RFC2560
 * 
 * requestExtentions EXPLICIT Extensions ::= SEQUENCE SIZE (1..MAX) OF Extension
 * 
 */
class JPKIRequestExtensions extends JPKIASN1
{
	private final static int CLASS_ERR_CODE = 0x48;

	private byte[] nonceValue = null;
	
	/**
	 * コンストラクタ
	 * 
	 */
	public JPKIRequestExtensions()
	{
		// 0xa2 is the context-specific [2] explicit tag that TBSRequest uses for
		// requestExtensions.
		this.setTag((byte) 0xa2);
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
	public JPKIRequestExtensions(byte[] bData) throws Exception
	{
		super(bData);
	}

	/**
	 * 拡張領域のnonce拡張作成
	 * 
	 * @throws Exception 内部でエラーが発生した場合、本例外が通知されます。
	 */
	public void creatRequestExtensions() throws Exception
	{
		JPKILog.getInstance().outputMethodInfo("JPKIRequestExtensions::creatRequestExtensions: start");
		// nonce に使用する32バイトの乱数生成
		SecureRandom oRandom = new SecureRandom();
		// 0xFF is DER TRUE, marking the extension critical.
		byte[] bCritical = new byte[1];
		bCritical[0] = (byte) 0xff;

		byte[] bRand = new byte[32];
		oRandom.nextBytes(bRand);
		this.nonceValue = bRand;

		JPKIOctetString fOctRand = new JPKIOctetString();
		fOctRand.setData(bRand);
		JPKIOctetString fSubRand = new JPKIOctetString();
		// The nonce is wrapped twice. The inner OCTET STRING is DER-encoded, and those bytes
		// become the content of the outer one. With 32 bytes and a two-byte header, the outer
		// content is 34 bytes.
		byte[] bSubRand = fOctRand.createDer();
		fSubRand.setData(bSubRand);

		JPKIObjectIdentifier fRequestExtId = new JPKIObjectIdentifier();
		fRequestExtId.setDataString("1.3.6.1.5.5.7.48.1.2"); // ocspノンス拡張子
		// id-pkix-ocsp-nonce

		JPKIASN1 fCrit = new JPKIASN1();
		fCrit.setTag((byte) 0x01);
		fCrit.setData(bCritical);

		JPKIExtension fExt = new JPKIExtension();
		fExt.setExtnId(fRequestExtId);
		fExt.setCritical(fCrit);
		fExt.setExtnValue(fSubRand);

		JPKIASN1 fSeqExt = new JPKIASN1();
		fSeqExt.setTag((byte) 0x30);
		fSeqExt.add(fExt);

		// Each call adds one more SEQUENCE child and replaces the stored nonce with a fresh one,
		// so call it once per request.
		this.add(fSeqExt);
		JPKILog.getInstance().outputMethodInfo("JPKIRequestExtensions::creatRequestExtensions: end");
	}
	
	/**
	 * nonce値取得
	 * @return nonce値
	 */
	public byte[] getNonceValue() {
		return this.nonceValue;
	}
}
