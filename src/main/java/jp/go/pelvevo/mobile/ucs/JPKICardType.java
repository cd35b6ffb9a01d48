package jp.go.pelvevo.mobile.ucs;

/**
 * JPKIカード種別クラス.
 *
 *   cardType：接続されたカードの種類(JPKI_CARD_ID_マクロ)
 *   tokenInfo：トークン情報文字列
 */
public class JPKICardType {
	/** クラス定義番号 */
	private static final int CLASS_ERR_CODE				= 43;
	/** カードタイプ未定義 */
	public static final int JPKI_CARD_ID_UNKNOWN		= 0;
	/** 住基カードタイプ */
	public static final int JPKI_CARD_ID_JYUKI			= 1;
	/** 番号カードタイプ */
	public static final int JPKI_CARD_ID_BANGO			= 2;
	
	/**
	 * Holds cardType exactly as passed. The constructor does not check it against the
	 * JPKI_CARD_ID_ constants, so any int is kept.
	 */
	private int mId;
	private String mTokenInfo;
	
	/**
	 * コンストラクタ
	 * @param cardType カードタイプ
	 * @param tokenInfo トークン情報文字列
	 */
	public JPKICardType(int cardType, String tokenInfo) {
		mId = cardType;
		mTokenInfo = tokenInfo;
	}
	
	/**
	 * カードタイプを取得する.
	 * @return カードタイプ
	 */
	public int getID() {
		return mId;
	}

	/**
	 * トークン情報文字列を取得する.
	 * @return トークン情報文字列
	 */
	public String getTokenInfo() {
		return mTokenInfo;
	}
}
