/*
 * Decodes the certificate bytes passed in the "certData" argument with CertDecoder and shows them
 * as title/content rows in a ListView through CertListAdapter. The decoder's getCertType and
 * basicInfo.certType pick one of four row lists. For a signing user certificate the rows come from
 * getUserBasicViewInfo: name, birth date, gender, address, validity and issuer. Every other case
 * reads getOtherBasicViewInfo for subject, validity and issuer, and the CA case adds one
 * fingerprint row. The arguments bundle must hold the bytes before the view is created.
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
import app.asn1.CertViewOther;
import app.asn1.CertViewUser;
import app.log.JpkiProgressDialog;
import app.nfc.JpkiUtil;
import jp.go.pelvevo.mobile.R;

public class CertViewBaseFragment extends Fragment {

	/**
	 * Android recreates fragments through a public no-argument constructor, so this one must stay.
	 */
	public CertViewBaseFragment() {}

	@Override
	public final View onCreateView(LayoutInflater layoutInflater, ViewGroup rootView, Bundle bundle) {

		JpkiProgressDialog.getInstance().logVerbose("CertViewBaseFragment::onCreateView: start");
		View view = layoutInflater.inflate(R.layout.fragment_certificate_view, rootView, false);
		ListView listView = (ListView)view.findViewById(R.id.listViewCertificateView);
		// getArguments() is null when no bundle was set, which makes this line throw; the caller
		// must supply the bytes under "certData".
		byte[] cert = getArguments().getByteArray("certData");

		JpkiProgressDialog.getInstance().logVerbose("CertViewBaseFragment::displayCertData: start");
		CertDecoder certDecoder = new CertDecoder();
		// Decoding has to run first, because getCertType, basicInfo and the view-info getters
		// below read what it fills in.
		certDecoder.decodeCertFile(cert);

		int certType = certDecoder.getCertType();
		JpkiUtil.logInt("CertViewBaseFragment::displayCertData: certType:", certType, JpkiProgressDialog.getInstance(),3);

		// Used only together with certType 0: for example, certType 0 with cardCertType 2 gives
		// the authentication list, and certType 0 with any other card type gives the signing list.
		int cardCertType = certDecoder.basicInfo.certType;
		JpkiProgressDialog.getInstance().logInfo("CertViewBaseFragment::displayCertData: cardCertType:" + cardCertType,3);
		// Every branch below replaces this list, so the adapter always receives the list built by
		// one branch.
		ArrayList<CertViewItem> infoList = new ArrayList<>();

		// user certificate for authentication
		if (certType == 0 && cardCertType == 2) {

			JpkiProgressDialog.getInstance().logVerbose("CertViewBaseFragment::createUserCertAuthDataList: start");
			CertViewOther certInfo = certDecoder.getOtherBasicViewInfo();
			ArrayList<CertViewItem> certInfoList = new ArrayList<>();

			String subject = certInfo.holderName;
			JpkiProgressDialog.getInstance().logInfo("CertViewBaseFragment::createUserCertAuthDataList: info.getSubject():" + subject,3);
			// An empty option string makes CertListAdapter hide the row's third line.
			certInfoList.add(new CertViewItem(getResources().getString(R.string.cert_view_subject), subject, ""));

			String notBefore = certInfo.issueDate;
			JpkiProgressDialog.getInstance().logInfo("CertViewBaseFragment::createUserCertAuthDataList: info.getNotBefore():" + notBefore,3);
			certInfoList.add(new CertViewItem(getResources().getString(R.string.cert_view_not_before), notBefore, ""));

			String notAfter = certInfo.expiryDate;
			JpkiProgressDialog.getInstance().logInfo("CertViewBaseFragment::createUserCertAuthDataList: info.getNotAfter():" + notAfter,3);
			certInfoList.add(new CertViewItem(getResources().getString(R.string.cert_view_not_after), notAfter, ""));

			String issuer = certInfo.issuerName;
			JpkiProgressDialog.getInstance().logInfo("CertViewBaseFragment::createUserCertAuthDataList: info.getIssuer():" + issuer,3);
			certInfoList.add(new CertViewItem(getResources().getString(R.string.cert_view_issuer), issuer, ""));

			JpkiProgressDialog.getInstance().logVerbose("CertViewBaseFragment::createUserCertAuthDataList: end");
			infoList = certInfoList;
		}
		// user certificate for signing
		else if (certType == 0) {

			JpkiProgressDialog.getInstance().logVerbose("CertViewBaseFragment::createUserCertSignDataList: start");
			// Only this branch uses getUserBasicViewInfo and CertViewUser. The other branches read
			// CertViewOther from getOtherBasicViewInfo.
			CertViewUser certInfo = certDecoder.getUserBasicViewInfo();
			ArrayList<CertViewItem> certInfoList = new ArrayList<>();

			String name = certInfo.name;
			JpkiProgressDialog.getInstance().logInfo("CertViewBaseFragment::createUserCertSignDataList: info.getCommonName():" + name,3);
			String substituteChars = certInfo.substituteCharacterOfName;
			JpkiProgressDialog.getInstance().logInfo("CertViewBaseFragment::createUserCertSignDataList: info.getSubstituteCharacterOfName():" + substituteChars,3);
			// The substitute characters for the name go into the option slot, so this row shows a
			// third line only when that value is non-empty.
			certInfoList.add(new CertViewItem(getResources().getString(R.string.cert_view_common_name), name, substituteChars));

			String birth = certInfo.dateOfBirth;
			JpkiProgressDialog.getInstance().logInfo("CertViewBaseFragment::createUserCertSignDataList: info.getDateOfBirth():" + birth,3);
			certInfoList.add(new CertViewItem(getResources().getString(R.string.cert_view_date_of_birth), birth, ""));

			String gender = certInfo.gender;
			JpkiProgressDialog.getInstance().logInfo("CertViewBaseFragment::createUserCertSignDataList: info.getGender():" + gender,3);
			certInfoList.add(new CertViewItem(getResources().getString(R.string.cert_view_gender), gender, ""));

			String address = certInfo.address;
			JpkiProgressDialog.getInstance().logInfo("CertViewBaseFragment::createUserCertSignDataList: info.getAddress():" + address,3);
			String substituteCharsOfAddr = certInfo.substituteCharacterOfAddress;
			JpkiProgressDialog.getInstance().logInfo("CertViewBaseFragment::createUserCertSignDataList: info.getSubstituteCharacterOfAddress():" + substituteCharsOfAddr,3);
			// As with the name row, the address substitute characters become the option line and
			// show only when non-empty.
			certInfoList.add(new CertViewItem(getResources().getString(R.string.cert_view_address), address, substituteCharsOfAddr));

			String notBefore = certInfo.notBefore;
			JpkiProgressDialog.getInstance().logInfo("CertViewBaseFragment::createUserCertSignDataList: info.getNotBefore():" + notBefore,3);
			certInfoList.add(new CertViewItem(getResources().getString(R.string.cert_view_not_before), notBefore, ""));

			String notAfter = certInfo.notAfter;
			JpkiProgressDialog.getInstance().logInfo("CertViewBaseFragment::createUserCertSignDataList: info.getNotAfter():" + notAfter,3);
			certInfoList.add(new CertViewItem(getResources().getString(R.string.cert_view_not_after), notAfter, ""));

			String issuer = certInfo.issuer;
			JpkiProgressDialog.getInstance().logInfo("CertViewBaseFragment::createUserCertSignDataList: info.getIssuer():" + issuer,3);
			certInfoList.add(new CertViewItem(getResources().getString(R.string.cert_view_issuer), issuer, ""));

			JpkiProgressDialog.getInstance().logVerbose("CertViewBaseFragment::createUserCertSignDataList: end");
			infoList = certInfoList;
		}
		// CA certificate
		else if (certType == 1) {

			JpkiProgressDialog.getInstance().logVerbose("CertViewBaseFragment::createCADataList: start");
			CertViewOther certInfo = certDecoder.getOtherBasicViewInfo();
			ArrayList<CertViewItem> certInfoList = new ArrayList<>();

			String subject = certInfo.holderName;;

			JpkiProgressDialog.getInstance().logInfo("CertViewBaseFragment::createCADataList: info.getSubject():" + subject,3);
			certInfoList.add(new CertViewItem(getResources().getString(R.string.cert_view_subject), subject, ""));

			String nonBefore = certInfo.issueDate;
			JpkiProgressDialog.getInstance().logInfo("CertViewBaseFragment::createCADataList: info.getNotBefore():" + nonBefore,3);
			certInfoList.add(new CertViewItem(getResources().getString(R.string.cert_view_not_before), nonBefore, ""));

			String notAfter = certInfo.expiryDate;
			JpkiProgressDialog.getInstance().logInfo("CertViewBaseFragment::createCADataList: info.getNotAfter():" + notAfter,3);
			certInfoList.add(new CertViewItem(getResources().getString(R.string.cert_view_not_after), notAfter, ""));

			String issuer = certInfo.issuerName;
			JpkiProgressDialog.getInstance().logInfo("CertViewBaseFragment::createCADataList: info.getIssuer():" + issuer,3);
			certInfoList.add(new CertViewItem(getResources().getString(R.string.cert_view_issuer), issuer, ""));

			// When hashAlgorithm equals 32780, a SHA-256 fingerprint row is added, otherwise a
			// SHA-1 one; exactly one fingerprint row ends the CA list.
			if (certDecoder.hashAlgorithm == 32780) {
				String sha256 = certInfo.fingerPrintSha256;
				JpkiProgressDialog.getInstance().logInfo("CertViewBaseFragment::createCADataList: info.getSHA256():" + sha256,3);
				// The label is the literal prefix "sha256" joined directly to the localized
				// fingerprint string, with no separator.
				certInfoList.add(new CertViewItem("sha256" + getResources().getString(R.string.fingerprint), sha256, ""));
			} else {
				String sha1 = certInfo.fingerPrintSha1;
				JpkiProgressDialog.getInstance().logInfo("CertViewBaseFragment::createCADataList: info.getSHA1():" + sha1,3);
				certInfoList.add(new CertViewItem("sha1" + getResources().getString(R.string.fingerprint), sha1, ""));
			}

			JpkiProgressDialog.getInstance().logVerbose("CertViewBaseFragment::createCADataList: end");
			infoList = certInfoList;
		}
		else {

			// Any certType other than 0 or 1 lands here and shows the same four rows as the
			// authentication branch, without a fingerprint.
			JpkiProgressDialog.getInstance().logVerbose("CertViewBaseFragment::createOtherDataList: start");
			CertViewOther certInfo = certDecoder.getOtherBasicViewInfo();
			ArrayList<CertViewItem> certInfoList = new ArrayList<>();

			String subject = certInfo.holderName;;
			JpkiProgressDialog.getInstance().logInfo("CertViewBaseFragment::createOtherDataList: info.getSubject():" + subject,3);
			certInfoList.add(new CertViewItem(getResources().getString(R.string.cert_view_subject), subject, ""));

			String notBefore = certInfo.issueDate;
			JpkiProgressDialog.getInstance().logInfo("CertViewBaseFragment::createOtherDataList: info.getNotBefore():" + notBefore,3);
			certInfoList.add(new CertViewItem(getResources().getString(R.string.cert_view_not_before), notBefore, ""));

			String notAfter = certInfo.expiryDate;
			JpkiProgressDialog.getInstance().logInfo("CertViewBaseFragment::createOtherDataList: info.getNotAfter():" + notAfter,3);
			certInfoList.add(new CertViewItem(getResources().getString(R.string.cert_view_not_after), notAfter, ""));

			String issuer = certInfo.issuerName;
			JpkiProgressDialog.getInstance().logInfo("CertViewBaseFragment::createOtherDataList: info.getIssuer():" + issuer,3);
			certInfoList.add(new CertViewItem(getResources().getString(R.string.cert_view_issuer), issuer, ""));

			JpkiProgressDialog.getInstance().logVerbose("CertViewBaseFragment::createOtherDataList: end");
			infoList = certInfoList;
		}

		// Passing the Activity selects the CertListAdapter constructor that sets viewType 0, so
		// every row uses the certificate layout.
		CertListAdapter listViewAdapter = new CertListAdapter(getActivity(), infoList);
		listView.setAdapter(listViewAdapter);

		JpkiProgressDialog.getInstance().logVerbose("CertViewBaseFragment::displayCertData: end");
		JpkiProgressDialog.getInstance().logVerbose("CertViewBaseFragment::onCreateView: end");

		return view;
	}

	/**
	 * The int argument is ignored; a fragment built this way behaves exactly like one from the
	 * no-argument constructor.
	 */
	public CertViewBaseFragment(int i) {}
}
