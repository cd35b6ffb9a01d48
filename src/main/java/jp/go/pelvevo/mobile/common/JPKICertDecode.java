/*
 * Decodes a certificate from raw bytes and prepares its contents for display. decodeCertFile runs
 * in a fixed order: it parses the bytes into a JPKIASN1 tree, wraps that tree in a JPKICertASN1,
 * and has the basic and extension decoders append display items to the shared mDetailItemList. It
 * then computes the fingerprints. The getters read the state that step leaves behind, so they are
 * meant to be called only after decodeCertFile has returned 0. getCertType and getCardCertType
 * choose which view getter yields data, and getUserBasicViewInfo and getOtherBasicViewInfo accept
 * complementary sets of certificates.
 */
package jp.go.pelvevo.mobile.common;

import java.util.ArrayList;
import java.util.List;

import jp.go.pelvevo.mobile.ucs.JPKIUserCertBasicData;
import jp.go.pelvevo.mobile.utility.JPKILog;
import jp.go.pelvevo.mobile.utility.R;

/**
 * 証明書データ解析
 */
public class JPKICertDecode {
	/**
	 * 証明書種別
	 */
	/** ユーザ証明書 */
	public static final int JPKI_CERTFILETYPE_USER = 0;
	/** CA証明書 */
	public static final int JPKI_CERTFILETYPE_CA = 1;
	/** 他証明書 */
	public static final int JPKI_CERTFILETYPE_OTHER = 2;
	
	/**
	 * CA発行証明書ItemNameCode
	 */
	/** その他		ItemCodeが存在しない場合 */
	public static final int JPKI_ITEMNAME_OTHER = -1;

	/** SHA-1またはSHA-256ダイジェスト値 */
    private String mFingerPrintSHA1or256;
    /** MD5ダイジェスト値 */
    private String mFingerPrintMD5;

	/** アルゴリズムID */
    private int mAlgID;

	/** 基本情報 */
    private JPKICertDecodeBasic mBasicInfo;
    /** 拡張領域へ格納された情報 */
    private JPKICertDecodeExtension mExtensionInfo;
    /** 詳細情報 */
    private List mDetailItemList;
    /** ASN1用クラス */
    private JPKIASN1 mAsn1;
    /** 証明書ASN1用クラス */
    private JPKICertASN1 mCertAsn1;
    /** ユーザ入力名最大値 */
    private static final int	NAME_MAX_CNT		= 100;
    /** ユーザ入力住所最大値 */
    private static final int	ADDRESS_MAX_CNT		= 200;
    /** クラスでエラー */
    private static final int CLASS_ERR_CODE   =   45;
    /** ログ用アルゴリズム表示 */
    private String mLogAlgID;
    
	/**
	 * コンストラクタ.
	 */
	public JPKICertDecode() {
		// This is the same value the SHA-1 branch of decodeCertFile sets, so getAlgIDflg reports
		// it until a SHA-256 certificate has been decoded.
		mAlgID				=	32772;
		mBasicInfo			=	null;
		mExtensionInfo		=	null;
		mDetailItemList		=	null;		
		mAsn1				=	null;
		mCertAsn1			=	null;
		mFingerPrintSHA1or256			=	null;
		mFingerPrintMD5				=	null;
		mLogAlgID			=	null;
		
		// The two decoders and the list are created once per instance, and decodeCertFile fills
		// them in place; the list is an ArrayList because decodeCertFile casts it to ArrayList
		// when handing it to the decoders.
		mBasicInfo		=	new JPKICertDecodeBasic();
		mExtensionInfo	=	new JPKICertDecodeExtension();
		mDetailItemList	=	new ArrayList();	
	}

	/**
	 * 証明書の解析.
	 * @param certData 証明書データ
	 * @return 処理結果
	 */
	public int decodeCertFile(byte[] certData) {

		// Only used to hold the single detail item read at index 2 while the signature algorithm
		// is checked.
		List tempList1;		// リスト
		JPKILog.getInstance().outputMethodInfo("JPKICertDecode::decodeCertFile: start");

		try{
			JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "cert analyze start");

			// asn1解析
			try{
			    JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "asn1 making tree start");
				// Any parse exception ends decoding with -1 before mCertAsn1 or the detail list is
				// touched.
				mAsn1 = new JPKIASN1(certData);
			    JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "asn1 making tree end");
			}
			catch(Exception e){
				JPKILog.getInstance().outputWarning(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "JPKICertDecode::decodeCertFile: e.getMessage():" + e.getMessage());
			    JPKILog.getInstance().outputWarning(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "asn1 making tree failed");
				JPKILog.getInstance().outputMethodInfo("JPKICertDecode::decodeCertFile: Abnormal end");
				return -1;
			}

			// asn1検証
			try{
				JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "cert verify start");
				// Built from the tree just parsed, so it needs the previous step to have
				// succeeded; an exception here also returns -1.
				mCertAsn1 = new JPKICertASN1(mAsn1);
				JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "cert verify end");
			}
			catch(Exception e){
				JPKILog.getInstance().outputWarning(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "JPKICertDecode::decodeCertFile: e.getMessage():" + e.getMessage());
			    JPKILog.getInstance().outputWarning(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "cert verify failed");
				JPKILog.getInstance().outputMethodInfo("JPKICertDecode::decodeCertFile: Abnormal end");
				return -1;
			}

			// 基本情報解析
			JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "basic data analyze start");
			// The basic decoder appends first and the extension decoder second, so the basic items
			// fill the low indexes; the fixed positions read later (index 2 here, 0 to 6 in
			// getDetailViewInfo) depend on this order.
			if(mBasicInfo.decodeBasicInfo(mCertAsn1, (ArrayList) mDetailItemList) < 0){
			    JPKILog.getInstance().outputWarning(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "basic data analyze failed");
			    JPKILog.getInstance().outputMethodInfo("JPKICertDecode::decodeCertFile: Abnormal end");
				return -1;
			}
			JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "basic data analyze end");

			// 拡張情報解析
			JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "extentions data analyze start");
			// A negative result from either decoder means failure; items already appended stay in
			// mDetailItemList even though -1 is returned.
			if(mExtensionInfo.decodeExtensionInfo(mCertAsn1, (ArrayList) mDetailItemList) < 0){
			    JPKILog.getInstance().outputWarning(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "extentions data analyze failed");
			    JPKILog.getInstance().outputMethodInfo("JPKICertDecode::decodeCertFile: Abnormal end");
				return -1;
			}
			JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "extentions data analyze end");

//----------フィンガー・プリントの作成----------
			// 証明書署名アルゴリズム
			tempList1 = new ArrayList(1);
			// Index 2 is taken to be the signature algorithm item; a list with fewer than three
			// items throws here, and the outer catch turns that into -1.
			tempList1.add(mDetailItemList.get(2));
			// This is an exact, case-sensitive match on one string; any other algorithm text,
			// including other SHA-2 names, takes the SHA-1 branch.
			if(((JPKICertDetailItems) tempList1.get(0)).getDetail().equals("Sha-256WithRSAEncryption")) {
			   	// フィンガープリントの作成 SHA-256
				mAlgID					=	32780;
				// The digest covers the whole certData array as passed in, and the SHA-256 branch
				// also sets mAlgID and the log label.
				mFingerPrintSHA1or256			=	JPKICertDecodeCommon.makeFingerPrint(certData, "SHA-256");
				mLogAlgID				=	"SHA256：";
			}
			else{
				// フィンガープリントの作成 SHA-1
				mAlgID					=	32772;
				mFingerPrintSHA1or256			=	JPKICertDecodeCommon.makeFingerPrint(certData, "SHA-1");
				mLogAlgID				=	"SHA1：";
			}

		   	// フィンガープリントの作成 MD5
			mFingerPrintMD5				=	JPKICertDecodeCommon.makeFingerPrint(certData, "MD5");

//----------フィンガー・プリントの作成 終わり----------

			JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "cert analyze end");

		}
		catch(Exception e){
			// This catches anything the steps above throw without their own handler, such as index
			// errors or a failing digest call, and reports it as -1.
			JPKILog.getInstance().outputWarning(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "JPKICertDecode::decodeCertFile: e.getMessage():" + e.getMessage());
		    JPKILog.getInstance().outputWarning(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "cert analyze failed");
		    JPKILog.getInstance().outputMethodInfo("JPKICertDecode::decodeCertFile: Abnormal end");
			return -1;
		}
		JPKILog.getInstance().outputMethodInfo("JPKICertDecode::decodeCertFile: end");
		// 0 is returned only when every step succeeded; every failure path returns -1.
		return 0;
	}

	/**
	 * 証明書種別を取り出し.
	 * @return 証明書種別
	 */
	public int getCertType() {
		// Starts at OTHER, so OTHER is returned when neither check below matches.
		int retType = JPKI_CERTFILETYPE_OTHER;
		
		JPKILog.getInstance().outputMethodInfo("JPKICertDecode::getCertType: start");

		// The CA check comes first, so a certificate the extension decoder marks as CA is reported
		// as CA even if the basic decoder would also call it a user certificate.
		if(mExtensionInfo.isCA()){		//CA証明書
			retType = JPKI_CERTFILETYPE_CA;
			JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "CertType is JPKI_CERTFILETYPE_CA");
		}
		else if(mBasicInfo.isUserCert())	//ユーザ証明書
		{
			retType = JPKI_CERTFILETYPE_USER;
			JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "CertType is JPKI_CERTFILETYPE_USER");
		}
		else								//CA証明書でもユーザ証明書でもない
		{
			JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "CertType is JPKI_CERTFILETYPE_OTHER");
			retType = JPKI_CERTFILETYPE_OTHER;
		}	
		
		JPKILog.getInstance().outputMethodInfo("JPKICertDecode::getCertType: end");
		return retType;
	}
	
	/**
	 * ユーザ証明書表示用PINコード取り扱い用構造体を取り出し.
	 * @return ユーザ証明書表示用PINコード取り扱い用構造体
	 */
	public JPKICertViewUserBasic getUserBasicViewInfo() {

		// 構造体領域の確保
		JPKICertViewUserBasic userViewInfo = null;
		
		JPKILog.getInstance().outputMethodInfo("JPKICertDecode::getUserBasicViewInfo: start");

		// Only a user certificate whose card type is 3 or 1 continues; every other case returns
		// null, which is exactly the set getOtherBasicViewInfo rejects.
		try {
			// カード証明書種別 3:署名用, 1:半公的署名用
			if((getCertType() != JPKI_CERTFILETYPE_USER)
					||(
							(getCardCertType() != 3 )
							&&(getCardCertType() != 1 )
						)
			){
				JPKILog.getInstance().outputWarning(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "CertType is not User Sign");
				JPKILog.getInstance().outputMethodInfo("JPKICertDecode::getUserBasicViewInfo: Abnormal end");
				return null;
			}
		
			// 氏名
			String strName = JPKICertDecodeCommon.cutString(mExtensionInfo.getBasicUserName(), 0, NAME_MAX_CNT);
	
			// 住所
			String strAddress = JPKICertDecodeCommon.cutString(mExtensionInfo.getBasicAddress(), 0, ADDRESS_MAX_CNT);
					
			// 発行局 名前
			String strIssuer = mExtensionInfo.getBasicIssuerAltName();
			
			// 生年月日
			String strDateOfBirth = JPKICertDecodeCommon.getStrDateOfBirth(mExtensionInfo.getBasicDateOfBirth());
			
			// 性別
			String strGender = JPKICertDecodeCommon.getStrGender(mExtensionInfo.getBasicGender());
				
			// 代替文字氏名
			String strSubName = JPKICertDecodeCommon.getAlternativeName(mExtensionInfo.getBasicSubUserName(), mExtensionInfo.getBasicUserName(), NAME_MAX_CNT);
					
			// 代替文字住所
			String strSubAddress = JPKICertDecodeCommon.getAlternativeName(mExtensionInfo.getBasicSubAddress(), mExtensionInfo.getBasicAddress(), ADDRESS_MAX_CNT);
		    JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "JPKICertDecode::getUserBasicViewInfo: strName : " + strName);
		    JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "JPKICertDecode::getUserBasicViewInfo: strAddress : " + strAddress);			
		    JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "JPKICertDecode::getUserBasicViewInfo: strDateOfBirth : " + strDateOfBirth);			
		    JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "JPKICertDecode::getUserBasicViewInfo: strGender : " + strGender);			
		    JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "JPKICertDecode::getUserBasicViewInfo: strSubName : " + strSubName);			
		    JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "JPKICertDecode::getUserBasicViewInfo: strSubAddress : " + strSubAddress);			
		    JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "JPKICertDecode::getUserBasicViewInfo: mBasicInfo.getNotBeforeBasic() : " + mBasicInfo.getNotBeforeBasic());			
		    JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "JPKICertDecode::getUserBasicViewInfo: mBasicInfo.getNotAfterBasic() : " + mBasicInfo.getNotAfterBasic());			
		    JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "JPKICertDecode::getUserBasicViewInfo: strIssuer : " + strIssuer);			

			// This is reached only if every conversion above succeeded; an exception anywhere in
			// the try leaves userViewInfo null, and that null is returned.
			userViewInfo = new JPKICertViewUserBasic(
					strName,
					strAddress,
					strDateOfBirth,
					strGender,
					strSubName,
					strSubAddress,
					mBasicInfo.getNotBeforeBasic(),
					mBasicInfo.getNotAfterBasic(),
					strIssuer);
		}
		catch(Exception e){
			JPKILog.getInstance().outputWarning(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "JPKICertDecode::getUserBasicViewInfo: e.getMessage():" + e.getMessage());
		}
		
		JPKILog.getInstance().outputMethodInfo("JPKICertDecode::getUserBasicViewInfo: end");
		return userViewInfo;
	}

	/**
	 * その他証明書（CA，利用者証明書など）表示用PINコード取り扱い用構造体を取り出し(基本情報).
	 * @return その他証明書（CA，利用者証明書など）表示用PINコード取り扱い用構造体(基本情報)
	 */
	public JPKICertViewOtherBasic getOtherBasicViewInfo() {

		// 構造体領域の確保
		JPKICertViewOtherBasic otherViewBasicInfo = null;
		
		JPKILog.getInstance().outputMethodInfo("JPKICertDecode::getOtherBasicViewInfo: start");

		try {
			// カード証明書種別 3:署名用, 1:半公的署名用
			if(
				(getCertType() == JPKI_CERTFILETYPE_USER)
				&&(
					(getCardCertType() == 3 )
					||(getCardCertType() == 1 )
				)
			){
				JPKILog.getInstance().outputWarning(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "CertType is User Sign");
				JPKILog.getInstance().outputMethodInfo("JPKICertDecode::getOtherBasicViewInfo: Abnormal end");
				return null;			
			}
					
			// An empty subject alternative name falls back to the basic subject. If the getter
			// returned null, length() would throw, the catch would run and the method would return
			// null.
			String strSubject = mExtensionInfo.getSubjectAltNameBasic();
			if(strSubject.length() < 1){
				strSubject = mBasicInfo.getSubjectBasic();
				JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "SubjectAltName in nothing");
			}	
			String strIssuer = mExtensionInfo.getIssuerAltNameBasic();
			// The issuer uses the same fallback, preferring the alternative name and using the
			// basic issuer only when the alternative name is empty.
			if(strIssuer.length() < 1){
				strIssuer = mBasicInfo.getIssuerBasic();				
				JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "IssuerAltName is nothing");
			}
		    JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "JPKICertDecode::getOtherBasicViewInfo: strSubject : " + strSubject);
		    JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "JPKICertDecode::getOtherBasicViewInfo: mBasicInfo.getNotBeforeBasic() : " + mBasicInfo.getNotBeforeBasic());			
		    JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "JPKICertDecode::getOtherBasicViewInfo: mBasicInfo.getNotAfterBasic() : " + mBasicInfo.getNotAfterBasic());			
		    JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "JPKICertDecode::getOtherBasicViewInfo: strIssuer : " + strIssuer);			
		    JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "JPKICertDecode::getOtherBasicViewInfo: mFingerPrintSHA1or256 : " + mFingerPrintSHA1or256);			

			// Both fingerprints are whatever decodeCertFile computed, so they are null if decoding
			// stopped before the fingerprint step.
			otherViewBasicInfo = new JPKICertViewOtherBasic(
					strSubject,
					mBasicInfo.getNotBeforeBasic(),
					mBasicInfo.getNotAfterBasic(),
					strIssuer,
					mFingerPrintSHA1or256,
					mFingerPrintMD5);
		}
		catch(Exception e){
			JPKILog.getInstance().outputWarning(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "JPKICertDecode::getOtherBasicViewInfo: e.getMessage():" + e.getMessage());
		}
		
		JPKILog.getInstance().outputMethodInfo("JPKICertDecode::getOtherBasicViewInfo: end");
		return otherViewBasicInfo;
	}
	
	/**
	 * 証明書表示用PINコード取り扱い用構造体(詳細情報)を取り出し.
	 * @return 証明書表示用PINコード取り扱い用構造体(詳細情報)
	 */
	public JPKICertViewDetail getDetailViewInfo() {

		JPKICertViewDetail DetailViewInfo = null;
		JPKILog.getInstance().outputMethodInfo("JPKICertDecode::getDetailViewInfo: start");	

		try{
			List tmpList = new ArrayList();
			// This is the first index of mDetailItemList copied after the inserted card-specific
			// items. It is 6 by default and 7 for user certificates, which drops item 6.
			int ItemBase = 6;
		
//----------バージョン〜署名アルゴリズムを設定----------
			for(int i = 0; i < 6; i++)
				tmpList.add(mDetailItemList.get(i));

//
// 証明書種別ごとの詳細項目表示変更
//
			if(getCertType() == JPKI_CERTFILETYPE_USER) {
				// ユーザ証明書は7番目の項目を飛ばす
				ItemBase = 7;
				// The card type decides which basic-info values are inserted after the first six
				// items: type 3 adds three, type 2 and type 1 add two each, and any other value
				// adds none but still skips item 6.
				switch(getCardCertType())
				{
					//	公的個人認証JPKI署名用
					case 3:
					{
						String strTransTime =  mBasicInfo.getIssuerApplyTransTime();
						tmpList.add(new JPKICertDetailItems(R.string.cert_view_pub_trans_time, strTransTime));
					
						String strSerialNo =  mBasicInfo.getSequenceNo();
						tmpList.add(new JPKICertDetailItems(R.string.cert_view_sequence_number, strSerialNo));
					
						String strRecepTerminal =  mBasicInfo.getAcceptTerminalSign();
						tmpList.add(new JPKICertDetailItems(R.string.cert_view_recep_terminal_sign, strRecepTerminal));
						break;
					}
					//	公的個人認証JPKI認証用
					case 2:
					{
						String strRandomWord =  mBasicInfo.getRandomWord();
						tmpList.add(new JPKICertDetailItems(R.string.cert_view_random_char, strRandomWord));
					
						String strRecepTerminal =  mBasicInfo.getAcceptTerminalSign();
						tmpList.add(new JPKICertDetailItems(R.string.cert_view_recep_terminal_sign, strRecepTerminal));
						break;
					}
					//	半公的個人認証JPKI署名用
					case 1:
					{
						String strTransTime =  mBasicInfo.getIssuerApplyTransTime();
						tmpList.add(new JPKICertDetailItems(R.string.cert_view_pub_trans_time, strTransTime));
					
						String strRecepTerminal =  mBasicInfo.getAcceptTerminalSign();
						tmpList.add(new JPKICertDetailItems(R.string.cert_view_recep_terminal_sign, strRecepTerminal));
						break;
					}
					default:
						;
				}					
			}

			// Example: a user certificate of card type 3 with 10 list items yields items 0–5, then
			// 3 inserted items, then items 7–9, for 12 in total. A non-user certificate with 10
			// items copies all 10 unchanged.
			for(int i = ItemBase; i < mDetailItemList.size(); i++)
				tmpList.add(mDetailItemList.get(i));

			JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "JPKICertDecode::getDetailViewInfo: mFingerPrintSHA1or256 : " + mFingerPrintSHA1or256);			
				
			// A list with fewer than six items throws in the first loop and is caught, so the
			// method returns null rather than a partial view.
			DetailViewInfo = new JPKICertViewDetail(tmpList, mFingerPrintSHA1or256, mFingerPrintMD5);
		}
		catch(Exception e){
		    JPKILog.getInstance().outputWarning(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "JPKICertDecode::getDetailViewInfo: e.getMessage():" + e.getMessage());
			DetailViewInfo = null;
		}				
	
		JPKILog.getInstance().outputMethodInfo("JPKICertDecode::getDetailViewInfo: end");	
		return DetailViewInfo;
	}

	/**
	 * ユーザ証明書PINコード取り扱い用構造体を取り出し.
	 * @return ユーザ証明書PINコード取り扱い用構造体
	 */
	public JPKIUserCertBasicData getUserBasicData() {

		JPKIUserCertBasicData usercertBasicData;
		JPKILog.getInstance().outputMethodInfo("JPKICertDecode::getUserBasicData: start");	

		// Only the certificate type is checked here, with no card type filter, so unlike
		// getUserBasicViewInfo this also returns data for a card type 2 user certificate. The
		// method has no try/catch, so any exception thrown by a getter reaches the caller.
		if(getCertType() == JPKI_CERTFILETYPE_USER){
			JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "JPKICertDecode::getUserBasicData: UserName : " + mExtensionInfo.getBasicUserName());
			JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "JPKICertDecode::getUserBasicData: DateOfBirth : " + mExtensionInfo.getBasicDateOfBirth());
			JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "JPKICertDecode::getUserBasicData: Gender : " + mExtensionInfo.getBasicGender());
			JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "JPKICertDecode::getUserBasicData: Address : " + mExtensionInfo.getBasicAddress());
			JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "JPKICertDecode::getUserBasicData: SubUserName : " + mExtensionInfo.getBasicSubUserName());
			JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "JPKICertDecode::getUserBasicData: SubAddress : " + mExtensionInfo.getBasicSubAddress());
			// 構造体領域の確保
			usercertBasicData = new JPKIUserCertBasicData(
					mExtensionInfo.getBasicUserName(),
					mExtensionInfo.getBasicDateOfBirth(),
					mExtensionInfo.getBasicGender(),
					mExtensionInfo.getBasicAddress(),
					mExtensionInfo.getBasicSubUserName(),
					mExtensionInfo.getBasicSubAddress());
		}
		else{
			JPKILog.getInstance().outputWarning(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "CertType is not JPKI_CERTFILETYPE_USER");
			usercertBasicData = null;
		}

		JPKILog.getInstance().outputMethodInfo("JPKICertDecode::getUserBasicData: end");	
		return usercertBasicData;
	}

	/**
	 * アルゴリズムフラグの取得
	 * @return メンバに持つアルゴリズムを示すフラグを返す
	 */
	public int	getAlgIDflg(){
		// Returns 32780 after a SHA-256 certificate has been decoded, and 32772 otherwise,
		// including before any decode.
		return mAlgID;
	}

	/**
	 * カード証明書種別取り出し時のサブ関数.
	 * @return カード証明書種別
	 */
	public int getCardCertType(){
		int ras;
		
		// Delegates to the basic decoder, so the value reflects only what decodeBasicInfo stored;
		// the view getters compare it against 1, 2 and 3.
		ras =  mBasicInfo.getCardCertType();
		return ras;
	}
}
