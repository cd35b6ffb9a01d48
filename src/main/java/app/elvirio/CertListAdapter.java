/*
 * Renders certificate rows in one of two layouts, chosen by which constructor built the adapter.
 * The Activity constructor sets viewType 0 and shows a title, a content line and an optional third
 * line from each CertViewItem. The Context constructor sets viewType 1 and fills three history
 * fields from each MinoVelItem. Each constructor fetches the inflater once, and getView shares it,
 * inflating only when the ListView passes no recycled row.
 */
package app.elvirio;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import app.minovel.MinoVelItem;
import app.log.JpkiProgressDialog;
import jp.go.pelvevo.mobile.R;

public final class CertListAdapter extends ArrayAdapter {

	// 0: certificate view rows, 1: certificate history rows
	public final int viewType;
	/**
	 * Obtained from the layout inflater system service in each constructor and used only when
	 * getView has no recycled view to fill.
	 */
	public final LayoutInflater inflater;

	public CertListAdapter(Activity activity, ArrayList<CertViewItem> abstractListViewItems) {

		super(activity, R.layout.list_certificate, abstractListViewItems);
		// Rows built by this constructor take the certificate branch of getView, so every item
		// must be a CertViewItem.
		viewType = 0;

		JpkiProgressDialog.getInstance().logVerbose("CertViewListViewAdapter::CertViewListViewAdapter: start");
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		JpkiProgressDialog.getInstance().logVerbose("CertViewListViewAdapter::CertViewListViewAdapter: end");
	}

	@Override
	public final View getView(int pos, View convertView, ViewGroup parent) {

		// Any nonzero viewType is treated as history, so items must be MinoVelItem or the cast
		// throws.
		if (viewType != 0) {
			JpkiProgressDialog.getInstance().logVerbose("MinoVelListViewAdapter::getView: start");

			MinoVelItem historyItem = (MinoVelItem) getItem(pos);

			// A recycled history row is only refilled; inflation happens once per visible row
			// slot.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.activity_update_reminder_history_info, parent, false);
				JpkiProgressDialog.getInstance().logInfo("MinoVelListViewAdapter::getView: convertView Created", 3);
			}
			((TextView) convertView.findViewById(R.id.update_reminder_dcClass_value)).setText(historyItem.type);
			((TextView) convertView.findViewById(R.id.update_reminder_serialNumber_value)).setText(historyItem.fingerprint);
			((TextView) convertView.findViewById(R.id.update_reminder_notAfter_value)).setText(historyItem.notAfter);

			JpkiProgressDialog.getInstance().logVerbose("MinoVelListViewAdapter::getView: end");

			return convertView;
		}

		JpkiProgressDialog.getInstance().logVerbose("CertViewListViewAdapter::getView: start");

		CertViewItem rowItem = (CertViewItem) getItem(pos);

		// The ListView hands back rows it has scrolled off; only when none is available is a new
		// row inflated.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_certificate, parent, false);
			JpkiProgressDialog.getInstance().logInfo("CertViewListViewAdapter::getView: convertView Created", 3);
		}
		TextView titleText = (TextView) convertView.findViewById(R.id.textcertitem);

		String title = rowItem.title;
		JpkiProgressDialog.getInstance().logInfo("CertViewListViewAdapter::getView: contentName:" + title, 3);
		titleText.setText(title);

		TextView contentText = (TextView) convertView.findViewById(R.id.textcertcontent);

		String content = rowItem.content;
		JpkiProgressDialog.getInstance().logInfo("CertViewListViewAdapter::getView: content:" + content, 3);
		contentText.setText(content);

		TextView tvOption = (TextView) convertView.findViewById(R.id.substithingofcert);

		String option = rowItem.option;
		JpkiProgressDialog.getInstance().logInfo("CertViewListViewAdapter::getView: option:" + option, 3);

		// A null or empty option hides the third line with GONE so it takes no space. Setting
		// VISIBLE in the other case matters because a recycled row may still be hidden from an
		// earlier item.
		if (option == null || option.isEmpty()) {
			// option = null or ""
			tvOption.setVisibility(View.GONE);
		} else {
			// option = "XXX"
			tvOption.setText(option);
			tvOption.setVisibility(View.VISIBLE);
		}

		JpkiProgressDialog.getInstance().logVerbose("CertViewListViewAdapter::getView: end");

		return convertView;
	}

	public CertListAdapter(Context activity, ArrayList<MinoVelItem> historyItems) {

		super(activity, R.layout.activity_update_reminder_history_info, historyItems);
		// Switches getView to the history branch; unlike the Activity constructor, this one writes
		// no log lines.
		viewType = 1;
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
}
