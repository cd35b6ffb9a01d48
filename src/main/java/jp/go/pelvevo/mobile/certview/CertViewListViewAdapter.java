/*
 * Binds certificate list rows to the item layout, where each row has a name, a content text and an
 * optional third text. The constructor hands the row list to ArrayAdapter and gets a
 * LayoutInflater from the context. getView fetches the row for a position, reuses the recycled
 * view when the ListView offers one, and fills the three TextViews from the CertViewListItem
 * getters.
 */
package jp.go.pelvevo.mobile.certview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import jp.go.pelvevo.mobile.utility.JPKILog;
import jp.go.pelvevo.mobile.utility.R;

/**
 * 証明書詳細情報画面(リストアイテム)用
 *
 */
public class CertViewListViewAdapter extends ArrayAdapter<CertViewListItem> {

	/** クラス毎の一意なエラーコード */
	private static final int CLASS_ERR_CODE = 125;
	/** レイアウトインフレータ */
	private final LayoutInflater mLayoutInflater;

	/**
	 * コンストラクタ
	 * @param context コンテクスト
	 * @param textViewResourceId ListViewアイテムのレイアウト
	 * @param listViewItemList リストアイテム
	 */
	public CertViewListViewAdapter(Context context, int textViewResourceId, List<CertViewListItem> listViewItemList) {
		// ArrayAdapter serves getItem and the row count from this list. getView inflates
		// R.layout.fragment_list_item itself rather than using textViewResourceId.
		super(context, textViewResourceId, listViewItemList);
		JPKILog.getInstance().outputMethodInfo("CertViewListViewAdapter::CertViewListViewAdapter: start");

		mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		JPKILog.getInstance().outputMethodInfo("CertViewListViewAdapter::CertViewListViewAdapter: end");
	}

	/**
	 * 証明書の詳細情報を画面に出力
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		JPKILog.getInstance().outputMethodInfo("CertViewListViewAdapter::getView: start");

		View view = convertView;
		CertViewListItem item = getItem(position);
		String name;
		String content;
		String option;

		// A new row view is inflated only when the ListView has none to recycle. Recycled views
		// are looked up again with findViewById on every call.
		if (view == null) {
			view = mLayoutInflater.inflate(R.layout.fragment_list_item, parent, false);
			JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "CertViewListViewAdapter::getView: convertView Created");
		}

		TextView nameView = (TextView) view.findViewById(R.id.cert_view_list_name);
		name = item.getContentName();
		// LogOutput 出力
		JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "CertViewListViewAdapter::getView: contentName:" + name);
		nameView.setText(name);

		TextView contentView = (TextView) view.findViewById(R.id.cert_view_list_content);
		content = item.getContent();
		// LogOutput 出力
		JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "CertViewListViewAdapter::getView: content:" + content);
		contentView.setText(content);

		TextView optionView = (TextView) view.findViewById(R.id.cert_view_list_option);
		option = item.getOption();
		// LogOutput 出力
		JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "CertViewListViewAdapter::getView: option:" + option);
		// Both branches set visibility because a recycled view may still carry the previous row's
		// state. A null or empty option, such as the fingerprint row's null, hides the view and
		// removes its space.
		if (option != null && !option.isEmpty()) {
			optionView.setText(option);
			optionView.setVisibility(View.VISIBLE);
		} else {
			optionView.setVisibility(View.GONE);
		}
		JPKILog.getInstance().outputMethodInfo("CertViewListViewAdapter::getView: end");
		return view;
	}
}
