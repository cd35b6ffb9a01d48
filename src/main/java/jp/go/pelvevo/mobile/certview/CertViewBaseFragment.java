/*
 * Shows one certificate as a list of label and value rows in a ListView. onCreateView inflates the
 * layout, takes the raw certificate bytes from the fragment arguments under the key certData and
 * passes them to displayCertData. displayCertData decodes the bytes with JPKICertDecode, picks one
 * of four row builders from the decoded certificate type and card certificate type, and installs a
 * CertViewListViewAdapter. Each builder reads a view-info object from the decoder and turns its
 * fields into CertViewListItem rows whose labels come from string resources.
 */
package jp.go.pelvevo.mobile.certview;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import jp.go.pelvevo.mobile.common.JPKICertDecode;
import jp.go.pelvevo.mobile.common.JPKICertViewOtherBasic;
import jp.go.pelvevo.mobile.common.JPKICertViewUserBasic;
import jp.go.pelvevo.mobile.utility.JPKILog;
import jp.go.pelvevo.mobile.utility.JPKILog.LogLevelType;
import jp.go.pelvevo.mobile.utility.R;

/**
 * 証明書情報閲覧画面の共通部分のFragmentクラス。
 * 
 */
public class CertViewBaseFragment extends Fragment {

    /** 証明書データ */
    private byte[] mCertData = null;

    /** クラス別エラーコード */
    private static final int CLASS_ERR_CODE = 122;

    /**
     * インスタンス化
     * 
     * @return CertViewBaseFragment
     */
    public static CertViewBaseFragment newInstance() {
        // Creates the fragment with no arguments. Before the view is created, the caller must
        // attach a Bundle holding the certificate bytes under certData, because onCreateView reads
        // them from getArguments.
        JPKILog.getInstance().outputMethodInfo(
                "CertViewBaseFragment::newInstance: start");

        CertViewBaseFragment fragment = new CertViewBaseFragment();

        JPKILog.getInstance().outputMethodInfo(
                "CertViewBaseFragment::newInstance: end");
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        JPKILog.getInstance().outputMethodInfo(
                "CertViewBaseFragment::onCreateView: start");

        // attachToRoot is false because the framework adds the returned view to the container
        // itself.
        View view = inflater.inflate(R.layout.fragment_cert_view_base,
                container, false);

        ListView listView = (ListView) view
                .findViewById(R.id.cert_view_base_list_view);
        // If no arguments were set after newInstance, bundle is null and the next call throws
        // NullPointerException. If the key is missing, null bytes are passed on to the decoder.
        Bundle bundle = this.getArguments();
        byte[] certData = bundle.getByteArray("certData");

        // viewに要素を追加する
        displayCertData(certData, listView);

        JPKILog.getInstance().outputMethodInfo(
                "CertViewBaseFragment::onCreateView: end");

        return view;
    }

    /**
     * 表示する証明書データをセットします。
     * 
     * @param certData
     *            証明書データ
     * @param view
     *            画面表示するリストビュー
     */
    public void displayCertData(byte[] certData, ListView view) {
        JPKILog.getInstance().outputMethodInfo(
                "CertViewBaseFragment::displayCertData: start");

        // Keeps the array in the field and decodes that same array. The type values and view-info
        // objects are read from cert only after this decode call.
        mCertData = certData;
        JPKICertDecode cert = new JPKICertDecode();

        // デコード処理呼び出し
        cert.decodeCertFile(mCertData);

        int certType = cert.getCertType();
        JPKILog.getInstance().outputInfo(LogLevelType.OUTPUT_ARGS_RETURN,
                "CertViewBaseFragment::displayCertData: certType:" + certType);
        int cardCertType = cert.getCardCertType();
        JPKILog.getInstance().outputInfo(LogLevelType.OUTPUT_ARGS_RETURN,
                "CertViewBaseFragment::displayCertData: cardCertType:" + cardCertType);

        List<CertViewListItem> items = new ArrayList<CertViewListItem>();

        // Order matters here. The test for certType 0 with cardCertType 2 must come before the
        // plain certType 0 test, or the authentication builder could never be reached. For
        // example, certType 0 with cardCertType 2 gives the 4-row list; certType 0 with any other
        // cardCertType gives the 7-row signing list; certType 1 gives the 5-row CA list; any other
        // value gives the 4-row generic list.
        if (certType == 0 && cardCertType == 2) {
            // ユーザ認証局証明書
            items = createUserCertAuthDataList(cert);
        } else if (certType == 0) {
            // ユーザ署名局証明書
            items = createUserCertSignDataList(cert);
        } else if (certType == 1) {
            // CA局証明書
            items = createCADataList(cert);
        } else {
            // その他
            items = createOtherDataList(cert);
        }

        // The adapter gets the hosting activity, the row layout and the built rows. setAdapter
        // replaces any adapter already set, so calling displayCertData again with other bytes
        // redraws the list.
        CertViewListViewAdapter adapter = new CertViewListViewAdapter(
                getActivity(), R.layout.fragment_list_item, items);

        view.setAdapter(adapter);

        JPKILog.getInstance().outputMethodInfo(
                "CertViewBaseFragment::displayCertData: end");
    }

    /**
     * ユーザ認証局証明書の共通情報を生成する。
     * 
     * @param cert
     *            証明書データ
     * @return 各項目名 + 証明書から取得できる各情報の各項目のデータ（※以下、基本データ）
     */
    private List<CertViewListItem> createUserCertAuthDataList(JPKICertDecode cert) {
        JPKILog.getInstance().outputMethodInfo(
                "CertViewBaseFragment::createUserCertAuthDataList: start");

        // Uses the generic view-info object, not the user one, so only subject, validity dates and
        // issuer appear. The rows are shown in the order they are added.
        JPKICertViewOtherBasic info = cert.getOtherBasicViewInfo();

        List<CertViewListItem> items = new ArrayList<CertViewListItem>();

        //ユーザ認証局 共通
        // サブジェクト
        JPKILog.getInstance().outputInfo(LogLevelType.OUTPUT_ARGS_RETURN,
                "CertViewBaseFragment::createUserCertAuthDataList: info.getSubject():" + info.getSubject());
        // The third argument is empty for this row. In all four builders, only the name and
        // address rows of the signing list fill it.
        items.add(new CertViewListItem(getResources().getString(
                R.string.cert_view_subject), info.getSubject(), ""));

        // 証明書の有効開始日
        JPKILog.getInstance().outputInfo(LogLevelType.OUTPUT_ARGS_RETURN,
                "CertViewBaseFragment::createUserCertAuthDataList: info.getNotBefore():" + info.getNotBefore());
        items.add(new CertViewListItem(getResources().getString(
                R.string.cert_view_not_before), info.getNotBefore(), ""));

        // 証明書の有効終了日
        JPKILog.getInstance().outputInfo(LogLevelType.OUTPUT_ARGS_RETURN,
                "CertViewBaseFragment::createUserCertAuthDataList: info.getNotAfter():" + info.getNotAfter());
        items.add(new CertViewListItem(getResources().getString(
                R.string.cert_view_not_after), info.getNotAfter(), ""));

        // 発行局
        JPKILog.getInstance().outputInfo(LogLevelType.OUTPUT_ARGS_RETURN,
                "CertViewBaseFragment::createUserCertAuthDataList: info.getIssuer():" + info.getIssuer());
        items.add(new CertViewListItem(getResources().getString(
                R.string.cert_view_issuer), info.getIssuer(), ""));

        JPKILog.getInstance().outputMethodInfo(
                "CertViewBaseFragment::createUserCertAuthDataList: end");

        return items;
    }

    /**
     * ユーザ署名局証明書の共通情報を生成する。
     * 
     * @param cert
     *            証明書データ
     * @return 各項目名 + 証明書から取得できる各情報の各項目のデータ（※以下、基本データ）
     */
    private List<CertViewListItem> createUserCertSignDataList(JPKICertDecode cert) {
        JPKILog.getInstance().outputMethodInfo(
                "CertViewBaseFragment::createUserCertSignDataList: start");

        // The signing list is the only builder that reads the user view-info object, which
        // supplies the personal fields: name, date of birth, gender and address.
        JPKICertViewUserBasic info = cert.getUserBasicViewInfo();

        List<CertViewListItem> items = new ArrayList<CertViewListItem>();

        //ユーザ署名局 共通
        // 氏名（漢字）
        JPKILog.getInstance().outputInfo(
                LogLevelType.OUTPUT_ARGS_RETURN,
                "CertViewBaseFragment::createUserCertSignDataList: info.getCommonName():"
                        + info.getCommonName());
        JPKILog.getInstance().outputInfo(
                LogLevelType.OUTPUT_ARGS_RETURN,
                "CertViewBaseFragment::createUserCertSignDataList: info.getSubstituteCharacterOfName():"
                        + info.getSubstituteCharacterOfName());
        // The name row passes the substitute-character text for the name as its third argument,
        // alongside the name itself.
        items.add(new CertViewListItem(getResources().getString(
                R.string.cert_view_common_name), info.getCommonName(), info.getSubstituteCharacterOfName()));

        // 生年月日
        JPKILog.getInstance().outputInfo(
                LogLevelType.OUTPUT_ARGS_RETURN,
                "CertViewBaseFragment::createUserCertSignDataList: info.getDateOfBirth():"
                        + info.getDateOfBirth());
        items.add(new CertViewListItem(getResources().getString(
                R.string.cert_view_date_of_birth), info.getDateOfBirth(), ""));

        // 性別
        JPKILog.getInstance().outputInfo(
                LogLevelType.OUTPUT_ARGS_RETURN,
                "CertViewBaseFragment::createUserCertSignDataList: info.getGender():"
                        + info.getGender());
        items.add(new CertViewListItem(getResources().getString(
                R.string.cert_view_gender), info.getGender(), ""));

        // 住所
        JPKILog.getInstance().outputInfo(
                LogLevelType.OUTPUT_ARGS_RETURN,
                "CertViewBaseFragment::createUserCertSignDataList: info.getAddress():"
                        + info.getAddress());
        JPKILog.getInstance().outputInfo(
                LogLevelType.OUTPUT_ARGS_RETURN,
                "CertViewBaseFragment::createUserCertSignDataList: info.getSubstituteCharacterOfAddress():"
                        + info.getSubstituteCharacterOfAddress());
        // The address row likewise passes the address together with its substitute-character text.
        items.add(new CertViewListItem(getResources().getString(
                R.string.cert_view_address), info.getAddress(), info.getSubstituteCharacterOfAddress()));

        // 証明書の有効開始日
        JPKILog.getInstance().outputInfo(
                LogLevelType.OUTPUT_ARGS_RETURN,
                "CertViewBaseFragment::createUserCertSignDataList: info.getNotBefore():"
                        + info.getNotBefore());
        // The validity dates and issuer follow the personal rows, so the last three rows match
        // those at the end of the other lists.
        items.add(new CertViewListItem(getResources().getString(
                R.string.cert_view_not_before), info.getNotBefore(), ""));

        // 証明書の有効終了日
        JPKILog.getInstance().outputInfo(
                LogLevelType.OUTPUT_ARGS_RETURN,
                "CertViewBaseFragment::createUserCertSignDataList: info.getNotAfter():"
                        + info.getNotAfter());
        items.add(new CertViewListItem(getResources().getString(
                R.string.cert_view_not_after), info.getNotAfter(), ""));

        // 発行局
        JPKILog.getInstance().outputInfo(
                LogLevelType.OUTPUT_ARGS_RETURN,
                "CertViewBaseFragment::createUserCertSignDataList: info.getIssuer():"
                        + info.getIssuer());
        items.add(new CertViewListItem(getResources().getString(
                R.string.cert_view_issuer), info.getIssuer(), ""));

        JPKILog.getInstance().outputMethodInfo(
                "CertViewBaseFragment::createUserCertSignDataList: end");

        return items;
    }

    /**
     * CA局証明書の共通情報を生成する。
     * 
     * @param cert
     *            証明書データ
     * @return 各項目名 + 証明書から取得できる各情報の各項目のデータ（※以下、基本データ）
     */
    private List<CertViewListItem> createCADataList(JPKICertDecode cert) {
        JPKILog.getInstance().outputMethodInfo(
                "CertViewBaseFragment::createCADataList: start");

        // Builds the same four base rows as the generic builder, then adds one fingerprint row
        // whose hash depends on the decoder's algorithm flag.
        JPKICertViewOtherBasic info = cert.getOtherBasicViewInfo();

        List<CertViewListItem> items = new ArrayList<CertViewListItem>();

        //基本データ
        // サブジェクト
        JPKILog.getInstance().outputInfo(LogLevelType.OUTPUT_ARGS_RETURN,
                "CertViewBaseFragment::createCADataList: info.getSubject():" + info.getSubject());
        items.add(new CertViewListItem(getResources().getString(
                R.string.cert_view_subject), info.getSubject(), ""));

        // 証明書の有効開始日
        JPKILog.getInstance().outputInfo(LogLevelType.OUTPUT_ARGS_RETURN,
                "CertViewBaseFragment::createCADataList: info.getNotBefore():" + info.getNotBefore());
        items.add(new CertViewListItem(getResources().getString(
                R.string.cert_view_not_before), info.getNotBefore(), ""));

        // 証明書の有効終了日
        JPKILog.getInstance().outputInfo(LogLevelType.OUTPUT_ARGS_RETURN,
                "CertViewBaseFragment::createCADataList: info.getNotAfter():" + info.getNotAfter());
        items.add(new CertViewListItem(getResources().getString(
                R.string.cert_view_not_after), info.getNotAfter(), ""));

        // 発行局
        JPKILog.getInstance().outputInfo(LogLevelType.OUTPUT_ARGS_RETURN,
                "CertViewBaseFragment::createCADataList: info.getIssuer():" + info.getIssuer());
        items.add(new CertViewListItem(getResources().getString(
                R.string.cert_view_issuer), info.getIssuer(), ""));
        
        // Only the exact flag 32780 selects the SHA-256 fingerprint, and every other value falls
        // back to SHA-1. The label is the lowercase hash name joined directly to the fingerprint
        // string resource, with no separator.
        if(cert.getAlgIDflg() == 32780){ // 証明書の署名に使用しているハッシュアルゴリズムがSHA-256の場合
            JPKILog.getInstance().outputInfo(LogLevelType.OUTPUT_ARGS_RETURN,
                    "CertViewBaseFragment::createCADataList: info.getSHA256():" + info.getSHA256());
            // ＳＨＡ－２５６
            items.add(new CertViewListItem("sha256" + getResources().getString(R.string.cert_view_finger_print),
                    info.getSHA256(), ""));
        } else {
            JPKILog.getInstance().outputInfo(LogLevelType.OUTPUT_ARGS_RETURN,
                    "CertViewBaseFragment::createCADataList: info.getSHA1():" + info.getSHA1());
            // ＳＨＡ－１
            items.add(new CertViewListItem("sha1" + getResources().getString(R.string.cert_view_finger_print),
                    info.getSHA1(), ""));
        }

        JPKILog.getInstance().outputMethodInfo(
                "CertViewBaseFragment::createCADataList: end");

        return items;
    }

    /**
     * その他証明書の共通情報を生成する。
     * 
     * @param cert
     *            証明書データ
     * @return 各項目名 + 証明書から取得できる各情報の各項目のデータ（※以下、基本データ）
     */
    private List<CertViewListItem>  createOtherDataList(JPKICertDecode cert) {
        JPKILog.getInstance().outputMethodInfo(
                "CertViewBaseFragment::createOtherDataList: start");

        // Produces the same rows as createUserCertAuthDataList: subject, not-before, not-after and
        // issuer from the generic view info, with no fingerprint row.
        JPKICertViewOtherBasic info = cert.getOtherBasicViewInfo();

        List<CertViewListItem> items = new ArrayList<CertViewListItem>();

        //基本データ
        // サブジェクト
        JPKILog.getInstance().outputInfo(LogLevelType.OUTPUT_ARGS_RETURN,
                "CertViewBaseFragment::createOtherDataList: info.getSubject():" + info.getSubject());
        items.add(new CertViewListItem(getResources().getString(
                R.string.cert_view_subject), info.getSubject(), ""));

        // 証明書の有効開始日
        JPKILog.getInstance().outputInfo(LogLevelType.OUTPUT_ARGS_RETURN,
                "CertViewBaseFragment::createOtherDataList: info.getNotBefore():" + info.getNotBefore());
        items.add(new CertViewListItem(getResources().getString(
                R.string.cert_view_not_before), info.getNotBefore(), ""));

        // 証明書の有効終了日
        JPKILog.getInstance().outputInfo(LogLevelType.OUTPUT_ARGS_RETURN,
                "CertViewBaseFragment::createOtherDataList: info.getNotAfter():" + info.getNotAfter());
        items.add(new CertViewListItem(getResources().getString(
                R.string.cert_view_not_after), info.getNotAfter(), ""));

        // 発行局
        JPKILog.getInstance().outputInfo(LogLevelType.OUTPUT_ARGS_RETURN,
                "CertViewBaseFragment::createOtherDataList: info.getIssuer():" + info.getIssuer());
        items.add(new CertViewListItem(getResources().getString(
                R.string.cert_view_issuer), info.getIssuer(), ""));

        JPKILog.getInstance().outputMethodInfo(
                "CertViewBaseFragment::createOtherDataList: end");

        return items;
    }
}
