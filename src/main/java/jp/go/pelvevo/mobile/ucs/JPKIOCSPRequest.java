/*
 * Holds an OCSP request as an ASN.1 SEQUENCE node (tag 0x30) whose children are the to-be-signed
 * request and, optionally, the signature. It also keeps the request nonce beside them. Callers
 * build a JPKITbsRequest and a JPKIOptionalSignature and attach them through the setters. Each
 * setter records the object in a field and inserts it into the node's child list at a fixed
 * position. The getters only return the fields.
 */
package jp.go.pelvevo.mobile.ucs;

import jp.go.pelvevo.mobile.common.JPKIASN1;
import jp.go.pelvevo.mobile.utility.JPKILog;

/**
 * ASN.1 OBJECT
 * 
 * 
 * 
 * RFC2560 OCSP Request
 * 
 * OCSPRequest ::= SEQUENCE { tbsRequest TBSRequest, optionalSignature [0]
 * EXPLICIT Signature OPTIONAL }
 * 
 */
public class JPKIOCSPRequest extends JPKIASN1
{
	private final static int CLASS_ERR_CODE = 0x43;

	private JPKITbsRequest tbsRequest = null;
	private JPKIOptionalSignature optionalSignature = null;
	/**
	 * Kept only as a field: setNonceValue never inserts it into the child list, so it stays
	 * outside the node's children.
	 */
	private byte[] nonceValue = null;
	

	/**
	 * コンストラクタ
	 * 
	 */
	public JPKIOCSPRequest()
	{
		JPKILog.getInstance().outputMethodInfo("JPKIOCSPRequest::JPKIOCSPRequest: start");
		this.setTag((byte) 0x30);
		this.tbsRequest = null;
		this.optionalSignature = null;
		this.nonceValue = null;
		JPKILog.getInstance().outputMethodInfo("JPKIOCSPRequest::JPKIOCSPRequest: end");
	}

	/**
	 * OCSP要求(TBSRequest)取得
	 * @return OCSP要求(TBSRequest)
	 */
	public JPKITbsRequest getTbsRequest()
	{
		return this.tbsRequest;
	}

	/**
	 * OCSP要求(TBSRequest)格納
	 * 
	 * @param tbsRequest OCSP要求(TBSRequest)
	 */
	public void setTbsRequest(JPKITbsRequest tbsRequest)
	{
		JPKILog.getInstance().outputMethodInfo("JPKIOCSPRequest::setTbsRequest: start");
		this.tbsRequest = tbsRequest;
		// tbsRequestを最初の子供としてセット
		this.insert(tbsRequest, 0);
		JPKILog.getInstance().outputMethodInfo("JPKIOCSPRequest::setTbsRequest: end");
	}

	/**
	 * 署名取得
	 * @return 署名
	 */
	public JPKIOptionalSignature getOptionalSignature()
	{
		return this.optionalSignature;
	}

	/**
	 * 署名格納
	 * 
	 * @param optionalSignature 署名
	 */
	public void setOptionalSignature(JPKIOptionalSignature optionalSignature)
	{
		JPKILog.getInstance().outputMethodInfo("JPKIOCSPRequest::setOptionalSignature: start");
		// Index 1 assumes the TBS request already sits at index 0, so call setTbsRequest first.
		// This setter does not remove an earlier child itself, so calling it twice leaves both
		// inserted nodes in place.
		this.optionalSignature = optionalSignature;
		// optionalSignatureを2番目の子供にセット
		this.insert(optionalSignature, 1);
		JPKILog.getInstance().outputMethodInfo("JPKIOCSPRequest::setOptionalSignature: end");
	}
	
	/**
	 * nonce値取得
	 * @return nonce値
	 */
	public byte[] getNonceValue() {
		return this.nonceValue;
	}
	
	
	/**
	 * nonce値格納
	 * @param nonceValue nonce値
	 */
	public void setNonceValue(byte[] nonceValue) {
		this.nonceValue = nonceValue;
	}
}
