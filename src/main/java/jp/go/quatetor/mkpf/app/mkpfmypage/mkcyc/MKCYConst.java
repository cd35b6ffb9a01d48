/*
 * Shared constants for the app's web pages: fixed site addresses, the return codes and action-URL
 * pieces used by MKCYParts.MKCYUrlChk, and JavaScript format strings filled by String.format
 * before being run in the page. Action URLs carry a command and a signature. That check turns them
 * into codes the caller branches on.
 */
package jp.go.quatetor.mkpf.app.mkpfmypage.mkcyc;

/**
 * My Key 定数定義クラス.
 * 全パッケージからアクセス可能.
 */
public class MKCYConst {

    // マイキーサイトへの固定URL.
    // マイページへの通常入場URL.
    public static final String MK_WEBVIEW_URL_TOP1 = "https://id.mykey.quatetor.go.jp/mypage/MKCAS010/?bulk=1";
    // マイページへの内部URLChk用
    public static final String MK_WEBVIEW_URL_TOP2 = "https://id.mykey.quatetor.go.jp/";
    /**
     * Starts with MK_WEBVIEW_URL_TOP2, so any URL that begins with this check prefix also begins
     * with TOP2.
     */
    public static final String MK_WEBVIEW_URL_TOP2_CHECK = "https://id.mykey.quatetor.go.jp/mypage/MKCAS010/";

    // マイページへのURL.
    public static final String MK_WEBVIEW_URL_TOP = "https://id.mykey.quatetor.go.jp/mykey/html/MKCAS010.jsp";
    // エラー時の避難用URL.
    public static final String MK_WEBVIEW_URL_ERROR = "https://id.mykey.quatetor.go.jp/mypage/MKRAS0A0/";

    // Web画面遷移IFに関する定数.
    public static final int MK_CHK_RTN_WINDOW_NEXT = 1;
    /**
     * MKCYUrlChk returns 1 for ordinary navigation, 3 for a login-card action URL with both cmd
     * and sign, and 99 for any other action URL; no code 2 is defined.
     */
    public static final int MK_CHK_RTN_LOGIN_CARD = 3;
    public static final int MK_CHK_RTN_URL_ERR = 99;

    // 接続URL文字列・パラメータ名.
    public static final String MK_PARAM_TARGETURL = "targeturl";

    // 配下画面からアプリへの情報通知に係る定数群.
    // 他処理と衝突不可な値を設定すること.
    public static final String MK_WEBVIEW_USERAGENT = " START_APP_V001";
    public static final String MK_WEBVIEW_JAVASCRIPT_INTERFACE = "AndroidWebView";
    public static final String MK_WEBVIEW_SS_DIR = "Screenshots";

    /**
     * Matched with startsWith, so only the URL's beginning is compared and anything may follow it.
     */
    public static final String MK_URL_CHK_ACTION = "https://android_action";

    /**
     * Query keys read by MKCYUrlChk: cmd must equal MK_ITEM_CMD_LOGIN_CARD and sign must be
     * present for code 3.
     */
    public static final String MK_ITEM_KEY_CMD = "cmd";
    public static final String MK_ITEM_KEY_SIGN = "sign";
    public static final String MK_ITEM_CMD_LOGIN_CARD = "logincard";

    // 区切りコード
    public static final String MK_DLMT_COMMA = ",";

    /**
     * 配下画面へのCallback定数群.
     * (配下画面で定数を受け取る際の受け皿)
     */
    public static final String MK_WEBVIEW_JAVASCRIPT_GETLOGININFO_ON_RESPONSE =
            "javascript:Common.MK.getLoginInfoOnResponse(%s, %s, %s, %s, %s, %s);";
    /**
     * The %s slots have no surrounding quotes, so String.format inserts each value verbatim;
     * callers must pass values already written as JavaScript literals, quotes included for
     * strings.
     */
    public static final String MK_WEBVIEW_JAVASCRIPT_SS_ON_RESPONSE =
            "javascript:Common.MK.screenshotOnResponse(%s, %s);";
    public static final String MK_WEBVIEW_JAVASCRIPT_JPKI_ON_RESPONSE =
            "javascript:Common.MK.jpkiOnResponse(%s, %s, %s, %s, %s);";

    /**
     * Windowからアプリへの命令群.
     * (Window内でアプリ呼び出し定数を設定する)
     */
    public static final String MK_JAVASCRIPT_ENV_CHK = "javascript:iframe=document.getElementById('content1');iframe.contentWindow.EnvChkOfAndroid('%s');";
    /**
     * Here %s sits inside single quotes, so the value becomes a JavaScript string and must not
     * contain an unescaped single quote.
     */
    public static final String MK_JAVASCRIPT_LOGIN_CARD_CHK = "javascript:iframe=document.getElementById('content1');iframe.contentWindow.LoginCardChkOfAndroid('%s');";

    /**
     * アプリへのログインカード読み取り指示パラメータ
     * 0:OK
     * 1:CANCEL
     * 2:NG
     * 3:WARN
     */
    public static final String MK_CD_RESULT_CD_OK = "0";
    /**
     * Result codes are strings, not ints, and are compared as text.
     */
    public static final String MK_CD_RESULT_CD_CANCEL = "1";
    public static final String MK_CD_RESULT_CD_NG = "2";
    public static final String MK_CD_RESULT_CD_WARN = "3";
}
