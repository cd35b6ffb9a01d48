package jp.go.pelvevo.mobile.certview;

/**
 * 証明書情報の表示リスト用1アイテム
 *
 */
public class CertViewListItem {

	/** クラス毎の一意なエラーコード */
	private static final int CLASS_ERR_CODE = 124;
	/** リストアイテムの名前 */
	private String mContentName = "";
	/** リストアイテムの内容 */
	private String mContent = "";
	/** リストアイテムのオプション */
	private String mOption = "";

	/**
	 * コンストラクタ
	 * @param contentName リストアイテムの名前
	 * @param content リストアイテムの内容
	 * @param option リストアイテムのオプション
	 */
	public CertViewListItem(String contentName, String content, String option) {
		// Values are stored as given, so null replaces the "" defaults. The fingerprint row passes
		// a null option.
		mContentName = contentName;
		mContent = content;
		mOption = option;
	}

	/**
	 * リストアイテムの名前を返す
	 * @return リストアイテムの名前
	 */
	public String getContentName() {
		return mContentName;
	}
	/**
	 * リストアイテムの内容を返す。
	 * @return リストアイテムの内容
	 */
	public String getContent() {
		return mContent;
	}
	/**
	 * リストアイテムのオプションを返す。
	 * @return リストアイテムのオプション
	 */
	public String getOption() {
		return mOption;
	}
}
