/*
 * Builds the singleRequestExtensions of one Request: a [0] wrapper around a SEQUENCE of two
 * critical extensions. The first carries the certificate to be checked and the second carries the
 * CA certificate. Both are stored as raw bytes inside an OCTET STRING. The two JPKIExtension
 * objects and their SEQUENCE are also kept in fields.
 */
package jp.go.pelvevo.mobile.ucs;

import jp.go.pelvevo.mobile.common.JPKIASN1;
import jp.go.pelvevo.mobile.utility.JPKILog;

/**
 * ASN.1 OBJECT
 * 
 * 
 * RFC2560
 * 
 * singleRequestExtentions EXPLICIT Extensions ::= SEQUENCE SIZE (1..MAX) OF
 * Extension
 * 
 */
class JPKISingleRequestExtensions extends JPKIASN1
{
	private final static int CLASS_ERR_CODE = 0x4b;

	private JPKIASN1 extensions;
	private JPKIExtension subscriberCert;
	private JPKIExtension trustAnchorCert;

	/**
	 * コンストラクタ
	 * 
	 */
	public JPKISingleRequestExtensions()
	{
		JPKILog.getInstance().outputMethodInfo("JPKISingleRequestExtensions::JPKISingleRequestExtensions: start");
		// 0xA0 is the context-specific [0] explicit tag that Request uses for
		// singleRequestExtensions.
		this.setTag((byte) 0xA0);
		JPKILog.getInstance().outputMethodInfo("JPKISingleRequestExtensions::JPKISingleRequestExtensions: end");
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
	public JPKISingleRequestExtensions(byte[] bData) throws Exception
	{
		super(bData);
		JPKILog.getInstance().outputMethodInfo("JPKISingleRequestExtensions::JPKISingleRequestExtensions: start");
		JPKILog.getInstance().debugOutputBinaryData("der", bData);
		JPKILog.getInstance().outputMethodInfo("JPKISingleRequestExtensions::JPKISingleRequestExtensions: end");
	}

	/**
	 * 拡張領域の証明書領域作成
	 * 
	 * @param bCaConf CA証明書
	 * @param bCvpkc 検証対象証明書
	 */
	public void creatSingleRequestExtensions(
			byte[] bCaConf, 
			byte[] bCvpkc)
	{
		JPKILog.getInstance().outputMethodInfo("JPKISingleRequestExtensions::creatSingleRequestExtensions: start");
		JPKILog.getInstance().debugOutputBinaryData("caCert", bCaConf);
		JPKILog.getInstance().debugOutputBinaryData("targetCert", bCvpkc);
		byte[] bCritical = new byte[1];
		bCritical[0] = (byte) 0xff;

		// 証明書を入れる
		JPKIASN1 fCvpkc = new JPKIASN1();
		fCvpkc.setTag((byte) 0x04);
		// The certificate bytes go straight into the OCTET STRING content, wrapped once, unlike
		// the nonce, which is DER-wrapped twice.
		fCvpkc.setData(bCvpkc);

		JPKIASN1 fCheckCrit = new JPKIASN1();
		fCheckCrit.setTag((byte) 0x01);
		fCheckCrit.setData(bCritical);

		JPKIObjectIdentifier fSubCert = new JPKIObjectIdentifier();
		fSubCert.setDataString("1.2.392.200010.10.1"); // Subscriber_Cert_Knownを指すOID

		// JPKIExtension インスタンス設定
		this.subscriberCert = new JPKIExtension();
		this.subscriberCert.setExtnId(fSubCert);
		this.subscriberCert.setCritical(fCheckCrit);
		this.subscriberCert.setExtnValue(fCvpkc);

		// 同様にCA証明書を入れる設定
		JPKIASN1 fCaConf = new JPKIASN1();
		fCaConf.setTag((byte) 0x04);
		fCaConf.setData(bCaConf);

		JPKIASN1 fReqCrit = new JPKIASN1();
		fReqCrit.setTag((byte) 0x01);
		fReqCrit.setData(bCritical);

		JPKIObjectIdentifier fTrCert = new JPKIObjectIdentifier();
		fTrCert.setDataString("1.2.392.200010.10.3"); // TrustAnchore_Cert_Knownを指すOID

		// JPKIExtension インスタンス設定
		this.trustAnchorCert = new JPKIExtension();
		// Each extension gets its own BOOLEAN node, although both share the same one-byte TRUE
		// array.
		this.trustAnchorCert.setExtnId(fTrCert);
		this.trustAnchorCert.setCritical(fReqCrit);
		this.trustAnchorCert.setExtnValue(fCaConf);

		// JPKIExtensionのリストを設定
		this.extensions = new JPKIASN1();
		this.extensions.setTag((byte) 0x30);

		// Subscriber certificate first, trust anchor second; this add order is the encoded order.
		this.extensions.add(this.subscriberCert);
		this.extensions.add(this.trustAnchorCert);
		// A second call adds another SEQUENCE child and overwrites the three fields, so it should
		// run once per instance.
		this.add(this.extensions);
		JPKILog.getInstance().outputMethodInfo("JPKISingleRequestExtensions::creatSingleRequestExtensions: end");
	}
	
}
