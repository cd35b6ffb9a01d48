package jp.go.pelvevo.mobile.ucs;

import jp.go.pelvevo.mobile.utility.JPKILog;

/**
 * 利用者基本情報クラス
 */
@SuppressWarnings("unused")
public class JPKIUserCertBasicData
{
	private final static int CLASS_ERR_CODE = 0x4d;

	/**
	 * The six values are stored as given, with no check or null handling. There are no setters, so
	 * they do not change after construction.
	 */
	private String mName;
	private String mDateOfBirth;
	private String mGender;
	private String mAddress;
	private String mSubstituteCharacterOfName;
	private String mSubstituteCharacterOfAddress;

	/**
	 * コンストラクタ
	 * 
	 */
	public JPKIUserCertBasicData(
			String name,
			String dateOfBirth,
			String gender,
			String address,
			String substituteCharacterOfName,
			String substituteCharacterOfAddress)
	{
		JPKILog.getInstance().outputMethodInfo("JPKIUserCertBasicData::JPKIUserCertBasicData: start");
		this.mName = name;
		this.mDateOfBirth = dateOfBirth;
		this.mGender = gender;
		this.mAddress = address;
		this.mSubstituteCharacterOfName = substituteCharacterOfName;
		this.mSubstituteCharacterOfAddress = substituteCharacterOfAddress;
		JPKILog.getInstance().outputMethodInfo("JPKIUserCertBasicData::JPKIUserCertBasicData: end");
	}

	public String getName()
	{
		// Each getter only logs and returns its field. The log tags use the getm prefix rather
		// than the method name, so log searches must use that form.
		JPKILog.getInstance().outputMethodInfo("JPKIUserCertBasicData::getmName: start");
		JPKILog.getInstance().outputMethodInfo("JPKIUserCertBasicData::getmName: end");
		return this.mName;
	}

	public String getDateOfBirth()
	{
		JPKILog.getInstance().outputMethodInfo("JPKIUserCertBasicData::getmDateOfBirth: start");
		JPKILog.getInstance().outputMethodInfo("JPKIUserCertBasicData::getmDateOfBirth: end");
		return this.mDateOfBirth;
	}

	public String getGender()
	{
		JPKILog.getInstance().outputMethodInfo("JPKIUserCertBasicData::getmGender: start");
		JPKILog.getInstance().outputMethodInfo("JPKIUserCertBasicData::getmGender: end");
		return this.mGender;
	}

	public String getAddress()
	{
		JPKILog.getInstance().outputMethodInfo("JPKIUserCertBasicData::getmAddress: start");
		JPKILog.getInstance().outputMethodInfo("JPKIUserCertBasicData::getmAddress: end");
		return this.mAddress;
	}

	public String getSubstituteCharacterOfName()
	{
		JPKILog.getInstance().outputMethodInfo("JPKIUserCertBasicData::getmSubstituteCharacterOfName: start");
		JPKILog.getInstance().outputMethodInfo("JPKIUserCertBasicData::getmSubstituteCharacterOfName: end");
		return this.mSubstituteCharacterOfName;
	}

	public String getSubstituteCharacterOfAddress()
	{
		JPKILog.getInstance().outputMethodInfo("JPKIUserCertBasicData::getmSubstituteCharacterOfAddress: start");
		JPKILog.getInstance().outputMethodInfo("JPKIUserCertBasicData::getmSubstituteCharacterOfAddress: end");
		return this.mSubstituteCharacterOfAddress;
	}
}
