package app.ui;

/**
 * 画面遷移時のトランジション種別
 */
public enum TransitionType {
    // トランジションなし
    NONE,
    // 下から上にトランジション
    UP,
    // 上から下にトランジション
    DOWN
}
