/*
 * Shows the details of one certificate as a list. onCreateView inflates the layout, reads the
 * certificate bytes from the fragment arguments under "certData", and passes them with the
 * ListView to displayCertData. That method decodes the bytes with JPKICertDecode and builds one
 * fingerprint row, followed by one row per decoded detail item. It then binds the rows through
 * CertViewListViewAdapter and keeps the last bytes shown in mCertData.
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
import jp.go.pelvevo.mobile.common.JPKICertDetailItems;
import jp.go.pelvevo.mobile.common.JPKICertViewDetail;
import jp.go.pelvevo.mobile.utility.JPKILog;
import jp.go.pelvevo.mobile.utility.R;

/**
 * 証明書詳細情報画面用
 */
public class CertViewDetailFragment extends Fragment {

	/** クラス毎の一意なエラーコード */
	private static final int CLASS_ERR_CODE = 123;
	/** 証明書データ */
	private byte[] mCertData = null;

	/**
	 * インスタンス生成
	 * @return CertViewDetailFragmentクラスのインスタンス
	 */
	public static CertViewDetailFragment newInstance() {
		JPKILog.getInstance().outputMethodInfo("CertViewDetailFragment::newInstance: start");

		// No arguments are set here, so the caller must put the certificate bytes into the
		// arguments under "certData" before onCreateView runs, because that is where they are
		// read.
		CertViewDetailFragment fragment = new CertViewDetailFragment();

		JPKILog.getInstance().outputMethodInfo("CertViewDetailFragment::newInstance: end");
		return fragment;
	}

	/**
	 * フラグメントの表示
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		JPKILog.getInstance().outputMethodInfo("CertViewDetailFragment::onCreateView: start");

		// レイアウトxml を [inflate]
        View fragView = inflater.inflate(R.layout.fragment_cert_view_detail, container, false);

        // ListViewを参照
        ListView listView = (ListView) fragView.findViewById(R.id.cert_view_detail_list_view);

        // 表示データをセットする。
        displayCertData(getArguments().getByteArray("certData"), listView);

        JPKILog.getInstance().outputMethodInfo("CertViewDetailFragment::onCreateView: end");
        return fragView;
	}

	/**
	 * 詳細画面のリストに証明書情報を表示する。
	 * @param certData 証明書データ
	 * @param listView ListView
	 */
	public void displayCertData(byte[] certData, ListView listView) {
		JPKILog.getInstance().outputMethodInfo("CertViewDetailFragment::displayCertData: start");

		// 証明書データをセット
		mCertData = certData;
		// 証明書詳細情報の画面表示に必要な情報を取得
		JPKICertDecode dc = new JPKICertDecode();
		// The same decoder instance is then queried through getDetailViewInfo and getAlgIDflg, so
		// this call comes first.
		dc.decodeCertFile(mCertData);
		JPKICertViewDetail detailInfo = dc.getDetailViewInfo();
		// These items become rows in list order, placed after the single fingerprint row.
		ArrayList<JPKICertDetailItems> detailItemIn = detailInfo.getDetailItemList();
		// ListViewに追加するアイテムを構成する要素を格納するArrayList
		List<CertViewListItem> listViewContent = new ArrayList<CertViewListItem>();
		// These three locals are reused for the fingerprint row and then for every detail row.
		String contentName;
		String content;
		String option;

		// 「fingerPrint」の行を作る(暗号アルゴリズムがSHA256ならsha256、それ以外はsha1)
		if (dc.getAlgIDflg() == 32780) {
			// Only a flag of exactly 32780 selects the SHA-256 value, and any other value falls to
			// SHA-1. The prefix is joined to the resource text with no separator.
			contentName = "sha256" + getResources().getString(R.string.cert_view_finger_print);
			content = detailInfo.getSHA256();
			// A null option makes the adapter hide the option view for this row.
			option = null;
			// LogOutput 出力
	        JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "CertViewDetailFragment::displayCertData: contentName :" + contentName);
	        JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "CertViewDetailFragment::displayCertData: content :" + content);
	        JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "CertViewDetailFragment::displayCertData: option :" + option);
	        listViewContent.add(new CertViewListItem(contentName, content, option));
		} else {
			contentName = "sha1" + getResources().getString(R.string.cert_view_finger_print);
			content = detailInfo.getSHA1();
			option = null;
			// LogOutput 出力
	        JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "CertViewDetailFragment::displayCertData: contentName :" + contentName);
	        JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "CertViewDetailFragment::displayCertData: content :" + content);
	        JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "CertViewDetailFragment::displayCertData: option :" + option);
	        listViewContent.add(new CertViewListItem(contentName, content, option));
		}

		// 証明書の詳細リストに従う要素を作る
		for (int i = 0; i < detailItemIn.size(); i++) {
			JPKICertDetailItems item = detailItemIn.get(i);
			// The id is used as a string resource id unless it is -1.
			int id = item.getItemID();
			// LogOutput 出力
	        JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "CertViewDetailFragment::displayCertData: id :" + id);
			// idが-1の場合はオプション名をそのまま使い、それ以外はリソースファイルから該当する文字列を取得する。
			if (id == -1) {
				contentName = item.getOptionalName();
			} else {
				// getResources needs the fragment to be attached to an activity, which holds when
				// this runs from onCreateView.
				contentName = getResources().getString(id);
			}
			content = item.getDetail();
			// Every detail row uses the optional name as its option. An item with id -1 and
			// optional name "X" therefore shows "X" both as the label and as the option, while an
			// empty or null name hides the option view.
			option = item.getOptionalName();
			// LogOutput 出力
	        JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "CertViewDetailFragment::displayCertData: contentName :" + contentName);
	        JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "CertViewDetailFragment::displayCertData: content :" + content);
	        JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "CertViewDetailFragment::displayCertData: option :" + option);
			listViewContent.add(new CertViewListItem(contentName, content, option));
		}
		// リストアイテムのレイアウトを指定してアダプタを作成し、ListViewにセットする。
		CertViewListViewAdapter cvlva = new CertViewListViewAdapter(this.getActivity(), R.layout.fragment_list_item, listViewContent);
		// Setting the adapter replaces any earlier rows, and the ListView then pulls each row from
		// listViewContent through CertViewListViewAdapter.getView.
		listView.setAdapter(cvlva);

		JPKILog.getInstance().outputMethodInfo("CertViewDetailFragment::displayCertData: end");
	}
}
