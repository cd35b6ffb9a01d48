/*
 * Supplies the values that fill XML data for a confirm or revoke request, and signs the resulting
 * bytes through JpkiCard. createInsctance picks one of two nested subclasses from the card's
 * certType. Each accessor returns a string resource, a card field or a fixed value. The template
 * type given at construction decides which processing-number string performNo returns and, in the
 * Auth variant, which number is passed to JpkiCard.sign. Resource-backed getters read through
 * JpkiBaseActivity.currentActivity, so a current activity must be set when they are called.
 */
package jp.go.pelvevo.mobile.common;

import android.util.Base64;

import app.asn1.JpkiCard;
import app.ui.JpkiBaseActivity;
import app.ui.JpkiException;
import jp.go.pelvevo.mobile.utility.JPKILog;
import jp.go.pelvevo.mobile.utility.R;

/**
 * 確認/取消の署名用定型データ（XML）のテンプレート
 */
public abstract class JPKIXMLTemplate {
    //クラス固有のエラーコード
    private static final int CLASS_ERR_CODE = 113;

    //確認のテンプレート
    public static final int TEMPLATE_TYPE_CONFIRM = 0;
    //取消のテンプレート
    public static final int TEMPLATE_TYPE_REVOKE = 1;

    //JPKIカード情報
    protected JpkiCard card;
    //処理対象のテンプレート
    protected int mTemplateType = TEMPLATE_TYPE_CONFIRM;

    /**
     * コンストラクタ
     * @param type 処理対象のテンプレート
     * @param card JPKIカード情報
     */
    protected JPKIXMLTemplate(int type, JpkiCard card){
        JPKILog.getInstance().outputMethodInfo("JPKIXMLTemplate::JPKIXMLTemplate: start");
        this.card = card;
        // type is stored as given. In the subclass switches, any value other than
        // TEMPLATE_TYPE_CONFIRM is handled as revoke.
        mTemplateType = type;
        JPKILog.getInstance().outputMethodInfo("JPKIXMLTemplate::JPKIXMLTemplate: end");
    }

    /**
     * カードの証明書種別に応じたテンプレートを生成
     * @param type 処理対象のテンプレート
     * @param card JPKIカード情報
     * @return テンプレートのインスタンス（該当する種別がない場合はnull）
     */
    public static JPKIXMLTemplate  createInsctance(int type,
                                                    JpkiCard card){
        JPKILog.getInstance().outputMethodInfo("JPKIXMLTemplate::JPKIXMLTemplate: start");
        JPKIXMLTemplate result = null;
        // certType 2 gives the Auth variant and 3 gives the Sign variant. Any other value returns
        // null, so callers must check the result.
        switch(card.certType)
        {
            case 2:
                JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,"*** create BangoCardAuthXML ***");
                result = new BangoCardAuthXML(type,
                                                card);
                break;
            case 3:
                JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,"*** create BangoCardSignXML ***");
                result = new BangoCardSignXML(type,
                                                card);
                break;
            default:
                break;

        }
        JPKILog.getInstance().outputMethodInfo("JPKIXMLTemplate::JPKIXMLTemplate: end");
        return result;
    }

    /**
     * 署名アルゴリズムを返す
     * @return 署名アルゴリズム
     */
    abstract public String  signatureMethodAlgorithmStr();

    /**
     * ダイジェストアルゴリズムを返す
     * @return ダイジェストアルゴリズム
     */
    abstract public String  digestMethodAlgorithmStr();

    /**
     * 署名対象データに署名する。
     * @param inputData 署名対象データ
     * @return 署名値
     * @throws JpkiException
     */
    abstract public byte[]  sign(byte[] inputData)
            throws JpkiException;

    /**
     * @return 設定番号
     */
    abstract public String  configNo();

    /**
     * @return カードから取得した都道府県コード
     */
    abstract public int perfCode()
            throws JpkiException ;

    /**
     * @return 処理番号
     */
    abstract public String  performNo();

    /**
     * @return  <利用者名>
     */
    abstract public String name();

    /**
     * @return  <利用者住所>
     */
    abstract public String address();

    /**
     * @return  <利用者性別>
     */
    abstract public String gender();

    /**
     * @return  <利用者生年月日>
     */
    abstract public String birthData();

    /**
     * @return  対象とする証明書（Base64）の要素
     */
    abstract public String tergetCert();

    /**
     * @return  メッセージダイジェストのアルゴリズム
     */
    abstract public String messageDigestStr();

    /**
     * 署名用電子証明書のテンプレート
     */
    static class BangoCardSignXML extends JPKIXMLTemplate {
        BangoCardSignXML(int type,
        JpkiCard card){
            super(type,
                card);
        }

        @Override
        public String signatureMethodAlgorithmStr(){
            // Looked up from the current activity's resources on every call; nothing is cached.
            return JpkiBaseActivity.currentActivity.getResources().getString(R.string.jpki_xml_template_signature_method_algorithm);
        }

        @Override
        public String digestMethodAlgorithmStr(){
            return JpkiBaseActivity.currentActivity.getResources().getString(R.string.jpki_xml_template_digest_method_algorithm);
        }

        @Override
        public String messageDigestStr(){
            return JpkiBaseActivity.currentActivity.getResources().getString(R.string.jpki_xml_template_sha_256);
        }

        @Override
        public byte[]  sign(byte[] inputData)
                throws JpkiException {
            // Always passes 3 to JpkiCard.sign, whatever the template type.
            return  JpkiCard.sign(3, inputData);
        }

        @Override
        public String configNo(){
            return JpkiBaseActivity.currentActivity.getResources().getString(R.string.jpki_xml_template_config_no);
        }

        @Override
        public int perfCode()
                throws JpkiException {
            // Delegates to the card and lets its JpkiException propagate.
            return card.getPerfCode();
        }

        @Override
        public String performNo(){
            String result;
            // Only TEMPLATE_TYPE_CONFIRM selects the confirm string; every other type value falls
            // into default and gets the revoke string.
            switch(mTemplateType)
            {
                case TEMPLATE_TYPE_CONFIRM:
                    result = JpkiBaseActivity.currentActivity.getResources().getString(R.string.jpki_xml_template_sign_confirm);
                    break;
                default:
                    result = JpkiBaseActivity.currentActivity.getResources().getString(R.string.jpki_xml_template_sign_revoke);
                    break;

            }
            return result;
        }

        @Override
        public String name(){
            return card.name;
        }

        @Override
        public String address(){
            return card.address;
        }

        @Override
        public String gender(){
            return card.getGender();
        }

        @Override
        public String birthData(){
            return card.dateOfBirth;
        }

        @Override
        public String tergetCert(){
            // Builds one indented element line: the certificate bytes, Base64-encoded with NO_WRAP
            // so the value stays on one line, between an opening and a closing tag written as
            // Unicode escapes, followed by a newline.
            return    "      <\u5bfe\u8c61\u3068\u3059\u308b\u8a3c\u660e\u66f8>"
                    + Base64.encodeToString(card.certBytes,Base64.NO_WRAP)
                    + "</\u5bfe\u8c61\u3068\u3059\u308b\u8a3c\u660e\u66f8>\n";
        }

    }

    /**
     * 利用者証明用電子証明書のテンプレート
     */
    static class BangoCardAuthXML extends BangoCardSignXML {
        BangoCardAuthXML(int type,
        JpkiCard card){
            super(type,
                card);
        }
        @Override
        public byte[]  sign(byte[] inputData)
                throws JpkiException {

            byte[] signBuffer;

            // Confirm passes 2 to JpkiCard.sign, and every other type passes 3, the same number
            // the Sign variant always uses.
            switch(mTemplateType)
            {
                case TEMPLATE_TYPE_CONFIRM:
                    signBuffer = JpkiCard.sign(2, inputData);
                    break;
                default:
                    signBuffer = JpkiCard.sign(3, inputData);
                    break;
            }

            return signBuffer;
        }

        @Override
        public String performNo(){
            String result;
            switch(mTemplateType)
            {
                case TEMPLATE_TYPE_CONFIRM:
                    // Same confirm/revoke choice as the parent class, but it reads the auth
                    // resources instead of the sign ones.
                    result = JpkiBaseActivity.currentActivity.getResources().getString(R.string.jpki_xml_template_auth_confirm);
                    break;
                default:
                    result = JpkiBaseActivity.currentActivity.getResources().getString(R.string.jpki_xml_template_auth_revoke);
                    break;

            }
            return result;
        }

        @Override
        public String name(){
            // The Auth variant returns empty strings for name, address, gender and birth date
            // instead of card fields. It inherits the certificate, algorithm, config and
            // prefecture-code accessors unchanged.
            return "";
        }

        @Override
        public String address(){
            return "";
        }

        @Override
        public String gender(){
            return "";
        }

        @Override
        public String birthData(){
            return "";
        }

    }
}
