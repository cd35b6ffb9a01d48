/*
 * Decodes the "certData" argument bytes with CertDecoder and lists the certificate's detail
 * entries through CertListAdapter in certificate mode. The first row is a fingerprint chosen by
 * hashAlgorithm. One row follows for each CertDetailItem from getDetailViewInfo, in the order the
 * decoder returns them. Each detail row's title comes from a string resource or, when itemCode is
 * -1, from itemValue.
 */
package app.elvirio;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;

import app.asn1.CertDecoder;
import app.asn1.CertDetailItem;
import app.detail.CertDetailInfo;
import app.log.JpkiProgressDialog;
import app.nfc.JpkiUtil;
import jp.go.pelvevo.mobile.R;

public class CertViewDetailFragment extends Fragment {

	public CertViewDetailFragment() {}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup containerView, Bundle savedInstanceState) {

		JpkiProgressDialog.getInstance().logVerbose("CertViewDetailFragment::onCreateView: start");

		View view = inflater.inflate(R.layout.fragment_certificate_list, containerView, false);
		ListView listView = (ListView)view.findViewById(R.id.listViewCertificate);
		byte[] cert = getArguments().getByteArray("certData");

		JpkiProgressDialog.getInstance().logVerbose("CertViewDetailFragment::displayCertData: start");

		CertDecoder certDecoder = new CertDecoder();
		certDecoder.decodeCertFile(cert);

		CertDetailInfo certInfo = certDecoder.getDetailViewInfo();
		// The cast relies on items being an ArrayList at run time; any other List type would throw
		// ClassCastException here.
		ArrayList<CertDetailItem> items = (ArrayList<CertDetailItem>) certInfo.items;
		ArrayList<CertViewItem> certInfoList = new ArrayList<>();

		// The value 32780 selects the SHA-256 fingerprint and anything else selects SHA-1,
		// matching the CA branch of CertViewBaseFragment.
		if (certDecoder.hashAlgorithm == 32780) {
			String contentName = "sha256" + getResources().getString(R.string.fingerprint);
			JpkiProgressDialog.getInstance().logInfo("CertViewDetailFragment::displayCertData: contentName :" + contentName,3);
			String content = certInfo.sha256;
			JpkiProgressDialog.getInstance().logInfo("CertViewDetailFragment::displayCertData: content :" + content,3);
			
			// A null option makes CertListAdapter hide the third line of the fingerprint row.
			String option = null;
			JpkiProgressDialog.getInstance().logInfo("CertViewDetailFragment::displayCertData: option :" + option,3);

			CertViewItem item = new CertViewItem(contentName, content, option);
			certInfoList.add(item);
		} else {
			String contentName = "sha1" + getResources().getString(R.string.fingerprint);
			JpkiProgressDialog.getInstance().logInfo("CertViewDetailFragment::displayCertData: contentName :" + contentName,3);

			String content = certInfo.sha1;
			JpkiProgressDialog.getInstance().logInfo("CertViewDetailFragment::displayCertData: content :" + content,3);

			String option = null;
			JpkiProgressDialog.getInstance().logInfo("CertViewDetailFragment::displayCertData: option :" + option,3);			

			CertViewItem item = new CertViewItem(contentName, content, option);
			certInfoList.add(item);
		}

		// Detail rows are appended after the fingerprint row, so the fingerprint always appears
		// first.
		for(int i = 0; i < items.size(); i++){
			CertDetailItem certItem = items.get(i);

			int res = certItem.itemCode;
			JpkiUtil.logInt("CertViewDetailFragment::displayCertData: id :", res, JpkiProgressDialog.getInstance(), 3);

			String contentName;
			String content;
			String option;

			// -1 means the name is given as text instead of a string resource
			if (res == -1){
				// itemValue is also used as the option below, so for these entries the same text
				// appears as the title and as the third line.
				contentName = certItem.itemValue;
			}
			else {
				// Any other itemCode is treated as a string resource id; an id with no matching
				// resource makes getString throw Resources.NotFoundException.
				contentName = getResources().getString(res);
			}

			JpkiProgressDialog.getInstance().logInfo("CertViewDetailFragment::displayCertData: contentName :" + contentName,3);
			// itemName fills the content line and itemValue the option line; a null or empty
			// itemValue hides the third line.
			content = certItem.itemName;
			JpkiProgressDialog.getInstance().logInfo("CertViewDetailFragment::displayCertData: content :" + content,3);
			option = certItem.itemValue;
			JpkiProgressDialog.getInstance().logInfo("CertViewDetailFragment::displayCertData: option :" + option,3);
			CertViewItem item = new CertViewItem(contentName, content, option);
			certInfoList.add(item);
		}
		CertListAdapter listViewAdapter = new CertListAdapter(getActivity(), certInfoList);
		listView.setAdapter(listViewAdapter);

		JpkiProgressDialog.getInstance().logVerbose("CertViewDetailFragment::displayCertData: end");
		JpkiProgressDialog.getInstance().logVerbose("CertViewDetailFragment::onCreateView: end");

		return view;
	}

	/**
	 * The int argument is ignored, as in CertViewBaseFragment.
	 */
	public CertViewDetailFragment(int i) {}
}
