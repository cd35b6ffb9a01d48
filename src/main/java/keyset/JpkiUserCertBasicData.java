/*
 * Holds a user's basic certificate data: name, date of birth, gender and address, plus one
 * substitute-character value each for name and address. The constructor and every getter write
 * verbose log lines through JpkiProgressDialog, and the getters return the fields as stored. The
 * four personal fields are private behind getters. The two substitute-character values are public
 * final, so they can be read either directly or through their getters.
 */
package keyset;

import app.log.JpkiProgressDialog;

/**
 * 利用者基本情報クラス
 */
@SuppressWarnings("unused")
public class JpkiUserCertBasicData
{
	private final static int CLASS_ERR_CODE = 0x4d;

	/**
	 * The six values are stored as given, with no check or null handling. There are no setters, so
	 * they do not change after construction. The two substitute-character flags are also read
	 * directly by the Intent API's loader.
	 */
	private String mName;
	private String mDateOfBirth;
	private String mGender;
	private String mAddress;
	public final String substituteCharacterOfName;
	public final String substituteCharacterOfAddress;

	/**
	 * コンストラクタ
	 * 
	 */
	public JpkiUserCertBasicData(
			String name,
			String dateOfBirth,
			String gender,
			String address,
			String substituteCharacterOfName,
			String substituteCharacterOfAddress)
	{
		// Logging goes through the JpkiProgressDialog singleton, so that instance must be
		// obtainable before any of these objects are built.
		JpkiProgressDialog.getInstance().logVerbose("JPKIUserCertBasicData::JPKIUserCertBasicData: start");
		this.mName = name;
		this.mDateOfBirth = dateOfBirth;
		this.mGender = gender;
		this.mAddress = address;
		this.substituteCharacterOfName = substituteCharacterOfName;
		this.substituteCharacterOfAddress = substituteCharacterOfAddress;
		JpkiProgressDialog.getInstance().logVerbose("JPKIUserCertBasicData::JPKIUserCertBasicData: end");
	}

	public String getName()
	{
		// The logged tags use the form getmName rather than the method name; search logs for that
		// text.
		JpkiProgressDialog.getInstance().logVerbose("JPKIUserCertBasicData::getmName: start");
		JpkiProgressDialog.getInstance().logVerbose("JPKIUserCertBasicData::getmName: end");
		return this.mName;
	}

	public String getDateOfBirth()
	{
		JpkiProgressDialog.getInstance().logVerbose("JPKIUserCertBasicData::getmDateOfBirth: start");
		JpkiProgressDialog.getInstance().logVerbose("JPKIUserCertBasicData::getmDateOfBirth: end");
		return this.mDateOfBirth;
	}

	public String getGender()
	{
		JpkiProgressDialog.getInstance().logVerbose("JPKIUserCertBasicData::getmGender: start");
		JpkiProgressDialog.getInstance().logVerbose("JPKIUserCertBasicData::getmGender: end");
		return this.mGender;
	}

	public String getAddress()
	{
		JpkiProgressDialog.getInstance().logVerbose("JPKIUserCertBasicData::getmAddress: start");
		JpkiProgressDialog.getInstance().logVerbose("JPKIUserCertBasicData::getmAddress: end");
		return this.mAddress;
	}

	public String getSubstituteCharacterOfName()
	{
		JpkiProgressDialog.getInstance().logVerbose("JPKIUserCertBasicData::getmSubstituteCharacterOfName: start");
		JpkiProgressDialog.getInstance().logVerbose("JPKIUserCertBasicData::getmSubstituteCharacterOfName: end");
		return this.substituteCharacterOfName;
	}

	public String getSubstituteCharacterOfAddress()
	{
		JpkiProgressDialog.getInstance().logVerbose("JPKIUserCertBasicData::getmSubstituteCharacterOfAddress: start");
		JpkiProgressDialog.getInstance().logVerbose("JPKIUserCertBasicData::getmSubstituteCharacterOfAddress: end");
		return this.substituteCharacterOfAddress;
	}
}
