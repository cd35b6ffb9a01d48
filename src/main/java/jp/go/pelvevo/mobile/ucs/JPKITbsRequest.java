package jp.go.pelvevo.mobile.ucs;

import jp.go.pelvevo.mobile.common.JPKIASN1;
import jp.go.pelvevo.mobile.utility.JPKILog;

/**
 * ASN.1 OBJECT
 * 
 * 
 * 
 * RFC2560 TBS要求
 * 
 * TBSRequest ::= SEQUENCE { version [0] EXPLICIT Version DEFAULT v1, requestorName
 * [1] EXPLICIT GeneralName OPTIONAL requestList SEQUENCE OF Request,
 * requestExtentions [2] EXPLICIT Extensions OPTIONAL }
 * 
 * Version ::= INTEGER { v1(0) } Request ::= SEQUENCE { reqCert CertID,
 * singleRequestExtensions [0] EXPLICIT Extensions OPTIONAL }
 * 
 */
class JPKITbsRequest extends JPKIASN1
{
	@SuppressWarnings("unused")
	private final static int CLASS_ERR_CODE = 0x4c;

	private JPKIASN1 requestorName;
	private JPKIASN1 requestList;
	private JPKIASN1 requestExtentions;

	/**
	 * コンストラクタ
	 * 
	 */
	public JPKITbsRequest()
	{
		JPKILog.getInstance().outputMethodInfo("JPKITbsRequest::JPKITbsRequest: start");
		// No version element is built, so the DEFAULT v1 applies; DER requires a field holding its
		// default value to be omitted.
		this.setTag((byte) 0x30);
		this.requestorName = null;
		this.requestList = null;
		this.requestExtentions = null;
		JPKILog.getInstance().outputMethodInfo("JPKITbsRequest::JPKITbsRequest: end");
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
	public JPKITbsRequest(byte[] bData) throws Exception
	{
		super(bData);
		JPKILog.getInstance().outputMethodInfo("JPKITbsRequest::JPKITbsRequest: start");
		JPKILog.getInstance().outputMethodInfo("JPKITbsRequest::JPKITbsRequest: end");
	}

	/**
	 * 要求者名(requestorName)取得
	 * @return 要求者名(requestorName)
	 */
	public JPKIRequestorName getRequestorName() throws Exception
	{
		JPKILog.getInstance().outputMethodInfo("JPKITbsRequest::getRequestorName: start");
		// This assumes child 0 is the requestorName. The result is a new object parsed from that
		// child's DER, so edits to it do not reach this tree.
		JPKIASN1 fChild = (JPKIASN1) this.getFirstChild();

		JPKIRequestorName fReqName = new JPKIRequestorName(fChild.createDer());
		JPKILog.getInstance().outputMethodInfo("JPKITbsRequest::getRequestorName: end");
		return fReqName;
	}

	/**
	 * 要求者名(requestorName)格納
	 * 
	 * @param requestorName 要求者名
	 */
	public void setRequestorName(JPKIRequestorName requestorName)
	{
		JPKILog.getInstance().outputMethodInfo("JPKITbsRequest::setRequestorName: start");
		// 最初の子供として追加
		this.insert(requestorName, 0);
		JPKILog.getInstance().outputMethodInfo("JPKITbsRequest::setRequestorName: end");
	}

	/**
	 * 要求リスト(requestList)取得
	 * @return 要求リスト(requestList)
	 */
	public JPKIASN1 getRequestList()
	{
		JPKILog.getInstance().outputMethodInfo("JPKITbsRequest::getRequestList: start");
		JPKIASN1 fChild = (JPKIASN1) this.getFirstChild();
		JPKIASN1 fNextReqList = (JPKIASN1) fChild.getNextSibling();
		JPKILog.getInstance().outputMethodInfo("JPKITbsRequest::getRequestList: end");
		return fNextReqList;
	}

	/**
	 * 要求リスト(requestList)格納
	 * 
	 * @param requestList 要求リスト
	 */
	public void setRequestList(JPKIASN1 requestList)
	{
		JPKILog.getInstance().outputMethodInfo("JPKITbsRequest::setRequestList: start");
		// 2番目の子供として追加
		this.insert(requestList, 1);
		JPKILog.getInstance().outputMethodInfo("JPKITbsRequest::setRequestList: end");
	}

	/**
	 * 要求拡張領域(requestExtentions)取得
	 * @return 要求拡張領域(requestExtentions)
	 */
	public JPKIRequestExtensions getRequestExtentions() throws Exception
	{
		JPKILog.getInstance().outputMethodInfo("JPKITbsRequest::getRequestExtentions: start");
		// This assumes the last child is the requestExtensions. Like getRequestorName, it returns
		// a new object parsed from that child's DER.
		JPKIASN1 fChild = (JPKIASN1) this.getLastChild();

		JPKIRequestExtensions fReqExten = new JPKIRequestExtensions(
				fChild.createDer());
		JPKILog.getInstance().outputMethodInfo("JPKITbsRequest::getRequestExtentions: end");
		return fReqExten;
	}

	/**
	 * 要求拡張領域(requestExtentions)格納
	 * 
	 * @param requestExtension 要求拡張領域リスト
	 */
	public void setRequestExtentions(JPKIRequestExtensions requestExtension)
	{
		JPKILog.getInstance().outputMethodInfo("JPKITbsRequest::setRequestExtentions: start");
		// Index 2 places the extensions after requestorName and requestList.
		this.insert(requestExtension, 2);
		JPKILog.getInstance().outputMethodInfo("JPKITbsRequest::setRequestExtentions: end");
	}
}
