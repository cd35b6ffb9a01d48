/*
 * Holds a certificate's display items and fingerprints and renders them as the text of a details
 * file. The constructor decides from the fingerprint's length whether it is SHA-256 or SHA-1,
 * stores it in one of two fields and records a matching algorithm ID; getFileStr later reads that
 * ID to choose which fingerprint to write. The item list is stored as the reference passed in.
 * getFileStr expects each element to be a JPKICertDetailItems whose item ID is a string resource
 * ID.
 */
package jp.go.pelvevo.mobile.common;

import java.util.ArrayList;
import java.util.List;

import jp.go.pelvevo.mobile.utility.JPKIBaseActivity;
import jp.go.pelvevo.mobile.utility.JPKILog;

/**
 * 証明書詳細情報を保持クラス
 */
public class JPKICertViewDetail {

    /**
     * 項目配列
     */
    private List m_detailItemsList = null;

    /**
     * アルゴリズムID
     */
    private int m_algID;

    /**
     * SHA1フィンガー
     */
    private String m_sha1;

    /**
     * SHA256フィンガー
     */
    private String m_sha256;

    /**
     * MD5フィンガー
     */
    private String m_md5;

    /**
     * クラスエラーコード
     */
    private static final int CLASS_ERR_CODE = 112;

    /**
     * コンストラクタ
     *
     * @param detailedItemArray     表示するアイテム情報
     * @param fingerPrint           フィンガープリント
     * @param md5FingerPrint           MD5フィンガープリント
     */
    public JPKICertViewDetail(ArrayList detailedItemArray, String fingerPrint, String md5FingerPrint) {
        JPKILog.getInstance().outputMethodInfo("JPKICertViewDetail::JPKICertViewDetail: start");
        this.m_detailItemsList = detailedItemArray;
        JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                "JPKICertViewDetail::JPKICertViewDetail: fingerPrintLength:"+fingerPrint.length());

        // A length of exactly 64 selects SHA-256, and any other length, including "", is taken as
        // SHA-1. Only the chosen field is set, so the other getter returns null; a null
        // fingerprint throws NullPointerException at the length log above.
        if (fingerPrint.length() ==  JPKICertDecodeCommon.JPKI_CERT_FINGERPRINT_STRINGLEN_SHA_256) {
            this.m_sha256 = fingerPrint;
            // アルゴリズムID(SHA-256)
            this.m_algID  = 32780;
            JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                    "JPKICertViewDetail::JPKICertViewDetail: sha256:" + this.m_sha256);

        } else {
            this.m_sha1  = fingerPrint;
            // アルゴリズムID(SHA-1)
            this.m_algID = 32772;
            JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                    "JPKICertViewDetail::JPKICertViewDetail: sha1:" + this.m_sha1);

        }
        JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                "JPKICertViewDetail::JPKICertViewDetail: algID:" + this.m_algID);

        // The MD5 value is kept only for getMD5; getFileStr does not write it.
        this.m_md5 = md5FingerPrint;
        JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                "JPKICertViewDetail::JPKICertViewDetail: md5:" + this.m_md5);
        JPKILog.getInstance().outputMethodInfo("JPKICertViewDetail::JPKICertViewDetail: end");
    }

    /**
     * 証明書詳細リストを取得する。
     *
     * @return ArrayList 証明書詳細リストを戻す。
     */
    public ArrayList getDetailItemList() {
        // The cast holds because the constructor accepts only an ArrayList; this returns the same
        // list object the constructor received.
        return (ArrayList)this.m_detailItemsList;
    }

    /**
     * SHA1フィンガープリントを取得する。
     * 
     * @return SHA1フィンガープリントを戻す。
     */
    public String getSHA1() {
        return this.m_sha1;
    }

    /**
     * SHA256フィンガープリントを取得する。
     * 
     * @return SHA256フィンガープリントを戻す。
     */
    public String getSHA256() {
        return this.m_sha256;
    }

    /**
     * MD5フィンガープリントを取得する。
     * 
     * @return MD5フィンガープリントを戻す。
     */
    public String getMD5() {
        return this.m_md5;
    }

    /**
     * 証明書詳細情報ファイルの内容を作成する
     *
     * @return 証明書詳細情報ファイルの内容(文字列)を戻す。
     */
    public String getFileStr() {
        JPKILog.getInstance().outputMethodInfo("JPKICertViewDetail::getFileStr: start");
        StringBuffer strFileInfo = new StringBuffer();

        String strRet = System.getProperty("line.separator");
        strFileInfo.append(strRet);
        // The file starts with a blank line, then each item adds a line break, "[name]", the
        // detail and a line end. The name is looked up in the current activity's resources by item
        // ID, so an element of another type or an unknown ID makes the cast or the lookup throw.
        for(int i = 0; i < m_detailItemsList.size(); i++) {
            JPKICertDetailItems detailItem = (JPKICertDetailItems)m_detailItemsList.get(i);

            strFileInfo.append(strRet);

            //項目名の取得
            strFileInfo.append("[" + JPKIBaseActivity.getCurrentActivity().getResources().getString(
                    detailItem.getItemID())+"]");

            strFileInfo.append(strRet);

            //内容の取得
            strFileInfo.append(detailItem.getDetail());
            strFileInfo.append(strRet);
        }
        //１行改行
        strFileInfo.append(strRet);

        //フィンガープリントの取得
        if (32780 == this.m_algID) {
            // Checks the ID the constructor set, so a 64-character fingerprint is written under
            // the sha256 heading and any other under the sha1 heading.
            strFileInfo.append("[sha256フィンガープリント]");
            strFileInfo.append(strRet);
            strFileInfo.append(this.m_sha256);

        } else {
            strFileInfo.append("[sha1フィンガープリント]");
            strFileInfo.append(strRet);
            strFileInfo.append(this.m_sha1);
        }
        strFileInfo.append(strRet);

        JPKILog.getInstance().outputMethodInfo("JPKICertViewDetail::getFileStr: end");

        return strFileInfo.toString();
    }
}
