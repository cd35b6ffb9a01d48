/*
 * Mutable holder for one certificate history entry made of four strings: class, serial number,
 * expiry and open time. The list adapter reads the first three to fill a row, and toString joins
 * all four in a fixed bracketed order.
 */
package jp.go.pelvevo.mobile.updatereminder;

/**
 * 証明書履歴情報を格納するクラス
 */
public class CertificateHistoryInfo {

	private static final int CLASS_ERR_CODE = 25;
	/**
	 * Each field starts as an empty string, so getters return "" until a setter runs; setters
	 * store whatever they are given, null included.
	 */
	private String mDcClass = "";
	private String mSerialNumber = "";
	private String mNotAfter = "";
	private String mOpenTime = "";
	private static final String TOSTRING_START_KIGO ="[";
	private static final String TOSTRING_END_KIGO = "]" ;
	private static final String TOSTRING_SEP = ",";

	/**
	 * @return dcClass
	 */
	public String getDcClass() {
		return mDcClass;
	}

	/**
	 * @param dcClass セットする dcClass
	 */
	public void setDcClass(String dcClass) {
		mDcClass = dcClass;
	}

	/**
	 * @return serialNumber
	 */
	public String getSerialNumber() {
		return mSerialNumber;
	}

	/**
	 * @param serialNumber セットする serialNumber
	 */
	public void setSerialNumber(String serialNumber) {
		mSerialNumber = serialNumber;
	}

	/**
	 * @return notAfter
	 */
	public String getNotAfter() {
		return mNotAfter;
	}

	/**
	 * @param notAfter セットする notAfter
	 */
	public void setNotAfter(String notAfter) {
		mNotAfter = notAfter;
	}

	/**
	 * @return openTime
	 */
	public String getOpenTime() {
		return mOpenTime;
	}

	/**
	 * @param openTime セットする openTime
	 */
	public void setOpenTime(String openTime) {
		mOpenTime = openTime;
	}

	@Override
	public String toString() {
		// Fields are joined in declaration order with no escaping; for example class "A", serial
		// "1", expiry "x" and open time "y" give "[A,1,x,y]", and a null field appears as the text
		// "null".
		final StringBuffer retBuf = new StringBuffer();
		retBuf.append(TOSTRING_START_KIGO);
		retBuf.append(mDcClass);
		retBuf.append(TOSTRING_SEP);
		retBuf.append(mSerialNumber);
		retBuf.append(TOSTRING_SEP);
		retBuf.append(mNotAfter);
		retBuf.append(TOSTRING_SEP);
		retBuf.append(mOpenTime);
		retBuf.append(TOSTRING_END_KIGO);
		return retBuf.toString();
	}

}
