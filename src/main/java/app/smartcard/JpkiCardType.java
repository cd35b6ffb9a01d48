package app.smartcard;

/**
 * JPKIカード種別クラス.
 *
 *   id：接続されたカードの種類(JPKI_CARD_ID_マクロ)
 *   token：トークン情報文字列
 */
public class JpkiCardType {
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
	public final int id;
	/** トークン情報文字列 (null when the card gave no token info) */
	public final String token;
	
	/**
	 * コンストラクタ
	 * @param cardType カードタイプ
	 * @param tokenInfo トークン情報文字列
	 */
	public JpkiCardType(int cardType, String tokenInfo) {
		id = cardType;
		token = tokenInfo;
	}
}
