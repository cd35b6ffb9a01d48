package jp.go.pelvevo.mobile.common;

import jp.go.pelvevo.mobile.utility.JPKILog;

/**
 *証明内容の項目ごとに内容を保持するクラス
 */
public class JPKICertDetailItems {
    /**
     * アイテムID
     */
    private int mItemID;

    /**
     * 詳細内容
     */
    private String mValue;

    /**
     * オプション項目名（拡張機能で使用。項目名から条件判定して表示項目リストに追加する）
     */
    private String mOptionalName = null;

    /**
     * コンストラクタ
     *
     * @param 　itemId 項目ID
     * @param 　value 詳細内容
     * @param 　optionalName オプション項目名
     */
    JPKICertDetailItems(final int itemId, final String value, String optionalName) {
        // mItemID is passed to getResources().getString() in JPKICertViewDetail.getFileStr, so it
        // must be a string resource ID. The constructors are package-private, so items are created
        // only within this package.
        JPKILog.getInstance().outputMethodInfo("JPKICertDetailItems::JPKICertDetailItems: start");
        this.mItemID = itemId;
        this.mValue = value;
        this.mOptionalName = optionalName;
        JPKILog.getInstance().outputMethodInfo("JPKICertDetailItems::JPKICertDetailItems: end");
    }

    /**
     * コンストラクタ
     *
     * @param 　itemId 項目ID
     * @param 　value 詳細内容
     */
    JPKICertDetailItems(final int itemId, final String value) {
        // Delegates with no optional name, so getOptionalName returns null for items built this
        // way.
        this(itemId, value, null);
        JPKILog.getInstance().outputMethodInfo("JPKICertDetailItems::JPKICertDetailItems: start");

        JPKILog.getInstance().outputMethodInfo("JPKICertDetailItems::JPKICertDetailItems: end");
    }

    /**
     * アイテムID を取得する
     *
     * @return アイテムID を戻す。
     */
    public int getItemID() {
        return this.mItemID;
    }

    /**
     * 詳細内容を取得する
     *
     * @return 詳細内容を戻す
     */
    public String getDetail() {
        return this.mValue;
    }

    /**
     * オプション項目名を取得する
     *
     * @return オプション項目名を戻す
     */
    public String  getOptionalName() {
        return this.mOptionalName;
    }
    /**
     * クラスエラーコード
     */
    private static final int CLASS_ERR_CODE = 121;

}
