package jp.go.pelvevo.mobile.nfc;

/**
 * 証明書の情報クラス
 */
public class CertificateProperties {
    /** 証明書の値 */
    public byte[] mValue = null;
    /** 公開鍵のモジュラス */
    public byte[] mModulus = null;
    /** 発行者名 */
    public String mIssuer = "";
    /**
     * 発行者名のデータ
     */
    public byte[] mIssuerDer = null;

    /**
     * シリアル番号
     */
    public String mSerialNumber = "";

    /**
     * シリアル番号のデータ
     */
    public byte[] mSerialNumberDer = null;

    /** 主体者名 */
    public String mSubject = "";

    /**
     * 主体者名のデータ
     */
    public byte[] mSubjectDer = null;
}
