/*
 * Checks that a parsed DER tree has the shape of an X.509 certificate and keeps references to its
 * parts for later lookup. The constructor checks the three children of the top SEQUENCE. It maps
 * each TBSCertificate child to a field position, shifting by one when the version is omitted, and
 * enforces the order of the optional unique IDs and extensions. It then calls certExtensionsInfo
 * to index the extensions into two parallel lists. Any structural mismatch logs an abnormal end
 * and throws, so a constructed object always has serial number, signature algorithm, issuer,
 * validity, subject and public key info set.
 */
package jp.go.pelvevo.mobile.common;

import java.util.ArrayList;
import java.util.List;

import jp.go.pelvevo.mobile.utility.JPKILog;

/**
 * No setters exist: every field is assigned in the constructor or in certExtensionsInfo, which
 * only the constructor calls.
 */
public class JPKICertASN1 {
	/** 復帰値：エラー. */
	public static final int JPKI_ASN1_CERT_ERROR = -1;
	/** 復帰値：成功. */
	public static final int JPKI_ASN1_CERT_SUCCESS = 0;


	/** クラス識別用エラーコード. */
	private final static int CLASS_ERR_CODE = 44;

	/** 証明書拡張フィールドOID：認証局識別子. */
	public static final String JPKI_CERT_OID_AUTHORITYKEYIDENTIFIER = "2.5.29.35";
	/** 証明書拡張フィールドOID：鍵用法. */
	public static final String JPKI_CERT_OID_KEYUSAGE = "2.5.29.15";
	/** 証明書拡張フィールドOID：主体者別名. */
	public static final String JPKI_CERT_OID_SUBJECTALTNAME = "2.5.29.17";
	/** 証明書拡張フィールドOID：発行者別名. */
	public static final String JPKI_CERT_OID_ISSUERALTNAME = "2.5.29.18";
	/** 証明書拡張フィールドOID：基本制約. */
	public static final String JPKI_CERT_OID_BASICCONSTRAINTS = "2.5.29.19";
	/** 証明書拡張フィールドOID：証明書失効リスト(CRL)配布ポイント. */
	public static final String JPKI_CERT_OID_CRLDISTRIBUTIONPOINTS = "2.5.29.31";
	/** 証明書拡張フィールドOID：証明書ポリシー. */
	public static final String JPKI_CERT_OID_CERTIFICATEPOLICIES = "2.5.29.32";
	/** 証明書拡張フィールドOID：主体者鍵識別子. */
	public static final String JPKI_CERT_OID_SUBJECTKEYIDENTIFIER = "2.5.29.14";
	/** 証明書拡張フィールドOID：拡張鍵用法. */
	public static final String JPKI_CERT_OID_EXTENDEDUSAGE = "2.5.29.37";
	/** 証明書拡張フィールドOID：認証局情報アクセス. */
	public static final String JPKI_CERT_OID_AUTHORITYINFOACCESS = "1.3.6.1.5.5.7.1.1";



	/** 証明書拡張フィールド格納用Key：認証局識別子. */
	public static final String JPKI_CERT_KEY_AUTHORITYKEYIDENTIFIER = "authorityKeyIdentifier";
	/** 証明書拡張フィールド格納用Key：鍵用法. */
	public static final String JPKI_CERT_KEY_KEYUSAGE = "keyUsage";
	/** 証明書拡張フィールド格納用Key：主体者別名. */
	public static final String JPKI_CERT_KEY_SUBJECTALTNAME = "subjectAltName";
	/** 証明書拡張フィールド格納用Key：発行者別名. */
	public static final String JPKI_CERT_KEY_ISSUERALTNAME = "issuerAltName";
	/** 証明書拡張フィールド格納用Key：基本制約. */
	public static final String JPKI_CERT_KEY_BASICCONSTRAINTS = "basicConstraints";
	/** 証明書拡張フィールド格納用Key：証明書失効リスト(CRL)配布ポイント. */
	public static final String JPKI_CERT_KEY_CRLDISTRIBUTIONPOINTS = "cRLDistributionPoints";
	/** 証明書拡張フィールド格納用Key：証明書ポリシー. */
	public static final String JPKI_CERT_KEY_CERTIFICATEPOLICIES = "certificatePolicies";
	/** 証明書拡張フィールド格納用Key：主体者鍵識別子. */
	public static final String JPKI_CERT_KEY_SUBJECTKEYIDENTIFIER = "subjectKeyIdentifier";
	/** 証明書拡張フィールド格納用Key：拡張鍵用法. */
	public static final String JPKI_CERT_KEY_EXTENDEDUSAGE = "extendedKeyUsage";
	/** 証明書拡張フィールド格納用Key：認証局情報アクセス. */
	public static final String JPKI_CERT_KEY_AUTHORITYINFOACCESSE = "authorityInfoAccess";



	/** 証明書拡張フィールド格納用Key：Unknown */
	public static final String JPKI_CERT_KEY_UNKNOWN = "unknown";

	/** 証明書情報 */
	private JPKIASN1 top = null;

	/**
	 * Each holds the matching TBSCertificate child node; version, issuerUniqueID and
	 * subjectUniqueID stay null when the certificate omits them.
	 */
	private JPKIASN1 version = null;
	private JPKIASN1 serialNumber = null;
	private JPKIASN1 tbsCertSigAlgo = null;
	private JPKIDirASN1 issuer = null;
	private JPKIASN1 validity = null;
	private JPKIDirASN1 subject = null;
	private JPKIASN1 subKeyInfo = null;
	private JPKIASN1 issuerUniqueID = null;
	private JPKIASN1 subjectUniqueID = null;
	/**
	 * Holds the SEQUENCE inside the [3] wrapper, not the wrapper itself, and stays null when there
	 * is no extensions field.
	 */
	private JPKIASN1 extensionsTop = null;
	/**
	 * Parallel lists: the key at index i names the extension whose Extension node sits at index i
	 * of extValues; both stay null when there is no extensions field.
	 */
	private List extKeys = null;
	private List extValues = null;

	/**
	 * コンストラクタ
	 * @param baseASN1 基点となるasn1構造
	 */
	public JPKICertASN1(JPKIASN1 baseASN1) throws Exception {

		final String METHOD_NAME = "JPKICertASN1:JPKICertASN1";

		JPKILog.getInstance().outputMethodInfo(
				METHOD_NAME + ": start");

		// baseASN1 must be non-null. Its node must be a SEQUENCE (tag 48) with exactly three
		// children: tbsCertificate, signatureAlgorithm and signatureValue. If tbsCertificate has
		// fewer children than the required fields, the certificate is rejected.
		this.top = baseASN1;

		// 証明書ASN1構造のトップノードチェック
		if( this.top.getTag() != 48 ){
			// Tag 48 is the DER SEQUENCE tag (0x30); the certificate, TBSCertificate, algorithm
			// identifiers, names, validity and key info must all carry it.
			JPKILog.getInstance().outputMethodInfo(
					METHOD_NAME + ": " + "Abnormal end");
			throw new Exception("error Format Certificate");
		}

		// 証明書ASN1構造のトップノード以下のデータ数チェック
		if( this.top.getChildCount() != 3 ){
			JPKILog.getInstance().outputMethodInfo(
					METHOD_NAME + ": " + "Abnormal end");
			throw new Exception("error Format under Certificate");
		}

		// TBSCertificate 部情報
		JPKIASN1 tbsCert = (JPKIASN1)this.top.getChildAt(0);
		if(tbsCert.getTag() != 48){
			JPKILog.getInstance().outputMethodInfo(
					METHOD_NAME + ": " + "Abnormal end");
			throw new Exception("error Format TBSCertificate");
		}

		// TBSCertificate 部以下の情報を一旦退避する
		int tmp = 0;
		// バージョン部が省略されている場合の位置補正
		int offset = 0;
		// Records the last optional field seen, so each may appear at most once and only in the
		// order issuerUniqueID, subjectUniqueID, extensions; for example extensions followed by
		// issuerUniqueID finds beforepos 3 >= 1 and throws, and a second issuerUniqueID finds 1 >=
		// 1 and throws.
		int beforepos = 0;	// 0:初期状態、1:issuerUniqueID処理済、
						// 2:subjectUniqueID処理済、3:extensions処理済
		for( int i=0; i<tbsCert.getChildCount(); i++ ){
			// With the version omitted, children [serial, sigAlg, issuer, validity, subject, spki]
			// map as i=0 to tmp 0, then offset becomes 1 so i=1 to tmp 2 up to i=5 to tmp 6; with
			// the version present, i and tmp stay equal up to 6.
			tmp = i + offset;
			JPKIASN1 node = (JPKIASN1)tbsCert.getChildAt(i);
			switch (tmp) {
			case 0:
				// -96 is the signed-byte form of 0xA0, the explicit [0] version tag; tag 2 is
				// INTEGER, meaning the version was omitted and this node is already the serial
				// number.
				if( node.getTag() == -96 ){
					// [0] バージョン部
					this.version = node;

				} else if( node.getTag() == 2 ){
					// [0] シリアル番号部
					this.serialNumber = node;
					// Shifting by one sends the next child to case 2 (signature) instead of case
					// 1, so later positions line up as if the version were present.
					offset = 1;
				} else {
					JPKILog.getInstance().outputMethodInfo(
							METHOD_NAME + ": " + "Abnormal end");
					throw new Exception("error format version or serialNumber");
				}
				break;
			// Reached only when the version was present, because offset 1 skips tmp 1 otherwise.
			case 1:
				if( node.getTag() != 2){
					JPKILog.getInstance().outputMethodInfo(
							METHOD_NAME + ": " + "Abnormal end");
					throw new Exception("Not found serialNumber");
				}
				// [1] シリアル番号部
				this.serialNumber = node;
				break;
			case 2:
				if( node.getTag() != 48){
					JPKILog.getInstance().outputMethodInfo(
							METHOD_NAME + ": " + "Abnormal end");
					throw new Exception("Not found signature");
				}
				// 証明書の署名値の生成に使用されたアルゴリズム名部
				this.tbsCertSigAlgo = node;
				break;
			case 3:
				if( node.getTag() != 48){
					JPKILog.getInstance().outputMethodInfo(
							METHOD_NAME + ": " + "Abnormal end");
					throw new Exception("Not found issuer");
				}
				// [3] 発行者部
				this.issuer = new JPKIDirASN1(node, "issuer");
				break;
			case 4:
				if( node.getTag() != 48){
					JPKILog.getInstance().outputMethodInfo(
							METHOD_NAME + ": " + "Abnormal end");
					throw new Exception("Not found validity");
				} else if( node.getChildCount() != 2){
					// Validity must hold exactly two children, notBefore and notAfter.
					JPKILog.getInstance().outputMethodInfo(
							METHOD_NAME + ": " + "Abnormal end");
					throw new Exception("error format validity");
				}
				// 証明書[4]の有効期間部
				this.validity = node;
				// [4]の有効期間部の開始・終了
				JPKIASN1 validNotBefore = (JPKIASN1)validity.getChildAt(0);
				JPKIASN1 validNotAfter = (JPKIASN1)validity.getChildAt(1);
				break;
			case 5:
				if( node.getTag() != 48){
					JPKILog.getInstance().outputMethodInfo(
							METHOD_NAME + ": " + "Abnormal end");
					throw new Exception("Not found subject");
				}
				// [5] 主体部
				this.subject = new JPKIDirASN1(node, "subject");
				break;
			case 6:
				if( node.getTag() != 48){
					JPKILog.getInstance().outputMethodInfo(
							METHOD_NAME + ": " + "Abnormal end");
					throw new Exception("Not found subjectPublicKeyInfo");
				}
				// [6] 公開鍵情報部
				this.subKeyInfo = node;
				break;
			// Positions after the public key info are told apart by tag, not by position: -127
			// (0x81) is [1] issuerUniqueID, -126 (0x82) is [2] subjectUniqueID, -93 (0xA3) is the
			// explicit [3] extensions wrapper, and any other tag throws.
			default:
				// [7],[8],[9]の初期処理をする。
				switch (node.getTag()) {
				case -127:
					// [1]発行者固有識別子部
					if( beforepos >= 1 ){
						JPKILog.getInstance().outputMethodInfo(
								METHOD_NAME + ": " + "Abnormal end");
						throw new Exception("Invalid position issuerUniqueID");
					} else {
						this.issuerUniqueID = node;
						beforepos = 1;
					}
					break;
				case -126:
					// [2]主体者固有識別子部
					if( beforepos >= 2 ){
						JPKILog.getInstance().outputMethodInfo(
								METHOD_NAME + ": " + "Abnormal end");
						throw new Exception("Invalid position subjectUniqueID");
					} else {
						this.subjectUniqueID = node;
						beforepos = 2;
					}
					break;
				case -93:
					// [3]拡張部
					if( beforepos >= 3 ){
						JPKILog.getInstance().outputMethodInfo(
								METHOD_NAME + ": " + "Abnormal end");
						throw new Exception("Invalid position extensions");
					} else {
						// The [3] wrapper must contain exactly the one Extensions SEQUENCE; its
						// children are the individual Extension entries.
						if( node.getChildCount() != 1){
							JPKILog.getInstance().outputMethodInfo(
									METHOD_NAME + ": " + "Abnormal end");
							throw new Exception("error Format Extensions");
						}
						this.extensionsTop = (JPKIASN1)node.getChildAt(0);
						// certExtensionsInfo reads extensionsTop, so it must be assigned first; a
						// failure there aborts construction.
						if( this.certExtensionsInfo() != JPKI_ASN1_CERT_SUCCESS) {
							JPKILog.getInstance().outputMethodInfo(
									METHOD_NAME + ": " + "Abnormal end");
							throw new Exception("error Format Extensions");
						}
						beforepos = 3;
					}
					break;
				default:
					JPKILog.getInstance().outputMethodInfo(
							METHOD_NAME + ": " + "Abnormal end");
					throw new Exception("error Format under TBSCertificate");
				}
				break;
			}
		}

		// TBSCertificate 部の必須項目(subjectPublicKeyInfo まで)の有無チェック
		if( this.subKeyInfo == null ){
			JPKILog.getInstance().outputMethodInfo(
					METHOD_NAME + ": " + "Abnormal end");
			throw new Exception("error Format under TBSCertificate");
		}

		// 署名アルゴリズム部のタグチェック
		JPKIASN1 tmpASN1 = (JPKIASN1)this.top.getChildAt(1);
		// The signature algorithm and value are checked only after the TBS walk, so TBS errors are
		// reported first; tag 3 is BIT STRING.
		if( tmpASN1.getTag() != 48){
			JPKILog.getInstance().outputMethodInfo(
					METHOD_NAME + ": " + "Abnormal end");
			throw new Exception("error Format signatureAlgorithm");
		}
		// 署名値部のタグチェック
		tmpASN1 = (JPKIASN1)this.top.getChildAt(2);
		if( tmpASN1.getTag() != 3){
			JPKILog.getInstance().outputMethodInfo(
					METHOD_NAME + ": " + "Abnormal end");
			throw new Exception("error Format signatureValue");
		}

		JPKILog.getInstance().outputMethodInfo(
				METHOD_NAME + ": " + "end");
		return;
	}

	/**
	 * Extensions部の情報を解析する
	 * @return 成功時 JPKI_ASN1_CERT_SUCCESS、エラー時 JPKI_ASN1_CERT_ERROR
	 */
	private int certExtensionsInfo(){

		final String METHOD_NAME = "JPKICertASN1:certExtensionsInfo";

		JPKILog.getInstance().outputMethodInfo(METHOD_NAME + ": " + "start");

		// Fresh lists on each call; the constructor reaches this at most once because beforepos
		// rejects a second extensions field.
		this.extKeys = new ArrayList();
		this.extValues = new ArrayList();

		JPKIASN1 extInfo;
		JPKIASN1 childInfo;
		String oidStr = null;

		for( int i=0; i<this.extensionsTop.getChildCount(); i++ ){
			extInfo = (JPKIASN1)this.extensionsTop.getChildAt(i);
			// Each Extension needs at least one child whose tag is 6 (OBJECT IDENTIFIER); an empty
			// entry or a non-OID first child fails the whole parse and leaves the lists partly
			// filled.
			if( extInfo.getChildCount() < 1 ){
				JPKILog.getInstance().outputInfo(
						JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
						METHOD_NAME + ": " + "nRtn=" + JPKI_ASN1_CERT_ERROR);
				JPKILog.getInstance().outputMethodInfo(
						METHOD_NAME + ": " + "cert error end");
				return JPKI_ASN1_CERT_ERROR;
			}
			childInfo = (JPKIASN1)extInfo.getChildAt(0);
			if( childInfo.getTag() != 6 ){
				JPKILog.getInstance().outputInfo(
						JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
						METHOD_NAME + ": " + "nRtn=" + JPKI_ASN1_CERT_ERROR);
				JPKILog.getInstance().outputMethodInfo(
						METHOD_NAME + ": " + "cert error end");
				return JPKI_ASN1_CERT_ERROR;
			} else {
				// The OID's string form is matched against the dotted constants above; unmatched
				// OIDs go under JPKI_CERT_KEY_UNKNOWN, and a repeated OID adds a second entry
				// rather than replacing the first, so both lists keep certificate order.
				oidStr = childInfo.toDataString();
				if(oidStr.equals(JPKI_CERT_OID_AUTHORITYKEYIDENTIFIER)){
					this.extKeys.add(JPKI_CERT_KEY_AUTHORITYKEYIDENTIFIER);
					// The whole Extension node is stored, not just its value, so callers read the
					// OID and the remaining fields from its children.
					this.extValues.add(extInfo);
				} else if(oidStr.equals(JPKI_CERT_OID_KEYUSAGE)){
					this.extKeys.add(JPKI_CERT_KEY_KEYUSAGE);
					this.extValues.add(extInfo);
				} else if(oidStr.equals(JPKI_CERT_OID_SUBJECTALTNAME)){
					this.extKeys.add(JPKI_CERT_KEY_SUBJECTALTNAME);
					this.extValues.add(extInfo);
				} else if(oidStr.equals(JPKI_CERT_OID_ISSUERALTNAME)){
					this.extKeys.add(JPKI_CERT_KEY_ISSUERALTNAME);
					this.extValues.add(extInfo);
				} else if(oidStr.equals(JPKI_CERT_OID_BASICCONSTRAINTS)){
					this.extKeys.add(JPKI_CERT_KEY_BASICCONSTRAINTS);
					this.extValues.add(extInfo);
				} else if(oidStr.equals(JPKI_CERT_OID_CRLDISTRIBUTIONPOINTS)){
					this.extKeys.add(JPKI_CERT_KEY_CRLDISTRIBUTIONPOINTS);
					this.extValues.add(extInfo);
				} else if(oidStr.equals(JPKI_CERT_OID_CERTIFICATEPOLICIES)){
					this.extKeys.add(JPKI_CERT_KEY_CERTIFICATEPOLICIES);
					this.extValues.add(extInfo);
				} else if(oidStr.equals(JPKI_CERT_OID_SUBJECTKEYIDENTIFIER)){
					this.extKeys.add(JPKI_CERT_KEY_SUBJECTKEYIDENTIFIER);
					this.extValues.add(extInfo);
				} else if(oidStr.equals(JPKI_CERT_OID_EXTENDEDUSAGE)){
					this.extKeys.add(JPKI_CERT_KEY_EXTENDEDUSAGE);
					this.extValues.add(extInfo);
				} else if(oidStr.equals(JPKI_CERT_OID_AUTHORITYINFOACCESS)){
					this.extKeys.add(JPKI_CERT_KEY_AUTHORITYINFOACCESSE);
					this.extValues.add(extInfo);
				} else {
					this.extKeys.add(JPKI_CERT_KEY_UNKNOWN);
					this.extValues.add(extInfo);
				}
			}
		}

		JPKILog.getInstance().outputInfo(
				JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
				METHOD_NAME + ": " + "nRtn=" + JPKI_ASN1_CERT_SUCCESS);
		JPKILog.getInstance().outputMethodInfo(
				METHOD_NAME + ": " + "end");

		return JPKI_ASN1_CERT_SUCCESS;
	}

	/**
	 * 証明書[3]の発行者用情報
	 */
	public JPKIDirASN1 getIssuerDirASN1() {
		return this.issuer;
	}

	/**
	 * 証明書[4]の有効期間用情報
	 */
	public JPKIASN1 getValidity() {
		return this.validity;
	}

	/**
	 * 証明書[5]の主体者用情報
	 */
	public JPKIDirASN1 getSubjectDirASN1() {
		return this.subject;
	}

	/**
	 * 証明書[1]のシリアル番号の情報
	 */
	public JPKIASN1 getSerialNumberASN1() {
		return this.serialNumber;
	}

	/**
	 * 証明書[6]の公開鍵情報
	 */
	public JPKIASN1 getSubjectPublicKeyInfo() {
		return this.subKeyInfo;
	}


	/**
	 * 証明書[7]の発行者固有識別子情報
	 */
	public JPKIASN1 getIssuerUniqueID() {
		return this.issuerUniqueID;
	}

	/**
	 * 証明書[8]の主体者固有識別子情報
	 */
	public JPKIASN1 getSubjectUniqueID() {
		return this.subjectUniqueID;
	}


	/**
	 * TBSCertificateノードの情報を取得
	 */
	public JPKIASN1 getTBSCertificateNode() {
		// The constructor guarantees that this child exists and is a SEQUENCE.
		return (JPKIASN1)this.top.getChildAt(0);
	}

	/**
	 * 証明書署名アルゴリズムの情報を取得
	 */
	public JPKIASN1 getCertSignAlgoNode() {
		return (JPKIASN1)this.top.getChildAt(1);
	}

	/**
	 * 証明書署名アルゴリズムのパラメータ情報を取得
	 * @return パラメータがない場合は null
	 */
	public JPKIASN1 getCertSignAlgoParamNode() {

		String METHOD_NAME = "JPKICertASN1:getCertSignAlgoParamNode";
		JPKILog.getInstance().outputMethodInfo(METHOD_NAME + ": " + "start");

		JPKIASN1 tmpASN1 = (JPKIASN1)this.top.getChildAt(1);
		// An algorithm identifier with two children carries its parameters in the second; for
		// example an OID plus NULL returns the NULL node, and an OID alone returns null.
		if(tmpASN1.getChildCount() == 2){
			JPKILog.getInstance().outputMethodInfo(METHOD_NAME + ": " + "end");
			return (JPKIASN1)tmpASN1.getChildAt(1);
		} else {
			JPKILog.getInstance().outputMethodInfo(METHOD_NAME + ": " + "end(null)");
			return null;
		}
	}

	/**
	 * TBSCertificate部の署名アルゴリズムの情報を取得
	 */
	public JPKIASN1 getTBSCertSignAlgoNode() {
		return this.tbsCertSigAlgo;
	}

	/**
	 * TBSCertificate部の署名アルゴリズムのパラメータ情報を取得
	 * @return パラメータがない場合は null
	 */
	public JPKIASN1 getTBSCertSignAlgoParamNode() {

		String METHOD_NAME = "JPKICertASN1:getTBSCertSignAlgoParamNode";
		JPKILog.getInstance().outputMethodInfo(METHOD_NAME + ": " + "start");

		// tbsCertSigAlgo is non-null after construction, because reaching the public key info at
		// position 6 means position 2 was filled.
		JPKIASN1 tmpASN1 = (JPKIASN1)this.tbsCertSigAlgo;
		if(tmpASN1.getChildCount() == 2){
			JPKILog.getInstance().outputMethodInfo(METHOD_NAME + ": " + "end");
			return (JPKIASN1)tmpASN1.getChildAt(1);
		} else {
			JPKILog.getInstance().outputMethodInfo(METHOD_NAME + ": " + "end(null)");
			return null;
		}
	}

	/**
	 * 証明書署名値の情報を取得
	 * @return JPKIASN1
	 */
	public JPKIASN1 getSignatureNode() {
		return (JPKIASN1)this.top.getChildAt(2);
	}

	/**
	 * 自身の情報を取得
	 * @return JPKIASN1
	 */
	public JPKIASN1 getSelfNode() {
		return this.top;
	}

	/**
	 * バージョン情報を取得
	 * @return JPKIASN1
	 */
	public JPKIASN1 getVersionNode() {
		// Null when the version field was omitted.
		return this.version;
	}

	/**
	 * Returns the inner Extensions SEQUENCE, or null when the certificate has none.
	 */
	public JPKIASN1 getTopExtension(){
		return extensionsTop;
	}

	/**
	 * The cast holds because certExtensionsInfo creates ArrayList instances; the internal list
	 * itself is returned, so caller changes alter this object, and null comes back when there are
	 * no extensions.
	 */
	public ArrayList getExtKeys(){
		return (ArrayList)extKeys;
	}

	/**
	 * Index-aligned with getExtKeys: entry i is the Extension node named by key i.
	 */
	public ArrayList getExtValues(){
		return (ArrayList)extValues;
	}

	@Override
	public String toString(){
		return "Certificate";
	}
}
