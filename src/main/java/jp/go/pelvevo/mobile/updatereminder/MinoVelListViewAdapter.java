/*
 * ArrayAdapter that turns each CertificateHistoryInfo in the supplied list into a list row. The
 * constructor keeps a LayoutInflater from the given context, and getView either reuses the
 * recycled row view or inflates the history row layout, then copies class, serial number and
 * expiry into its three TextViews; the open time is held by the item but not shown.
 */
package jp.go.pelvevo.mobile.updatereminder;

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
 * 証明書履歴の情報を格納しているArrayAdapterの生成を行う
 */
public class MinoVelListViewAdapter extends ArrayAdapter<CertificateHistoryInfo> {
	private static final int CLASS_ERR_CODE = 23;
	private final LayoutInflater mLayoutInflater_;

	public MinoVelListViewAdapter(Context context, int resource, List<CertificateHistoryInfo> objects) {
		super(context, resource, objects);
		// The inflater is fetched once here and reused for every row that getView has to create.
		mLayoutInflater_ = (LayoutInflater) context.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		JPKILog.getInstance().outputMethodInfo("MinoVelListViewAdapter::getView: start");

		CertificateHistoryInfo item = getItem(position);

		// A recycled view is reused as is; only when none is offered is a new row inflated, with
		// attachToRoot false because the list itself attaches the returned view.
		if (null == convertView) {
			convertView = mLayoutInflater_.inflate(
					R.layout.activity_update_reminder_history_info,
					parent,
					false);
			JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "MinoVelListViewAdapter::getView: convertView Created" );
		}

		// The TextViews are looked up again on every call, and all three are overwritten, so a
		// recycled row never keeps text from its previous item.
		TextView dcClass = (TextView) convertView.findViewById(R.id.update_reminder_dcClass_value);
		dcClass.setText(item.getDcClass());
		TextView cardSerialNo = (TextView) convertView.findViewById(R.id.update_reminder_serialNumber_value);
		cardSerialNo.setText(item.getSerialNumber());
		TextView notAfter = (TextView) convertView.findViewById(R.id.update_reminder_notAfter_value);
		notAfter.setText(item.getNotAfter());

		JPKILog.getInstance().outputMethodInfo("MinoVelListViewAdapter::getView: end");
		return convertView;

	}

}
