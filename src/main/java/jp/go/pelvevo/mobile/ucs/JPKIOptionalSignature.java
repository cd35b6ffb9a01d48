/*
 * Builds the optionalSignature part of an OCSP request as a [0] wrapper around a Signature
 * SEQUENCE. createOptionalSignature DER-encodes the given TBS request and signs it through
 * JPKICrypt.sign, with SHA-256 or SHA-1 chosen by nSignAlgo. It then prefixes the result as a BIT
 * STRING and pairs it with the matching algorithm OID and a NULL parameter. It also adds a certs
 * field holding the one supplied certificate. The finished SEQUENCE becomes a child of this
 * object, which the request then inserts at its second position.
 */
package jp.go.pelvevo.mobile.ucs;

import jp.go.pelvevo.mobile.common.JPKIASN1;
import jp.go.pelvevo.mobile.crypt.JPKICrypt;
import jp.go.pelvevo.mobile.utility.JPKILog;
import jp.go.pelvevo.mobile.utility.JPKIMobileException;

/**
 * ASN.1 OBJECT
 * 
 * 
 * 
 * RFC2560 署名
 * 
 * Signature ::= SEQUENCE { signatureAlgorithm AlgorithmIdentifier, signature
 * BIT STRING, certs [0] EXPLICIT SEQUENCE OF Certificate OPTIONAL }
 * 
 */
public class JPKIOptionalSignature extends JPKIASN1
{
	/**
	 * Sent as the class code in the JPKIMobileException raised when signing fails.
	 */
	private final static int	CLASS_ERR_CODE	= 0x47;

	/**
	 * コンストラクタ
	 * 
	 */
	public JPKIOptionalSignature()
	{
		JPKILog.getInstance().outputMethodInfo("JPKIOptionalSignature::JPKIOptionalSignature: start");
		// 0xA0 is the context-specific [0] explicit tag; the Signature SEQUENCE built by
		// createOptionalSignature is added beneath it.
		this.setTag((byte) 0xA0);
		JPKILog.getInstance().outputMethodInfo("JPKIOptionalSignature::JPKIOptionalSignature: end");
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
	public JPKIOptionalSignature(byte[] bData) throws Exception
	{
		// Parsing is left to the superclass; this constructor only logs the input bytes.
		super(bData);
		JPKILog.getInstance().outputMethodInfo("JPKIOptionalSignature::JPKIOptionalSignature: start");
		JPKILog.getInstance().debugOutputBinaryData("der", bData);
		JPKILog.getInstance().outputMethodInfo("JPKIOptionalSignature::JPKIOptionalSignature: end");
	}

	/**
	 * 署名作成
	 * 
	 * @param pTbsReq     TBS要求
	 * @param certField   公開鍵証明書フィールド
	 * @param govCrlVerifier    検証器
	 * @param nSignAlgo   署名アルゴリズム
	 * 
	 *                    <p>
	 *                    2の場合はSHA256withRSA、それ以外はSHA1withRSAで署名します。
	 *                    </p>
	 *                    
	 * @throws Exception 内部でエラーが発生した場合、本例外が通知されます。
	 */
	public void createOptionalSignature(
			JPKITbsRequest pTbsReq,
			JPKICertificateField certField,
			JPKIGovPostVerify govCrlVerifier,
			long nSignAlgo) throws Exception
	{
		JPKILog.getInstance().outputMethodInfo("JPKIOptionalSignature::createOptionalSignature: start");
		try {
			/*
			 * certs の作成
			 */
			JPKIASN1 fCerts = new JPKIASN1();
			// certs [0] EXPLICIT holds a SEQUENCE OF Certificate, filled here with exactly one
			// entry, the given certField.
			fCerts.setTag((byte) 0xa0);
			JPKIASN1 fSeqCert = new JPKIASN1();
			fSeqCert.setTag((byte) 0x30);
			fSeqCert.add(certField);
			fCerts.add(fSeqCert);

			JPKILog.getInstance().outputInfo(
					JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
					"JPKIOptionalSignature::createOptionalSignature: make certs of optionalSignature completed.");
	
			/*
			 * 署名を取得
			 */
			// ICデータでsignature取得
			byte[] bSignature = this.creatSignatureByICData(pTbsReq, govCrlVerifier, nSignAlgo);

			// A BIT STRING's content starts with an unused-bit count, so the array is one byte
			// longer. For example, a 256-byte RSA signature becomes 257 bytes: 0x00 followed by
			// the signature.
			byte[] sigWork = new byte[bSignature.length + 1];
			JPKILog.getInstance().debugOutputBinaryData("signature", bSignature);
			// 未使用ビット数(= 0)を先頭に追加
			sigWork[0] = 0;
			for (int i = 0; i < bSignature.length; i++)
			{
				sigWork[i + 1] = bSignature[i];
			}

			JPKILog.getInstance().debugOutputBinaryData("realSig", sigWork);
			JPKILog.getInstance().outputInfo(
					JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
					"JPKIOptionalSignature::createOptionalSignature: SIGNATURE LENGTH=" + bSignature.length);

			JPKILog.getInstance().outputInfo(
					JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
					"JPKIOptionalSignature::createOptionalSignature: REAL SIGNATURE BIT STRING LENGTH=" + sigWork.length);

			JPKIASN1 fSig = new JPKIASN1(); // 署名をbit string形式で作成
			fSig.setTag((byte) 0x03);
			fSig.setData(sigWork);

			/*
			 * 署名アルゴリズムOID作成
			 */
			JPKIObjectIdentifier fAlgorithm = new JPKIObjectIdentifier();
			// This must use the same test as creatSignatureByICData, so that the OID names the
			// algorithm actually used. Only 2 selects SHA-256; 0, 1, 3 or any other value falls to
			// SHA-1.
			if (nSignAlgo == 2) {
				fAlgorithm.setDataString("1.2.840.113549.1.1.11"); // 固定値
			} else {
				fAlgorithm.setDataString("1.2.840.113549.1.1.5"); // 固定値
			}

			/*
			 * NULL値作成
			 */
			JPKIASN1 fNullParam = new JPKIASN1();
			// Tag 0x05 with no data set is the ASN.1 NULL that RSA AlgorithmIdentifier parameters
			// carry.
			fNullParam.setTag((byte) 0x05);

			/*
			 * 署名アルゴリズムシーケンス作成
			 */
			JPKIAlgorithmIdentifier fSigAlgo = new JPKIAlgorithmIdentifier();
			fSigAlgo.add(fAlgorithm);
			fSigAlgo.add(fNullParam);

			/*
			 * OptionalSignature作成
			 */
			JPKIASN1 fOptSignature = new JPKIASN1();
			// Order follows the Signature definition: algorithm, then signature, then certs.
			// Swapping the adds changes the encoded structure.
			fOptSignature.setTag((byte) 0x30);
			fOptSignature.add(fSigAlgo);
			fOptSignature.add(fSig);
			fOptSignature.add(fCerts);

			// 作成したOptionalSignatureをObjectListに格納
			this.add(fOptSignature);
		} catch(Exception e) {
			// Any exception is logged and rethrown unchanged; nothing has been added to this
			// object at that point, because the add is the last step in the try block.
			JPKILog.getInstance().outputWarning(
					JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
					"JPKIOptionalSignature::createOptionalSignature: e.getMessage():" + e.getMessage());
			JPKILog.getInstance().outputMethodInfo("JPKIOptionalSignature::createOptionalSignature: Abnormal end");
			throw e;
		}
		JPKILog.getInstance().outputMethodInfo("JPKIOptionalSignature::createOptionalSignature: end");
	}

	/**
	 * 署名を作成
	 * 
	 * @param pTbsReq TBS要求
	 * @throws Exception 内部エラー
	 */
	@SuppressWarnings("unused")
	private byte[] creatSignatureByICData(JPKIASN1 pTbsReq, JPKIGovPostVerify govCrlVerifier, long nSignAlgo) throws Exception
	{
		JPKILog.getInstance().outputMethodInfo("JPKIOptionalSignature::creatSignatureByICData: start");
		JPKILog.getInstance()
			.outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
						"JPKIOptionalSignature::creatSignatureByICData: algo:"
						+ nSignAlgo);

		byte[] bSign;
		try {
			// 署名対象のASN.1をDer化
			byte[] bTbsReq = pTbsReq.createDer();
			// These are the internal algorithm identifiers that JPKICrypt.sign accepts. The choice
			// mirrors the OID selection in createOptionalSignature.
			int nSignAlgoInternal = 0x8004; // SHA1withRSA
			if (nSignAlgo == 2) {
				nSignAlgoInternal = 0x800C; // SHA256withRSA
			}
			JPKILog.getInstance()
				.outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
						"JPKIOptionalSignature::creatSignatureByICData: algID:"
								+ nSignAlgoInternal);
			
			bSign = JPKICrypt.sign(bTbsReq, nSignAlgoInternal);
		} catch(JPKIMobileException e) {
			JPKILog.getInstance().outputMethodInfo("JPKIOptionalSignature::creatSignatureByICData: Abnormal end");
			// Only JPKIMobileException is rewrapped, as CVS_FAILED_CREATE_REQ with detail code 1.
			// Other exceptions from createDer or sign pass through untouched.
			throw new JPKIMobileException(JPKIMobileException.JPKIMobileErrorType.CVS_FAILED_CREATE_REQ, CLASS_ERR_CODE, 1, e.getMessage());
		}

		JPKILog.getInstance().debugOutputBinaryData("bSign", bSign);
		JPKILog.getInstance().outputMethodInfo("JPKIOptionalSignature::creatSignatureByICData: end");

		return bSign;
	}
}
