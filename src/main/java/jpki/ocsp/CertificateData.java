/*
 * Wraps a certificate's bytes as an Asn1Node tree and, during construction, caches the main
 * TBSCertificate fields by walking first-child and next-sibling links in their fixed order. The
 * getters then hand back those cached nodes. findAuthKey searches the extensions breadth-first for
 * an authority key identifier OID, and findSujectPublicKey steps into SubjectPublicKeyInfo. A
 * failed walk is logged and rethrown, so no instance exists with its fields only partly found.
 */
package jpki.ocsp;

import java.util.Enumeration;

import app.asn1.Asn1Node;
import app.log.JpkiProgressDialog;

/**
 * Certificate field class
 */
public final class CertificateData extends Asn1Node {
	private static final int CLASS_ERR_CODE = 51;
	public Asn1Node tbs;
	public Asn1Node extensions;
	private Asn1Node issuerDN;
	public Asn1Node subject;
	private Asn1Node subjectPublicKeyInfo;
	private Asn1Node signat;
	private Asn1Node validate;
	private Asn1Node ver;
	public Asn1Node serialNumber;

	/**
	 * @param data
	 *            Asn1Node_BYTE
	 * 
	 */
	public CertificateData(byte[] data) throws Exception {
		super(data);
		JpkiProgressDialog.getInstance().logVerbose(
				"JPKICertificateField::JPKICertificateField: start");
		// Runs after super(data) has handled the bytes; any exception from the walk propagates out
		// of the constructor.
		createMajorField();
		JpkiProgressDialog.getInstance().logVerbose(
				"JPKICertificateField::JPKICertificateField: end");

	}

	/**
	 * create majorfield
	 * 
	 */

	private void createMajorField() throws Exception {
		JpkiProgressDialog.getInstance().logVerbose(
				"JPKICertificateField::createMajorField: start");
		try {

			tbs = this.getFirstChild();
			// The walk takes the first TBSCertificate child as the version element, so
			// serialNumber is its second child and each later field follows one sibling further
			// on.
			ver = tbs.getFirstChild();
			serialNumber = ver.getNextSibling();
			signat = serialNumber.getNextSibling();
			issuerDN = signat.getNextSibling();
			validate = issuerDN.getNextSibling();
			subject = validate.getNextSibling();
			subjectPublicKeyInfo = subject.getNextSibling();
			// extensions is taken as the last TBSCertificate child wherever that sits, not by
			// counting siblings from subjectPublicKeyInfo.
			extensions = tbs.getLastChild();
		} catch (Exception e) {
			JpkiProgressDialog.getInstance().logWarning("JPKICertificateField::createMajorField: e.getMessage() :"
							+ e.getMessage(), 3);
			JpkiProgressDialog.getInstance().logVerbose(
					"JPKICertificateField::createMajorField: Abnormal end");
			// Rethrown after logging, so construction fails rather than returning an object whose
			// later fields were never reached.
			throw e;
		}

		JpkiProgressDialog.getInstance().logVerbose(
				"JPKICertificateField::createMajorField: end");
	}

	/**
	 * find subject
	 * 
	 * @return Asn1Node
	 */
	public Asn1Node findSuject() {
		return subject;
	}

	/**
	 * find issuerName
	 * 
	 * @return Asn1Node
	 */
	public Asn1Node findIssuerName() {
		return issuerDN;
	}

	/**
	 * find authorityKeyIdentifier value
	 * 
	 * @return Asn1Node
	 */
	public Asn1Node findAuthKey() throws Exception {
		JpkiProgressDialog.getInstance().logVerbose(
				"JPKICertificateField::findAuthKey: start");
		Enumeration e = extensions.breadthFirstEnumeration();
		Enumeration e2 = extensions.breadthFirstEnumeration();
		Asn1Node tmp = null;
		Asn1Node tmp2 = null;
		boolean found = false;
		while (e.hasMoreElements()) {

			tmp = (Asn1Node) e.nextElement();
			JpkiProgressDialog.getInstance().logInfo("JPKICertificateField::findAuthKey: tmp.toDataString() :" + tmp.toDataString(), 5);
			if ((tmp.toDataString() != null)
					&& (tmp.toDataString().equals("2.5.29.1"))) {
				found = true;
				break;
			}
		}

		if (!found) {

			while (e2.hasMoreElements()) {

				tmp2 = (Asn1Node) e2.nextElement();
				JpkiProgressDialog.getInstance().logInfo("JPKICertificateField::findAuthKey: tmp.toDataString() :" + tmp2.toDataString(), 5);
				if ((tmp2.toDataString() != null)
						&& (tmp2.toDataString().equals("2.5.29.35"))) {
					found = true;
					tmp = tmp2;
					break;
				}

			}
		}

		JpkiProgressDialog.getInstance().logInfo("JPKICertificateField::findAuthKey: found :" + found, 5);
		Asn1Node result;

		if (found) {
			// The value is the node right after the matching OID node; when neither OID is found
			// the method returns null rather than throwing.
			result = tmp.getNextSibling();
			JpkiProgressDialog.getInstance().logInfo("JPKICertificateField::findAuthKey: tmp : not null", 5);
		} else {
			result = null;
			JpkiProgressDialog.getInstance().logInfo("JPKICertificateField::findAuthKey: tmp : null", 5);
		}

		JpkiProgressDialog.getInstance().logVerbose(
				"JPKICertificateField::findAuthKey: end");
		return result;
	}

	/**
	 * find SubjectPublicKeyInfo
	 * 
	 * @return Asn1Node
	 */
	public Asn1Node findSujectPublicKey() throws Exception {
		JpkiProgressDialog.getInstance().logVerbose(
				"JPKICertificateField::findSujectPublicKey: start");
		// SubjectPublicKeyInfo is SEQUENCE { algorithm, subjectPublicKey }, so the second child is
		// the BIT STRING carrying the key.
		Asn1Node tmp = subjectPublicKeyInfo.getFirstChild();
		Asn1Node result = tmp.getNextSibling();
		JpkiProgressDialog.getInstance().logVerbose(
				"JPKICertificateField::findSujectPublicKey: end");
		return result;

	}

	/**
	 * find serialNumber
	 * 
	 * @return Asn1Node
	 */
	public Asn1Node findSerialNumber() {
		return serialNumber;
	}
}
