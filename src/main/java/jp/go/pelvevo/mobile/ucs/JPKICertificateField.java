package jp.go.pelvevo.mobile.ucs;

import java.util.Enumeration;

import jp.go.pelvevo.mobile.common.JPKIASN1;
import jp.go.pelvevo.mobile.utility.JPKILog;
import jp.go.pelvevo.mobile.utility.JPKILog.LogLevelType;

/**
 * Certificate field class
 */
class JPKICertificateField extends JPKIASN1 {
	/**
	 * Error code for this class, in the same scheme as the other classes of this package.
	 */
	private static final int CLASS_ERR_CODE = 51;
	public JPKIASN1 tbs;
	private JPKIASN1 extentions;
	private JPKIASN1 issuerDN;
	private JPKIASN1 subject;
	private JPKIASN1 subjectPublicKeyInfo;
	private JPKIASN1 signat;
	private JPKIASN1 validate;
	private JPKIASN1 ver;
	private JPKIASN1 serialN;

	/**
	 * @param data
	 *            JPKIASN1_BYTE
	 * 
	 */
	JPKICertificateField(byte[] data) throws Exception {
		super(data);
		JPKILog.getInstance().outputMethodInfo(
				"JPKICertificateField::JPKICertificateField: start");
		// Parsing runs in the constructor, so a structure that does not fit the expected
		// certificate layout makes construction throw.
		createMajorField();
		JPKILog.getInstance().outputMethodInfo(
				"JPKICertificateField::JPKICertificateField: end");

	}

	/**
	 * create majorfield
	 * 
	 */

	private void createMajorField() throws Exception {
		JPKILog.getInstance().outputMethodInfo(
				"JPKICertificateField::createMajorField: start");
		try {

			// Positions follow the X.509 TBSCertificate order and expect the explicit version
			// field as the first child. Each field is reached from the one before it, so a missing
			// node ends the walk with an exception.
			tbs = (JPKIASN1) this.getFirstChild();
			ver = (JPKIASN1) tbs.getFirstChild();
			serialN = (JPKIASN1) ver.getNextSibling();
			signat = (JPKIASN1) serialN.getNextSibling();
			issuerDN = (JPKIASN1) signat.getNextSibling();
			validate = (JPKIASN1) issuerDN.getNextSibling();
			subject = (JPKIASN1) validate.getNextSibling();
			subjectPublicKeyInfo = (JPKIASN1) subject.getNextSibling();
			// Extensions are taken as the last child of the TBS sequence, not by position after
			// the public key.
			extentions = (JPKIASN1) tbs.getLastChild();
		} catch (Exception e) {
			JPKILog.getInstance().outputWarning(
					LogLevelType.OUTPUT_ARGS_RETURN,
					"JPKICertificateField::createMajorField: e.getMessage() :"
							+ e.getMessage());
			JPKILog.getInstance().outputMethodInfo(
					"JPKICertificateField::createMajorField: Abnormal end");
			// Rethrown after logging, so a certificate that cannot be split never yields a
			// constructed object.
			throw e;
		}

		JPKILog.getInstance().outputMethodInfo(
				"JPKICertificateField::createMajorField: end");
	}

	/**
	 * find subject
	 * 
	 * @return JPKIASN1
	 */
	public JPKIASN1 findSuject() {
		return subject;
	}

	/**
	 * find issuerName
	 * 
	 * @return JPKIASN1
	 */
	public JPKIASN1 findIssuerName() {
		return issuerDN;
	}

	/**
	 * find authorityKeyIdentifier value
	 * 
	 * @return JPKIASN1
	 */
	public JPKIASN1 findAuthKey() throws Exception {
		JPKILog.getInstance().outputMethodInfo(
				"JPKICertificateField::findAuthKey: start");
		// Both enumerations start at the extensions root, so the second search covers the whole
		// tree no matter where the first one stopped. Breadth-first order makes the shallowest
		// match win.
		Enumeration e = extentions.breadthFirstEnumeration();
		Enumeration e2 = extentions.breadthFirstEnumeration();
		JPKIASN1 tmp = null;
		JPKIASN1 tmp2 = null;
		boolean found = false;
		while (e.hasMoreElements()) {

			tmp = (JPKIASN1) e.nextElement();
			JPKILog.getInstance().outputInfo(LogLevelType.OUTPUT_SECURITY,
					"JPKICertificateField::findAuthKey: tmp.toDataString() :" + tmp.toDataString());
			if ((tmp.toDataString() != null)
					&& (tmp.toDataString().equals("2.5.29.1"))) {
				found = true;
				break;
			}
		}

		if (!found) {

			while (e2.hasMoreElements()) {

				tmp2 = (JPKIASN1) e2.nextElement();
				JPKILog.getInstance().outputInfo(LogLevelType.OUTPUT_SECURITY,
						"JPKICertificateField::findAuthKey: tmp.toDataString() :" + tmp2.toDataString());
				if ((tmp2.toDataString() != null)
						&& (tmp2.toDataString().equals("2.5.29.35"))) {
					found = true;
					tmp = tmp2;
					break;
				}

			}
		}

		JPKILog.getInstance().outputInfo(LogLevelType.OUTPUT_SECURITY,
				"JPKICertificateField::findAuthKey: found :" + found);
		JPKIASN1 result;

		// The result is the node right after the matching identifier. It is null when neither
		// identifier occurs anywhere under the extensions.
		if (found) {
			result = (JPKIASN1) tmp.getNextSibling();
			JPKILog.getInstance().outputInfo(LogLevelType.OUTPUT_SECURITY,
					"JPKICertificateField::findAuthKey: tmp : not null");
		} else {
			result = null;
			JPKILog.getInstance().outputInfo(LogLevelType.OUTPUT_SECURITY,
					"JPKICertificateField::findAuthKey: tmp : null");
		}

		JPKILog.getInstance().outputMethodInfo(
				"JPKICertificateField::findAuthKey: end");
		return result;
	}

	/**
	 * find SubjectPublicKeyInfo
	 * 
	 * @return JPKIASN1
	 */
	public JPKIASN1 findSujectPublicKey() throws Exception {
		JPKILog.getInstance().outputMethodInfo(
				"JPKICertificateField::findSujectPublicKey: start");
		// SubjectPublicKeyInfo holds the algorithm first and the key bit string second; the second
		// child is returned.
		JPKIASN1 tmp = (JPKIASN1) subjectPublicKeyInfo.getFirstChild();
		JPKIASN1 result = (JPKIASN1) tmp.getNextSibling();
		JPKILog.getInstance().outputMethodInfo(
				"JPKICertificateField::findSujectPublicKey: end");
		return result;

	}

	/**
	 * find serialNumber
	 * 
	 * @return JPKIASN1
	 */
	public JPKIASN1 findSerialNumber() {
		return serialN;
	}
}
