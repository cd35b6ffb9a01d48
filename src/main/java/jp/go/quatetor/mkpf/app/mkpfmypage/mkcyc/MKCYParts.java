/*
 * Classifies a URL the WebView is about to open. Ordinary URLs return MK_CHK_RTN_WINDOW_NEXT. For
 * action URLs, cmd and sign are copied into the public fields for the caller to read after the
 * check returns.
 */
package jp.go.quatetor.mkpf.app.mkpfmypage.mkcyc;

import android.net.Uri;

/**
 * 現場制御共通処理クラス.
 * 全パッケージからアクセス可能.
 */
public class MKCYParts {

    /**
     * コンストラクタ.
     */
    public MKCYParts() {
    }

    /**
     * Written only when an action URL with a query arrives; otherwise the previous values remain.
     */
    public String mCmdName = null;
    // 外部からアクセス可能なように
    public String mSign = null;

    /**
     * URLチェック.
     */
    public int MKCYUrlChk(String _url) {
        int iRtn = MKCYConst.MK_CHK_RTN_WINDOW_NEXT;
        Uri uri = Uri.parse(_url);

        // 特定プロトコル(https://で且つMKCYConst.MK_URL_CHK_ACTIONで始まる文字列)なら内部コマンド実行.
        if (_url.startsWith(MKCYConst.MK_URL_CHK_ACTION)) {
            if (uri.getQuery() != null) {
                mCmdName = uri.getQueryParameter(MKCYConst.MK_ITEM_KEY_CMD);
                mSign = uri.getQueryParameter(MKCYConst.MK_ITEM_KEY_SIGN);
                // リターンコード設定(現状1件のみ)
                if (MKCYConst.MK_ITEM_CMD_LOGIN_CARD.equals(mCmdName) && mSign != null) {
                    iRtn = MKCYConst.MK_CHK_RTN_LOGIN_CARD;
                } else {
                    // そもそもHTML側のロジックがおかしければ未定義コマンドが来うる.
                    iRtn = MKCYConst.MK_CHK_RTN_URL_ERR;
                }
            } else {
                // そもそもHTML側のロジックがおかしければ未定義コマンドが来うる.
                iRtn = MKCYConst.MK_CHK_RTN_URL_ERR;
            }
        }

        return iRtn;
    }
}
