/*
 * Holds the identifiers for exchanges with the activity named by CLASS_NAME: command codes, result
 * codes, and the extra keys under which values such as password, certificate, signature and error
 * details are stored. A shared instance is created on first request.
 */
package jp.go.quatetor.mkpf.app.mkpfmypage.parts;

/**
 * JPKI共通クラス.
 * 全端末共通処理.
 * 本クラスのメソッドを呼び出して実現
 */
public class MKCYJpkiMng {

    /**
     * シングルトンインスタンス(初回取得時に生成).
     */
    private static MKCYJpkiMng mInstance;

    /**
     * コンストラクタ.
     */
    public MKCYJpkiMng() {
    }

    /**
     * Getter
     *
     * @return MKCYJpkiMng
     */
    static public MKCYJpkiMng
    getInstance() {
        // Created on the first call and returned on every later call; the public constructor still
        // allows separate instances.
        if (mInstance == null) {
            mInstance = new MKCYJpkiMng();
        }
        return mInstance;
    }

    public static final String CLASS_NAME = "jp.go.pelvevo.mobile.intent.JPKIIntentActivity";
    public static final String PKG_NAME = "jp.go.quatetor.mkpf.mkpfmypage";

    // コマンド種別
    public static final int CMD_TYPE_INIT = 0x01004001;
    /**
     * Each command code is a distinct int and is used as given; the two result sets below are
     * separate.
     */
    public static final int CMD_TYPE_AUTH_CERT_GET = 0x01001002;
    public static final int CMD_TYPE_AUTH_SIGN = 0x01001003;
    public static final int CMD_TYPE_MKPF = 0x01001005;
    public static final int CMD_TYPE_END = 0x01004002;
    // 戻り値タイプ
    public static final int RESULT_OK = 0;
    /**
     * Only 0, 1 and 3 are defined; a value of 2 has no constant here.
     */
    public static final int RESULT_CANCEL = 1;
    public static final int RESULT_LACK_DATA = 3;
    // 情報格納に使用するタグの定義
    public static final String EXTRA_TAG_RESULT = "result";
    /**
     * Keys are plain strings and must match on both sending and reading sides.
     */
    public static final String EXTRA_TAG_CMDTYPE = "command_type";
    public static final String EXTRA_TAG_PASSWORD = "password";
    public static final String EXTRA_TAG_P_CERT = "p_cert";
    public static final String EXTRA_TAG_AUTH_SIGN = "signature";
    public static final String EXTRA_TAG_ALG_ID = "alg_id";
    public static final String EXTRA_TAG_ERROR_TYPE_CODE = "jpki_code";
    public static final String EXTRA_TAG_ERROR_TYPE_MESSAGE = "jpki_message";
    public static final String EXTRA_TAG_MESSAGE = "message";
    // その他
    public static final int ALGID_SHA256 = 1;

}
